/*
 * Switches power save mode as a flow action by writing 1 or 0, taken from the inherited enabled
 * flag, to the low_power secure setting. Below Lollipop the action only warns in
 * createDefaultSettings and fails in execute. From Lollipop it needs root or WRITE_SECURE_SETTINGS
 * held by the named package; this is checked once for the editor warning and again in execute
 * before writing. The write runs in a BackgroundTask2, whose onFinished reports success or the
 * caught failure to the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter.SecureSettings;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.ROOT_OR_ADB_PERMISSION)
public class SetPowerSaveModeAction extends SetBooleanStateAction {

  private static final Logger logger = Logger.getLogger(SetPowerSaveModeAction.class.getName());

  /**
   * Returns one of three results: a version warning with no intent below Lollipop, an access
   * warning with an intent into preferences when there is neither root nor permission, or null
   * when nothing needs flagging.
   */
  @Override
  public Disclaimer createDefaultSettings(Context context) {
    if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
      String message = context.getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)");
      return new Disclaimer(DisclaimerType.WARNING, message);
    } else {
      if (!RootUtils.isRootEnabled(context)) {
        if (context.getPackageManager().checkPermission(permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED) {
          Resources resources = context.getResources();
          return new Disclaimer(DisclaimerType.WARNING,
              resources.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb),
              PreferencesActivity.createIntent(context));
        }
      }
      return null;
    }
  }

  @Override
  protected String buildName(Context context, boolean enabled) {
    return context.getResources().getString(
        R.string.action_set_power_save_mode_default_name,
        context.getResources().getString(enabled ? R.string.on : R.string.off));
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection fromFlowConnection,
                      final FlowItem flowItem, final ExecutionContext executionContext) {
    ActionManagerService actionManagerService = executionContext.getActionManager();

    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, LogFormatter.format(flow, this)+ " enable = " + enabled);
    }

    // Every branch ends in one actionFinished call. Version and access failures call it directly,
    // and in all other cases the background task calls it.
    if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
      String message = flowContext.getService().getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)");
      flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, this, new ActionException(message), executionContext);
    } else {
      if (!RootUtils.isRootEnabled(actionManagerService)) {
        // With no root and no permission, the action fails with an ActionException, and the return
        // stops setPowerSaveMode from running.
        if (actionManagerService.getPackageManager().checkPermission(permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED) {
          flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, this,
              new ActionException(actionManagerService.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)), executionContext);
          return;
        }
      }

      setPowerSaveMode(flow, flowContext, fromFlowConnection, flowItem, executionContext);
    }
  }

  private void setPowerSaveMode(final Flow flow, final FlowContext flowContext, final FlowConnection fromFlowConnection, final FlowItem flowItem,
                                final ExecutionContext executionContext) {
    new BackgroundTask2<Void>() {
      @Override
      public Void doInBackground() {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        if (enabled) {
          // Passing a null receiver makes registerReceiver return the current sticky battery
          // intent without registering anything. EXTRA_PLUGGED is 0 when running on battery, so
          // any other value means a power source is connected.
          Intent batteryStatus = actionManagerService.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
          if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Being plugged in only adds an INFO note; the setting is still written below.
            if (status != 0) {
              if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, SetPowerSaveModeAction.this) + " power plugged, changing setting might not be effective");
              }
            }
          }
        }
        // The write happens on both enable and disable; only the enable path looks at the battery
        // state first.
        SecureSettings.setSecureSetting(actionManagerService, "low_power", enabled ? 1 : 0);
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // getResult is called only for its effect: if it throws, the catch logs the throwable
          // and passes it to the flow as the action's error, so the flow hears exactly once.
          getResult();
          flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, SetPowerSaveModeAction.this, null, executionContext);
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, SetPowerSaveModeAction.this) + " failed", t);
          }
          flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, SetPowerSaveModeAction.this, t, executionContext);
        }
      }
    }.start();
  }


  /**
   * Label shown next to the on/off choice in the editor.
   */
  @Override
  protected String getSettingName(ActionActivity activity) {
    return activity.getString(R.string.power_save_mode);
  }
}
