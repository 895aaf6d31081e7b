/*
 * Defines a flow action that needs root and switches the system's restrict-background-data setting
 * on or off. The enabled flag comes from SetBooleanStateAction; this class supplies the default
 * name, the setting label, a root warning shown at creation, and execute. execute checks root
 * first, then on a BackgroundTask2 looks up the transaction code of
 * INetworkPolicyManager.setRestrictBackground and issues a service call through su. The result is
 * reported to the flow from onFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;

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
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.ROOT)
public class SetRestrictBackgroundDataStateAction extends SetBooleanStateAction {

  private static final Logger LOGGER = Logger.getLogger(SetRestrictBackgroundDataStateAction.class.getName());

  @Override
  public Disclaimer createDefaultSettings(Context context) {
    if (!RootUtils.isRootEnabled(context)){
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                            context.getResources().getString(R.string.root_required_disclaimer),
                            PreferencesActivity.createIntent(context));
    }
    return null;
  }

  @Override
  protected String buildName(Context context, boolean enabled) {
    return context.getResources().getString(R.string.action_set_restrict_background_data_default_name,
                                            context.getResources().getString(enabled ? R.string.on : R.string.off));
  }

  @Override
  public void execute(final Flow flow,
                      final FlowContext flowContext,
                      final FlowConnection flowConnection,
                      final FlowItem lastExecutedItem,
                      final ExecutionContext context) {
    final ActionManagerService service = context.getActionManager();

    // Root is checked again at run time because it can be switched off after the action was set
    // up; in that case the flow gets an ActionException and no command runs.
    if (!RootUtils.isRootEnabled(service)) {
      flow.actionFinished(flowContext, flowConnection, (ActionElement) lastExecutedItem, this,
                           new ActionException(service.getString(R.string.root_must_be_enabled)), context);
      return;
    }

    // The level check skips building the log string when INFO is not logged.
    if (LOGGER.isLoggable(Level.INFO)) {
      LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " enable = " + enabled);
    }

    BackgroundTask2<Object> backgroundTask = new BackgroundTask2<Object>() {
      @Override
      public Object doInBackground() throws IOException {
        // The numeric transaction code is resolved at run time from the interface name, the method
        // name and the boolean parameter type, and is then placed into a shell command of the form
        // service call netpolicy code i32 1 or 0.
        int setRestrictBackgroundTransactionCode = RootUtils.getTransactionCode(service,
                                                                                "android.net.INetworkPolicyManager",
                                                                                "setRestrictBackground",
                                                                                boolean.class);
        // enabled true sends the argument i32 1 and false sends i32 0; the command runs through su
        // with FINE as its log level.
        RootUtils.runSuCommandForOutputWithArgs(Level.FINE,
                                                "system",
                                                "service call netpolicy " + setRestrictBackgroundTransactionCode + " i32 " + (enabled ? "1" : "0"),
                                                String.valueOf(setRestrictBackgroundTransactionCode));
        return null;
      }

      @Override
      protected void onFinished() {
        try {
          // getResult is called for its failure, not its value: any Throwable it raises is logged
          // at SEVERE and reported to the flow as an ActionException saying the operation is not
          // supported on this device.
          getResult();
          flow.actionFinished(flowContext, flowConnection, (ActionElement) lastExecutedItem, SetRestrictBackgroundDataStateAction.this, null, context);
        } catch (Throwable t) {
          if (LOGGER.isLoggable(Level.SEVERE)) {
            LOGGER.log(Level.SEVERE, LogFormatter.format(flow, SetRestrictBackgroundDataStateAction.this), t);
          }
          flow.actionFinished(flowContext, flowConnection, (ActionElement) lastExecutedItem,
                               SetRestrictBackgroundDataStateAction.this,
                               new ActionException("Operation not supported on this device", t),
                               context);
        }
      }
    };
    // execute returns right after starting the task; the flow learns the outcome only later,
    // through onFinished.
    backgroundTask.start();
  }

  @Override
  protected String getSettingName(ActionActivity actionActivity) {
    return actionActivity.getString(R.string.restrict_background_data_label);
  }
}
