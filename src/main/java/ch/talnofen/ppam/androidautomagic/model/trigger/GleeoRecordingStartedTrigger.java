/*
 * Defines an automation trigger that listens for one broadcast action from a time-recording app.
 * When an event of type start arrives, it runs the trigger's flows with the domain, project, task
 * and start time stored as variables. Three optional filters, each an enabled flag plus filter
 * text, are handed to TimeRecorderHelper to decide whether a start event fires. The same six
 * filter fields are used by event handling, XML persistence, the settings screen, equality and the
 * generated title. readXml and saveSettingsView fill these fields, and handleIntent, writeXml and
 * getDefaultName read them.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.FilterEditorHelper;
import ch.talnofen.ppam.androidautomagic.util.TimeRecorderHelper;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Acts both as a Trigger and as the TriggerListener it registers, so the same instance receives
 * intents and holds its filter state.
 */
public class GleeoRecordingStartedTrigger extends Trigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(GleeoRecordingStartedTrigger.class.getName());

    /**
     * Action list reported by getActions; handleIntent compares against the same literal
     * separately, so both must change together.
     */
    private static final String[] intentActions = new String[] {"ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT"};

    /**
     * Each flag is independent of its text: switching a filter off keeps its text, which is still
     * saved, written to XML and compared in equals.
     */
    private boolean domainFilterEnabled = false;
    private boolean projectFilterEnabled = false;
    private boolean taskFilterEnabled = false;

    /**
     * Start as empty strings and are only replaced with parser text or EditText contents, which
     * lets equals and hashCode call methods on them without null checks.
     */
    private String domainFilter = "";
    private String projectFilter = "";
    private String taskFilter = "";

    /**
     * Builds the title from the saved fields, while the settings screen calls buildTitle with live
     * widget values so the suggested name follows unsaved edits.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildTitle(context, domainFilterEnabled, domainFilter, projectFilterEnabled, projectFilter, taskFilterEnabled, taskFilter);
    }

    /**
     * With no filter enabled, the plain default-name string is returned. Otherwise each enabled
     * filter appends a space, its prefix string, a space and its text, and the trimmed result
     * fills the filtered-name format. For example, domain enabled with "Work" and task enabled
     * with "Call" gives " <domain prefix> Work <task prefix> Call " before trimming, so the format
     * receives "<domain prefix> Work <task prefix> Call". Text is used as is, so an enabled filter
     * with empty text still contributes its prefix.
     */
    private String buildTitle(Context context, boolean fDomainFilterEnabled, String fDomainFilter, boolean fProjectFilterEnabled, String fProjectFilter, boolean fTaskFilterEnabled, String fTaskFilter) {
        if (!fDomainFilterEnabled && !fProjectFilterEnabled && !fTaskFilterEnabled) {
            return context.getResources().getString(R.string.trigger_gleeo_recording_started_default_name);
        }
        StringBuilder filter = new StringBuilder();
        if (fDomainFilterEnabled) {
            filter
                    .append(" ")
                    .append(context.getResources().getString(R.string.domains_prefix_default_name))
                    .append(" ")
                    .append(fDomainFilter);
        }
        if (fProjectFilterEnabled) {
            filter
                    .append(" ")
                    .append(context.getResources().getString(R.string.projects_prefix_default_name))
                    .append(" ")
                    .append(fProjectFilter);
        }
        if (fTaskFilterEnabled) {
            filter
                    .append(" ")
                    .append(context.getResources().getString(R.string.tasks_prefix_default_name))
                    .append(" ")
                    .append(fTaskFilter)
                    .append(" ");
        }
        // trim drops the leading space of the first part and the extra trailing space that the
        // task part adds.
        String fullFilter = filter.toString().trim();
        return context.getResources().getString(R.string.trigger_gleeo_recording_started_filtered_default_name, fullFilter);
    }

    /**
     * Adds this instance as a listener and returns true in every case; the FINE log is built only
     * when that level is loggable.
     */
    @Override
    public boolean register(ActionManagerService service) {
        service.addTriggerListener(this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    /**
     * Removes the instance that register added and logs at FINE.
     */
    @Override
    public void unregister(ActionManagerService service) {
        service.removeTriggerListener(this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Returns true once the intent carries this trigger's action and the trigger is enabled, even
     * when extras are missing, the event is not a start or the filters reject it. It returns false
     * for a disabled trigger or any other action.
     */
    @Override
    public boolean handleIntent(ActionManagerService service, BroadcastReceiver caller, Intent intent) {
        String action = intent.getAction();

        if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT".equals(action)) {

            // only process when enabled
            if (!isEnabled()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            Bundle extras = intent.getExtras();
            // Without extras nothing runs, but the intent still counts as handled.
            if (extras != null) {
                String eventType = extras.getString("event.type");
                if ("start".equals(eventType)) {
                    // A missing domain goes through firstNonNull with an empty-string fallback so
                    // it can still be matched and stored, while a missing project or task stops
                    // execution below.
                    String domain = Preconditions.firstNonNull(extras.getString("domain.name"), "");
                    String project = extras.getString("project.name");
                    String task = extras.getString("task.name");
                    // Bundle.getLong yields 0 when the start key is absent.
                    long start = extras.getLong("start");

                    // Both names are required; an event lacking either is dropped without logging.
                    if (project != null && task != null) {
                        // The filter rules are applied inside TimeRecorderHelper; this trigger
                        // only supplies the event values and its three flag-and-text pairs.
                        if(TimeRecorderHelper.matchesDomainProjectTaskFilter(this, domain, project, task, domainFilterEnabled, this.domainFilter, projectFilterEnabled, this.projectFilter, taskFilterEnabled, this.taskFilter)) {
                            // Each matching event gets a new ExecutionContext and a new Variables
                            // object over the service's global variables. The four keys set here
                            // are the same ones getVariables reports.
                            ExecutionContext executionContext = new ExecutionContext(service);
                            Variables variables = new Variables(service.getGlobalVariables(), this);
                            variables.set(Variables.DOMAIN_NAME, domain);
                            variables.set(Variables.PROJECT_TITLE, project);
                            variables.set(Variables.TASK_NAME, task);
                            variables.set(Variables.START, start);
                            Trigger.executeFlows(executionContext, this, variables);
                        }
                    }
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public String[] getActions() {
        return intentActions;
    }

    /**
     * Writes one element per field, using the tag names readXml looks for. Flags are written with
     * String.valueOf and read back with Boolean.parseBoolean.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "domainFilterEnabled").text(String.valueOf(domainFilterEnabled)).endTag("", "domainFilterEnabled");
        serializer.startTag("", "domainFilterList").text(domainFilter).endTag("", "domainFilterList");

        serializer.startTag("", "projectFilterEnabled").text(String.valueOf(projectFilterEnabled)).endTag("", "projectFilterEnabled");
        serializer.startTag("", "projectFilterList").text(projectFilter).endTag("", "projectFilterList");

        serializer.startTag("", "taskFilterEnabled").text(String.valueOf(taskFilterEnabled)).endTag("", "taskFilterEnabled");
        serializer.startTag("", "taskFilterList").text(taskFilter).endTag("", "taskFilterList");
    }

    /**
     * Reads events until the closing trigger tag, remembering the latest start tag and applying
     * the following text event to the matching field. Ending any other element clears currentTag,
     * so whitespace between elements is not assigned to a field. An element with no text yields no
     * TEXT event, so its field keeps its current value. Unknown tags are ignored, and reaching the
     * document end without a trigger end tag simply stops the loop.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // parseBoolean gives false for anything but a case-insensitive "true".
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            this.name = text;
                        } else if ("domainFilterEnabled".equals(currentTag)) {
                            domainFilterEnabled = Boolean.parseBoolean(text);
                        } else if ("domainFilterList".equals(currentTag)) {
                            domainFilter = text;
                        } else if ("projectFilterEnabled".equals(currentTag)) {
                            projectFilterEnabled = Boolean.parseBoolean(text);
                        } else if ("projectFilterList".equals(currentTag)) {
                            projectFilter = text;
                        } else if ("taskFilterEnabled".equals(currentTag)) {
                            taskFilterEnabled = Boolean.parseBoolean(text);
                        } else if ("taskFilterList".equals(currentTag)) {
                            taskFilter = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
            }
        }
    }

    /**
     * Inflates the layout into parent and shows the values of the given trigger. It then wires
     * pickers, text watchers and check boxes so the activity's suggested name and the enabled
     * state of each filter's text field and picker button follow the widgets.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, final Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.trigger_gleeo_recording_started, parent);

        LinearLayout domainLinearLayout = (LinearLayout) parent.findViewById(R.id.domain_linear_layout);
        final Button domainFilterButton = (Button) parent.findViewById(R.id.domain_filter_button);
        final CheckBox domainFilterCheckBox = (CheckBox) parent.findViewById(R.id.domain_filter_check_box);
        final EditText domainFilterEditText = (EditText) parent.findViewById(R.id.domain_filter_edit_text);

        final Button projectFilterButton = (Button) parent.findViewById(R.id.project_filter_button);
        final CheckBox projectFilterCheckBox = (CheckBox) parent.findViewById(R.id.project_filter_check_box);
        final EditText projectFilterEditText = (EditText) parent.findViewById(R.id.project_filter_edit_text);

        final Button taskFilterButton = (Button) parent.findViewById(R.id.task_filter_button);
        final CheckBox taskFilterCheckBox = (CheckBox) parent.findViewById(R.id.task_filter_check_box);
        final EditText taskFilterEditText = (EditText) parent.findViewById(R.id.task_filter_edit_text);

        // The trigger passed in may be of another type; then all filters start unchecked and the
        // text fields keep whatever the layout provides.
        if (trigger instanceof GleeoRecordingStartedTrigger) {
            final GleeoRecordingStartedTrigger gleeoRecordingStartedTrigger = (GleeoRecordingStartedTrigger) trigger;
            domainFilterCheckBox.setChecked(gleeoRecordingStartedTrigger.domainFilterEnabled);
            domainFilterEditText.setText(String.valueOf(gleeoRecordingStartedTrigger.domainFilter));
            projectFilterCheckBox.setChecked(gleeoRecordingStartedTrigger.projectFilterEnabled);
            projectFilterEditText.setText(String.valueOf(gleeoRecordingStartedTrigger.projectFilter));
            taskFilterCheckBox.setChecked(gleeoRecordingStartedTrigger.taskFilterEnabled);
            taskFilterEditText.setText(String.valueOf(gleeoRecordingStartedTrigger.taskFilter));
        } else {
            domainFilterCheckBox.setChecked(false);
            projectFilterCheckBox.setChecked(false);
            taskFilterCheckBox.setChecked(false);
        }

        // The domain row is hidden when DialogUtils.isTimeRecorderVersionAtLeast fails for 3000.
        // Its check box and text are still read by saveSettingsView, so a domain filter restored
        // above stays in effect.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(triggerActivity, 3000)) {
            domainLinearLayout.setVisibility(View.GONE);
        }

        // Called directly because the check-box listeners that normally call it are attached only
        // below, after setChecked above has already run.
        updateFilterEnabledState(domainFilterButton, domainFilterCheckBox, domainFilterEditText, projectFilterButton, projectFilterCheckBox, projectFilterEditText, taskFilterButton, taskFilterCheckBox, taskFilterEditText);

        // The picker receives the edit text to fill; any change to that text reaches the shared
        // text watcher below.
        domainFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FilterEditorHelper.showDomainPicker(triggerActivity, domainFilterEditText, false);
            }
        });

        projectFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FilterEditorHelper.showProjectPicker(triggerActivity, projectFilterEditText, false);
            }
        });

        taskFilterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FilterEditorHelper.showTaskPicker(triggerActivity, taskFilterEditText, false);
            }
        });

        // One watcher is shared by all three edit texts and rebuilds the title from current widget
        // state, not from the saved fields.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildTitle(triggerActivity, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        };

        domainFilterEditText.addTextChangedListener(textWatcher);
        projectFilterEditText.addTextChangedListener(textWatcher);
        taskFilterEditText.addTextChangedListener(textWatcher);

        // Each check-box listener first updates which fields are editable and then refreshes the
        // suggested name, since toggling a filter changes both.
        domainFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFilterEnabledState(domainFilterButton, domainFilterCheckBox, domainFilterEditText, projectFilterButton, projectFilterCheckBox, projectFilterEditText, taskFilterButton, taskFilterCheckBox, taskFilterEditText);
                triggerActivity.setDefaultName(buildTitle(triggerActivity, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        });

        projectFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFilterEnabledState(domainFilterButton, domainFilterCheckBox, domainFilterEditText, projectFilterButton, projectFilterCheckBox, projectFilterEditText, taskFilterButton, taskFilterCheckBox, taskFilterEditText);
                triggerActivity.setDefaultName(buildTitle(triggerActivity, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        });

        taskFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFilterEnabledState(domainFilterButton, domainFilterCheckBox, domainFilterEditText, projectFilterButton, projectFilterCheckBox, projectFilterEditText, taskFilterButton, taskFilterCheckBox, taskFilterEditText);
                triggerActivity.setDefaultName(buildTitle(triggerActivity, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        });

        // Sets the initial suggested name, as no listener has fired for the values loaded above.
        triggerActivity.setDefaultName(buildTitle(triggerActivity, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));

        // Shows a dialog via DialogUtils with the missing and too-old messages and the value 23;
        // whether it appears is decided inside DialogUtils.
        DialogUtils.showUpdateRequiredDialog(triggerActivity,
                                             R.string.gleeo_time_tracker_installation_missing_action,
                                             R.string.gleeo_time_tracker_installation_too_old_action,
                                             23);
    }

    /**
     * A filter's text and picker button are editable only while its check box is checked; the text
     * itself is never cleared.
     */
    private void updateFilterEnabledState(Button domainFilterButton, CheckBox domainFilterCheckBox, EditText domainFilterEditText, Button projectFilterButton, CheckBox projectFilterCheckBox, EditText projectFilterEditText, Button taskFilterButton, CheckBox taskFilterCheckBox, EditText taskFilterEditText) {
        domainFilterEditText.setEnabled(domainFilterCheckBox.isChecked());
        domainFilterButton.setEnabled(domainFilterCheckBox.isChecked());
        projectFilterEditText.setEnabled(projectFilterCheckBox.isChecked());
        projectFilterButton.setEnabled(projectFilterCheckBox.isChecked());
        taskFilterEditText.setEnabled(taskFilterCheckBox.isChecked());
        taskFilterButton.setEnabled(taskFilterCheckBox.isChecked());
    }

    /**
     * Copies widget state back into the fields by view id, so it must run on the same parent that
     * initSettingsView inflated into. Unchecked filters still save their text.
     */
    @Override
    public void saveSettingsView(ViewGroup parent) {
        domainFilterEnabled = ((CheckBox) parent.findViewById(R.id.domain_filter_check_box)).isChecked();
        domainFilter = ((EditText) parent.findViewById(R.id.domain_filter_edit_text)).getText().toString();
        projectFilterEnabled = ((CheckBox) parent.findViewById(R.id.project_filter_check_box)).isChecked();
        projectFilter = ((EditText) parent.findViewById(R.id.project_filter_edit_text)).getText().toString();
        taskFilterEnabled = ((CheckBox) parent.findViewById(R.id.task_filter_check_box)).isChecked();
        taskFilter = ((EditText) parent.findViewById(R.id.task_filter_edit_text)).getText().toString();
    }

    /**
     * Requires the exact same runtime class and equal superclass state, then compares all six
     * filter fields, the same ones hashCode mixes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        GleeoRecordingStartedTrigger that = (GleeoRecordingStartedTrigger) o;

        if (domainFilterEnabled != that.domainFilterEnabled) return false;
        if (projectFilterEnabled != that.projectFilterEnabled) return false;
        if (taskFilterEnabled != that.taskFilterEnabled) return false;

        if (!domainFilter.equals(that.domainFilter)) return false;
        if (!projectFilter.equals(that.projectFilter)) return false;
        return taskFilter.equals(that.taskFilter);
    }

    /**
     * Combines the superclass hash and the same six fields with the usual multiplier of 31, each
     * flag contributing 1 or 0.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (domainFilterEnabled ? 1 : 0);
        result = 31 * result + (projectFilterEnabled ? 1 : 0);
        result = 31 * result + (taskFilterEnabled ? 1 : 0);
        result = 31 * result + domainFilter.hashCode();
        result = 31 * result + projectFilter.hashCode();
        result = 31 * result + taskFilter.hashCode();
        return result;
    }

    /**
     * Passes the name and all three filter texts to the matcher, including the text of filters
     * that are switched off.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), domainFilter, projectFilter, taskFilter);
    }

    /**
     * Adds the four keys that handleIntent sets to the set obtained from the superclass, modifying
     * and returning that set rather than a new one.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> usedVariables = super.getVariables();
        usedVariables.add(Variables.DOMAIN_NAME);
        usedVariables.add(Variables.PROJECT_TITLE);
        usedVariables.add(Variables.TASK_NAME);
        usedVariables.add(Variables.START);
        return usedVariables;
    }
}
