/*
 * Checks whether the app already has a companion-device association and starts the system pairing
 * flow when it does not. isAssociated gates the check on API level 26 (O), the first level with
 * CompanionDeviceManager, and then hasCompanionAssociations asks that manager for its association
 * list. requestAssociation shows a spinner, sends a request to the manager, and when a device is
 * found launches the system chooser through the activity. The user's choice then comes back to
 * that activity's onActivityResult under the caller's requestCode. Both callbacks run on
 * AutomagicApplication.handler.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.IntentSender;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.R;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CompanionDeviceUtil
{
    private static final Logger LOGGER = Logger.getLogger(CompanionDeviceUtil.class.getName());

    private CompanionDeviceUtil()
    {
    }

    public static boolean isAssociated(Context context)
    {
        // Below API 26 there is no companion service, so report "not associated" instead of
        // calling hasCompanionAssociations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return CompanionDeviceUtil.hasCompanionAssociations(context);
        }
        else
        {
            return false;
        }
    }

    /**
     * Does no version check of its own, so callers must already be on API 26 or later, as
     * isAssociated ensures.
     */
    public static boolean hasCompanionAssociations(Context context)
    {
        CompanionDeviceManager manager = (CompanionDeviceManager) context.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        return !manager.getAssociations().isEmpty();
    }

    public static void requestAssociation(Activity activity, int requestCode)
    {
        // The dialog is captured by both callbacks and dismissed in each, so it stays up only
        // until the system reports a device or a failure.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.progress_scanning_message));
        progressDialog.show();

        CompanionDeviceManager manager = (CompanionDeviceManager) activity.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        // The request is built with no filters added; the callbacks are posted to
        // AutomagicApplication.handler rather than run on the calling thread.
        manager.associate(
                new AssociationRequest.Builder()
                        .build(),
                new CompanionDeviceManager.Callback()
                {
                    @Override
                    public void onDeviceFound(IntentSender chooserLauncher)
                    {
                        progressDialog.dismiss();

                        if (LOGGER.isLoggable(Level.INFO))
                        {
                            LOGGER.log(Level.INFO, "CompanionDeviceUtil device found");
                        }
                        try
                        {
                            // If launching the chooser throws, the error is only logged; the
                            // dialog is already dismissed and the activity receives no result for
                            // requestCode.
                            activity.startIntentSenderForResult(chooserLauncher, requestCode, null, 0, 0, 0);
                        }
                        catch (Exception e)
                        {
                            if (LOGGER.isLoggable(Level.SEVERE))
                            {
                                LOGGER.log(Level.SEVERE, "CompanionDeviceUtil failed", e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(CharSequence error)
                    {
                        if (LOGGER.isLoggable(Level.INFO))
                        {
                            LOGGER.log(Level.INFO, "CompanionDeviceUtil failed: " + error);
                        }
                        progressDialog.dismiss();
                    }
                },
                AutomagicApplication.handler
        );
    }
}
