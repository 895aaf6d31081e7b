package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Device state actions: the flashlight is switched off through the camera's torch; a device
 * without a camera flash takes the error branch when the light is to be switched on.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateActionsTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    /**
     * Grants the camera permission first, so only the flash setup of each test decides the
     * outcome.
     */
    private void flashlightFlow(boolean enable) throws Exception {
        shadowOf((Application) runner.context).grantPermissions(Manifest.permission.CAMERA);
        runner.flow("Light", true, runner.action(new FlashlightAction(), "light", "<enable>" + enable + "</enable>"));
    }

    @Test
    public void flashlightIsSwitchedOff() throws Exception {
        CameraManager cameraManager = (CameraManager) runner.context.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" must report a flash, and the package manager the flash feature, so the action
        // finds a torch to switch.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera("0", characteristics);
        shadowOf(runner.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The torch starts on, so the off state asserted below can only come from the action.
        cameraManager.setTorchMode("0", true);
        flashlightFlow(false);

        runner.unlock();

        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertNull(runner.clipboard());
    }

    @Test
    public void deviceWithoutFlashTakesTheErrorBranch() throws Exception {
        // With no flash feature, switching the light on must take the error branch, even with the
        // permission granted.
        shadowOf(runner.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        flashlightFlow(true);

        runner.unlock();

        assertEquals("error", runner.clipboard());
    }
}
