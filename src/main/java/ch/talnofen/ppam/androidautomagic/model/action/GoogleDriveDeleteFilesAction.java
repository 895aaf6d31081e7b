/*
 * Runs a flow action that moves every Google Drive file matching one or more absolute path
 * patterns through ContentLengthUtils.trashFile, and provides the XML persistence and the editor
 * screen for its three settings. execute optionally posts an ongoing notification, then starts a
 * BackgroundTask2 whose doInBackground resolves flow variables in the stored list, splits and
 * validates it, expands each pattern with listByGlob and trashes the matches one by one.
 * onFinished then clears the notification and reports success or a wrapped ActionException to the
 * flow. createEditorView fills the widgets, onActivityResult applies picker and account results,
 * and readEditorView copies widget state back into the fields that writeXml and readXml persist.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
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
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.drive.ContentLengthUtils;
import ch.talnofen.ppam.androidautomagic.util.drive.GoogleDriveFile;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.UserRecoverableException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GoogleDriveDeleteFilesAction extends AbstractGoogleAccountAction {

    /**
     * Per-file progress and expected failures are logged at FINE; unexpected failures are logged
     * at SEVERE.
     */
    private static final Logger logger = Logger.getLogger(GoogleDriveDeleteFilesAction.class.getName());

    /**
     * Google account name handed to ContentLengthUtils for listing and trashing; empty by default
     * and set from the text field or the account chooser.
     */
    private String deviceAccount = "";

    /**
     * Raw, unresolved path list in ListParser's line format; it may hold flow variables, which are
     * resolved only in execute, and it must not be empty once they are.
     */
    private String googleDrivePathList = "";

    /**
     * When true, execute shows an ongoing notification for the whole run and onFinished cancels
     * it; defaults to true, matching the checked box in a new editor.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(Context context) {
        // Uses the stored, unresolved list, so variables appear in the name exactly as typed.
        return resolveDefaultName(context, googleDrivePathList);
    }

    /**
     * Shared by getDefaultName and the editor's live update, so the saved name and the name shown
     * while editing are built the same way.
     */
    private String resolveDefaultName(Context context, String targetPath) {
        return context.getResources().getString(R.string.action_google_drive_delete_files_default_name, targetPath);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        // The title formats the deleting template with the "starting" text and the content gets an
        // empty argument; the builder is not touched again after notify.
        final String notificationTitle = actionManagerService.getResources().getString(R.string.deleting_notification_title, actionManagerService.getResources().getString(R.string.downloading_notification_starting));
        final String notificationContent = actionManagerService.getResources().getString(R.string.deleting_notification_content, "");

        final NotificationManager notificationManager = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens FlowListActivity with this flow's name; NEW_TASK is
        // needed because the start comes from a service context, and CLEAR_TOP brings an existing
        // instance to the front.
        final Intent startFlowActivityIntent = new Intent(actionManagerService, FlowListActivity.class);
        startFlowActivityIntent.putExtra("flow.name", flow.getName());
        startFlowActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the action name's hash, the same value used as the notification id;
        // FLAG_CANCEL_CURRENT replaces any earlier intent with that code so the extras are
        // current.
        final PendingIntent pIntent = PendingIntent.getActivity(actionManagerService, getName().hashCode(), startFlowActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Ongoing keeps the user from swiping the notification away while deletion runs, so
        // removal relies on the cancel in onFinished.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(actionManagerService)
                .setSmallIcon(R.drawable.ic_stat_clock)
                .setTicker(notificationTitle)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pIntent)
                .setOngoing(true)
                .setAutoCancel(true);

        final Notification notification = notificationBuilder.build();

        // Derived from the name, so the notify here and the cancel in onFinished address the same
        // notification; two actions with equal names would share it.
        final int notificationId = getName().hashCode();

        if (showProgress) {
            // From Android O a notification must belong to a channel, so the PROGRESS channel is
            // registered before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(actionManagerService, notificationBuilder, "PROGRESS", actionManagerService.getString(R.string.notification_channel_progress),
                        null, 2, false, false, false);
            }

            notificationManager.notify(notificationId, notification);
        }

        // The Drive calls run in doInBackground; start() launches the task and onFinished receives
        // the outcome.
        new BackgroundTask2<Object>() {

            @Override
            protected void onFinished() {
                // getResult is called only so that an exception from doInBackground surfaces here;
                // its value is ignored.
                try {
                    // Cancelling before anything else removes the notification on both success and
                    // failure.
                    if (showProgress) {
                        notificationManager.cancel(notificationId);
                    }
                    getResult();

                    // A null error tells the flow that the action succeeded.
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveDeleteFilesAction.this, null, executionContext);
                } catch (StopRequestedException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDeleteFilesAction.this), e);
                    }
                    // A stop request is passed on unwrapped so the flow sees the stop itself
                    // rather than a generic action failure.
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveDeleteFilesAction.this, e, executionContext);
                } catch (final GooglePlayServicesNotAvailableException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDeleteFilesAction.this), e);
                    }
                    // Each expected exception is logged at FINE and wrapped in an ActionException
                    // carrying a message the user can act on.
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveDeleteFilesAction.this, new ActionException("Google Play Services is not available on this device", e), executionContext);
                } catch (UserRecoverableException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDeleteFilesAction.this), e);
                    }
                    // UserRecoverableException and UserRecoverableAuthException both end with the
                    // same login message.
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveDeleteFilesAction.this, new ActionException("Could not access Google Drive, please login", e), executionContext);
                } catch (UserRecoverableAuthException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDeleteFilesAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveDeleteFilesAction.this, new ActionException("Could not access Google Drive, please login", e), executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, GoogleDriveDeleteFilesAction.this), e);
                    }
                    // Any other failure is logged at SEVERE and wrapped with its own message.
                    flow.actionFinished(context, connection, (ActionElement) item, GoogleDriveDeleteFilesAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }

            @Override
            public Void doInBackground() throws GoogleAuthException, IOException, ParseException {
                // Variables are resolved against the flow context at run time; an empty result
                // fails before any network wait.
                final String finalGoogleDrivePathList = VariableResolver.formatWithFlowContext(context, googleDrivePathList);
                if ("".equals(finalGoogleDrivePathList)) {
                    throw new ActionException(actionManagerService.getResources().getString(R.string.path_on_server_must_not_be_empty));
                }

                // Splits the resolved line into separate path entries; for example "/a/x.txt, /b"
                // gives "/a/x.txt" and " /b", and the trim below turns the second into "/b".
                final List<String> drivePathList = ListParser.parseLine(finalGoogleDrivePathList);

                // Waits up to 10000 ms (10 seconds) for connectivity and fails before any Drive
                // lookup if none arrives.
                if (!NetworkUtils.waitForNetwork(actionManagerService, 10000L)) {
                    throw new ActionException(actionManagerService.getString(R.string.network_not_available));
                }

                // One helper instance, bound to the configured account, serves both the listing
                // and the trashing.
                final ContentLengthUtils contentLengthUtils = new ContentLengthUtils(actionManagerService, deviceAccount);

                // All matches are collected before anything is trashed, so an invalid entry or a
                // failed lookup in a later pattern aborts the action with nothing moved.
                final List<GoogleDriveFile> deleteFileList = new ArrayList<>();
                for (String drivePath : drivePathList) {
                    drivePath = drivePath.trim();
                    // A blank entry fails the whole action rather than being skipped.
                    if ("".equals(drivePath)) {
                        throw new ActionException(actionManagerService.getResources().getString(R.string.source_path_list_must_not_be_empty));
                    }

                    // Only absolute paths are accepted; "docs/x" is rejected with the path shown
                    // in the message.
                    if (!drivePath.startsWith("/")) {
                        throw new ActionException(actionManagerService.getResources().getString(R.string.path_must_be_absolute, drivePath));
                    }

                    // An entry that is exactly "/" after trimming would target the root and fails
                    // the action.
                    if (drivePath.equals("/")) {
                        throw new ActionException(actionManagerService.getResources().getString(R.string.root_can_not_be_deleted));
                    }

                    final List<GoogleDriveFile> deleteFiles = contentLengthUtils.listByGlob(drivePath);
                    // Matches of one pattern are sorted by title, so deletion order within a
                    // pattern is predictable, while patterns keep their list order.
                    Collections.sort(deleteFiles, new Comparator<GoogleDriveFile>() {
                        @Override
                        public int compare(GoogleDriveFile obj1, GoogleDriveFile obj2) {
                            // String.compareTo is case-sensitive and lexical, so "B.txt" sorts
                            // before "a.txt".
                            return obj1.getTitle().compareTo(obj2.getTitle());
                        }
                    });

                    deleteFileList.addAll(deleteFiles);
                }

                // Polled before each file, so a stop takes effect between deletions and never
                // interrupts a trashFile call already running.
                final Condition stopPredicate = new Condition() {
                    @Override
                    public boolean isMet() {
                        return context.isStopped();
                    }
                };

                for (GoogleDriveFile googleDriveFile : deleteFileList) {
                    // files are skipped once the flow execution has been stopped
                    if (!stopPredicate.isMet()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, GoogleDriveDeleteFilesAction.this) + " Delete " + googleDriveFile.getTitle());
                        }
                        // A failure here propagates out of the loop, ending the run and leaving
                        // the remaining files untouched.
                        contentLengthUtils.trashFile(googleDriveFile);
                    }
                }

                // Nothing is returned; onFinished ignores the value.
                return null;
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean addFlowExecutionVariables) throws IOException {
        // Element names must match the tag checks in readXml; booleans are written as "true" or
        // "false".
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "deviceAccount").text(deviceAccount).endTag("", "deviceAccount");
        serializer.startTag("", "googleDrivePathList").text(googleDrivePathList).endTag("", "googleDrivePathList");
        serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the name of the element whose text is expected next; each TEXT event is assigned
        // to the field that name selects.
        String tagName = null;
        while (true) {
            final int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            // Unknown elements are ignored and missing ones leave the field at its current value,
            // so older or partial XML still loads.
            switch (event) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Returning at the closing action tag stops reading at the end of this
                    // action's section.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the name after each end tag keeps whitespace between elements from
                    // being written into the last field.
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            // Boolean.parseBoolean yields true only for "true" ignoring case;
                            // anything else, including garbage, reads as false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("deviceAccount".equals(tagName)) {
                            deviceAccount = text;
                        } else if ("googleDrivePathList".equals(tagName)) {
                            googleDrivePathList = text;
                        } else if ("showProgress".equals(tagName)) {
                            showProgress = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup actionView, final ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view lookups below depend on the ids in this layout.
        layoutInflater.inflate(R.layout.action_google_drive_delete_files, actionView);
        final Button devicePickerButton = (Button) actionView.findViewById(R.id.device_account_picker_button);
        final EditText deviceAccountEditText = (EditText) actionView.findViewById(R.id.device_account_edit_text);
        final EditText googleDrivePathListEditText = (EditText) actionView.findViewById(R.id.google_drive_path_list_edit_text);
        final Button filePickerButton = (Button) actionView.findViewById(R.id.google_drive_file_picker_button);
        final CheckBox showProgressCheckBox = (CheckBox) actionView.findViewById(R.id.show_progress_notification_check_box);

        // When an action of this type is being edited its values fill the widgets; otherwise the
        // defaults apply: empty account, empty list and progress checked.
        if (config instanceof GoogleDriveDeleteFilesAction) {
            final GoogleDriveDeleteFilesAction action = (GoogleDriveDeleteFilesAction) config;

            deviceAccountEditText.setText(action.deviceAccount);
            googleDrivePathListEditText.setText(action.googleDrivePathList);
            showProgressCheckBox.setChecked(action.showProgress);
        } else {
            deviceAccountEditText.setText("");
            googleDrivePathListEditText.setText("");
            showProgressCheckBox.setChecked(true);
        }

        ScriptHelper.attach(activity.getApplicationContext(), googleDrivePathListEditText);

        // Recomputes the default name on each edit so it always mirrors the path field.
        googleDrivePathListEditText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {
                activity.setDefaultName(resolveDefaultName(activity, googleDrivePathListEditText.getText().toString()));
            }
        });

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the file picker with the current account, directories allowed and, when
                // the list isn't blank, its last entry preselected; the result comes back under
                // request code 10.
                final Intent i = new Intent(activity, GoogleDriveFilePickerActivity.class);
                final String googlePathListString = googleDrivePathListEditText.getText().toString();
                final String googleAccount = deviceAccountEditText.getText().toString();
                i.putExtra("account", googleAccount);
                // A field holding only spaces counts as blank, so no preselection is sent.
                if (!"".equals(googlePathListString.trim())) {
                    i.putExtra("selectedFile", ListParser.lastField(googlePathListString));
                }
                i.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(activity, i, 10);
            }
        });

        devicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account chooser runs only when GET_ACCOUNTS is granted; otherwise the click
                // does nothing. Its result returns under request code 11.
                if (PermissionUtils.hasRequiredPermissions(activity, new RequiredPermissions(Permission.GET_ACCOUNTS))) {
                    try {
                        AccountPickerHelper.startAccountChooser(activity, new String[]{"com.google"}, 11);
                    } catch (Exception e) {
                        // If the chooser cannot be started, the Google account names are shown in
                        // a single-choice dialog, keyed with empty values and with the current
                        // field text preselected; picking one fills the field and re-tests access.
                        ArrayList<String> accountList = AccountPickerHelper.getGoogleAccountNames(activity);
                        final HashMap<String, String> deviceAccountMap = new HashMap<>();
                        for (String account : accountList) {
                            deviceAccountMap.put(account, "");
                        }
                        SelectionDialogs.showMapSingleChoiceDialog(activity, new SelectionDialogs.ItemChoiceListener() {
                            @Override
                            public void onItemChosen(String selectedKey) {
                                deviceAccountEditText.setText(selectedKey);
                                testGoogleDriveAccess(activity, deviceAccountEditText, filePickerButton);
                            }
                        }, activity.getString(R.string.pick_account_title), deviceAccountMap, deviceAccountEditText.getText().toString());
                    }
                }
            }
        });

        // Tests access on open so that the picker button state and the field error reflect the
        // current account from the start.
        testGoogleDriveAccess(activity, deviceAccountEditText, filePickerButton);

        // Sets the initial default name from the current field; the watcher above keeps it in sync
        // afterwards.
        activity.setDefaultName(resolveDefaultName(activity, googleDrivePathListEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(final ActionActivity activity,
                                 final ViewGroup actionView,
                                 final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // Dispatches on request code: 10 is the file picker, 11 the account chooser and 12 the
        // access check, which is the only code also handled for a result other than OK.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 9)) {
            if (data != null) {
                String selectedFile = data.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    final EditText targetPathEditText = (EditText) actionView.findViewById(R.id.target_path_edit_text);
                    targetPathEditText.setText(selectedFile);
                }
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 11)) {
            if (data != null) {
                // The chooser returns the name under "authAccount"; a null name leaves the field
                // unchanged, but access is still re-tested.
                String accountName = data.getStringExtra("authAccount");
                EditText deviceAccountEditText = (EditText) actionView.findViewById(R.id.device_account_edit_text);
                Button filePickerButton = (Button) actionView.findViewById(R.id.google_drive_file_picker_button);
                if (accountName != null) {
                    deviceAccountEditText.setText(accountName);
                }
                testGoogleDriveAccess(activity, deviceAccountEditText, filePickerButton);
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 12)) {
            EditText deviceAccountEditText = (EditText) actionView.findViewById(R.id.device_account_edit_text);
            Button filePickerButton = (Button) actionView.findViewById(R.id.google_drive_file_picker_button);
            // Successful access enables the file picker, clears any error on the account field and
            // confirms with a toast.
            filePickerButton.setEnabled(true);
            deviceAccountEditText.setError(null);
            Toast.makeText(activity, R.string.google_drive_access_successful, Toast.LENGTH_SHORT).show();
        } else if ((resultCode != Activity.RESULT_OK) && (requestCode == 12)) {
            EditText deviceAccountEditText = (EditText) actionView.findViewById(R.id.device_account_edit_text);
            Button filePickerButton = (Button) actionView.findViewById(R.id.google_drive_file_picker_button);
            // Failed access disables the file picker and marks the account field with an error
            // until a later check succeeds.
            filePickerButton.setEnabled(false);
            deviceAccountEditText.setError(activity.getString(R.string.google_drive_access_failed));
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 10)) {
            if (data != null) {
                String selectedFile = data.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    final EditText googleDrivePathListEditText = (EditText) actionView.findViewById(R.id.google_drive_path_list_edit_text);
                    String oldString = googleDrivePathListEditText.getText().toString();
                    // A trimmed text ending in a comma gets the escaped pick appended, otherwise
                    // the pick replaces the whole list; for example "/a," becomes "/a,/b" and "/a"
                    // becomes "/b".
                    if (oldString.trim().endsWith(",")) {
                        googleDrivePathListEditText.setText(oldString + ListParser.escape(selectedFile));
                    } else {
                        googleDrivePathListEditText.setText(ListParser.escape(selectedFile));
                    }
                }
            }
        }
    }

    @Override
    public void readEditorView(final ViewGroup actionView) {
        // Copies widget values back into the fields without validation; the checks on the path
        // list happen only in execute.
        EditText deviceAccountEditText = (EditText) actionView.findViewById(R.id.device_account_edit_text);
        deviceAccount = deviceAccountEditText.getText().toString();
        EditText googleDrivePathListEditText = (EditText) actionView.findViewById(R.id.google_drive_path_list_edit_text);
        googleDrivePathList = googleDrivePathListEditText.getText().toString();
        CheckBox showProgressCheckBox = (CheckBox) actionView.findViewById(R.id.show_progress_notification_check_box);
        showProgress = showProgressCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof means a subclass instance never equals this class, and
        // super.equals covers the inherited fields.
        if ((o == null) || (getClass() != o.getClass())) return false;
        if (!super.equals(o)) return false;

        GoogleDriveDeleteFilesAction that = (GoogleDriveDeleteFilesAction) o;

        // Compares the same three settings that writeXml persists, besides the inherited state.
        return showProgress == that.showProgress
                && deviceAccount.equals(that.deviceAccount)
                && googleDrivePathList.equals(that.googleDrivePathList);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiplier of 31, so equal actions
        // always hash alike.
        int result = super.hashCode();
        result = 31 * result + deviceAccount.hashCode();
        result = 31 * result + googleDrivePathList.hashCode();
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Matches the filter against the name, the account and the raw, unresolved path list.
        return stringMatcher.matches(getName(), deviceAccount, googleDrivePathList);
    }
}
