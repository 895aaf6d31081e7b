package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalBroadcasts;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;

/**
 * Same condition, evaluated against the battery broadcast that a wear device relayed, as the
 * phone's side of the connection keeps it.
 */
public class BatteryLevelWearCondition extends BatteryLevelCondition {

    @Override
    protected String formatName(Context context, String wearDevice, int levelPercentage, Comparison comparison) {
        // The FULL comparison has no threshold, so the percentage is left out of that name.
        if (comparison == Comparison.FULL) {
            return context.getResources().getString(R.string.condition_battery_level_full_wear_default_name,
                    WearDeviceChooser.getFirstWearDeviceLabel(context, wearDevice),
                    LocalizedLabels.getLabel("BatteryLevelCondition." + comparison.name()));
        } else {
            return context.getResources().getString(R.string.condition_battery_level_wear_default_name,
                    WearDeviceChooser.getFirstWearDeviceLabel(context, wearDevice),
                    LocalizedLabels.getLabel("BatteryLevelCondition." + comparison.name()), levelPercentage + "%");
        }
    }

    @Override
    protected Intent queryBatteryIntent(ActionManagerService actionManagerService, FlowContext flowContext) {
        // The action and the "wear" scheme are specific to broadcasts relayed from a wear device,
        // so the phone's own battery broadcast never matches.
        IntentFilter filter = new IntentFilter("wear.android.intent.action.BATTERY_CHANGED");
        filter.addDataScheme("wear");
        // a blank device matches the broadcast of any device
        String target = VariableResolver.formatWithFlowContext(flowContext, wearDevice);
        if (!"".equals(target.trim())) {
            // Only the last path segment of the resolved device becomes the data authority. The
            // port is left null.
            filter.addDataAuthority(WearMessenger.getLastPathSegment(target), null);
        }
        // The receiver is null, so only the Intent returned for this filter is used. The level is
        // read from that Intent.
        return LocalBroadcasts.getInstance(actionManagerService).registerReceiver(null, filter);
    }

    @Override
    protected boolean supportsWearDevice() {
        // Marks this subclass as configured with a wear device.
        return true;
    }
}
