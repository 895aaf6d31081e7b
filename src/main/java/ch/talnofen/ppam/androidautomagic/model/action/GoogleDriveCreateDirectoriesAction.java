/*
 * Configures and runs a flow action that makes sure one or more folder paths exist in a Google
 * Drive account. At run time, execute resolves the configured text against flow variables on a
 * background task, waits for the network, splits the text into a list and asks ContentLengthUtils
 * to get or create each path; onFinished then reports success or a wrapped error back to the flow.
 * The two string fields are persisted through writeXml and readXml, edited through
 * createEditorView and readEditorView, and compared in equals, hashCode and matchesFilter. The
 * editor receives results from the account chooser (request code 11), the Drive picker (10) and
 * request code 12 through onActivityResult.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.GoogleDriveFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.AccountPickerHelper;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.drive.ContentLengthUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.UserRecoverableException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GoogleDriveCreateDirectoriesAction extends AbstractGoogleAccountAction {
    private static final Logger LOGGER = Logger.getLogger(GoogleDriveCreateDirectoriesAction.class.getName());

    /**
     * Name of the device account used for Drive access. It starts as an empty string so equals,
     * hashCode and writeXml have a value before any configuration is read.
     */
    private String deviceAccount = "";
    /**
     * Raw user text, which may contain variables, holding one or more directory paths that
     * ListParser.parseLine splits at run time.
     */
    private String googleDriveDirectories = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, googleDriveDirectories);
    }

    /**
     * Takes the text as a parameter rather than reading the field, so the editor can build a name
     * from live, unsaved input while getDefaultName uses the stored value.
     */
    private String buildDefaultName(Context context, String googleDriveDirectories) {
        return context.getResources().getString(R.string.action_google_drive_create_directories_default_name, googleDriveDirectories);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext context) {
        final ActionManagerService service = context.getActionManager();

        new BackgroundTask2<Object>() {
            @Override
            public Void doInBackground() throws GoogleAuthException, IOException, ParseException {
                // Variables are resolved on every run, so the same action can target different
                // folders depending on the flow context.
                String directory = VariableResolver.formatWithFlowContext(flowContext, googleDriveDirectories);

                // The check runs after resolution, so a variable that resolves to an empty string
                // also fails the action; the exception is reported through onFinished like any
                // other failure.
                if ("".equals(directory)) {
                    throw new ActionException(service.getResources().getString(R.string.path_on_server_must_not_be_empty));
                }

                // Blocks the background task for at most 10000 ms (ten seconds) waiting for
                // connectivity before giving up.
                if (!NetworkUtils.waitForNetwork(service, 10000L)) {
                    throw new ActionException(service.getString(R.string.network_not_available));
                }

                // One helper is built per run and bound to the configured account as written;
                // unlike the directories, the account text is not passed through variable
                // resolution.
                ContentLengthUtils contentLengthUtils = new ContentLengthUtils(service, deviceAccount);

                // Entries are created in list order; if one throws, the loop stops and the paths
                // created before it stay in place.
                for (String dir : ListParser.parseLine(directory)) {
                    contentLengthUtils.getOrCreatePath(dir);
                }

                return null;
            }

            @Override
            protected void onFinished() {
                // getResult surfaces whatever the background work threw, so each catch below maps
                // one failure type to the error handed to the flow. The specific types come before
                // Throwable so they get their own message and FINE logging instead of SEVERE.
                try {
                    getResult();

                    // A null error tells the flow the action completed normally.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, GoogleDriveCreateDirectoriesAction.this, null, context);
                } catch (StopRequestedException e) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, GoogleDriveCreateDirectoriesAction.this), e);
                    }

                    // The stop exception is passed through unwrapped so the flow receives it as
                    // given rather than as a generic ActionException.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, GoogleDriveCreateDirectoriesAction.this, e, context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, GoogleDriveCreateDirectoriesAction.this), e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, GoogleDriveCreateDirectoriesAction.this,
                            new ActionException("Google Play Services is not available on this device", e), context);
                } catch (UserRecoverableException e) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, GoogleDriveCreateDirectoriesAction.this), e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, GoogleDriveCreateDirectoriesAction.this,
                            new ActionException("Could not access Google Drive, please login", e), context);
                } catch (UserRecoverableAuthException e) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, GoogleDriveCreateDirectoriesAction.this), e);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, GoogleDriveCreateDirectoriesAction.this,
                            new ActionException("Could not access Google Drive, please login", e), context);
                } catch (Throwable t) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, GoogleDriveCreateDirectoriesAction.this), t);
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, GoogleDriveCreateDirectoriesAction.this,
                            new ActionException(t.getMessage(), t), context);
                }
            }
        }.start();

    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean clone) throws IOException {
        // Writes the four elements that readXml looks for by the same tag names; renaming one here
        // without renaming it there would lose that setting on load.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "deviceAccount").text(deviceAccount).endTag("", "deviceAccount");
        serializer.startTag("", "googleDriveDirectories").text(googleDriveDirectories).endTag("", "googleDriveDirectories");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState is) throws IOException, XmlPullParserException {
        // lastTag remembers the most recent start tag so the next text event can be routed to the
        // right field. Unknown tags are ignored. An empty element such as <name></name> produces
        // no text event, so its field keeps its prior value.
        String lastTag = null;

        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                lastTag = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                if (lastTag != null) {
                    if ("useDefaultName".equals(lastTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(lastTag)) {
                        name = text;
                    } else if ("deviceAccount".equals(lastTag)) {
                        deviceAccount = text;
                    } else if ("googleDriveDirectories".equals(lastTag)) {
                        googleDriveDirectories = text;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Reading stops at the closing action tag, leaving the parser positioned for the
                // caller, or at end of document if that tag never arrives.
                if ("action".equals(parser.getName())) {
                    return;
                }
                // Cleared on every other end tag so whitespace text between elements is not
                // assigned to the element that just closed.
                lastTag = null;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_google_drive_create_directories, viewGroup);

        Button accountChooserButton = (Button) viewGroup.findViewById(R.id.device_account_picker_button);
        final EditText accountEditText = (EditText) viewGroup.findViewById(R.id.device_account_edit_text);
        final EditText googleDriveDirectoriesEditText = (EditText) viewGroup.findViewById(R.id.google_drive_directories_edit_text);
        final Button googleDriveDirectoriesChooserButton = (Button) viewGroup.findViewById(R.id.google_drive_file_picker_button);

        // Prefills the fields only when editing an existing action of this type; any other config
        // starts with blank fields.
        if (actionConfig instanceof GoogleDriveCreateDirectoriesAction) {
            GoogleDriveCreateDirectoriesAction action = (GoogleDriveCreateDirectoriesAction) actionConfig;
            accountEditText.setText(action.deviceAccount);
            googleDriveDirectoriesEditText.setText(action.googleDriveDirectories);
        } else {
            accountEditText.setText("");
            googleDriveDirectoriesEditText.setText("");
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), googleDriveDirectoriesEditText);

        // Keeps the suggested default name in step with the directories text as the user types.
        googleDriveDirectoriesEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, googleDriveDirectoriesEditText.getText().toString()));
            }
        });

        googleDriveDirectoriesChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(actionActivity, GoogleDriveFilePickerActivity.class);

                // The current text is passed as the preselection only when it is not blank, so the
                // picker is not handed a whitespace-only path.
                String selectedFile = googleDriveDirectoriesEditText.getText().toString();

                intent.putExtra("account", accountEditText.getText().toString());
                if (!"".equals(selectedFile.trim())) {
                    intent.putExtra("selectedFile", selectedFile);
                }

                // Asks the picker for directories rather than files; its result comes back under
                // request code 10 in onActivityResult.
                intent.putExtra("selectDirectories", true);

                ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 10);
            }
        });

        accountChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens on this click unless the GET_ACCOUNTS permission check succeeds.
                if (PermissionUtils.checkPermissions(actionActivity, new RequiredPermissions(Permission.GET_ACCOUNTS))) {
                    try {
                        // Opens the system account chooser limited to the "com.google" account
                        // type, answering under request code 11. If launching throws, the catch
                        // falls back to an in-app single-choice dialog.
                        AccountPickerHelper.startAccountChooser(actionActivity, new String[]{"com.google"}, 11);
                    } catch (Exception ex) {
                        ArrayList<String> googleAccountNames = AccountPickerHelper.getGoogleAccountNames(actionActivity);
                        // The dialog takes a map, so every account name is stored with an empty
                        // description; duplicate names collapse into one entry.
                        HashMap<String, String> googleAccountMap = new HashMap<>();
                        for (String googleAccountName : googleAccountNames) {
                            googleAccountMap.put(googleAccountName, "");
                        }
                        SelectionDialogs.showMapSingleChoiceDialog(
                                actionActivity,
                                new SelectionDialogs.ItemChoiceListener() {
                                    @Override
                                    public void onItemChosen(String item) {
                                        // Unlike the system chooser path, the dialog result is
                                        // applied directly here, then access is checked again for
                                        // the new account.
                                        accountEditText.setText(item);
                                        testGoogleDriveAccess(actionActivity, accountEditText, googleDriveDirectoriesChooserButton);
                                    }
                                },
                                actionActivity.getString(R.string.pick_account_title),
                                googleAccountMap,
                                accountEditText.getText().toString());
                    }
                }
            }
        });


        // Runs once when the editor opens so the picker button and error state reflect the stored
        // account before the user changes anything.
        testGoogleDriveAccess(actionActivity, accountEditText, googleDriveDirectoriesChooserButton);

        // Sets the initial default name from the prefilled text, because the text watcher only
        // fires on later edits.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, googleDriveDirectoriesEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity actionActivity, ViewGroup viewGroup, int requestCode, int resultCode, Intent intent) {
        // Account chooser result: a missing account name leaves the field unchanged, but access is
        // still checked again. A cancelled chooser falls through every branch and changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            if (intent != null) {
                String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                EditText accountEditText = (EditText) viewGroup.findViewById(R.id.device_account_edit_text);
                Button googleDriveDirectoriesChooserButton = (Button) viewGroup.findViewById(R.id.google_drive_file_picker_button);
                if (accountName != null) {
                    accountEditText.setText(accountName);
                }
                testGoogleDriveAccess(actionActivity, accountEditText, googleDriveDirectoriesChooserButton);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 12) {
            final EditText accountEditText = (EditText) viewGroup.findViewById(R.id.device_account_edit_text);
            Button googleDriveDirectoriesChooserButton = (Button) viewGroup.findViewById(R.id.google_drive_file_picker_button);
            googleDriveDirectoriesChooserButton.setEnabled(true);
            accountEditText.setError(null);
            Toast.makeText(actionActivity, R.string.google_drive_access_successful, Toast.LENGTH_SHORT).show();
        } else if (resultCode != Activity.RESULT_OK && requestCode == 12) {
            final EditText accountEditText = (EditText) viewGroup.findViewById(R.id.device_account_edit_text);
            Button googleDriveDirectoriesChooserButton = (Button) viewGroup.findViewById(R.id.google_drive_file_picker_button);
            googleDriveDirectoriesChooserButton.setEnabled(false);
            accountEditText.setError(actionActivity.getString(R.string.google_drive_access_failed));
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            if (intent != null) {
                String selectedFile = intent.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText googleDriveDirectoriesEditText = (EditText) viewGroup.findViewById(R.id.google_drive_directories_edit_text);
                    googleDriveDirectoriesEditText.setText(selectedFile);
                }
            }
        }
    }

    /**
     * Copies the text exactly as entered; variable resolution and list splitting are left to
     * execute.
     */
    @Override
    public void readEditorView(ViewGroup viewGroup) {
        EditText accountEditText = (EditText) viewGroup.findViewById(R.id.device_account_edit_text);
        deviceAccount = accountEditText.getText().toString();

        EditText googleDriveDirectoriesEditText = (EditText) viewGroup.findViewById(R.id.google_drive_directories_edit_text);
        googleDriveDirectories = googleDriveDirectoriesEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Includes the superclass comparison so shared state such as name settings also has to
        // match.
        if (!super.equals(o)) return false;

        GoogleDriveCreateDirectoriesAction that = (GoogleDriveCreateDirectoriesAction) o;

        // Assumes both fields are non-null, which holds for the empty defaults and for the values
        // set by readEditorView.
        if (!deviceAccount.equals(that.deviceAccount)) return false;
        //noinspection RedundantIfStatement
        if (!googleDriveDirectories.equals(that.googleDriveDirectories)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, using the usual multiply-by-31 pattern, so equal
        // actions produce equal hashes.
        int result = super.hashCode();
        result = 31 * result + deviceAccount.hashCode();
        result = 31 * result + googleDriveDirectories.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // Lets a search match this action by its name, its account or its directories text.
        return filter.matches(getName(), deviceAccount, googleDriveDirectories);
    }
}
