/*
 * Base trigger that keeps a name, a default-name flag, an enabled flag and the set of flows the
 * trigger starts. setEnabledByService moves a trigger between disabled and enabled, checking
 * permissions and calling the subclass's register or unregister on each change, and executeFlows
 * runs the enabled flows when a trigger fires. Most settings view hooks do nothing and
 * initSettingsView only sets the default name, so subclasses override just what they need.
 * Equality and hashing use the name and default-name flag, and ordering compares names ignoring
 * case.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.AffixWrapper;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings({"UnusedParameters", "UnusedDeclaration"})
public abstract class Trigger implements Trigger2 {

    private static final Logger logger = Logger.getLogger(Trigger.class.getName());

    // Starts empty rather than null; equals, hashCode, compareByName and matchesFilter all
    // dereference it, so it must stay non-null.
    protected String name = "";

    protected boolean useDefaultName = true;

    // A HashSet, so adding the same flow twice keeps one entry; callers only see it through the
    // read-only view from getFlows.
    private HashSet<Flow> flows = new HashSet<>();

    @SuppressWarnings("WeakerAccess") protected boolean enabled = false;

    @Override
    public int compareTo(Object another) {
        // Casts to Trigger2, so comparing with any other type throws ClassCastException.
        return compareByName((Trigger2) another);
    }

    protected Trigger() {
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isUseDefaultName() {
        return useDefaultName;
    }

    @Override
    public void setUseDefaultName(boolean useDefaultName) {
        this.useDefaultName = useDefaultName;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Disclaimer checkCompatibility(Context context) {
        return null;
    }

    /**
     * Whether the trigger can work on this device.
     */
    public boolean isSupported() {
        return true;
    }

    @Override
    public void setEnabledByService(boolean enabled, ActionManagerService actionManager) {
        // Only a change of state does work: enabling runs the permission check and register,
        // disabling runs unregister, and a call with the current state just reassigns the flag.
        if (!this.enabled && enabled) {
            // getRequiredPermissions(null) is called only to read the required permissions, so this call
            // must work without a parent view.
            if (!PermissionUtils.hasRequiredPermissions(actionManager, getRequiredPermissions(null))) {
                for (Flow flow : getFlows()) {
                    if (flow.isEnabled()) {
                        actionManager.notifyMissingPermissions(this, flow);
                        actionManager.setFlowEnabled(flow, false);
                    }
                }
                return;
            } else {
                // A failed register, such as InterruptionsModeTrigger below API 21, also returns
                // before the flag is set, leaving enabled false.
                if (!register(actionManager)) {
                    return;
                }
            }
        } else if (this.enabled && !enabled) {
            // A SecurityException from unregister is logged and swallowed so the trigger is still
            // marked disabled below.
            try {
                unregister(actionManager);
            } catch (SecurityException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not deregister trigger " + getName() + " due to a permission problem", e);
                }
            }
        }
        this.enabled = enabled;
    }

    @Override
    public void addFlow(Flow flow) {
        flows.add(flow);
    }

    @Override
    public void removeFlow(Flow flow) {
        flows.remove(flow);
    }

    @Override
    public Set<Flow> getFlows() {
        return Collections.unmodifiableSet(flows);
    }

    @Override
    public boolean hasFlows() {
        return false;
    }

    @Override
    public boolean isActive() {
        // True as soon as one attached flow is enabled; with no flows the result is false.
        for (Flow flow : flows) {
            if (flow.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    // Runs every enabled flow of caller, each with its own Variables created from
    // triggerVariables, and passes caller.hasFlows() as the third argument to Flow.execute.
    public static void executeFlows(ExecutionContext executionContext, Trigger2 caller, Variables triggerVariables) {
        if (logger.isLoggable(Level.INFO) && !caller.hasFlows()) {
            logger.log(Level.INFO, LogFormatter.format(caller) + " going to execute flows");
        }

        ActionManagerService actionManager = executionContext.getActionManager();

        boolean hasEnabledFlows = false;

        for (Flow flow : caller.getFlows()) {
            if (flow.isEnabled()) {
                hasEnabledFlows = true;

                Variables flowVariables = new Variables(triggerVariables);
                flow.execute(executionContext, false, caller.hasFlows(), flowVariables);
            }
        }

        // If no flow was enabled, including when there are none, a toast names the trigger and the
        // action manager is asked to disable it; e.g. a trigger whose two flows are both disabled
        // is switched off the next time it fires.
        if (!hasEnabledFlows) {
            Context context = actionManager;
            Toast.makeText(context, context.getResources().getString(R.string.trigger_has_no_enabled_flows_message, caller.getName()), Toast.LENGTH_LONG).show();
            actionManager.setTriggerEnabled(caller, false);
        }
    }

    @Override
    public Set<String> getVariableNames() {
        return null;
    }

    @Override
    public Set<SettingKey> getVariables() {
        SettingKey[] keys = new SettingKey[]{
                Variables.TRIGGER,
                Variables.TRIGGERTIME,
                Variables.FLOW_NAME
        };
        // LinkedHashSet keeps the order TRIGGER, TRIGGERTIME, FLOW_NAME for callers that list
        // these variables.
        return new LinkedHashSet<>(Arrays.asList(keys));
    }

    @Override
    public ArrayList<AffixWrapper> getEntries() {
        return null;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return EMPTY_RESULT;
    }

    @Override
    public void fillSettingsView(TriggerActivity triggerActivity, LinearLayout root, Trigger2 currentTrigger) {
        // do nothing
    }

    @Override
    public void updateSettingsView(TriggerActivity triggerActivity, LinearLayout root, Trigger2 currentTrigger) {
        // do nothing
    }

    @Override
    public void initSettingsView(TriggerActivity triggerActivity, ViewGroup parent, Trigger2 currentTrigger) {
        // Default hook only suggests the default name; InterruptionsModeTrigger replaces it
        // without calling super.
        triggerActivity.setDefaultName(this.getDefaultName(triggerActivity));
    }

    @Override
    public void createSettingsView(TriggerActivity triggerActivity, LinearLayout root) {
        // do nothing
    }

    @Override
    public void saveSettingsView(ViewGroup root) {
        // do nothing
    }

    @Override
    public void handleActivityResult(TriggerActivity triggerActivity, ViewGroup root, int requestCode, int resultCode, Intent data) {
        // do nothing
    }

    @Override
    public void onAttach(ActionManagerService actionManagerService) {
        // do nothing
    }

    @Override
    public void onDetach(ActionManagerService actionManagerService) {
        // do nothing
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means instances of different trigger classes never compare equal
        // even with the same name; hashCode uses the same two fields.
        if (o == null || getClass() != o.getClass()) return false;

        Trigger trigger = (Trigger) o;

        if (useDefaultName != trigger.useDefaultName) return false;
        return name.equals(trigger.name);

    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (useDefaultName ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        return filter.matches(name);
    }

    public int compareByName(Trigger2 other) {
        // Case-insensitive, so "alarm" and "Alarm" compare as 0 and "alpha" sorts before "Beta".
        return name.compareToIgnoreCase(other.getName());
    }

    @Override
    public String toString() {
        return name;
    }
}
