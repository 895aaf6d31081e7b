/*
 * Switches the network location provider on or off as a flow action, picking one of three ways by
 * API level. From Q it rewrites the secure LOCATION_MODE setting; from KitKat up to Q it calls
 * Secure.setLocationProviderEnabled for "network"; below KitKat it asks a companion package
 * through an ordered broadcast. The two newer ways need root or WRITE_SECURE_SETTINGS held by the
 * named package, which is checked in createDefaultSettings for an editor warning and again in
 * execute before acting. Each path through execute ends in one flow.actionFinished call, made
 * either at once on failure or later from a background task or broadcast receiver.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.Manifest.permission;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.provider.Settings.Secure;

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
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHints;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The hints match the checks below: root works at every level, and from API 19 a permission
 * granted over adb is accepted instead.
 */
@SupportHints(value = {
        @SupportHint(SupportHintType.ROOT),
        @SupportHint(fromAPI = 19, value = SupportHintType.ROOT_OR_ADB_PERMISSION)
})
public class SetNetworkLocationStateAction extends SetBooleanStateAction {

  private static final Logger logger = Logger.getLogger(SetNetworkLocationStateAction.class.getName());

  // Returns a warning with an intent into the preferences screen when the needed access is
  // missing, or null when nothing needs flagging. From KitKat, root or the granted
  // WRITE_SECURE_SETTINGS permission is enough; below KitKat only root is.
  @Override
  public Disclaimer createDefaultSettings(Context context) {
    if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
      if (!RootUtils.isRootEnabled(context)) {
        if (context.getPackageManager().checkPermission(permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED) {
          Resources resources = context.getResources();
          return new Disclaimer(DisclaimerType.WARNING,
              resources.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb),
              PreferencesActivity.createIntent(context));
        }
      }
    } else {
      if (!RootUtils.isRootEnabled(context)) {
        Resources resources = context.getResources();
        return new Disclaimer(DisclaimerType.WARNING,
            resources.getString(R.string.root_required_disclaimer),
            PreferencesActivity.createIntent(context));
      }
    }
    return null;
  }

  // The enabled flag picks the on or off string, which is placed into the default-name format so
  // the name follows the configured state.
  @Override
  protected String buildName(Context context, boolean enabled) {
    return context.getResources().getString(
        R.string.action_set_network_location_state_default_name,
        context.getResources().getString(enabled ? R.string.on : R.string.off));
  }

  @Override
  public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection fromFlowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
    ActionManagerService actionManagerService = executionContext.getActionManager();

    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, LogFormatter.format(flow, this)+ " enable = " + enabled);
    }

    // The Q and KitKat branches apply the same root-or-permission gate and differ only in how the
    // value is written.
    if (VERSION.SDK_INT >= VERSION_CODES.Q) {
      if (!RootUtils.isRootEnabled(actionManagerService)) {
        // With no root and no permission, the action ends here with an ActionException; the return
        // stops the write from being tried and stops a second actionFinished call.
        if (actionManagerService.getPackageManager().checkPermission(permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED) {
          flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, this,
              new ActionException(actionManagerService.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)), executionContext);
          return;
        }
      }

      setLocationMode(flow, flowContext, fromFlowConnection, flowItem, executionContext);
    } else if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
      if (!RootUtils.isRootEnabled(actionManagerService)) {
        if (actionManagerService.getPackageManager().checkPermission(permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED) {
          flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, this,
              new ActionException(actionManagerService.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)), executionContext);
          return;
        }
      }

      setLocationProviderEnabled(flow, flowContext, fromFlowConnection, flowItem, executionContext);
    } else {
      // Below KitKat the write is handed to a companion package. A version code of -1 is treated
      // as not available, and the action then fails with "root required".
      int rootVersionCode = RootUtils.getRootAppVersionCode(actionManagerService);
      if (rootVersionCode != -1) {
        Intent intent = new Intent();
        intent.setPackage("ch.talnofen.ppam.androidautomagicroot");
        intent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
        intent.putExtra("command", "Settings.Secure.setLocationProviderEnabled");
        intent.putExtra("provider", "network");
        intent.putExtra("enable", enabled);
        // An ordered broadcast is used so this result receiver runs after the target has handled
        // the intent. The action finishes successfully whatever the result extras hold; they are
        // only dumped at FINE level. The trailing arguments pass no scheduler, an initial code of
        // -1 and no initial data or extras.
        actionManagerService.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
          @Override
          public void onReceive(final Context context, final Intent intent) {
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, LogFormatter.format(flow, SetNetworkLocationStateAction.this) + " returned " + ObjectDumper.describe(getResultExtras(true)));
            }
            flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, SetNetworkLocationStateAction.this, null, executionContext);
          }
        }, null, -1, null, null);
      } else {
        flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, this, new ActionException("root required"), executionContext);
      }
    }
  }

  // Writes the provider state inside a BackgroundTask2 and reports completion to the flow from
  // onFinished instead of returning a result.
  private void setLocationProviderEnabled(final Flow flow, final FlowContext flowContext, final FlowConnection fromFlowConnection, final FlowItem flowItem,
                                          final ExecutionContext executionContext) {
    new BackgroundTask2<Void>() {
      @Override
      public Void doInBackground() {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        ContentResolver contentResolver = actionManagerService.getContentResolver();
        Secure.setLocationProviderEnabled(contentResolver, "network", enabled);
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // getResult is called only for its effect: if it throws, the catch logs the throwable
          // and hands it to the flow as the action's error, so either success or failure is
          // reported, once.
          getResult();
          flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, SetNetworkLocationStateAction.this, null, executionContext);
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, SetNetworkLocationStateAction.this) + " failed", t);
          }
          flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, SetNetworkLocationStateAction.this, t, executionContext);
        }
      }
    }.start();
  }

  // Reads the current LOCATION_MODE, with OFF as the default when the setting is absent, and maps
  // it to a mode with the network part added or removed.
  private void setLocationMode(final Flow flow, final FlowContext flowContext, final FlowConnection fromFlowConnection, final FlowItem flowItem,
                               final ExecutionContext executionContext) {
    new BackgroundTask2<Void>() {
      @Override
      public Void doInBackground() {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        ContentResolver contentResolver = actionManagerService.getContentResolver();
        int oldMode = Secure.getInt(contentResolver, Secure.LOCATION_MODE, Secure.LOCATION_MODE_OFF);
        // add or remove the network provider while keeping the GPS part of the current mode
        int newMode;
        // On enable, OFF becomes BATTERY_SAVING and SENSORS_ONLY becomes HIGH_ACCURACY; any mode
        // that already includes network, or an unknown value, is kept.
        if (enabled) {
          if (oldMode == Secure.LOCATION_MODE_OFF) {
            newMode = Secure.LOCATION_MODE_BATTERY_SAVING;
          } else {
            if (oldMode == Secure.LOCATION_MODE_SENSORS_ONLY) {
              newMode = Secure.LOCATION_MODE_HIGH_ACCURACY;
            } else {
              newMode = oldMode;
            }
          }
        } else {
          // On disable, modes without network are left alone, BATTERY_SAVING drops to OFF and
          // HIGH_ACCURACY drops to SENSORS_ONLY, so GPS stays on only if it was on before.
          if (oldMode == Secure.LOCATION_MODE_OFF || oldMode == Secure.LOCATION_MODE_SENSORS_ONLY) {
            newMode = oldMode;
          } else {
            if (oldMode == Secure.LOCATION_MODE_BATTERY_SAVING) {
              newMode = Secure.LOCATION_MODE_OFF;
            } else {
              if (oldMode == Secure.LOCATION_MODE_HIGH_ACCURACY) {
                newMode = Secure.LOCATION_MODE_SENSORS_ONLY;
              } else {
                newMode = oldMode;
              }
            }
          }
        }

        // The mode is written even when it equals the old one; the FINE log then shows the same
        // value on both sides of the arrow.
        Secure.putInt(actionManagerService.getContentResolver(), Secure.LOCATION_MODE, newMode);
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(flow, SetNetworkLocationStateAction.this) + " mode: " + oldMode + " --> " + newMode);
        }
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          getResult();
          flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, SetNetworkLocationStateAction.this, null, executionContext);
        } catch (Throwable t) {
          if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, LogFormatter.format(flow, SetNetworkLocationStateAction.this) + " failed", t);
          }
          flow.actionFinished(flowContext, fromFlowConnection, (ActionElement) flowItem, SetNetworkLocationStateAction.this, t, executionContext);
        }
      }
    }.start();

  }


  // Label shown next to the on/off choice in the editor.
  @Override
  protected String getSettingName(ActionActivity activity) {
    return activity.getString(R.string.enable_network_location_label);
  }
}
