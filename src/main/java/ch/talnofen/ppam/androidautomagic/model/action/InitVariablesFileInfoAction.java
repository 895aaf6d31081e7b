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
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action setting the variables file_exists, file_type, file_size and file_last_modified from a
 * file. A missing file sets file_exists to false and the other three to null.
 */
public class InitVariablesFileInfoAction extends Action {

    /**
     * Failures are logged at FINE only. They still reach the flow through actionFinished.
     */
    private static final Logger LOGGER = Logger.getLogger(InitVariablesFileInfoAction.class.getName());

    /**
     * Empty by default. Executing with an empty path fails the absolute-path check, and new
     * configurations get a sample path in the editor instead.
     */
    private String path = "";

    /**
     * The type names of the file lists: "dir", "file", or "other" for anything else.
     */
    public static String getFileType(VirtualFile file) {
        // The directory check runs first. Anything that is neither a directory nor a regular file
        // is reported as "other".
        if (file.isDirectory()) {
            return "dir";
        } else if (file.isFile()) {
            return "file";
        } else {
            return "other";
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, path);
    }

    private String buildDefaultName(Context context, String path) {
        return context.getResources().getString(R.string.action_init_variables_file_info_default_name, path);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        // The file system is accessed off the calling thread. The flow continues only from
        // onFinished.
        new BackgroundTask2<VirtualFile>() {
            @Override
            public VirtualFile doInBackground() {
                // This local shadows the field and holds the resolved path, for example
                // "{dir}/a.txt" after placeholder substitution.
                String path = VariableResolver.formatWithFlowContext(flowContext, InitVariablesFileInfoAction.this.path);
                // A relative result fails before the file is touched, and no variables are changed
                // in that case.
                if (!path.startsWith("/")) {
                    throw new ActionException(executionContext.getActionManager().getResources().getString(R.string.path_must_be_absolute, path));
                }
                VirtualFile file = new VirtualFile(path);
                if (file.exists()) {
                    flowContext.getVariables().set(Variables.FILE_EXISTS, true);
                    flowContext.getVariables().set(Variables.FILE_TYPE, getFileType(file));
                    flowContext.getVariables().set(Variables.FILE_SIZE, file.length());
                    flowContext.getVariables().set(Variables.FILE_LAST_MODIFIED, file.lastModified());
                } else {
                    // The other three are set to null explicitly so values from an earlier run on
                    // an existing file are not left behind.
                    flowContext.getVariables().set(Variables.FILE_EXISTS, false);
                    flowContext.getVariables().set(Variables.FILE_TYPE, null);
                    flowContext.getVariables().set(Variables.FILE_SIZE, null);
                    flowContext.getVariables().set(Variables.FILE_LAST_MODIFIED, null);
                }
                // The returned file is not used by onFinished; only whether getResult throws
                // decides the outcome.
                return file;
            }

            @Override
            protected void onFinished() {
                try {
                    // Rethrows anything thrown in doInBackground, such as the absolute-path
                    // ActionException, so the catch passes it on as the action's failure.
                    getResult();
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, InitVariablesFileInfoAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, InitVariablesFileInfoAction.this), t);
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, InitVariablesFileInfoAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionService, XmlSerializer serializer, boolean forExport) throws IOException {
        // Tag names must match those readXml checks. The forExport flag does not change the
        // output.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "path").text(path).endTag("", "path");
    }

    @Override
    public void readXml(ActionManagerService actionService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("path".equals(tagName)) {
                            path = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // Cleared on every end tag so whitespace between elements is not assigned to
                    // the previous field.
                    tagName = null;
                    break;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup parentLayout, int requestCode, int resultCode, Intent data) {
        // Request code 9 must match the one passed to startActivityForResultSafely in the picker
        // button handler.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 9) && (data != null)) {
            // The same extra key is used to send the current path to the picker and to read the
            // chosen one back.
            String selectedFile = data.getStringExtra("selectedFile");
            if (selectedFile != null) {
                ((EditText) parentLayout.findViewById(R.id.file_path_edit_text)).setText(selectedFile);
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parentLayout, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_init_variables_file_info, parentLayout);

        final EditText filePathEditText = (EditText) parentLayout.findViewById(R.id.file_path_edit_text);
        Button filePickerButton = (Button) parentLayout.findViewById(R.id.file_picker_button);

        if (actionConfig instanceof InitVariablesFileInfoAction) {
            filePathEditText.setText(((InitVariablesFileInfoAction) actionConfig).path);
        } else {
            // New actions start with a sample file path under external storage, which is absolute
            // and passes the execute check.
            filePathEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(),
                    activity.getString(R.string.sample_file_txt)).getPath());
        }

        ScriptHelper.attach(activity.getApplicationContext(), filePathEditText);
        filePathEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, filePathEditText.getText().toString()));
            }
        });

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, FilePickerActivity.class);
                i.putExtra("selectedFile", filePathEditText.getText().toString());
                ActivityLauncher.startActivityForResultSafely(activity, i, 9);
            }
        });

        // Sets the initial default name, because the watcher was added after setText and fires
        // only on later edits.
        activity.setDefaultName(buildDefaultName(activity, filePathEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup parentLayout) {
        // Stored as typed, without resolution or validation, so placeholders are kept for execute.
        path = ((EditText) parentLayout.findViewById(R.id.file_path_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariablesFileInfoAction that = (InitVariablesFileInfoAction) o;
        // The path is never null: it starts as "" and is only assigned editor or parser text.
        return path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + path.hashCode();
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), path);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        // All four are always declared, because their names are fixed whatever the path is.
        variables.add(Variables.FILE_EXISTS);
        variables.add(Variables.FILE_TYPE);
        variables.add(Variables.FILE_SIZE);
        variables.add(Variables.FILE_LAST_MODIFIED);
        return variables;
    }
}
