/*
 * Turns GPS on or off through one of three ways chosen by Android version. From Q up it rewrites
 * the LOCATION_MODE secure setting, and from KitKat up it calls setLocationProviderEnabled. Both
 * run on a BackgroundTask2 and both require root or the WRITE_SECURE_SETTINGS permission. Below
 * KitKat it sends an ordered broadcast to a separate root app, or, when that app is absent, sends
 * a toggle broadcast to the settings app widget if the current GPS state differs from the target.
 * The enabled flag comes from SetBooleanStateAction, and createDefaultSettings warns in the editor
 * when the needed rights are missing.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHints;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * These hints mirror the checks in createDefaultSettings and execute: root in general, and from
 * API 19 root or the permission granted through adb.
 */
@SupportHints({
        @SupportHint(SupportHintType.ROOT),
        @SupportHint(fromAPI = 19, value = SupportHintType.ROOT_OR_ADB_PERMISSION)
})
public class SetGpsStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetGpsStateAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Returns a warning that opens the preferences screen, or null when the rights this
        // Android version needs are present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The permission is checked against this app's own package name.
            if (!RootUtils.isRootEnabled(context)
                    && (context.getPackageManager().checkPermission(Manifest.permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED)) {
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources()
                        .getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb),
                        PreferencesActivity.createIntent(context));
            }
        } else {
            if (!RootUtils.isRootEnabled(context)) {
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources()
                        .getString(R.string.root_required_disclaimer), PreferencesActivity.createIntent(context));
            }
        }

        return null;
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.enable_gps_label);
    }

    @Override
    protected String buildName(Context context, boolean enabled) {
        return context.getResources().getString(R.string.action_set_gps_state_default_name,
                context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection previousFlowConnection, FlowItem flowItem, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " enable = " + enabled);
        }

        // Q is tested before KitKat, since the KitKat branch would also accept Q. Without root or
        // the permission, the action fails with an ActionException and no setting is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!RootUtils.isRootEnabled(actionManagerService)
                    && (actionManagerService.getPackageManager().checkPermission(
                    Manifest.permission.WRITE_SECURE_SETTINGS,
                    "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED)) {
                flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, this,
                        new ActionException(actionManagerService.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)), executionContext);
                return;
            }

            setLocationMode(flow, flowContext, previousFlowConnection, flowItem, executionContext);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!RootUtils.isRootEnabled(actionManagerService)
                    && (actionManagerService.getPackageManager().checkPermission(
                    Manifest.permission.WRITE_SECURE_SETTINGS,
                    "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED)) {
                flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, this,
                        new ActionException(actionManagerService.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)), executionContext);
                return;
            }

            setLocationWithSettings(flow, flowContext, previousFlowConnection, flowItem, executionContext);
        } else {
            // The code treats -1 as "root app not installed".
            int androidAutoMagicRootAppVersionCode = RootUtils.getRootAppVersionCode(actionManagerService);

            if (androidAutoMagicRootAppVersionCode != -1) {
                // let the separate root app change the provider
                Intent intent = new Intent();
                intent.setPackage("ch.talnofen.ppam.androidautomagicroot");
                intent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
                intent.putExtra("command", "Settings.Secure.setLocationProviderEnabled");
                intent.putExtra("provider", LocationManager.GPS_PROVIDER);
                intent.putExtra("enable", enabled);

                // The flow continues only when the final receiver runs, after the root app has
                // handled the ordered broadcast. Its result extras are logged at FINE level.
                actionManagerService.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, SetGpsStateAction.this)
                                    + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
                        }
                        flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, SetGpsStateAction.this, null, executionContext);
                    }
                }, null, -1, null, null);
            } else {
                // The widget broadcast toggles the state rather than setting it, so it is sent
                // only when the current GPS state differs from the target; otherwise it would flip
                // GPS the wrong way.
                boolean gpsEnabled = Settings.Secure.isLocationProviderEnabled(actionManagerService.getContentResolver(),
                        LocationManager.GPS_PROVIDER);

                if (enabled != gpsEnabled) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, this)
                                + " root is not available, try to toggle GPS anyway");
                    }
                    // triggers the GPS toggle of the settings app widget
                    Intent intent = new Intent();
                    intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
                    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
                    intent.setData(Uri.parse("3"));
                    actionManagerService.sendBroadcast(intent);
                }

                // Completes right away, without checking whether the toggle took effect.
                flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, this, null,
                        executionContext);
            }
        }
    }

    // The write runs in doInBackground. onFinished then calls getResult inside a try, and anything
    // caught is logged and passed to actionFinished as the error.
    private void setLocationWithSettings(final Flow flow, final FlowContext flowContext, final FlowConnection previousFlowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        new BackgroundTask2() {
            @SuppressWarnings("deprecation")
            @Override
            public Void doInBackground() {
                Settings.Secure.setLocationProviderEnabled(executionContext.getActionManager().getContentResolver(), LocationManager.GPS_PROVIDER, enabled);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, SetGpsStateAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetGpsStateAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, SetGpsStateAction.this, t, executionContext);
                }
            }
        }.start();
    }

    private void setLocationMode(final Flow flow, final FlowContext flowContext, final FlowConnection previousFlowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        new BackgroundTask2() {
            @SuppressLint("InlinedApi")
            @Override
            public Void doInBackground() {
                ActionManagerService actionManagerService = executionContext.getActionManager();

                ContentResolver cr = actionManagerService.getContentResolver();
                // A missing setting is read as LOCATION_MODE_OFF.
                int settingLocationMode = Settings.Secure.getInt(cr,
                        Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                // only the GPS part of the current mode is switched, network location stays as it is
                int newSettingLocationMode;
                // When enabling, OFF becomes SENSORS_ONLY and BATTERY_SAVING becomes
                // HIGH_ACCURACY; modes that already include GPS, or unknown modes, stay the same.
                if (enabled) {
                    if (settingLocationMode == Settings.Secure.LOCATION_MODE_OFF) {
                        newSettingLocationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                    } else if (settingLocationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                        newSettingLocationMode = settingLocationMode;
                    } else if (settingLocationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                        newSettingLocationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                    } else {
                        newSettingLocationMode = settingLocationMode;
                    }
                } else {
                    // When disabling, SENSORS_ONLY becomes OFF and HIGH_ACCURACY becomes
                    // BATTERY_SAVING. For example, disabling from high accuracy leaves network
                    // location on in battery saving mode.
                    if (settingLocationMode == Settings.Secure.LOCATION_MODE_OFF) {
                        newSettingLocationMode = settingLocationMode;
                    } else if (settingLocationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                        newSettingLocationMode = Settings.Secure.LOCATION_MODE_OFF;
                    } else if (settingLocationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                        newSettingLocationMode = settingLocationMode;
                    } else if (settingLocationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                        newSettingLocationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
                    } else {
                        newSettingLocationMode = settingLocationMode;
                    }
                }

                // The value is written even when it is unchanged.
                Settings.Secure.putInt(
                        actionManagerService.getContentResolver(), Settings.Secure.LOCATION_MODE,
                        newSettingLocationMode);

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, SetGpsStateAction.this)
                            + " mode: " + settingLocationMode + " --> " + newSettingLocationMode);
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, SetGpsStateAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetGpsStateAction.this) + " failed", t);
                    }
                    flow.actionFinished(flowContext, previousFlowConnection, (ActionElement) flowItem, SetGpsStateAction.this, t, executionContext);
                }
            }
        }.start();
    }
}
