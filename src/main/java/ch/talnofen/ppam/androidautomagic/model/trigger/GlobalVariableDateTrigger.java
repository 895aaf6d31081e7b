/*
 * Runs a trigger's flows at a point in time read from a named global variable that holds epoch
 * milliseconds. register reads the variable and either sets an alarm whose PendingIntent targets
 * ActionManagerService, or runs the flows at once for a date that has passed when
 * executeWhenMissed is set. handleIntent recognises that alarm by its action and "trigger.source"
 * extra, runs the flows and registers again. A listener on the variable repeats the
 * unregister/register cycle on every change, so the alarm follows the value. lastExecuted and
 * nextExecution are written to and read from XML, and they stop a passed date from firing twice;
 * the settings view edits the options and previews the next time.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.ValueEditDialog;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.EvaluationException;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Acts as a trigger listener so the service can route incoming intents to handleIntent, and as a
 * property change listener so edits of the watched global variable reach propertyChange.
 */
public class GlobalVariableDateTrigger extends Trigger implements TriggerListener, PropertyChangeListener {
    private static final Logger logger = Logger.getLogger(GlobalVariableDateTrigger.class.getName());

    /**
     * Name of the global variable that holds the target time; the settings view uses the same
     * default when it is shown for another trigger type. It is trimmed before every lookup and
     * listener call, but it is stored untrimmed.
     */
    private String variableName = "global_trigger_date";
    private boolean executeWhenMissed = false;
    private boolean allowInDeviceIdle = false;
    private boolean likeAlarmClock = false;

    /**
     * Target time in milliseconds of the last run, whether that run came from the alarm or from a
     * missed date. register compares it with the variable's value so the same passed date does not
     * fire again.
     */
    private long lastExecuted;
    /**
     * Target time that is currently scheduled or was last fired; handleIntent copies it into
     * lastExecuted when the alarm arrives.
     */
    private long nextExecution;

    /**
     * PendingIntent of the active alarm; set by register and cleared by unregister once the alarm
     * is cancelled.
     */
    private PendingIntent alarmIntent;

