/*
 * Watches the cellular service state of one chosen SIM and runs this trigger's flows when the
 * state changes into a state the user ticked: in service, emergency only, out of service or power
 * off. The flows get the old state, the new state and the roaming flag as variables. register
 * installs a PhoneStateListener and, when waking is enabled, a repeating RTC_WAKEUP alarm whose
 * service intent is accepted by handleIntent, which holds a wake lock for about five seconds.
 * unregister undoes both, using the telephony manager, listener and pending intent that register
 * stored. Settings are edited through initSettingsView and saveSettingsView, persisted by writeXml
 * and readXml, and turned into a default name by buildStateDescription.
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
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.ServiceState2;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SimSelector;
import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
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

/**
 * Registers itself with ActionManagerService as a TriggerListener in register and removes itself
 * in unregister; between those calls handleIntent decides which incoming intents belong to it.
 */
public class PhoneServiceStateTrigger extends Trigger implements TriggerListener {

  private static final Logger log = Logger.getLogger(PhoneServiceStateTrigger.class.getName());

  /**
   * SIM text as the user entered it, stored unresolved; register passes it through
   * VariableResolver each time it runs. It must not be null, because buildStateDescription trims
   * it and equals and hashCode call methods on it.
   */
  private String simSelection = "";

  /**
   * A change into a state fires only if that state's flag is set. Several flags may be set at
   * once, and with none set the listener never fires.
   */
  private boolean inService = false;
  private boolean emergencyOnly = false;
  private boolean outOfService;
  private boolean powerOff = false;
  /**
   * When set, register also schedules a repeating wake-up alarm every wakeDeviceInterval
   * milliseconds, and turnScreenOn picks a screen-waking lock instead of a CPU-only one.
   */
  private boolean wakeDevice = false;
  /**
   * Milliseconds. Both readXml and saveSettingsView pass it through a range check with a lower
   * bound of 60000, Long.MAX_VALUE as upper bound and 300000 as default; register uses it as both
   * the first delay and the repeat period.
   */
  private long wakeDeviceInterval;
  private boolean turnScreenOn = false;

  /**
   * Last state the listener saw, or -1 before its first callback; register resets it so each
   * registration treats its first callback as a baseline rather than a change.
   */
  private int lastServiceState;
  /**
   * Set by register and read by unregister to stop listening; it stays null if register never got
   * past the SIM lookup.
   */
  private TelephonyManager telephonyManager;
  private int subscriptionId;
  private PhoneStateListener phoneStateListener;

  /**
   * Alarm intent created by register; unregister cancels it and clears the field, or rebuilds a
   * matching intent when this is null.
   */
  private PendingIntent wakeIntent;

  /**
   * Builds the name from the saved fields; initSettingsView calls the same builder with the live
   * widget values, so the preview matches what is saved.
   */
  @Override
  public String getDefaultName(Context context) {
    return buildStateDescription(context, simSelection, inService, emergencyOnly, outOfService, powerOff);
  }

