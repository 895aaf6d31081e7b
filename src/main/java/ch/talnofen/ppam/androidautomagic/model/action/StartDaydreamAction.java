/*
 * Starts the screen-saver (daydream) by launching a fixed activity class in the system UI package.
 * createDefaultSettings and execute both build the intent through createDaydreamIntent, so the
 * support check resolves exactly the component that is later launched. createDefaultSettings
 * returns a warning Disclaimer, or null when the action should work. execute always reports back
 * through flow.actionFinished exactly once, passing an ActionException on failure and null on
 * success.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

@SupportHint(SupportHintType.UNOFFICIAL)
public class StartDaydreamAction extends NamedAction {
    
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Below API 17 the warning is returned at once, and the package manager is never queried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.action_does_not_work_prior_to_api_version,
                            "4.2 (Jelly Bean, API 17)"));
        }

        PackageManager pm = context.getPackageManager();
        Intent intent = createDaydreamIntent();
        // An empty result means no installed activity matches this explicit component, for example
        // on a device whose system UI lacks that class.
        if (pm.queryIntentActivities(intent, 0).size() == 0) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.action_not_supported_on_this_device));
        }
        
        // Null means no disclaimer is shown.
        return null;
    }

    @Override
    public String getDefaultName(Context ctx) {
        return buildDefaultName(ctx);
    }

    private String buildDefaultName(Context ctx) {
        return ctx.getResources().getString(R.string.action_start_daydream_default_name);
    }

    @Override
    public void execute(Flow flow,
                        FlowContext flowCtx,
                        FlowConnection flowConnection,
                        FlowItem flowItem,
                        ExecutionContext execCtx) {
        // Any exception from building or starting the intent is caught, so the flow is told of the
        // failure instead of the exception escaping.
        try {
            final Intent intent = createDaydreamIntent();
            execCtx.getActionManager().startActivity(intent);
        } catch (Exception e) {
            flow.actionFinished(flowCtx, flowConnection, (ActionElement) flowItem, this,
                    new ActionException("Could not start Daydream", e), execCtx);
            // Returning here keeps the success report below from also running, so actionFinished
            // is called only once.
            return;
        }

        // A null error marks the action as finished successfully.
        flow.actionFinished(flowCtx, flowConnection, (ActionElement) flowItem, this, null, execCtx);
    }

    // Launches the system UI activity that starts the daydream (screen saver)
    private Intent createDaydreamIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.android.systemui", "com.android.systemui.Somnambulator");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup rootView) {
        // The second flag is true only on API 29 (Q) and later, and no Permission entries are
        // listed.
        return new RequiredPermissions(
                false,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                new Permission[0]
        );
    }
}
