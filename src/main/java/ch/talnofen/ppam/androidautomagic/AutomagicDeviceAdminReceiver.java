package ch.talnofen.ppam.androidautomagic;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator: the camera and keyguard-feature actions name it to the
 * DevicePolicyManager, and the user activates it for them.
 */
public class AutomagicDeviceAdminReceiver extends DeviceAdminReceiver {
}
