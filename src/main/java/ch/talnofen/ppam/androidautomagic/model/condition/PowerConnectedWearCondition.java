/*
 * Variant of the power condition that evaluates a wear device's battery broadcast instead of the
 * phone's own. It keeps the parent's decision, persistence and editor logic and changes only the
 * hooks. The default name also carries the device label, the broadcast comes from a local
 * broadcast query filtered by device, and the phone's extra battery properties are skipped.
 * isWearable turns on the wear row, the wearDevice XML tag and the WEAR_NODE variable.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.LocalBroadcasts;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;

public class PowerConnectedWearCondition extends PowerConnectedCondition {

    /**
     * Same branching as the parent, but uses the wear template. Its first argument is the device
     * label that WearDeviceChooser gives for the selector, and its second is the connected or
     * disconnected text.
     */
    @Override
    protected String buildDefaultName(Context context,
                                      String wearDevice,
                                      boolean powerConnected,
                                      boolean chargingAcAdapter,
                                      boolean chargingUsb,
                                      boolean chargingWireless) {
        Resources resources = context.getResources();

        if (powerConnected) {
            if (chargingAcAdapter && chargingUsb && chargingWireless) {
                return resources.getString(R.string.condition_power_connected_wear_default_name,
                        WearDeviceChooser.getFirstWearDeviceLabel(context, wearDevice),
                        LocalizedLabels.getLabel(Intent.ACTION_POWER_CONNECTED));
            } else {
                StringBuilder onTexts = new StringBuilder(30);

                if (chargingAcAdapter) {
                    onTexts.append(resources.getString(R.string.charging_ac_adapter_label));
                    onTexts.append(", ");
                }
                if (chargingUsb) {
                    onTexts.append(resources.getString(R.string.charging_usb_label));
                    onTexts.append(", ");
                }
                if (chargingWireless) {
                    onTexts.append(resources.getString(R.string.charging_wireless_label));
                    onTexts.append(", ");
                }

                if (onTexts.length() > 0) {
                    onTexts.delete(onTexts.length() - 2, onTexts.length());
                } else {
                    onTexts.append(resources.getString(R.string.charging_never));
                }

                return resources.getString(R.string.condition_power_connected_wear_default_name,
                        WearDeviceChooser.getFirstWearDeviceLabel(context, wearDevice),
                        LocalizedLabels.getLabel(Intent.ACTION_POWER_CONNECTED) + " (" + onTexts + ")");
            }
        } else {
            return resources.getString(R.string.condition_power_connected_wear_default_name,
                    WearDeviceChooser.getFirstWearDeviceLabel(context, wearDevice),
                    LocalizedLabels.getLabel(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    @Override
    protected Intent queryBatteryIntent(ActionManagerService actionManagerService, FlowContext flowContext) {
        IntentFilter batteryChangedWearIntentFilter = new IntentFilter("wear.android.intent.action.BATTERY_CHANGED");
        batteryChangedWearIntentFilter.addDataScheme("wear");
        String target = VariableResolver.formatWithFlowContext(flowContext, wearDevice);
        if (!"".equals(target.trim())) {
            batteryChangedWearIntentFilter.addDataAuthority(WearMessenger.getLastPathSegment(target), null);
        }

        return LocalBroadcasts.getInstance(actionManagerService).registerReceiver(null, batteryChangedWearIntentFilter);
    }

    @Override
    protected boolean isWearable() {
        return true;
    }

    @Override
    protected void applyStatusValues(ActionManagerService actionManagerService, Variables variables) {
        // intentionally empty
    }
}
