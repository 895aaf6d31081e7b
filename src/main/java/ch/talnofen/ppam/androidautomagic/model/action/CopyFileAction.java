/*
 * Copies one file from a configured source path to a target path as a step of a flow. The copy
 * runs on a background task, and the outcome is reported back through flow.actionFinished. Both
 * paths are stored as typed, possibly with variables, and are resolved against the flow context
 * only when the action runs. The same two strings are written to and read from XML, edited in a
 * view with two file-picker buttons, and used by equals, hashCode and the search filter.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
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
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This action copies a file to the target path.
 */
public class CopyFileAction extends Action {

    private static final Logger logger = Logger.getLogger(CopyFileAction.class.getName());

    /**
     * Both paths start as empty strings rather than null, so equals, hashCode and the default name
     * can use them before any configuration is loaded.
     */
    private String sourceFile = "";
    private String targetFile = "";

    @Override
    public String getDefaultName(Context context) {
        // Uses the stored, unresolved strings, so variables appear in the name exactly as the user
        // typed them.
        return formatDefaultName(context, sourceFile, targetFile);
    }

    private String formatDefaultName(Context context, String sourceFileName, String targetFileName) {
        return context.getResources().getString(R.string.action_copy_file_default_name, sourceFileName, targetFileName);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // The service is taken up front because the anonymous task below uses it for resource
        // strings in its error messages.
        final ActionManagerService actionManager = executionContext.getActionManager();

        // execute returns as soon as the task is started; the flow learns the result only when
        // onFinished calls flow.actionFinished.
        new BackgroundTask2() {
            @Override
            public Object doInBackground() throws IOException {
                // Any IOException or ActionException thrown by copyFile escapes here and is
                // handled in onFinished.
                return copyFile();
            }

            public String copyFile() throws IOException {
                // Variables are resolved on every run, so each execution sees the current values
                // in the flow context.
                String resolvedSourceFile = VariableResolver.formatWithFlowContext(flowContext, CopyFileAction.this.sourceFile);
                String resolvedTargetFile = VariableResolver.formatWithFlowContext(flowContext, CopyFileAction.this.targetFile);

                VirtualFile source = new VirtualFile(resolvedSourceFile);
                // Existence is checked before readability, so a missing file reports the
                // does-not-exist message rather than the can-not-be-read one.
                if (!source.exists()) {
                    throw new ActionException(actionManager.getString(R.string.local_file_does_not_exist));
                }
                if (!source.canRead()) {
                    throw new ActionException(actionManager.getResources().getString(R.string.local_file_can_not_be_read));
                }

                // The two calls swap their path arguments, so containment in either direction is
                // refused. For example, copying /sdcard/a to /sdcard/a/b fails here, and so does
                // copying /sdcard/a/b to /sdcard/a. The message arguments are swapped to match
                // each case.
                if (PathUtils.isSameOrChildPath(true, resolvedSourceFile, resolvedTargetFile)) {
                    throw new ActionException(actionManager.getResources().getString(R.string.path_must_not_be_a_child_of_other_path, resolvedTargetFile, resolvedSourceFile));
                }
                if (PathUtils.isSameOrChildPath(true, resolvedTargetFile, resolvedSourceFile)) {
                    throw new ActionException(actionManager.getResources().getString(R.string.path_must_not_be_a_child_of_other_path, resolvedSourceFile, resolvedTargetFile));
                }
                // Fresh VirtualFile objects are built from the resolved strings, so the copy uses
                // the same paths that passed the checks above.
                FileUtils.copy(new VirtualFile(resolvedSourceFile), new VirtualFile(resolvedTargetFile));

                // The task's result value carries no data; only whether getResult throws matters.
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called only so that a failure from copyFile is raised here and
                    // caught below.
                    getResult();
                    // Passing null as the exception tells the flow that the step succeeded.
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, CopyFileAction.this, null, executionContext);
                } catch (Throwable e) {
                    // The guard skips building the formatted log message when SEVERE logging is
                    // disabled.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, CopyFileAction.this), e);
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, CopyFileAction.this, new ActionException(e.getMessage(), e), executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer s, boolean exportReferencesOnly) throws IOException {
        // The tag names written here must match the names that readXml compares against; their
        // order does not matter to the reader.
        s.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        s.startTag("", "name").text(name).endTag("", "name");

        s.startTag("", "sourceFile").text(sourceFile).endTag("", "sourceFile");
        s.startTag("", "targetFile").text(targetFile).endTag("", "targetFile");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser p, ImportState importState) throws IOException, XmlPullParserException {
        // Tracks the most recent start tag, so each text event is assigned to the field of the
        // element it sits in.
        String currentTag = null;
        while (true) {
            int eventType = p.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = p.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = p.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // Any text other than "true" (ignoring case) becomes false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("sourceFile".equals(currentTag)) {
                            sourceFile = text;
                        } else if ("targetFile".equals(currentTag)) {
                            targetFile = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Clearing the tag stops whitespace between elements from being assigned to
                    // the previous field. An element with no text keeps the field's current value.
                    currentTag = null;
                    // Reading ends at the closing action tag, leaving the parser positioned for
                    // the caller.
                    if ("action".equals(p.getName())) {
                        return;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup view, ActionConfig actionConfig) {
        LayoutInflater factory = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the container as the root attaches the inflated layout to it, so the
        // findViewById calls below search that container.
        factory.inflate(R.layout.action_copy_file, view);

        final EditText sourceFileEditText = (EditText) view.findViewById(R.id.source_file_edit_text);
        final Button sourceFilePickerButton = (Button) view.findViewById(R.id.source_file_picker_button);
        final EditText targetFileEditText = (EditText) view.findViewById(R.id.target_file_edit_text);
        final Button targetFilePickerButton = (Button) view.findViewById(R.id.target_file_picker_button);


        // An existing copy action fills in its saved paths; any other config gets sample paths
        // under external storage.
        if (actionConfig instanceof CopyFileAction) {
            CopyFileAction copyFileActionConfig = (CopyFileAction) actionConfig;

            sourceFileEditText.setText(copyFileActionConfig.sourceFile);
            targetFileEditText.setText(copyFileActionConfig.targetFile);
        } else {
            VirtualFile sourceFile = new VirtualFile(Environment.getExternalStorageDirectory(), activity.getString(R.string.sample_file_source));
            VirtualFile targetFile = new VirtualFile(Environment.getExternalStorageDirectory(), activity.getString(R.string.sample_file_target));

            sourceFileEditText.setText(sourceFile.getPath());
            targetFileEditText.setText(targetFile.getPath());
        }

        ScriptHelper.attach(activity.getApplicationContext(), sourceFileEditText);
        ScriptHelper.attach(activity.getApplicationContext(), targetFileEditText);

        // One watcher serves both fields and rebuilds the default name from the current text of
        // both, whichever field changed.
        SimpleTextWatcher dateTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(formatDefaultName(activity, sourceFileEditText.getText().toString(), targetFileEditText.getText().toString()));
            }
        };

        targetFileEditText.addTextChangedListener(dateTextWatcher);
        sourceFileEditText.addTextChangedListener(dateTextWatcher);

        sourceFilePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
                filePickerIntent.putExtra("selectedFile", sourceFileEditText.getText().toString());
                // Request code 9 marks the source picker and 10 the target picker;
                // onActivityResult uses these codes to decide which field to fill, so the two
                // places must stay in step.
                ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 9);
            }
        });
        targetFilePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filePickerIntent = new Intent(activity, FilePickerActivity.class);
                filePickerIntent.putExtra("selectedFile", targetFileEditText.getText().toString());
                ActivityLauncher.startActivityForResultSafely(activity, filePickerIntent, 10);
            }
        });

        // Sets the default name once from the prefilled text, because the watchers were not yet
        // attached when the text was set.
        activity.setDefaultName(formatDefaultName(activity, sourceFileEditText.getText().toString(), targetFileEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup view, int requestCode, int resultCode, Intent data) {
        // A null intent (for example, when the picker returns no data) is ignored. Results other
        // than RESULT_OK and a missing selectedFile extra also leave both fields unchanged.
        if (data == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            String selectedFilePath = data.getStringExtra("selectedFile");
            if (selectedFilePath != null) {
                ((EditText) view.findViewById(R.id.source_file_edit_text)).setText(selectedFilePath);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            String selectedFilePath = data.getStringExtra("selectedFile");
            if (selectedFilePath != null) {
                ((EditText) view.findViewById(R.id.target_file_edit_text)).setText(selectedFilePath);
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup view) {
        // Stores the text exactly as entered; variables in it are resolved only at execution.
        sourceFile = ((EditText) view.findViewById(R.id.source_file_edit_text)).getText().toString();
        targetFile = ((EditText) view.findViewById(R.id.target_file_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Fields of the base class are compared first; after that, the two actions are equal only
        // if both paths match exactly as strings.
        if (!super.equals(o)) return false;

        CopyFileAction that = (CopyFileAction) o;

        if (!sourceFile.equals(that.sourceFile)) return false;
        if (!targetFile.equals(that.targetFile)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so actions that are equal also get equal
        // hash codes.
        int result = super.hashCode();
        result = 31 * result + sourceFile.hashCode();
        result = 31 * result + targetFile.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // The filter searches the action name and the raw, unresolved paths.
        return stringMatcher.matches(getName(), sourceFile, targetFile);
    }

}
