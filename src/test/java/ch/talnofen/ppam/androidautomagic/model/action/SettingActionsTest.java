package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Actions that change a device setting, run by a flow from the unlock trigger: a settings-table
 * write (and its refusal, which takes the error branch) and a switch on a device adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ServiceController<ActionManagerService> controller;

    private ActionManagerService start() {
        // The controller is kept so a test can destroy the service and start a new one.
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Unlocked -> action, and on its error: close system dialogs.
     */
    private void addFlow(ActionManagerService service, Action action) {
        UserPresentTrigger trigger = new UserPresentTrigger();
        trigger.setName("Unlocked");
        CloseSystemDialogsAction onError = new CloseSystemDialogsAction();
        onError.setName("On error");
        // The trigger and both actions are registered with the service before the flow that refers
        // to them is added.
        service.addTrigger(trigger);
        service.addAction(action);
        service.addAction(onError);

        Flow flow = new Flow();
        flow.setName("Setting");
        flow.getTriggerContainer().addTrigger(trigger);
        ActionElement element = new ActionElement(flow, action);
        // A normal connection from the trigger container to the action.
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(element, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        // An exception connection, followed only when the action fails.
        flow.addConnection(element, new FlowConnection(new ActionElement(flow, onError), ConnectionType.EXCEPTION, Side.EAST, Side.NORTH));
        service.addFlow(flow);
        // An added flow does not run until it is enabled.
        service.setFlowEnabled(flow, true);
    }

    /**
     * Unlocks, then lets the background work of the action finish on the main looper.
     */
    private void unlock() throws InterruptedException {
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The action's work ends on the main looper, so the assertions must wait for it.
        AppStart.settle();
    }

    private boolean errorBranchRan() {
        // The error branch shows up only as its close-system-dialogs broadcast.
        for (Intent intent : shadowOf((android.app.Application) context).getBroadcastIntents()) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private SetSystemSettingAction systemSetting(boolean verified) {
        SetSystemSettingAction action = new SetSystemSettingAction();
        action.setName("Timeout");
        action.settingCategory = EventScope.SYSTEM;
        action.settingName = Settings.System.SCREEN_OFF_TIMEOUT;
        // SCREEN_OFF_TIMEOUT is in milliseconds: 120000 is two minutes.
        action.value = "120000";
        // Only a verified action writes its value; the second test shows an unverified one taking
        // the error branch instead.
        action.setVerified(verified);
        return action;
    }

    @Test
    public void systemSettingIsWrittenAndStoredWithTheFlow() throws Exception {
        ActionManagerService service = start();
        SetSystemSettingAction action = systemSetting(true);
        addFlow(service, action);

        unlock();
        assertEquals("120000", Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertFalse(errorBranchRan());

        // The action must come back from the saved data, because the restarted service is a new
        // instance.
        service.saveData();
        controller.destroy();
        start();
        // Compared with equals, so the restored action must match the original one.
        assertEquals(action, ActionManagerHolder.getService().getAction("Timeout"));
    }

    @Test
    public void unverifiedSettingIsNotWrittenAndTakesTheErrorBranch() throws Exception {
        // The key is cleared first, so a null afterwards shows that nothing was written.
        Settings.System.putString(context.getContentResolver(), "automagic_test", null);
        SetSystemSettingAction action = systemSetting(false);
        // A name of no real setting.
        action.settingName = "automagic_test";
        addFlow(start(), action);

        unlock();
        assertNull(Settings.System.getString(context.getContentResolver(), "automagic_test"));
        assertTrue(errorBranchRan());
    }

    @Test
    public void bluetoothIsSwitchedOff() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts switched on, so the switch to off can be seen.
        adapter.enable();
        SetBluetoothStateAction action = new SetBluetoothStateAction();
        action.setName("Bluetooth off");
        action.enabled = false;
        addFlow(start(), action);

        unlock();
        assertFalse(adapter.isEnabled());
        assertFalse(errorBranchRan());
    }

    @Test
    public void microphoneIsMuted() throws Exception {
        // No field is set; as the assertion shows, the action's defaults mute the microphone.
        SetMicrophoneMuteAction action = new SetMicrophoneMuteAction();
        action.setName("Mute");
        addFlow(start(), action);

        unlock();
        assertTrue(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        assertFalse(errorBranchRan());
    }
}
