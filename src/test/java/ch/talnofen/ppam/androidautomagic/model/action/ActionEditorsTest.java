package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Each action type of the parts A–I, K–R, S and T–Z opens in the action editor with its form, is saved with the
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
            SaveVariableImageFileAction.class, SetAirplaneModeAction.class, SetAlarmAction.class,
            SetAppNotificationPeekableAction.class, SetAppNotificationPriorityAction.class,
            SetAppNotificationStateAction.class, SetAudioManagerModeAction.class,
            SetAudioStreamVolumeAction.class, SetAutoRotateScreenStateAction.class,
            SetBluetoothScoStateAction.class, SetBluetoothStateAction.class,
            SetBluetoothTetheringStateAction.class, SetCameraUsageStateAction.class, SetCarUiModeAction.class,
            SetDataRoamingStateAction.class, SetDefaultInputMethodAction.class,
            SetDefaultRingtoneAction.class, SetDisabledKeyguardFeaturesAction.class, SetGpsStateAction.class,
            SetInterruptionsModeAction.class, SetKeyguardStateAction.class,
            SetMobileDatanetworkStateAction.class, SetMobileNetworkModeAction.class,
            SetNetworkLocationStateAction.class, SetNfcStateAction.class, SetNightModeAction.class,
            SetPowerSaveModeAction.class, SetRestrictBackgroundDataStateAction.class,
            SetRingerModeAction.class, SetScreenBrightnessAction.class, SetSystemSettingAction.class,
            SetTelephonyRadioStateAction.class, SetTimerAction.class, SetUsbDebuggingStateAction.class,
            SetUsbTetheringStateAction.class, SetVibrateOnRingStateAction.class, ShowCallLogAction.class,
            ShowHomeScreenAction.class, ShutdownAction.class, SilenceRingerAction.class, SleepAction.class,
            SnoozeNotificationStatusBarAction.class, StartDaydreamAction.class,
            StoreAudioStreamVolumeAction.class,
            SeekActionSoundAction.class, SetScreenOrientationAction.class,
            SetScreenTimeoutAction.class, SetWallpaperAction.class,
            SetWifiTetheringStateAction.class, ShowControlUserInterfaceGestureRecorderAction.class,
            ShowControlUserInterfaceInfosAction.class, ShowInputMethodSelectorAction.class,
            SoundAction.class, StartRecordingAudioAction.class, StartRecordingScreenAction.class,
            StopActionSoundAction.class, StopRecordingAudioAction.class,
            StopRecordingScreenAction.class,
            SendSmsAction.class, SendUssdRequestAction.class, SetAutoSyncStateAction.class,
            SetCyanogenModProfileAction.class, SetFlowStateAction.class,
            SetImmersiveModeAction.class, SetLineageSystemSettingAction.class,
            SetLiveWallpaperAction.class, SetProximityScreenOffStateAction.class,
            SetSystemLocaleAction.class, SetWifiAccessPointPriorityAction.class,
            SpeechOutputAction.class, StopActionSpeechOutputAction.class, StopFlowsAction.class,
            SetWifiStateAction.class, SetMicrophoneMuteAction.class, SetWifiSleepPolicyAction.class,
            SendBroadcastAction.class, StartActivityAction.class, StartServiceAction.class, ScanBarcodeAction.class,
            SetLockPasswordAction.class, SetLockPatternStateAction.class,
    };

    private ServiceController<ActionManagerService> controller;

    private ActionManagerService start() {
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    @Test
    public void everyTypeIsEditedSavedAndReadBack() {
        ActionManagerService service = start();
        // a device has at least its own keyboard enabled, which the input method form lists
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo("com.example.keyboard", "Keyboard", "Keyboard", null)));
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
