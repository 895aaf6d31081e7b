package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;

/**
 * Variant that listens for battery broadcasts relayed from wear devices. It is keyed per node and
 * optionally limited to one device.
 */
public class BatteryLevelWearTrigger extends BatteryLevelTrigger {

    /**
     * Must hold the same action string as getIntentAction, or the broadcast that is received and
     * the one that is checked would differ.
     */
    private static final String[] ACTIONS_WEAR = {"wear.android.intent.action.BATTERY_CHANGED"};

    @Override
    protected String buildName(Context context, String wearDevice, int percentage, Condition condition) {
        // Full conditions leave out the percentage, since the level is implied. Other conditions
        // append it with a percent sign, so 80 becomes "80%".
        if (condition == Condition.BECOMES_FULL || condition == Condition.FULL) {
            return context.getResources().getString(R.string.trigger_battery_level_full_wear_default_name,
                    WearDeviceChooser.getAnyWearDeviceLabel(context, wearDevice),
                    LocalizedLabels.getLabel("BatteryLevelCondition." + condition.name()));
        } else {
            return context.getResources().getString(R.string.trigger_battery_level_wear_default_name,
                    WearDeviceChooser.getAnyWearDeviceLabel(context, wearDevice),
                    LocalizedLabels.getLabel("BatteryLevelCondition." + condition.name()), percentage + "%");
        }
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Called before the listener is added, so messaging is set up before events can arrive.
        WearMessenger.scheduleWearStart();

        // The rest of registration is left to BatteryLevelTrigger, and its result is returned
        // unchanged.
        return super.register(actionManagerService);
    }

    @Override
    public String[] getActions() {
        return ACTIONS_WEAR;
    }

    /**
     * Intentionally empty: the phone battery properties are left out for wear events.
     */
    @Override
    protected void addParameters(ActionManagerService actionManagerService, Variables parentVariables) {
    }

    @Override
    protected boolean usesWearDevice() {
        return true;
    }

    @Override
    protected String getIntentAction() {
        // Keep equal to the entry in ACTIONS_WEAR.
        return "wear.android.intent.action.BATTERY_CHANGED";
    }
}
