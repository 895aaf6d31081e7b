package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import ch.talnofen.ppam.androidautomagic.AutomagicDeviceAdminReceiver;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

/**
 * Locks the device at once, as the power button does. Needs Automagic as an active device admin.
 */
public class LockDeviceAction extends NamedAction {

  /**
   * A warning is returned only while Automagic's device admin receiver is inactive. Null means no
   * disclaimer is shown.
   */
  @Override
  public Disclaimer createDefaultSettings(Context context) {
    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // The disclaimer links to the preferences screen where the admin can be enabled.
    if (!devicePolicyManager.isAdminActive(new ComponentName(context, AutomagicDeviceAdminReceiver.class))) {
      return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.device_admin_required_disclaimer), PreferencesActivity.createIntent(context));
    }
    return null;
  }

  @Override
  public String getDefaultName(Context context) {
    return context.getResources().getString(R.string.action_lock_device_default_name);
  }

  @Override
  public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
    // The action manager serves as the context for the system service lookup.
    Context context = executionContext.getActionManager();
    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // lockNow throws a SecurityException when the admin is not active; the flow gets it as error.
    try {
      // This runs on the calling thread. Both outcomes finish the flow before execute returns.
      devicePolicyManager.lockNow();
      flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
    } catch (SecurityException e) {
      // The same text as the settings disclaimer is reused as the error message.
      flow.actionFinished(flowContext, connection, (ActionElement) item, this,
          new ActionException(context.getString(R.string.device_admin_required_disclaimer), e), executionContext);
    }
  }
}
