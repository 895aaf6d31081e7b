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
 * Each action type of the part opens in the action editor with its form, is saved with the
 * defaults of its form and reads back equal from the stored flows after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionEditorsTest {

    private static final Class<?>[] TYPES = {
            AddWifiAccessPointAction.class, AnswerRingingCallAction.class, CallNumberAction.class,
            ConnectDisconnectBluetoothDeviceAction.class, ControlAudioPlayerAction.class, ControlUserInterfaceAction.class, CopyFileAction.class,
            CopyFilesAction.class, CopyTextFromClipboardAction.class, CopyTextToClipboardAction.class,
            CreateCalendarEventAction.class, CreateDirectoriesAction.class, DeleteAppCacheAction.class,
            DeleteFilesAction.class, DeleteFlowsAction.class, DismissSlideToUnlockKeyguardAction.class,
            EnableWifiAccessPointAction.class, EndCallAction.class, ExecuteCommandAction.class, ExecuteFlowsAction.class,
            ExecuteRootCommandAction.class, ExitDeviceIdleModeAction.class, ExportFlowsAction.class, FlashlightAction.class,
            GleeoCreateEntryAction.class, GleeoExportToFilesystemAction.class, GleeoStartRecordingAction.class,
            GleeoStopRecordingAction.class, ImportFlowsAction.class, InitVariableContactListAction.class,
            InitVariableFileListAction.class, InitVariableImageFileAction.class, InitVariableImageMetadataAction.class,
            InitVariableNextAlarmAction.class, InitVariablePackageInfoAction.class,
            InitVariableRandomNumberAction.class, InitVariableSystemSettingAction.class, InitVariableTextFileAction.class,
            InitVariableWifiAccessPointListAction.class, InitVariablesBluetoothDeviceListAction.class,
            InitVariablesCallLogCallAction.class, InitVariablesContactInfoAction.class, InitVariablesDeviceOrientationAction.class,
            InitVariablesFileInfoAction.class, InitVariablesGleeoProjectStructureAction.class, InitVariablesGleeoRecordingAction.class, InitVariablesMediaMetadataAction.class,
            InitVariablesMediaSessionAction.class, InitVariablesNetworkStatisticsAction.class,
            InitVariablesNetworkTrafficAction.class, InitVariablesPhoneInfoAction.class, InputSpeechAction.class,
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
