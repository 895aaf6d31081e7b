package ch.talnofen.ppam.androidautomagic;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * The app's device administrator: the camera and keyguard-feature actions name it to the
 * DevicePolicyManager, and the user activates it for them. It hands the screen lock's login
 * attempts to the service for the login attempt triggers, a failed one with the number of failed
 * attempts in a row.
 */
public class AutomagicDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        // setClass makes the intent explicit, which startService needs in order to reach a
        // service. The count comes from the DevicePolicyManager, so the trigger sees how many
        // failures came in a row, e.g. 3 after the third wrong PIN.
        context.startService(new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LOGIN_ATTEMPT_FAILED")
                .setClass(context, ActionManagerService.class)
                .putExtra("failed_attempt", getManager(context).getCurrentFailedPasswordAttempts()));
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        context.startService(new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LOGIN_ATTEMPT_SUCCESSFUL")
                .setClass(context, ActionManagerService.class));
    }
}
