/*
 * Reads one entry from the Android call log and stores its fields in flow variables as a step of
 * an automation flow. `execute` runs a content-resolver query on a background task, keeping only
 * the first row of a newest-first query filtered by the chosen criterion. When the task finishes,
 * it writes six variables and reports completion to the flow, passing along any error. The
 * criterion and the six target variable names make up the action's configuration. That
 * configuration is round-tripped through `writeXml`/`readXml`, edited through
 * `createEditorView`/`readEditorView`, and used by `equals`, `hashCode`, filter matching and the
 * declared variable set.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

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
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariablesCallLogCallAction extends Action {

    /**
     * Used only to report a failure while finishing the background read.
     */
    private static final Logger logger = Logger.getLogger(InitVariablesCallLogCallAction.class.getName());

    /**
     * Defaults to the newest call of any type. The ordinal doubles as the spinner position in the
     * editor, so enum order must match the label order built in `createEditorView`.
     */
    private CallLogQueryCriteria queryCriteria = CallLogQueryCriteria.NEWEST;

    /**
     * Target variable names default to the keys from `Variables`; the editor's fallback branch
     * uses the same keys. A name may contain a placeholder, which `getVariables` treats
     * differently.
     */
    private String callNumberVariable = Variables.CALL_NUMBER.getKey();

    private String callTimeVariable = Variables.CALL_TIME.getKey();

    private String callDurationVariable = Variables.CALL_DURATION.getKey();

    private String callTypeVariable = Variables.CALL_TYPE.getKey();

    private String callCachedNameVariable = Variables.CALL_CACHED_NAME.getKey();

    private String callNewVariable = Variables.CALL_NEW.getKey();

    /**
     * Builds the display name from the saved configuration by passing the current field values to
     * `buildDefaultName`.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, queryCriteria, callNumberVariable, callTimeVariable, callDurationVariable,
                callTypeVariable, callCachedNameVariable, callNewVariable);
    }

    /**
     * Takes every setting as a parameter instead of reading fields, so the editor can preview a
     * name from unsaved UI values. The localized criterion label is the first format argument,
     * followed by the six variable names in this fixed order, which the string resource's
     * placeholders must follow.
     */
    private String buildDefaultName(Context context, CallLogQueryCriteria queryCriteria, String callNumberVariable, String callTimeVariable, String callDurationVariable,
                                    String callTypeVariable, String callCachedNameVariable, String callNewVariable) {
        Resources res = context.getResources();
        return res.getString(
                R.string.action_init_call_log_call_default_name,
                LocalizedLabels.getLabel("CallLogQueryCriteria." + queryCriteria.name()),
                callNumberVariable, callTimeVariable, callDurationVariable, callTypeVariable, callCachedNameVariable, callNewVariable);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection incomingConnection,
                        final FlowItem flowItem,
                        final ExecutionContext executionContext) {
        // Taken from the execution context before the task starts, because `doInBackground` needs
        // its content resolver.
        final ActionManagerService actionManager = executionContext.getActionManager();
        // The anonymous task's fields carry the row from `doInBackground` to `onFinished`. If no
        // row is found, they keep Java defaults: `number` and `cachedName` null, `date`,
        // `duration` and `type` 0, `isNew` false.
        new BackgroundTask2<Void>() {
            String number;
            long date;
            int duration;
            int type;
            String cachedName;
            boolean isNew;

            @Override
            protected void onFinished() {
                try {
                    // Called before any variable is set, so if it throws, the catch below reports
                    // the failure and no variables are written.
                    getResult();

                    flowContext.getVariables().set(callNumberVariable, date == 0 && number == null ? number : number);
                    // The call time is stored as the raw long from the DATE column; `getVariables`
                    // declares this name as a DATE.
                    flowContext.getVariables().set(callTimeVariable, date);
                    flowContext.getVariables().set(callDurationVariable, duration);
                    flowContext.getVariables().set(callTypeVariable, type);
                    flowContext.getVariables().set(callCachedNameVariable, cachedName);
                    flowContext.getVariables().set(callNewVariable, isNew);

                    // A null throwable marks a successful finish.
                    flow.actionFinished(flowContext, incomingConnection, (ActionElement) flowItem, InitVariablesCallLogCallAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariablesCallLogCallAction.this) + " Could not read call log", t);
                    }

                    flow.actionFinished(flowContext, incomingConnection, (ActionElement) flowItem, InitVariablesCallLogCallAction.this, t, executionContext);
                }
            }

            @Override
            public Void doInBackground() {
                // Column order here fixes the indexes 0 to 5 read from the cursor below;
                // reordering this array requires changing those getters.
                String[] projection = {
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.DATE,
                        CallLog.Calls.DURATION,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.NEW
                };

                ContentResolver cr = actionManager.getContentResolver();
                Cursor c = null;
                // There is no default case: every current constant has a branch. A new constant
                // without a branch would leave `c` null and finish with default values.
                switch (queryCriteria) {
                    case NEWEST:
                        // `"date DESC"` puts the most recent call first, so reading only the first
                        // row yields the newest match.
                        c = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, "date DESC");
                        break;
                    case NEWEST_INCOMING:
                        // The type filter is passed as a bound selection argument, using the
                        // platform constant for incoming calls converted to a string.
                        c = cr.query(CallLog.Calls.CONTENT_URI, projection, "type=?", new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE)}, "date DESC");
                        break;
                    case NEWEST_OUTGOING:
                        c = cr.query(CallLog.Calls.CONTENT_URI, projection, "type=?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, "date DESC");
                        break;
                    case NEWEST_MISSED:
                        c = cr.query(CallLog.Calls.CONTENT_URI, projection, "type=?", new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE)}, "date DESC");
                        break;
                }
                try {
                    // A null cursor or an empty result leaves every field at its default. Only the
                    // first row is ever read.
                    if (c != null && c.moveToNext()) {
                        number = c.getString(0);
                        date = c.getLong(1);
                        duration = c.getInt(2);
                        type = c.getInt(3);
                        cachedName = c.getString(4);
                        // The NEW column is read as an int; only 1 becomes true, and any other
                        // value gives false.
                        isNew = c.getInt(5) == 1;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                // Nothing is returned, because the row travels in the task's fields.
                return null;
            }
        }
                .start();
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean forExport) throws IOException {
        // Each setting is written as its own element. `readXml` matches these exact tag names, so
        // renaming one here breaks reading of stored actions.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // Stored as the enum constant's name, not its label, so the value does not depend on the
        // UI language.
        serializer.startTag("", "callLogQueryCriteria").text(queryCriteria.name()).endTag("", "callLogQueryCriteria");
        serializer.startTag("", "variableCallNumber").text(callNumberVariable).endTag("", "variableCallNumber");
        serializer.startTag("", "variableCallTime").text(callTimeVariable).endTag("", "variableCallTime");
        serializer.startTag("", "variableCallDuration").text(callDurationVariable).endTag("", "variableCallDuration");
        serializer.startTag("", "variableCallType").text(callTypeVariable).endTag("", "variableCallType");
        serializer.startTag("", "variableCallCachedName").text(callCachedNameVariable).endTag("", "variableCallCachedName");
        serializer.startTag("", "variableCallNew").text(callNewVariable).endTag("", "variableCallNew");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // `currentXmlTag` remembers the last start tag so the next TEXT event can be routed to the
        // right field. It is cleared at each end tag so whitespace between elements is not
        // assigned.
        String currentXmlTag = null;
        String text;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                // Reaching the end of the document also stops reading, in case no closing `action`
                // tag comes first.
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentXmlTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    // Text under an unknown tag is ignored. An empty element produces no TEXT
                    // event, so its field keeps its current value.
                    if (currentXmlTag != null) {
                        if ("useDefaultName".equals(currentXmlTag)) {
                            // `parseBoolean` yields true only for "true" in any letter case;
                            // anything else gives false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentXmlTag)) {
                            name = text;
                        } else if ("callLogQueryCriteria".equals(currentXmlTag)) {
                            // `valueOf` throws `IllegalArgumentException` for a name that is not a
                            // constant, and that exception leaves `readXml` uncaught.
                            queryCriteria = CallLogQueryCriteria.valueOf(text);
                        } else if ("variableCallNumber".equals(currentXmlTag)) {
                            callNumberVariable = text;
                        } else if ("variableCallTime".equals(currentXmlTag)) {
                            callTimeVariable = text;
                        } else if ("variableCallDuration".equals(currentXmlTag)) {
                            callDurationVariable = text;
                        } else if ("variableCallType".equals(currentXmlTag)) {
                            callTypeVariable = text;
                        } else if ("variableCallCachedName".equals(currentXmlTag)) {
                            callCachedNameVariable = text;
                        } else if ("variableCallNew".equals(currentXmlTag)) {
                            callNewVariable = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Stops at the closing `action` tag so the parser does not consume elements
                    // that belong to whatever follows this action.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentXmlTag = null;
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup rootView, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to `rootView`, which is why the views are then looked up on
        // `rootView`.
        inflater.inflate(R.layout.action_init_variables_call_log_call, rootView);

        final Spinner callLogQueryCriteriaSpinner = (Spinner) rootView.findViewById(R.id.call_log_query_criteria_spinner);
        final EditText variableCallNumber = (EditText) rootView.findViewById(R.id.variable_call_number_edit_text);
        final EditText variableCallTime = (EditText) rootView.findViewById(R.id.variable_call_time_edit_text);
        final EditText variableCallDuration = (EditText) rootView.findViewById(R.id.variable_call_duration_edit_text);
        final EditText variableCallType = (EditText) rootView.findViewById(R.id.variable_call_type_edit_text);
        final EditText variableCallCachedName = (EditText) rootView.findViewById(R.id.variable_call_cached_name_edit_text);
        final EditText variableCallNew = (EditText) rootView.findViewById(R.id.variable_call_new_edit_text);

        // Labels are built in enum order so that spinner position equals ordinal, which
        // `setSelection(ordinal)` and `values()[position]` both rely on. For example, position 3
        // maps back to `NEWEST_MISSED`.
        CallLogQueryCriteria[] callLogQueryCriteria = CallLogQueryCriteria.values();
        String[] callLogQueryCriteriaLabels = new String[callLogQueryCriteria.length];
        for (int i = 0, callLogQueryCriteriaLength = callLogQueryCriteria.length; i < callLogQueryCriteriaLength; i++) {
            String label = LocalizedLabels.getLabel("CallLogQueryCriteria." + callLogQueryCriteria[i].name());
            callLogQueryCriteriaLabels[i] = label;
        }
        ArrayAdapter<CharSequence> callLogQueryCriteriaSpinnerAdapter = new ArrayAdapter<>(actionActivity, android.R.layout.simple_spinner_item, callLogQueryCriteriaLabels);
        callLogQueryCriteriaSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        callLogQueryCriteriaSpinner.setAdapter(callLogQueryCriteriaSpinnerAdapter);

        // An existing action of this type fills the fields from its settings. Otherwise the editor
        // shows the same defaults as the field initializers.
        if (actionConfig instanceof InitVariablesCallLogCallAction) {
            InitVariablesCallLogCallAction readAction = (InitVariablesCallLogCallAction) actionConfig;

            callLogQueryCriteriaSpinner.setSelection(readAction.queryCriteria.ordinal());
            variableCallNumber.setText(readAction.callNumberVariable);
            variableCallTime.setText(readAction.callTimeVariable);
            variableCallDuration.setText(readAction.callDurationVariable);
            variableCallType.setText(readAction.callTypeVariable);
            variableCallCachedName.setText(readAction.callCachedNameVariable);
            variableCallNew.setText(readAction.callNewVariable);
        } else {
            callLogQueryCriteriaSpinner.setSelection(CallLogQueryCriteria.NEWEST.ordinal());
            variableCallNumber.setText(Variables.CALL_NUMBER.getKey());
            variableCallTime.setText(Variables.CALL_TIME.getKey());
            variableCallDuration.setText(Variables.CALL_DURATION.getKey());
            variableCallType.setText(Variables.CALL_TYPE.getKey());
            variableCallCachedName.setText(Variables.CALL_CACHED_NAME.getKey());
            variableCallNew.setText(Variables.CALL_NEW.getKey());
        }

        // A criterion change rebuilds the default name from the live UI state rather than the
        // saved fields, so the preview follows unsaved edits.
        callLogQueryCriteriaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Each name is first passed through `validateVariableName` with `false` before
                // being used in the preview.
                actionActivity.setDefaultName(buildDefaultName(actionActivity,
                        CallLogQueryCriteria.values()[callLogQueryCriteriaSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateVariableName(variableCallNumber, false),
                        EditTextValidator.validateVariableName(variableCallTime, false),
                        EditTextValidator.validateVariableName(variableCallDuration, false),
                        EditTextValidator.validateVariableName(variableCallType, false),
                        EditTextValidator.validateVariableName(variableCallCachedName, false),
                        EditTextValidator.validateVariableName(variableCallNew, false)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // nothing to do
            }
        });

        // One watcher is shared by all six name fields, so an edit in any of them refreshes the
        // same preview.
        SimpleTextWatcher variableNameTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity,
                        CallLogQueryCriteria.values()[callLogQueryCriteriaSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateVariableName(variableCallNumber, false),
                        EditTextValidator.validateVariableName(variableCallTime, false),
                        EditTextValidator.validateVariableName(variableCallDuration, false),
                        EditTextValidator.validateVariableName(variableCallType, false),
                        EditTextValidator.validateVariableName(variableCallCachedName, false),
                        EditTextValidator.validateVariableName(variableCallNew, false)));
            }
        };

        variableCallNumber.addTextChangedListener(variableNameTextWatcher);
        variableCallTime.addTextChangedListener(variableNameTextWatcher);
        variableCallDuration.addTextChangedListener(variableNameTextWatcher);
        variableCallType.addTextChangedListener(variableNameTextWatcher);
        variableCallCachedName.addTextChangedListener(variableNameTextWatcher);
        variableCallNew.addTextChangedListener(variableNameTextWatcher);

        // Sets the preview once for the values just loaded, so the name is correct before the user
        // changes anything.
        actionActivity.setDefaultName(buildDefaultName(actionActivity,
                CallLogQueryCriteria.values()[callLogQueryCriteriaSpinner.getSelectedItemPosition()],
                EditTextValidator.validateVariableName(variableCallNumber, false),
                EditTextValidator.validateVariableName(variableCallTime, false),
                EditTextValidator.validateVariableName(variableCallDuration, false),
                EditTextValidator.validateVariableName(variableCallType, false),
                EditTextValidator.validateVariableName(variableCallCachedName, false),
                EditTextValidator.validateVariableName(variableCallNew, false)));
    }

    /**
     * Copies the editor state back into the fields. Text is taken as typed, without the validator
     * used for the preview.
     */
    @Override
    public void readEditorView(ViewGroup rootView) {
        Spinner callLogQueryCriteriaSpinner = (Spinner) rootView.findViewById(R.id.call_log_query_criteria_spinner);
        EditText variableCallNumber = (EditText) rootView.findViewById(R.id.variable_call_number_edit_text);
        EditText variableCallTime = (EditText) rootView.findViewById(R.id.variable_call_time_edit_text);
        EditText variableCallDuration = (EditText) rootView.findViewById(R.id.variable_call_duration_edit_text);
        EditText variableCallType = (EditText) rootView.findViewById(R.id.variable_call_type_edit_text);
        EditText variableCallCachedName = (EditText) rootView.findViewById(R.id.variable_call_cached_name_edit_text);
        EditText variableCallNew = (EditText) rootView.findViewById(R.id.variable_call_new_edit_text);

        // Maps the spinner position back to a constant, which depends on labels being added in
        // enum order.
        queryCriteria = CallLogQueryCriteria.values()[callLogQueryCriteriaSpinner.getSelectedItemPosition()];
        callNumberVariable = variableCallNumber.getText().toString();
        callTimeVariable = variableCallTime.getText().toString();
        callDurationVariable = variableCallDuration.getText().toString();
        callTypeVariable = variableCallType.getText().toString();
        callCachedNameVariable = variableCallCachedName.getText().toString();
        callNewVariable = variableCallNew.getText().toString();
    }

    /**
     * Compares the base state plus the criterion and the six names. The name fields are
     * dereferenced directly, so they must be non-null when this runs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariablesCallLogCallAction that = (InitVariablesCallLogCallAction) o;

        if (queryCriteria != that.queryCriteria) return false;
        if (!callCachedNameVariable.equals(that.callCachedNameVariable)) return false;
        if (!callDurationVariable.equals(that.callDurationVariable)) return false;
        if (!callNewVariable.equals(that.callNewVariable)) return false;
        if (!callNumberVariable.equals(that.callNumberVariable)) return false;
        if (!callTimeVariable.equals(that.callTimeVariable)) return false;
        if (!callTypeVariable.equals(that.callTypeVariable)) return false;

        return true;
    }

    /**
     * Mixes the same fields as `equals` with the usual multiplier of 31, so equal actions give
     * equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + queryCriteria.hashCode();
        result = 31 * result + callNumberVariable.hashCode();
        result = 31 * result + callTimeVariable.hashCode();
        result = 31 * result + callDurationVariable.hashCode();
        result = 31 * result + callTypeVariable.hashCode();
        result = 31 * result + callCachedNameVariable.hashCode();
        result = 31 * result + callNewVariable.hashCode();
        return result;
    }

    /**
     * Lets a search match either the action's name or any of its six target variable names.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), callNumberVariable, callTimeVariable, callDurationVariable, callTypeVariable, callCachedNameVariable, callNewVariable);
    }

    /**
     * Adds each target variable with the type its value gets in `onFinished`: number and cached
     * name as STRING, time as DATE, duration and type as INTEGER, new as BOOLEAN. Names containing
     * a placeholder are left out, since they are not a fixed variable name.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> result = super.getVariables();

        if (!VariableResolver.containsPlaceholder(callNumberVariable)) {
            result.add(new SettingKey(callNumberVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(callTimeVariable)) {
            result.add(new SettingKey(callTimeVariable, SettingKey.ValueType.DATE));
        }
        if (!VariableResolver.containsPlaceholder(callDurationVariable)) {
            result.add(new SettingKey(callDurationVariable, SettingKey.ValueType.INTEGER));
        }
        if (!VariableResolver.containsPlaceholder(callTypeVariable)) {
            result.add(new SettingKey(callTypeVariable, SettingKey.ValueType.INTEGER));
        }
        if (!VariableResolver.containsPlaceholder(callCachedNameVariable)) {
            result.add(new SettingKey(callCachedNameVariable, SettingKey.ValueType.STRING));
        }
        if (!VariableResolver.containsPlaceholder(callNewVariable)) {
            result.add(new SettingKey(callNewVariable, SettingKey.ValueType.BOOLEAN));
        }

        return result;
    }

    /**
     * Always asks for call-log read access; the editor view is not consulted.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup rootView) {
        return new RequiredPermissions(Permission.READ_CALL_LOG);
    }

    /**
     * Constant order is the spinner order, and constant names are both the stored XML value and
     * part of the label key. Renaming or reordering a constant therefore affects saved actions,
     * labels and the editor.
     */
    private enum CallLogQueryCriteria {

        NEWEST,
        NEWEST_INCOMING,
        NEWEST_OUTGOING,
        NEWEST_MISSED

    }

}
