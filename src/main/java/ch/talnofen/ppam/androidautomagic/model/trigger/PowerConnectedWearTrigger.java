/*
 * Reacts to power connect and disconnect events reported by a Wear device instead of the phone. It
 * reuses the parent's handleIntent flow but listens for "wear."-prefixed actions. Battery state
 * comes from a local broadcast filtered by the wear scheme and device, wear-node filtering and
 * settings are enabled, and the extra phone battery properties are skipped. register schedules the
 * wear start before registering the listener.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalBroadcasts;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;

public class PowerConnectedWearTrigger extends PowerConnectedTrigger {

    /**
     * Same plug-type list logic as the parent, but the name also includes the device label, which
     * WearDeviceChooser builds from the configured device.
     */
    @Override
    protected String buildTitle(final Context context,
                                final String wearDevice,
                                final boolean powerConnected,
                                final boolean chargingACAdapter,
                                final boolean chargingUsb,
                                final boolean chargingWireless) {
        final Resources resources = context.getResources();
        if (powerConnected) {
            if (chargingACAdapter && chargingUsb && chargingWireless) {
                return resources.getString(R.string.trigger_power_connected_wear_default_name,
                        WearDeviceChooser.getAnyWearDeviceLabel(context, wearDevice),
                        LocalizedLabels.getLabel("wear." + Intent.ACTION_POWER_CONNECTED));
            } else {
                final StringBuilder chargingTypes = new StringBuilder(30);
                if (chargingACAdapter) {
                    chargingTypes.append(resources.getString(R.string.charging_ac_adapter_label)).append(", ");
                }
                if (chargingUsb) {
                    chargingTypes.append(resources.getString(R.string.charging_usb_label)).append(", ");
                }
                if (chargingWireless) {
                    chargingTypes.append(resources.getString(R.string.charging_wireless_label)).append(", ");
                }

                if (chargingTypes.length() > 0) {
                    // Strips the trailing ", " left by the last appended label.
                    chargingTypes.delete(chargingTypes.length() - 2, chargingTypes.length());
                } else {
                    chargingTypes.append(resources.getString(R.string.charging_never));
                }

                return resources.getString(R.string.trigger_power_connected_wear_default_name,
                        WearDeviceChooser.getAnyWearDeviceLabel(context, wearDevice),
                        LocalizedLabels.getLabel("wear." + Intent.ACTION_POWER_CONNECTED) + " (" + chargingTypes + ")");
            }
        } else {
            return resources.getString(R.string.trigger_power_connected_wear_default_name,
                    WearDeviceChooser.getAnyWearDeviceLabel(context, wearDevice),
                    LocalizedLabels.getLabel("wear." + Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    /**
     * Schedules the wear start first, then registers the listener through the parent.
     */
    @Override
    public boolean register(final ActionManagerService actionManagerService) {
        WearMessenger.scheduleWearStart();

        return super.register(actionManagerService);
    }

    /**
     * Matches the wear battery action with the "wear" data scheme. When a device is set, the
     * filter is also restricted to its last path segment as authority, with any port. The returned
     * intent may be null, in which case the parent treats the plug type as AC and sets no battery
     * variables.
     */
    @Override
    protected Intent getBatteryIntent(final ActionManagerService actionManagerService) {
        final IntentFilter batteryIntentFilter = new IntentFilter("wear.android.intent.action.BATTERY_CHANGED");
        batteryIntentFilter.addDataScheme("wear");
        if (!"".equals(wearDevice.trim())) {
            batteryIntentFilter.addDataAuthority(WearMessenger.getLastPathSegment(wearDevice), null);
        }

        return LocalBroadcasts.getInstance(actionManagerService).registerReceiver(null, batteryIntentFilter);
    }

    /**
     * Left empty, so the parent does not add the phone's battery properties to variables that
     * describe the watch.
     */
    @Override
    protected void runFlows(final ActionManagerService actionManagerService,
                            final Variables variables) {
    }

    /**
     * Turns on wear-node filtering, the wearDevice tag, the device row and the WEAR_NODE variable.
     */
    @Override
    protected boolean usesWearDevice() {
        return true;
    }

    /**
     * Prefixing with "wear." matches the actions of wear broadcasts rather than the phone's own
     * power events.
     */
    @Override
    protected String getPowerConnectedAction() {
        return "wear." + Intent.ACTION_POWER_CONNECTED;
    }

    @Override
    protected String getPowerDisconnectedAction() {
        return "wear." + Intent.ACTION_POWER_DISCONNECTED;
    }
}
