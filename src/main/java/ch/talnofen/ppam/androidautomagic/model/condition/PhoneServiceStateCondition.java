/*
 * Checks the phone's current network service state against up to four accepted states, optionally
 * for a chosen SIM, and reports the result to the running flow. execute resolves the SIM in a
 * background task, then registers a one-shot PhoneStateListener whose first callback stores the
 * state and roaming flag as variables and reports true or false. writeXml and readXml persist the
 * name, the SIM text and the four flags as child elements with matching tag names. createView and
 * readFromView bind the same fields to the editor, and buildDescription produces the default name
 * both from saved fields and from live widget values.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.ServiceState2;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SimSelector;
import ch.talnofen.ppam.androidautomagic.util.SimSubscriptionHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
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
 * Any combination of the four flags may be set; if none is set, every reported state falls through
 * to the final branch and the condition evaluates false.
 */
public class PhoneServiceStateCondition extends Condition {
    static final Logger LOG = Logger.getLogger(PhoneServiceStateCondition.class.getName());

    /**
     * Each flag accepts exactly one ServiceState constant: out of service, power off, in service
     * and emergency only respectively.
     */
    boolean outOfService;

    boolean powerOff;

    boolean inService;

    boolean emergencyOnly;

    /**
     * Raw SIM text as entered, possibly containing variables; it is resolved only at execution
     * time, never when stored or shown in the name.
     */
    String sim = "";

