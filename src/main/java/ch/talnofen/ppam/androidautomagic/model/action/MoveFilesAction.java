/*
 * Moves one or more files or directories to a target path as a flow action, and provides the
 * editor UI and XML persistence for its three settings. execute posts an optional ongoing progress
 * notification. A background task then resolves variables in the source list and target, lists the
 * entries for each absolute source path, and moves them either onto the target itself or into it
 * as a directory, falling back to copy-then-delete when a rename fails. onFinished removes the
 * notification and reports success or a wrapped failure to the flow. createEditorView,
 * onActivityResult and readEditorView work on the same view ids, so the editor fields are filled,
 * updated from file pickers and read back into sourcePathList, targetPath and showProgress.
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
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MoveFilesAction extends Action {

    private final static Logger logger = Logger.getLogger(MoveFilesAction.class.getName());

    /**
     * Raw target path as configured; variables in it are resolved only at execution time, and an
     * empty resolved value is rejected there.
     */
    private String targetPath = "";
    /**
     * A list that ListParser splits at run time; each entry must be non-blank and start with "/"
     * after trimming.
     */
    private String sourcePathList = "";

    /**
     * When false, execute neither posts, updates nor cancels the progress notification.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, sourcePathList, targetPath);
    }

    /**
     * Used by both getDefaultName and the editor's text watcher, so the name shown while editing
     * is built the same way as the one computed from saved fields.
     */
    private String buildDefaultName(Context context, String sourcePathList, String targetPath) {
        return context.getResources().getString(R.string.action_move_files_default_name, sourcePathList, targetPath);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context,
                        final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {
        // The notification, its manager and the pending intent are prepared on the calling thread
        // before the background task starts; the builder, pending intent and id are captured by
        // the copy listener and by onFinished.
        final ActionManagerService service = executionContext.getActionManager();
        String messageStart = service.getResources().getString(R.string.move_notification_starting);
        String title = service.getResources().getString(R.string.move_notification_title, messageStart);
        String currentFileName = service.getResources().getString(R.string.move_notification_content, "");
        final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(service, FlowListActivity.class);
        // Tapping the notification opens the flow list with this flow's name as an extra. The
        // pending intent's request code and the notification id both come from the action name's
        // hash, so actions with the same name share one notification slot.
        notificationIntent.putExtra("flow.name", flow.getName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // the extra always carries this flow's name.
        final PendingIntent contentIntent = PendingIntent.getActivity(service, getName().hashCode(),
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Ongoing keeps the notification from being dismissed while the move runs, and
        // only-alert-once keeps the later per-file updates from alerting again.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service)
                .setSmallIcon(R.drawable.ic_stat_clock)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(currentFileName)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        final int notificationId = getName().hashCode();
        if (showProgress) {
            // On Android O and later a notification needs a channel, so the builder is bound to
            // the "PROGRESS" channel before the first notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(service,
                    notificationBuilder,
                    "PROGRESS",
                    service.getString(R.string.notification_channel_progress),
                    null,
                    2, false, false, false);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        // Everything in doInBackground runs off the calling thread; completion, including any
        // exception, is handled in onFinished.
        new BackgroundTask2() {

            @Override
            public Object doInBackground() throws IOException {
                // Variables are resolved against the flow context on each execution, not when the
                // action is saved.
                String sourcePathListString = VariableResolver.formatWithFlowContext(context, sourcePathList);
                String targetPathString = VariableResolver.formatWithFlowContext(context, targetPath);

                // The nesting fixes the order of errors: an empty resolved source list is reported
                // before an empty target.
                if (!"".equals(sourcePathListString)) {
                    if (!"".equals(targetPathString)) {
                        // Each path is listed and sorted on its own, and the results are appended
                        // in list order, so for "/a, /b" all entries of /a come before those of
                        // /b. An entry that is blank after trimming, as in "/a, ,/b", or one not
                        // starting with "/" aborts the action before anything is moved.
                        ArrayList<String> sourcePaths = ListParser.parseLine(sourcePathListString);
                        ArrayList<VirtualFile> sourceFileEntries = new ArrayList<>();
                        for (String sourcePath : sourcePaths) {
                            String trimmedSourcePath = sourcePath.trim();
                            if (!"".equals(trimmedSourcePath)) {
                                if (trimmedSourcePath.startsWith("/")) {
                                    ArrayList<VirtualFile> files = FileUtils.listFiles(trimmedSourcePath);
                                    Collections.sort(files);
                                    sourceFileEntries.addAll(files);
                                } else {
                                    throw new ActionException(service.getResources().getString(R.string.path_must_be_absolute, trimmedSourcePath));
                                }
                            } else {
                                throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
                            }
                        }

                        // onFileStart rewrites the notification with the current source path,
                        // shortened by PathUtils with a limit of 35, and onProgress ignores
                        // percentages. The listener is passed only to the copy fallback, so a move
                        // that succeeds as a rename never updates the notification.
                        CopyListener listener = new CopyListener() {
                            @Override
                            public void onFileStart(VirtualFile sourceFile) {
                                if (showProgress) {
                                    String title = service.getResources().getString(R.string.move_notification_title, "");
                                    String currentFileName = service.getResources().getString(R.string.move_notification_content,
                                            PathUtils.abbreviatePath(sourceFile, 35));
                                    notificationBuilder.setContentTitle(title)
                                            .setContentText(currentFileName)
                                            .setContentIntent(contentIntent);
                                    notificationManager.notify(notificationId, notificationBuilder.build());
                                }
                            }

                            @Override
                            public void onProgress(VirtualFile file, int percent) {
                            }
                        };

                        // Polled by the copy and delete helpers and by the multi-file loop, so a
                        // stop request on the flow context is seen between files and is also
                        // handed to the copy and delete calls.
                        Condition stopCondition = new Condition() {
                            @Override
                            public boolean isMet() {
                                return context.isStopped();
                            }
                        };

                        VirtualFile targetPathFileEntry = new VirtualFile(targetPathString);
                        // In the single-file case the first source entry is moved onto the target
                        // path itself instead of into it.
                        if (CopyFilesAction.isSingleFileCopy(sourceFileEntries, targetPathFileEntry)) {
                            // do single file move

                            VirtualFile sourceFileEntry = sourceFileEntries.get(0);

                            // A missing source is an error in both branches and is checked before
                            // any rename is attempted.
                            if (!sourceFileEntry.exists()) {
                                throw new ActionException(service.getResources().getString(R.string.file_does_not_exist, sourceFileEntry.getPath()));
                            }

                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, MoveFilesAction.this) + " Move " + sourceFileEntry + " to " + targetPathFileEntry);
                            }

                            // moveTo is tried first; when it returns false the entry is copied
                            // with the listener and the source tree is then deleted, both given
                            // the stop condition.
                            boolean success = sourceFileEntry.moveTo(targetPathFileEntry);
                            if (!success) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, MoveFilesAction.this) + " Simple rename failed. Using copy/delete to move " + sourceFileEntry + " to " + targetPathFileEntry);
                                }
                                FileUtils.copyWithListener(sourceFileEntry, targetPathFileEntry, stopCondition, listener);
                                FileUtils.deleteTreeCancellable(sourceFileEntry, stopCondition);
                            }

                        } else {
                            // do multi file move

                            if (!targetPathFileEntry.exists()) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, MoveFilesAction.this) + " Creating target directory " + targetPathFileEntry);
                                }
                                // Here the target is treated as a directory and created if it does
                                // not exist; each source then keeps its own name inside it.
                                FileUtils.mkdirs(targetPathFileEntry);
                            }

                            for (VirtualFile sourceFileEntry : sourceFileEntries) {
                                // Once a stop is requested, the remaining entries are skipped
                                // without being moved; the loop still runs to its end, and
                                // doInBackground returns null unless a helper throws.
                                if (stopCondition.isMet()) {
                                    continue;
                                }

                                // Existence is checked per entry inside the loop, so a missing
                                // entry aborts the action after earlier entries have already been
                                // moved.
                                if (!sourceFileEntry.exists()) {
                                    throw new ActionException(service.getResources().getString(R.string.file_does_not_exist, sourceFileEntry.getPath()));
                                }

                                // For example, source /sdcard/in/a.txt with target /sdcard/out
                                // gives /sdcard/out/a.txt.
                                VirtualFile targetFileEntry = new VirtualFile(targetPathFileEntry, sourceFileEntry.getName());

                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, LogFormatter.format(flow, MoveFilesAction.this) + " Move " + sourceFileEntry + " to " + targetFileEntry);
                                }

                                boolean success = sourceFileEntry.moveTo(targetFileEntry);
                                if (!success) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE, LogFormatter.format(flow, MoveFilesAction.this) + " Simple rename failed using copy/delete to move " + sourceFileEntry + " to " + targetFileEntry);
                                    }
                                    FileUtils.copyWithListener(sourceFileEntry, targetFileEntry, stopCondition, listener);
                                    FileUtils.deleteTreeCancellable(sourceFileEntry, stopCondition);
                                }
                            }

                        }

                    } else {
                        throw new ActionException(service.getResources().getString(R.string.target_path_must_not_be_empty));
                    }
                } else {
                    throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // The notification is cancelled before the result is checked, so it disappears
                    // on success and failure alike.
                    if (showProgress) {
                        notificationManager.cancel(notificationId);
                    }

                    // The result value is always null; calling getResult lets an exception thrown
                    // in doInBackground reach the catch blocks below.
                    getResult();

                    flow.actionFinished(context, connection, (ActionElement) item, MoveFilesAction.this, null, executionContext);

                } catch (StopRequestedException e) {
                    // A stop is logged at INFO and reported to the flow as an ActionException
                    // carrying the stop message; any other throwable is logged at FINE and wrapped
                    // in the same way.
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, MoveFilesAction.this) + " " + e.getMessage());
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, MoveFilesAction.this, new ActionException(e.getMessage(), e), executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, MoveFilesAction.this), e);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, MoveFilesAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }

        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean includeLocation) throws IOException {
        // Writes five child elements in a fixed order; their tag names must match those that
        // readXml checks.
        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");
        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");
        serializer.startTag("", "sourcePathList");
        serializer.text(sourcePathList);
        serializer.endTag("", "sourcePathList");
        serializer.startTag("", "targetPath");
        serializer.text(targetPath);
        serializer.endTag("", "targetPath");
        serializer.startTag("", "showProgress");
        serializer.text(String.valueOf(showProgress));
        serializer.endTag("", "showProgress");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element whose text is being read; it is reset on every end tag, so whitespace
        // text between elements is not assigned to any field.
        String currentElementTag = null;
        while (true) {
            int currentEventType = parser.next();
            switch (currentEventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentElementTag = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing action element or at the end of the document.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentElementTag = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // Unknown tags are ignored. An element with no text produces no TEXT event, so
                    // its field keeps its current value.
                    if (currentElementTag != null) {
                        if ("useDefaultName".equals(currentElementTag)) {
                            // Boolean.parseBoolean gives true only for a case-insensitive "true",
                            // and false for anything else.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentElementTag)) {
                            name = text;
                        } else if ("sourcePathList".equals(currentElementTag)) {
                            sourcePathList = text;
                        } else if ("targetPath".equals(currentElementTag)) {
                            targetPath = text;
                        } else if ("showProgress".equals(currentElementTag)) {
                            showProgress = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup localLayout, ActionConfig actionToEdit) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_move_files, localLayout);

        final EditText sourcePathListEditText = (EditText) localLayout.findViewById(R.id.source_path_list_edit_text);
        final Button sourcePathFilePickerButton = (Button) localLayout.findViewById(R.id.source_file_picker_button);
        final EditText targetPathEditText = (EditText) localLayout.findViewById(R.id.target_path_edit_text);
        final Button targetPathFilePickerButton = (Button) localLayout.findViewById(R.id.target_file_picker_button);
        final CheckBox showProgressNotificationCheckBox = (CheckBox) localLayout.findViewById(R.id.show_progress_notification_check_box);

        // When an existing move action is edited its values are shown; otherwise the fields get
        // sample folders under external storage and progress is turned on.
        if (actionToEdit instanceof MoveFilesAction) {
            MoveFilesAction moveFilesAction = (MoveFilesAction) actionToEdit;
            sourcePathListEditText.setText(moveFilesAction.sourcePathList);
            targetPathEditText.setText(moveFilesAction.targetPath);
            showProgressNotificationCheckBox.setChecked(moveFilesAction.showProgress);
        } else {
            sourcePathListEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), activity.getString(R.string.sample_file_source_folder)).getPath());
            targetPathEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), activity.getString(R.string.sample_file_target_folder)).getPath());
            showProgressNotificationCheckBox.setChecked(true);
        }

        ScriptHelper.attach(activity.getApplicationContext(), sourcePathListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), targetPathEditText);

        // One watcher on both path fields recomputes the default name after every edit, using the
        // current text of both fields.
        SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                activity.setDefaultName(buildDefaultName(activity, sourcePathListEditText.getText().toString(), targetPathEditText.getText().toString()));
            }
        };

        sourcePathListEditText.addTextChangedListener(simpleTextWatcher);
        targetPathEditText.addTextChangedListener(simpleTextWatcher);

        sourcePathFilePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                // The source picker opens at the last entry of the list. Request code 9 marks the
                // source picker and 10 the target picker; onActivityResult tells the two apart by
                // these codes.
                intent.putExtra("selectedFile", ListParser.lastField(sourcePathListEditText.getText().toString()));
                intent.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        targetPathFilePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                intent.putExtra("selectedFile", targetPathEditText.getText().toString());
                intent.putExtra("selectDirectories", true);
                ActivityLauncher.startActivityForResultSafely(activity, intent, 10);
            }
        });

        // Set once after setup so that the default name matches the initial field contents before
        // any edit.
        activity.setDefaultName(buildDefaultName(activity, sourcePathListEditText.getText().toString(), targetPathEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(final ActionActivity activity, final ViewGroup localLayout, final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            if (data != null) {
                final String selectedFile = data.getStringExtra("selectedFile");
                if (null != selectedFile) {
                    EditText sourcePathListEditText = (EditText) localLayout.findViewById(R.id.source_path_list_edit_text);
                    String text = sourcePathListEditText.getText().toString();
                    // A picked source is appended when the current text, ignoring trailing spaces,
                    // ends in a comma. For example, "/sdcard/a, " plus a picked /sdcard/b gives
                    // "/sdcard/a, " followed by the escaped /sdcard/b. Otherwise the escaped pick
                    // replaces the whole list.
                    if (text.trim().endsWith(",")) {
                        sourcePathListEditText.setText(text + ListParser.escape(selectedFile));
                    } else {
                        sourcePathListEditText.setText(ListParser.escape(selectedFile));
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            if (data != null) {
                final String selectedFile = data.getStringExtra("selectedFile");
                if (null != selectedFile) {
                    EditText targetPathEditText = (EditText) localLayout.findViewById(R.id.target_path_edit_text);
                    // The target field holds a single path, so the pick replaces it as is, without
                    // escaping.
                    targetPathEditText.setText(selectedFile);
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup localLayout) {
        final EditText sourcePathListEditText = (EditText) localLayout.findViewById(R.id.source_path_list_edit_text);
        final EditText targetPathEditText = (EditText) localLayout.findViewById(R.id.target_path_edit_text);
        final CheckBox showProgressNotificationCheckBox = (CheckBox) localLayout.findViewById(R.id.show_progress_notification_check_box);

        // Copies the editor state back into the fields used by execute, writeXml, equals and
        // matchesFilter.
        sourcePathList = sourcePathListEditText.getText().toString();
        targetPath = targetPathEditText.getText().toString();
        showProgress = showProgressNotificationCheckBox.isChecked();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality adds the three move settings to the superclass comparison; hashCode combines
        // the same fields, so equal actions hash equally.
        if (!super.equals(o)) return false;

        MoveFilesAction that = (MoveFilesAction) o;

        if (showProgress != that.showProgress) return false;
        if (!sourcePathList.equals(that.sourcePathList)) return false;
        return targetPath.equals(that.targetPath);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sourcePathList.hashCode();
        result = 31 * result + targetPath.hashCode();
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(final StringMatcher stringMatcher) {
        // Matches against the name and both raw path strings as stored, before any variable
        // resolution.
        return stringMatcher.matches(getName(), sourcePathList, targetPath);
    }
}