  /**
   * Joins the localized labels of the ticked states with ", " in the fixed order in-service,
   * emergency, out-of-service, power-off. The joined text is formatted into the default-name
   * resource, then the SIM is appended in parentheses. Example: inService and powerOff ticked with
   * sim "SIM 2" gives the resource text around "<in-service label>, <power-off label>" followed by
   * " (SIM 2)". With nothing ticked, an empty list is formatted.
   */
  private String buildStateDescription(Context context,
                                       String sim,
                                       boolean inService,
                                       boolean emergencyOnly,
                                       boolean outOfService,
                                       boolean powerOff) {
    StringBuilder sb = new StringBuilder(20);
    if (inService) {
      sb.append(LocalizedLabels.getLabel("PhoneServiceState." + ServiceState2.IN_SERVICE.name()));
    }
    if (emergencyOnly) {
      // The separator is added only after an earlier label, so the list never starts with a comma;
      // each later state uses the same check.
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(LocalizedLabels.getLabel("PhoneServiceState." + ServiceState2.EMERGENCY_ONLY.name()));
    }
    if (outOfService) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(LocalizedLabels.getLabel("PhoneServiceState." + ServiceState2.OUT_OF_SERVICE.name()));
    }
    if (powerOff) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(LocalizedLabels.getLabel("PhoneServiceState." + ServiceState2.POWER_OFF.name()));
    }

    String simDescription = "";
    // A SIM made only of blanks counts as none and adds no suffix; otherwise the untrimmed text is
    // shown. sim must not be null here.
    if (!"".equals(sim.trim())) {
      simDescription = " (" + sim + ")";
    }

    return context.getResources().getString(R.string.trigger_phone_service_state_default_name,
            sb.toString()) + simDescription;
  }

  @Override
  public boolean register(final ActionManagerService actionManagerService) {
    // Resolved once per registration, so later changes to the referenced variables take effect
    // only after the trigger registers again.
    final String simName = VariableResolver.formatWithService(actionManagerService, this, simSelection);

    try {
      // Above Android N, the resolved SIM selects the telephony manager; on older versions an
      // empty string is passed instead, while the subscription id is still looked up by SIM name.
      // Any exception from either lookup ends registration below.
      telephonyManager = SimSubscriptionHelper.getTelephonyManager(
              actionManagerService,
              Build.VERSION.SDK_INT > Build.VERSION_CODES.N ? simName : ""
      );
      subscriptionId = SimSubscriptionHelper.getSubscriptionId(actionManagerService, simName);
    } catch (Exception e) {
      if (log.isLoggable(Level.SEVERE)) {
        log.log(Level.SEVERE, LogFormatter.format(this) + " SIM selection does not work on Android API version < 7.0 (Nougat, API 24)", e);
      }
      // The error notification is tied to the first of this trigger's flows, or to none when there
      // is no flow. Returning false here leaves no listener and no alarm installed.
      Flow stateFlow = getFlows().isEmpty() ? null : getFlows().iterator().next();
      //noinspection ConstantConditions
      actionManagerService.showErrorNotification(
              actionManagerService.getString(R.string.error_title),
              actionManagerService.getString(R.string.sim_selection_does_not_work_prior_to_api_version, "7.0 (Nougat, API 24)"),
              stateFlow, -1
      );
      return false;
    }

    // The trigger is added as a listener only after both SIM lookups succeeded.
    actionManagerService.addTriggerListener(this);
    lastServiceState = -1;
    // Called on each service-state callback. Repeated reports of the same state do nothing, and a
    // change fires only when the new state's flag is set. lastServiceState is updated after every
    // change, matched or not, so the old state passed on is always the one just left. Example:
    // with baseline STATE_OUT_OF_SERVICE (1), a report of STATE_IN_SERVICE (0) with inService set
    // fires with old 1 and new 0; a later repeat of 0 is ignored.
    phoneStateListener = new PhoneStateListener() {
      @Override
      public void onServiceStateChanged(ServiceState serviceState) {
        boolean isRoaming = serviceState.getRoaming();
        int currentServiceState = serviceState.getState();

        // the first callback only reports the initial state
        if (lastServiceState == -1) {
          lastServiceState = currentServiceState;
          return;
        }
        if (lastServiceState == currentServiceState) {
          return;
        }

        // The branches are exclusive, so one change runs the flows at most once.
        if (currentServiceState == ServiceState.STATE_IN_SERVICE && inService) {
          fireStateAction(actionManagerService, lastServiceState, currentServiceState, isRoaming);
        } else if (currentServiceState == ServiceState.STATE_EMERGENCY_ONLY && emergencyOnly) {
          fireStateAction(actionManagerService, lastServiceState, currentServiceState, isRoaming);
        } else if (currentServiceState == ServiceState.STATE_OUT_OF_SERVICE && outOfService) {
          fireStateAction(actionManagerService, lastServiceState, currentServiceState, isRoaming);
        } else if (currentServiceState == ServiceState.STATE_POWER_OFF && powerOff) {
          fireStateAction(actionManagerService, lastServiceState, currentServiceState, isRoaming);
        }

        lastServiceState = currentServiceState;
      }
    };
    // The subscription id is applied to the listener before it is handed to listen, so the
    // callbacks concern the chosen SIM.
    SimSubscriptionHelper.setListenerSubscriptionId(phoneStateListener, subscriptionId);
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

    if (wakeDevice) {
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE, LogFormatter.format(this)
                + " registering with wake device options. interval: " + wakeDeviceInterval + ", turn screen on: " + turnScreenOn);
      }
      // DateFormatUtil sets the current time's time of day to 0, 0, 0, and 50 ms is added. The
      // first alarm comes one interval after that base; with 300000 ms it is at 00:05:00.050, then
      // every five minutes.
      long startTime = DateFormatUtil.withTimeOfDay(System.currentTimeMillis(), 0, 0, 0) + 50;

      AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);

      // The request code is the hash of the trigger name, and the intent carries the name as
      // trigger.source, so each trigger gets its own pending intent. FLAG_UPDATE_CURRENT refreshes
      // the extras of an existing one. unregister rebuilds the same pair to find it, so the name
      // must match the one used here.
      wakeIntent = PendingIntent.getService(
              actionManagerService,
              getName().hashCode(),
              createTriggerIntent(),
              PendingIntent.FLAG_UPDATE_CURRENT
      );

      // RTC_WAKEUP wakes the device for each alarm; the same interval serves as the first delay
      // and the repeat period.
      alarmManager.setRepeating(
              AlarmManager.RTC_WAKEUP,
              startTime + wakeDeviceInterval,
              wakeDeviceInterval,
              wakeIntent
      );
    }

    if (log.isLoggable(Level.FINE)) {
      log.log(Level.FINE, LogFormatter.format(this) + " registered");
    }

    return true;
  }

  /**
   * Accepts only intents whose action and trigger.source extra equal those built by
   * createTriggerIntent. It returns false for any other intent and while the trigger is disabled.
   * For a matching intent it acquires a wake lock, starts a background task that sleeps 5000 ms
   * and then releases the lock, and returns true at once without waiting.
   */
  @Override
  public boolean handleIntent(final ActionManagerService actionManagerService,
                                 final BroadcastReceiver broadcastReceiver,
                                 Intent intent) {
    Intent triggerIntent = createTriggerIntent();
    if (!Preconditions.requireNonNull(triggerIntent.getAction()).equals(intent.getAction()) ||
            !triggerIntent.getStringExtra("trigger.source")
                    .equals(intent.getStringExtra("trigger.source"))) {
      return false;
    }

    if (!isEnabled()) {
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
      }
      return false;
    }

    if (log.isLoggable(Level.FINE)) {
      log.log(Level.FINE, LogFormatter.format(this) + " handling wake device request");
    }
    PowerManager powerManager = (PowerManager) actionManagerService.getSystemService(Context.POWER_SERVICE);

    //noinspection deprecation
    int wakeLockMode = (turnScreenOn ?
            (PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP) : PowerManager.PARTIAL_WAKE_LOCK);

    // Tagged with "AM:" plus this trigger's log text, so each trigger's lock carries its own name.
    String wakeLockName = "AM:" + LogFormatter.format(this);
    WakeLockTracker wakeLockTracker = new WakeLockTracker(actionManagerService,
            powerManager.newWakeLock(wakeLockMode, wakeLockName), wakeLockName);
    wakeLockTracker.acquire();

    // The sleep runs off the calling thread. onFinished catches and only logs any exception from
    // getResult, so the lock is released whether the task finished normally or threw.
    new BackgroundTask2() {

      @Override
      public Object doInBackground() {
        return waitForDevice();
      }

      public Void waitForDevice() {
        ThreadUtils.sleep(5000L);
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          getResult();
        } catch (Throwable t) {
          if (log.isLoggable(Level.SEVERE)) {
            log.log(Level.SEVERE, LogFormatter.format(PhoneServiceStateTrigger.this) + " Problem while waking device", t);
          }
        }
        wakeLockTracker.release(true, false);
      }
    }.start();

    return true;
  }

  /**
   * Declares no broadcast actions; the only intent this trigger matches is the one from
   * createTriggerIntent, checked in handleIntent.
   */
  @Override
  public String[] getActions() {
    return EMPTY_STRINGS;
  }

  /**
   * Builds an explicit intent to ActionManagerService with a fixed action and this trigger's name
   * as trigger.source. register, handleIntent and unregister each build it anew and rely on the
   * same name giving the same intent. Pending intents are matched without extras, so in the alarm
   * the request code keeps triggers apart, while handleIntent compares the extra.
   */
  private Intent createTriggerIntent() {
    Intent sendIntent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PHONE_SERVICE_STATE");
    sendIntent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
    sendIntent.putExtra("trigger.source", getName());
    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
    return sendIntent;
  }

  @Override
  public void unregister(ActionManagerService actionManagerService) {
    // Also works after a failed or never-run register: the listener is detached only when both
    // fields are set, and an alarm is cancelled only if a pending intent is found.
    actionManagerService.removeTriggerListener(this);
    if (telephonyManager != null && phoneStateListener != null) {
      telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
    PendingIntent pendingIntent = wakeIntent;
    if (pendingIntent == null) {
      // With FLAG_NO_CREATE this returns null instead of creating an intent, so it finds only an
      // alarm intent that already exists for the same name and intent.
      pendingIntent = PendingIntent.getService(actionManagerService, getName().hashCode(), createTriggerIntent(), PendingIntent.FLAG_NO_CREATE);
    }
    if (pendingIntent != null) {
      AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);
      // Cancelling the PendingIntent as well as the alarm keeps a later FLAG_NO_CREATE lookup from
      // finding it again.
      pendingIntent.cancel();
      wakeIntent = null;
    }
    if (log.isLoggable(Level.FINE)) {
      log.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  /**
   * Runs the flows with a fresh ExecutionContext and variables built from the global variables and
   * this trigger. It sets the raw ServiceState ints for the previous and current state and the
   * roaming flag; getVariables declares these same three keys.
   */
  private void fireStateAction(ActionManagerService actionManagerService,
                               int oldState,
                               int newState,
                               boolean isRoaming) {
    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
    Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
    variables.set(Variables.PREVIOUS_SERVICE_STATE, oldState);
    variables.set(Variables.SERVICE_STATE, newState);
    variables.set(Variables.ROAMING, isRoaming);
    Trigger.executeFlows(executionContext, this, variables);
  }

  /**
   * Writes one element per setting in a flat list. readXml matches by tag name, not by order, so
   * the tag names must stay identical on both sides.
   */
  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean toClipboard) throws IOException {
    xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    xmlSerializer.startTag("", "name").text(name).endTag("", "name");
    xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
    xmlSerializer.startTag("", "sim").text(simSelection).endTag("", "sim");
    xmlSerializer.startTag("", "inService").text(String.valueOf(inService)).endTag("", "inService");
    xmlSerializer.startTag("", "emergencyOnly").text(String.valueOf(emergencyOnly)).endTag("", "emergencyOnly");
    xmlSerializer.startTag("", "outOfService").text(String.valueOf(outOfService)).endTag("", "outOfService");
    xmlSerializer.startTag("", "powerOff").text(String.valueOf(powerOff)).endTag("", "powerOff");
    xmlSerializer.startTag("", "wakeDevice").text(String.valueOf(wakeDevice)).endTag("", "wakeDevice");
    xmlSerializer.startTag("", "wakeDeviceInterval").text(String.valueOf(wakeDeviceInterval)).endTag("", "wakeDeviceInterval");
    xmlSerializer.startTag("", "turnScreenOn").text(String.valueOf(turnScreenOn)).endTag("", "turnScreenOn");
  }

  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
    // Reads child elements until the closing trigger tag or the end of the document. currentTag is
    // cleared at each end tag, so text between elements is not assigned to the tag before it.
    // Unknown tags are ignored, and missing ones leave their fields unchanged.
    // Boolean.parseBoolean gives false for anything other than "true" in any case.
    String currentTag = null;
    int eventType;
    do {
      eventType = xmlPullParser.next();
      switch (eventType) {
        case XmlPullParser.START_DOCUMENT:
          break;
        case XmlPullParser.START_TAG:
          currentTag = xmlPullParser.getName();
          break;
        case XmlPullParser.TEXT:
          String tagText = xmlPullParser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              useDefaultName = Boolean.parseBoolean(tagText);
            } else if ("name".equals(currentTag)) {
              name = tagText;
            } else if ("enabled".equals(currentTag)) {
              enabled = Boolean.parseBoolean(tagText);
            } else if ("sim".equals(currentTag)) {
              simSelection = tagText;
            } else if ("inService".equals(currentTag)) {
              inService = Boolean.parseBoolean(tagText);
            } else if ("emergencyOnly".equals(currentTag)) {
              emergencyOnly = Boolean.parseBoolean(tagText);
            } else if ("outOfService".equals(currentTag)) {
              outOfService = Boolean.parseBoolean(tagText);
            } else if ("powerOff".equals(currentTag)) {
              powerOff = Boolean.parseBoolean(tagText);
            } else if ("wakeDevice".equals(currentTag)) {
              wakeDevice = Boolean.parseBoolean(tagText);
            } else if ("wakeDeviceInterval".equals(currentTag)) {
              // Uses the same range arguments as the settings view, so a stored interval is
              // checked the same way as an edited one.
              wakeDeviceInterval = EditTextValidator.parseLongInRange(tagText, 60000L, Long.MAX_VALUE, 300000L);
            } else if ("turnScreenOn".equals(currentTag)) {
              turnScreenOn = Boolean.parseBoolean(tagText);
            }
          }
          break;
        case XmlPullParser.END_TAG:
          currentTag = null;
          if ("trigger".equals(xmlPullParser.getName())) {
            return;
          }
          break;
        case XmlPullParser.END_DOCUMENT:
          return;
      }
    } while (true);
  }

  @Override
  public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup viewGroup, Trigger2 trigger2) {
    LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    //noinspection ConstantConditions
    layoutInflater.inflate(R.layout.trigger_phone_service_state, viewGroup);

    final EditText simEditText = (EditText) viewGroup.findViewById(R.id.sim_edit_text);
    Button pickSimButton = (Button) viewGroup.findViewById(R.id.pick_sim_button);
    final CheckBox inServiceCheckBox = (CheckBox) viewGroup
            .findViewById(R.id.phone_service_state_in_service_check_box);
    final CheckBox emergencyOnlyCheckBox = (CheckBox) viewGroup
            .findViewById(R.id.phone_service_state_emergency_only_check_box);
    final CheckBox outOfServiceCheckBox = (CheckBox) viewGroup
            .findViewById(R.id.phone_service_state_out_of_service_check_box);
    final CheckBox powerOffCheckBox = (CheckBox) viewGroup
            .findViewById(R.id.phone_service_state_power_off_check_box);
    final CheckBox wakeDeviceCheckBox = (CheckBox) viewGroup
            .findViewById(R.id.wake_device_check_box);
    final EditText wakeDeviceIntervalEditText = (EditText) viewGroup
            .findViewById(R.id.wake_device_interval_edit_text);
    final CheckBox turnScreenOnCheckBox = (CheckBox) viewGroup
            .findViewById(R.id.turn_screen_on_check_box);
    if (trigger2 instanceof PhoneServiceStateTrigger) {
      PhoneServiceStateTrigger trigger = (PhoneServiceStateTrigger) trigger2;
      simEditText.setText(trigger.simSelection);
      inServiceCheckBox.setChecked(trigger.inService);
      emergencyOnlyCheckBox.setChecked(trigger.emergencyOnly);
      outOfServiceCheckBox.setChecked(trigger.outOfService);
      powerOffCheckBox.setChecked(trigger.powerOff);
      wakeDeviceCheckBox.setChecked(trigger.wakeDevice);
      wakeDeviceIntervalEditText.setText(DurationFormatter.format(trigger.wakeDeviceInterval));
      turnScreenOnCheckBox.setChecked(trigger.turnScreenOn);
    } else {
      inServiceCheckBox.setChecked(false);
      emergencyOnlyCheckBox.setChecked(false);
      outOfServiceCheckBox.setChecked(true);
      powerOffCheckBox.setChecked(false);
      wakeDeviceCheckBox.setChecked(false);
      wakeDeviceIntervalEditText.setText(DurationFormatter.format(300000L));
      turnScreenOnCheckBox.setChecked(false);
    }
    // Applied once for the initial state; the wake checkbox listener keeps it current after that.
    updateWakeDeviceViews(wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox);

    //noinspection ConstantConditions
    ScriptHelper.attach(triggerActivity.getApplicationContext(), simEditText);

    SimSelector.bindSimSelector(triggerActivity, simEditText, pickSimButton);

    simEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        triggerActivity.setDefaultName(buildStateDescription(triggerActivity, simEditText.getText().toString(), inServiceCheckBox.isChecked(),
                emergencyOnlyCheckBox.isChecked(), outOfServiceCheckBox.isChecked(), powerOffCheckBox.isChecked()));
      }
    });

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        triggerActivity.setDefaultName(buildStateDescription(triggerActivity, simEditText.getText().toString(), inServiceCheckBox.isChecked(),
                emergencyOnlyCheckBox.isChecked(), outOfServiceCheckBox.isChecked(), powerOffCheckBox.isChecked()));
      }
    };

    inServiceCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    emergencyOnlyCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    outOfServiceCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    powerOffCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

    wakeDeviceIntervalEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Runs the range check on each edit; the value is read again and stored only in
        // saveSettingsView.
        EditTextValidator.readDurationInRange(wakeDeviceIntervalEditText, 60000L, Long.MAX_VALUE, 300000L);
      }
    });
    wakeDeviceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateWakeDeviceViews(wakeDeviceCheckBox, wakeDeviceIntervalEditText, turnScreenOnCheckBox);
      }
    });

    // Sets the name once for the initial widget values, because the listeners were attached after
    // setChecked and fire only on later changes.
    triggerActivity.setDefaultName(buildStateDescription(triggerActivity, simEditText.getText().toString(), inServiceCheckBox.isChecked(),
            emergencyOnlyCheckBox.isChecked(), outOfServiceCheckBox.isChecked(), powerOffCheckBox.isChecked()));
  }

  /**
   * When waking is off, the interval field is disabled but still shown, while the screen-on box is
   * removed from the layout with GONE.
   */
  private void updateWakeDeviceViews(CheckBox wakeDeviceCheckBox, EditText wakeDeviceIntervalEditText, CheckBox turnScreenOnCheckBox) {
    wakeDeviceIntervalEditText.setEnabled(wakeDeviceCheckBox.isChecked());
    turnScreenOnCheckBox.setVisibility(wakeDeviceCheckBox.isChecked() ? View.VISIBLE : View.GONE);
  }

  @Override
  public void saveSettingsView(ViewGroup viewGroup) {
    EditText simEditText = (EditText) viewGroup.findViewById(R.id.sim_edit_text);
    simSelection = simEditText.getText().toString();

    CheckBox inServiceCheckBox = (CheckBox) viewGroup.findViewById(
            R.id.phone_service_state_in_service_check_box);
    inService = inServiceCheckBox.isChecked();
    CheckBox emergencyOnlyCheckBox = (CheckBox) viewGroup.findViewById(
            R.id.phone_service_state_emergency_only_check_box);
    emergencyOnly = emergencyOnlyCheckBox.isChecked();
    CheckBox outOfServiceCheckBox = (CheckBox) viewGroup.findViewById(
            R.id.phone_service_state_out_of_service_check_box);
    outOfService = outOfServiceCheckBox.isChecked();
    CheckBox powerOffCheckBox = (CheckBox) viewGroup.findViewById(
            R.id.phone_service_state_power_off_check_box);
    powerOff = powerOffCheckBox.isChecked();
    CheckBox wakeDeviceCheckBox = (CheckBox) viewGroup.findViewById(R.id.wake_device_check_box);
    wakeDevice = wakeDeviceCheckBox.isChecked();
    EditText wakeDeviceIntervalEditText = (EditText) viewGroup.findViewById(R.id.wake_device_interval_edit_text);
    wakeDeviceInterval = EditTextValidator.readDurationInRange(wakeDeviceIntervalEditText, 60000L, Long.MAX_VALUE, 300000L);
    CheckBox turnScreenOnCheckBox = (CheckBox) viewGroup.findViewById(R.id.turn_screen_on_check_box);
    turnScreenOn = turnScreenOnCheckBox.isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    PhoneServiceStateTrigger trigger = (PhoneServiceStateTrigger) o;

    if (inService != trigger.inService) return false;
    if (emergencyOnly != trigger.emergencyOnly) return false;
    if (outOfService != trigger.outOfService) return false;
    if (powerOff != trigger.powerOff) return false;
    if (wakeDevice != trigger.wakeDevice) return false;
    if (wakeDeviceInterval != trigger.wakeDeviceInterval) return false;
    if (turnScreenOn != trigger.turnScreenOn) return false;
    return simSelection.equals(trigger.simSelection);

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + simSelection.hashCode();
    result = 31 * result + (inService ? 1 : 0);
    result = 31 * result + (emergencyOnly ? 1 : 0);
    result = 31 * result + (outOfService ? 1 : 0);
    result = 31 * result + (powerOff ? 1 : 0);
    result = 31 * result + (wakeDevice ? 1 : 0);
    // Folds the high and low 32 bits of the long into one int, as Long.hashCode does.
    result = 31 * result + (int) (wakeDeviceInterval ^ (wakeDeviceInterval >>> 32));
    result = 31 * result + (turnScreenOn ? 1 : 0);
    return result;
  }

  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> fieldKeys = super.getVariables();
    fieldKeys.add(Variables.PREVIOUS_SERVICE_STATE);
    fieldKeys.add(Variables.SERVICE_STATE);
    fieldKeys.add(Variables.ROAMING);
    return fieldKeys;
  }

  @Override
  public boolean matchesFilter(final StringMatcher stringMatcher) {
    return stringMatcher.matches(
            getName(),
            simSelection);
  }

  @Override
  public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return new RequiredPermissions(Permission.READ_PHONE_STATE, Permission.READ_CALL_LOG);
    }
    return new RequiredPermissions(Permission.READ_PHONE_STATE);
  }
}
