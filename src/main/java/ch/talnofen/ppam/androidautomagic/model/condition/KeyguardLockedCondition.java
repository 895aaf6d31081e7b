/*
 * Reports to a flow whether the device's keyguard is currently locked, using
 * KeyguardManager.isKeyguardLocked. execute first rejects devices below API 16 by reporting false
 * with an ActionException. Otherwise it delegates to evaluateWithService, which passes the boolean
 * straight to conditionEvaluated with no error. The default name is a fixed localized string, and
 * getWarning shows the same API limit in the editor.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link Condition} which checks whether the keyguard is locked.
 */
public class KeyguardLockedCondition extends SimpleNamedCondition {

  private static final Logger LOGGER = Logger.getLogger(KeyguardLockedCondition.class.getName());

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context);
  }

  @Override
  public Disclaimer getWarning(Context context) {
    // Null means no warning. The threshold matches the version check in execute.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.condition_does_not_work_prior_to_api_version, "4.1 (Jelly Bean, API 16)"));
    }
    return null;
  }

  private String buildDefaultName(Context context) {
    return context.getResources().getString(R.string.condition_keyguard_locked_default_name);
  }

  @Override
  public void execute(Flow flow, FlowContext flowContext, FlowConnection afterConnection, final FlowItem fromItem, final ExecutionContext executionContext) {
    ActionManagerService actionManager = executionContext.getActionManager();
    // isKeyguardLocked exists only from API 16. Older devices therefore get a false result with an
    // explanatory exception, and the method returns before reaching the service call.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      if (LOGGER.isLoggable(Level.INFO)) {
        LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " this condition does not work on Android API version < 4.1 (Jelly Bean, API 16)");
      }
      flow.conditionEvaluated(flowContext, afterConnection, (ConditionElement) fromItem, this, false,
          new ActionException(actionManager.getString(R.string.condition_does_not_work_prior_to_api_version, "4.1 (Jelly Bean, API 16)")), executionContext);
      return;
    }

    evaluateWithService(flow, flowContext, afterConnection, (ConditionElement) fromItem, executionContext, actionManager);

  }

  private void evaluateWithService(Flow flow, FlowContext flowContext, FlowConnection afterConnection, ConditionElement fromItem, ExecutionContext executionContext,
      ActionManagerService actionManager) {
    // The keyguard service is fetched through the action manager on each evaluation. Its locked
    // flag becomes the condition's result directly, true when locked and false otherwise.
    KeyguardManager km = (KeyguardManager) executionContext.getActionManager().getSystemService(Context.KEYGUARD_SERVICE);
    boolean keyguardLocked = km.isKeyguardLocked();
    flow.conditionEvaluated(flowContext, afterConnection, fromItem, this, keyguardLocked, null, executionContext);
  }

}
