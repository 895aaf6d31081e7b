/*
 * Packs the files and directories named in sourcePathList into a zip archive at targetPath, on a
 * background task. Both settings may contain variables that are resolved when the action runs.
 * When showProgress is set, an ongoing notification is posted before the task starts. A
 * CopyListener updates it with the current file and onFinished cancels it. The background step
 * checks flowContext.isStopped between entries and also hands that check to ZipArchiveUtil.
 * onFinished reports the outcome to the flow, wrapping any failure in an ActionException. The
 * editor offers file pickers for both paths, and the results come back through onActivityResult
 * with request codes 9 and 10.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.os.Build;
import android.os.Environment;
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
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ZipFilesAction extends Action {

    private static final Logger log = Logger.getLogger(ZipFilesAction.class.getName());

    /**
     * Path of the archive to create; may contain variables.
     */
    private String targetPath = "";

    /**
     * List of source paths in ListParser's format, where the editor treats a trailing comma as the
     * start of a further entry. Each entry must resolve to an absolute path.
     */
    private String sourcePathList = "";

    /**
     * Governs posting, updating and cancelling the progress notification. It defaults to true, and
     * readXml keeps that default when the element is absent.
     */
    private boolean showProgress = true;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, sourcePathList, targetPath);
    }

    private String buildDefaultName(Context context, String sourcePath, String targetPath) {
        return context.getResources().getString(R.string.action_zip_files_default_name, sourcePath, targetPath);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection incomingConnection,
                        final FlowItem parent, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        // The initial title is built from the "starting" string; onFileStart later replaces it
        // with a title built from an empty argument.
        String inProgressTitle = service.getResources().getString(R.string.zip_notification_title, service.getResources().getString(R.string.zip_notification_starting));
        String inProgressMessage = service.getResources().getString(R.string.zip_notification_content, "");

        final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        final Intent notificationIntent = new Intent(service, FlowListActivity.class);
        notificationIntent.putExtra("flow.name", flow.getName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the name hash as request code with FLAG_CANCEL_CURRENT gives one pending intent
        // per action name, replacing any earlier one with that code. Its extra opens the flow list
        // at this flow.
        final PendingIntent pendingIntent = PendingIntent.getActivity(service, getName().hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setSmallIcon(R.drawable.ic_stat_clock);
        builder.setTicker(inProgressTitle);
        builder.setContentTitle(inProgressTitle);
        builder.setContentText(inProgressMessage);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        // Ongoing keeps the notification from being dismissed while zipping. Only-alert-once keeps
        // the per-file updates from alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        // Derived from the action name, so two actions with the same name share and overwrite one
        // notification.
        final int notificationId = getName().hashCode();
        // The builder is always prepared because the progress listener reuses it, but nothing is
        // posted unless showProgress is set.
        if (showProgress) {
            // From Android O a notification needs a channel; a low-importance progress channel is
            // set up through the helper before posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(service, builder, "PROGRESS", service.getString(R.string.notification_channel_progress),
                        null, NotificationManager.IMPORTANCE_LOW, false, false, false);

            }
            //noinspection deprecation
            notificationManager.notify(notificationId, builder.build());
        }

        // The String result is never used; doInBackground always returns null once the archive is
        // closed.
        new BackgroundTask2<String>() {

            @Override
            public String doInBackground() throws IOException {
                String renderedSourcePathList = VariableResolver.formatWithFlowContext(flowContext, sourcePathList);
                String renderedTargetPath = VariableResolver.formatWithFlowContext(flowContext, targetPath);

                // Emptiness is checked after substitution, so a variable that resolves to an empty
                // string fails here as well.
                if ("".equals(renderedSourcePathList)) {
                    throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
                }

                if ("".equals(renderedTargetPath)) {
                    throw new ActionException(service.getResources().getString(R.string.target_path_must_not_be_empty));
                }

                // For example "/sdcard/docs, /sdcard/notes.txt" becomes two entries, each trimmed
                // below before validation.
                ArrayList<String> renderedSourcePaths = ListParser.parseLine(renderedSourcePathList);

                ArrayList<VirtualFile> sourceParentFiles = new ArrayList<>();
                final ArrayList<ArrayList<VirtualFile>> files = new ArrayList<>();

                for (String renderedSourcePath : renderedSourcePaths) {
                    String trimmedSourcePath = renderedSourcePath.trim();
                    // An entry that is blank after trimming, for example after a stray separator,
                    // fails the whole action before anything is written.
                    if ("".equals(trimmedSourcePath)) {
                        throw new ActionException(service.getResources().getString(R.string.source_path_list_must_not_be_empty));
                    }

                    // Relative paths are rejected, naming the offending entry in the message.
                    if (!trimmedSourcePath.startsWith("/")) {
                        throw new ActionException(service.getResources().getString(R.string.path_must_be_absolute, trimmedSourcePath));
                    }

                    final ArrayList<VirtualFile> renderedFiles = FileUtils.listFiles(trimmedSourcePath);
                    // Sorting by VirtualFile's natural order keeps the entries added in the same
                    // order from run to run.
                    Collections.sort(renderedFiles);

                    // sourceParentFiles and files are parallel lists with the same index per
                    // source entry. The parent of each source path is passed to ZipArchiveUtil
                    // with every file from that entry.
                    sourceParentFiles.add(new VirtualFile(PathUtils.getParentPath(trimmedSourcePath)));
                    files.add(renderedFiles);
                }

                // Runs on the background task and mutates the shared builder, refreshing the
                // notification with the abbreviated path of each file as it starts.
                final CopyListener progressListener = new CopyListener() {

                    @Override
                    public void onFileStart(VirtualFile file) {
                        if (showProgress) {
                            String text = service.getResources().getString(R.string.zip_notification_title, "");
                            String abbreviatedPath = service.getResources().getString(R.string.zip_notification_content,
                                    PathUtils.abbreviatePath(file, 35));
                            builder.setContentTitle(text);
                            builder.setContentText(abbreviatedPath);
                            builder.setContentIntent(pendingIntent);
                            //noinspection deprecation
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }

                    // Progress within a file is not reported; only file starts update the
                    // notification.
                    @Override
                    public void onProgress(VirtualFile file, int position) {
                    }

                };

                // Polls the flow's stop flag; it is checked between entries here and passed into
                // ZipArchiveUtil for checks during writing.
                final Condition stopCheck = new Condition() {
                    @Override
                    public boolean isMet() {
                        return flowContext.isStopped();
                    }
                };

                final VirtualFile targetFile = new VirtualFile(renderedTargetPath);

                // Missing parent directories of the archive are created first; getParent returns
                // null when there is no parent, and nothing is created then.
                VirtualFile parent = targetFile.getParent();
                if ((parent != null) && (!parent.exists())) {
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, LogFormatter.format(flow, ZipFilesAction.this) + " Creating parent directory " + targetFile);
                    }

                    FileUtils.mkdirs(parent);
                }

                final ZipOutputStream zos = new ZipOutputStream(targetFile.openOutputStream(false));
                // ZipOutputStream accepts levels 0 to 9, so 8 asks for near-maximum compression.
                zos.setLevel(8);

                for (int i = 0; i < sourceParentFiles.size(); i++) {
                    VirtualFile sourceParentFile = sourceParentFiles.get(i);
                    ArrayList<VirtualFile> filesList = files.get(i);

                    // On stop the loops continue instead of breaking, skipping all remaining
                    // entries so control still reaches close below.
                    if (stopCheck.isMet()) {
                        continue;
                    }
                    for (VirtualFile file : filesList) {
                        if (stopCheck.isMet()) {
                            continue;
                        }
                        // Directories and plain files go to different helpers, both with the
                        // source's parent and the stop check.
                        if (file.isDirectory()) {
                            ZipArchiveUtil.addDirectoryToZip(sourceParentFile, file, zos, stopCheck, progressListener);
                        } else {
                            ZipArchiveUtil.writeFileToZip(sourceParentFile, file, zos, stopCheck, progressListener);
                        }
                    }
                }

                zos.close();
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    if (showProgress) {
                        // Cancelled before getResult so the notification disappears on success,
                        // stop and failure alike.
                        notificationManager.cancel(notificationId);
                    }
                    getResult();
                    flow.actionFinished(flowContext, incomingConnection, (ActionElement) parent, ZipFilesAction.this, null, executionContext);
                } catch (StopRequestedException stopRequestedException) {
                    if (log.isLoggable(Level.INFO)) {
                        log.log(Level.INFO, LogFormatter.format(flow, ZipFilesAction.this) + " " + stopRequestedException.getMessage());
                    }

                    ActionException e = new ActionException(stopRequestedException.getMessage(), stopRequestedException);
                    flow.actionFinished(flowContext, incomingConnection, (ActionElement) parent, ZipFilesAction.this, e, executionContext);
                } catch (Throwable t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, LogFormatter.format(flow, ZipFilesAction.this), t);
                    }

                    ActionException e = new ActionException(t.getMessage(), t);
                    flow.actionFinished(flowContext, incomingConnection, (ActionElement) parent, ZipFilesAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean includeHelperElements) throws IOException {
        // These tag names must match the ones readXml checks; a mismatch would silently leave that
        // setting at its default.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "sourcePathList").text(sourcePathList).endTag("", "sourcePathList");
        serializer.startTag("", "targetPath").text(targetPath).endTag("", "targetPath");
        serializer.startTag("", "showProgress").text(String.valueOf(showProgress)).endTag("", "showProgress");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        int eventType;
        do {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // tagName holds the latest start tag so the following TEXT event is assigned
                    // to the matching field.
                    tagName = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("sourcePathList".equals(tagName)) {
                            sourcePathList = text;
                        } else if ("targetPath".equals(tagName)) {
                            targetPath = text;
                        } else if ("showProgress".equals(tagName)) {
                            // Anything other than "true" in any case reads as false.
                            showProgress = Boolean.parseBoolean(text);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Returning at the closing action tag leaves the parser there for the caller;
                    // an empty element yields no TEXT event and keeps the field's current value.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text following a closing tag belongs to no element
                    tagName = null;
                    break;
            }

        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_zip_files, viewGroup);

        final EditText sourcePathListEditText = (EditText) viewGroup.findViewById(R.id.source_path_list_edit_text);
        final Button sourceFilePickerButton = (Button) viewGroup.findViewById(R.id.source_file_picker_button);

        final EditText targetPathEditText = (EditText) viewGroup.findViewById(R.id.target_path_edit_text);
        final Button targetFilePickerButton = (Button) viewGroup.findViewById(R.id.target_file_picker_button);

        final CheckBox showProgressCheckbox = (CheckBox) viewGroup.findViewById(R.id.show_progress_notification_check_box);
        // Existing settings of the same type are copied in; otherwise sample source and archive
        // paths under external storage are proposed, with progress shown.
        if (actionConfig instanceof ZipFilesAction) {
            ZipFilesAction zipFilesAction = (ZipFilesAction) actionConfig;
            sourcePathListEditText.setText(zipFilesAction.sourcePathList);
            targetPathEditText.setText(zipFilesAction.targetPath);
            showProgressCheckbox.setChecked(zipFilesAction.showProgress);
        } else {
            sourcePathListEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(),
                    activity.getString(R.string.sample_file_source_folder)).getPath());

            targetPathEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(),
                    activity.getString(R.string.sample_file_archive_zip)).getPath());
            showProgressCheckbox.setChecked(true);
        }
        ScriptHelper.attach(activity.getApplicationContext(), sourcePathListEditText);
        ScriptHelper.attach(activity.getApplicationContext(), targetPathEditText);

        // One watcher serves both fields, since the suggested name depends on both values.
        SimpleTextWatcher t = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, sourcePathListEditText.getText().toString(), targetPathEditText.getText().toString()));
            }
        };
        sourcePathListEditText.addTextChangedListener(t);
        targetPathEditText.addTextChangedListener(t);

        sourceFilePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);

                String selectedFileName = sourcePathListEditText.getText().toString();
                // The picker opens at the last list entry, so with several sources it starts from
                // the most recently added one.
                String selectedFileValue = ListParser.lastField(selectedFileName);
                intent.putExtra("selectedFile", selectedFileValue);
                intent.putExtra("selectDirectories", true);
                // Request code 9 routes the result to the source branch of onActivityResult.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        targetFilePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                intent.putExtra("selectedFile", targetPathEditText.getText().toString());
                intent.putExtra("selectDirectories", true);
                // Request code 10 routes the result to the target branch; directories are
                // selectable for both pickers.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 10);
            }
        });

        // Sets the suggested name for the initial contents, since the watcher only reacts to later
        // edits.
        activity.setDefaultName(buildDefaultName(activity, sourcePathListEditText.getText().toString(), targetPathEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup viewGroup, int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK, and unknown request codes, are ignored.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 9)) {
            if (intent != null) {
                String selectedFile = intent.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText sourcePathListEditText = (EditText) viewGroup.findViewById(R.id.source_path_list_edit_text);
                    String sourcePathListEditTextText = sourcePathListEditText.getText().toString();
                    String trimmedSourcePathListEditTextText = sourcePathListEditTextText.trim();
                    // A trailing comma means the user is adding an entry: "/a," plus a pick of
                    // "/b" gives "/a,/b". Otherwise "/a" plus "/b" replaces the list with "/b".
                    // The pick is escaped so a path containing separators stays one entry.
                    if (trimmedSourcePathListEditTextText.endsWith(",")) {
                        sourcePathListEditText.setText(sourcePathListEditTextText + ListParser.escape(selectedFile));
                    } else {
                        sourcePathListEditText.setText(ListParser.escape(selectedFile));
                    }
                }
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 10)) {
            if (intent != null) {
                String selectedFile = intent.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    EditText targetPathEditText = (EditText) viewGroup.findViewById(R.id.target_path_edit_text);
                    // The target is a single path, so it replaces the field unescaped.
                    targetPathEditText.setText(selectedFile);
                }
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        EditText sourcePathListEditText = (EditText) viewGroup.findViewById(R.id.source_path_list_edit_text);
        // Stored as typed; parsing, trimming and validation wait until execute, after variables
        // are resolved.
        sourcePathList = sourcePathListEditText.getText().toString();

        EditText targetPathEditText = (EditText) viewGroup.findViewById(R.id.target_path_edit_text);
        targetPath = targetPathEditText.getText().toString();

        CheckBox showProgressCheckbox = (CheckBox) viewGroup.findViewById(R.id.show_progress_notification_check_box);
        // Copies the checkbox state into showProgress, which execute reads when it runs.
        showProgress = showProgressCheckbox.isChecked();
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

        ZipFilesAction that = (ZipFilesAction) o;

        // The cheap boolean comparison comes first; both strings are non-null from their defaults,
        // the editor and the parser.
        if (showProgress != that.showProgress) {
            return false;
        }
        if (!sourcePathList.equals(that.sourcePathList)) {
            return false;
        }
        //noinspection RedundantIfStatement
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
        // Booleans contribute 1 or 0, consistent with the fields equals compares.
        result = 31 * result + (showProgress ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // A search matches the name or either raw path setting, before variable substitution.
        return stringMatcher.matches(getName(), sourcePathList, targetPath);
    }

}
