/*
 * Reports to the running flow whether the platform's PowerManager says the device is in idle mode.
 * execute checks the platform version first. Below API 23 it reports false together with an
 * ActionException that gives the required version. Otherwise executeIdleCheck queries PowerManager
 * and reports its answer with no error. getWarning applies the same version limit as a displayable
 * warning and returns null when no warning applies.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

public class DeviceIdleModeActiveCondition extends SimpleNamedCondition {

  @Override
  public String getDefaultName(Context context) {
    return loadDefaultName(context);
  }

  @Override
  public Disclaimer getWarning(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.condition_does_not_work_prior_to_api_version,
          "6.0 (Marshmallow, API 23)"));
    }
    return null;
  }

  private String loadDefaultName(Context context) {
    return context.getResources().getString(R.string.condition_device_idle_mode_active_default_name);
  }

  @Override
  public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem flowItem, ExecutionContext executionContext) {
    // PowerManager.isDeviceIdleMode exists only from API 23, so older platforms must never reach
    // executeIdleCheck; instead the flow is told false with an exception carrying the reason.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      flow.conditionEvaluated(flowContext,
          flowConnection,
          (ConditionElement) flowItem,
          this,
          false,
          new ActionException(flowContext.getService().getString(R.string.condition_does_not_work_prior_to_api_version,
              "6.0 (Marshmallow, API 23)")),
          executionContext);
    } else {
      executeIdleCheck(flow, flowContext, flowConnection, flowItem, executionContext);
    }
  }

  private void executeIdleCheck(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem flowItem, ExecutionContext executionContext) {
    // The service comes from the execution context's action manager, and its answer is passed
    // straight to conditionEvaluated with a null exception, since a successful query has no error
    // to report.
    PowerManager powerManager = (PowerManager) executionContext.getActionManager().getSystemService(Context.POWER_SERVICE);

    boolean isDeviceInIdleMode = powerManager.isDeviceIdleMode();

    flow.conditionEvaluated(flowContext,
        flowConnection,
        (ConditionElement) flowItem,
        this,
        isDeviceInIdleMode,
        null,
        executionContext);
  }



}
