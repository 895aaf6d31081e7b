/*
 * Imports flows and widgets from a file when a flow runs, and reports the outcome in four list
 * variables. The configuration is a path, which may contain variables, and a replace-existing
 * flag. The editor offers a file picker whose answer comes back through onActivityResult, and
 * writeXml and readXml store both values under the path and replace tags. At run time the path is
 * resolved in the background. The file is then opened, parsed by FlowDataXml and closed, and the
 * names of imported and already existing flows and widgets go into the flow variables.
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
import android.widget.CheckBox;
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
import ch.talnofen.ppam.androidautomagic.parse.FlowDataXml;
import ch.talnofen.ppam.androidautomagic.parse.ImportResult;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * an action that imports flows and widgets from a file
 */
public class ImportFlowsAction extends Action {

    private static final Logger logger = Logger.getLogger(ImportFlowsAction.class.getName());

    /**
     * Starts empty because equals, hashCode and matchesFilter use it directly. A new action in the
     * editor gets a default path instead.
     */
    private String filePath = "";
    /**
     * Passed to FlowDataXml.parseFlows at run time. It stays false until it is set in the editor
     * or from XML.
     */
    private boolean replaceExisting = false;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, filePath);
    }

    /**
     * Takes the path as an argument so the editor can preview a name for text that is not yet
     * saved.
     */
    private String buildDefaultName(Context context, String filePath) {
        return context.getResources().getString(R.string.action_import_flows_widgets_default_name, filePath);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {

        final ActionManagerService service = executionContext.getActionManager();

        // Variables in the path are resolved in prepare(). The file is then read and parsed in
        // onFinished(), and the flow is notified exactly once either way.
        new BackgroundTask2<String>() {

            @Override
            public String doInBackground() {
                // Only variable resolution happens here. The resulting string becomes the path
                // that onFinished opens.
                return VariableResolver.formatWithFlowContext(flowContext, filePath);
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called inside the try, so whatever it or the null check throws
                    // ends in the catch and is passed to actionFinished.
                    String filePath = Preconditions.requireNonNull(getResult());

                    // The stream is opened outside the inner try. If opening fails, there is no
                    // stream to close and the outer catch reports the error.
                    InputStream inputStream = new VirtualFile(filePath).openInputStream();
                    try {
                        ImportResult importResult = FlowDataXml.parseFlows(service, inputStream, replaceExisting);

                        // Each result collection is copied into a new ArrayList before it is
                        // stored. All four are set before actionFinished is called.
                        flowContext.getVariables().set(Variables.IMPORTED_FLOW_NAMES, new ArrayList(importResult.getImportedFlows()));
                        flowContext.getVariables().set(Variables.DUPLICATE_FLOW_NAMES, new ArrayList(importResult.getExistingFlows()));
                        flowContext.getVariables().set(Variables.IMPORTED_WIDGET_NAMES, new ArrayList(importResult.getImportedWidgets()));
                        flowContext.getVariables().set(Variables.DUPLICATE_WIDGET_NAMES, new ArrayList(importResult.getExistingWidgets()));

                        flow.actionFinished(flowContext, connection, (ActionElement) item, ImportFlowsAction.this, null, executionContext);
                    } finally {
                        // Runs after actionFinished has already been called on success, and also
                        // when parsing throws.
                        FileUtils.closeQuietly(inputStream);
                    }
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, ImportFlowsAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, ImportFlowsAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean isExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // readXml matches the tag names path and replace. The flag is written as the text true or
        // false.
        serializer.startTag("", "path").text(filePath).endTag("", "path");
        serializer.startTag("", "replace").text(String.valueOf(replaceExisting)).endTag("", "replace");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException,
            XmlPullParserException {
        String currentName = null;
        int eventType;
        // The loop stops at the closing action tag and ignores unknown tags. It clears the current
        // name on other end tags, so whitespace between elements is not read as a value.
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("path".equals(currentName)) {
                            filePath = text;
                        } else if ("replace".equals(currentName)) {
                            // Boolean.parseBoolean gives true only for a case-insensitive "true",
                            // so any other text leaves replace off.
                            replaceExisting = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_import_flows_widgets, parent);

        final EditText filePathEditText = (EditText) parent.findViewById(R.id.file_path_edit_text);
        Button filePickerButton = (Button) parent.findViewById(R.id.file_picker_button);
        CheckBox replaceExistingCheckBox = (CheckBox) parent.findViewById(R.id.replace_existing_check_box);

        // A new action, or a config of another type, starts with flows.xml in the external storage
        // root and replace off.
        if (config instanceof ImportFlowsAction) {
            ImportFlowsAction importFlowsWidgetsAction = (ImportFlowsAction) config;
            filePathEditText.setText(importFlowsWidgetsAction.filePath);
            replaceExistingCheckBox.setChecked(importFlowsWidgetsAction.replaceExisting);
        } else {
            filePathEditText.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/flows.xml");
            replaceExistingCheckBox.setChecked(false);
        }

        ScriptHelper.attach(activity.getApplicationContext(), filePathEditText);

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                String filePath = filePathEditText.getText().toString();
                // A blank or whitespace-only path is not passed on, so no selectedFile extra is
                // sent.
                if (!"".equals(filePath.trim())) {
                    intent.putExtra("selectedFile", filePath);
                }
                // Request code 9 is the value onActivityResult checks to recognise this picker's
                // answer.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        final SimpleTextWatcher pathWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, filePathEditText.getText().toString()));
            }
        };

        // Two watchers run on each edit: the validation watcher registered first, then pathWatcher
        // for the default name.
        filePathEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                DialogUtils.validateFilePath(filePathEditText);
            }
        });
        filePathEditText.addTextChangedListener(pathWatcher);

        // The text was set before the watchers were added, so the default name is set once here
        // for the starting path.
        activity.setDefaultName(buildDefaultName(activity, filePathEditText.getText().toString()));
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        // Anything other than a successful answer to request 9 with data is ignored, and so is a
        // reply without a selectedFile extra. Setting the text fires the watchers, so validation
        // and the default name follow the picked path.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 9) && (data != null)) {
            String filePath = data.getStringExtra("selectedFile");
            if (filePath != null) {
                EditText filePathEditText = (EditText) parent.findViewById(R.id.file_path_edit_text);
                filePathEditText.setText(filePath);
            }
        }
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        EditText viewClassEditText = (EditText) parent.findViewById(R.id.file_path_edit_text);
        // Copies the path text and the checkbox state back into the fields.
        filePath = viewClassEditText.getText().toString();

        CheckBox replaceExistingCheckBox = (CheckBox) parent.findViewById(R.id.replace_existing_check_box);
        replaceExisting = replaceExistingCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ImportFlowsAction that = (ImportFlowsAction) o;
        // Compares the flag and the path after super.equals. hashCode below uses the same two
        // fields, with the flag counting as 1 or 0.
        if (replaceExisting != that.replaceExisting) return false;
        if (!filePath.equals(that.filePath)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + filePath.hashCode();
        result = 31 * result + (replaceExisting ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), filePath);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the four list variables that execute sets on success to the ones declared by super.
        Set<SettingKey> requiredVariables = super.getVariables();
        requiredVariables.add(Variables.IMPORTED_FLOW_NAMES);
        requiredVariables.add(Variables.DUPLICATE_FLOW_NAMES);
        requiredVariables.add(Variables.IMPORTED_WIDGET_NAMES);
        requiredVariables.add(Variables.DUPLICATE_WIDGET_NAMES);
        return requiredVariables;
    }
}
