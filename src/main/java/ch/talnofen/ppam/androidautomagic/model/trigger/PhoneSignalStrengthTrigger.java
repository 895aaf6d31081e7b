/*
 * Watches the phone's signal strength for one SIM and runs the trigger's flows when a reading
 * meets a threshold condition. It can also wake the device on a repeating alarm so readings keep
 * arriving. register resolves the SIM and starts a PhoneStateListener; its callback checks each
 * valid level against the threshold and the previous level, fills signal variables and runs the
 * flows. unregister stops the listener and cancels the alarm. The alarm's pending intent comes
 * back through handleIntent, which holds a wake lock for five seconds. Settings are stored through
 * writeXml/readXml and edited through initSettingsView/saveSettingsView, which use the same view
 * ids.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagiclib.util.SignalStrengthIndicatorView;
import ch.talnofen.ppam.androidautomagic.util.SimSelector;
import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SignalStrengthUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PhoneSignalStrengthTrigger extends Trigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(PhoneSignalStrengthTrigger.class.getName());

    /**
     * SIM selection text as entered by the user; it may contain variable references, which
     * register resolves before it looks up the telephony manager and subscription.
     */
    private String sim = "";

    /**
     * Threshold the current level is compared with; saveSettingsView fills it from the seek bar's
     * progress.
     */
    private int asuLevel = 5;

    private Comparison condition = Comparison.BECOMES_LOWER_THAN;

    private boolean wakeDevice = false;

    /**
     * Repeat interval of the wake alarm in milliseconds; the default 5 * 60 * 1000 is 300000 ms,
     * or five minutes. readXml and saveSettingsView both pass 60000 ms as the lower bound to their
     * helpers.
     */
    private long wakeDeviceInterval = 5 * 60 * 1000;

    private boolean turnScreenOn = false;

    @SuppressWarnings("FieldCanBeLocal")
    private PhoneStateListener phoneStateListener;
    @SuppressWarnings("FieldCanBeLocal")
    private int subscriptionId;
    @SuppressWarnings("FieldCanBeLocal")
    private TelephonyManager telephonyManager;

    /**
     * Previous valid level seen by the listener, or -1 when none has arrived since register; the
     * "becomes" conditions need a real previous value, so they can never fire on the first
     * reading.
     */
    private int lastAsuLevel;

    /**
     * Kept so unregister can cancel the same pending intent that register gave to the alarm
     * manager.
     */
    private PendingIntent wakeIntent;

    @Override
    public String getDefaultName(Context context) {
        return formatName(context, sim, asuLevel, condition);
    }

    /**
     * Appends " (sim)" only when the SIM text is not blank after trimming, but appends it
     * untrimmed. For example, SIM "SIM 2" gives the localized default name followed by " (SIM 2)".
     * A blank SIM adds nothing.
     */
    private String formatName(Context context, String simName, int asuLevel, Comparison condition) {
        String simStr = "";
        if (!"".equals(simName.trim())) {
            simStr = " (" + simName + ")";
        }
        return context.getResources().getString(R.string.trigger_phone_signal_strength_default_name,
                LocalizedLabels.getLabel("PhoneSignalStrengthCondition." + condition.name()), String.valueOf(asuLevel)) + simStr;
    }

    @Override
    public boolean register(final ActionManagerService actionManagerService) {
        // Resolves variable references in the SIM text at registration time, so a later change to
        // a variable takes effect only on the next register.
        String resolvedSim = VariableResolver.formatWithService(actionManagerService, this, sim);
        try {
            // Before Nougat-MR1 an empty SIM string is passed, so only the subscription id lookup
            // below sees the resolved SIM.
            this.telephonyManager = SimSubscriptionHelper.getTelephonyManager(actionManagerService, Build.VERSION.SDK_INT > Build.VERSION_CODES.N ? resolvedSim : "");
            this.subscriptionId = SimSubscriptionHelper.getSubscriptionId(actionManagerService, resolvedSim);
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, LogFormatter.format(this) + " SIM selection does not work on Android API version < 7.0 (Nougat, API 24)", e);
            }
            // The error notification is linked to the first flow of this trigger, or to no flow
            // when the trigger has none.
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_title),
                    actionManagerService.getString(R.string.sim_selection_does_not_work_prior_to_api_version, "7.0 (Nougat, API 24)"),
                    flow, -1);
            // Returns false before any listener or alarm is set up, so nothing needs undoing.
            return false;
        }

        // Adds this trigger to the service's listeners; unregister removes it again.
        actionManagerService.addTriggerListener(this);
        // Reset on every register so a level left from an earlier registration cannot make a
        // "becomes" condition fire at once.
        lastAsuLevel = -1;
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                int currentAsuLevel = SignalStrengthUtils.getSignalLevel(signalStrength);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(PhoneSignalStrengthTrigger.this) + " " + signalStrength + ", last asu level=" + lastAsuLevel + ", current asu level=" + currentAsuLevel);
                }

                // Unknown readings return here, before lastAsuLevel is updated, so a gap of
                // invalid readings does not break a transition. With threshold 5, readings 7,
                // unknown, 4 still fire BECOMES_LOWER_THAN.
                if (!SignalStrengthUtils.isValidSignal(currentAsuLevel)) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(PhoneSignalStrengthTrigger.this) + " current signal strength is unknown, ignoring");
                    }
                    return;
                }

                boolean triggerAction;
                switch (condition) {
                    // Fires only on a crossing: the previous level was at or above the threshold
                    // and the current one is below it. With threshold 5, 7 then 4 fires, while 4
                    // then 3 does not, because the previous level was already below.
                    case BECOMES_LOWER_THAN:
                        triggerAction = (lastAsuLevel != -1) && (lastAsuLevel >= asuLevel) && (currentAsuLevel < asuLevel);
                        break;
                    case BECOMES_HIGHER_THAN:
                        // Mirror of the case above: with threshold 5, 5 then 6 fires and 6 then 8
                        // does not.
                        triggerAction = (lastAsuLevel != -1) && (lastAsuLevel <= asuLevel) && (currentAsuLevel > asuLevel);
                        break;
                    case BECOMES_EQUAL:
                        // Fires only on entering the threshold value: with threshold 5, 3 then 5
                        // fires, and 5 then 5 does not.
                        triggerAction = (lastAsuLevel != -1) && (lastAsuLevel != asuLevel) && (currentAsuLevel == asuLevel);
                        break;
                    case LOWER_THAN:
                        // The plain comparisons have no memory: they fire on every callback that
                        // satisfies them, including the first one after register.
                        triggerAction = currentAsuLevel < asuLevel;
                        break;
                    case HIGHER_THAN:
                        triggerAction = currentAsuLevel > asuLevel;
                        break;
                    case EQUAL:
                        triggerAction = currentAsuLevel == asuLevel;
                        break;
                    default:
                        triggerAction = false;
                }

                // Updated before the flows run, so the next callback compares against this reading
                // whether or not the flows fired.
                lastAsuLevel = currentAsuLevel;

                if (triggerAction) {
                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    // These are the same keys getVariables reports, so the two lists must be
                    // changed together.
                    Variables variables = new Variables(actionManagerService.getGlobalVariables(), PhoneSignalStrengthTrigger.this);
                    variables.set(Variables.IS_GSM, signalStrength.isGsm());
                    variables.set(Variables.SIGNAL_STRENGTH_LEVEL, SignalStrengthUtils.getLevel(signalStrength));
                    variables.set(Variables.SIGNAL_STRENGTH_ASU, currentAsuLevel);
                    variables.set(Variables.GSM_SIGNAL_STRENGTH, signalStrength.getGsmSignalStrength());
                    variables.set(Variables.GSM_BIT_ERROR_RATE, signalStrength.getGsmBitErrorRate());
                    variables.set(Variables.CDMA_DBM, signalStrength.getCdmaDbm());
                    variables.set(Variables.CDMA_ECIO, signalStrength.getCdmaEcio());
                    variables.set(Variables.EVDO_DBM, signalStrength.getEvdoDbm());
                    variables.set(Variables.EVDO_ECIO, signalStrength.getEvdoEcio());
                    variables.set(Variables.EVDO_SNR, signalStrength.getEvdoSnr());
                    variables.set(Variables.LTE_DBM, SignalStrengthUtils.getLteDbm(signalStrength));

                    Trigger.executeFlows(executionContext, PhoneSignalStrengthTrigger.this, variables);
                }
            }
        };

        // Done before listen so the subscription is set on the listener when callbacks begin.
        SimSubscriptionHelper.setListenerSubscriptionId(phoneStateListener, subscriptionId);

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        if (wakeDevice) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " registering with wake device options. interval: " + wakeDeviceInterval + ", turn screen on: " + turnScreenOn);
            }
            // Alarm times are aligned to the start of the current day, as set by withTimeOfDay(…,
            // 0, 0, 0), plus 50 ms. With the default 300000 ms interval the first alarm is at
            // 00:05:00.050 of that day, then every five minutes.
            long startTime = DateFormatUtil.withTimeOfDay(System.currentTimeMillis(), 0, 0, 0) + 50;
            AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);

            // The request code is the hash of the trigger name, and unregister rebuilds it the
            // same way to find this pending intent. FLAG_CANCEL_CURRENT replaces any pending
            // intent left from a previous registration.
            wakeIntent = PendingIntent.getService(actionManagerService, getName().hashCode(), createTriggerIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    startTime + wakeDeviceInterval,
                    wakeDeviceInterval,
                    wakeIntent);
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public boolean handleIntent(final ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // An intent only belongs to this trigger when both the action and the "trigger.source"
        // name match the one built by createTriggerIntent.
        Intent triggerIntent = createTriggerIntent();
        if (!Preconditions.requireNonNull(triggerIntent.getAction()).equals(intent.getAction())) {
            return false;
        }
        if (!triggerIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {
            return false;
        }

        // A disabled trigger takes no wake lock, even when its alarm is still set.
        if (!isEnabled()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " handling wake device request");
        }

        PowerManager powerManager = (PowerManager) actionManagerService.getSystemService(Context.POWER_SERVICE);

        // With turnScreenOn the dim screen lock and ACQUIRE_CAUSES_WAKEUP switch the screen on;
        // otherwise a partial lock keeps only the CPU running.
        @SuppressWarnings("deprecation")
        int type = turnScreenOn ? PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP : PowerManager.PARTIAL_WAKE_LOCK;

        String wakeLogId = "AM:" + LogFormatter.format(this);
        final WakeLockTracker wakeLockTracker = new WakeLockTracker(actionManagerService,
                powerManager.newWakeLock(type, wakeLogId), wakeLogId);
        // Taken before the background task starts; onFinished releases it on both the normal path
        // and the failure path.
        wakeLockTracker.acquire();

        BackgroundTask2<Void> backgroundTask = new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() {
                return delay();
            }

            public Void delay() {
                // The device is held awake for about five seconds, during which the listener set
                // up in register can receive callbacks.
                ThreadUtils.sleep(5000);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Fetching the result surfaces any failure of the background work, so it can
                    // be logged before the lock is released below.
                    getResult();
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(PhoneSignalStrengthTrigger.this) + " Problem while waking device", e);
                    }
                }
                wakeLockTracker.release(true, false);
            }
        };

        backgroundTask.start();

        return true;
    }

    @Override
    public String[] getActions() {
        return EMPTY_STRINGS;
    }

    /**
     * The action, the explicit service component and the trigger name together identify this
     * trigger's wake requests. handleIntent compares the action and name, and unregister matches
     * pending intents against an intent built the same way.
     */
    private Intent createTriggerIntent() {
        Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PHONE_SIGNAL_STRENGTH");
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());
        intent.addFlags(335544324);
        return intent;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Each step is guarded so unregister also works after a register that returned early or
        // never ran.
        actionManagerService.removeTriggerListener(this);

        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // When the field is null, a matching pending intent is looked up with FLAG_NO_CREATE,
        // which yields null instead of creating one. This lets an alarm set by an earlier
        // registration still be cancelled.
        PendingIntent wakeIntent = this.wakeIntent;
        if (wakeIntent == null) {
            wakeIntent = PendingIntent.getService(actionManagerService, getName().hashCode(),
                    createTriggerIntent(), PendingIntent.FLAG_NO_CREATE);
        }

        if (wakeIntent != null) {
            AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(wakeIntent);
            // The alarm is cancelled first and then the pending intent itself, so a later lookup
            // with FLAG_NO_CREATE finds nothing.
            wakeIntent.cancel();
            this.wakeIntent = null;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean export) throws IOException {
        // The tag names written here must match those readXml checks; the condition is stored by
        // enum name, not ordinal.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "sim").text(sim).endTag("", "sim");
        serializer.startTag("", "asuLevel").text(String.valueOf(asuLevel)).endTag("", "asuLevel");
        serializer.startTag("", "phoneSignalStrengthCondition").text(condition.name()).endTag("", "phoneSignalStrengthCondition");
        serializer.startTag("", "wakeDevice").text(String.valueOf(wakeDevice)).endTag("", "wakeDevice");
        serializer.startTag("", "wakeDeviceInterval").text(String.valueOf(wakeDeviceInterval)).endTag("", "wakeDeviceInterval");
        serializer.startTag("", "turnScreenOn").text(String.valueOf(turnScreenOn)).endTag("", "turnScreenOn");
    }

    /**
     * Reads until the closing "trigger" tag or the end of the document. Each text event is
     * assigned to the most recent start tag, and unknown tags are ignored.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        while (true) {
            int type = parser.next();
            switch (type) {
                case XmlPullParser.START_TAG:
                    // An element with no text, such as an empty sim tag, produces no TEXT event,
                    // so its field keeps its current value.
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        //noinspection IfCanBeSwitch
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("sim".equals(currentTag)) {
                            sim = text;
                        } else if ("asuLevel".equals(currentTag)) {
                            // Non-numeric text throws NumberFormatException out of readXml.
                            asuLevel = Integer.parseInt(text);
                        } else if ("phoneSignalStrengthCondition".equals(currentTag)) {
                            // An unknown condition name throws IllegalArgumentException, so
                            // renaming a Comparison constant breaks reading stored triggers that
                            // use the old name.
                            condition = Comparison.valueOf(text);
                        } else if ("wakeDevice".equals(currentTag)) {
                            wakeDevice = Boolean.parseBoolean(text);
                        } else if ("wakeDeviceInterval".equals(currentTag)) {
                            // The helper gets a lower bound of 60000 ms and a fallback of 300000
                            // ms for the interval.
                            wakeDeviceInterval = EditTextValidator.parseLongInRange(text, 60000, Long.MAX_VALUE, 5 * 60 * 1000);
                        } else if ("turnScreenOn".equals(currentTag)) {
                            turnScreenOn = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no element
                    currentTag = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup viewGroup, Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_phone_signal_strength, viewGroup);
        final EditText simEditText = (EditText) viewGroup.findViewById(R.id.sim_edit_text);
        Button pickSimButton = (Button) viewGroup.findViewById(R.id.pick_sim_button);
        final Spinner conditionSpinner = (Spinner) viewGroup.findViewById(R.id.phone_signal_strength_condition_spinner);
        SpinnerUtils.populateEnumSpinner(triggerActivity, conditionSpinner, "PhoneSignalStrengthCondition.", Comparison.class);
        final SeekBar seekBar = (SeekBar) viewGroup.findViewById(R.id.phone_signal_strength_seek_bar);
        final SignalStrengthIndicatorView signalStrengthIndicatorView = (SignalStrengthIndicatorView) viewGroup.findViewById(R.id.signal_strength_indicator_view);

        final CheckBox wakeDeviceCheckBox = (CheckBox) viewGroup.findViewById(R.id.wake_device_check_box);
        final EditText wakeDeviceIntervalEditText = (EditText) viewGroup.findViewById(R.id.wake_device_interval_edit_text);
        final CheckBox turnScreenOnCheckBox = (CheckBox) viewGroup.findViewById(R.id.turn_screen_on_check_box);

        if (trigger instanceof PhoneSignalStrengthTrigger) {
            PhoneSignalStrengthTrigger condition = (PhoneSignalStrengthTrigger) trigger;
            simEditText.setText(condition.sim);
            // Spinner positions are used as Comparison ordinals here and in the listeners and
            // saveSettingsView, so the spinner must list the constants in declaration order.
            conditionSpinner.setSelection(condition.condition.ordinal());
            seekBar.setProgress(condition.asuLevel);

            wakeDeviceCheckBox.setChecked(condition.wakeDevice);
            wakeDeviceIntervalEditText.setText(DurationFormatter.format(condition.wakeDeviceInterval));
            turnScreenOnCheckBox.setChecked(condition.turnScreenOn);
        } else {
            conditionSpinner.setSelection(Comparison.BECOMES_LOWER_THAN.ordinal());
            seekBar.setProgress(10);

            wakeDeviceCheckBox.setChecked(false);
            wakeDeviceIntervalEditText.setText(DurationFormatter.format(5 * 60 * 1000));
            turnScreenOnCheckBox.setChecked(false);
        }

        signalStrengthIndicatorView.setSim(simEditText.getText().toString());
        signalStrengthIndicatorView.setMaxLevel(31.0);

        // Called once here for the initial state and again from the check box listener below.
        updateWakeOptions(wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox);

        ScriptHelper.attach(triggerActivity.getApplicationContext(), simEditText);
        SimSelector.bindSimSelector(triggerActivity, simEditText, pickSimButton);

        simEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each of the three listeners recomputes the default name from all current widget
                // values, not only the one that changed.
                triggerActivity.setDefaultName(formatName(triggerActivity,
                        simEditText.getText().toString(),
                        seekBar.getProgress(),
                        Comparison.values()[conditionSpinner.getSelectedItemPosition()]));
                signalStrengthIndicatorView.setSim(simEditText.getText().toString());
            }
        });

        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                triggerActivity.setDefaultName(formatName(triggerActivity,
                        simEditText.getText().toString(),
                        seekBar.getProgress(),
                        Comparison.values()[conditionSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar copySeekBar, int progress, boolean fromUser) {
                triggerActivity.setDefaultName(formatName(triggerActivity,
                        simEditText.getText().toString(),
                        seekBar.getProgress(),
                        Comparison.values()[conditionSpinner.getSelectedItemPosition()]));
            }
        });

        wakeDeviceIntervalEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs the duration check on every edit; the result is discarded here, and
                // saveSettingsView reads the value again.
                EditTextValidator.readDurationInRange(wakeDeviceIntervalEditText, 60000, Long.MAX_VALUE, 5 * 60 * 1000);
            }
        });

        wakeDeviceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateWakeOptions(wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox);
            }
        });

        // Sets the default name once for the initial values; the listeners keep it up to date
        // afterwards.
        triggerActivity.setDefaultName(formatName(triggerActivity,
                simEditText.getText().toString(),
                seekBar.getProgress(),
                Comparison.values()[conditionSpinner.getSelectedItemPosition()]));

        // Started last, after the SIM is set; createSettingsView stops it.
        signalStrengthIndicatorView.start();
    }

    private void updateWakeOptions(CheckBox wakeDeviceCheckBox, EditText wakeDeviceIntervalEditText, CheckBox turnScreenOnCheckBox) {
        // The interval field stays visible and is only disabled, while the screen option is hidden
        // with GONE and takes no space.
        wakeDeviceIntervalEditText.setEnabled(wakeDeviceCheckBox.isChecked());
        turnScreenOnCheckBox.setVisibility(wakeDeviceCheckBox.isChecked()
                ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public void createSettingsView(TriggerActivity triggerActivity, LinearLayout indicatorRootLayout) {
        // Looks the indicator up by the same id that initSettingsView used and stops it.
        SignalStrengthIndicatorView signalStrengthIndicatorView = (SignalStrengthIndicatorView) indicatorRootLayout.findViewById(R.id.signal_strength_indicator_view);
        signalStrengthIndicatorView.stop();
    }

    @Override
    public void saveSettingsView(ViewGroup viewGroup) {
        EditText simEditText = (EditText) viewGroup.findViewById(R.id.sim_edit_text);
        SeekBar seekBar = (SeekBar) viewGroup.findViewById(R.id.phone_signal_strength_seek_bar);
        Spinner conditionSpinner = (Spinner) viewGroup.findViewById(R.id.phone_signal_strength_condition_spinner);
        CheckBox wakeDeviceCheckBox = (CheckBox) viewGroup.findViewById(R.id.wake_device_check_box);
        EditText wakeDeviceIntervalEditText = (EditText) viewGroup.findViewById(R.id.wake_device_interval_edit_text);
        CheckBox turnScreenOnCheckBox = (CheckBox) viewGroup.findViewById(R.id.turn_screen_on_check_box);

        sim = simEditText.getText().toString();
        // The seek bar's progress becomes the threshold with no further scaling.
        asuLevel = seekBar.getProgress();
        condition = Comparison.values()[conditionSpinner.getSelectedItemPosition()];

        wakeDevice = wakeDeviceCheckBox.isChecked();
        // Invalid or too-short text goes through the same helper, bounds and fallback as the edit
        // listener in initSettingsView.
        wakeDeviceInterval = EditTextValidator.readDurationInRange(wakeDeviceIntervalEditText, 60000, Long.MAX_VALUE, 5 * 60 * 1000);
        turnScreenOn = turnScreenOnCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        // Runtime state such as lastAsuLevel, the listener and the pending intent is left out, so
        // equality reflects the settings only.
        PhoneSignalStrengthTrigger that = (PhoneSignalStrengthTrigger) o;

        if (asuLevel != that.asuLevel) {
            return false;
        }
        if (wakeDevice != that.wakeDevice) {
            return false;
        }
        if (wakeDeviceInterval != that.wakeDeviceInterval) {
            return false;
        }
        if (turnScreenOn != that.turnScreenOn) {
            return false;
        }
        if (!sim.equals(that.sim)) {
            return false;
        }
        return condition == that.condition;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same fields as equals, so equal triggers get equal hashes.
        result = 31 * result + sim.hashCode();
        result = 31 * result + asuLevel;
        result = 31 * result + condition.hashCode();
        result = 31 * result + (wakeDevice ? 1 : 0);
        // Folds the high 32 bits of the long into the low ones, which is the same result as
        // Long.hashCode.
        result = 31 * result + (int) (wakeDeviceInterval ^ (wakeDeviceInterval >>> 32));
        result = 31 * result + (turnScreenOn ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the 11 keys the listener sets when it fires to the keys of the base class.
        Set<SettingKey> keys = super.getVariables();
        keys.add(Variables.IS_GSM);
        keys.add(Variables.SIGNAL_STRENGTH_LEVEL);
        keys.add(Variables.SIGNAL_STRENGTH_ASU);
        keys.add(Variables.GSM_SIGNAL_STRENGTH);
        keys.add(Variables.GSM_BIT_ERROR_RATE);
        keys.add(Variables.CDMA_DBM);
        keys.add(Variables.CDMA_ECIO);
        keys.add(Variables.EVDO_DBM);
        keys.add(Variables.EVDO_ECIO);
        keys.add(Variables.EVDO_SNR);
        keys.add(Variables.LTE_DBM);
        return keys;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // A filter matches on the trigger name or on the raw SIM text, before any variable is
        // resolved.
        return stringMatcher.matches(getName(), sim);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        // From Android 9 (API 28) READ_CALL_LOG is required together with READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new RequiredPermissions(Permission.READ_PHONE_STATE, Permission.READ_CALL_LOG);
        } else {
            return new RequiredPermissions(Permission.READ_PHONE_STATE);
        }
    }

    /**
     * Declaration order sets the spinner positions used by the settings view, and the names are
     * what writeXml stores, so reordering changes the editor and renaming breaks reading stored
     * triggers.
     */
    private enum Comparison {
        BECOMES_LOWER_THAN,
        BECOMES_HIGHER_THAN,
        BECOMES_EQUAL,
        LOWER_THAN,
        HIGHER_THAN,
        EQUAL
    }

}
