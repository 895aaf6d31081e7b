/*
 * Builds and runs a flow action that asks an external time-recorder app to create one time entry,
 * by starting an Intent with a custom action, a custom MIME type and the entry fields as extras.
 * execute first checks the installed app version, then resolves the configured texts against the
 * flow context in a BackgroundTask2, and in onFinished reads the start and end variables, takes a
 * wake lock and starts the activity; each outcome is reported through flow.actionFinished.
 * writeXml and readXml store the settings as child elements, createEditorView and readEditorView
 * move them between the fields and the editor form, and equals, hashCode and matchesFilter work
 * over those same settings.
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
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.DialogUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FilterEditorHelper;
import ch.talnofen.ppam.androidautomagic.util.TimeRecorderHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.FlowError;
import ch.talnofen.ppam.androidautomagiclib.util.ActionError;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GleeoCreateEntryAction extends Action {

	private static final Logger logger = Logger.getLogger(GleeoCreateEntryAction.class.getName());

	/**
	 * The eight string settings hold configured text, not final values: execute runs each one,
	 * including the two variable names, through VariableResolver.formatWithFlowContext before use.
	 * They start as "" so equals, hashCode and writeXml can use them without null checks.
	 */
	private String domainName = "";
	private String projectName = "";
	private String taskName = "";
	private String taskDetail = "";
	private String taskExtra1 = "";
	private String taskExtra2 = "";
	private String startVariable = "";
	private String endVariable = "";
	/**
	 * Sent to the app as the go.to.background extra and stored under the XML tag background, not
	 * under the field name.
	 */
	private boolean goToBackground = false;
	/**
	 * Chooses the wake lock type in execute: a screen-waking lock when true, a CPU-only partial
	 * lock when false. New actions default to true, matching the checked box the editor shows for
	 * them.
	 */
	private boolean turnScreenOn = true;

    /**
     * Holds the wake lock taken by the most recent successful pass through onFinished, replaced on
     * each run.
     */
    private WakeLockTracker wakeLockHolder;

	@Override
	public String getDefaultName(Context context) {
		return formatDefaultName(context, domainName, projectName, taskName, startVariable, endVariable);
	}

	/**
	 * Shared by getDefaultName and the editor, so the stored default name and the live preview
	 * come from the same string resource with the same five arguments in the same order.
	 */
	private String formatDefaultName(Context context, String domainName, String projectName, String taskName, String startVariable, String endVariable) {
		return context.getResources().getString(R.string.action_gleeo_create_entry_default_name, domainName, projectName, taskName, startVariable, endVariable);
	}

	@Override
	public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext context) {
        final ActionManagerService service = context.getActionManager();

        // A version below 32 ends the action at once with an ActionError after a notification, so
        // no background task is started and no variables are read.
        if (!DialogUtils.isTimeRecorderVersionAtLeast(service, 32)) {
            service.showNotification(
                    service.getString(R.string.gleeo_installation_missing_or_too_old_title),
                    service.getString(R.string.gleeo_installation_missing_or_too_old_message),
                    flow,
                    -2
            );
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionError("Gleeo Time Tracker missing or too old"), context);
            return;
        }

		// The anonymous fields below carry the resolved texts from doInBackground to onFinished,
		// which reads them only after the background step has set them.
		new BackgroundTask2<Void>() {
			private String resolvedDomainName;
			private String resolvedProjectName;
			private String resolvedTaskName;
			private String resolvedTaskDetail;
			private String resolvedTaskExtra1;
			private String resolvedTaskExtra2;
			private String resolvedStartVariable;
			private String resolvedEndVariable;

			@Override
			public Void doInBackground() {
				resolvedDomainName = VariableResolver.formatWithFlowContext(flowContext, domainName);
				resolvedProjectName = VariableResolver.formatWithFlowContext(flowContext, projectName);
				resolvedTaskName = VariableResolver.formatWithFlowContext(flowContext, taskName);
				resolvedTaskDetail = VariableResolver.formatWithFlowContext(flowContext, taskDetail);
				resolvedTaskExtra1 = VariableResolver.formatWithFlowContext(flowContext, taskExtra1);
				resolvedTaskExtra2 = VariableResolver.formatWithFlowContext(flowContext, taskExtra2);
				// The start and end variable names are resolved too, so a configured name may
				// itself contain expressions; the resolved name is then used as the key for the
				// variable lookup in onFinished.
				resolvedStartVariable = VariableResolver.formatWithFlowContext(flowContext, startVariable);
				resolvedEndVariable = VariableResolver.formatWithFlowContext(flowContext, endVariable);

				TimeRecorderHelper.waitForRateLimit();

				return null;
			}

			@Override
			protected void onFinished() {
				try {
					// Called before any resolved field is used; anything it throws goes to the
					// Throwable catch at the end, which logs it and finishes the action with that
					// throwable as the error.
					getResult();

					// Both values must be Long. A missing variable gives a non-Long value and
					// fails the instanceof test, as does a text such as "10:00", so either case
					// ends the action with an ActionException and an INFO log line; start is
					// checked before end.
					final Object start = flowContext.getVariables().get(resolvedStartVariable);
					final Object end = flowContext.getVariables().get(resolvedEndVariable);

					if (!(start instanceof Long)) {
						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, LogFormatter.format(flow, GleeoCreateEntryAction.this) + " Variable " + resolvedStartVariable + " for start must contain a date but contains " + start);
						}
						flow.actionFinished(flowContext, connection, (ActionElement) item, GleeoCreateEntryAction.this, new ActionException(service.getString(R.string.could_not_create_gleeo_entry)), context);
					} else if (!(end instanceof Long)) {
						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, LogFormatter.format(flow, GleeoCreateEntryAction.this) + " Variable " + resolvedEndVariable + " for end must contain a date but contains " + end);
						}
						flow.actionFinished(flowContext, connection, (ActionElement) item, GleeoCreateEntryAction.this, new ActionException(service.getString(R.string.could_not_create_gleeo_entry)), context);
					} else {

						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, LogFormatter.format(flow, GleeoCreateEntryAction.this) + " Sending create entry of '" + resolvedProjectName + "', '" + resolvedTaskName + "' " + LogFormatter.formatTime((Long) start) + "-"
									+ LogFormatter.formatTime((Long) end) + "to Gleeo Time Tracker");
						}

						// The wake lock is taken before startActivity and held for at most 30000
						// ms (30 s) by the acquire timeout, whichever lock type was chosen.
						final PowerManager powerManager = (PowerManager) context.getActionManager().getSystemService(Context.POWER_SERVICE);
						// Example: with turnScreenOn true the level is SCREEN_DIM_WAKE_LOCK with
						// ACQUIRE_CAUSES_WAKEUP, which switches the screen on as the lock is
						// taken; with false it is PARTIAL_WAKE_LOCK, which keeps the CPU running
						// without touching the screen.
						final int wakeLockLevel = turnScreenOn
								? PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
								: PowerManager.PARTIAL_WAKE_LOCK;
						final WakeLockTracker wakeLock = new WakeLockTracker(service, powerManager.newWakeLock(wakeLockLevel, "AM:" + LogFormatter.format(flow, GleeoCreateEntryAction.this)),
								LogFormatter.format(flow, GleeoCreateEntryAction.this));
						wakeLock.acquire(30000);

						wakeLockHolder = wakeLock;

						// The receiving app is found by this action string together with the MIME
						// type set below; all extras use the key names that app reads, so renaming
						// a key changes what it receives.
						Intent intent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.CREATE_ENTRY");
						intent.setType("application/x-androidtimerecorder");
						intent.putExtra("domain.name", resolvedDomainName);
						intent.putExtra("project.name", resolvedProjectName);
						intent.putExtra("task.name", resolvedTaskName);
						intent.putExtra("task.detail", resolvedTaskDetail);
						intent.putExtra("task.extra1", resolvedTaskExtra1);
						intent.putExtra("task.extra2", resolvedTaskExtra2);
						// start and end are passed as the Long values read from the variables,
						// after the instanceof checks above.
						intent.putExtra("start", (Long) start);
                        intent.putExtra("end", (Long) end);
						intent.putExtra("go.to.background", goToBackground);
						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
						// the service context rather than from an Activity; EXCLUDE_FROM_RECENTS
						// keeps the started screen out of the recent-tasks list.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);

                        try {
                            service.startActivity(intent);
                            flow.actionFinished(flowContext, connection, (ActionElement) item, GleeoCreateEntryAction.this, null, context);
                        } catch (ActivityNotFoundException exception) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, LogFormatter.format(flow, GleeoCreateEntryAction.this), exception);
                            }
                            service.showErrorNotification(service.getResources().getString(R.string.gleeo_is_missing_title), service.getResources().getString(R.string.gleeo_is_missing_message), null, R.drawable.ic_stat_warn, -1, new FlowError(service.getResources().getString(R.string.gleeo_is_missing_message), new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.talnofen.pbtm.androidtimerecorder"))));
                            flow.actionFinished(flowContext, connection, (ActionElement) item, GleeoCreateEntryAction.this, exception, context);
                        }
                    }
				} catch (Throwable t) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, LogFormatter.format(flow, GleeoCreateEntryAction.this) + " Could not start recording", t);
					}
					flow.actionFinished(flowContext, connection, (ActionElement) item, GleeoCreateEntryAction.this, t, context);
				}
			}
		}.start();
	}
	
	@Override
	public void writeXml(ActionManagerService actionManger, XmlSerializer serializer, boolean asFragment) throws IOException {
		// Only the action's own settings are written as child elements; the enclosing action
		// element is not written here, and readXml stops at its closing tag. Tag names must stay
		// in step with the checks in readXml.
		serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
		serializer.startTag("", "name").text(name).endTag("", "name");
		serializer.startTag("", "domainName").text(domainName).endTag("", "domainName");
        serializer.startTag("", "projectName").text(projectName).endTag("", "projectName");
        serializer.startTag("", "taskName").text(taskName).endTag("", "taskName");
        serializer.startTag("", "taskDetail").text(taskDetail).endTag("", "taskDetail");
        serializer.startTag("", "taskExtra1").text(taskExtra1).endTag("", "taskExtra1");
		serializer.startTag("", "taskExtra2").text(taskExtra2).endTag("", "taskExtra2");
		serializer.startTag("", "startVariable").text(startVariable).endTag("", "startVariable");
		serializer.startTag("", "endVariable").text(endVariable).endTag("", "endVariable");
		serializer.startTag("", "background").text(String.valueOf(goToBackground)).endTag("", "background");
		serializer.startTag("", "turnScreenOn").text(String.valueOf(turnScreenOn)).endTag("", "turnScreenOn");
	}

	@Override
	public void readXml(ActionManagerService actionManger, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
		// Remembers the most recent start tag so the following text event can be assigned to the
		// matching field.
		String lastTag = null;

		while (true) {

			// Reads until the closing action tag or the end of the document. An element without
			// text produces no TEXT event, so its field keeps its current value, which is "" for a
			// new action.
			int type = parser.next();

			switch (type) {
			case XmlPullParser.START_TAG: {
				lastTag = parser.getName();
				break;
			}
			case XmlPullParser.END_TAG: {
				if ("action".equals(parser.getName())) {
					return;
				}
				// text after a closing tag belongs to no element
				lastTag = null;
				break;
			}
			case XmlPullParser.TEXT: {
				String text = parser.getText();

				// Unknown tag names fall through every branch and are ignored, so extra elements
				// in an import do not fail the read.
				if (lastTag != null) {
					if ("useDefaultName".equals(lastTag)) {
						useDefaultName = Boolean.parseBoolean(text);
					} else if ("name".equals(lastTag)) {
						name = text;
					} else if ("domainName".equals(lastTag)) {
						domainName = text;
                    } else if ("projectName".equals(lastTag)) {
						projectName = text;
					} else if ("taskName".equals(lastTag)) {
						taskName = text;
					} else if ("taskDetail".equals(lastTag)) {
						taskDetail = text;
					} else if ("taskExtra1".equals(lastTag)) {
						taskExtra1 = text;
					} else if ("taskExtra2".equals(lastTag)) {
						taskExtra2 = text;
					} else if ("startVariable".equals(lastTag)) {
						startVariable = text;
					} else if ("endVariable".equals(lastTag)) {
						endVariable = text;
					} else if ("background".equals(lastTag)) {
						// Boolean.parseBoolean yields true only for "true" in any letter case; any
						// other text, such as "yes", gives false.
						goToBackground = Boolean.parseBoolean(text);
					} else if ("turnScreenOn".equals(lastTag)) {
						turnScreenOn = Boolean.parseBoolean(text);
					}
				}

				break;
			}
			case XmlPullParser.END_DOCUMENT: {
				return;
			}
			}

		}
	}
	
	@Override
	public void createEditorView(final ActionActivity actionActivity, ViewGroup outerLayout, ActionConfig actionConfig) {
		LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.action_gleeo_create_entry, outerLayout);

		final LinearLayout domainLayout = ((LinearLayout) outerLayout.findViewById(R.id.domain_linear_layout));
		final EditText domainNameEditText = ((EditText) outerLayout.findViewById(R.id.domain_name_edit_text));
		final Button domainNameButton = ((Button) outerLayout.findViewById(R.id.domain_name_button));
		final Button projectNameButton = ((Button) outerLayout.findViewById(R.id.project_name_button));
		final Button taskNameButton = ((Button) outerLayout.findViewById(R.id.task_name_button));
		final EditText projectNameEditText = ((EditText) outerLayout.findViewById(R.id.project_name_edit_text));
		final EditText taskNameEditText = ((EditText) outerLayout.findViewById(R.id.task_name_edit_text));
		final EditText taskDetailEditText = ((EditText) outerLayout.findViewById(R.id.task_detail_edit_text));
		final EditText taskExtra1EditText = ((EditText) outerLayout.findViewById(R.id.task_extra1_edit_text));
		final EditText taskExtra2EditText = ((EditText) outerLayout.findViewById(R.id.task_extra2_edit_text));
		final EditText startVariableEditText = ((EditText) outerLayout.findViewById(R.id.start_variable_edit_text));
		final EditText endVariableEditText = ((EditText) outerLayout.findViewById(R.id.end_variable_edit_text));
        final CheckBox backgroundCheckBox = ((CheckBox) outerLayout.findViewById(R.id.gleeo_in_background_check_box));
        final CheckBox turnScreenOnCheckBox = ((CheckBox) outerLayout.findViewById(R.id.turn_screen_on_check_box));

        // Cleared first so a new action, which has no config to copy, shows the box unchecked.
        backgroundCheckBox.setChecked(false);

		// When an existing action of this type is being edited its settings are copied into the
		// form; otherwise the variable fields are prefilled with the keys of Variables.START and
		// Variables.END and the screen option is checked.
		if (actionConfig instanceof GleeoCreateEntryAction) {
			final GleeoCreateEntryAction config = (GleeoCreateEntryAction) actionConfig;
            domainNameEditText.setText(String.valueOf(config.domainName));
            projectNameEditText.setText(String.valueOf(config.projectName));
            taskNameEditText.setText(String.valueOf(config.taskName));
            taskDetailEditText.setText(String.valueOf(config.taskDetail));
			taskExtra1EditText.setText(String.valueOf(config.taskExtra1));
			taskExtra2EditText.setText(String.valueOf(config.taskExtra2));
			backgroundCheckBox.setChecked(config.goToBackground);
			startVariableEditText.setText(config.startVariable);
			endVariableEditText.setText(config.endVariable);
			turnScreenOnCheckBox.setChecked(config.turnScreenOn);
		} else {
			startVariableEditText.setText(Variables.START.getKey());
			endVariableEditText.setText(Variables.END.getKey());
			turnScreenOnCheckBox.setChecked(true);
		}

		// The same version check with threshold 3000 decides three things: whether the domain row
		// is shown, whether an empty domain gets a default, and which picker variants the buttons
		// below open.
		if (!DialogUtils.isTimeRecorderVersionAtLeast(actionActivity, 3000)) {
			domainLayout.setVisibility(View.GONE);
		} else {
		    // Fills in a default domain only when the field is empty, so a domain that was stored
		    // or typed is never overwritten.
		    if ("".equals(domainNameEditText.getText().toString())) {
				domainNameEditText.setText(FilterEditorHelper.getDefaultDomainName(actionActivity));
            }
		}

		ScriptHelper.attach(actionActivity.getApplicationContext(), domainNameEditText);
		ScriptHelper.attach(actionActivity.getApplicationContext(), projectNameEditText);
		ScriptHelper.attach(actionActivity.getApplicationContext(), taskNameEditText);
		ScriptHelper.attach(actionActivity.getApplicationContext(), taskDetailEditText);
		ScriptHelper.attach(actionActivity.getApplicationContext(), taskExtra1EditText);
		ScriptHelper.attach(actionActivity.getApplicationContext(), taskExtra2EditText);
		ScriptHelper.attach(actionActivity.getApplicationContext(), startVariableEditText);
		ScriptHelper.attach(actionActivity.getApplicationContext(), endVariableEditText);

		// One watcher is shared by the five fields that feed the default name, so a change in any
		// of them rebuilds the preview from all five current values.
		SimpleTextWatcher defaultNameTextWatcher = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				actionActivity.setDefaultName(formatDefaultName(actionActivity, domainNameEditText.getText().toString(), projectNameEditText.getText().toString(), taskNameEditText.getText().toString(),
						EditTextValidator.validateVariableName(startVariableEditText, true), EditTextValidator.validateVariableName(endVariableEditText, true)));
			}
		};

		domainNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Below the threshold the domain row is hidden, so this check only guards against
				// clicks that still reach the button.
				if (DialogUtils.isTimeRecorderVersionAtLeast(actionActivity, 3000)) {
					FilterEditorHelper.showDomainPicker(actionActivity, domainNameEditText, true);
				}
			}
		});

		projectNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (DialogUtils.isTimeRecorderVersionAtLeast(actionActivity, 3000)) {
                    // With domain support the project list is narrowed by the current domain text;
                    // otherwise the older picker overload with a boolean flag is used.
                    FilterEditorHelper.showProjectPicker(actionActivity, projectNameEditText, domainNameEditText.getText().toString());
                } else {
                    FilterEditorHelper.showProjectPicker(actionActivity, projectNameEditText, true);
                }
			}
		});

		taskNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (DialogUtils.isTimeRecorderVersionAtLeast(actionActivity, 3000)) {
					// The task picker is narrowed by domain and project when domains are
					// supported, and by project alone otherwise.
					FilterEditorHelper.showTaskPicker(actionActivity, taskNameEditText, domainNameEditText.getText().toString(), projectNameEditText.getText().toString());
                } else {
			        FilterEditorHelper.showTaskPicker(actionActivity, taskNameEditText, projectNameEditText.getText().toString());
                }
            }
		});

		// Listeners are added only after all setText calls above, so filling the form does not
		// fire them; that is why the default name is set once explicitly below.
		domainNameEditText.addTextChangedListener(defaultNameTextWatcher);
		projectNameEditText.addTextChangedListener(defaultNameTextWatcher);
		taskNameEditText.addTextChangedListener(defaultNameTextWatcher);
		startVariableEditText.addTextChangedListener(defaultNameTextWatcher);
		endVariableEditText.addTextChangedListener(defaultNameTextWatcher);

		actionActivity.setDefaultName(formatDefaultName(actionActivity, domainNameEditText.getText().toString(), projectNameEditText.getText().toString(), taskNameEditText.getText().toString(),
				EditTextValidator.validateVariableName(startVariableEditText, true), EditTextValidator.validateVariableName(endVariableEditText, true)));

		// Uses the same version threshold of 32 as the check at the start of execute.
		DialogUtils.showUpdateRequiredDialog(actionActivity, R.string.gleeo_time_tracker_installation_missing_action, R.string.gleeo_time_tracker_installation_too_old_action,
				32);
	}

	@Override
	public void readEditorView(ViewGroup outerLayout) {
		// Reads back the same view ids that createEditorView fills, so both methods must change
		// together when the layout changes.
		domainName = ((EditText) outerLayout.findViewById(R.id.domain_name_edit_text)).getText().toString();
		projectName = ((EditText) outerLayout.findViewById(R.id.project_name_edit_text)).getText().toString();
		taskName = ((EditText) outerLayout.findViewById(R.id.task_name_edit_text)).getText().toString();
		taskDetail = ((EditText) outerLayout.findViewById(R.id.task_detail_edit_text)).getText().toString();
		taskExtra1 = ((EditText) outerLayout.findViewById(R.id.task_extra1_edit_text)).getText().toString();
		taskExtra2 = ((EditText) outerLayout.findViewById(R.id.task_extra2_edit_text)).getText().toString();
		goToBackground = ((CheckBox) outerLayout.findViewById(R.id.gleeo_in_background_check_box)).isChecked();
		startVariable = ((EditText) outerLayout.findViewById(R.id.start_variable_edit_text)).getText().toString();
		endVariable = ((EditText) outerLayout.findViewById(R.id.end_variable_edit_text)).getText().toString();
		turnScreenOn = ((CheckBox) outerLayout.findViewById(R.id.turn_screen_on_check_box)).isChecked();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing exact classes keeps a subclass instance from being equal to this class;
		// super.equals covers the shared action state.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		GleeoCreateEntryAction that = (GleeoCreateEntryAction) o;

		// All ten settings take part, the two booleans first as the cheapest checks; the strings
		// cannot be null while they keep their "" defaults.
		if (goToBackground != that.goToBackground) return false;
		if (turnScreenOn != that.turnScreenOn) return false;
		if (!domainName.equals(that.domainName)) return false;
        if (!projectName.equals(that.projectName)) return false;
        if (!taskName.equals(that.taskName)) return false;
		if (!taskDetail.equals(that.taskDetail)) return false;
		if (!taskExtra1.equals(that.taskExtra1)) return false;
		if (!taskExtra2.equals(that.taskExtra2)) return false;
		if (!startVariable.equals(that.startVariable)) return false;
		return endVariable.equals(that.endVariable);

	}

	@Override
	public int hashCode() {
		// Mixes the same ten settings as equals with the usual 31 multiplier, so equal actions
		// always have equal hash codes.
		int result = super.hashCode();
		result = 31 * result + domainName.hashCode();
		result = 31 * result + projectName.hashCode();
		result = 31 * result + taskName.hashCode();
		result = 31 * result + taskDetail.hashCode();
		result = 31 * result + taskExtra1.hashCode();
		result = 31 * result + taskExtra2.hashCode();
		result = 31 * result + startVariable.hashCode();
		result = 31 * result + endVariable.hashCode();
		result = 31 * result + (goToBackground ? 1 : 0);
		result = 31 * result + (turnScreenOn ? 1 : 0);
		return result;
	}

	@Override
	public boolean matchesFilter(StringMatcher filter) {
		// The search covers the name and the eight string settings; the two boolean options cannot
		// be matched by a filter.
		return filter.matches(getName(), domainName, projectName, taskName, taskDetail, taskExtra1, taskExtra2, startVariable, endVariable);
	}

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup outerLayout) {
        // No runtime permissions are listed; the second flag is true only on API level 29 (Q) and
        // above.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[0]);
    }
}
