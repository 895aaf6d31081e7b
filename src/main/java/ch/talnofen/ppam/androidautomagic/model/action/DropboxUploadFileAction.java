/*
 * Uploads one local file to a Dropbox path as a step of a flow, and lets the user edit, store and
 * compare the three settings it keeps. When a flow runs it, execute can post an ongoing
 * notification and then starts a background task. That task resolves flow variables in both paths,
 * checks the inputs, waits for the network and hands the upload to a shared helper, while a
 * listener keeps the notification current and checks for a stop request. When the task ends, the
 * notification is removed and the flow is told how it went. The editor, XML writer/reader, equals
 * and hashCode all work on the same three fields.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.support.v4.app.NotificationCompat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.DropboxFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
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
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.dropbox.ApiException;
import ch.talnofen.ppam.androidautomagic.util.dropbox.DropboxClient;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.NetworkUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DropboxUploadFileAction extends DropboxAction {

    private static final Logger LOGGER = Logger.getLogger(DropboxUploadFileAction.class.getName());

    /**
     * Raw local path as the user typed it; it may hold flow variables, which are only resolved
     * when the action runs.
     */
    private String localPath = "";
    /**
     * Raw target path on Dropbox, also resolved only when the action runs. An empty result makes
     * the upload fail before any network access.
     */
    private String dropboxPath = "";
    /**
     * Turns the ongoing progress notification on or off; true unless the user unchecks it,
     * matching the editor default for a new action.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(Context context) {
        // Built from the stored, unresolved paths, so the default name shows variable placeholders
        // rather than their values.
        return formatDefaultName(context, localPath, dropboxPath);
    }

    private String formatDefaultName(Context context, String localPath, String dropboxPath) {
        // Shared by getDefaultName and the editor's text watcher, so the name preview while typing
        // matches the saved default name.
        return context.getResources().getString(R.string.action_dropbox_upload_default_name, localPath, dropboxPath);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection flowConnection,
                        final FlowItem flowItem, final ExecutionContext executionContext) {

        final ActionManagerService actionManager = executionContext.getActionManager();

        // The first title shows a "starting" text until the first progress callback replaces it
        // with a percentage.
        String title = actionManager.getResources().getString(R.string.uploading_notification_title, actionManager.getResources().getString(R.string.uploading_notification_starting));
        String content = actionManager.getResources().getString(R.string.uploading_notification_content, "");
        final NotificationManager notificationManager =
                (NotificationManager) actionManager.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(actionManager, FlowListActivity.class);
        notificationIntent.putExtra("flow.name", flow.getName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the action name, so two actions with the same name share one
        // PendingIntent. FLAG_CANCEL_CURRENT cancels the older one and replaces it.
        final PendingIntent contentIntent = PendingIntent.getActivity(actionManager, getName().hashCode(),
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(actionManager);
        builder.setSmallIcon(R.drawable.ic_stat_clock);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(contentIntent);
        // Ongoing stops the user from swiping the notification away during the upload.
        // onlyAlertOnce keeps the many progress updates below from alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        
        // The same name hash keys the notification for every update and for the final cancel, so
        // all those calls must use this one id.
        final int notificationId = getName().hashCode();

        if (showProgress) {
            // From Android O a notification needs a channel. The helper is only called on those
            // versions, with low importance so progress updates stay quiet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(actionManager, builder, "PROGRESS",
                        actionManager.getString(R.string.notification_channel_progress), null,
                        NotificationManager.IMPORTANCE_LOW, false, false, false);
            }
            
            notificationManager.notify(notificationId, builder.build());
        }

        final BackgroundTask2 backgroundTask = new BackgroundTask2() {

            @Override
            public Object doInBackground() throws IOException {
                // The return value is always null; success or failure reaches onFinished only
                // through getResult and the exceptions it throws.
                return uploadFile();
            }

            public String uploadFile() throws IOException {
                // Variables are resolved against the flow context at run time, so each run can
                // upload a different file or go to a different target.
                String resolvedLocalPath = VariableResolver.formatWithFlowContext(context, localPath);
                String resolvedDropboxPath = VariableResolver.formatWithFlowContext(context, dropboxPath);

                VirtualFile localFile = new VirtualFile(resolvedLocalPath);

                // The checks run in the order: file exists, file is readable, target not empty.
                // Each failure throws an ActionException with a localized message before any
                // network use.
                if (!localFile.exists()) {
                    throw new ActionException(actionManager.getString(R.string.local_file_does_not_exist));
                }

                if (!localFile.canRead()) {
                    throw new ActionException(actionManager.getString(R.string.local_file_can_not_be_read));
                }

                if ("".equals(resolvedDropboxPath)) {
                    throw new ActionException(actionManager.getString(R.string.path_on_dropbox_must_not_be_empty));
                }

                // Once the file has been checked, the notification names it.
                if (showProgress) {
                    String notificationContent = actionManager.getResources().getString(R.string.uploading_notification_content, localFile.getName());
                    builder.setContentText(notificationContent);
                    notificationManager.notify(notificationId, builder.build());
                }

                // Waits at most 10000 ms, that is 10 seconds, for a connection and then gives up
                // with a "network not available" error.
                if (!NetworkUtils.waitForNetwork(actionManager, 10000L)) {
                    throw new ActionException(actionManager.getString(R.string.network_not_available));
                }

                // loadSession is inherited. The client is fetched only after every local check has
                // passed.
                DropboxClient client = loadSession(executionContext);

                CopyListener copyListener = new CopyListener() {
                    @Override
                    public void onFileStart(VirtualFile file) {
                        // The level check avoids building the log string when FINE logging is off.
                        if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, LogFormatter.format(flow, DropboxUploadFileAction.this) + " File started " + file);

                        if (showProgress) {
                            String notificationTitle = actionManager.getResources().getString(R.string.uploading_notification_title, "");
                            // The path is shortened to 35 characters for the notification. The
                            // title loses its percentage until the next onProgress call adds it
                            // back.
                            String notificationContent = actionManager.getResources().getString(R.string.uploading_notification_content, PathUtils.abbreviatePath(file, 35));
                            builder.setContentTitle(notificationTitle);
                            builder.setContentText(notificationContent);
                            builder.setContentIntent(contentIntent);
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }

                    @Override
                    public void onProgress(VirtualFile file, int progress) {
                        if (showProgress) {
                            // progress is shown as a percent in the title, for example 42 gives
                            // "42%", while the content shows only the file name.
                            String notificationTitle = actionManager.getResources().getString(R.string.uploading_notification_title, progress + "%");
                            String notificationContent = actionManager.getResources().getString(R.string.uploading_notification_content, file.getName());
                            builder.setContentTitle(notificationTitle);
                            builder.setContentText(notificationContent);
                            builder.setContentIntent(contentIntent);
                            notificationManager.notify(notificationId, builder.build());
                        }

                        // Checking here lets a user stop end the transfer between progress
                        // callbacks. The StopRequestedException is thrown from inside the
                        // listener.
                        if (context.isStopped()) {
                            throw new StopRequestedException("stop requested by user");
                        }
                    }
                };
                
                // Lets the upload helper check for a stop on its own, besides the check in
                // onProgress.
                Condition isStoppedCondition = new Condition() {
                    @Override
                    public boolean isMet() {
                        return context.isStopped();
                    }
                };
                
                // The helper from the multi-file upload action does the actual transfer, passing
                // the resolved target, the stop condition and the listener built above.
                DropboxUploadFilesAction.uploadFile(client, localFile, resolvedDropboxPath, isStoppedCondition, copyListener);

                return null;
            }

            @Override
            protected void onFinished() {
                // Every branch below calls flow.actionFinished exactly once, so the flow goes on
                // whether the upload worked, was stopped or failed.
                try {
                    if (showProgress) {
                        // The notification is cancelled before getResult, so it is removed even
                        // when the task failed.
                        notificationManager.cancel(notificationId);
                    }
                    // getResult is only called so that a failure from doInBackground surfaces here
                    // and is sent to the matching catch block.
                    getResult();
                    flow.actionFinished(context, flowConnection, (ActionElement) flowItem, DropboxUploadFileAction.this, null, executionContext);
                } catch (ApiException ape) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {LOGGER.log(Level.SEVERE, LogFormatter.format(flow, DropboxUploadFileAction.this) + " Dropbox unlinked. Please Login to Dropbox in the actions settings page.", ape);}
                    flow.actionFinished(context, flowConnection, (ActionElement) flowItem, DropboxUploadFileAction.this, new ActionException(executionContext.getActionManager().getString(R.string.dropbox_is_not_accessible_please_grant_access), ape), executionContext);
                } catch (StopRequestedException se) {
                    if (LOGGER.isLoggable(Level.FINE)) { LOGGER.log(Level.FINE, LogFormatter.format(flow, DropboxUploadFileAction.this), se); }
                    flow.actionFinished(context, flowConnection, (ActionElement) flowItem, DropboxUploadFileAction.this, se, executionContext);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {LOGGER.log(Level.SEVERE, LogFormatter.format(flow, DropboxUploadFileAction.this), e); }
                    flow.actionFinished(context, flowConnection, (ActionElement) flowItem, DropboxUploadFileAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }
        };

        // start returns at once, so execute does not wait for the upload. The result is reported
        // from onFinished.
        backgroundTask.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer xmlSerializer, boolean forExport) throws IOException {
        // The element names written here must match the tags that readXml tests, or a saved
        // setting would be lost on import.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "localPath").text(localPath).endTag("", "localPath");
        xmlSerializer.startTag("", "dropboxPath").text(dropboxPath).endTag("", "dropboxPath");
        xmlSerializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // tag holds the name of the element currently open. Text is only assigned while it is set.
        String tag = null;
        // Reading stops at the end tag named "action", or at the end of the document if that tag
        // never comes.
        while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            else if (eventType == XmlPullParser.START_TAG) {
                tag = xmlPullParser.getName();
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(xmlPullParser.getName())) {
                    break;
                }
                // text between tags belongs to no setting
                tag = null;
            }
            else if (eventType == XmlPullParser.TEXT) {
                // For example, <localPath>/sdcard/a.txt</localPath> sets localPath to
                // "/sdcard/a.txt". An element with no text gives no TEXT event, so its field keeps
                // its current value.
                final String text = xmlPullParser.getText();
                if (tag != null) {
                    if ("useDefaultName".equals(tag)) {
                        // Boolean.parseBoolean gives false for any text other than "true" in any
                        // case, so a damaged value turns the setting off.
                        useDefaultName = Boolean.parseBoolean(text);
                    }
                    else if ("name".equals(tag)) {
                        name = text;
                    }
                    else if ("localPath".equals(tag)) {
                        localPath = text;
                    }
                    else if ("dropboxPath".equals(tag)) {
                        dropboxPath = text;
                    }
                    else if ("showProgress".equals(tag)) {
                        showProgress = Boolean.parseBoolean(text);
                    }
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup layout, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_dropbox_upload_file, layout);

        final Button dropboxAuthButton = (Button) layout.findViewById(R.id.dropbox_authentication_button);
        final EditText filePathEditText = (EditText) layout.findViewById(R.id.file_path_edit_text);
        final Button filePickerButton = (Button) layout.findViewById(R.id.file_picker_button);
        final EditText dropboxPathEditText = (EditText) layout.findViewById(R.id.dropbox_path_edit_text);
        final Button dropboxFilePickerButton = (Button) layout.findViewById(R.id.dropbox_file_picker_button);
        final CheckBox showProgressCheckBox = (CheckBox) layout.findViewById(R.id.show_progress_notification_check_box);

        // The editor shows the stored settings when editing an existing action of this type.
        // Otherwise it shows empty paths and the progress box checked.
        if (actionConfig instanceof DropboxUploadFileAction) {
            DropboxUploadFileAction dropboxUploadAction = (DropboxUploadFileAction) actionConfig;
            filePathEditText.setText(String.valueOf(dropboxUploadAction.localPath));
            dropboxPathEditText.setText(String.valueOf(dropboxUploadAction.dropboxPath));
            showProgressCheckBox.setChecked(dropboxUploadAction.showProgress);
        }
        else {
            filePathEditText.setText("");
            dropboxPathEditText.setText("");
            showProgressCheckBox.setChecked(true);
        }

        // Both path fields get script support, so users can type flow variables that execute later
        // resolves.
        ScriptHelper.attach(actionActivity.getApplicationContext(), filePathEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), dropboxPathEditText);

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Reads both fields live, so the suggested name follows each keystroke in either
                // path.
                actionActivity.setDefaultName(formatDefaultName(actionActivity, filePathEditText.getText().toString(), dropboxPathEditText.getText().toString()));
            }
        };

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(actionActivity, FilePickerActivity.class);

                final String path = filePathEditText.getText().toString();
                // An existing path is passed to the picker so it opens at that file. Blank or
                // whitespace-only text is not passed.
                if (!"".equals(path.trim())) {
                    intent.putExtra("selectedFile", path);
                }

                // request code 9: local file picker
                ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
            }
        });

        dropboxFilePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // verified is inherited. Until a token has been checked, the Dropbox picker is not
                // opened and a prompt to log in is shown instead.
                if (!verified) {
                    Toast.makeText(actionActivity, R.string.dropbox_authentication_request_label, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(actionActivity, DropboxFilePickerActivity.class);

                    final String path = dropboxPathEditText.getText().toString();
                    if (!"".equals(path.trim())) {
                        intent.putExtra("selectedFile", path);
                    }

                    // request code 10: Dropbox file picker
                    ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 10);
                }
            }
        });

        dropboxAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOAuth(actionActivity);
            }
        });

        // The token is only checked when credentials are already stored. Without them, verified is
        // not changed here and the picker stays blocked.
        if (hasStoredCredentials(actionActivity)) {
            verifyToken(actionActivity, dropboxAuthButton, dropboxFilePickerButton);
        }

        // The watchers are added after the fields are filled, so filling them does not fire
        // afterTextChanged. The default name is set once by hand below instead.
        filePathEditText.addTextChangedListener(textWatcher);
        dropboxPathEditText.addTextChangedListener(textWatcher);

        actionActivity.setDefaultName(formatDefaultName(actionActivity, filePathEditText.getText().toString(), dropboxPathEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(final ActionActivity actionActivity, final ViewGroup layout, int requestCode, int resultCode, Intent data) {
        // Request codes 9 and 10 must match those used by the two picker buttons. Results that
        // were cancelled, have no data or have no path leave the fields unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            if (data != null) {
                final String path = data.getStringExtra("selectedFile");
                if (path != null) {
                    EditText filePathEditText = (EditText) layout.findViewById(R.id.file_path_edit_text);
                    filePathEditText.setText(path);
                }
            }
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            if (data != null) {
                final String path = data.getStringExtra("selectedFile");
                if (path != null) {
                    EditText dropboxPathEditText = (EditText) layout.findViewById(R.id.dropbox_path_edit_text);
                    dropboxPathEditText.setText(path);
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup layout) {
        EditText filePathEditText = (EditText) layout.findViewById(R.id.file_path_edit_text);
        EditText dropboxPathEditText = (EditText) layout.findViewById(R.id.dropbox_path_edit_text);
        CheckBox showProgressCheckBox = (CheckBox) layout.findViewById(R.id.show_progress_notification_check_box);

        // Copies the editor state back into the fields. These values are what writeXml saves and
        // what equals compares.
        localPath = filePathEditText.getText().toString();
        dropboxPath = dropboxPathEditText.getText().toString();
        showProgress = showProgressCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The base class compares the inherited state first. Only then are this class's three
        // settings checked.
        if (!super.equals(o)) {
            return false;
        }

        DropboxUploadFileAction that = (DropboxUploadFileAction) o;

        if (showProgress != that.showProgress) {
            return false;
        }
        if (!dropboxPath.equals(that.dropboxPath)) {
            return false;
        }
        if (!localPath.equals(that.localPath)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // It uses the same fields as equals, so equal actions get equal hashes. Each step
        // multiplies by 31 and adds the next field's hash, and showProgress counts as 1 or 0.
        int result = super.hashCode();
        result = 31 * result + localPath.hashCode();
        result = 31 * result + dropboxPath.hashCode();
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }
}
