/*
 * Extracts a zip archive into a target folder as a flow step, with an optional ongoing
 * notification that shows which entry is being written. The three settings are the archive path,
 * the target path and the progress flag; the editor view edits them, XML saves and restores them,
 * and equals and hashCode compare them. When the action runs, execute posts the notification
 * first. A background task then resolves both paths against the flow's variables, checks them,
 * creates a missing target folder and extracts with a stop condition tied to the flow. onFinished
 * removes the notification and reports success, or an ActionException, to the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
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
import ch.talnofen.ppam.androidautomagic.util.ZipArchiveUtil;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UnzipFilesAction extends Action {

    private static final Logger logger = Logger.getLogger(UnzipFilesAction.class.getName());

    /**
     * The archive path as typed; any variables in it are resolved only when the action runs.
     */
    private String zipFilePath = "";
    /**
     * The destination folder as typed. After resolution it must be non-empty and start with a
     * slash, or execute fails.
     */
    private String targetPath = "";
    /**
     * Controls both the notification posted in execute and its per-file updates. New actions start
     * with it on.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, zipFilePath, targetPath);
    }

    /**
     * Shared by getDefaultName and the editor's text watcher. The watcher passes the live
     * text-field values instead of the saved fields, so the suggested name follows typing.
     */
    private String buildDefaultName(Context context, String zipFilePath, String targetPath) {
        return context.getResources().getString(R.string.action_unzip_files_default_name,
                zipFilePath, targetPath);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        // The first notification shows a starting message with empty content. The copy listener
        // replaces both once entries are being extracted.
        String notificationTitle = actionManager.getResources().getString(R.string.unzip_notification_title,
                actionManager.getResources().getString(R.string.unzip_notification_starting));
        String notificationContent = actionManager.getResources().getString(R.string.unzip_notification_content, "");

        final NotificationManager notificationManager = (NotificationManager) actionManager.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(actionManager, FlowListActivity.class);
        intent.putExtra("flow.name", flow.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The hash of the action name is used as the request code here and as the notification id
        // below. Runs of actions with the same name therefore share one notification slot, and
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(actionManager, getName().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(actionManager);
        builder.setSmallIcon(R.drawable.ic_stat_clock);
        builder.setTicker(notificationTitle);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationContent);
        builder.setWhen(System.currentTimeMillis());

        builder.setContentIntent(pendingIntent);

        // Ongoing stops the user from swiping the notification away while extraction runs.
        // Alert-once keeps the repeated per-file updates from alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        final int notificationId = getName().hashCode();
        if (showProgress) {
            // On Android O and later, NotificationHelper is given the builder and a low-importance
            // progress channel before the first notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(actionManager,
                        builder,
                        "PROGRESS",
                        actionManager.getString(R.string.notification_channel_progress),
                        null,
                        NotificationManager.IMPORTANCE_LOW,
                        false,
                        false,
                        false);
            }
            notificationManager.notify(notificationId, builder.build());
        }

        // Extraction runs off the calling thread. Its outcome is read back in onFinished through
        // getResult.
        new BackgroundTask2() {

            @Override
            public String doInBackground() throws IOException {
                // Both paths are resolved inside the task on each run, so variables set earlier in
                // the flow take effect.
                String zipFilePath1 = VariableResolver.formatWithFlowContext(flowContext, zipFilePath);
                String targetPath1 = VariableResolver.formatWithFlowContext(flowContext, UnzipFilesAction.this.targetPath);

                // The checks run in this order: archive path set, archive exists, target set,
                // target absolute. The first one that fails throws an ActionException with a
                // localized message. For example, a resolved target of "data/out" passes the empty
                // check but fails the slash check.
                if ("".equals(zipFilePath1)) {
                    throw new ActionException(actionManager.getResources().getString(R.string.zip_file_path_must_not_be_empty));
                }
                if (!new VirtualFile(zipFilePath1).exists()) {
                    throw new ActionException(actionManager.getResources().getString(R.string.zip_file_does_not_exist, zipFilePath1));
                }

                if ("".equals(targetPath1)) {
                    throw new ActionException(actionManager.getResources().getString(R.string.target_path_must_not_be_empty));
                }
                if (!targetPath1.startsWith("/")) {
                    throw new ActionException(actionManager.getResources().getString(R.string.path_must_be_absolute, targetPath1));
                }

                // Callbacks from the extraction. Only the start of each file is used: it rewrites
                // the notification with that file's path, shortened by PathUtils.abbreviatePath
                // with a length argument of 35.
                final CopyListener copyListener = new CopyListener() {

                    @Override
                    public void onFileStart(final VirtualFile f) {
                        // The listener is built even when no notification was posted, so the flag
                        // is checked again here. Without this check, turning progress off would
                        // still produce per-file notifications.
                        if (showProgress) {
                            String notificationTitle = actionManager.getResources().getString(R.string.zip_notification_title, "");
                            String notificationContent = actionManager.getResources().getString(R.string.zip_notification_content, PathUtils.abbreviatePath(f, 35));

                            builder.setContentTitle(notificationTitle);
                            builder.setContentText(notificationContent);
                            // The same builder is reused, so the icon, channel, ongoing flag and
                            // alert-once setting carry over. Notifying with the same id updates
                            // the existing notification rather than adding a new one.
                            builder.setContentIntent(pendingIntent);

                            notificationManager.notify(notificationId, builder.build());
                        }
                    }

                    @Override
                    public void onProgress(final VirtualFile f, final int progress) {
                    }
                };

                // Passed to the extractor; it is met once the flow context reports that the flow
                // was stopped. onFinished handles the resulting StopRequestedException apart from
                // other failures.
                Condition stopRequested = new Condition() {
                    @Override
                    public boolean isMet() {
                        return flowContext.isStopped();
                    }
                };

                final VirtualFile targetPath = new VirtualFile(targetPath1);
                // A missing target folder is created before extraction, and a FINE log entry
                // records the creation.
                if (!targetPath.exists()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, UnzipFilesAction.this) + " Creating parent directory " + targetPath);
                    }
                    FileUtils.mkdirs(targetPath);
                }
                // New VirtualFile objects are built from the resolved strings. The local
                // targetPath is used only for the existence check and mkdirs.
                ZipArchiveUtil.extractZip(actionManager, new VirtualFile(zipFilePath1), new VirtualFile(targetPath1), stopRequested, copyListener);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // The notification is removed before anything else, so it disappears whether
                    // extraction succeeded, failed or was stopped.
                    if (showProgress) {
                        notificationManager.cancel(notificationId);
                    }

                    // Called for its side effect. If it throws, the failure goes to the catches
                    // below instead of the success call.
                    getResult();

                    flow.actionFinished(flowContext, connection, (ActionElement) item, UnzipFilesAction.this, null, executionContext);
                } catch (StopRequestedException e) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, UnzipFilesAction.this) + " " + e.getMessage());
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, UnzipFilesAction.this, new ActionException(e.getMessage(), e), executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, UnzipFilesAction.this), e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, UnzipFilesAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer out, boolean includeOnlyEnabledAction) throws IOException {
        // Writes one element per setting. readXml maps these same element names back, so renaming
        // one here needs the same change there.
        out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        out.startTag("", "name").text(name).endTag("", "name");

        out.startTag("", "zipFilePath").text(zipFilePath).endTag("", "zipFilePath");
        out.startTag("", "targetPath").text(targetPath).endTag("", "targetPath");
        out.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {

        String currentTag = null;
        // Reads events until the closing action element or the end of the document. Each text
        // event is assigned to the setting named by the most recently opened element.
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no setting
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    // An element with no text produces no TEXT event, so its field keeps its
                    // earlier value, such as the empty default of a new action.
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // parseBoolean returns true only for "true" in any letter case;
                            // anything else, such as "1", gives false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("zipFilePath".equals(currentTag)) {
                            this.zipFilePath = text;
                        } else if ("targetPath".equals(currentTag)) {
                            this.targetPath = text;
                        } else if ("showProgress".equals(currentTag)) {
                            this.showProgress = Boolean.parseBoolean(text);
                        }
                    }
            }
            // Checked after the switch so that input which never closes the action element still
            // ends the loop.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup actionConfigViewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_unzip_files, actionConfigViewGroup);

        final EditText zipFilePathEditText = actionConfigViewGroup.findViewById(R.id.zip_file_path_edit_text);
        Button zipFilePathPickerButton = actionConfigViewGroup.findViewById(R.id.zip_file_path_picker_button);

        final EditText targetPathEditText = actionConfigViewGroup.findViewById(R.id.target_path_edit_text);
        Button targetPathPickerButton = actionConfigViewGroup.findViewById(R.id.target_file_picker_button);
        final CheckBox showProgressCheckBox = actionConfigViewGroup.findViewById(R.id.show_progress_notification_check_box);

        // An existing action of this type fills the fields from its saved settings. Any other
        // config gets sample paths under external storage with progress turned on.
        if (actionConfig instanceof UnzipFilesAction) {
            UnzipFilesAction o = (UnzipFilesAction) actionConfig;
            zipFilePathEditText.setText(o.zipFilePath);
            targetPathEditText.setText(o.targetPath);
            showProgressCheckBox.setChecked(o.showProgress);
        } else {
            zipFilePathEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), activity.getString(R.string.sample_file_archive_zip)).getPath());
            targetPathEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), activity.getString(R.string.sample_file_target_folder)).getPath());
            showProgressCheckBox.setChecked(true);
        }

        ScriptHelper.attach(activity.getApplicationContext(), zipFilePathEditText);
        ScriptHelper.attach(activity.getApplicationContext(), targetPathEditText);

        // One watcher serves both fields and rebuilds the suggested name from their current text
        // on every edit.
        SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, zipFilePathEditText.getText().toString(), targetPathEditText.getText().toString()));
            }
        };
        zipFilePathEditText.addTextChangedListener(simpleTextWatcher);
        targetPathEditText.addTextChangedListener(simpleTextWatcher);

        zipFilePathPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                intent.putExtra("selectedFile", zipFilePathEditText.getText().toString());
                intent.putExtra("selectDirectories", true);
                // Request code 9 marks the archive picker; onActivityResult uses it to send the
                // chosen path back to the archive field.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        targetPathPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                intent.putExtra("selectedFile", targetPathEditText.getText().toString());
                intent.putExtra("selectDirectories", true);
                // Request code 10 sends the picked path back to the target field.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 10);
            }
        });

        // Sets the suggested name once for the initial values. The watcher was added after
        // setText, so it only fires on later edits.
        activity.setDefaultName(buildDefaultName(activity, zipFilePathEditText.getText().toString(), targetPathEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup actionConfigViewGroup, int requestCode, int resultCode, Intent data) {
        // A field is updated only when the result is OK and carries a non-null selectedFile extra.
        // A cancelled picker or a missing extra leaves the text as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            if (data != null) {
                String selectedFile = data.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText zipFilePathEditText = actionConfigViewGroup.findViewById(R.id.zip_file_path_edit_text);
                    zipFilePathEditText.setText(selectedFile);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            if (data != null) {
                String selectedFile = data.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText targetPathEditText = actionConfigViewGroup.findViewById(R.id.target_path_edit_text);
                    targetPathEditText.setText(selectedFile);
                }
            }
        }

    }

    /**
     * Copies the raw field text, variables included, back into the settings. No checks happen
     * here; paths are validated only in execute.
     */
    @Override
    public void readEditorView(ViewGroup actionConfigViewGroup) {
        EditText zipFilePathEditText = actionConfigViewGroup.findViewById(R.id.zip_file_path_edit_text);
        zipFilePath = zipFilePathEditText.getText().toString();

        EditText targetPathEditText = actionConfigViewGroup.findViewById(R.id.target_path_edit_text);
        targetPath = targetPathEditText.getText().toString();

        final CheckBox showProgressCheckBox = actionConfigViewGroup.findViewById(R.id.show_progress_notification_check_box);
        showProgress = showProgressCheckBox.isChecked();
    }

    /**
     * Two actions are equal when the superclass check passes and all three settings match. The
     * exact class comparison keeps subclasses from equalling this type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        UnzipFilesAction that = (UnzipFilesAction) o;

        if (showProgress != that.showProgress) {
            return false;
        }
        if (!targetPath.equals(that.targetPath)) {
            return false;
        }
        return zipFilePath.equals(that.zipFilePath);

    }

    @Override
    public int hashCode() {
        // Mixes in the same fields that equals compares, so equal actions hash alike. For example,
        // a super hash of 7, both path hashes 0 and progress on give 31*(31*(31*7)) + 1 = 208538.
        int result = super.hashCode();
        result = 31 * result + zipFilePath.hashCode();
        result = 31 * result + targetPath.hashCode();
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher pattern) {
        // The pattern is given the name and both unresolved paths, so a filter can find actions by
        // the path text as typed.
        return pattern.matches(getName(), zipFilePath, targetPath);
    }

}
