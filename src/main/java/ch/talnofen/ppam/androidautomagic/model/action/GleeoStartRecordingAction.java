/*
 * Starts a recording in an external time-tracking app from an automation flow, using a configured
 * domain, project and task plus a detail text, two extra texts and two flags. On execute, the
 * action checks the installed app version. A background task then resolves flow variables in each
 * text field and reads the app's current recording properties. Once that finishes, the action
 * either skips because the same domain, project and task are already recording, or takes a timed
 * wake lock and starts the app's recording activity through an intent. The same eight settings are
 * saved and loaded by writeXml and readXml, shown and read back by the editor-view methods, and
 * compared in equals, hashCode and matchesFilter.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.FilterEditorHelper;
import ch.talnofen.ppam.androidautomagic.util.TimeRecorderHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.FlowError;
import ch.talnofen.ppam.androidautomagiclib.util.ActionError;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every path through execute ends in flow.actionFinished, either with a null error, an
 * ActionError, or the caught exception, so the flow can move on whether the start succeeded, was
 * skipped or failed.
 */
public class GleeoStartRecordingAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(GleeoStartRecordingAction.class.getName());

    /**
     * Text settings may hold variable references, which execute resolves per run. They start as
     * empty strings, not null, so equals, hashCode and matchesFilter call methods on them
     * directly.
     */
    private String domainName = "";
    private String projectName = "";
    private String taskName = "";
    private String taskDetail = "";
    private String taskExtra1 = "";
    private String taskExtra2 = "";
    /**
     * inBackground is sent to the app as the "go.to.background" extra. turnScreenOn picks the
     * wake-lock level in onFinished, and like the editor it defaults to on.
     */
    private boolean inBackground = false;
    private boolean turnScreenOn = true;

    /**
     * Assigned in onFinished to the tracker for the most recent start request. The lock it wraps
     * is acquired with a 30-second timeout.
     */
    private WakeLockTracker wakeLock;

    @Override
    public String getDefaultName(Context context) {
        // Uses the stored, unresolved patterns, so a name built from variable references shows the
        // references rather than their values.
        return buildDefaultName(context, domainName, projectName, taskName);
    }

    private String buildDefaultName(Context context, String domainName,
            String projectName, String taskName) {
        // Passes domain, project and task to the format resource in that order. The editor calls
        // this with live text to keep the suggested name current.
        return context.getResources().getString(R.string.action_gleeo_start_recording_default_name, domainName, projectName, taskName);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context,
            final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // The service serves as the context for the version check, the notifications, the power
        // service and startActivity.
        final ActionManagerService service = executionContext.getActionManager();

        // With a version below 23, the action shows an error notification and finishes with an
        // ActionError at once, without starting any background work.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(service, 23)) {
            service.showErrorNotification(service.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    service.getString(R.string.gleeo_installation_missing_or_too_old_message),
                    flow, -2);
            flow.actionFinished(context, connection, (ActionElement) item, this, new ActionError("Gleeo Time Tracker missing or too old"),
                    executionContext);
            return;
        }

        // The resolved values are kept in fields of this task because doInBackground computes them
        // and onFinished later needs them for the comparison and the intent extras. The properties
        // map reaches onFinished only through getResult.
        new BackgroundTask2() {
            private String domain;
            private String project;
            private String task;
            private String detail;
            private String extra1;
            private String extra2;

            @Override
            public Object doInBackground() {
                return readRecordingState();
            }

            public HashMap<String, String> readRecordingState() {
                // Each field is resolved once per execution. The already-recording check and the
                // extras therefore use the same values even if flow variables change in between.
                domain = VariableResolver.formatWithFlowContext(context, domainName);
                project = VariableResolver.formatWithFlowContext(context, projectName);
                task = VariableResolver.formatWithFlowContext(context, taskName);
                detail = VariableResolver.formatWithFlowContext(context, taskDetail);
                extra1 = VariableResolver.formatWithFlowContext(context, taskExtra1);
                extra2 = VariableResolver.formatWithFlowContext(context, taskExtra2);

                // Waits through TimeRecorderHelper before querying the app. The returned map of
                // recording properties is the result that onFinished compares against.
                TimeRecorderHelper.waitForRateLimit();
                return TimeRecorderHelper.readRecordingProperties(service);
            }

            @Override
            protected void onFinished() {
                try {
                    // A null result makes requireNonNull throw into the outer catch. Example:
                    // recording "true", no recordingDomainName key, an empty configured domain,
                    // and equal project and task means a skip. An absent recordingProjectTitle
                    // makes project.equals(null) false, so the start is sent.
                    HashMap<String, String> recordingProperties = Preconditions.requireNonNull((HashMap<String, String>) getResult());

                    // nothing to do if the same domain, project and task are already being recorded
                    if (Boolean.parseBoolean(recordingProperties.get("recording"))
                            && domain.equals(Preconditions.firstNonNull(recordingProperties.get("recordingDomainName"), ""))
                            && project.equals(recordingProperties.get("recordingProjectTitle"))
                            && task.equals(recordingProperties.get("recordingTaskName"))) {

                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormatter.format(flow, GleeoStartRecordingAction.this) +
                                    " Gleeo Time Tracker is already recording project '" + project + "' and task '" + task +
                                    "'. Ignoring action.");
                        }

                        // A skip counts as success and passes no error, so the flow goes on as if
                        // the start had been sent.
                        flow.actionFinished(context, connection, (ActionElement) item, GleeoStartRecordingAction.this, null, executionContext);
                        return;
                    }

                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, LogFormatter.format(flow, GleeoStartRecordingAction.this) +
                                " Sending start recording of '" + project + "', '" + task + "' to Gleeo Time Tracker");
                    }

                    PowerManager powerManager = (PowerManager) executionContext.getActionManager().getSystemService(Context
                            .POWER_SERVICE);

                    // PARTIAL_WAKE_LOCK keeps only the CPU running. With turnScreenOn,
                    // SCREEN_DIM_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP also turns the
                    // screen on when acquired, so the app's activity can appear on a sleeping
                    // device.
                    int level = PowerManager.PARTIAL_WAKE_LOCK;
                    if (turnScreenOn) {
                        //noinspection deprecation
                        level = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                    }

                    // The wake-lock tag is "AM:" followed by the formatted flow and action
                    // description. The same description, without the prefix, is passed to the
                    // tracker.
                    WakeLockTracker wakeLock = new WakeLockTracker(service, powerManager.newWakeLock(
                            level,
                            ("AM:" + LogFormatter.format(flow, GleeoStartRecordingAction.this))),
                            LogFormatter.format(flow, GleeoStartRecordingAction.this)
                    );

                    // The timeout releases the lock after 30,000 ms even if nothing else releases
                    // it.
                    wakeLock.acquire(TimeUnit.SECONDS.toMillis(30));

                    GleeoStartRecordingAction.this.wakeLock = wakeLock;

                    // The action string, MIME type and extra keys must match what the
                    // time-tracking app accepts. Only resolved values are sent, never the raw
                    // variable patterns.
                    Intent intent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING");
                    intent.setType("application/x-androidtimerecorder");
                    intent.putExtra("domain.name", domain);
                    intent.putExtra("project.name", project);
                    intent.putExtra("task.name", task);
                    intent.putExtra("task.detail", detail);
                    intent.putExtra("task.extra1", extra1);
                    intent.putExtra("task.extra2", extra2);
                    // The extras carry domain, project, task, detail, the two extras, and the
                    // background flag as a boolean.
                    intent.putExtra("go.to.background", inBackground);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context. FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the launched screen out of
                    // the recent-apps list.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                    Intent.FLAG_FROM_BACKGROUND);

                    try {
                        // Success here means only that the activity was started. The action
                        // finishes right away and does not wait for the app to confirm that
                        // recording began.
                        service.startActivity(intent);
                        flow.actionFinished(context, connection, (ActionElement) item, GleeoStartRecordingAction.this, null, executionContext);
                    } catch (ActivityNotFoundException exception) {
                        // A missing activity is logged, then reported as a notification whose
                        // FlowError carries a view intent for the app's store page. The action
                        // then finishes with the exception as its error.
                        if (LOGGER.isLoggable(Level.SEVERE)) {
                            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, GleeoStartRecordingAction.this), exception);
                        }

                        service.showErrorNotification(service.getResources().getString(R.string.gleeo_is_missing_title),
                                service.getResources().getString(R.string.gleeo_is_missing_message), null, R.drawable.ic_stat_warn, -1, new FlowError(service.getResources().getString(R.string.gleeo_is_missing_message), new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "market://details?id=ch.talnofen.pbtm.androidtimerecorder"))));

                        flow.actionFinished(context, connection, (ActionElement) item, GleeoStartRecordingAction.this, exception, executionContext);
                    }
                } catch (Throwable t) {
                    // Catches anything else thrown in onFinished, such as a null result rejected
                    // by requireNonNull or a failure creating the wake lock. The throwable becomes
                    // the action's error.
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, GleeoStartRecordingAction.this) + " Could not start recording", t);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, GleeoStartRecordingAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean includeRuntimeData) throws IOException {
        // Elements are written in a fixed order with no namespace. Booleans are written as "true"
        // or "false", which readXml reads back with Boolean.parseBoolean. An empty string writes
        // an element with no text.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "domainName").text(domainName).endTag("", "domainName");
        serializer.startTag("", "projectName").text(projectName).endTag("", "projectName");
        serializer.startTag("", "taskName").text(taskName).endTag("", "taskName");
        serializer.startTag("", "taskDetail").text(taskDetail).endTag("", "taskDetail");
        serializer.startTag("", "taskExtra1").text(taskExtra1).endTag("", "taskExtra1");
        serializer.startTag("", "taskExtra2").text(taskExtra2).endTag("", "taskExtra2");
        serializer.startTag("", "background").text(String.valueOf(inBackground)).endTag("", "background");
        serializer.startTag("", "turnScreenOn").text(String.valueOf(turnScreenOn)).endTag("", "turnScreenOn");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element whose text comes next. It is cleared on every end tag that does not
        // close the action.
        String currentName = null;

        // Reads events until the closing "action" tag or the end of the document, so the parser is
        // left just past this action's element.
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;

                case XmlPullParser.TEXT:
                    // An element with empty content produces no TEXT event, so its field keeps its
                    // current value. An empty string written by writeXml therefore comes back as
                    // the field's default.
                    String textValue = parser.getText();
                    if (currentName != null) {
                        // Element names that match no case are ignored, so unknown elements are
                        // skipped without error.
                        if ("useDefaultName".equals(currentName)) {
                            // Boolean.parseBoolean returns true only for "true" in any letter
                            // case. Any other text, including whitespace, gives false.
                            useDefaultName = Boolean.parseBoolean(textValue);
                        } else if ("name".equals(currentName)) {
                            name = textValue;
                        } else if ("domainName".equals(currentName)) {
                            domainName = textValue;
                        } else if ("projectName".equals(currentName)) {
                            projectName = textValue;
                        } else if ("taskName".equals(currentName)) {
                            taskName = textValue;
                        } else if ("taskDetail".equals(currentName)) {
                            taskDetail = textValue;
                        } else if ("taskExtra1".equals(currentName)) {
                            taskExtra1 = textValue;
                        } else if ("taskExtra2".equals(currentName)) {
                            taskExtra2 = textValue;
                        } else if ("background".equals(currentName)) {
                            inBackground = Boolean.parseBoolean(textValue);
                        } else if ("turnScreenOn".equals(currentName)) {
                            turnScreenOn = Boolean.parseBoolean(textValue);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Reaching the enclosing action's end tag completes this action's settings.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no property
                    currentName = null;
                    break;

                // Without this case a truncated document would loop forever, because next keeps
                // returning END_DOCUMENT.
                case XmlPullParser.END_DOCUMENT:
                    return;

                default:
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup container, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated directly into the container, so every later lookup searches the
        // container for its views.
        inflater.inflate(R.layout.action_gleeo_start_recording, container);

        final LinearLayout domainLinearLayout = (LinearLayout) container.findViewById(R.id.domain_linear_layout);

        final EditText domainEdit = (EditText) container.findViewById(R.id.domain_name_edit_text);
        final Button domainButton = (Button) container.findViewById(R.id.domain_name_button);

        final EditText projectEdit = (EditText) container.findViewById(R.id.project_name_edit_text);
        final Button projectButton = (Button) container.findViewById(R.id.project_name_button);

        final EditText taskEdit = (EditText) container.findViewById(R.id.task_name_edit_text);
        final Button taskButton = (Button) container.findViewById(R.id.task_name_button);

        final EditText taskDetailEdit = (EditText) container.findViewById(R.id.task_detail_edit_text);
        final EditText taskExtra1Edit = (EditText) container.findViewById(R.id.task_extra1_edit_text);
        final EditText taskExtra2Edit = (EditText) container.findViewById(R.id.task_extra2_edit_text);
        final CheckBox gleeoInBackgroundCheckBox = (CheckBox) container.findViewById(R.id.gleeo_in_background_check_box);
        final CheckBox turnScreenOnCheckBox = (CheckBox) container.findViewById(R.id.turn_screen_on_check_box);

        // Starts unchecked. The config branch below overwrites it when an existing action is being
        // edited.
        gleeoInBackgroundCheckBox.setChecked(false);

        // An existing configuration fills every control. A new one keeps the empty texts and
        // checks the screen-on box, matching the field default of true.
        if (config instanceof GleeoStartRecordingAction) {
            GleeoStartRecordingAction gleeoStartRecordingAction = (GleeoStartRecordingAction) config;
            domainEdit.setText(String.valueOf(gleeoStartRecordingAction.domainName));
            projectEdit.setText(String.valueOf(gleeoStartRecordingAction.projectName));
            taskEdit.setText(String.valueOf(gleeoStartRecordingAction.taskName));
            taskDetailEdit.setText(String.valueOf(gleeoStartRecordingAction.taskDetail));
            taskExtra1Edit.setText(String.valueOf(gleeoStartRecordingAction.taskExtra1));
            taskExtra2Edit.setText(String.valueOf(gleeoStartRecordingAction.taskExtra2));
            gleeoInBackgroundCheckBox.setChecked(gleeoStartRecordingAction.inBackground);
            turnScreenOnCheckBox.setChecked(gleeoStartRecordingAction.turnScreenOn);
        } else {
            turnScreenOnCheckBox.setChecked(true);
        }

        // Below app version 3000 the domain row is hidden. The domain text field is still read
        // back by readEditorView. At 3000 or higher, an empty domain is given the helper's default
        // domain name.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(activity, 3000)) {
            domainLinearLayout.setVisibility(View.GONE);
        } else if ("".equals(domainEdit.getText().toString())) {
            domainEdit.setText(FilterEditorHelper.getDefaultDomainName(activity));
        }

        // The same ScriptHelper is attached to each of the six text fields whose values execute
        // resolves as variables.
        ScriptHelper.attach(activity.getApplicationContext(), domainEdit);
        ScriptHelper.attach(activity.getApplicationContext(), projectEdit);
        ScriptHelper.attach(activity.getApplicationContext(), taskEdit);
        ScriptHelper.attach(activity.getApplicationContext(), taskDetailEdit);
        ScriptHelper.attach(activity.getApplicationContext(), taskExtra1Edit);
        ScriptHelper.attach(activity.getApplicationContext(), taskExtra2Edit);

        // Shared by the domain, project and task fields. Each edit rebuilds the suggested name
        // from all three current texts.
        SimpleTextWatcher changeNameListener = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, domainEdit.getText().toString(), projectEdit.getText().toString(),
                        taskEdit.getText().toString()));
            }
        };

        domainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before version 3000 the domain button does nothing; its row is hidden in that
                // case anyway.
                if (DialogUtils.isTimeRecorderVersionAtLeast(activity, 3000)) {
                    FilterEditorHelper.showDomainPicker(activity, domainEdit, true);
                }
            }
        });

        projectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogUtils.isTimeRecorderVersionAtLeast(activity, 3000)) {
                    // Newer app versions scope the project choices to the domain typed so far.
                    // Older ones use the overload that takes a boolean instead.
                    FilterEditorHelper.showProjectPicker(activity, projectEdit, domainEdit.getText().toString());
                } else {
                    FilterEditorHelper.showProjectPicker(activity, projectEdit, true);
                }
            }
        });

        taskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogUtils.isTimeRecorderVersionAtLeast(activity, 3000)) {
                    // The task picker is scoped by domain and project on newer versions, and by
                    // project alone on older ones.
                    FilterEditorHelper.showTaskPicker(activity, taskEdit, domainEdit.getText().toString(), projectEdit.getText().toString());
                } else {
                    FilterEditorHelper.showTaskPicker(activity, taskEdit, projectEdit.getText().toString());
                }
            }
        });

        // The watchers are attached only after the fields were filled above, so filling them does
        // not fire the watcher. The next statement sets the initial name once instead.
        domainEdit.addTextChangedListener(changeNameListener);
        projectEdit.addTextChangedListener(changeNameListener);
        taskEdit.addTextChangedListener(changeNameListener);

        activity.setDefaultName(buildDefaultName(activity, domainEdit.getText().toString(),
                projectEdit.getText().toString(), taskEdit.getText().toString()));

        // This update check passes its own version argument, 27, separate from the 23 used in
        // execute and the 3000 used for the domain controls.
        DialogUtils.showUpdateRequiredDialog(activity, R.string.gleeo_time_tracker_installation_missing_action,
                R.string.gleeo_time_tracker_installation_too_old_action, 27);
    }

    @Override
    public void readEditorView(ViewGroup container) {
        // Copies all eight settings back from the editor, including the domain text even when its
        // row is hidden.
        domainName = ((EditText) container.findViewById(R.id.domain_name_edit_text)).getText().toString();
        projectName = ((EditText) container.findViewById(R.id.project_name_edit_text)).getText().toString();
        taskName = ((EditText) container.findViewById(R.id.task_name_edit_text)).getText().toString();
        taskDetail = ((EditText) container.findViewById(R.id.task_detail_edit_text)).getText().toString();
        taskExtra1 = ((EditText) container.findViewById(R.id.task_extra1_edit_text)).getText().toString();
        taskExtra2 = ((EditText) container.findViewById(R.id.task_extra2_edit_text)).getText().toString();
        inBackground = ((CheckBox) container.findViewById(R.id.gleeo_in_background_check_box)).isChecked();
        turnScreenOn = ((CheckBox) container.findViewById(R.id.turn_screen_on_check_box)).isChecked();
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        // Checks identity, then the exact class, then the base-class state, then the two flags and
        // the six strings, returning false at the first difference.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        GleeoStartRecordingAction that = (GleeoStartRecordingAction) o;

        if (inBackground != that.inBackground) {
            return false;
        }
        if (turnScreenOn != that.turnScreenOn) {
            return false;
        }
        if (!domainName.equals(that.domainName)) {
            return false;
        }
        if (!projectName.equals(that.projectName)) {
            return false;
        }
        if (!taskName.equals(that.taskName)) {
            return false;
        }
        if (!taskDetail.equals(that.taskDetail)) {
            return false;
        }
        if (!taskExtra1.equals(that.taskExtra1)) {
            return false;
        }
        return taskExtra2.equals(that.taskExtra2);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the same eight fields that equals compares, each step
        // multiplying by 31. The booleans add 1 for true and 0 for false, so equal actions always
        // get equal hashes.
        int result = super.hashCode();
        result = 31 * result + domainName.hashCode();
        result = 31 * result + projectName.hashCode();
        result = 31 * result + taskName.hashCode();
        result = 31 * result + taskDetail.hashCode();
        result = 31 * result + taskExtra1.hashCode();
        result = 31 * result + taskExtra2.hashCode();
        result = 31 * result + (inBackground ? 1 : 0);
        result = 31 * result + (turnScreenOn ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Matches on the action name and the six text settings only. The two flags take no part in
        // filtering.
        return stringMatcher.matches(getName(), domainName, projectName, taskName, taskDetail, taskExtra1, taskExtra2);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup container) {
        // The second argument is true only on API level 29 (Q) or higher, and no explicit
        // permissions are listed.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
    }
}
