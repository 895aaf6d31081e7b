/*
 * Gives Dropbox-based actions their shared login handling: it reads credentials from the "Dropbox"
 * shared preferences, turns a legacy key/secret pair into a token, checks the account on a
 * background thread and runs the OAuth2 login for the action editor. startOAuth shows a progress
 * dialog and sets oauthPending, and the next updateEditorWithSettings call dismisses the dialog,
 * stores the token Auth returned and updates the login and file picker buttons. If no login is
 * pending, updateEditorWithSettings starts verifyToken when stored credentials exist, the action
 * is not yet verified and no check is running. loadSession applies the same migration at execution
 * time and builds the client the action uses.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.util.StringWrapperFactory;
import ch.talnofen.ppam.androidautomagic.util.dropbox.ApiException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.AuthException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxClient;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import com.dropbox.core.android.Auth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DropboxAction extends Action {

    private static final Logger logger = Logger.getLogger(DropboxAction.class.getName());

    /**
     * Set true after a successful account check or OAuth login and false after a failed one; while
     * true, updateEditorWithSettings starts no new check.
     */
    protected boolean verified;
    /**
     * True only while a verifyToken background task runs, so repeated editor refreshes do not
     * start a second check.
     */
    private boolean verifying;
    /**
     * Set by startOAuth and cleared by the next updateEditorWithSettings, which then reads the
     * OAuth2 result exactly once.
     */
    private boolean oauthPending;
    /**
     * Created by startOAuth and dismissed and cleared at the start of updateEditorWithSettings.
     */
    @Nullable private ProgressDialog progressDialog;

    /**
     * A token alone or a complete key and secret pair counts as credentials, so a key without a
     * secret returns false.
     */
    protected boolean hasStoredCredentials(@NotNull ActionActivity activity) {
        SharedPreferences prefs = activity.getContext().getSharedPreferences("Dropbox", 0);
        String key = prefs.getString("key", null);
        String secret = prefs.getString("secret", null);
        String token = prefs.getString("token", null);

        return (key != null && secret != null) || (token != null);
    }

    /**
     * Both buttons stay disabled while the check runs, and onFinished enables the file picker on
     * success or the login button on failure.
     */
    protected void verifyToken(@NotNull final ActionActivity activity, @NotNull final Button authenticationButton, @NotNull final Button filePickerButton) {
        verifying = true;

        SharedPreferences prefs = activity.getContext().getSharedPreferences("Dropbox", 0);
        final String key = prefs.getString("key", null);
        final String secret = prefs.getString("secret", null);
        final String token = prefs.getString("token", null);

        authenticationButton.setEnabled(false);
        filePickerButton.setEnabled(false);
        authenticationButton.setText(R.string.dropbox_authentication_verification);

        new BackgroundTask2() {
            @Nullable
            public Void verifyAccount() throws AuthException, ApiException, IOException {
                String sToken = token;
                // Migration runs only when there is no token but both legacy values exist; a
                // failed migration is logged and swallowed, so sToken stays null and the account
                // check below still runs.
                if ((sToken == null) && (key != null) && (secret != null)) {
                    try {
                        DropboxClient mDBApi = new DropboxClient("no token");

                        sToken = mDBApi.migrateToken(key, secret);
                        SharedPreferences prefs = activity.getContext().getSharedPreferences("Dropbox", 0);
                        SharedPreferences.Editor edit = prefs.edit();
                        // Storing the token and removing key and secret together means the next
                        // call finds a token and skips migration.
                        edit.putString("token", sToken);
                        edit.remove("key");
                        edit.remove("secret");
                        PreferencesUtils.saveEditor(edit);
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "Could not migrate auth token, please login", e);
                        }
                    }
                }
                DropboxClient client = StringWrapperFactory.create(Preconditions.firstNonNull(sToken, ""));
                // A failure from this request is not caught here; it reaches onFinished through
                // getResult and leads to the unverified state.
                Map<String, Object> account = client.getCurrentAccount();
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(DropboxAction.this) + " Account verified: " + account.get("name"));
                }

                return null;
            }

            @Nullable
            @Override
            public Object doInBackground() throws AuthException, ApiException, IOException {
                return verifyAccount();
            }

            @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
            @Override
            protected void onFinished() {
                try {
                    // getResult rethrows any exception from the background work, so reaching the
                    // next line means the account request succeeded.
                    getResult();
                    authenticationButton.setText(R.string.dropbox_authentication_verification_successful);
                    verified = true;
                    filePickerButton.setEnabled(true);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(DropboxAction.this) + " Dropbox unlinked. Please Login to Dropbox in this actions settings page.", e);
                    }
                    authenticationButton.setEnabled(true);
                    filePickerButton.setEnabled(false);
                    authenticationButton.setText(R.string.dropbox_authentication_button);
                    verified = false;
                }
                // Cleared on both paths so a later editor refresh can verify again.
                verifying = false;
            }
        }.start();
    }

    @Nullable
    protected DropboxClient loadSession(@NotNull ExecutionContext executionContext) {
        SharedPreferences prefs = executionContext.getActionManager().getSharedPreferences("Dropbox", 0);
        String key = prefs.getString("key", null);
        String secret = prefs.getString("secret", null);
        String token = prefs.getString("token", null);

        // Migrate legacy key/secret credentials to an OAuth2 token
        if ((token == null) && (key != null) && (secret != null)) {
            try {
                DropboxClient mDBApi = new DropboxClient("no token");
                token = mDBApi.migrateToken(key, secret);

                SharedPreferences edit = executionContext.getActionManager().getSharedPreferences("Dropbox", 0);
                SharedPreferences.Editor edit1 = edit.edit();
                edit1.putString("token", token);
                edit1.remove("key");
                edit1.remove("secret");
                PreferencesUtils.saveEditor(edit1);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not migrate auth token, please login", e);
                }
            }
        }
        return StringWrapperFactory.create(Preconditions.firstNonNull(token, ""));
    }

    protected void startOAuth(@NotNull ActionActivity activity) {
        progressDialog = ProgressDialog.show(
                activity,
                activity.getString(R.string.progress_starting_dropbox_title),
                activity.getString(R.string.progress_starting_dropbox_message)
        );

        // Must be set before login starts so that the editor refresh after returning from the
        // Dropbox login reads the token.
        oauthPending = true;
        Auth.startOAuth2Authentication(activity, "YOUR_DROPBOX_APP_KEY");
    }

    @Override
    public void updateEditorWithSettings(@NotNull ActionActivity context, @NotNull LinearLayout layout, @Nullable ActionConfig config) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        Button loginButton = (Button) layout.findViewById(R.id.dropbox_authentication_button);
        Button filePickerButton = (Button) layout.findViewById(R.id.dropbox_file_picker_button);

        if (oauthPending) {

            // Returns null when the login produced no token, which leads to the failure branch and
            // re-enables the login button.
            String accessToken = Auth.getOAuth2Token();

            if (accessToken != null) {
                SharedPreferences prefs = context.getSharedPreferences("Dropbox", 0);
                SharedPreferences.Editor edit = prefs.edit();
                // Only the token is written here; any legacy key and secret entries stay in the
                // preferences.
                edit.putString("token", accessToken);
                PreferencesUtils.saveEditor(edit);

                loginButton.setText(R.string.dropbox_authentication_verification_successful);
                loginButton.setEnabled(false);
                filePickerButton.setEnabled(true);

                Toast.makeText(context, R.string.dropbox_authentication_successful, Toast.LENGTH_LONG).show();
                verified = true;
            } else {
                loginButton.setText(R.string.dropbox_authentication_button);
                loginButton.setEnabled(true);
                filePickerButton.setEnabled(false);
                Toast.makeText(context, R.string.dropbox_authentication_not_successful, Toast.LENGTH_LONG).show();
                verified = false;
            }

            oauthPending = false;
        } else if (!verified) {
            if (!verifying) {
                if (hasStoredCredentials(context)) {
                    verifyToken(context, loginButton, filePickerButton);
                }
            }
        }
    }

}