    /**
     * Defaults to accepting only the in-service state, the same as the checkbox defaults
     * createView uses when given a condition of another type.
     */
    public PhoneServiceStateCondition() {
        inService = true;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context, sim, inService, emergencyOnly, outOfService, powerOff);
    }

    /**
     * Takes every value as a parameter rather than reading fields, so the editor can preview a
     * name from unsaved widget state. Labels always appear in the fixed order in service,
     * emergency only, out of service, power off. Example: inService and powerOff set with sim "SIM
     * 2" gives the in-service label, ", ", the power-off label and " (SIM 2)" as the single format
     * argument.
     */
    private String buildDescription(Context context,
                                    String sim,
                                    boolean inService,
                                    boolean emergencyOnly,
                                    boolean outOfService,
                                    boolean powerOff) {
        StringBuilder serviceStates = new StringBuilder(20);
        if (inService) {
            serviceStates.append(LocalizedLabels.getLabel("PhoneServiceState." + ServiceState2.IN_SERVICE.name()));
        }
        if (emergencyOnly) {
            // A separator is added only when a label already precedes, so with no flag set the
            // state list is empty and only the SIM suffix, if any, is formatted in.
            if (serviceStates.length() > 0) {
                serviceStates.append(", ");
            }
            serviceStates.append(LocalizedLabels.getLabel("PhoneServiceState." + ServiceState2.EMERGENCY_ONLY.name()));
        }
        if (outOfService) {
            if (serviceStates.length() > 0) {
                serviceStates.append(", ");
            }
            serviceStates.append(LocalizedLabels.getLabel("PhoneServiceState." + ServiceState2.OUT_OF_SERVICE.name()));
        }
        if (powerOff) {
            if (serviceStates.length() > 0) {
                serviceStates.append(", ");
            }
            serviceStates.append(LocalizedLabels.getLabel("PhoneServiceState." + ServiceState2.POWER_OFF.name()));
        }

        String simName = "";
        // A blank or whitespace-only SIM adds no suffix, but a non-blank SIM is inserted
        // untrimmed, so " x " shows as " ( x )".
        if (!"".equals(sim.trim())) {
            simName = " (" + sim + ")";
        }

        return context.getResources()
                .getString(R.string.condition_phone_service_state_default_name, serviceStates.toString() + simName);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection connection,
                        final FlowItem element,
                        final ExecutionContext executionContext) {
        // The action manager service serves as the Context for every SIM lookup below.
        final ActionManagerService service = executionContext.getActionManager();

        // SIM resolution runs in doInBackground; onFinished then reads the telephonyManager and
        // subscriptionId fields it filled, so those two steps must keep this order.
        new BackgroundTask2<Void>() {
            private TelephonyManager telephonyManager;
            private int subscriptionId;

            @Override
            public Void doInBackground() {
                String simResolved = VariableResolver.formatWithFlowContext(flowContext, sim);
                // On API levels above N the telephony manager is chosen by the resolved SIM; on N
                // and below the helper is called with an empty string instead. The subscription id
                // is still resolved from the SIM on every level and applied to the listener.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    telephonyManager = SimSubscriptionHelper.getTelephonyManager(service, simResolved);
                } else {
                    telephonyManager = SimSubscriptionHelper.getTelephonyManager(service, "");
                }
                subscriptionId = SimSubscriptionHelper.getSubscriptionId(service, simResolved);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called before anything is registered; a throwable it raises skips
                    // registration and is reported as a false result by the catch below.
                    getResult();
                    final PhoneStateListener phoneStateListener = new PhoneStateListener() {
                        // Guards against further callbacks arriving before the LISTEN_NONE call
                        // below takes effect, so the flow gets one result per execute.
                        boolean handled = false;

                        // only the first reported state is evaluated, afterwards the listener unregisters itself
                        @Override
                        public void onServiceStateChanged(ServiceState serviceState) {
                            if (!handled) {
                                boolean isRoaming = serviceState.getRoaming();
                                int state = serviceState.getState();
                                // Both variables are stored before conditionEvaluated, and also on
                                // a false result, so items that follow in the flow can read the
                                // observed state and roaming flag.
                                flowContext.getVariables().set(Variables.SERVICE_STATE, state);
                                flowContext.getVariables().set(Variables.PHONE_SERVICE_ROAMING, isRoaming);
                                // Each state matches only its own flag; a state value outside the
                                // four, or one whose flag is off, reaches the final else. Example:
                                // STATE_EMERGENCY_ONLY with only inService set evaluates false.
                                if (state == ServiceState.STATE_IN_SERVICE && inService) {
                                    flow.conditionEvaluated(flowContext,
                                            connection,
                                            (ConditionElement) element,
                                            PhoneServiceStateCondition.this,
                                            true,
                                            null,
                                            executionContext);
                                } else if (state == ServiceState.STATE_EMERGENCY_ONLY && emergencyOnly) {
                                    flow.conditionEvaluated(flowContext,
                                            connection,
                                            (ConditionElement) element,
                                            PhoneServiceStateCondition.this,
                                            true,
                                            null,
                                            executionContext);
                                } else if (state == ServiceState.STATE_OUT_OF_SERVICE && outOfService) {
                                    flow.conditionEvaluated(flowContext,
                                            connection,
                                            (ConditionElement) element,
                                            PhoneServiceStateCondition.this,
                                            true,
                                            null,
                                            executionContext);
                                } else if (state == ServiceState.STATE_POWER_OFF && powerOff) {
                                    flow.conditionEvaluated(flowContext,
                                            connection,
                                            (ConditionElement) element,
                                            PhoneServiceStateCondition.this,
                                            true,
                                            null,
                                            executionContext);
                                } else {
                                    flow.conditionEvaluated(flowContext,
                                            connection,
                                            (ConditionElement) element,
                                            PhoneServiceStateCondition.this,
                                            false,
                                            null,
                                            executionContext);
                                }
                                // Marking handled and unregistering with LISTEN_NONE makes the
                                // listener one-shot; without it every later service change would
                                // re-evaluate the condition.
                                handled = true;
                                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                            }
                        }
                    };
                    // The subscription id is applied before listen so the callbacks come from the
                    // chosen SIM's subscription.
                    SimSubscriptionHelper.setListenerSubscriptionId(phoneStateListener, subscriptionId);
                    // execute returns before any result; the outcome is reported only from the
                    // listener callback.
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
                } catch (Throwable t) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, LogFormatter.format(flow, PhoneServiceStateCondition.this) + " failed", t);
                    }
                    flow.conditionEvaluated(flowContext,
                            connection,
                            (ConditionElement) element,
                            PhoneServiceStateCondition.this,
                            false,
                            t,
                            executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportMode) throws IOException {

        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");

        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");

        serializer.startTag("", "sim");
        serializer.text(sim);
        serializer.endTag("", "sim");

        serializer.startTag("", "inService");
        serializer.text(String.valueOf(inService));
        serializer.endTag("", "inService");

        serializer.startTag("", "emergencyOnly");
        serializer.text(String.valueOf(emergencyOnly));
        serializer.endTag("", "emergencyOnly");

        serializer.startTag("", "outOfService");
        serializer.text(String.valueOf(outOfService));
        serializer.endTag("", "outOfService");

        serializer.startTag("", "powerOff");
        serializer.text(String.valueOf(powerOff));
        serializer.endTag("", "powerOff");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {

        // Holds the name of the most recent start tag so the following text event can be assigned
        // to the matching field.
        String curTag = null;

        // Consumes events until the closing condition tag or the end of the document. Unknown tags
        // are ignored, and any field whose tag is missing keeps its current value, such as
        // inService true from the constructor.
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    curTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    // An empty element yields no TEXT event, so for example an empty sim leaves
                    // the field at its initial empty string.
                    String curText = parser.getText();

                    if (curTag != null) {
                        if ("useDefaultName".equals(curTag)) {
                            // Boolean.parseBoolean returns false for anything other than "true",
                            // ignoring case, so a malformed flag is read as unchecked.
                            useDefaultName = Boolean.parseBoolean(curText);
                        } else if ("name".equals(curTag)) {
                            name = curText;
                        } else if ("sim".equals(curTag)) {
                            sim = curText;
                        } else if ("inService".equals(curTag)) {
                            inService = Boolean.parseBoolean(curText);
                        } else if ("emergencyOnly".equals(curTag)) {
                            emergencyOnly = Boolean.parseBoolean(curText);
                        } else if ("outOfService".equals(curTag)) {
                            outOfService = Boolean.parseBoolean(curText);
                        } else if ("powerOff".equals(curTag)) {
                            powerOff = Boolean.parseBoolean(curText);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returning on the enclosing condition end tag leaves the parser positioned
                    // right after this condition's content.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    // text between tags must not be assigned to the previous tag
                    curTag = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }

    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 condition) {
        LayoutInflater layoutInflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_phone_service_state, root);

        final EditText simEditText = (EditText) root.findViewById(R.id.sim_edit_text);
        final Button simPickButton = (Button) root.findViewById(R.id.pick_sim_button);

        final CheckBox inServiceCheckBox = (CheckBox) root.findViewById(R.id.phone_service_state_in_service_check_box);
        final CheckBox emergencyOnlyCheckBox = (CheckBox) root.findViewById(R.id.phone_service_state_emergency_only_check_box);
        final CheckBox outOfServiceCheckBox = (CheckBox) root.findViewById(R.id.phone_service_state_out_of_service_check_box);
        final CheckBox powerOffCheckBox = (CheckBox) root.findViewById(R.id.phone_service_state_power_off_check_box);

        if (condition instanceof PhoneServiceStateCondition) {
            PhoneServiceStateCondition typedCondition = (PhoneServiceStateCondition) condition;
            simEditText.setText(typedCondition.sim);

            inServiceCheckBox.setChecked(typedCondition.inService);
            emergencyOnlyCheckBox.setChecked(typedCondition.emergencyOnly);
            outOfServiceCheckBox.setChecked(typedCondition.outOfService);
            powerOffCheckBox.setChecked(typedCondition.powerOff);
        } else {
            inServiceCheckBox.setChecked(true);
            emergencyOnlyCheckBox.setChecked(false);
            outOfServiceCheckBox.setChecked(false);
            powerOffCheckBox.setChecked(false);
        }

        // Enables script input and the SIM picker on the SIM field.
        ScriptHelper.attach(conditionActivity.getApplicationContext(), simEditText);
        SimSelector.bindSimSelector(conditionActivity, simEditText, simPickButton);

        // Recomputes the name from the current widget values, not the fields, so the preview
        // reflects edits before readFromView saves them.
        simEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildDescription(conditionActivity,
                        simEditText.getText().toString(),
                        inServiceCheckBox.isChecked(),
                        emergencyOnlyCheckBox.isChecked(),
                        outOfServiceCheckBox.isChecked(),
                        powerOffCheckBox.isChecked()));
            }
        });
        // One listener instance is shared by all four checkboxes, since each change needs the same
        // full recomputation.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                conditionActivity.setDefaultName(buildDescription(conditionActivity,
                        simEditText.getText().toString(),
                        inServiceCheckBox.isChecked(),
                        emergencyOnlyCheckBox.isChecked(),
                        outOfServiceCheckBox.isChecked(),
                        powerOffCheckBox.isChecked()));
            }
        };
        // Listeners are attached only after the initial setChecked calls above, so filling in the
        // widgets does not trigger recomputation.
        inServiceCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        emergencyOnlyCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        outOfServiceCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        powerOffCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // Sets the default name once up front so it is shown before the user changes anything.
        conditionActivity.setDefaultName(
                buildDescription(conditionActivity,
                        simEditText.getText().toString(),
                        inServiceCheckBox.isChecked(),
                        emergencyOnlyCheckBox.isChecked(),
                        outOfServiceCheckBox.isChecked(),
                        powerOffCheckBox.isChecked()));
    }

    @Override
    public void readFromView(ViewGroup root) {
        EditText simEditText = (EditText) root.findViewById(R.id.sim_edit_text);
        sim = simEditText.getText().toString();

        CheckBox inServiceCheckBox = (CheckBox) root.findViewById(R.id.phone_service_state_in_service_check_box);
        inService = inServiceCheckBox.isChecked();

        CheckBox emergencyOnlyCheckBox = (CheckBox) root.findViewById(R.id.phone_service_state_emergency_only_check_box);
        emergencyOnly = emergencyOnlyCheckBox.isChecked();

        CheckBox outOfServiceCheckBox = (CheckBox) root.findViewById(R.id.phone_service_state_out_of_service_check_box);
        outOfService = outOfServiceCheckBox.isChecked();

        CheckBox powerOffCheckBox = (CheckBox) root.findViewById(R.id.phone_service_state_power_off_check_box);
        powerOff = powerOffCheckBox.isChecked();
    }

    /**
     * Compares the same fields that writeXml persists, plus whatever the superclass compares; sim
     * never holds null through the shown assignments, so sim.equals is reached only with a
     * non-null receiver.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PhoneServiceStateCondition that = (PhoneServiceStateCondition) o;

        if (inService != that.inService) return false;
        if (emergencyOnly != that.emergencyOnly) return false;
        if (outOfService != that.outOfService) return false;
        if (powerOff != that.powerOff) return false;
        return sim.equals(that.sim);

    }

    /**
     * Combines exactly the fields equals compares, keeping the two consistent; each flag
     * contributes 1 or 0.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sim.hashCode();
        result = 31 * result + (inService ? 1 : 0);
        result = 31 * result + (emergencyOnly ? 1 : 0);
        result = 31 * result + (outOfService ? 1 : 0);
        result = 31 * result + (powerOff ? 1 : 0);
        return result;
    }

    /**
     * Adds the two variables that execute writes, on top of whatever the superclass declares.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> requiredStates = super.getVariables();
        requiredStates.add(Variables.SERVICE_STATE);
        requiredStates.add(Variables.PHONE_SERVICE_ROAMING);
        return requiredStates;
    }

    /**
     * Only the name and the raw SIM text are searched; the state flags are not.
     */
    @Override
    public boolean matches(StringMatcher matcher) {
        return matcher.matches(getName(), sim);
    }

    /**
     * From Android P on, READ_CALL_LOG is requested alongside READ_PHONE_STATE; earlier levels
     * request READ_PHONE_STATE alone.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup root) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new RequiredPermissions(new Permission[]{Permission.READ_PHONE_STATE, Permission.READ_CALL_LOG});
        } else {
            return new RequiredPermissions(Permission.READ_PHONE_STATE);
        }
    }
}
