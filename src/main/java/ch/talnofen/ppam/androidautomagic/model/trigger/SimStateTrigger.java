/*
 * Fires the owner's flows when the SIM card changes into one of up to six chosen states, read from
 * TelephonyManager each time a SIM_STATE_CHANGED broadcast arrives. register records the current
 * state in lastSimState, and handleIntent compares each new reading against it, so flows run only
 * on a real change into a selected state. The six boolean flags are the shared configuration: the
 * settings view shows and edits them, the XML methods save and load them, and buildStateText turns
 * them into the default name. unregister clears lastSimState, so register must run again before
 * handleIntent can compare readings meaningfully.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SimStateTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(SimStateTrigger.class.getName());
    /**
     * Returned by getActions; handleIntent tests the same action string itself and answers false
     * for any other broadcast.
     */
    private static final String[] actions = {"android.intent.action.SIM_STATE_CHANGED"};

    /**
     * Selection flags, one per TelephonyManager SIM state. A new trigger selects only the ready
     * state, the same default the settings view shows when it is not editing an existing
     * SimStateTrigger.
     */
    private boolean unknownState = false;
    private boolean absentState = false;
    private boolean pinRequiredState = false;
    private boolean pukRequiredState = false;
    private boolean networkLockedState = false;
    private boolean readyState = true;

    /**
     * State seen at the last broadcast or at register time. It is compared with each new reading
     * so that repeated broadcasts for an unchanged state do not run flows, and it becomes
     * PREVIOUS_SIM_STATE when flows do run.
     */
    private int lastSimState;

    @Override
    public String getDefaultName(Context context) {
        return buildStateText(context, unknownState, absentState, pinRequiredState,
                pukRequiredState, networkLockedState, readyState);
    }

    /**
     * Takes the flags as parameters rather than reading the fields, so the settings view can
     * preview a name from checkbox values that are not yet saved. For example, with unknown and
     * ready set, the joined list is the two localized labels separated by ", ", and that list
     * fills the placeholder in the default-name format string.
     */
    private String buildStateText(Context context,
                                  boolean unknownState,
                                  boolean absentState,
                                  boolean pinRequiredState,
                                  boolean pukRequiredState,
                                  boolean networkLockedState,
                                  boolean readyState) {
        StringBuilder stateBuilder = new StringBuilder(20);

        if (unknownState) {
            stateBuilder.append(context.getResources().getString(R.string.sim_state_unknown));
        }
        if (absentState) {
            // The separator is added only when something is already in the builder, so the list
            // never starts with a comma. If no flag is set, an empty string is passed to the
            // format string.
            if (stateBuilder.length() > 0) {
                stateBuilder.append(", ");
            }
            stateBuilder.append(context.getResources().getString(R.string.sim_state_absent));
        }
        if (pinRequiredState) {
            if (stateBuilder.length() > 0) {
                stateBuilder.append(", ");
            }
            stateBuilder.append(context.getResources().getString(R.string.sim_state_pin_required));
        }
        if (pukRequiredState) {
            if (stateBuilder.length() > 0) {
                stateBuilder.append(", ");
            }
            stateBuilder.append(context.getResources().getString(R.string.sim_state_puk_required));
        }
        if (networkLockedState) {
            if (stateBuilder.length() > 0) {
                stateBuilder.append(", ");
            }
            stateBuilder.append(context.getResources().getString(R.string.sim_state_network_locked));
        }
        if (readyState) {
            if (stateBuilder.length() > 0) {
                stateBuilder.append(", ");
            }
            stateBuilder.append(context.getResources().getString(R.string.sim_state_ready));
        }

        return context.getResources()
                .getString(R.string.trigger_sim_state_default_name, stateBuilder.toString());
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Reading the state at registration sets the baseline, so the first broadcast runs flows
        // only if it reports a state different from the one the device had here.
        TelephonyManager telephonyManager = (TelephonyManager) actionManagerService.getSystemService(Context.TELEPHONY_SERVICE);
        lastSimState = telephonyManager.getSimState();

        actionManagerService.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);

        // -1 marks that there is no baseline while the trigger is not registered.
        lastSimState = -1;

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Any matching broadcast returns true, even when the state has not changed or no flag
        // matches. Other actions return false and leave lastSimState untouched.
        if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
            TelephonyManager telephonyManager = (TelephonyManager) actionManagerService.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telephonyManager.getSimState();

            // An equal reading is only logged. The baseline is still reassigned below, which
            // changes nothing in this case.
            if (lastSimState == simState) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " sim state stayed the same (" +
                            lastSimState + ")");
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " sim state changed from " +
                            lastSimState + " to " + simState);
                }

                // Only the six listed states can match. Any other value from getSimState leaves
                // shouldExecute false, whatever the flags are. Example: baseline READY, new
                // reading ABSENT, absentState true, so flows run with PREVIOUS_SIM_STATE holding
                // READY and SIM_STATE holding ABSENT.
                boolean shouldExecute = (simState == TelephonyManager.SIM_STATE_UNKNOWN && unknownState) ||
                        (simState == TelephonyManager.SIM_STATE_ABSENT && absentState) ||
                        (simState == TelephonyManager.SIM_STATE_PIN_REQUIRED && pinRequiredState) ||
                        (simState == TelephonyManager.SIM_STATE_PUK_REQUIRED && pukRequiredState) ||
                        (simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED && networkLockedState) ||
                        (simState == TelephonyManager.SIM_STATE_READY && readyState);

                if (shouldExecute) {
                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);

                    Variables localVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                    // The int states are widened and stored as Long values in variables local to
                    // this run, which sit on top of the global variables.
                    localVariables.set(Variables.PREVIOUS_SIM_STATE, Long.valueOf(lastSimState));
                    localVariables.set(Variables.SIM_STATE, Long.valueOf(simState));
                    Trigger.executeFlows(executionContext, this, localVariables);
                }
            }

            // Updated after any flows have run and on every path, so the next broadcast is
            // compared with the latest reading whether or not flows ran.
            lastSimState = simState;
            return true;
        }
        return false;
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean forExport)
            throws IOException {

        // Element names must match the names readXml checks. Each flag is written as the text
        // "true" or "false".
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        xmlSerializer.startTag("", "unknown").text(String.valueOf(unknownState)).endTag("", "unknown");
        xmlSerializer.startTag("", "absent").text(String.valueOf(absentState)).endTag("", "absent");
        xmlSerializer.startTag("", "pinRequired").text(String.valueOf(pinRequiredState)).endTag("", "pinRequired");
        xmlSerializer.startTag("", "pukRequired").text(String.valueOf(pukRequiredState)).endTag("", "pukRequired");
        xmlSerializer.startTag("", "networkLocked").text(String.valueOf(networkLockedState)).endTag("", "networkLocked");
        xmlSerializer.startTag("", "ready").text(String.valueOf(readyState)).endTag("", "ready");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState)
            throws IOException, XmlPullParserException {

        // Holds the element whose text is expected next. It is cleared on each end tag, so
        // whitespace text between elements is not assigned to any field.
        String currentTagName = null;
        while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTagName = xmlPullParser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // The closing trigger element ends reading and leaves the parser on that end tag
                // for the caller. Reaching the end of the document also stops the loop.
                if ("trigger".equals(xmlPullParser.getName())) {
                    return;
                }
                currentTagName = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = xmlPullParser.getText();

                // Unrecognized element names are skipped. Boolean.parseBoolean yields false for
                // any text other than "true" in any letter case, so a malformed value clears that
                // flag.
                if (currentTagName != null) {
                    if ("useDefaultName".equals(currentTagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTagName)) {
                        name = text;
                    } else if ("enabled".equals(currentTagName)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("unknown".equals(currentTagName)) {
                        unknownState = Boolean.parseBoolean(text);
                    } else if ("absent".equals(currentTagName)) {
                        absentState = Boolean.parseBoolean(text);
                    } else if ("pinRequired".equals(currentTagName)) {
                        pinRequiredState = Boolean.parseBoolean(text);
                    } else if ("pukRequired".equals(currentTagName)) {
                        pukRequiredState = Boolean.parseBoolean(text);
                    } else if ("networkLocked".equals(currentTagName)) {
                        networkLockedState = Boolean.parseBoolean(text);
                    } else if ("ready".equals(currentTagName)) {
                        readyState = Boolean.parseBoolean(text);
                    }
                }
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup parent, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.trigger_sim_state, parent);

        final CheckBox unknownCheckBox = (CheckBox) parent.findViewById(R.id.sim_state_unknown_check_box);
        final CheckBox absentCheckBox = (CheckBox) parent.findViewById(R.id.sim_state_absent_check_box);
        final CheckBox pinRequiredCheckBox = (CheckBox) parent.findViewById(R.id.sim_state_pin_required_check_box);
        final CheckBox pukRequiredCheckBox = (CheckBox) parent.findViewById(R.id.sim_state_puk_required_check_box);
        final CheckBox networkLockedCheckBox = (CheckBox) parent.findViewById(R.id.sim_state_network_locked_check_box);
        final CheckBox readyCheckBox = (CheckBox) parent.findViewById(R.id.sim_state_ready_check_box);

        // Fills the boxes from the trigger being edited if it is a SimStateTrigger. Otherwise it
        // shows the same defaults as the field initializers, with only ready checked.
        if (trigger instanceof SimStateTrigger) {
            SimStateTrigger simStateTrigger = (SimStateTrigger) trigger;

            unknownCheckBox.setChecked(simStateTrigger.unknownState);
            absentCheckBox.setChecked(simStateTrigger.absentState);
            pinRequiredCheckBox.setChecked(simStateTrigger.pinRequiredState);
            pukRequiredCheckBox.setChecked(simStateTrigger.pukRequiredState);
            networkLockedCheckBox.setChecked(simStateTrigger.networkLockedState);
            readyCheckBox.setChecked(simStateTrigger.readyState);
        } else {
            unknownCheckBox.setChecked(false);
            absentCheckBox.setChecked(false);
            pinRequiredCheckBox.setChecked(false);
            pukRequiredCheckBox.setChecked(false);
            networkLockedCheckBox.setChecked(false);
            readyCheckBox.setChecked(true);
        }

        // One shared listener rebuilds the preview name from all six boxes whenever any of them
        // changes, using buildStateText with the unsaved values.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(buildStateText(activity, unknownCheckBox.isChecked(), absentCheckBox.isChecked(), pinRequiredCheckBox.isChecked(),
                        pukRequiredCheckBox.isChecked(), networkLockedCheckBox.isChecked(), readyCheckBox.isChecked()));
            }
        };

        // Listeners are attached only after the initial setChecked calls, so filling the boxes
        // does not trigger name updates. The explicit call below sets the name once instead.
        unknownCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        absentCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        pinRequiredCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        pukRequiredCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        networkLockedCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        readyCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        activity.setDefaultName(buildStateText(activity, unknownCheckBox.isChecked(), absentCheckBox.isChecked(), pinRequiredCheckBox.isChecked(),
                pukRequiredCheckBox.isChecked(), networkLockedCheckBox.isChecked(), readyCheckBox.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        // Copies the checkbox values back into the flags. It relies on initSettingsView having
        // inflated the same layout into this parent, because the lookups use the same view ids.
        unknownState = ((CheckBox) parent.findViewById(R.id.sim_state_unknown_check_box)).isChecked();
        absentState = ((CheckBox) parent.findViewById(R.id.sim_state_absent_check_box)).isChecked();
        pinRequiredState = ((CheckBox) parent.findViewById(R.id.sim_state_pin_required_check_box)).isChecked();
        pukRequiredState = ((CheckBox) parent.findViewById(R.id.sim_state_puk_required_check_box)).isChecked();
        networkLockedState = ((CheckBox) parent.findViewById(R.id.sim_state_network_locked_check_box)).isChecked();
        readyState = ((CheckBox) parent.findViewById(R.id.sim_state_ready_check_box)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a SimStateTrigger.
        // The fields handled by the superclass are compared first.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final SimStateTrigger that = (SimStateTrigger) o;

        // lastSimState is runtime state and takes no part in equality or hashCode, so two triggers
        // with the same settings are equal whether or not they are registered.
        return (unknownState == that.unknownState) &&
               (absentState == that.absentState) &&
               (pinRequiredState == that.pinRequiredState) &&
               (pukRequiredState == that.pukRequiredState) &&
               (networkLockedState == that.networkLockedState) &&
               (readyState == that.readyState);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each flag adds 1 or 0 after multiplying the running value by 31, matching the fields
        // that equals compares.
        result = 31 * result + (unknownState ? 1 : 0);
        result = 31 * result + (absentState ? 1 : 0);
        result = 31 * result + (pinRequiredState ? 1 : 0);
        result = 31 * result + (pukRequiredState ? 1 : 0);
        result = 31 * result + (networkLockedState ? 1 : 0);
        result = 31 * result + (readyState ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // The superclass set is extended with the two variables that handleIntent sets before
        // running flows.
        final Set<SettingKey> set = super.getVariables();
        set.add(Variables.PREVIOUS_SIM_STATE);
        set.add(Variables.SIM_STATE);
        return set;
    }
}
