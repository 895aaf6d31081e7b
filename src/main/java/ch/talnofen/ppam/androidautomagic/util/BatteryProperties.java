/*
 * Copies four battery readings from the system BatteryManager into the given Variables: charge
 * counter, current now, average current and energy counter. A reading the device does not report
 * is stored as null.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.model.Variables;

public final class BatteryProperties {

    public static void addBatteryProperties(Context context, Variables vars) {
        // BatteryManager's property getters exist only from API 21, so on older devices these
        // variables are left untouched rather than set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            putBatteryProperties(context, vars);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void putBatteryProperties(Context context, Variables vars) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        vars.set(Variables.BATTERY_CHARGE_COUNTER, readIntProperty(bm, BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER));
        vars.set(Variables.BATTERY_CURRENT_NOW, readIntProperty(bm, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        vars.set(Variables.BATTERY_CURRENT_AVERAGE, readIntProperty(bm, BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE));
        vars.set(Variables.BATTERY_ENERGY_COUNTER, readLongProperty(bm, BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER));
    }

    private static Integer readIntProperty(BatteryManager bm, int propId) {
        int value = bm.getIntProperty(propId);
        // getIntProperty returns Integer.MIN_VALUE for a property the device does not support, so
        // that value is turned into null and is not mistaken for a real reading.
        return value == Integer.MIN_VALUE ? null : value;
    }

    private static Long readLongProperty(BatteryManager bm, int propId) {
        long value = bm.getLongProperty(propId);
        // The long getter signals an unsupported property with Long.MIN_VALUE, which likewise
        // becomes null.
        return value == Long.MIN_VALUE ? null : value;
    }
}