    public GlobalVariableDateTrigger() {
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, variableName);
    }

    private String buildDefaultName(Context context, String variableName) {
        return context.getResources().getString(R.string.trigger_global_variable_date_default_name, variableName);
    }

    public String getVariableName() {
        return variableName;
    }

    /**
     * Returns the variable's value as a millisecond timestamp, or null when the variable is unset
     * or not numeric. Fractions are cut off by longValue, so 1500.9 becomes 1500.
     */
    private Long resolveVariableDate(ActionManagerService actionManager) {
        String variableNameObj = variableName.trim();
        
        Object value = actionManager.getGlobalVariables().get(variableNameObj);
        if (value == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " Variable " + variableName + " does not contain a value");
            }
            return null;
        }

        try {
            return Values.asNumber(value).longValue();
        } catch (EvaluationException e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " Variable " + variableName + " does not contain a date but " + value);
            }
            return null;
        }
    }

    /**
     * A null time never counts as passed. The comparison is strict, so a time equal to the current
     * millisecond is still scheduled rather than treated as missed.
     */
    private boolean isDatePassed(Long time) {
        return time != null && (time < System.currentTimeMillis());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // the watched variable changed: re-register with its new value
        Handler handler = new Handler(Looper.getMainLooper());
        // The unregister/register cycle runs on the main thread 100 ms after the change, not
        // inside this listener call. That call is also the one that removes this listener and adds
        // it again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActionManagerService actionManager = ActionManagerHolder.getService();
                if (actionManager == null) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(GlobalVariableDateTrigger.this) + " Service is not available");
                    }
                    return;
                }

                unregister(actionManager);
                register(actionManager);
            }
        }, 100);
    }

    @Override
    public boolean register(ActionManagerService actionManager) {
        // Order matters here: the listeners and the PendingIntent are set up first, then the
        // variable is read, and the alarm is scheduled only for a future time.
        AlarmManager am = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);

        // Adds itself to the service's trigger listeners and to the listeners of the trimmed
        // variable name; unregister removes both with the same trimmed name.
        actionManager.addTriggerListener((TriggerListener) this);
        actionManager.getGlobalVariables().addListener(variableName.trim(), this);

        // The request code is the hash of the trigger name, because Intent matching for
        // PendingIntents ignores extras and the name is otherwise only in an extra.
        // FLAG_CANCEL_CURRENT replaces any older PendingIntent with the same code, action and
        // component.
        alarmIntent = Preconditions.requireNonNull(
                PendingIntent.getService(actionManager, getName().hashCode(), createTriggerIntent(), PendingIntent.FLAG_CANCEL_CURRENT));

        Long time = resolveVariableDate(actionManager);

        // Example with the current time at 1000: a value of 1500 sets an alarm for 1500 and
        // records it as nextExecution. A value of 800 schedules nothing and is handled by the
        // missed-date block below.
        if ((time != null) && !isDatePassed(time)) {
            nextExecution = time;
            AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, time, alarmIntent);

            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " register next execution at " + DateFormatUtil.formatDateTime(actionManager, time));
            }
        } else if (time == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " no next time found");
            }
        } else if (isDatePassed(time) && !executeWhenMissed) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " no next time found (already passed)");
            }
        }

        // Example with the current time at 1000, a value of 800 and lastExecuted at 0: the flows
        // run now and lastExecuted becomes 800. The next register call, for instance from
        // handleIntent or a change of another setting, sees 800 equal to lastExecuted and does not
        // run them again.
        if (isDatePassed(time) && (time != null) && (lastExecuted != time) && executeWhenMissed) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " missed the time " + DateFormatUtil.formatDateTime(actionManager, time) + ", triggering now");
            }

            lastExecuted = time;
            nextExecution = time;
            executeFlows(new ExecutionContext(actionManager), GlobalVariableDateTrigger.this, new Variables(actionManager.getGlobalVariables(), GlobalVariableDateTrigger.this));
        }

        return true;
    }

    /**
     * Builds the alarm intent; register, unregister and handleIntent each build it again and
     * depend on it having the same action, component and source extra every time.
     */
    private Intent createTriggerIntent() {
        Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_GLOBAL_VARIABLE_DATE");
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    @Override
    public void unregister(ActionManagerService actionManager) {
        // When alarmIntent is null, for example after the process restarts and the fields are
        // empty, FLAG_NO_CREATE looks up an existing matching PendingIntent without creating one
        // and returns null if there is none.
        PendingIntent intent = alarmIntent;
        if (intent == null) {
            intent = PendingIntent.getService(actionManager, getName().hashCode(), createTriggerIntent(), PendingIntent.FLAG_NO_CREATE);
        }

        if (intent != null) {
            AlarmManager am = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);
            // Cancels both the alarm and the PendingIntent itself, so a later FLAG_NO_CREATE
            // lookup no longer finds it.
            am.cancel(intent);
            intent.cancel();

            alarmIntent = null;
        }

        actionManager.removeTriggerListener((TriggerListener) this);
        actionManager.getGlobalVariables().removeListener(variableName.trim(), this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManager, BroadcastReceiver broadcastReceiver, Intent intent) {
        Intent triggerIntent = createTriggerIntent();
        // The incoming intent must have the same action and the same source extra as this trigger.
        // An intent with no extra fails the equals check and is left for other listeners.
        if (triggerIntent.getAction().equals(intent.getAction()) &&
                triggerIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {

            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            // nextExecution holds the time this alarm was set for. Storing it in lastExecuted
            // means the register call below treats that time as done, even though it has now
            // passed.
            lastExecuted = nextExecution;

            actionManager.prepareExecution();

            executeFlows(new ExecutionContext(actionManager), GlobalVariableDateTrigger.this, new Variables(actionManager.getGlobalVariables(), GlobalVariableDateTrigger.this));

            // Registers again after the run so that the alarm follows the variable's current
            // value; a value that did not change is now in the past and lastExecuted equals it, so
            // it neither fires nor gets scheduled.
            unregister(actionManager);
            register(actionManager);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String[] getActions() {
        // No actions are declared here; the alarm intent is recognised in handleIntent by its
        // action and extra.
        return EMPTY_STRINGS;
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean forExport) throws IOException {
        // The element names must match those that readXml checks for. The execution times are
        // written too, so the protection against a repeat missed run survives a reload.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
        serializer.startTag("", "executeWhenMissed").text(String.valueOf(executeWhenMissed)).endTag("", "executeWhenMissed");
        serializer.startTag("", "executed").text(String.valueOf(lastExecuted)).endTag("", "executed");
        serializer.startTag("", "executeAt").text(String.valueOf(nextExecution)).endTag("", "executeAt");
        serializer.startTag("", "allowInDeviceIdle").text(String.valueOf(allowInDeviceIdle)).endTag("", "allowInDeviceIdle");
        serializer.startTag("", "likeAlarmClock").text(String.valueOf(likeAlarmClock)).endTag("", "likeAlarmClock");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // reads the child elements until the closing trigger tag
        String tagName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Stops at the closing trigger element or at the end of the document. An empty
                    // element produces no TEXT event and leaves the field's default unchanged.
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("enabled".equals(tagName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("variable".equals(tagName)) {
                            variableName = text;
                        } else if ("executeWhenMissed".equals(tagName)) {
                            executeWhenMissed = Boolean.parseBoolean(text);
                        } else if ("executed".equals(tagName)) {
                            // Long.parseLong throws NumberFormatException for non-numeric text,
                            // and the exception passes out of readXml.
                            lastExecuted = Long.parseLong(text);
                        } else if ("executeAt".equals(tagName)) {
                            nextExecution = Long.parseLong(text);
                        } else if ("allowInDeviceIdle".equals(tagName)) {
                            allowInDeviceIdle = Boolean.parseBoolean(text);
                        } else if ("likeAlarmClock".equals(tagName)) {
                            likeAlarmClock = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup parent, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_global_variable_date, parent);

        final AutoCompleteTextView variableTextView = (AutoCompleteTextView) parent.findViewById(R.id.global_variable_auto_complete_text_view);
        final CheckBox executeWhenMissedCheckBox = (CheckBox) parent.findViewById(R.id.trigger_immediately_on_missed_events_check_box);
        final Button changeValueButton = (Button) parent.findViewById(R.id.change_value_button);
        final TextView nextTimeTextView = (TextView) parent.findViewById(R.id.calendar_next_time_text_view);
        final CheckBox allowInDeviceIdle = (CheckBox) parent.findViewById(R.id.allow_in_device_idle_check_box);
        final CheckBox likeAlarmClock = (CheckBox) parent.findViewById(R.id.like_alarm_clock_check_box);

        // Fills the widgets from the trigger being edited when it is of this type, and otherwise
        // uses the same defaults as the field initialisers.
        if (trigger instanceof GlobalVariableDateTrigger) {
            GlobalVariableDateTrigger gvdt = (GlobalVariableDateTrigger) trigger;
            variableTextView.setText(gvdt.variableName);
            executeWhenMissedCheckBox.setChecked(gvdt.executeWhenMissed);
            allowInDeviceIdle.setChecked(gvdt.allowInDeviceIdle);
            likeAlarmClock.setChecked(gvdt.likeAlarmClock);
        } else {
            variableTextView.setText("global_trigger_date");
            executeWhenMissedCheckBox.setChecked(false);
            allowInDeviceIdle.setChecked(false);
            likeAlarmClock.setChecked(false);
        }

        // Places the cursor after the prefilled variable name.
        variableTextView.setSelection(variableTextView.getText().length());

        updateButtonState(variableTextView, changeValueButton);

        final ActionManagerService actionManager = activity.getActionManagerService();

        // Offers the global variable names known at the moment the view opens; names created later
        // do not appear in the list.
        variableTextView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(VariableResolver.getGlobalVariableNames(actionManager))));

        variableTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                variableTextView.showDropDown();
            }
        });
        variableTextView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the name refreshes the default trigger name, the next-time preview
                // and whether the change-value button is enabled, matching the initial calls at
                // the end of this method.
                activity.setDefaultName(buildDefaultName(activity, EditTextValidator.validateGlobalVariableName(variableTextView, false)));
                updateNextTimeView(actionManager, activity, variableTextView.getText().toString(), executeWhenMissedCheckBox, nextTimeTextView);
                updateButtonState(variableTextView, changeValueButton);
            }
        });

        changeValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The proposed value comes from resolveVariableDate, which reads the saved
                // variableName field, while the dialog edits the variable named in the text view.
                Long milliseconds = resolveVariableDate(actionManager);

                // no future date stored: propose five minutes from now
                if ((milliseconds == null) || (milliseconds <= System.currentTimeMillis())) {
                    // Example: a current time of 1,000,000 gives 1,300,000, since 300000 ms is
                    // five minutes.
                    milliseconds = System.currentTimeMillis() + 300000L;
                }

                final String variableName = variableTextView.getText().toString();
                // The dialog opens only for a valid global variable name; the button's enabled
                // state follows the same check.
                if (VariableResolver.isGlobalVariableName(variableName)) {
                    showValueDialog(actionManager, activity, variableName, milliseconds, executeWhenMissedCheckBox, nextTimeTextView);
                }
            }
        });

        executeWhenMissedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNextTimeView(actionManager, activity, variableTextView.getText().toString(), executeWhenMissedCheckBox, nextTimeTextView);
            }
        });

        activity.setDefaultName(buildDefaultName(activity, EditTextValidator.validateGlobalVariableName(variableTextView, false)));
        updateNextTimeView(actionManager, activity, variableTextView.getText().toString(), executeWhenMissedCheckBox, nextTimeTextView);
    }

    private void updateButtonState(AutoCompleteTextView variableTextView, Button changeValueButton) {
        changeValueButton.setEnabled(VariableResolver.isGlobalVariableName(variableTextView.getText().toString()));
    }

    /**
     * Shows one of four messages: value missing, value not a date, date passed (in one of two
     * wordings depending on the executeWhenMissed checkbox), or the next time. Unlike
     * isDatePassed, the check uses <=, so a value equal to the current time counts as passed here.
     */
    private void updateNextTimeView(ActionManagerService actionManager,
                                    Context context,
                                    String variableName,
                                    CheckBox executeWhenMissedCheckbox,
                                    TextView nextTimeTextView) {
        String variableNameObj = variableName.trim();

        Object value = actionManager.getGlobalVariables().get(variableNameObj);

        if (value == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(GlobalVariableDateTrigger.this) + " Variable " + variableName + " does not contain a value");
            }
            nextTimeTextView.setText(context.getString(R.string.variable_does_not_contain_value));
        } else {
            // Stays at 0 only until the conversion succeeds; when conversion fails, the method
            // returns before this value is used.
            long milliseconds = 0;
            try {
                milliseconds = Values.asNumber(value).longValue();
            } catch (EvaluationException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(GlobalVariableDateTrigger.this) + " Variable " + variableName + " does not contain a date");
                }
                nextTimeTextView.setText(context.getString(R.string.variable_does_not_contain_date, Values.asString(value)));
                return;
            }

            if (milliseconds <= System.currentTimeMillis()) {
                if (executeWhenMissedCheckbox.isChecked()) {
                    nextTimeTextView.setText(context.getString(R.string.variable_date_already_passed_immediately, DateFormatUtil.formatDateTime(context, milliseconds)));
                } else {
                    nextTimeTextView.setText(context.getString(R.string.variable_date_already_passed, DateFormatUtil.formatDateTime(context, milliseconds)));
                }
            } else {
                nextTimeTextView.setText(context.getString(R.string.calendar_next_time, DateFormatUtil.formatDateTime(context, milliseconds)));
            }
        }
    }

    private void showValueDialog(final ActionManagerService actionManager,
                                 final Activity activity,
                                 final String variableName,
                                 Object value,
                                 final CheckBox executedWhenMissed,
                                 final TextView nextTimeTextView) {
        final ValueEditDialog dialog = new ValueEditDialog(activity, variableName, true);
        dialog.setValue(value);

        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is read before the dialog is dismissed, and the variable is written on
                // a background task rather than on the UI thread.
                final Object newValue = dialog.getValue();
                dialog.dismiss();
                new BackgroundTask2<Object>() {

                    @Override
                    public Object doInBackground() {
                        // The trigger's name is set as the current source for the whole write and
                        // save, and it is cleared in finally even when set or saveGlobalVariables
                        // throws.
                        Values.setCurrentSource(GlobalVariableDateTrigger.this.getName());
                        try {
                            actionManager.getGlobalVariables().set(variableName, newValue);
                            actionManager.saveGlobalVariables(true, true);
                        } finally {
                            Values.clearCurrentSource();
                        }
                        return null;
                    }

                    @Override
                    protected void onFinished() {
                        try {
                            // getResult raises any exception thrown in doInBackground, so a failed
                            // write or save is logged instead of being lost. The preview is
                            // refreshed either way.
                            getResult();
                        } catch (Throwable t) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Could not assign value " + newValue + " to global variable " + variableName, t);
                            }
                        }

                        updateNextTimeView(actionManager, activity, variableName, executedWhenMissed, nextTimeTextView);
                    }

                }.start();
            }

        });

        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        final EditText variableTextView = (EditText) parent.findViewById(R.id.global_variable_auto_complete_text_view);
        final CheckBox executeWhenMissedCheckBox = (CheckBox) parent.findViewById(R.id.trigger_immediately_on_missed_events_check_box);
        final CheckBox allowInDeviceIdle = (CheckBox) parent.findViewById(R.id.allow_in_device_idle_check_box);
        final CheckBox likeAlarmClock = (CheckBox) parent.findViewById(R.id.like_alarm_clock_check_box);

        // Copies the widget states into the fields. The name is stored untrimmed, and the lookups
        // trim it later.
        variableName = variableTextView.getText().toString();
        executeWhenMissed = executeWhenMissedCheckBox.isChecked();
        this.allowInDeviceIdle = allowInDeviceIdle.isChecked();
        this.likeAlarmClock = likeAlarmClock.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        GlobalVariableDateTrigger that = (GlobalVariableDateTrigger) o;

        // Equality and hashCode use the same fields: the superclass state, variableName,
        // executeWhenMissed and allowInDeviceIdle. The execution times are not compared, so
        // triggers with different run history can be equal.
        return (executeWhenMissed == that.executeWhenMissed) && (allowInDeviceIdle == that.allowInDeviceIdle)
                && variableName.equals(that.variableName);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + variableName.hashCode();
        result = 31 * result + (executeWhenMissed ? 1 : 0);
        result = 31 * result + (allowInDeviceIdle ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher variableNameMatcher) {
        // A trigger matches when the filter matches either its name or the name of the variable it
        // watches.
        return variableNameMatcher.matches(getName(), variableName);
    }
    
}
