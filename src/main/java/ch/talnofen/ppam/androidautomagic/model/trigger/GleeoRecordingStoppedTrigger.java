/*
 * Runs flows when a time-recorder broadcast reports that a recording has stopped, optionally
 * narrowed by domain, project and task filters. register subscribes this object as a
 * TriggerListener so that intents for the action in getActions reach handleIntent. handleIntent
 * checks the action, the enabled state and the event type, applies the filters through
 * TimeRecorderHelper, and runs flows with the recording's names and start and end times as
 * variables. The three enabled flags and three filter strings are the shared state:
 * initSettingsView fills the form from them, saveSettingsView writes the form back, writeXml and
 * readXml persist them, and buildDisplayName turns them into the default name.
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
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Trigger whose six filter fields decide which stopped recordings start its flows; the same fields
 * drive persistence, the settings form, equality and search.
 */
public class GleeoRecordingStoppedTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(GleeoRecordingStoppedTrigger.class.getName());

    /**
     * The only action this trigger listens for; handleIntent compares the intent against the same
     * literal, so the two must be changed together.
     */
    private static final String[] ACTIONS = new String[]{"ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT"};

    /**
     * All flags start false, so a newly created trigger matches every stopped recording until a
     * filter is switched on.
     */
    private boolean domainFilterEnabled;
    private boolean projectFilterEnabled;
    private boolean taskFilterEnabled;

    /**
     * Filters start empty and are only ever replaced by parser text or widget text; equals and
     * hashCode call methods on them directly, so they must not become null.
     */
    private String domainFilter = "";
    private String projectFilter = "";
    private String taskFilter = "";

    public GleeoRecordingStoppedTrigger() {
        domainFilterEnabled = false;
        projectFilterEnabled = false;
        taskFilterEnabled = false;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, domainFilterEnabled, domainFilter, projectFilterEnabled, projectFilter, taskFilterEnabled, taskFilter);
    }

    /**
     * Takes the values as parameters instead of reading the fields so the settings form can
     * preview a name from unsaved widget state. With no filter enabled it returns the plain
     * default name; otherwise each enabled filter adds " <prefix> <value>", the joined text is
     * trimmed and passed as the format argument. Example: domain off, project on with "A", task on
     * with "B" gives "<projects prefix> A <tasks prefix> B".
     */
    private String buildDisplayName(Context context,
            boolean domainFilterEnabled,
            String domainFilter,
            boolean projectFilterEnabled,
            String projectFilter,
            boolean taskFilterEnabled,
            String taskFilter) {
        if ((!domainFilterEnabled) && (!projectFilterEnabled) && (!taskFilterEnabled)) {
            return context.getResources().getString(R.string.trigger_gleeo_recording_stopped_default_name);
        } else {
            StringBuilder filterInfoBuilder = new StringBuilder();
            if (domainFilterEnabled) {
                filterInfoBuilder.append(" ").append(context.getResources().getString(R.string.domains_prefix_default_name)).append(" ").append(domainFilter);
            }
            if (projectFilterEnabled) {
                filterInfoBuilder.append(" ").append(context.getResources().getString(R.string.projects_prefix_default_name)).append(" ").append(projectFilter);
            }
            if (taskFilterEnabled) {
                // The trailing space added after the task value is removed again by the trim
                // below.
                filterInfoBuilder.append(" ").append(context.getResources().getString(R.string.tasks_prefix_default_name)).append(" ").append(taskFilter).append(" ");
            }
            String filterInfo = filterInfoBuilder.toString().trim();

            return context.getResources().getString(R.string.trigger_gleeo_recording_stopped_filtered_default_name, filterInfo);
        }
    }

    /**
     * Always reports success; from here on the service hands matching intents to handleIntent
     * until unregister removes the listener.
     */
    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Returns false for any other action and when the trigger is disabled. Once the action matches
     * and the trigger is enabled it returns true, whether or not flows actually ran: a non-stop
     * event, missing names or a failed filter all still return true.
     */
    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        String action = intent.getAction();

        if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT".equals(action)) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            Bundle extras = intent.getExtras();
            // Only events whose "event.type" extra is "stop" go further; an intent without extras
            // or with another event type ends at the return true below without running flows.
            if ((extras != null) && ("stop".equals(extras.getString("event.type")))) {
                // A missing domain is replaced by an empty string and processing continues, unlike
                // a missing project or task, which ends processing below.
                String domainName = Preconditions.firstNonNull(extras.getString("domain.name"), "");
                String projectName = extras.getString("project.name");
                String taskName = extras.getString("task.name");
                // Bundle.getLong yields 0 when the key is absent, so missing times reach the flows
                // as 0 rather than stopping them.
                long start = extras.getLong("start");
                long end = extras.getLong("end");

                // Without both a project and a task name the event cannot be filtered or reported,
                // so no flows run.
                if ((projectName == null) || (taskName == null)) {
                    return true;
                }

                // Flags are passed along with their filter strings, so TimeRecorderHelper itself
                // decides which filters apply; a disabled filter's text is still handed over.
                if (!TimeRecorderHelper.matchesDomainProjectTaskFilter(this, domainName, projectName, taskName, domainFilterEnabled, domainFilter, projectFilterEnabled, projectFilter, taskFilterEnabled, taskFilter)) {
                    return true;
                }

                // A new execution context and variable set are built for each event, layered over
                // the global variables; the keys set here are the ones getVariables declares.
                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                variables.set(Variables.DOMAIN_NAME, domainName);
                variables.set(Variables.PROJECT_TITLE, projectName);
                variables.set(Variables.TASK_NAME, taskName);
                // Times are stored as boxed Long objects, as Variables.set expects objects.
                variables.set(Variables.START, Long.valueOf(start));
                variables.set(Variables.END, Long.valueOf(end));

                executeFlows(executionContext, this, variables);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String[] getActions() {
        return ACTIONS;
    }

    /**
     * Tag names must match those readXml looks for; each filter string is stored under a
     * "...FilterList" tag next to its enabled flag.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean zipped) throws IOException {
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
     * Reads events until the closing "trigger" tag or the end of the document. Text is assigned to
     * the field named by the most recent start tag; currentTag is cleared at every end tag, so
     * whitespace between elements is ignored. Unknown tags are skipped, an empty element produces
     * no text event and leaves the field at its current value, and Boolean.parseBoolean turns
     * anything but "true" (any case) into false.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                currentTag = null;
                if ("trigger".equals(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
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
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Inflates the form into content, fills it from item when that is the same trigger type,
     * otherwise leaves all filters unchecked, and then attaches the listeners. The values are set
     * before the listeners are attached, so filling the form does not fire them; the explicit
     * setDefaultName call near the end provides the first name.
     */
    @Override
    public void initSettingsView(final TriggerActivity context, ViewGroup content, Trigger2 item) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_gleeo_recording_stopped, content);

        LinearLayout domainLinearLayout = (LinearLayout) content.findViewById(R.id.domain_linear_layout);

        final Button domainFilterButton = (Button) content.findViewById(R.id.domain_filter_button);
        final CheckBox domainFilterCheckBox = (CheckBox) content.findViewById(R.id.domain_filter_check_box);
        final EditText domainFilterEditText = (EditText) content.findViewById(R.id.domain_filter_edit_text);

        final Button projectFilterButton = (Button) content.findViewById(R.id.project_filter_button);
        final CheckBox projectFilterCheckBox = (CheckBox) content.findViewById(R.id.project_filter_check_box);
        final EditText projectFilterEditText = (EditText) content.findViewById(R.id.project_filter_edit_text);

        final Button taskFilterButton = (Button) content.findViewById(R.id.task_filter_button);
        final CheckBox taskFilterCheckBox = (CheckBox) content.findViewById(R.id.task_filter_check_box);
        final EditText taskFilterEditText = (EditText) content.findViewById(R.id.task_filter_edit_text);

        if (item instanceof GleeoRecordingStoppedTrigger) {
            GleeoRecordingStoppedTrigger gleeoRecordingStoppedTrigger = (GleeoRecordingStoppedTrigger) item;

            domainFilterCheckBox.setChecked(gleeoRecordingStoppedTrigger.domainFilterEnabled);
            domainFilterEditText.setText(String.valueOf(gleeoRecordingStoppedTrigger.domainFilter));

            projectFilterCheckBox.setChecked(gleeoRecordingStoppedTrigger.projectFilterEnabled);
            projectFilterEditText.setText(String.valueOf(gleeoRecordingStoppedTrigger.projectFilter));

            taskFilterCheckBox.setChecked(gleeoRecordingStoppedTrigger.taskFilterEnabled);
            taskFilterEditText.setText(String.valueOf(gleeoRecordingStoppedTrigger.taskFilter));
        } else {
            domainFilterCheckBox.setChecked(false);
            projectFilterCheckBox.setChecked(false);
            taskFilterCheckBox.setChecked(false);
        }

        // Only the domain row is hidden; its checkbox and text field remain in the layout, and
        // saveSettingsView still reads them.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(context, 3000)) {
            domainLinearLayout.setVisibility(View.GONE);
        }

        // Brings each text field and picker button into line with the checkbox state just loaded,
        // before any checkbox change has fired a listener.
        updateFieldsEnabled(domainFilterButton, domainFilterCheckBox, domainFilterEditText, projectFilterButton, projectFilterCheckBox, projectFilterEditText, taskFilterButton, taskFilterCheckBox, taskFilterEditText);

        domainFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker writes its choice into the text field, which triggers the name
                // watcher below.
                FilterEditorHelper.showDomainPicker(context, domainFilterEditText, false);
            }
        });

        projectFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterEditorHelper.showProjectPicker(context, projectFilterEditText, false);
            }
        });

        taskFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterEditorHelper.showTaskPicker(context, taskFilterEditText, false);
            }
        });

        // One watcher is shared by all three text fields; it rebuilds the name from the current
        // widget state rather than from the saved fields.
        SimpleTextWatcher nameBuilder = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                context.setDefaultName(buildDisplayName(context, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        };

        domainFilterEditText.addTextChangedListener(nameBuilder);
        projectFilterEditText.addTextChangedListener(nameBuilder);
        taskFilterEditText.addTextChangedListener(nameBuilder);

        // A checkbox change has to update both the editability of its row and the default name,
        // since buildDisplayName skips disabled filters.
        domainFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldsEnabled(domainFilterButton, domainFilterCheckBox, domainFilterEditText, projectFilterButton, projectFilterCheckBox, projectFilterEditText, taskFilterButton, taskFilterCheckBox, taskFilterEditText);
                context.setDefaultName(buildDisplayName(context, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        });
        projectFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldsEnabled(domainFilterButton, domainFilterCheckBox, domainFilterEditText, projectFilterButton, projectFilterCheckBox, projectFilterEditText, taskFilterButton, taskFilterCheckBox, taskFilterEditText);
                context.setDefaultName(buildDisplayName(context, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        });
        taskFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFieldsEnabled(domainFilterButton, domainFilterCheckBox, domainFilterEditText, projectFilterButton, projectFilterCheckBox, projectFilterEditText, taskFilterButton, taskFilterCheckBox, taskFilterEditText);
                context.setDefaultName(buildDisplayName(context, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));
            }
        });

        // Sets the initial default name, because no listener ran while the stored values were
        // being loaded.
        context.setDefaultName(buildDisplayName(context, domainFilterCheckBox.isChecked(), domainFilterEditText.getText().toString(), projectFilterCheckBox.isChecked(), projectFilterEditText.getText().toString(), taskFilterCheckBox.isChecked(), taskFilterEditText.getText().toString()));

        DialogUtils.showUpdateRequiredDialog(context, R.string.gleeo_time_tracker_installation_missing_action, R.string.gleeo_time_tracker_installation_too_old_action, 23);
    }

    /**
     * Each text field and picker button follows its own checkbox; unchecking a filter keeps its
     * text but prevents editing it.
     */
    private void updateFieldsEnabled(Button domainFilterButton, CheckBox domainFilterCheckBox, EditText domainFilterEditText, Button projectFilterButton, CheckBox projectFilterCheckBox, EditText projectFilterEditText, Button taskFilterButton, CheckBox taskFilterCheckBox, EditText taskFilterEditText) {
        domainFilterEditText.setEnabled(domainFilterCheckBox.isChecked());
        domainFilterButton.setEnabled(domainFilterCheckBox.isChecked());

        projectFilterEditText.setEnabled(projectFilterCheckBox.isChecked());
        projectFilterButton.setEnabled(projectFilterCheckBox.isChecked());

        taskFilterEditText.setEnabled(taskFilterCheckBox.isChecked());
        taskFilterButton.setEnabled(taskFilterCheckBox.isChecked());
    }

    /**
     * Copies widget state back into the fields; text is kept even for disabled filters, so
     * switching a filter on again restores it.
     */
    @Override
    public void saveSettingsView(ViewGroup content) {
        CheckBox domainFilterCheckBox = (CheckBox) content.findViewById(R.id.domain_filter_check_box);
        EditText domainFilterEditText = (EditText) content.findViewById(R.id.domain_filter_edit_text);

        domainFilterEnabled = domainFilterCheckBox.isChecked();
        domainFilter = domainFilterEditText.getText().toString();

        CheckBox projectFilterCheckBox = (CheckBox) content.findViewById(R.id.project_filter_check_box);
        EditText projectFilterEditText = (EditText) content.findViewById(R.id.project_filter_edit_text);

        projectFilterEnabled = projectFilterCheckBox.isChecked();
        projectFilter = projectFilterEditText.getText().toString();

        CheckBox taskFilterCheckBox = (CheckBox) content.findViewById(R.id.task_filter_check_box);
        EditText taskFilterEditText = (EditText) content.findViewById(R.id.task_filter_edit_text);

        taskFilterEnabled = taskFilterCheckBox.isChecked();
        taskFilter = taskFilterEditText.getText().toString();
    }

    /**
     * Compares the base state and all six filter fields; hashCode mixes exactly the same fields,
     * so any new field must be added to both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GleeoRecordingStoppedTrigger that = (GleeoRecordingStoppedTrigger) o;

        if (domainFilterEnabled != that.domainFilterEnabled) {
            return false;
        }

        if (projectFilterEnabled != that.projectFilterEnabled) {
            return false;
        }

        if (taskFilterEnabled != that.taskFilterEnabled) {
            return false;
        }
        if (!domainFilter.equals(that.domainFilter)) {
            return false;
        }
        if (!projectFilter.equals(that.projectFilter)) {
            return false;
        }
        return taskFilter.equals(that.taskFilter);

    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field, booleans counting as 1 or 0,
        // matching the fields compared in equals.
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
     * Searching covers the name and all three filter strings regardless of the flags, so a
     * disabled filter's text can still match.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), domainFilter, projectFilter, taskFilter);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the five keys that handleIntent sets on each run to the keys declared by the base
        // class.
        Set<SettingKey> settingKeys = super.getVariables();

        // The domain is declared as DOMAIN_NAME, the same key handleEvent stores it under.
        settingKeys.add(Variables.DOMAIN_NAME);
        settingKeys.add(Variables.PROJECT_TITLE);
        settingKeys.add(Variables.TASK_NAME);
        settingKeys.add(Variables.START);
        settingKeys.add(Variables.END);

        return settingKeys;
    }

}
