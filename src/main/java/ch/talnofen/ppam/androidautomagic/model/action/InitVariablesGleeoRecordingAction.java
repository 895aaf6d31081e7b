/*
 * Copies the current recording state of an external time tracker app into five flow variables
 * whose names the user can configure. execute first checks the tracker's version, then runs a
 * background query of its property content provider and, once finished, writes the values and
 * reports completion to the flow. writeXml and readXml persist the five variable names along with
 * the name settings. createEditorView and readEditorView move the names between the fields and an
 * editor layout. equals, hashCode, matchesFilter and getVariables all read the same five fields.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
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
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionError;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action whose only settings are the names of the five variables it fills, so the same instance
 * can be reused with different target variables.
 */
public class InitVariablesGleeoRecordingAction extends Action {
    private static final Logger logger = Logger.getLogger(InitVariablesGleeoRecordingAction.class.getName());

    /**
     * Each name starts as the key of the matching Variables constant and is replaced only by
     * readXml or readEditorView; execute reads these fields when the background query completes.
     */
    private String recordingVariable =  Variables.RECORDING.getKey();
    private String recordingDomainVariable =  Variables.RECORDING_DOMAIN_NAME.getKey();
    private String recordingProjectVariable = Variables.RECORDING_PROJECT_TITLE.getKey();
    private String recordingTaskVariable = Variables.RECORDING_TASK_NAME.getKey();
    private String recordingStartVariable = Variables.RECORDING_START.getKey();

    @Override
    public String getDefaultName(Context context) {
        // Delegates with the saved names so the stored default name and the editor's live preview
        // come from the same format string.
        return buildDefaultName(context, recordingVariable, recordingDomainVariable, recordingProjectVariable, recordingTaskVariable, recordingStartVariable);
    }

    /**
     * Takes the names as parameters instead of reading the fields, so the editor can build a
     * preview from text that has not been saved yet.
     */
    private String buildDefaultName(Context context, String recordingVariable, String recordingDomainVariable, String recordingProjectVariable, String recordingTaskVariable, String recordingStartVariable) {
        return context.getResources().getString(R.string.action_init_variables_gleeo_recording_default_name, recordingVariable, recordingDomainVariable, recordingProjectVariable, recordingTaskVariable, recordingStartVariable);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // The version check runs before any background work; on failure the flow is finished with
        // an ActionError, and the return keeps the query from starting.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(service, 23)) {
            service.showNotification(service.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    service.getString(R.string.gleeo_installation_missing_or_too_old_message),
                    flow, -2);
            flow.actionFinished(context, connection, (ActionElement) item, InitVariablesGleeoRecordingAction.this, new ActionError("Gleeo Time Tracker missing or too old"), executionContext);
            return;
        }


