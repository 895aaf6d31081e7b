/*
 * Copies the files and directories named in a source path list to a target path as one step of a
 * flow. execute shows an ongoing progress notification when showProgress is set, then a background
 * task resolves variables, checks and expands the source entries, and copies them either onto the
 * target path itself or into it as a directory. The task's onFinished removes the notification and
 * hands the outcome to flow.actionFinished. writeXml and readXml persist the three settings, and
 * createEditorView, onActivityResult and readEditorView move them between the fields and the
 * editor UI.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.Notification;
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
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CopyFilesAction extends Action {

    private static final Logger logger = Logger.getLogger(CopyFilesAction.class.getName());

    /**
     * Target path as typed; it may hold placeholders, which are resolved only when the action
     * runs, and it must not be empty after resolution.
     */
    private String targetPath = "";

    /**
     * Raw source list, split by ListParser.parseLine at run time after variable resolution; every
     * entry must be an absolute path.
     */
    private String sourcePathList = "";
    
    /**
     * Controls whether the notification is posted at start, updated per file and cancelled at the
     * end; all three steps check this same flag.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, sourcePathList, targetPath);
    }

    /**
     * Takes the two strings as arguments rather than reading the fields, so the editor can build
     * the name from the live text of its fields before readEditorView has stored them.
     */
    private String formatDefaultName(Context context, String sourcePathList, String targetPath) {
        return context.getResources().getString(R.string.action_copy_files_default_name, sourcePathList, targetPath);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        
        // The "starting" text fills the title format only for the first notification; onFileStart
        // later formats the title with an empty argument.
        String startingString = service.getResources().getString(R.string.copy_notification_starting);
        
        String notificationTitle = service.getResources().getString(R.string.copy_notification_title, startingString);
        String notificationContent = service.getResources().getString(R.string.copy_notification_content, "");
     
        final NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
     
        Intent intent = new Intent(service, FlowListActivity.class);
        intent.putExtra("flow.name", flow.getName());
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // The request code is the hash of the action name, and FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent with that code, so the flow.name extra is always the current
        // flow's.
        final PendingIntent pendingIntent = PendingIntent.getActivity(service, getName().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
     
        // The builder is kept and reused by the copy listener, so each per-file update changes
        // only title, text and intent. Ongoing keeps the notification from being swiped away while
        // copying, and alert-once stops repeated alerts on each update.
        final NotificationCompat.Builder builder =  new NotificationCompat.Builder(service)
            .setSmallIcon(R.drawable.ic_stat_clock)
            .setTicker(notificationTitle)
            .setContentTitle(notificationTitle)
            .setContentText(notificationContent)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true);
        
        // Same hash as the pending intent's request code, so two actions with the same name share
        // one notification slot.
        final int notificationId = getName().hashCode();

        if (showProgress) {
            // From Android O a notification needs a channel, so a low-importance "PROGRESS"
            // channel is created for the builder first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(service, builder, "PROGRESS",
                        service.getString(R.string.notification_channel_progress), null, NotificationManager.IMPORTANCE_LOW, false, false, false);
            }

            // start with initial notification
            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);
        }

        // The copy work runs in doInBackground, and onFinished reports the outcome. Any exception
        // thrown here comes back when onFinished calls getResult.
        new BackgroundTask2() {
            @Override
            public Object doInBackground() throws IOException {
                // Resolved inside the task, so placeholders take the flow variables' values at run
                // time. These locals shadow the fields of the same name.
                String sourcePathList = VariableResolver.formatWithFlowContext(context, CopyFilesAction.this.sourcePathList);
                String targetPath = VariableResolver.formatWithFlowContext(context, CopyFilesAction.this.targetPath);

                // Checked after resolution, so a placeholder that resolves to an empty string also
                // fails here.
                if ("".equals(sourcePathList)) {
                    throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
                }
                if ("".equals(targetPath)) {
                    throw new ActionException(service.getResources().getString(R.string.target_path_must_not_be_empty));
                }

                ArrayList<String> parsedSourcePathList = ListParser.parseLine(sourcePathList);

                final ArrayList<VirtualFile> sourceEntries = new ArrayList<>();
                // All entries are validated before any copy starts, so a blank or relative entry
                // anywhere in the list aborts the action with nothing copied.
                for (String sourcePath : parsedSourcePathList) {
                    String source = sourcePath.trim();
                    if ("".equals(source)) {
                        throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
                    }
                    if (!source.startsWith("/")) {
                        throw new ActionException(service.getResources().getString(R.string.path_must_be_absolute, source));
                    }
                    // One entry may expand to several files. Sorting works per entry, so entries
                    // keep their list order while each entry's matches are in a fixed order.
                    ArrayList<VirtualFile> sourceFiles = FileUtils.listFiles(source);
                    Collections.sort(sourceFiles);
                    sourceEntries.addAll(sourceFiles);
                }

                // The listener only reacts at the start of each file, showing its path abbreviated
                // to 35 characters. onProgress is left empty, so no percentage is shown.
                final CopyListener listener = new CopyListener() {
                    @Override
                    public void onFileStart(VirtualFile file) {
                        if (showProgress) {
                            String startingString = service.getResources().getString(R.string.copy_notification_title, "");
                            String notificationContent = service.getResources().getString(R.string.copy_notification_content, PathUtils.abbreviatePath(file, 35));
                            
                            builder.setContentTitle(startingString);
                            builder.setContentText(notificationContent);
                            builder.setContentIntent(pendingIntent);
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    
                    @Override
                    public void onProgress(VirtualFile file, int progress) {
                    }
                };

                // Polled by copyWithListener and by the loop below, so stopping the flow
                // interrupts the copy.
                Condition cancelCondition = new Condition() {
                    @Override
                    public boolean isMet() {
                        return context.isStopped();
                    }
                };

                VirtualFile targetEntry = new VirtualFile(targetPath);
                // Example: source /sdcard/a.txt and target /sdcard/b.txt, which does not exist,
                // gives a copy named b.txt. If the target is an existing directory /sdcard/d, the
                // else branch copies to /sdcard/d/a.txt instead.
                if (isSingleFileCopy(sourceEntries, targetEntry)) {
                    VirtualFile sourceEntry = sourceEntries.get(0);
                    if (!sourceEntry.exists()) {
                        throw new ActionException(service.getResources().getString(R.string.file_does_not_exist, sourceEntry.getPath()));
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, CopyFilesAction.this) + " Copy " + sourceEntry + " to " + targetEntry);
                    }
                    FileUtils.copyWithListener(sourceEntry, targetEntry, cancelCondition, listener);
                } else {
                    // Only reached with zero, several or mismatched sources, so a missing target
                    // is created as a directory to copy into.
                    if (!targetEntry.exists()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, CopyFilesAction.this) + " Creating target directory " + targetEntry);
                        }
                        FileUtils.mkdirs(targetEntry);
                    }

                    for (VirtualFile sourceEntry : sourceEntries) {
                        // A stop seen between files returns null, which onFinished reports as a
                        // normal finish. Files copied before the stop stay in place.
                        if (cancelCondition.isMet()) {
                            return null;
                        }

                        // Existence is checked file by file during the loop, so files before a
                        // missing one have already been copied when the action fails.
                        if (!sourceEntry.exists()) {
                            throw new ActionException(service.getResources().getString(R.string.file_does_not_exist, sourceEntry.getPath()));
                        }

                        // Each source keeps its own name inside the target directory. Two sources
                        // with the same name end up at the same target path.
                        VirtualFile fileTarget = new VirtualFile(targetEntry, sourceEntry.getName());
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, CopyFilesAction.this) + " Copy " + sourceEntry + " to " + fileTarget);
                        }
                        FileUtils.copyWithListener(sourceEntry, fileTarget, cancelCondition, listener);
                    }
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Cancelled before getResult, so the notification disappears on success and on
                    // failure alike.
                    if (showProgress) {
                        notificationManager.cancel(notificationId);
                    }

                    // Called only to rethrow a failure from doInBackground; the returned value is
                    // not used.
                    getResult();

                    flow.actionFinished(context, connection, (ActionElement) item, CopyFilesAction.this, null, executionContext);

                } catch (StopRequestedException e) {
                    // A stop is logged at INFO and still reported to the flow as an
                    // ActionException. Other failures are logged only at FINE and wrapped the same
                    // way.
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, CopyFilesAction.this) + " " + e.getMessage());
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, CopyFilesAction.this,
                                                                  new ActionException(e.getMessage(), e), executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, CopyFilesAction.this), t);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, CopyFilesAction.this, new ActionException(t.getMessage(), t), executionContext);
                }
            }
        }.start();

    }

    // true when the single source entry is copied onto the target path itself instead of into it
    public static boolean isSingleFileCopy(ArrayList<VirtualFile> sourceEntries, VirtualFile targetEntry) {
        boolean singleFileCopy;
        if (sourceEntries.size() == 1) {
            VirtualFile sourceEntry = sourceEntries.get(0);
            // A missing target means the single source is copied to that exact path, and directory
            // onto existing directory or file onto existing file also copies onto the target; a
            // file onto an existing directory, or a directory onto an existing file, falls back to
            // copying into the target.
            singleFileCopy = !targetEntry.exists() || (sourceEntry.isDirectory() == targetEntry.isDirectory());
        } else {
            // An empty entry list also lands here, so a source that expands to nothing takes the
            // directory branch: the target is created and nothing is copied.
            singleFileCopy = false;
        }
        return singleFileCopy;
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportData) throws IOException {
        // The tag names written here must match the ones readXml compares against, or the value is
        // lost on import.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "sourcePathList").text(sourcePathList).endTag("", "sourcePathList");
        serializer.startTag("", "targetPath").text(targetPath).endTag("", "targetPath");
        serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads until the closing "action" tag. Text is assigned to the most recently opened tag,
        // and END_TAG clears it so whitespace between elements is not assigned to a field. Unknown
        // tags are ignored. Boolean.parseBoolean turns anything other than "true" (any case) into
        // false.
        String currentTag = null;
        int eventType;
        do {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("sourcePathList".equals(currentTag)) {
                            sourcePathList = text;
                        } else if ("targetPath".equals(currentTag)) {
                            targetPath = text;
                        } else if ("showProgress".equals(currentTag)) {
                            showProgress = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    @Override
    public void createEditorView(ActionActivity activity, ViewGroup target, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_copy_files, target);

        final EditText sourcePathListEditText = (EditText) target.findViewById(R.id.source_path_list_edit_text);
        Button sourcePathButton = (Button) target.findViewById(R.id.source_file_picker_button);
        final EditText targetPathEditText = (EditText) target.findViewById(R.id.target_path_edit_text);
        Button targetPathButton = (Button) target.findViewById(R.id.target_file_picker_button);
        CheckBox showProgressCheckBox = (CheckBox) target.findViewById(R.id.show_progress_notification_check_box);

        // An existing configuration fills the fields. Otherwise sample folders under external
        // storage are suggested, with progress shown.
        if (actionConfig instanceof CopyFilesAction) {
            CopyFilesAction copyAction = (CopyFilesAction) actionConfig;
            sourcePathListEditText.setText(copyAction.sourcePathList);
            targetPathEditText.setText(copyAction.targetPath);
            showProgressCheckBox.setChecked(copyAction.showProgress);
        } else {
            sourcePathListEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), activity.getString(R.string.sample_file_source_folder)).getPath());
            targetPathEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), activity.getString(R.string.sample_file_target_folder)).getPath());
            showProgressCheckBox.setChecked(true);
        }

        ScriptHelper.attach(activity.getApplicationContext(), sourcePathListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), targetPathEditText);

        // One watcher serves both fields, so an edit to either recomputes the default name from
        // both current texts.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(formatDefaultName(activity, sourcePathListEditText.getText().toString(), targetPathEditText.getText().toString()));
            }
        };

        sourcePathListEditText.addTextChangedListener(textWatcher);
        targetPathEditText.addTextChangedListener(textWatcher);

        sourcePathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
                // The source picker opens at the last field of the list. Request code 9 routes its
                // result to the source field in onActivityResult, and 10 does the same for the
                // target.
                filePickerIntent.putExtra("selectedFile", ListParser.lastField(sourcePathListEditText.getText().toString()));
                filePickerIntent.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 9);
            }
        });

        targetPathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
                filePickerIntent.putExtra("selectedFile", targetPathEditText.getText().toString());
                filePickerIntent.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 10);
            }
        });

        // The setText calls above ran before the watcher was registered, so the default name is
        // set once here explicitly.
        activity.setDefaultName(formatDefaultName(activity, sourcePathListEditText.getText().toString(), targetPathEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup contentPanel, int requestCode, int resultCode, Intent result) {
        if (result != null) {
            if (resultCode == Activity.RESULT_OK && requestCode == 9) {
                String selectedFile = result.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText sourcePathListEditText = (EditText) contentPanel.findViewById(R.id.source_path_list_edit_text);
                    String value = sourcePathListEditText.getText().toString();
                    // A list ending in a comma gets the pick appended, e.g. "/a," plus /b gives
                    // "/a,/b". Any other text is replaced by the pick. The pick is escaped so one
                    // path stays one list field. The target field is not escaped because it is
                    // never parsed as a list.
                    if (value.trim().endsWith(",")) {
                        sourcePathListEditText.setText(value + ListParser.escape(selectedFile));
                    } else {
                        sourcePathListEditText.setText(ListParser.escape(selectedFile));
                    }
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
                String selectedFile = result.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText targetPathEditText = (EditText) contentPanel.findViewById(R.id.target_path_edit_text);
                    targetPathEditText.setText(selectedFile);
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup contentPanel) {
        // Stores the raw texts without checks; emptiness and absolute paths are only validated
        // when execute runs.
        sourcePathList = ((EditText) contentPanel.findViewById(R.id.source_path_list_edit_text)).getText().toString();
        targetPath = ((EditText) contentPanel.findViewById(R.id.target_path_edit_text)).getText().toString();
        showProgress = ((CheckBox) contentPanel.findViewById(R.id.show_progress_notification_check_box)).isChecked();
    }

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

        CopyFilesAction that = (CopyFilesAction) o;

        // Compares all three settings on top of the base class, matching the fields that hashCode
        // mixes in.
        if (showProgress != that.showProgress) {
            return false;
        }
        if (!sourcePathList.equals(that.sourcePathList)) {
            return false;
        }
        if (!targetPath.equals(that.targetPath)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sourcePathList.hashCode();
        result = 31 * result + targetPath.hashCode();
        // Uses the usual 31-multiplier combination over the same fields equals compares, so equal
        // actions hash alike.
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Filtering matches the unresolved paths as typed, placeholders included.
        return stringMatcher.matches(getName(), sourcePathList, targetPath);
    }
}
