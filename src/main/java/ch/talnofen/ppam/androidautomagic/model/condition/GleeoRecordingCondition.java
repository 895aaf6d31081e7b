/*
 * Implements a condition that checks whether the time recorder is currently recording, optionally
 * narrowed by domain, project and task filters. Each filter has an enabled flag and a text list.
 * createView and readFromView move these between the edit screen and the fields, writeXml and
 * readXml persist them, and buildDefaultName turns them into a title. At run time execute first
 * checks the installed time recorder version and then reads the recording properties through
 * TimeRecorderHelper. It copies those properties into the flow context and resolves the filter
 * lists against that context. TimeRecorderHelper.matchesRecordingFilter then decides the boolean
 * passed to Flow.conditionEvaluated.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.FilterEditorHelper;
import ch.talnofen.ppam.androidautomagic.util.TimeRecorderHelper;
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

public class GleeoRecordingCondition extends Condition {

    private static final Logger logger = Logger.getLogger(GleeoRecordingCondition.class.getName());

    /**
     * Each enabled flag decides whether its list takes part in the default name and is passed as
     * enabled to the matcher. A list keeps its text while its flag is off, and that text is still
     * saved and compared in equals.
     */
    private boolean domainFilterEnabled = false;

    private boolean projectFilterEnabled = false;

    private boolean taskFilterEnabled = false;

    /**
     * Lists are stored as typed and resolved only in execute. They start empty and must stay
     * non-null, because equals and hashCode call methods on them.
     */
    private String domainFilterList = "";

    private String projectFilterList = "";

    private String taskFilterList = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, domainFilterEnabled, domainFilterList, projectFilterEnabled, projectFilterList, taskFilterEnabled, taskFilterList);
    }

    /**
     * The parameters mirror the fields so createView can pass unsaved widget values. Each enabled
     * filter contributes a space, its prefix string, a space and its list; the pieces are joined
     * and trimmed. Example: with only project and task enabled and lists "A" and "B", the result
     * is the projects prefix, A, the tasks prefix and B, separated by single spaces. That text is
     * then placed into the filtered format string.
     */
    private String buildDefaultName(Context context,
                                    boolean domainFilterEnabled, String domainFilterList,
                                    boolean projectFilterEnabled, String projectFilterList,
                                    boolean taskFilterEnabled, String taskFilterList) {
        if (domainFilterEnabled || projectFilterEnabled || taskFilterEnabled) {
            String recordingDomainFilterList = "";
            if (domainFilterEnabled) {
                recordingDomainFilterList = " " + context.getResources().getString(R.string.domains_prefix_default_name) + " " + domainFilterList;
            }
            String recordingProjectFilterList = "";
            if (projectFilterEnabled) {
                recordingProjectFilterList = " " + context.getResources().getString(R.string.projects_prefix_default_name) + " " + projectFilterList;
            }
            String recordingTaskFilterList = "";
            if (taskFilterEnabled) {
                // The trailing space here is removed again by trim below, so it never reaches the
                // title.
                recordingTaskFilterList = " " + context.getResources().getString(R.string.tasks_prefix_default_name) + " " + taskFilterList + " ";
            }
            return context.getResources().getString(R.string.condition_gleeo_recording_filtered_default_name, (recordingDomainFilterList + recordingProjectFilterList + recordingTaskFilterList).trim());
        }
        // With no filter enabled, all three lists are ignored and the plain default name is used.
        return context.getResources().getString(R.string.condition_gleeo_recording_default_name);
    }

    /**
     * Returns before the result is known. The verdict arrives through flow.conditionEvaluated,
     * either from the early version check or from onFinished.
     */
    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection lastFlowConnection,
                        final FlowItem currentFlowItem,
                        final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        // Runs synchronously before any background work. If the check fails, an error notification
        // is shown, the condition reports false with an ActionError, and no task is started.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(actionManagerService, 23)) {
            actionManagerService.showErrorNotification(actionManagerService.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    actionManagerService.getString(R.string.gleeo_installation_missing_or_too_old_message),
                    flow, -2);

            flow.conditionEvaluated(flowContext, lastFlowConnection, (ConditionElement) currentFlowItem, GleeoRecordingCondition.this, false, new ActionError("Gleeo Time Tracker missing or too old"), executionContext);
            return;
        }

        new BackgroundTask2() {

            // These are written in doInBackground and read in onFinished, so they hold values only
            // after the background step has run.
            private String resolvedDomainFilter;

            private String resolvedProjectFilter;

            private String resolvedTaskFilter;

            @Override
            public Object doInBackground() {
                return resolveRecording();
            }

            // Order matters here. The recording properties are copied into the flow context before
            // the filter lists are resolved, so anything applyRecordingToFlow writes there is
            // visible to that resolution. All three lists are resolved even when their filters are
            // disabled.
            public HashMap<String, String> resolveRecording() {
                HashMap<String, String> recordingProperties = TimeRecorderHelper.readRecordingProperties(actionManagerService);

                TimeRecorderHelper.applyRecordingToFlow(recordingProperties, flowContext);

                resolvedDomainFilter = VariableResolver.formatWithFlowContext(flowContext, domainFilterList);
                resolvedProjectFilter = VariableResolver.formatWithFlowContext(flowContext, projectFilterList);
                resolvedTaskFilter = VariableResolver.formatWithFlowContext(flowContext, taskFilterList);

                return recordingProperties;
            }

            @Override
            protected void onFinished() {
                try {
                    // The result goes through Preconditions.requireNonNull before use. Any
                    // throwable raised in this block, including a failed cast, ends in the catch,
                    // which reports false with the cause.
                    HashMap<String, String> recordingProperties = Preconditions.requireNonNull((HashMap) getResult());

                    // The enabled flags come straight from the fields, while the lists are the
                    // resolved copies. How disabled filters and list contents are compared is
                    // decided inside matchesRecordingFilter.
                    boolean isRecording = TimeRecorderHelper.matchesRecordingFilter(flow, GleeoRecordingCondition.this, recordingProperties, domainFilterEnabled, resolvedDomainFilter, projectFilterEnabled, resolvedProjectFilter, taskFilterEnabled, resolvedTaskFilter);

                    flow.conditionEvaluated(flowContext, lastFlowConnection, (ConditionElement) currentFlowItem, GleeoRecordingCondition.this, isRecording, null, executionContext);

                } catch (Throwable ex) {
                    // Catching Throwable keeps failures on the reporting path, so the condition is
                    // still evaluated as false with the error attached.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, GleeoRecordingCondition.this) + " Could not check recording state", ex);
                    }
                    flow.conditionEvaluated(flowContext, lastFlowConnection, (ConditionElement) currentFlowItem, GleeoRecordingCondition.this, false, ex, executionContext);
                }
            }

        }.start();
    }

    /**
     * Only child elements are written here. readXml matches them by tag name, so the order of the
     * three flag and list pairs is free.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean helpMode) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "domainFilterEnabled").text(String.valueOf(domainFilterEnabled)).endTag("", "domainFilterEnabled");
        serializer.startTag("", "domainFilterList").text(domainFilterList).endTag("", "domainFilterList");

        serializer.startTag("", "projectFilterEnabled").text(String.valueOf(projectFilterEnabled)).endTag("", "projectFilterEnabled");
        serializer.startTag("", "projectFilterList").text(projectFilterList).endTag("", "projectFilterList");

        serializer.startTag("", "taskFilterEnabled").text(String.valueOf(taskFilterEnabled)).endTag("", "taskFilterEnabled");
        serializer.startTag("", "taskFilterList").text(taskFilterList).endTag("", "taskFilterList");
    }

    /**
     * Reads the tags writeXml produces, in any order. It starts inside the condition element and
     * stops at that element's end tag or the end of the document; event 2 is
     * XmlPullParser.START_TAG and 3 is END_TAG. Unknown tags are skipped. An empty element
     * produces no TEXT event, so its field keeps its prior value.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        int eventType;
        boolean running = true;
        while (running && (eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == 2) {
                currentTag = parser.getName();
            } else if (eventType == 3) {
                if ("condition".equals(parser.getName())) {
                    running = false;
                } else {
                    // text between child elements is ignored
                    currentTag = null;
                }
            } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                String value = parser.getText();
                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(value);
                } else if ("name".equals(currentTag)) {
                    name = value;
                } else if ("domainFilterEnabled".equals(currentTag)) {
                    // Flags use Boolean.parseBoolean, so any text other than "true" in any letter
                    // case reads as false.
                    domainFilterEnabled = Boolean.parseBoolean(value);
                } else if ("domainFilterList".equals(currentTag)) {
                    domainFilterList = value;
                } else if ("projectFilterEnabled".equals(currentTag)) {
                    projectFilterEnabled = Boolean.parseBoolean(value);
                } else if ("projectFilterList".equals(currentTag)) {
                    projectFilterList = value;
                } else if ("taskFilterEnabled".equals(currentTag)) {
                    taskFilterEnabled = Boolean.parseBoolean(value);
                } else if ("taskFilterList".equals(currentTag)) {
                    taskFilterList = value;
                }
            }
        }
    }

    /**
     * Prefills from the passed condition, not from this instance, and only when it is of this
     * type. Otherwise all three checkboxes start unchecked and the text fields keep the layout's
     * initial content.
     */
    @Override
    public void createView(final ConditionActivity conditionActivity,
                           ViewGroup root,
                           Condition2 condition) {

        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_gleeo_recording, root);

        LinearLayout domainLinearLayout = (LinearLayout) root.findViewById(R.id.domain_linear_layout);
        final Button domainFilterButton = (Button) root.findViewById(R.id.domain_filter_button);
        final CheckBox domainFilterCheckBox = (CheckBox) root.findViewById(R.id.domain_filter_check_box);
        final EditText domainFilterEditText = (EditText) root.findViewById(R.id.domain_filter_edit_text);

        final Button projectFilterButton = (Button) root.findViewById(R.id.project_filter_button);
        final CheckBox projectFilterCheckBox = (CheckBox) root.findViewById(R.id.project_filter_check_box);
        final EditText projectFilterEditText = (EditText) root.findViewById(R.id.project_filter_edit_text);

        final Button taskFilterButton = (Button) root.findViewById(R.id.task_filter_button);
        final CheckBox taskFilterCheckBox = (CheckBox) root.findViewById(R.id.task_filter_check_box);
        final EditText taskFilterEditText = (EditText) root.findViewById(R.id.task_filter_edit_text);

        if (condition instanceof GleeoRecordingCondition) {
            GleeoRecordingCondition timeRecorderCondition = (GleeoRecordingCondition) condition;

            domainFilterCheckBox.setChecked(timeRecorderCondition.domainFilterEnabled);
            domainFilterEditText.setText(String.valueOf(timeRecorderCondition.domainFilterList));
            projectFilterCheckBox.setChecked(timeRecorderCondition.projectFilterEnabled);
            projectFilterEditText.setText(String.valueOf(timeRecorderCondition.projectFilterList));
            taskFilterCheckBox.setChecked(timeRecorderCondition.taskFilterEnabled);
            taskFilterEditText.setText(String.valueOf(timeRecorderCondition.taskFilterList));

        } else {
            domainFilterCheckBox.setChecked(false);
            projectFilterCheckBox.setChecked(false);
            taskFilterCheckBox.setChecked(false);
        }

        // When the check with 3000 returns false, only the domain row is hidden. Its checkbox and
        // text are still read for the default name and by readFromView.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(conditionActivity, 3000)) {
            domainLinearLayout.setVisibility(View.GONE);
        }

        // Brings the enabled state of fields and buttons in line with the prefilled checkboxes
        // before any listener exists.
        setFilterFieldsEnabled(domainFilterButton, domainFilterCheckBox, domainFilterEditText,
                projectFilterButton, projectFilterCheckBox, projectFilterEditText,
                taskFilterButton, taskFilterCheckBox, taskFilterEditText);

        domainFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FilterEditorHelper.showDomainPicker(conditionActivity, domainFilterEditText, false);
            }
        });
        projectFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FilterEditorHelper.showProjectPicker(conditionActivity, projectFilterEditText, false);
            }
        });
        taskFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FilterEditorHelper.showTaskPicker(conditionActivity, taskFilterEditText, false);
            }
        });

        // One watcher serves all three edit fields and rebuilds the title from the live widget
        // state, because this object's fields change only in readFromView. Registering it after
        // the prefill above keeps those setText calls from firing it.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildDefaultName(conditionActivity,
                        domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(),
                        projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(),
                        taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        };
        domainFilterEditText.addTextChangedListener(textWatcher);
        projectFilterEditText.addTextChangedListener(textWatcher);
        taskFilterEditText.addTextChangedListener(textWatcher);

        // A checkbox change first re-applies enablement and then rebuilds the title, since
        // toggling a filter affects both.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFilterFieldsEnabled(domainFilterButton, domainFilterCheckBox, domainFilterEditText,
                        projectFilterButton, projectFilterCheckBox, projectFilterEditText,
                        taskFilterButton, taskFilterCheckBox, taskFilterEditText);

                conditionActivity.setDefaultName(buildDefaultName(conditionActivity,
                        domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(),
                        projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(),
                        taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        };
        domainFilterCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        projectFilterCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        taskFilterCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // Sets the title once so it reflects the prefilled state before the user changes anything.
        conditionActivity.setDefaultName(buildDefaultName(conditionActivity,
                domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(),
                projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(),
                taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));

        // Passes the same 23 threshold that execute checks, together with two string resources.
        DialogUtils.showUpdateRequiredDialog(conditionActivity,
                R.string.gleeo_time_tracker_installation_missing_action,
                R.string.gleeo_time_tracker_installation_too_old_action, 23);
    }

    /**
     * Each edit field and picker button is enabled exactly when its own checkbox is checked. The
     * three filters don't affect each other.
     */
    private void setFilterFieldsEnabled(Button domainFilterButton, CheckBox domainFilterCheckBox, EditText domainFilterEditText,
                                        Button projectFilterButton, CheckBox projectFilterCheckBox, EditText projectFilterEditText,
                                        Button taskFilterButton, CheckBox taskFilterCheckBox, EditText taskFilterEditText) {
        domainFilterEditText.setEnabled(domainFilterCheckBox.isChecked());
        domainFilterButton.setEnabled(domainFilterCheckBox.isChecked());

        projectFilterEditText.setEnabled(projectFilterCheckBox.isChecked());
        projectFilterButton.setEnabled(projectFilterCheckBox.isChecked());

        taskFilterEditText.setEnabled(taskFilterCheckBox.isChecked());
        taskFilterButton.setEnabled(taskFilterCheckBox.isChecked());
    }

    /**
     * Requires the layout from createView to be inflated into root. Lists are stored as typed even
     * for disabled filters, so turning a filter off and on again keeps its text.
     */
    @Override
    public void readFromView(ViewGroup root) {
        CheckBox domainFilterCheckBox = (CheckBox) root.findViewById(R.id.domain_filter_check_box);
        EditText domainFilterEditText = (EditText) root.findViewById(R.id.domain_filter_edit_text);

        CheckBox projectFilterCheckBox = (CheckBox) root.findViewById(R.id.project_filter_check_box);
        EditText projectFilterEditText = (EditText) root.findViewById(R.id.project_filter_edit_text);

        CheckBox taskFilterCheckBox = (CheckBox) root.findViewById(R.id.task_filter_check_box);
        EditText taskFilterEditText = (EditText) root.findViewById(R.id.task_filter_edit_text);

        domainFilterEnabled = domainFilterCheckBox.isChecked();
        domainFilterList = domainFilterEditText.getText().toString();
        projectFilterEnabled = projectFilterCheckBox.isChecked();
        projectFilterList = projectFilterEditText.getText().toString();
        taskFilterEnabled = taskFilterCheckBox.isChecked();
        taskFilterList = taskFilterEditText.getText().toString();
    }

    /**
     * After the inherited state, compares the three flags first and then the three lists. hashCode
     * folds in the same six fields in the same order, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GleeoRecordingCondition that = (GleeoRecordingCondition) o;

        if (domainFilterEnabled != that.domainFilterEnabled) return false;
        if (projectFilterEnabled != that.projectFilterEnabled) return false;
        if (taskFilterEnabled != that.taskFilterEnabled) return false;
        if (!domainFilterList.equals(that.domainFilterList))
            return false;
        if (!projectFilterList.equals(that.projectFilterList))
            return false;
        return taskFilterList.equals(that.taskFilterList);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (domainFilterEnabled ? 1 : 0);
        result = 31 * result + (projectFilterEnabled ? 1 : 0);
        result = 31 * result + (taskFilterEnabled ? 1 : 0);
        result = 31 * result + domainFilterList.hashCode();
        result = 31 * result + projectFilterList.hashCode();
        result = 31 * result + taskFilterList.hashCode();
        return result;
    }

    /**
     * Searches the name and all three lists, whether or not their filters are enabled.
     */
    @Override
    public boolean matches(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), domainFilterList, projectFilterList, taskFilterList);
    }

    /**
     * Extends the set returned by super in place, so that set must accept additions.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> keys = super.getVariables();
        keys.add(Variables.RECORDING_DOMAIN_NAME);
        keys.add(Variables.RECORDING_PROJECT_TITLE);
        keys.add(Variables.RECORDING_TASK_NAME);
        keys.add(Variables.RECORDING_START);
        keys.add(Variables.GLEEO_RECORDING_DETAILS);
        return keys;
    }
}
