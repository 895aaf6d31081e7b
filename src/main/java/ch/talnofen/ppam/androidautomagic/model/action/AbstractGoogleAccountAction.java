/*
 * Supplies shared Google account behaviour for actions: each subclass reports GET_ACCOUNTS as its
 * required permission, and testGoogleDriveAccess checks that the account typed into an editor
 * field can reach Google Drive. The check runs a ContentLengthUtils about-info query on a
 * BackgroundTask2 and handles the outcome in onFinished, where a recoverable auth error starts the
 * intent it carries so the user can resolve it. The authInProgress flag is set before the task
 * starts and cleared when it finishes, so updateEditorWithSettings can restore the busy indicator
 * if the editor is rebuilt while a check is still running.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.util.drive.ContentLengthUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.UserRecoverableException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for actions using a Google account.
 *
 * Requests the permission GET_ACCOUNTS from 'getPermissionRequest'.
 */
public abstract class AbstractGoogleAccountAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(AbstractGoogleAccountAction.class.getName());

    /**
     * Read by updateEditorWithSettings to keep the activity busy while a check started from an
     * earlier editor pass has not yet reached onFinished.
     */
    private boolean authInProgress;

    @Override
    public void updateEditorWithSettings(ActionActivity activity, LinearLayout parentLayout, ActionConfig actionConfig) {
        // Only turns the busy state on; clearing it is left to the check task's onFinished.
        if (authInProgress) {
            activity.setBusy(true);
        }
    }

    /**
     * The test button is disabled while the check runs and re-enabled only when the query
     * succeeds, so a failed or pending check leaves it off. An empty field gets an error message
     * and no task is started.
     */
    public void testGoogleDriveAccess(final ActionActivity activity, final EditText accountNameEditText, final Button testButton) {
        final String accountTypeString = accountNameEditText.getText().toString();

        if ("".equals(accountTypeString)) {
            accountNameEditText.setError(activity.getString(R.string.select_an_account));
            testButton.setEnabled(false);
        } else {
            testButton.setEnabled(false);
            accountNameEditText.setError(null);
            activity.setBusy(true);
            authInProgress = true;

            // The Drive query runs in doInBackground; its return value or exception is read back
            // in onFinished through getResult.
            new BackgroundTask2<Object>() {
                @Override
                public Object doInBackground() throws GoogleAuthException, IOException {
                    ContentLengthUtils contentLengthUtils = new ContentLengthUtils(activity, accountTypeString);

                    // The returned map is used only to log its 'name' entry; success means
                    // reaching this line without an exception.
                    Map<String, Object> settings = contentLengthUtils.getAboutInfo();

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Successfully accessed google drive for " + settings.get("name"));
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        // getResult rethrows whatever doInBackground threw, which routes the
                        // outcome into one of the catch blocks below.
                        getResult();
                        testButton.setEnabled(true);
                    } catch (final UserRecoverableAuthException userRecoverableException) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, "Auth failed, showing authorization dialog", userRecoverableException);
                        }
                        try {
                            ActivityLauncher.startActivityForResultSafely(activity, userRecoverableException.getIntent(), 12);
                        } catch (Exception e) {
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, "Authentication failed", e);
                            }
                            Toast.makeText(activity, R.string.authentication_failed_gmail, Toast.LENGTH_LONG).show();
                        }
                    } catch (final UserRecoverableException userRecoverableException) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, "Auth failed, showing authorization dialog", userRecoverableException);
                        }
                        try {
                            ActivityLauncher.startActivityForResultSafely(activity, userRecoverableException.getIntent(), 12);
                        } catch (Exception e) {
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, "Authentication failed", e);
                            }
                            Toast.makeText(activity, R.string.authentication_failed_gmail, Toast.LENGTH_LONG).show();
                        }
                    } catch (Throwable t) {
                        if (LOGGER.isLoggable(Level.SEVERE)) {
                            LOGGER.log(Level.SEVERE, "Could not access Google Drive", t);
                        }

                        testButton.setEnabled(false);
                        Toast.makeText(activity, R.string.google_drive_access_failed, Toast.LENGTH_LONG).show();
                    }

                    // Runs after each branch, so the busy state and the flag are reset whether the
                    // check succeeded, needs user action or failed.
                    activity.setBusy(false);
                    authInProgress = false;
                }
            }.start();
        }
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        // Declared for every subclass regardless of the view group passed in.
        return new RequiredPermissions(Permission.GET_ACCOUNTS);
    }

}