        // doInBackground builds the result that onFinished later reads through getResult, so the
        // variables are set only after the query has completed.
        final BackgroundTask2 backgroundTask = new BackgroundTask2() {

            @Override
            public Object doInBackground() {
                return queryRecordingProperties();
            }

            // Reads the key/value properties published by the time tracker's content provider
            public HashMap<String, String> queryRecordingProperties() {
                ContentResolver resolver = service.getContentResolver();
                Uri uri = Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/property");
                // A null projection and selection request every column and row the provider
                // exposes; if the provider is absent and the cursor is null, an empty map is
                // returned.
                Cursor cursor = resolver.query(uri, null, null, null, null);

                HashMap<String, String> properties = new HashMap<>();

                if (cursor != null) {
                    try {
                        // getColumnIndex returns -1 for a missing column, and getString on that
                        // index then throws; the finally block still closes the cursor.
                        int keyColumnIndex = cursor.getColumnIndex("key");
                        int valueColumnIndex = cursor.getColumnIndex("value");
                        while (cursor.moveToNext()) {
                            String columnValue = cursor.getString(keyColumnIndex);
                            String columnValue2 = cursor.getString(valueColumnIndex);
                            // One property per row, keyed by the "key" column; a row
                            // ("recordingTaskName", "Writing") becomes map entry recordingTaskName
                            // -> "Writing", and a repeated key keeps the value of the last row
                            // read.
                            properties.put(columnValue, columnValue2);
                        }
                    } finally {
                        cursor.close();
                    }

                }
                return properties;
            }

            @Override
            protected void onFinished() {
                try {
                    // The cast is unchecked but matches the map returned by
                    // queryRecordingProperties.
                    HashMap<String, String> properties = (HashMap<String, String>) getResult();
                    // With an empty map every lookup below yields null, so each variable is set to
                    // null except the domain one.
                    if (properties != null) {
                        context.getVariables().set(recordingVariable, properties.get("recording"));
                        // Only the domain value gets an empty-string fallback, passed through
                        // Preconditions.firstNonNull; the other four values are stored exactly as
                        // returned by the map lookup.
                        context.getVariables().set(recordingDomainVariable, Preconditions.firstNonNull(properties.get("recordingDomainName"), ""));
                        context.getVariables().set(recordingProjectVariable, properties.get("recordingProjectTitle"));
                        context.getVariables().set(recordingTaskVariable, properties.get("recordingTaskName"));
                        context.getVariables().set(recordingStartVariable, properties.get("recordingStart"));
                    }

                    // A null error lets the flow continue normally; any Throwable from the cast or
                    // the variable writes is logged and passed to actionFinished instead, so the
                    // flow is finished once on each path.
                    flow.actionFinished(context, connection, (ActionElement) item, InitVariablesGleeoRecordingAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariablesGleeoRecordingAction.this) + " Could not get recording state", t);
                    }

                    flow.actionFinished(context, connection, (ActionElement) item, InitVariablesGleeoRecordingAction.this, t, executionContext);
                }
            }
        };

        backgroundTask.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean fullExport) throws IOException {
        // Tag names must match the strings readXml compares against; the project field is written
        // under "variableRecordingProjectName" although its default key is the project title.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "variableRecording").text(recordingVariable).endTag("", "variableRecording");
        serializer.startTag("", "variableRecordingDomainName").text(recordingDomainVariable).endTag("", "variableRecordingDomainName");
        serializer.startTag("", "variableRecordingProjectName").text(recordingProjectVariable).endTag("", "variableRecordingProjectName");
        serializer.startTag("", "variableRecordingTaskName").text(recordingTaskVariable).endTag("", "variableRecordingTaskName");
        serializer.startTag("", "variableRecordingStart").text(recordingStartVariable).endTag("", "variableRecordingStart");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Name of the most recent start tag, so the text that follows it can be assigned to the
        // matching field.
        String n = null;

        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            switch (event) {
                // Text is applied only while a known tag is open; text under any other tag name is
                // read and ignored.
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (n != null) {
                        if ("useDefaultName".equals(n)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(n)) {
                            name = text;
                        } else if ("variableRecording".equals(n)) {
                            recordingVariable = text;
                        } else if ("variableRecordingDomainName".equals(n)) {
                            recordingDomainVariable = text;
                        } else if ("variableRecordingProjectName".equals(n)) {
                            recordingProjectVariable = text;
                        } else if ("variableRecordingTaskName".equals(n)) {
                            recordingTaskVariable = text;
                        } else if ("variableRecordingStart".equals(n)) {
                            recordingStartVariable = text;
                        }
                    }
                    break;
                case XmlPullParser.START_TAG:
                    n = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing "action" tag, so the parser is expected to sit
                    // inside that element when this is called; any other end tag just clears the
                    // current name.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text between tags belongs to no setting
                    n = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup rootView, ActionConfig action) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into rootView, which is why the findViewById calls below
        // search rootView.
        layoutInflater.inflate(R.layout.action_init_variables_gleeo_recording, rootView);

        LinearLayout domainSupportLinearLayout = (LinearLayout) rootView.findViewById(R.id.domain_linear_layout);

        final EditText variableRecordingEditText = (EditText) rootView.findViewById(R.id.variable_recording_edit_text);
        final EditText variableRecordingDomainNameEditText = (EditText) rootView.findViewById(R.id.variable_recording_domain_name_edit_text);
        final EditText variableRecordingProjectNameEditText = (EditText) rootView.findViewById(R.id.variable_recording_project_name_edit_text);
        final EditText variableRecordingTaskNameEditText = (EditText) rootView.findViewById(R.id.variable_recording_task_name_edit_text);
        final EditText variableRecordingStartEditText = (EditText) rootView.findViewById(R.id.variable_recording_start_edit_text);

        // An existing action of this type shows its saved names; any other config, such as a new
        // action, falls back to the Variables keys.
        if (action instanceof InitVariablesGleeoRecordingAction) {
            InitVariablesGleeoRecordingAction initVariablesAction = (InitVariablesGleeoRecordingAction) action;

            variableRecordingEditText.setText(initVariablesAction.recordingVariable);
            variableRecordingDomainNameEditText.setText(initVariablesAction.recordingDomainVariable);
            variableRecordingProjectNameEditText.setText(initVariablesAction.recordingProjectVariable);
            variableRecordingTaskNameEditText.setText(initVariablesAction.recordingTaskVariable);
            variableRecordingStartEditText.setText(initVariablesAction.recordingStartVariable);
        } else {
            variableRecordingEditText.setText(Variables.RECORDING.getKey());
            variableRecordingDomainNameEditText.setText(Variables.RECORDING_DOMAIN_NAME.getKey());
            variableRecordingProjectNameEditText.setText(Variables.RECORDING_PROJECT_TITLE.getKey());
            variableRecordingTaskNameEditText.setText(Variables.RECORDING_TASK_NAME.getKey());
            variableRecordingStartEditText.setText(Variables.RECORDING_START.getKey());
        }

        // Older tracker versions hide the domain row, but its field is still filled and read, so
        // the domain name is kept and saved as before.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(activity, 3000)) {
            domainSupportLinearLayout.setVisibility(View.GONE);
        }

        // Every edit in any of the five fields rebuilds the preview name from all five validated
        // values, not only from the field that changed.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String validVariableRecording = EditTextValidator.validateVariableName(variableRecordingEditText, false);
                String validVariableDomainName = EditTextValidator.validateVariableName(variableRecordingDomainNameEditText, false);
                String validVariableProjectName = EditTextValidator.validateVariableName(variableRecordingProjectNameEditText, false);
                String validVariableTaskName = EditTextValidator.validateVariableName(variableRecordingTaskNameEditText, false);
                String validVariableStart = EditTextValidator.validateVariableName(variableRecordingStartEditText, false);

                activity.setDefaultName(buildDefaultName(activity, validVariableRecording, validVariableDomainName, validVariableProjectName, validVariableTaskName, validVariableStart));
            }
        };

        // The same watcher is shared by all five fields; attaching it after the setText calls
        // above means those initial values do not trigger it.
        variableRecordingEditText.addTextChangedListener(textWatcher);
        variableRecordingProjectNameEditText.addTextChangedListener(textWatcher);
        variableRecordingDomainNameEditText.addTextChangedListener(textWatcher);
        variableRecordingTaskNameEditText.addTextChangedListener(textWatcher);
        variableRecordingStartEditText.addTextChangedListener(textWatcher);

        // The initial preview is built here explicitly, because the watcher only fires on later
        // edits.
        String variableRecording = EditTextValidator.validateVariableName(variableRecordingEditText, false);
        String variableRecordingDomainName = EditTextValidator.validateVariableName(variableRecordingDomainNameEditText, false);
        String variableRecordingProjectName = EditTextValidator.validateVariableName(variableRecordingProjectNameEditText, false);
        String variableRecordingTaskName = EditTextValidator.validateVariableName(variableRecordingTaskNameEditText, false);
        String variableRecordingStart = EditTextValidator.validateVariableName(variableRecordingStartEditText, false);

        activity.setDefaultName(buildDefaultName(activity, variableRecording, variableRecordingDomainName, variableRecordingProjectName, variableRecordingTaskName, variableRecordingStart));
    }

    @Override
    public void readEditorView(ViewGroup rootView) {
        EditText variableRecordingEditText = (EditText) rootView.findViewById(R.id.variable_recording_edit_text);
        EditText variableRecordingDomainNameEditText = (EditText) rootView.findViewById(R.id.variable_recording_domain_name_edit_text);
        EditText variableRecordingProjectNameEditText = (EditText) rootView.findViewById(R.id.variable_recording_project_name_edit_text);
        EditText variableRecordingTaskNameEditText = (EditText) rootView.findViewById(R.id.variable_recording_task_name_edit_text);
        EditText variableRecordingStartEditText = (EditText) rootView.findViewById(R.id.variable_recording_start_edit_text);

        // Stores the raw text of each field, not the validated values that the preview name uses.
        recordingVariable = variableRecordingEditText.getText().toString();
        recordingDomainVariable = variableRecordingDomainNameEditText.getText().toString();
        recordingProjectVariable = variableRecordingProjectNameEditText.getText().toString();
        recordingTaskVariable = variableRecordingTaskNameEditText.getText().toString();
        recordingStartVariable = variableRecordingStartEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Two actions are equal only when the base Action state and all five variable names match.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariablesGleeoRecordingAction that = (InitVariablesGleeoRecordingAction) o;

        if (!recordingVariable.equals(that.recordingVariable)) return false;
        if (!recordingDomainVariable.equals(that.recordingDomainVariable)) return false;
        if (!recordingProjectVariable.equals(that.recordingProjectVariable)) return false;
        if (!recordingStartVariable.equals(that.recordingStartVariable)) return false;
        return recordingTaskVariable.equals(that.recordingTaskVariable);

    }

    @Override
    public int hashCode() {
        // Combines the same five names as equals with the usual multiply-by-31 chain, so equal
        // actions get equal hash codes.
        int result = super.hashCode();
        result = 31 * result + recordingVariable.hashCode();
        result = 31 * result + recordingDomainVariable.hashCode();
        result = 31 * result + recordingProjectVariable.hashCode();
        result = 31 * result + recordingTaskVariable.hashCode();
        result = 31 * result + recordingStartVariable.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // A search hit on the action's name or on any of the five variable names selects this
        // action.
        return stringMatcher.matches(getName(), recordingVariable, recordingDomainVariable, recordingProjectVariable, recordingTaskVariable, recordingStartVariable);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Names that contain a placeholder are resolved only at run time, so they are left out;
        // the others are declared with their value types: boolean for the recording flag, date for
        // the start, and string for the rest.
        Set<SettingKey> variables = super.getVariables();
        if (!VariableResolver.containsPlaceholder(recordingVariable)) {
            variables.add(new SettingKey(recordingVariable, SettingKey.ValueType.BOOLEAN));
        }
        if (!VariableResolver.containsPlaceholder(recordingDomainVariable)) {
            variables.add(new SettingKey(recordingDomainVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(recordingProjectVariable)) {
            variables.add(new SettingKey(recordingProjectVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(recordingTaskVariable)) {
            variables.add(new SettingKey(recordingTaskVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(recordingStartVariable)) {
            variables.add(new SettingKey(recordingStartVariable, SettingKey.ValueType.DATE));
        }
        return variables;
    }
}
