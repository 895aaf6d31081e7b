/*
 * Defines a flow action that tells the Gleeo Time Tracker app to stop its running recording,
 * either always or only when the recording's domain, project or task matches configured filters.
 * execute first checks the installed tracker version, then a BackgroundTask2 reads the current
 * recording into the flow context and resolves the filter texts against it. Its onFinished decides
 * whether to send the stop intent, and every path through it ends in flow.actionFinished. The
 * eight settings fields are shared by the editor (createEditorView fills the widgets,
 * readEditorView copies them back), XML persistence, equality, search matching and the default
 * name.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import ch.talnofen.ppam.androidautomagic.util.FilterEditorHelper;
import ch.talnofen.ppam.androidautomagic.util.TimeRecorderHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.FlowError;
import ch.talnofen.ppam.androidautomagiclib.util.ActionError;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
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

public class GleeoStopRecordingAction extends Action {

  private static final Logger LOG = Logger.getLogger(GleeoStopRecordingAction.class.getName());

  /**
   * Keeps a reference to the wake lock taken just before the stop intent is sent, so it stays
   * reachable after onFinished returns. Each send replaces the previous reference.
   */
  private WakeLockTracker wakeLock;

  /**
   * When true, the domain is not filtered: no domain extra is sent and the domain is not passed as
   * a match condition. All three all* flags start true, so a new action stops any recording.
   */
  private boolean allDomains = true;

  private boolean allProjects = true;

  private boolean allTasks = true;

  /**
   * Raw filter text, which may contain flow variables; it is resolved on each run and only used
   * while allDomains is false. It starts empty rather than null because equals and hashCode call
   * methods on it directly.
   */
  private String domainFilter = "";

  private String projectFilter = "";

  private String taskFilter = "";

  /**
   * Sent unchanged as the go.to.background extra on every stop intent.
   */
  private boolean goToBackground = false;

  /**
   * Selects the wake lock type in onFinished; it is true for new actions, matching the editor
   * default.
   */
  private boolean turnScreenOn = true;

  @Override
  public String getDefaultName(Context context) {
    return buildName(context, allDomains, domainFilter, allProjects, projectFilter, allTasks, taskFilter);
  }

  /**
   * Takes every setting as an argument instead of reading fields, so the editor can preview names
   * from unsaved widget values. Example: allDomains true, allProjects false with projectFilter
   * "Work", allTasks true gives empty domain and task parts and a project part " <prefix> Work".
   * That is trimmed to "<prefix> Work" and inserted into the filtered-name template.
   */
  private String buildName(Context context,
                           boolean allDomains,
                           String domainFilter,
                           boolean allProjects,
                           String projectFilter,
                           boolean allTasks,
                           String taskFilter) {
    if (allDomains && allProjects && allTasks) {
      return context.getResources().getString(R.string.action_gleeo_stop_recording_default_name);
    } else {
      String domains = !allDomains ? (" " + context.getResources().getString(R.string.domains_prefix_default_name) + " " + domainFilter) : "";
      String projects = !allProjects ? (" " + context.getResources().getString(R.string.projects_prefix_default_name) + " " + projectFilter) : "";
      // The task part also ends with a space; the trim below removes it together with the leading
      // space of the first part present.
      String tasks = !allTasks ? (" " + context.getResources().getString(R.string.tasks_prefix_default_name) + " " + taskFilter + " ") : "";

      String filter = (domains + projects + tasks).trim();
      return context.getResources().getString(R.string.action_gleeo_stop_recording_filtered_default_name, filter);
    }
  }

  /**
   * Only the version check runs directly here. Reading the tracker state happens in
   * doInBackground, and the match decision and the intent happen in onFinished.
   */
  @Override
  public void execute(final Flow flow,
                      final FlowContext context,
                      final FlowConnection connection,
                      final FlowItem flowItem,
                      final ExecutionContext executionContext) {
    final ActionManagerService service = executionContext.getActionManager();

    // Fails fast with an ActionError and an error notification when the tracker is missing or
    // below version 23. No background work is started in that case.
    if (!DialogUtils.isTimeRecorderVersionAtLeast(service, 23)) {
      service.showErrorNotification(
          service.getString(R.string.gleeo_installation_missing_or_too_old_title),
          service.getString(R.string.gleeo_installation_missing_or_too_old_message),
          flow,
          -2);
      flow.actionFinished(context, connection, (ActionElement) flowItem, this, new ActionError("Gleeo Time Tracker missing or too old"), executionContext);
      return;
    }

    // The resolved names below are written in buildRecordingData and read in onFinished, so
    // onFinished relies on doInBackground having completed first.
    new BackgroundTask2() {

      private String domainName;

      private String projectName;

      private String taskName;

      @Override
      public Object doInBackground() {
        return buildRecordingData();
      }

      // Order matters here. The recording properties are applied to the flow context before the
      // three filters are formatted, so variables set from the current recording are already in
      // the context when the filter texts are resolved.
      public HashMap<String, String> buildRecordingData() {
        TimeRecorderHelper.waitForRateLimit();
        HashMap<String, String> recordingProperties = TimeRecorderHelper.readRecordingProperties(service);
        TimeRecorderHelper.applyRecordingToFlow(recordingProperties, context);
        domainName = VariableResolver.formatWithFlowContext(context, domainFilter);
        projectName = VariableResolver.formatWithFlowContext(context, projectFilter);
        taskName = VariableResolver.formatWithFlowContext(context, taskFilter);
        return recordingProperties;
      }

      @Override
      protected void onFinished() {
        try {
          //noinspection unchecked
          HashMap<String, String> recordingProperties = (HashMap<String, String>) getResult();
          // Each filter is passed only when its all* flag is false. A mismatch, which the log
          // describes as not recording, finishes the action without error and sends nothing.
          if (!TimeRecorderHelper.matchesRecordingFilter(flow, GleeoStopRecordingAction.this, recordingProperties, !allDomains, domainName, !allProjects, projectName, !allTasks, taskName)) {

            if (LOG.isLoggable(Level.INFO)) {
              LOG.log(Level.INFO, LogFormatter.format(flow, GleeoStopRecordingAction.this) + " Gleeo Time Tracker is not recording. Ignoring action.");
            }

            // A null error reports success to the flow, so a skipped stop does not fail the flow.
            flow.actionFinished(context, connection, (ActionElement) flowItem, GleeoStopRecordingAction.this, null, executionContext);
          } else {
            if (LOG.isLoggable(Level.INFO)) {
              LOG.log(Level.INFO, LogFormatter.format(flow, GleeoStopRecordingAction.this) + " Sending stop recording to Gleeo Time Tracker. Domains: " + domainName + ", Projects: " + projectName + ", Tasks: " + taskName);
            }

            PowerManager powerManager = (PowerManager) executionContext.getActionManager().getSystemService(Context.POWER_SERVICE);
            int flags;
            // With turnScreenOn, a dim-screen lock that also wakes the device is used; otherwise a
            // partial lock that keeps only the CPU running.
            if (turnScreenOn) {
              //noinspection deprecation
              flags = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            } else {
              flags = PowerManager.PARTIAL_WAKE_LOCK;
            }
            WakeLockTracker wl = new WakeLockTracker(service, powerManager.newWakeLock(flags, "AM:" + LogFormatter.format(flow, GleeoStopRecordingAction.this)), LogFormatter.format(flow, GleeoStopRecordingAction.this));
            // Requests the lock for 30 * 1000 = 30000 ms.
            wl.acquire(30 * 1000L);

            wakeLock = wl;

            // Implicit intent matched by action plus MIME type. Name extras are added only for
            // filtered dimensions, so the tracker receives no name for an unfiltered one.
            Intent intent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.STOP_RECORDING");
            intent.setType("application/x-androidtimerecorder");
            if (!allDomains) {
              intent.putExtra("domain.name", domainName);
            }
            if (!allProjects) {
              intent.putExtra("project.name", projectName);
            }
            if (!allTasks) {
              intent.putExtra("task.name", taskName);
            }
            intent.putExtra("go.to.background", goToBackground);
            // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the service
            // rather than on an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);
            try {
              service.startActivity(intent);

              flow.actionFinished(context, connection, (ActionElement) flowItem, GleeoStopRecordingAction.this, null, executionContext);
            } catch (ActivityNotFoundException e) {
              if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, LogFormatter.format(flow, GleeoStopRecordingAction.this), e);
              }

              Resources resources = service.getResources();
              service.showErrorNotification(resources.getString(R.string.gleeo_is_missing_title),
                  resources.getString(R.string.gleeo_is_missing_message), null, R.drawable.ic_stat_warn, -1, new FlowError(resources.getString(R.string.gleeo_is_missing_message), new Intent(
                      Intent.ACTION_VIEW,
                      Uri.parse("market://details?id=ch.talnofen.pbtm.androidtimerecorder"))));

              flow.actionFinished(context, connection, (ActionElement) flowItem, GleeoStopRecordingAction.this, e, executionContext);
            }
          }
        } catch (Throwable e) {
          if (LOG.isLoggable(Level.SEVERE)) {
            LOG.log(Level.SEVERE, LogFormatter.format(flow, GleeoStopRecordingAction.this) + " Could not stop recording", e);
          }

          flow.actionFinished(context, connection, (ActionElement) flowItem, GleeoStopRecordingAction.this, e, executionContext);
        }
      }
    }.start();
  }

  /**
   * Writes each setting as a child element with its value as text. The tag names, including the
   * *FilterList names used for the filters, must stay identical to those readXml checks.
   */
  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean clipboardExport) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "allDomains").text(String.valueOf(allDomains)).endTag("", "allDomains");
    serializer.startTag("", "domainFilterList").text(domainFilter).endTag("", "domainFilterList");
    serializer.startTag("", "allProjects").text(String.valueOf(allProjects)).endTag("", "allProjects");
    serializer.startTag("", "projectFilterList").text(projectFilter).endTag("", "projectFilterList");
    serializer.startTag("", "allTasks").text(String.valueOf(allTasks)).endTag("", "allTasks");
    serializer.startTag("", "taskFilterList").text(taskFilter).endTag("", "taskFilterList");
    serializer.startTag("", "background").text(String.valueOf(goToBackground)).endTag("", "background");
    serializer.startTag("", "turnScreenOn").text(String.valueOf(turnScreenOn)).endTag("", "turnScreenOn");
  }

  /**
   * Remembers the most recent start tag in text and assigns the next TEXT event to the matching
   * field; reading stops at the closing action tag or at the end of the document. Example:
   * <allTasks>false</allTasks> yields START_TAG allTasks, TEXT "false" (so allTasks = false), then
   * END_TAG, which clears text. Unknown tags are ignored. A missing or empty element produces no
   * TEXT event, so that field keeps its current value.
   */
  @Override
  public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    String text = null;
    while (true) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.START_TAG:
          text = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("action".equals(parser.getName())) {
            return;
          } else {
            // forget the closed tag so text following it is not taken as its value
            text = null;
            break;
          }
        case XmlPullParser.TEXT:
          String tagText = parser.getText();
          if (text != null) {
            if ("useDefaultName".equals(text)) {
              // Boolean.parseBoolean yields true only for "true" in any letter case; any other
              // text becomes false.
              useDefaultName = Boolean.parseBoolean(tagText);
            } else if ("name".equals(text)) {
              name = tagText;
            } else if ("allDomains".equals(text)) {
              allDomains = Boolean.parseBoolean(tagText);
            } else if ("domainFilterList".equals(text)) {
              domainFilter = tagText;
            } else if ("allProjects".equals(text)) {
              allProjects = Boolean.parseBoolean(tagText);
            } else if ("projectFilterList".equals(text)) {
              projectFilter = tagText;
            } else if ("allTasks".equals(text)) {
              allTasks = Boolean.parseBoolean(tagText);
            } else if ("taskFilterList".equals(text)) {
              taskFilter = tagText;
            } else if ("background".equals(text)) {
              goToBackground = Boolean.parseBoolean(tagText);
            } else if ("turnScreenOn".equals(text)) {
              turnScreenOn = Boolean.parseBoolean(tagText);
            }
          }
          break;
        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }

  /**
   * Inflates the layout into parent, then fills the widgets from actionItem when it is a
   * GleeoStopRecordingAction, or from defaults otherwise. Listeners keep the enabled states and
   * the previewed default name in step with the widgets.
   */
  @Override
  public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig actionItem) {
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    inflater.inflate(R.layout.action_gleeo_stop_recording, parent);

    LinearLayout domainLinearLayout = (LinearLayout) parent.findViewById(R.id.domain_linear_layout);

    final Button domainSelectionButton = (Button) parent.findViewById(R.id.domain_selection_button);
    final Button projectSelectionButton = (Button) parent.findViewById(R.id.project_selection_button);
    final Button taskSelectionButton = (Button) parent.findViewById(R.id.task_selection_button);
    final CheckBox allDomainsCheckBox = (CheckBox) parent.findViewById(R.id.stop_all_domains_check_box);
    final EditText domainEditText = (EditText) parent.findViewById(R.id.domain_filter_edit_text);
    final CheckBox allProjectsCheckBox = (CheckBox) parent.findViewById(R.id.stop_all_projects_check_box);
    final EditText projectEditText = (EditText) parent.findViewById(R.id.project_filter_edit_text);
    final CheckBox allTasksCheckBox = (CheckBox) parent.findViewById(R.id.stop_all_tasks_check_box);
    final EditText taskEditText = (EditText) parent.findViewById(R.id.task_filter_edit_text);
    final CheckBox backgroundCheckBox = (CheckBox) parent.findViewById(R.id.gleeo_in_background_check_box);
    final CheckBox turnScreenOnCheckBox = (CheckBox) parent.findViewById(R.id.turn_screen_on_check_box);

    // Defaults for a new action; they are overwritten below when an existing action is edited.
    allDomainsCheckBox.setChecked(true);
    allProjectsCheckBox.setChecked(true);
    allTasksCheckBox.setChecked(true);
    backgroundCheckBox.setChecked(false);

    if (actionItem instanceof GleeoStopRecordingAction) {
      GleeoStopRecordingAction action = (GleeoStopRecordingAction) actionItem;
      allDomainsCheckBox.setChecked(action.allDomains);
      domainEditText.setText(String.valueOf(action.domainFilter));
      allProjectsCheckBox.setChecked(action.allProjects);
      projectEditText.setText(String.valueOf(action.projectFilter));
      allTasksCheckBox.setChecked(action.allTasks);
      taskEditText.setText(String.valueOf(action.taskFilter));
      backgroundCheckBox.setChecked(action.goToBackground);
      turnScreenOnCheckBox.setChecked(action.turnScreenOn);
    } else {
      turnScreenOnCheckBox.setChecked(true);
    }

    // Hides the domain row when the tracker is missing or below version 3000.
    if (!DialogUtils.isTimeRecorderVersionAtLeast(activity, 3000)) {
      domainLinearLayout.setVisibility(View.GONE);
    }

    // Applied once up front, because the checkbox listeners only fire on later changes.
    updateFieldStates(allDomainsCheckBox, domainEditText, domainSelectionButton, allProjectsCheckBox, projectEditText, projectSelectionButton, allTasksCheckBox, taskEditText, taskSelectionButton);

    domainSelectionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FilterEditorHelper.showDomainPicker(activity, domainEditText, false);
      }
    });
    projectSelectionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FilterEditorHelper.showProjectPicker(activity, projectEditText, false);
      }
    });
    taskSelectionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FilterEditorHelper.showTaskPicker(activity, taskEditText, false);
      }
    });

    // Recomputes the name from the current widget values, not from the fields, because the fields
    // change only when readEditorView runs.
    SimpleTextWatcher nameTextWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(buildName(activity,
            allDomainsCheckBox.isChecked(), domainEditText.getText().toString(),
            allProjectsCheckBox.isChecked(), projectEditText.getText().toString(),
            allTasksCheckBox.isChecked(), taskEditText.getText().toString()));
      }
    };
    domainEditText.addTextChangedListener(nameTextWatcher);
    projectEditText.addTextChangedListener(nameTextWatcher);
    taskEditText.addTextChangedListener(nameTextWatcher);

    // A checkbox change affects both which inputs are editable and the name, so it updates both.
    CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateFieldStates(allDomainsCheckBox, domainEditText, domainSelectionButton, allProjectsCheckBox, projectEditText, projectSelectionButton, allTasksCheckBox, taskEditText, taskSelectionButton);
        activity.setDefaultName(buildName(activity,
            allDomainsCheckBox.isChecked(), domainEditText.getText().toString(),
            allProjectsCheckBox.isChecked(), projectEditText.getText().toString(),
            allTasksCheckBox.isChecked(), taskEditText.getText().toString()));
      }
    };
    allDomainsCheckBox.setOnCheckedChangeListener(checkBoxListener);
    allProjectsCheckBox.setOnCheckedChangeListener(checkBoxListener);
    allTasksCheckBox.setOnCheckedChangeListener(checkBoxListener);

    // Sets the initial name for the loaded state, since no watcher has fired yet.
    activity.setDefaultName(buildName(activity,
        allDomainsCheckBox.isChecked(), domainEditText.getText().toString(),
        allProjectsCheckBox.isChecked(), projectEditText.getText().toString(),
        allTasksCheckBox.isChecked(), taskEditText.getText().toString()));

    // Passes 27 as the version threshold for the update-required dialog.
    DialogUtils.showUpdateRequiredDialog(activity,
        R.string.gleeo_time_tracker_installation_missing_action,
        R.string.gleeo_time_tracker_installation_too_old_action,
        27);
  }

  /**
   * Each filter text box and its picker button are enabled only while the matching all* checkbox
   * is unchecked.
   */
  private void updateFieldStates(CheckBox allDomainsCheckBox, EditText domainEditText, Button domainSelectionButton, CheckBox allProjectsCheckBox, EditText projectEditText, Button projectSelectionButton, CheckBox allTasksCheckBox, EditText taskEditText, Button taskSelectionButton) {
    domainEditText.setEnabled(!allDomainsCheckBox.isChecked());
    domainSelectionButton.setEnabled(!allDomainsCheckBox.isChecked());
    projectEditText.setEnabled(!allProjectsCheckBox.isChecked());
    projectSelectionButton.setEnabled(!allProjectsCheckBox.isChecked());
    taskEditText.setEnabled(!allTasksCheckBox.isChecked());
    taskSelectionButton.setEnabled(!allTasksCheckBox.isChecked());
  }

  /**
   * Looks widgets up by id, so parent must be the view createEditorView inflated into. All eight
   * settings are overwritten, including filter texts whose all* box is checked.
   */
  @Override
  public void readEditorView(ViewGroup parent) {
    final CheckBox allDomainsCheckBox = (CheckBox) parent.findViewById(R.id.stop_all_domains_check_box);
    final EditText domainEditText = (EditText) parent.findViewById(R.id.domain_filter_edit_text);
    final CheckBox allProjectsCheckBox = (CheckBox) parent.findViewById(R.id.stop_all_projects_check_box);
    final EditText projectEditText = (EditText) parent.findViewById(R.id.project_filter_edit_text);
    final CheckBox allTasksCheckBox = (CheckBox) parent.findViewById(R.id.stop_all_tasks_check_box);
    final EditText taskEditText = (EditText) parent.findViewById(R.id.task_filter_edit_text);
    final CheckBox backgroundCheckBox = (CheckBox) parent.findViewById(R.id.gleeo_in_background_check_box);
    final CheckBox turnScreenOnCheckBox = (CheckBox) parent.findViewById(R.id.turn_screen_on_check_box);

    allDomains = allDomainsCheckBox.isChecked();
    domainFilter = domainEditText.getText().toString();
    allProjects = allProjectsCheckBox.isChecked();
    projectFilter = projectEditText.getText().toString();
    allTasks = allTasksCheckBox.isChecked();
    taskFilter = taskEditText.getText().toString();
    goToBackground = backgroundCheckBox.isChecked();
    turnScreenOn = turnScreenOnCheckBox.isChecked();
  }

  /**
   * Compares the base state and all eight settings; the runtime wakeLock is not part of equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    GleeoStopRecordingAction that = (GleeoStopRecordingAction) o;

    if (allDomains != that.allDomains) return false;
    if (allProjects != that.allProjects) return false;
    if (allTasks != that.allTasks) return false;
    if (goToBackground != that.goToBackground) return false;
    if (turnScreenOn != that.turnScreenOn) return false;
    if (!domainFilter.equals(that.domainFilter)) return false;
    if (!projectFilter.equals(that.projectFilter)) return false;
    return taskFilter.equals(that.taskFilter);
  }

  /**
   * Combines the same fields as equals in the usual 31-multiplier pattern, keeping equal actions
   * on equal hashes.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (allDomains ? 1 : 0);
    result = 31 * result + (allProjects ? 1 : 0);
    result = 31 * result + (allTasks ? 1 : 0);
    result = 31 * result + domainFilter.hashCode();
    result = 31 * result + projectFilter.hashCode();
    result = 31 * result + taskFilter.hashCode();
    result = 31 * result + (goToBackground ? 1 : 0);
    result = 31 * result + (turnScreenOn ? 1 : 0);
    return result;
  }

  /**
   * Lets a search hit this action by its name or any of its three filter texts.
   */
  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), domainFilter, projectFilter, taskFilter);
  }

  /**
   * Adds the recording variables to the set returned by the superclass, matching the recording
   * data execute applies to the flow context. This relies on the superclass returning a mutable
   * set.
   */
  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> capabilities = super.getVariables();
    capabilities.add(Variables.RECORDING_DOMAIN_NAME);
    capabilities.add(Variables.RECORDING_PROJECT_TITLE);
    capabilities.add(Variables.RECORDING_TASK_NAME);
    capabilities.add(Variables.RECORDING_START);
    capabilities.add(Variables.RECORDING);
    return capabilities;
  }

  /**
   * The second argument is true only on Android 10 (Q) and later; no named permissions are
   * required.
   */
  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
    return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
  }
}
