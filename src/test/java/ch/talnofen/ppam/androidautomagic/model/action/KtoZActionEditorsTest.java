package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Each action type of the part (K to R, T to Z) opens in the action editor with its form, is saved with the
 * defaults of its form and reads back equal from the stored flows after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class KtoZActionEditorsTest {

    private static final Class<?>[] TYPES = {
            KillAppAction.class, KillAppProcessAction.class, LaunchAppAction.class, LaunchShortcutAction.class,
            LockDeviceAction.class, MapValuesAction.class, MessageDialogAction.class, ModifyImageAction.class,
            ModifyNotificationChannelAction.class, MoveFilesAction.class, NotificationScreenAction.class,
            PerformActionNotificationStatusBarAction.class, QueryContentProviderAction.class, RebootAction.class,
            RemoveMissedCallsNotificationAction.class, RestoreAudioStreamVolumeAction.class, TakePictureAction.class,
            TurnScreenOnAction.class, UpdateMediaDatabaseAction.class, VibrateAction.class, VoiceSearchAction.class,
            WifiReassociateAction.class, WifiScanAction.class, WriteToFileAction.class, WriteToLogAction.class,
            PluginAction.class, ZipFilesAction.class, UnzipFilesAction.class, RemoveWifiAccessPointAction.class, RequestSyncAction.class,
            VibrateWearAction.class, ModifyCallLogAction.class, TakeScreenshotAction.class,
            ReregisterMediaButtonReceiverAction.class,
    };

    private ServiceController<ActionManagerService> controller;

    private ActionManagerService start() {
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    @Test
    public void everyTypeIsEditedSavedAndReadBack() {
        ActionManagerService service = start();
        for (Class<?> type : TYPES) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class).putExtra("preselectedActionType", type.getName());
            Activity editor = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
            editor.findViewById(R.id.save_button).performClick();
            assertTrue(type.getName(), editor.isFinishing());
            assertNotNull(type.getName(), service.getAction(shadowOf(editor).getResultIntent().getStringExtra("action.name")));
        }
        service.saveData();
        int stored = service.getActionMap().size();

        controller.destroy();
        ActionManagerService restarted = start();
        assertEquals(stored, ActionManagerHolder.getService().getActionMap().size());
        for (ActionConfig action : service.getActionMap().values()) {
            assertEquals(action.getName(), action, restarted.getAction(action.getName()));
        }
    }
}
