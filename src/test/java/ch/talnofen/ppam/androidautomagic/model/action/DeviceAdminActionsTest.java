package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import ch.talnofen.ppam.androidautomagic.AutomagicDeviceAdminReceiver;
import ch.talnofen.ppam.androidautomagiclib.util.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Actions that work through the app's device admin, run by a flow from the unlock trigger: the
 * lock password kept encrypted beside the flow is set and the device locked while the admin is active, and without the
 * admin the camera action takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminActionsTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) runner.context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    private final ComponentName admin = new ComponentName(runner.context, AutomagicDeviceAdminReceiver.class);

    @Test
    public void lockPasswordIsSetWhileTheAdminIsActive() throws Exception {
        // The admin is made active before the flow is built; without an active admin the camera
        // test below expects the error branch.
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        // The password goes in encrypted under the action's name "PIN" plus ".password", in
        // preferences named after the action class. commit() writes it at once, so it is stored
        // before the flow runs.
        runner.context.getSharedPreferences("ActionSetLockPassword", Context.MODE_PRIVATE).edit()
                .putString("PIN.password", CryptoUtils.encrypt("ActionSetLockPassword", "2468")).commit();
        runner.flow("Lock", true, runner.action(new SetLockPasswordAction(), "PIN", "<name>PIN</name>"));

        runner.unlock();
        assertEquals("2468", shadowOf(devicePolicyManager).getLastSetPassword());
        // A null clipboard means the flow did not take the error branch.
        assertEquals(null, runner.clipboard());
    }

    @Test
    public void deviceIsLockedWhileTheAdminIsActive() throws Exception {
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        runner.flow("Lock now", true, runner.action(new LockDeviceAction(), "Lock", ""));

        runner.unlock();
        assertTrue(((KeyguardManager) runner.context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertEquals(null, runner.clipboard());
    }

    @Test
    public void cameraActionWithoutTheAdminTakesTheErrorBranch() throws Exception {
        runner.flow("Camera", true, runner.action(new SetCameraUsageStateAction(), "No camera", "<enable>false</enable>"));

        runner.unlock();
        // A null admin asks whether any admin has disabled the camera. With no admin active, it
        // must still be enabled.
        assertFalse(devicePolicyManager.getCameraDisabled(null));
        assertEquals("error", runner.clipboard());
    }
}
