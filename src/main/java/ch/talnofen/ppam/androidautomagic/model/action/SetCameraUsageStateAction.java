/*
 * Allows or forbids use of the camera through DevicePolicyManager, which works only while the
 * app's device-admin receiver is active. createDefaultSettings checks this at configuration time
 * and returns warning disclaimers, some linking to the preferences screen. execute checks the API
 * level and the admin state again at run time, because either can differ from when the action was
 * configured, and reports problems as a MessageException to the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.AutomagicDeviceAdminReceiver;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.MessageException;

/**
 * An action which enables or disables the camera.
 */
public class SetCameraUsageStateAction extends SetBooleanStateAction {

    @Override
    protected String buildName(Context context, boolean enabled) {
        // The name uses "allow" or "deny" rather than "on" or "off", to match the labels below.
        return context.getResources().getString(
                R.string.action_set_camera_state_default_name,
                context.getResources().getString((enabled ? R.string.allow : R.string.deny))
        );
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.enable_camera_label);
    }

    /**
     * Replaces the toggle's "on" label with "allow", so the setting reads as a permission.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public String getOnLabel(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.allow);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public String getOffLabel(ActionActivity actionActivity) {
        // Replaces the toggle's "off" label with "deny".
        return actionActivity.getString(R.string.deny);
    }

    /**
     * Checks in order: an API level below 14, then an inactive admin, then an active admin that
     * lacks the camera policy. The first match returns a warning, and null means nothing to warn
     * about.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new Disclaimer(
                    Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.action_does_not_work_prior_to_api_version, "4.0 (Ice Cream Sandwich, API 14)"));
        } else {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName cn = new ComponentName(context, AutomagicDeviceAdminReceiver.class);
            if (!devicePolicyManager.isAdminActive(cn)) {
                final String message = context.getResources().getString(R.string.device_admin_required_disclaimer);
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING, message, PreferencesActivity.createIntent(context));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                        && isAdminRefreshRequired(context, devicePolicyManager)) {
                    final String message = context.getResources().getString(R.string.device_admin_refresh_required_disclaimer);
                    return new Disclaimer(Disclaimer.DisclaimerType.WARNING, message, PreferencesActivity.createIntent(context));
                }
            }
            return null;
        }
    }

    /**
     * True when the active admin has not been granted USES_POLICY_DISABLE_CAMERA. The user is then
     * sent to the preferences screen, as the refresh disclaimer says.
     */
    private boolean isAdminRefreshRequired(Context context, DevicePolicyManager devicePolicyManager) {
        return !devicePolicyManager.hasGrantedPolicy(new ComponentName(context, AutomagicDeviceAdminReceiver.class), DeviceAdminInfo.USES_POLICY_DISABLE_CAMERA);
    }

    @Override
    public void execute(final Flow actionFlowTicket, final FlowContext actionFlow, final FlowConnection itemConnection, final FlowItem actionFlowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, this, new MessageException(
                    actionManagerService.getString(R.string.action_does_not_work_prior_to_api_version, "4.0 (Ice Cream Sandwich, API 14)")), executionContext);
        } else {
            applyCameraState(actionFlowTicket, actionFlow, itemConnection, actionFlowItem, executionContext);
        }
    }

    private void applyCameraState(Flow actionFlowTicket, FlowContext actionFlow, FlowConnection itemConnection, FlowItem actionFlowItem, ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) executionContext.getActionManager().getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName cn = new ComponentName(actionManagerService, AutomagicDeviceAdminReceiver.class);
        // The admin state is checked again at run time because the admin can be deactivated after
        // the action was configured.
        if (devicePolicyManager.isAdminActive(cn)) {
            // The value is inverted: enabled true (allow) passes false, so the camera is not
            // disabled; enabled false disables it.
            devicePolicyManager.setCameraDisabled(cn, !enabled);
            actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetCameraUsageStateAction.this, null, executionContext);

        } else {
            // Without an active admin the camera policy cannot be set, so the action fails with a
            // localized message.
            actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, this, new MessageException(actionManagerService.getString(R.string.device_admin_disabled_message)), executionContext);
        }
    }
}
