/*
 * Builds one fixed catalog of the trigger, condition and action classes the program knows. Each
 * class is paired with a string key, an English name, a label or description, and an array of
 * ComponentTag categories. The private constructor makes one register call per type, and each call
 * fills this class's lookup maps in both directions before passing the same values to
 * ComponentRegistry.INSTANCE. Every map is a LinkedHashMap, so iteration returns types in
 * registration order: triggers, then conditions, then actions. Each kind has its own key and name
 * maps, while one categories map keyed by class serves all three.
 */
package ch.talnofen.ppam.androidautomagic.service;

import ch.talnofen.ppam.androidautomagic.model.ComponentTag;
import ch.talnofen.ppam.androidautomagic.model.action.Action;
import ch.talnofen.ppam.androidautomagic.model.action.AddWifiAccessPointAction;
import ch.talnofen.ppam.androidautomagic.model.action.AnswerRingingCallAction;
import ch.talnofen.ppam.androidautomagic.model.action.CallNumberAction;
import ch.talnofen.ppam.androidautomagic.model.action.ClearAutomagicLogAction;
import ch.talnofen.ppam.androidautomagic.model.action.CloseSystemDialogsAction;
import ch.talnofen.ppam.androidautomagic.model.action.CombineImagesAction;
import ch.talnofen.ppam.androidautomagic.model.action.CompareImagesAction;
import ch.talnofen.ppam.androidautomagic.model.action.ConnectDisconnectBluetoothDeviceAction;
import ch.talnofen.ppam.androidautomagic.model.action.ControlAudioPlayerAction;
import ch.talnofen.ppam.androidautomagic.model.action.ControlUserInterfaceAction;
import ch.talnofen.ppam.androidautomagic.model.action.CopyFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.CopyFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.CopyTextFromClipboardAction;
import ch.talnofen.ppam.androidautomagic.model.action.CopyTextToClipboardAction;
import ch.talnofen.ppam.androidautomagic.model.action.CreateCalendarEventAction;
import ch.talnofen.ppam.androidautomagic.model.action.CreateDirectoriesAction;
import ch.talnofen.ppam.androidautomagic.model.action.DeleteAppCacheAction;
import ch.talnofen.ppam.androidautomagic.model.action.DeleteFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.DeleteFlowsAction;
import ch.talnofen.ppam.androidautomagic.model.action.DeleteHttpRequestCookiesAction;
import ch.talnofen.ppam.androidautomagic.model.action.DismissSlideToUnlockKeyguardAction;
import ch.talnofen.ppam.androidautomagic.model.action.DoNothingAction;
import ch.talnofen.ppam.androidautomagic.model.action.DownloadUrlAction;
import ch.talnofen.ppam.androidautomagic.model.action.EnableWifiAccessPointAction;
import ch.talnofen.ppam.androidautomagic.model.action.DropboxCreateDirectoriesAction;
import ch.talnofen.ppam.androidautomagic.model.action.DropboxDeleteFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.DropboxDownloadFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.DropboxInitVariableFileListAction;
import ch.talnofen.ppam.androidautomagic.model.action.DropboxUploadFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.DropboxUploadFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.EndCallAction;
import ch.talnofen.ppam.androidautomagic.model.action.ExecuteCommandAction;
import ch.talnofen.ppam.androidautomagic.model.action.ExecuteFlowsAction;
import ch.talnofen.ppam.androidautomagic.model.action.ExecuteRootCommandAction;
import ch.talnofen.ppam.androidautomagic.model.action.ExecuteSshCommandAction;
import ch.talnofen.ppam.androidautomagic.model.action.ExitDeviceIdleModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.ExportFlowsAction;
import ch.talnofen.ppam.androidautomagic.model.action.FlashlightAction;
import ch.talnofen.ppam.androidautomagic.model.action.FtpCreateDirectoriesAction;
import ch.talnofen.ppam.androidautomagic.model.action.FtpDeleteFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.FtpDownloadFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.FtpInitVariableFileListAction;
import ch.talnofen.ppam.androidautomagic.model.action.FtpUploadFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.FtpUploadFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.GleeoCreateEntryAction;
import ch.talnofen.ppam.androidautomagic.model.action.GleeoExportToFilesystemAction;
import ch.talnofen.ppam.androidautomagic.model.action.GleeoStartRecordingAction;
import ch.talnofen.ppam.androidautomagic.model.action.GleeoStopRecordingAction;
import ch.talnofen.ppam.androidautomagic.model.action.GoogleDriveCreateDirectoriesAction;
import ch.talnofen.ppam.androidautomagic.model.action.GoogleDriveDeleteFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.GoogleDriveDownloadFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.GoogleDriveInitVariableFileListAction;
import ch.talnofen.ppam.androidautomagic.model.action.GoogleDriveUploadFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.HideCustomWidgetOverlayAction;
import ch.talnofen.ppam.androidautomagic.model.action.HideCustomWidgetOverlayWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.HttpRequestAction;
import ch.talnofen.ppam.androidautomagic.model.action.ImportFlowsAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableContactListAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableFileListAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableImageFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableImageMetadataAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableLocationAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableNextAlarmAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableNotificationsStatusBarAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablePackageInfoAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableRandomNumberAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableSystemSettingAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableSystemSettingWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableTextFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableWifiAccessPointListAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesBluetoothDeviceListAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesCallLogCallAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesContactInfoAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesDeviceOrientationAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesFileInfoAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesGleeoProjectStructureAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesGleeoRecordingAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesMediaMetadataAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesMediaSessionAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesNetworkStatisticsAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesNetworkTrafficAction;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariablesPhoneInfoAction;
import ch.talnofen.ppam.androidautomagic.model.action.InputDialogAction;
import ch.talnofen.ppam.androidautomagic.model.action.InputSpeechAction;
import ch.talnofen.ppam.androidautomagic.model.action.InputSpeechWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.KillAppAction;
import ch.talnofen.ppam.androidautomagic.model.action.KillAppProcessAction;
import ch.talnofen.ppam.androidautomagic.model.action.LaunchAppAction;
import ch.talnofen.ppam.androidautomagic.model.action.LaunchShortcutAction;
import ch.talnofen.ppam.androidautomagic.model.action.LockDeviceAction;
import ch.talnofen.ppam.androidautomagic.model.action.MailGmailAction;
import ch.talnofen.ppam.androidautomagic.model.action.MapValuesAction;
import ch.talnofen.ppam.androidautomagic.model.action.MessageDialogAction;
import ch.talnofen.ppam.androidautomagic.model.action.ModifyAutomagicNotificationStatusBarAction;
import ch.talnofen.ppam.androidautomagic.model.action.ModifyCallLogAction;
import ch.talnofen.ppam.androidautomagic.model.action.ModifyImageAction;
import ch.talnofen.ppam.androidautomagic.model.action.ModifyNotificationChannelAction;
import ch.talnofen.ppam.androidautomagic.model.action.MoveFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.NotificationScreenAction;
import ch.talnofen.ppam.androidautomagic.model.action.NotificationScreenWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.NotificationStatusBarAction;
import ch.talnofen.ppam.androidautomagic.model.action.OpenBrowserUrlAction;
import ch.talnofen.ppam.androidautomagic.model.action.PerformActionNotificationStatusBarAction;
import ch.talnofen.ppam.androidautomagic.model.action.PluginAction;
import ch.talnofen.ppam.androidautomagic.model.action.PostTweetAction;
import ch.talnofen.ppam.androidautomagic.model.action.PostTwitterDirectMessageAction;
import ch.talnofen.ppam.androidautomagic.model.action.QueryContentProviderAction;
import ch.talnofen.ppam.androidautomagic.model.action.RebootAction;
import ch.talnofen.ppam.androidautomagic.model.action.RemoveMissedCallsNotificationAction;
import ch.talnofen.ppam.androidautomagic.model.action.RemoveNotificationStatusBarAction;
import ch.talnofen.ppam.androidautomagic.model.action.RemoveWifiAccessPointAction;
import ch.talnofen.ppam.androidautomagic.model.action.RequestSyncAction;
import ch.talnofen.ppam.androidautomagic.model.action.ReregisterMediaButtonReceiverAction;
import ch.talnofen.ppam.androidautomagic.model.action.RestoreAudioStreamVolumeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SaveVariableImageFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.SaveWidgetImageFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.ScanBarcodeAction;
import ch.talnofen.ppam.androidautomagic.model.action.ScriptAction;
import ch.talnofen.ppam.androidautomagic.model.action.SeekActionSoundAction;
import ch.talnofen.ppam.androidautomagic.model.action.SendBroadcastAction;
import ch.talnofen.ppam.androidautomagic.model.action.SendWakeOnLanPacketAction;
import ch.talnofen.ppam.androidautomagic.model.action.SendSmsAction;
import ch.talnofen.ppam.androidautomagic.model.action.SendUssdRequestAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetAirplaneModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetAlarmAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetAppNotificationPeekableAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetAppNotificationPriorityAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetAppNotificationStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetAudioManagerModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetAudioStreamVolumeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetAutoRotateScreenStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetAutoSyncStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetBluetoothScoStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetBluetoothStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetBluetoothTetheringStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetCameraUsageStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetCarUiModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetCyanogenModProfileAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetDataRoamingStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetDefaultInputMethodAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetDefaultRingtoneAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetDisabledKeyguardFeaturesAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetFlowStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetGpsStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetImmersiveModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetInterruptionsModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetKeyguardStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetLineageSystemSettingAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetLiveWallpaperAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetLockPasswordAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetLockPatternStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetMicrophoneMuteAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetMobileDatanetworkStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetMobileNetworkModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetNetworkLocationStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetNfcStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetNightModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetPowerSaveModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetProximityScreenOffStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetRestrictBackgroundDataStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetRingerModeAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetScreenBrightnessAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetScreenOrientationAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetScreenTimeoutAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSpeakerphoneStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSystemLocaleAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSystemSettingAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSystemSettingWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetTelephonyRadioStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetTimerAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetUsbDebuggingStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetUsbTetheringStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetVibrateOnRingStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetWallpaperAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetWifiAccessPointPriorityAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetWifiSleepPolicyAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetWifiStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetWifiStateWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetWifiTetheringStateAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowCallLogAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowControlUserInterfaceGestureRecorderAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowControlUserInterfaceInfosAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowCustomWidgetOverlayAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowCustomWidgetOverlayWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowHomeScreenAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowInputMethodSelectorAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShutdownAction;
import ch.talnofen.ppam.androidautomagic.model.action.SilenceRingerAction;
import ch.talnofen.ppam.androidautomagic.model.action.SleepAction;
import ch.talnofen.ppam.androidautomagic.model.action.SnoozeNotificationStatusBarAction;
import ch.talnofen.ppam.androidautomagic.model.action.SoundAction;
import ch.talnofen.ppam.androidautomagic.model.action.SpeechOutputAction;
import ch.talnofen.ppam.androidautomagic.model.action.StartActivityAction;
import ch.talnofen.ppam.androidautomagic.model.action.StartDaydreamAction;
import ch.talnofen.ppam.androidautomagic.model.action.StartRecordingAudioAction;
import ch.talnofen.ppam.androidautomagic.model.action.StartRecordingScreenAction;
import ch.talnofen.ppam.androidautomagic.model.action.StartServiceAction;
import ch.talnofen.ppam.androidautomagic.model.action.StopActionSoundAction;
import ch.talnofen.ppam.androidautomagic.model.action.StopActionSpeechOutputAction;
import ch.talnofen.ppam.androidautomagic.model.action.StopFlowsAction;
import ch.talnofen.ppam.androidautomagic.model.action.StopRecordingAudioAction;
import ch.talnofen.ppam.androidautomagic.model.action.StopRecordingScreenAction;
import ch.talnofen.ppam.androidautomagic.model.action.StoreAudioStreamVolumeAction;
import ch.talnofen.ppam.androidautomagic.model.action.TakePictureAction;
import ch.talnofen.ppam.androidautomagic.model.action.TakeScreenshotAction;
import ch.talnofen.ppam.androidautomagic.model.action.TurnScreenOnAction;
import ch.talnofen.ppam.androidautomagic.model.action.TurnScreenOnWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.UnzipFilesAction;
import ch.talnofen.ppam.androidautomagic.model.action.UpdateMediaDatabaseAction;
import ch.talnofen.ppam.androidautomagic.model.action.UpdateQuickSettingsTileAction;
import ch.talnofen.ppam.androidautomagic.model.action.VibrateAction;
import ch.talnofen.ppam.androidautomagic.model.action.VibrateWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.VoiceSearchAction;
import ch.talnofen.ppam.androidautomagic.model.action.WifiReassociateAction;
import ch.talnofen.ppam.androidautomagic.model.action.WifiScanAction;
import ch.talnofen.ppam.androidautomagic.model.action.WriteHttpResponseFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.WriteHttpResponseTextAction;
import ch.talnofen.ppam.androidautomagic.model.action.WriteToFileAction;
import ch.talnofen.ppam.androidautomagic.model.action.WriteToLogAction;
import ch.talnofen.ppam.androidautomagic.model.action.ZipFilesAction;
import ch.talnofen.ppam.androidautomagic.model.condition.ActionSoundPlayingCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.ActiveCyanogenModProfileCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.ActiveNetworkTypeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.AirplaneModeOnCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.AndroidWearDeviceConnectedCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.AppProcessRunningCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.AppTaskRunningCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.AudioManagerModeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.AudioStreamActiveCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.AudioVolumeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.AutoRotateScreenEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.AutoSyncEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.BatteryLevelBleCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.BatteryLevelCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.BatteryLevelWearCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.BiometricAuthenticationDialogCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.BluetoothDeviceConnectedCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.BluetoothEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.BluetoothLeDeviceAvailableCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.BluetoothScoOnCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.CalendarEventCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.CallStateCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition;
import ch.talnofen.ppam.androidautomagic.model.condition.ConfirmationDialogCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.CustomWidgetOverlayShowingCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.DebugDialogCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.DeviceIdleModeActiveCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.DeviceOrientationCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.DeviceStorageSpaceCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.DeviceStorageSpaceLowCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.DoNothingCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.DockStateCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.ExecutionCountCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.ExpressionCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.FlashlightOnCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.FlowEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.FlowExecutingCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.GleeoRecordingCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.GmailUnreadConversationCountCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.HardwareKeyboardStateCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.HardwareKeyboardTypeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.HostReachableCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.InterruptionsModeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.KeyguardLockedCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.KeyguardSecureCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.LightSensorCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.LocationCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.LocationEnteringCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.LocationProviderEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.MagneticFieldSensorCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.MicrophoneMuteCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.MobileDatanetworkEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.MobileDatanetworkTypeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.MusicActiveCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.NetworkConnectedCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.NfcEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.NightModeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.NotificationStatusBarDisplayedCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PhoneCellCdmaCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PhoneCellGsmCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PhoneServiceStateCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PhoneSignalStrengthCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PluginCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PowerConnectedCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PowerConnectedWearCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PowerSaveModeEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PressureSensorCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.ProximitySensorCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.RingerModeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.RoamingCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.RootSettingEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.ScreenAutoBrightnessEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.ScreenOnCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.ScreenOrientationCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.ServiceRunningCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.SoundLevelCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.SpeakerphoneOnCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.TelephonyRadioEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.TimeRangeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.TheaterModeOnWearCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.UiModeCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.UsbTetheringEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.VibrateOnRingEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.WifiAccessPointEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.WifiAvailableCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.WifiConnectedCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.WifiSignalLevelCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.WifiStateCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.WifiTetheringStateCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.WiredHeadsetPluggedCondition;
import ch.talnofen.ppam.androidautomagic.model.trigger.AccessibilityButtonTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ActiveNetworkTypeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ActivityEndedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ActivityStartedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AirplaneModeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AndroidWearDeviceConnectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AppPackageEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AppTaskEndedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AppTaskStartedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AssistTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AudioVolumeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AutoSyncStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AutomagicNotificationSelectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AutomagicStartupTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.BatteryLevelTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.BatteryLevelWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.BatteryLowOkayTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.BluetoothDeviceConnectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.BluetoothDeviceDisconnectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.BluetoothStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.CalendarEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.CalendarTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.CarUiModeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ClipboardChangedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.CommandOutputTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.CompassTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ContentProviderChangedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.CyanogenModQuickSettingsTileSelectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.DaydreamStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.DeskUiModeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.DeviceIdleModeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.DeviceOrientationTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.DeviceStorageSpaceLowOkayTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.DisplayStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.DockEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.FileObserverTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.FingerprintGestureTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.GeneralBroadcastTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.GleeoRecordingStartedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.GleeoRecordingStoppedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.GlobalVariableDateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.GlobalVariableTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.GpsStatusEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.HardwareKeyboardStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.HardwareKeyboardTypeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.HttpRequestTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.IncomingCallTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.InterruptionsModeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.K9MailReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.KeyEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LaunchBrowserAppIntentReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LaunchCalculatorAppIntentReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LaunchCalendarAppIntentReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LaunchContactsAppIntentReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LaunchMailAppIntentReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LaunchMusicAppIntentReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LauncherTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LightSensorTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LocaleAdjustedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LocationProviderStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LocationTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LoginAttemptTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.MagneticFieldSensorTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.MediaButtonEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.MediaSessionChangedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.MobileDatanetworkTypeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NextAlarmTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NfcStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NfcTagTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationScreenDisplayedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationStatusBarDisplayedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationStatusBarRemovedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationStatusBarSelectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.OutgoingCallTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PeriodicLocationUpdateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PeriodicTimerInexactTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PeriodicTimerTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PeriodicUserActivityUpdateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneCellCdmaTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneCellGsmTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneServiceStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneSignalStrengthTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PluginEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PluginTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PowerConnectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PowerConnectedWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PowerSaveModeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PressureSensorTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ProximitySensorTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.QuickSettingsTileSelectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.RingerModeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ScreenOrientationTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SendIntentReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SendMultipleIntentReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ShakeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ShortcutTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ShortcutWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ShutdownTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SignificantMotionSensorTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SimStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SmsDeliveryReportReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SmsReceiveTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SmsSentTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SoundLevelTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SpeechWebSearchRequestedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SpeedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.StepCounterSensorTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.StorageMediaEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SystemSettingChangedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SystemSettingChangedWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TakeNoteWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TheaterModeWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TimeAdjustedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TimeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TimezoneAdjustedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserInterfaceEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ViewWebUrlIntentReceivedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.VoiceCommandRequestedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.VolumeLongPressEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.WifiConnectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.WifiDisconnectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.WifiScanResultsAvailableTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.WifiStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.WifiTetheringStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.WiredHeadsetPluggedTrigger;
import java.util.LinkedHashMap;

/**
 * Registry of the known trigger, condition and action types with their keys, names,
 * descriptions and categories.
 */
final public class TypeRegistry {

    /**
     * Created in the static initializer, so the first use that initializes this class, such as a
     * call to load, runs the whole constructor once. The JVM's class-initialization lock makes
     * other threads wait until it finishes. Every register call reads ComponentRegistry.INSTANCE,
     * so that field must already hold an object when this line runs; otherwise the first
     * registerTrigger call throws NullPointerException. An exception thrown here surfaces as
     * ExceptionInInitializerError, and later uses of the class then fail with
     * NoClassDefFoundError.
     */
    public static final TypeRegistry INSTANCE = new TypeRegistry();

    /**
     * Maps a trigger key to its class; after the first register call, "time" maps to
     * TimeTrigger.class. LinkedHashMap.put on a key already present replaces the value but keeps
     * the key's first position. So a second registration under a repeated key would win for
     * lookups, while the key stayed where the first registration put it in iteration order.
     */
    private LinkedHashMap<String, Class<? extends Trigger>> triggerClassesByKey = new LinkedHashMap<>();
    /**
     * Maps the exact English name to the class. Names are not derived from keys:
     * "battery_low_okay" is registered with the name "Battery Low Condition". A lookup here must
     * therefore pass the name exactly as registered, including case, spaces and any
     * "(Experimental)" suffix.
     */
    private LinkedHashMap<String, Class<? extends Trigger>> triggerClassesByName = new LinkedHashMap<>();
    /**
     * Reverse of triggerClassesByKey, keyed by Class object. If two classes were ever registered
     * under one key, triggerClassesByKey would keep only the later class, but this map would still
     * hold both classes pointing at that key. The two directions would then stop being inverses of
     * each other.
     */
    private LinkedHashMap<Class<? extends Trigger>, String> triggerKeysByClass = new LinkedHashMap<>();
    /**
     * Reverse of triggerClassesByName. The label handed to registerTrigger gets no map here; it is
     * only forwarded to ComponentRegistry, so this class keeps no label-to-trigger lookup.
     */
    private LinkedHashMap<Class<? extends Trigger>, String> triggerNamesByClass = new LinkedHashMap<>();

    /**
     * Condition keys to classes. Kept apart from the trigger maps, so keys used by both kinds
     * resolve to the condition class here and to the trigger class there. Such keys include
     * "battery_level", "wifi_state", "location" and "calendar_event".
     */
    private LinkedHashMap<String, Class<? extends Condition>> conditionClassesByKey = new LinkedHashMap<>();
    /**
     * Condition names to classes. The empty string is a real key here: the first condition
     * registration, DoNothingCondition, is given the name "".
     */
    private LinkedHashMap<String, Class<? extends Condition>> conditionClassesByName = new LinkedHashMap<>();
    /**
     * Uses each condition's description string as a lookup key. Two conditions with an equal
     * description would collide: the later one would replace the earlier here, while both kept
     * their own entries in conditionDescriptionsByClass. DoNothingCondition puts "" into this map.
     */
    private LinkedHashMap<String, Class<? extends Condition>> conditionClassesByDescription = new LinkedHashMap<>();
    /**
     * Reverse of conditionClassesByKey; once the condition section has run,
     * LocationCondition.class maps to "location" and DoNothingCondition.class to "do_nothing".
     */
    private LinkedHashMap<Class<? extends Condition>, String> conditionKeysByClass = new LinkedHashMap<>();
    /**
     * Condition class to English name; DoNothingCondition.class maps to the empty string, so an
     * empty result here is a registered value, not a sign of absence, while absence gives null.
     */
    private LinkedHashMap<Class<? extends Condition>, String> conditionNamesByClass = new LinkedHashMap<>();
    /**
     * Condition class to description, the same string registerCondition forwards to
     * ComponentRegistry. Together with conditionClassesByDescription it lets a caller go from
     * description to class and back.
     */
    private LinkedHashMap<Class<? extends Condition>, String> conditionDescriptionsByClass = new LinkedHashMap<>();

    /**
     * Action keys to classes. Kept apart from the trigger and condition key maps, so "shutdown",
     * "http_request", "plugin" and "do_nothing", which other kinds also use, do not clash here.
     */
    private LinkedHashMap<String, Class<? extends Action>> actionClassesByKey = new LinkedHashMap<>();
    /**
     * Action names to classes. "Shutdown" is both a trigger name and an action name, and each is
     * resolved only in its own kind's name map.
     */
    private LinkedHashMap<String, Class<? extends Action>> actionClassesByName = new LinkedHashMap<>();
    /**
     * Action descriptions to classes, with the same collision rule as the condition description
     * map. The empty string maps to DoNothingAction because its description is "".
     */
    private LinkedHashMap<String, Class<? extends Action>> actionClassesByDescription = new LinkedHashMap<>();
    /**
     * Reverse of actionClassesByKey; for example SleepAction.class maps to "sleep" after the
     * action section has run.
     */
    private LinkedHashMap<Class<? extends Action>, String> actionKeysByClass = new LinkedHashMap<>();
    /**
     * Action class to English name; DoNothingAction.class maps to "", which differs from an absent
     * class, for which get returns null.
     */
    private LinkedHashMap<Class<? extends Action>, String> actionNamesByClass = new LinkedHashMap<>();
    /**
     * Action class to description; paired with actionClassesByDescription, both filled from the
     * same argument in registerAction.
     */
    private LinkedHashMap<Class<? extends Action>, String> actionDescriptionsByClass = new LinkedHashMap<>();

    /**
     * One map for all three kinds, keyed by class rather than by key string, because key strings
     * repeat across kinds. The value is the varargs array itself. A call with no tags, such as
     * either do_nothing registration, stores an array of length 0, not null, so a caller can loop
     * over it without a null check. The array keeps the argument order and any repeated tag.
     */
    private LinkedHashMap<Class<?>, ComponentTag[]> categoriesByClass = new LinkedHashMap<>();

    /**
     * Private, so INSTANCE is the one object the shown code creates. The order of calls fixes the
     * iteration order of every map here and the order in which ComponentRegistry receives
     * registrations. Each register call writes this class's maps first and calls ComponentRegistry
     * last. An exception from that last call leaves the entry in the local maps but aborts the
     * constructor and, with it, class initialization. A new type needs one call in its kind's
     * section, and its position decides where iteration returns it.
     */
    private TypeRegistry() {
        // First trigger registered, so it is the first entry of the four trigger maps and of
        // categoriesByClass. After this call triggerClassesByKey.get("time") returns
        // TimeTrigger.class, and categoriesByClass holds the one-element array {TIME} for that
        // class.
        registerTrigger(TimeTrigger.class, "time", "Time", "时间触发", ComponentTag.TIME);
        // "location" is also the key of LocationCondition in the condition section. The two never
        // meet because triggerClassesByKey and conditionClassesByKey are different maps.
        registerTrigger(LocationTrigger.class, "location", "Location", "进出位置事件触发", ComponentTag.LOCATION);
        // "periodic_timer" and the later "periodic_timer_inexact" are distinct strings, so each
        // trigger class gets its own key entry; a lookup by the shorter key never returns the
        // inexact variant.
        registerTrigger(PeriodicTimerTrigger.class, "periodic_timer", "Periodic Timer", "定期计时触发", ComponentTag.TIME);
        // Two tags produce the two-element array {UI, AUTOMAGIC}. categoriesByClass stores it as
        // given, without sorting or removing repeats.
        registerTrigger(ShortcutTrigger.class, "shortcut", "Shortcut", "快捷方式触发", ComponentTag.UI, ComponentTag.AUTOMAGIC);
        registerTrigger(CalendarTrigger.class, "calendar", "Calendar", "日历触发", ComponentTag.TIME);
        registerTrigger(GleeoRecordingStartedTrigger.class, "gleeo_recording_started", "Gleeo Recording Started", "启动Gleeo录制触发", ComponentTag.GLEEO);
        registerTrigger(GleeoRecordingStoppedTrigger.class, "gleeo_recording_stopped", "Gleeo Recording Stopped", "停止Gleeo录制触发", ComponentTag.GLEEO);
        registerTrigger(PeriodicLocationUpdateTrigger.class, "periodic_location_update", "Periodic Location Update", "定期更新定位触发", ComponentTag.LOCATION);
        // The name is not the title-cased key: "battery_low_okay" pairs with "Battery Low
        // Condition". So triggerClassesByName.get("Battery Low Okay") returns null, while the
        // registered name returns BatteryLowOkayTrigger.class.
        registerTrigger(BatteryLowOkayTrigger.class, "battery_low_okay", "Battery Low Condition", "电池状态触发", ComponentTag.SYSTEM);
        registerTrigger(BatteryLevelTrigger.class, "battery_level", "Battery Level", "手机电量事件触发", ComponentTag.SYSTEM);
        // Key "power_connected" pairs with the name "Power Source". The condition registered under
        // the same key uses "Power Source Connected", so one key string leads to two different
        // names depending on which kind's maps are asked.
        registerTrigger(PowerConnectedTrigger.class, "power_connected", "Power Source", "充电状态触发", ComponentTag.SYSTEM);
        registerTrigger(SmsReceiveTrigger.class, "sms_receive", "SMS Received", "收到短信触发", ComponentTag.PHONE);
        // Two tags, VARIABLE then AUTOMAGIC, stored as a two-element array in that order.
        registerTrigger(GlobalVariableTrigger.class, "global_variable", "Global Variable", "全局变量触发", ComponentTag.VARIABLE, ComponentTag.AUTOMAGIC);
        registerTrigger(OutgoingCallTrigger.class, "outgoing_call", "Outgoing Call", "拨出电话触发", ComponentTag.PHONE);
        registerTrigger(IncomingCallTrigger.class, "incoming_call", "Incoming Call", "打入电话触发", ComponentTag.PHONE);
        registerTrigger(StorageMediaEventTrigger.class, "storage_media_event", "Storage Media Event", "存储媒体事件触发", ComponentTag.SYSTEM, ComponentTag.FILE);
        registerTrigger(DisplayStateTrigger.class, "display_state", "Display State", "屏幕状态触发", ComponentTag.DISPLAY);
        registerTrigger(WifiConnectedTrigger.class, "wifi_connected", "WiFi Connected", "连接WiFi事件触发", ComponentTag.WIFI);
        registerTrigger(WifiDisconnectedTrigger.class, "wifi_disconnected", "WiFi Disconnected", "断开WiFi事件触发", ComponentTag.WIFI);
        // The started and ended triggers are separate classes with separate keys and names, so
        // each fills its own entry in every trigger map; neither registration replaces the other.
        registerTrigger(AppTaskStartedTrigger.class, "app_task_started", "App Task Started", "启动应用任务触发", ComponentTag.SYSTEM);
        registerTrigger(AppTaskEndedTrigger.class, "app_task_ended", "App Task Ended", "结束应用任务触发", ComponentTag.SYSTEM);
        registerTrigger(WiredHeadsetPluggedTrigger.class, "wired_headset_plugged", "Wired Headset Plugged", "有线耳机状态触发", ComponentTag.AUDIO);
        registerTrigger(ShakeTrigger.class, "shake", "Shake", "摇晃感应状态触发", ComponentTag.SENSOR);
        registerTrigger(DeviceOrientationTrigger.class, "device_orientation", "Device Orientation", "设备方向状态触发", ComponentTag.SENSOR);
        registerTrigger(CarUiModeTrigger.class, "car_ui_mode", "Car UI Mode", "驾驶模式状态触发", ComponentTag.UI);
        registerTrigger(DeskUiModeTrigger.class, "desk_ui_mode", "Desk UI Mode", "桌面模式状态触发", ComponentTag.UI);
        registerTrigger(DockEventTrigger.class, "dock_event", "Dock Event", "基座事件触发", ComponentTag.SYSTEM);
        registerTrigger(WifiScanResultsAvailableTrigger.class, "wifi_scan_results_available", "WiFi Scan Results Available", "WiFi扫描结果触发", ComponentTag.WIFI);
        registerTrigger(BluetoothDeviceConnectedTrigger.class, "bluetooth_device_connected", "Bluetooth Device Connected", "连接蓝牙设备事件触发", ComponentTag.BLUETOOTH);
        registerTrigger(BluetoothDeviceDisconnectedTrigger.class, "bluetooth_device_disconnected", "Bluetooth Device Disconnected", "断开蓝牙设备事件触发", ComponentTag.BLUETOOTH);
        registerTrigger(AutoSyncStateTrigger.class, "auto_sync_state", "Auto Sync State", "自动同步状态触发", ComponentTag.SYSTEM);
        registerTrigger(BluetoothStateTrigger.class, "bluetooth_state", "Bluetooth State", "蓝牙状态触发", ComponentTag.BLUETOOTH);
        registerTrigger(FileObserverTrigger.class, "file_observer", "File Observer", "文件监听事件触发", ComponentTag.SYSTEM, ComponentTag.FILE);
        registerTrigger(AutomagicStartupTrigger.class, "automagic_startup", "Automagic Startup", "启动Automagic触发", ComponentTag.AUTOMAGIC);
        registerTrigger(CompassTrigger.class, "compass", "Compass", "方位变化触发", ComponentTag.SENSOR);
        registerTrigger(NfcTagTrigger.class, "nfc_tag", "NFC Tag", "NFC标签事件触发", ComponentTag.SYSTEM, ComponentTag.SENSOR);
        registerTrigger(NotificationStatusBarSelectedTrigger.class, "notification_status_bar_selected", "Notification on Statusbar Selected", "点击状态栏通知触发", ComponentTag.NOTIFICATION);
        registerTrigger(UserPresentTrigger.class, "user_present", "User Present", "解锁成功事件触发", ComponentTag.SYSTEM);
        registerTrigger(AirplaneModeTrigger.class, "airplane_mode", "Airplane Mode", "飞行模式状态触发", ComponentTag.NET);
        // The name "Device Storage Space Low" is also the name of the condition keyed
        // "device_storage_space_low". The name maps are per kind, so triggerClassesByName returns
        // this trigger for that string and conditionClassesByName returns the condition. The keys
        // differ as well, since this one ends in "_okay".
        registerTrigger(DeviceStorageSpaceLowOkayTrigger.class, "device_storage_space_low_okay", "Device Storage Space Low", "设备存储空间状态触发", ComponentTag.SYSTEM, ComponentTag.FILE);
        registerTrigger(PeriodicTimerInexactTrigger.class, "periodic_timer_inexact", "Periodic Timer Inexact", "定期计时触发(不精确)", ComponentTag.TIME);
        registerTrigger(PhoneServiceStateTrigger.class, "phone_service_state", "Phone Service State", "手机服务状态触发", ComponentTag.PHONE);
        registerTrigger(ScreenOrientationTrigger.class, "screen_orientation", "Screen Orientation", "屏幕方向状态触发", ComponentTag.DISPLAY);
        registerTrigger(ProximitySensorTrigger.class, "proximity_sensor", "Proximity Sensor", "接近感应状态触发", ComponentTag.SENSOR);
        registerTrigger(PhoneCellGsmTrigger.class, "phone_cell_gsm", "Phone Cell GSM", "基站GSM状态触发", ComponentTag.PHONE);
        registerTrigger(WifiStateTrigger.class, "wifi_state", "WiFi State", "WiFi状态触发", ComponentTag.WIFI);
        registerTrigger(LightSensorTrigger.class, "light_sensor", "Light Sensor", "亮度感应状态触发", ComponentTag.SENSOR);
        registerTrigger(NotificationStatusBarDisplayedTrigger.class, "notification_status_bar_displayed", "Notification on Statusbar Displayed", "显示状态栏通知触发", ComponentTag.NOTIFICATION);
        registerTrigger(SmsSentTrigger.class, "sms_sent", "SMS Sent", "发送短信触发", ComponentTag.PHONE);
        registerTrigger(ShutdownTrigger.class, "shutdown", "Shutdown", "关闭手机触发", ComponentTag.SYSTEM);
        registerTrigger(AudioVolumeTrigger.class, "audio_volume", "Audio Volume", "音频音量状态触发", ComponentTag.AUDIO);
        registerTrigger(AppPackageEventTrigger.class, "app_package_event", "App Package Event", "软件包事件触发", ComponentTag.SYSTEM);
        registerTrigger(NotificationScreenDisplayedTrigger.class, "notification_screen_displayed", "Notification on Screen Displayed", "Toast提示触发", ComponentTag.NOTIFICATION);
        registerTrigger(NextAlarmTrigger.class, "next_alarm", "Next Alarm", "下一次提醒事件触发", ComponentTag.SYSTEM, ComponentTag.TIME);
        // There is no GmailUnreadConversationCountTrigger class, so "gmail_unread_conversation_count"
        // names only the condition of that key:
        // registerTrigger(GmailUnreadConversationCountTrigger.class, "gmail_unread_conversation_count", "Gmail Unread Conversation Count", "Gmail未读信息事件触发", ComponentTag.NET);
        registerTrigger(GeneralBroadcastTrigger.class, "general_broadcast", "General Broadcast", "普通广播事件触发", ComponentTag.SYSTEM);
        // "plugin" is the key of this trigger, of PluginCondition and of PluginAction, and all
        // three share the name "Plugin (Experimental)". Each kind's maps resolve the string to its
        // own class, and categoriesByClass gets three separate entries because the three classes
        // differ.
        registerTrigger(PluginTrigger.class, "plugin", "Plugin (Experimental)", "插件状态触发(试验)", ComponentTag.PLUGIN);
        registerTrigger(ActiveNetworkTypeTrigger.class, "active_network_type", "Active Network Type", "激活网络类型触发", ComponentTag.NET);
        registerTrigger(AssistTrigger.class, "assist", "Assist", "辅助应用触发", ComponentTag.SYSTEM);
        // Three tags give a three-element array {TIME, VARIABLE, AUTOMAGIC}; its length is the
        // number of tag arguments passed.
        registerTrigger(GlobalVariableDateTrigger.class, "global_variable_date", "Global Variable Date/Time", "全局变量日期/时间触发", ComponentTag.TIME, ComponentTag.VARIABLE, ComponentTag.AUTOMAGIC);
        registerTrigger(ClipboardChangedTrigger.class, "clipboard_changed", "Clipboard Changed", "剪贴板变动触发", ComponentTag.SYSTEM);
        registerTrigger(PhoneCellCdmaTrigger.class, "phone_cell_cdma", "Phone Cell CDMA", "基站CDMA状态触发", ComponentTag.PHONE);
        // "calendar_event" is distinct from "calendar", registered earlier for CalendarTrigger, so
        // both triggers coexist. The same "calendar_event" key is used again by
        // CalendarEventCondition, in the condition maps.
        registerTrigger(CalendarEventTrigger.class, "calendar_event", "Calendar Event", "日历事件触发", ComponentTag.TIME);
        registerTrigger(DaydreamStateTrigger.class, "daydream_state", "Daydream State", "屏保状态触发", ComponentTag.SYSTEM);
        registerTrigger(LocaleAdjustedTrigger.class, "locale_adjusted", "Locale Adjusted", "调整地区语言触发", ComponentTag.SYSTEM);
        registerTrigger(TimezoneAdjustedTrigger.class, "timezone_adjusted", "Timezone Adjusted", "调整时区触发", ComponentTag.SYSTEM, ComponentTag.TIME);
        registerTrigger(TimeAdjustedTrigger.class, "time_adjusted", "Time Adjusted", "调整时间触发", ComponentTag.SYSTEM, ComponentTag.TIME);
        registerTrigger(K9MailReceivedTrigger.class, "k9_mail_received", "K-9 Mail Received", "收到K-9邮件触发", ComponentTag.NET);
        registerTrigger(LocationProviderStateTrigger.class, "location_provider_state", "Location Provider State", "定位提供者状态触发", ComponentTag.LOCATION);
        registerTrigger(PhoneSignalStrengthTrigger.class, "phone_signal_strength", "Phone Signal Strength", "手机信号强度状态触发", ComponentTag.PHONE);
        registerTrigger(MobileDatanetworkTypeTrigger.class, "mobile_datanetwork_type", "Mobile Datanetwork Type", "移动数据网络类型触发", ComponentTag.PHONE, ComponentTag.NET);
        // Shares the key "http_request" with HttpRequestAction but not the name. This one is "HTTP
        // Request (Experimental)", while the action is "HTTP Request", so a name lookup needs the
        // suffix only for the trigger.
        registerTrigger(HttpRequestTrigger.class, "http_request", "HTTP Request (Experimental)", "HTTP请求事件触发(试验)", ComponentTag.NET);
        registerTrigger(ActivityStartedTrigger.class, "activity_started", "Activity Started", "启动应用活动触发", ComponentTag.SYSTEM);
        registerTrigger(ActivityEndedTrigger.class, "activity_ended", "Activity Ended", "结束应用活动触发", ComponentTag.SYSTEM);
        registerTrigger(LoginAttemptTrigger.class, "login_attempt", "Login Attempt", "试图解锁事件触发", ComponentTag.SYSTEM);
        registerTrigger(PressureSensorTrigger.class, "pressure_sensor", "Pressure Sensor", "气压感应状态触发", ComponentTag.SENSOR);
        registerTrigger(SystemSettingChangedTrigger.class, "system_setting_changed", "System Setting Changed", "系统设置变动触发", ComponentTag.SYSTEM);
        registerTrigger(SpeedTrigger.class, "speed", "Speed", "速度感应状态触发", ComponentTag.LOCATION, ComponentTag.SENSOR);
        registerTrigger(NfcStateTrigger.class, "nfc_state", "NFC State", "NFC状态触发", ComponentTag.SYSTEM, ComponentTag.SENSOR);
        registerTrigger(SignificantMotionSensorTrigger.class, "significant_motion_sensor", "Significant Motion Detected", "显著运动感应状态触发", ComponentTag.SENSOR);
        // Key "periodic_user_activity_update" pairs with the name "User Activity (Experimental)",
        // another case where the name cannot be built from the key.
        registerTrigger(PeriodicUserActivityUpdateTrigger.class, "periodic_user_activity_update", "User Activity (Experimental)", "用户活动状态触发(试验)", ComponentTag.LOCATION, ComponentTag.SENSOR);
        registerTrigger(AutomagicNotificationSelectedTrigger.class, "automagic_notification_selected", "Automagic Notification Selected", "点击通知触发(Automagic)", ComponentTag.AUTOMAGIC, ComponentTag.NOTIFICATION);
        registerTrigger(CommandOutputTrigger.class, "command_output", "Command Output", "命令输出触发", ComponentTag.SYSTEM);
        registerTrigger(NotificationScreenDisplayedTrigger.class, "notification_screen_displayed", "Notification on Screen Displayed", "Toast提示触发", ComponentTag.NOTIFICATION);
        registerTrigger(NotificationStatusBarRemovedTrigger.class, "notification_status_bar_removed", "Notification on Statusbar Removed", "移除状态栏通知触发", ComponentTag.NOTIFICATION);
        registerTrigger(PluginEventTrigger.class, "plugin_event", "Plugin Event (Experimental)", "插件事件触发(试验)", ComponentTag.PLUGIN);
        registerTrigger(MediaButtonEventTrigger.class, "media_button_event", "Media Button Event (Experimental)", "媒体按钮事件触发(试验)", ComponentTag.SYSTEM);
        registerTrigger(SoundLevelTrigger.class, "sound_level", "Sound Level (Experimental)", "噪音感应状态触发(试验)", ComponentTag.AUDIO, ComponentTag.SENSOR);
        registerTrigger(SpeechWebSearchRequestedTrigger.class, "speech_web_search_requested", "Speech Web Search Requested", "语音网络搜索触发", ComponentTag.SYSTEM, ComponentTag.AUDIO);
        // Three tags give an array of length three in the order SYSTEM, AUDIO, BLUETOOTH.
        registerTrigger(VoiceCommandRequestedTrigger.class, "voice_command_requested", "Voice Command Requested", "语音命令请求触发", ComponentTag.SYSTEM, ComponentTag.AUDIO, ComponentTag.BLUETOOTH);
        registerTrigger(UserInterfaceEventTrigger.class, "user_interface_event", "UI Event", "界面事件触发", ComponentTag.UI);
        // The name "Step counter" has a lower-case second word. String keys in a LinkedHashMap
        // match by String.equals, which is case-sensitive, so triggerClassesByName.get("Step
        // Counter") returns null.
        registerTrigger(StepCounterSensorTrigger.class, "step_counter_sensor", "Step counter", "计步感应状态触发", ComponentTag.SENSOR);
        registerTrigger(WifiTetheringStateTrigger.class, "wifi_tethering_state", "WiFi Tethering State", "WiFi热点状态触发", ComponentTag.WIFI);
        registerTrigger(RingerModeTrigger.class, "ringer_mode", "Ringer Mode", "响铃方式触发", ComponentTag.AUDIO, ComponentTag.PHONE);
        registerTrigger(PowerSaveModeTrigger.class, "power_save_mode", "Battery Saver Mode", "省电模式状态触发", ComponentTag.SYSTEM);
        registerTrigger(GpsStatusEventTrigger.class, "gps_status_event", "GPS Status Event", "GPS状态事件触发", ComponentTag.LOCATION);
        // Three tags: SYSTEM, PHONE, NOTIFICATION. The interruptions-mode condition and action
        // below pass the same three tags in the same order.
        registerTrigger(InterruptionsModeTrigger.class, "interruptions_mode", "Interruptions Mode", "勿扰模式触发", ComponentTag.SYSTEM, ComponentTag.PHONE, ComponentTag.NOTIFICATION);
        registerTrigger(MagneticFieldSensorTrigger.class, "magnetic_field_sensor", "Magnetic Field Sensor", "磁场感应状态触发", ComponentTag.SENSOR);
        // First of the seven triggers registered with ANDROID_WEAR; each of them passes that tag
        // first in its category array, followed by zero, one or two more tags.
        registerTrigger(TakeNoteWearTrigger.class, "take_note_wear", "Take Note (Android Wear)", "备忘录摘要事件触发(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.AUDIO);
        registerTrigger(ShortcutWearTrigger.class, "shortcut_wear", "Shortcut (Android Wear)", "快捷方式触发(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.UI, ComponentTag.AUTOMAGIC);
        registerTrigger(BatteryLevelWearTrigger.class, "battery_level_wear", "Battery Level (Android Wear)", "设备电量状态触发(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.SYSTEM);
        registerTrigger(TheaterModeWearTrigger.class, "theater_mode_wear", "Theater Mode (Android Wear)", "影院模式状态触发(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.UI);
        registerTrigger(SystemSettingChangedWearTrigger.class, "system_setting_changed_wear", "System Setting Changed (Android Wear)", "系统设置变动触发(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.SYSTEM);
        registerTrigger(PowerConnectedWearTrigger.class, "power_connected_wear", "Power Source (Android Wear)", "充电状态触发(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.SYSTEM);
        // The key "android_wear_device_connected" is reused by
        // AndroidWearDeviceConnectedCondition. The trigger and condition maps keep it apart, and
        // the two classes have different names, the trigger's covering both connect and
        // disconnect.
        registerTrigger(AndroidWearDeviceConnectedTrigger.class, "android_wear_device_connected", "Android Wear Device Connected/Disconnected", "设备连接状态触发(穿戴)", ComponentTag.ANDROID_WEAR);
        registerTrigger(SimStateTrigger.class, "sim_state", "SIM State", "SIM卡状态触发", ComponentTag.PHONE);
        registerTrigger(SmsDeliveryReportReceivedTrigger.class, "sms_delivery_report_received", "Automagic SMS Delivery Report Received", "收到短信发送报告触发", ComponentTag.PHONE, ComponentTag.AUTOMAGIC);
        registerTrigger(SendIntentReceivedTrigger.class, "send_intent_received", "Send/Share Intent Received", "收到发送/分享意图触发", ComponentTag.SYSTEM);
        registerTrigger(SendMultipleIntentReceivedTrigger.class, "send_multiple_intent_received", "Send/Share Multiple Intent Received", "收到发送/分享多个意图触发", ComponentTag.SYSTEM);
        // The trigger key is "device_idle_mode", while the matching condition uses
        // "device_idle_mode_active", so the trigger key cannot be reused to look up the condition.
        registerTrigger(DeviceIdleModeTrigger.class, "device_idle_mode", "Device Idle/Doze Mode", "设备休眠模式状态触发", ComponentTag.SYSTEM);
        registerTrigger(CyanogenModQuickSettingsTileSelectedTrigger.class, "cyanogen_mod_quick_settings_tile_selected", "CyanogenMod Quick Settings Tile Selected", "快速设置磁贴触发(CyanogenMod)", ComponentTag.SYSTEM, ComponentTag.UI);
        registerTrigger(MediaSessionChangedTrigger.class, "media_session_changed", "Media Session Changed (Experimental)", "媒体会话变动触发(试验)", ComponentTag.SYSTEM, ComponentTag.AUDIO);
        registerTrigger(ContentProviderChangedTrigger.class, "content_provider_changed", "Content Provider Changed", "内容提供者变动触发", ComponentTag.SYSTEM);
        registerTrigger(QuickSettingsTileSelectedTrigger.class, "quick_settings_tile_selected", "Quick Settings Tile Selected", "快速设置磁贴触发", ComponentTag.SYSTEM, ComponentTag.UI);
        registerTrigger(HardwareKeyboardStateTrigger.class, "hardware_keyboard_state", "Hardware Keyboard State", "物理键盘状态触发", ComponentTag.SYSTEM);
        registerTrigger(HardwareKeyboardTypeTrigger.class, "hardware_keyboard_type", "Hardware Keyboard Type", "物理键盘类型触发", ComponentTag.SYSTEM);
        registerTrigger(ViewWebUrlIntentReceivedTrigger.class, "view_web_url_intent_received", "View Web URL Intent Received", "收到查看网站地址意图触发", ComponentTag.SYSTEM);
        registerTrigger(FingerprintGestureTrigger.class, "fingerprint_gesture", "Fingerprint Gesture", "指纹手势事件触发", ComponentTag.SENSOR);
        registerTrigger(KeyEventTrigger.class, "key_event", "Hardware Key Event", "物理按键事件触发", ComponentTag.SYSTEM);
        // Key "launcher_trigger" ends in "_trigger", unlike most trigger keys. It is stored
        // exactly as written, so lookups must include that suffix.
        registerTrigger(LauncherTrigger.class, "launcher_trigger", "Launcher Trigger", "启动助手触发", ComponentTag.SYSTEM);
        registerTrigger(VolumeLongPressEventTrigger.class, "volume_long_press_event", "Volume Long Press Event", "长按音量键事件触发", ComponentTag.SYSTEM, ComponentTag.AUDIO);
        registerTrigger(LaunchBrowserAppIntentReceivedTrigger.class, "launch_browser_app_intent_received", "Launch Browser App Intent Received", "收到打开浏览器意图触发", ComponentTag.SYSTEM, ComponentTag.UI);
        registerTrigger(LaunchCalculatorAppIntentReceivedTrigger.class, "launch_calculator_app_intent_received", "Launch Calculator App Intent Received", "收到打开计算器意图触发", ComponentTag.SYSTEM, ComponentTag.UI);
        registerTrigger(LaunchCalendarAppIntentReceivedTrigger.class, "launch_calendar_app_intent_received", "Launch Calendar App Intent Received", "收到打开日历意图触发", ComponentTag.SYSTEM, ComponentTag.UI);
        registerTrigger(LaunchContactsAppIntentReceivedTrigger.class, "launch_contacts_app_intent_received", "Launch Contacts App Intent Received", "收到打开联系人意图触发", ComponentTag.SYSTEM, ComponentTag.UI);
        registerTrigger(LaunchMailAppIntentReceivedTrigger.class, "launch_mail_app_intent_received", "Launch Mail App Intent Received", "收到打开邮箱意图触发", ComponentTag.SYSTEM, ComponentTag.UI);
        // Three tags, SYSTEM, AUDIO, UI, while the other launch-intent triggers around it pass
        // only SYSTEM and UI.
        registerTrigger(LaunchMusicAppIntentReceivedTrigger.class, "launch_music_app_intent_received", "Launch Music App Intent Received", "收到打开音乐意图触发", ComponentTag.SYSTEM, ComponentTag.AUDIO, ComponentTag.UI);
        // Last trigger registered, so it is the last trigger entry in iteration order; a trigger
        // added after it in this constructor would be returned after it.
        registerTrigger(AccessibilityButtonTrigger.class, "accessibility_button", "Accessibility Button", "辅助功能按钮触发", ComponentTag.SYSTEM, ComponentTag.UI);

        // Empty name, empty description and no tags. conditionClassesByName and
        // conditionClassesByDescription each gain the key "" for DoNothingCondition, and
        // categoriesByClass gets an array of length 0. A later condition registered with "" as
        // name or description would replace DoNothingCondition under that key.
        registerCondition(DoNothingCondition.class, "do_nothing", "", "");
        // First condition with real values. The condition maps start empty here, so the condition
        // order is fixed by this section alone, independent of the trigger order above.
        registerCondition(TimeRangeCondition.class, "time_range", "Time Range", "时间是否在范围内", ComponentTag.TIME);
        registerCondition(LocationCondition.class, "location", "Location", "是否进出位置", ComponentTag.LOCATION);
        // "location_entering" and "location" are distinct keys and names, so both condition
        // classes keep their own entries in all six condition maps.
        registerCondition(LocationEnteringCondition.class, "location_entering", "Location Entering", "位置进出状态", ComponentTag.LOCATION);
        registerCondition(ConfirmationDialogCondition.class, "confirmation_dialog", "Confirmation Dialog", "确认对话框结果", ComponentTag.UI);
        registerCondition(GleeoRecordingCondition.class, "gleeo_recording", "Gleeo is Recording", "Gleeo录制是否在进行", ComponentTag.GLEEO);
        registerCondition(AirplaneModeOnCondition.class, "airplane_mode_on", "Airplane Mode On", "飞行模式是否已开启", ComponentTag.NET);
        registerCondition(ExpressionCondition.class, "expression", "Expression", "表达式结果", ComponentTag.VARIABLE);
        registerCondition(WifiConnectedCondition.class, "wifi_connected", "WiFi Connected", "WiFi是否已连接", ComponentTag.WIFI);
        registerCondition(WifiStateCondition.class, "wifi_state", "WiFi State", "WiFi状态", ComponentTag.WIFI);
        // Two tags, AUTOMAGIC then UI, stored in that order.
        registerCondition(DebugDialogCondition.class, "debug_dialog", "Debug Dialog", "调试对话框结果", ComponentTag.AUTOMAGIC, ComponentTag.UI);
        registerCondition(RoamingCondition.class, "roaming", "Roaming", "SIM卡是否在漫游", ComponentTag.PHONE);
        registerCondition(BluetoothEnabledCondition.class, "bluetooth_enabled", "Bluetooth Enabled", "蓝牙是否已启用", ComponentTag.BLUETOOTH);
        registerCondition(FlowEnabledCondition.class, "flow_enabled", "Flow Enabled", "流程是否已启用", ComponentTag.AUTOMAGIC);
        registerCondition(DeviceOrientationCondition.class, "device_orientation", "Device Orientation", "设备方向状态", ComponentTag.SENSOR);
        registerCondition(BatteryLevelCondition.class, "battery_level", "Battery Level", "手机电量状态", ComponentTag.SYSTEM);
        registerCondition(MusicActiveCondition.class, "music_active", "Music Active", "音乐是否在播放", ComponentTag.AUDIO);
        registerCondition(ScreenOnCondition.class, "screen_on", "Screen On", "屏幕是否已点亮", ComponentTag.DISPLAY);
        registerCondition(UiModeCondition.class, "ui_mode", "UI Mode", "界面模式状态", ComponentTag.UI);
        registerCondition(NightModeCondition.class, "night_mode", "Night Mode", "夜间模式状态", ComponentTag.UI);
        registerCondition(DockStateCondition.class, "dock_state", "Dock State", "基座状态", ComponentTag.SYSTEM);
        registerCondition(CallStateCondition.class, "call_state", "Call State", "通话状态", ComponentTag.PHONE);
        registerCondition(WifiAvailableCondition.class, "wifi_available", "WiFi Available", "WiFi是否可用", ComponentTag.WIFI);
        registerCondition(AppProcessRunningCondition.class, "app_process_running", "App Process Running", "应用进程是否在运行", ComponentTag.SYSTEM);
        registerCondition(AppTaskRunningCondition.class, "app_task_running", "App Task Running", "应用任务是否在运行", ComponentTag.SYSTEM);
        registerCondition(ServiceRunningCondition.class, "service_running", "Service Running", "服务是否在运行", ComponentTag.SYSTEM);
        registerCondition(MobileDatanetworkEnabledCondition.class, "mobile_datanetwork_enabled", "Mobile Datanetwork Enabled", "移动数据网络是否已启用", ComponentTag.PHONE, ComponentTag.NET);
        registerCondition(AutoSyncEnabledCondition.class, "auto_sync_enabled", "Auto Sync Enabled", "自动同步是否已启用", ComponentTag.SYSTEM);
        registerCondition(LocationProviderEnabledCondition.class, "location_provider_enabled", "Location Provider Enabled", "定位提供者是否已启用", ComponentTag.LOCATION);
        // Same key as PowerConnectedTrigger but a different name, so
        // conditionClassesByName.get("Power Source") returns null.
        registerCondition(PowerConnectedCondition.class, "power_connected", "Power Source Connected", "电源是否已连接", ComponentTag.SYSTEM);
        registerCondition(MicrophoneMuteCondition.class, "microphone_mute", "Microphone Mute", "麦克风是否已静音", ComponentTag.AUDIO, ComponentTag.PHONE);
        registerCondition(SpeakerphoneOnCondition.class, "speakerphone_on", "Speakerphone On", "扬声器是否已开启", ComponentTag.AUDIO, ComponentTag.PHONE);
        registerCondition(RingerModeCondition.class, "ringer_mode", "Ringer Mode", "响铃方式状态", ComponentTag.AUDIO, ComponentTag.PHONE);
        registerCondition(AudioManagerModeCondition.class, "audio_manager_mode", "Audio Manager Mode", "被拨音频提示模式状态", ComponentTag.AUDIO);
        // Three tags in the order BLUETOOTH, AUDIO, PHONE. SetBluetoothScoStateAction below passes
        // the same three in the same order.
        registerCondition(BluetoothScoOnCondition.class, "bluetooth_sco_on", "Bluetooth SCO On", "蓝牙SCO是否已开启", ComponentTag.BLUETOOTH, ComponentTag.AUDIO, ComponentTag.PHONE);
        registerCondition(PhoneServiceStateCondition.class, "phone_service_state", "Phone Service State", "手机服务状态", ComponentTag.PHONE);
        registerCondition(PhoneSignalStrengthCondition.class, "phone_signal_strength", "Phone Signal Strength", "手机信号强度状态", ComponentTag.PHONE);
        registerCondition(WiredHeadsetPluggedCondition.class, "wired_headset_plugged", "Wired Headset Plugged", "有线耳机是否已插入", ComponentTag.AUDIO);
        registerCondition(PhoneCellGsmCondition.class, "phone_cell_gsm", "Phone Cell GSM", "基站GSM是否已连接", ComponentTag.PHONE);
        registerCondition(NfcEnabledCondition.class, "nfc_enabled", "NFC Enabled", "NFC是否已启用", ComponentTag.SYSTEM, ComponentTag.SENSOR);
        // Same name as DeviceStorageSpaceLowOkayTrigger, but a key without the "_okay" suffix; the
        // two kinds' maps keep both.
        registerCondition(DeviceStorageSpaceLowCondition.class, "device_storage_space_low", "Device Storage Space Low", "设备存储空间是否不足", ComponentTag.SYSTEM, ComponentTag.FILE);
        // "device_storage_space" and "device_storage_space_low" differ, so the two storage
        // conditions do not replace each other.
        registerCondition(DeviceStorageSpaceCondition.class, "device_storage_space", "Device Storage Space", "设备存储空间状态", ComponentTag.SYSTEM, ComponentTag.FILE);
        registerCondition(NetworkConnectedCondition.class, "network_connected", "Network Connected", "网络是否已连接", ComponentTag.NET);
        registerCondition(ScreenOrientationCondition.class, "screen_orientation", "Screen Orientation", "屏幕方向状态", ComponentTag.DISPLAY);
        registerCondition(ProximitySensorCondition.class, "proximity_sensor", "Proximity Sensor", "接近感应状态", ComponentTag.SENSOR);
        registerCondition(AudioVolumeCondition.class, "audio_volume", "Audio Volume", "音频音量状态", ComponentTag.AUDIO);
        registerCondition(ExecutionCountCondition.class, "execution_count", "Execution Count", "第N次是否已执行", ComponentTag.AUTOMAGIC);
        registerCondition(GmailUnreadConversationCountCondition.class, "gmail_unread_conversation_count", "Gmail Unread Conversation Count", "Gmail未读信息状态", ComponentTag.NET);
        registerCondition(WifiSignalLevelCondition.class, "wifi_signal_level", "WiFi Signal Level", "WiFi信号强度状态", ComponentTag.WIFI);
        registerCondition(PluginCondition.class, "plugin", "Plugin (Experimental)", "插件状态(试验)", ComponentTag.PLUGIN);
        registerCondition(LightSensorCondition.class, "light_sensor", "Light Sensor", "亮度感应状态", ComponentTag.SENSOR);
        registerCondition(ActiveNetworkTypeCondition.class, "active_network_type", "Active Network Type", "激活网络类型", ComponentTag.NET);
        registerCondition(HostReachableCondition.class, "host_reachable", "Host Reachable", "主机是否可访问", ComponentTag.NET);
        registerCondition(PhoneCellCdmaCondition.class, "phone_cell_cdma", "Phone Cell CDMA", "基站CDMA是否已连接", ComponentTag.PHONE);
        registerCondition(BluetoothDeviceConnectedCondition.class, "bluetooth_device_connected", "Bluetooth Device Connected", "蓝牙设备是否已连接", ComponentTag.BLUETOOTH);
        // Shares the key "calendar_event" with CalendarEventTrigger. Only the condition maps see
        // this entry, so conditionClassesByKey.get("calendar_event") returns
        // CalendarEventCondition.class.
        registerCondition(CalendarEventCondition.class, "calendar_event", "Calendar Event", "日历事件是否已启用", ComponentTag.TIME);
        registerCondition(FlowExecutingCondition.class, "flow_executing", "Flow Executing", "流程是否在执行", ComponentTag.AUTOMAGIC);
        registerCondition(TelephonyRadioEnabledCondition.class, "telephony_radio_enabled", "Telephony Radio Enabled", "无线通信是否已启用", ComponentTag.PHONE);
        registerCondition(MobileDatanetworkTypeCondition.class, "mobile_datanetwork_type", "Mobile Datanetwork Type", "移动数据网络类型", ComponentTag.NET, ComponentTag.PHONE);
        registerCondition(VibrateOnRingEnabledCondition.class, "vibrate_on_ring_enabled", "Vibrate on Ring Enabled", "响铃是否已启用", ComponentTag.PHONE);
        registerCondition(WifiAccessPointEnabledCondition.class, "wifi_access_point_enabled", "WiFi Access Point Enabled", "WiFi接入点是否已启用", ComponentTag.WIFI);
        registerCondition(WifiTetheringStateCondition.class, "wifi_tethering_state", "WiFi Tethering State", "WiFi热点状态", ComponentTag.WIFI);
        registerCondition(PressureSensorCondition.class, "pressure_sensor", "Pressure Sensor", "气压感应状态", ComponentTag.SENSOR);
        registerCondition(AutoRotateScreenEnabledCondition.class, "auto_rotate_screen_enabled", "Auto-rotate Screen Enabled", "自动旋屏是否已启用", ComponentTag.DISPLAY);
        registerCondition(NotificationStatusBarDisplayedCondition.class, "notification_status_bar_displayed", "Notification on Statusbar Displayed", "状态栏通知是否在显示", ComponentTag.NOTIFICATION);
        registerCondition(KeyguardLockedCondition.class, "keyguard_locked", "Keyguard Locked", "屏锁是否已锁定", ComponentTag.SYSTEM);
        registerCondition(SoundLevelCondition.class, "sound_level", "Sound Level (Experimental)", "噪音感应状态(试验)", ComponentTag.AUDIO, ComponentTag.SENSOR);
        registerCondition(UsbTetheringEnabledCondition.class, "usb_tethering_enabled", "USB Tethering Enabled", "USB共享是否已启用", ComponentTag.NET);
        registerCondition(FlashlightOnCondition.class, "flashlight_on", "Flashlight On", "闪光灯是否已开启", ComponentTag.SYSTEM);
        // Two tags, SYSTEM and BLUETOOTH; the name carries the "(Experimental)" suffix, which is
        // part of the map key in conditionClassesByName.
        registerCondition(BatteryLevelBleCondition.class, "battery_level_ble", "Battery Level BLE (Experimental)", "蓝牙电量状态(试验)", ComponentTag.SYSTEM, ComponentTag.BLUETOOTH);
        registerCondition(PowerSaveModeEnabledCondition.class, "power_save_mode_enabled", "Battery Saver Mode Enabled", "省电模式是否已启用", ComponentTag.SYSTEM);
        // Three tags: SYSTEM, PHONE, NOTIFICATION, matching InterruptionsModeTrigger.
        registerCondition(InterruptionsModeCondition.class, "interruptions_mode", "Interruptions Mode", "勿扰模式状态", ComponentTag.SYSTEM, ComponentTag.PHONE, ComponentTag.NOTIFICATION);
        registerCondition(BluetoothLeDeviceAvailableCondition.class, "bluetooth_le_device_available", "Bluetooth LE Device Available", "蓝牙LE设备是否可用", ComponentTag.BLUETOOTH);
        registerCondition(ActiveCyanogenModProfileCondition.class, "active_cyanogen_mod_profile", "Active Cyanogen/LineageOS Profile", "配置文件是否已激活(Cyanogen/LineageOS)", ComponentTag.SYSTEM);
        registerCondition(KeyguardSecureCondition.class, "keyguard_secure", "Keyguard with Security", "屏锁是否为安全类型", ComponentTag.SYSTEM);
        registerCondition(MagneticFieldSensorCondition.class, "magnetic_field_sensor", "Magnetic Field Sensor", "磁场感应状态", ComponentTag.SENSOR);
        // Wear conditions begin here, and each of the three passes ANDROID_WEAR as its first tag.
        registerCondition(TheaterModeOnWearCondition.class, "theater_mode_on_wear", "Theater Mode On (Android Wear)", "影院模式是否已开启(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.UI);
        registerCondition(BatteryLevelWearCondition.class, "battery_level_wear", "Battery Level (Android Wear)", "设备电量状态(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.SYSTEM);
        registerCondition(PowerConnectedWearCondition.class, "power_connected_wear", "Power Source Connected (Android Wear)", "电源是否已连接(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.SYSTEM);
        registerCondition(DeviceIdleModeActiveCondition.class, "device_idle_mode_active", "Device Idle/Doze Mode Active", "设备休眠模式是否已激活", ComponentTag.SYSTEM);
        registerCondition(AudioStreamActiveCondition.class, "audio_stream_active", "Audio Stream Active", "音频流是否已激活", ComponentTag.AUDIO);
        registerCondition(ScreenAutoBrightnessEnabledCondition.class, "screen_auto_brightness_enabled", "Screen Automatic Brightness Enabled", "屏幕自适应亮度是否已启用", ComponentTag.DISPLAY);
        registerCondition(AndroidWearDeviceConnectedCondition.class, "android_wear_device_connected", "Android Wear Device Connected", "设备是否已连接(穿戴)", ComponentTag.ANDROID_WEAR);
        registerCondition(HardwareKeyboardStateCondition.class, "hardware_keyboard_state", "Hardware Keyboard State", "物理键盘状态", ComponentTag.SYSTEM);
        registerCondition(HardwareKeyboardTypeCondition.class, "hardware_keyboard_type", "Hardware Keyboard Type", "物理键盘类型", ComponentTag.SYSTEM);
        registerCondition(ActionSoundPlayingCondition.class, "action_sound_playing", "Action Sound Playing", "声音是否在播放", ComponentTag.AUDIO);
        registerCondition(RootSettingEnabledCondition.class, "root_setting_enabled", "Root Setting Enabled", "Root设置是否已启用", ComponentTag.AUTOMAGIC);
        registerCondition(BiometricAuthenticationDialogCondition.class, "biometric_authentication_dialog", "Biometric Authentication Dialog", "生物验证对话框结果", ComponentTag.AUTOMAGIC);
        // Last condition registered, and so the last entry of every condition map in iteration
        // order.
        registerCondition(CustomWidgetOverlayShowingCondition.class, "custom_widget_overlay_showing", "Custom Widget Overlay Showing", "组件叠加层是否已显示", ComponentTag.UI);

        // The action counterpart of DoNothingCondition: empty name, empty description and no tags.
        // Its "" keys go into the action maps, so they do not replace the "" entries that point to
        // DoNothingCondition.
        registerAction(DoNothingAction.class, "do_nothing", "", "");
        registerAction(GleeoExportToFilesystemAction.class, "gleeo_export_to_filesystem", "Gleeo Filesystem Export", "导出文件系统(Gleeo)", ComponentTag.GLEEO);
        registerAction(GleeoStartRecordingAction.class, "gleeo_start_recording", "Gleeo Start Recording", "启动Gleeo录制", ComponentTag.GLEEO);
        registerAction(GleeoStopRecordingAction.class, "gleeo_stop_recording", "Gleeo Stop Recording", "停止Gleeo录制", ComponentTag.GLEEO);
        // Key "notification_screen" differs from the trigger key "notification_screen_displayed",
        // so no key is shared across kinds for this pair.
        registerAction(NotificationScreenAction.class, "notification_screen", "Notification on Screen", "设置Toast提示", ComponentTag.NOTIFICATION);
        registerAction(NotificationStatusBarAction.class, "notification_status_bar", "Notification on Statusbar", "创建状态栏通知", ComponentTag.NOTIFICATION);
        registerAction(VibrateAction.class, "vibrate", "Vibrate", "使用振动样式", ComponentTag.NOTIFICATION);
        registerAction(SoundAction.class, "sound", "Sound", "使用声音播放", ComponentTag.AUDIO);
        registerAction(SleepAction.class, "sleep", "Sleep", "设置等待时间", ComponentTag.AUTOMAGIC);
        registerAction(WriteToLogAction.class, "write_to_log", "Write to Log", "写入日志", ComponentTag.AUTOMAGIC);
        registerAction(SpeechOutputAction.class, "speech_output", "Speech Output", "使用文本转语音", ComponentTag.AUDIO);
        registerAction(SetRingerModeAction.class, "set_ringer_mode", "Set Ringer Mode", "设置响铃方式", ComponentTag.AUDIO, ComponentTag.PHONE);
        registerAction(SetWifiStateAction.class, "set_wifi_state", "Set WiFi State", "设置WiFi状态", ComponentTag.WIFI);
        registerAction(SetWifiTetheringStateAction.class, "set_wifi_tethering_state", "Set WiFi Tethering State", "设置WiFi热点状态", ComponentTag.WIFI);
        registerAction(SetUsbTetheringStateAction.class, "set_usb_tethering_state", "Set USB Tethering State", "设置USB共享状态", ComponentTag.NET);
        registerAction(SetAirplaneModeAction.class, "set_airplane_mode", "Set Airplane Mode", "设置飞行模式", ComponentTag.NET);
        registerAction(SetKeyguardStateAction.class, "set_keyguard_state", "Set Keyguard State", "设置屏锁状态", ComponentTag.SYSTEM);
        registerAction(MailGmailAction.class, "mail_gmail", "Mail with Gmail", "发送Gmail邮件", ComponentTag.NET);
        registerAction(OpenBrowserUrlAction.class, "open_browser_url", "Open URL in Browser", "在浏览器打开地址", ComponentTag.NET);
        registerAction(LaunchAppAction.class, "launch_app", "Launch App", "启动应用程序", ComponentTag.SYSTEM);
        registerAction(WriteToFileAction.class, "write_to_file", "Write to File", "写入文件", ComponentTag.FILE);
        // Two tags, AUTOMAGIC then VARIABLE, in the reverse order of the global variable trigger's
        // VARIABLE, AUTOMAGIC; each array keeps the order it was given.
        registerAction(ScriptAction.class, "script", "Script", "使用脚本", ComponentTag.AUTOMAGIC, ComponentTag.VARIABLE);
        registerAction(SendSmsAction.class, "send_sms", "Send SMS", "发送短信", ComponentTag.PHONE);
        registerAction(DownloadUrlAction.class, "download_url", "Download URL", "下载地址内容", ComponentTag.NET);
        registerAction(SetAudioStreamVolumeAction.class, "set_audio_stream_volume", "Set Audio Volume", "设置音频音量", ComponentTag.AUDIO);
        registerAction(InitVariableFileListAction.class, "init_variable_file_list", "Init Variable File List", "使用文件列表变量", ComponentTag.FILE, ComponentTag.VARIABLE);
        registerAction(InitVariableLocationAction.class, "init_variable_location", "Init Variable Location", "使用位置变量", ComponentTag.LOCATION, ComponentTag.VARIABLE);
        registerAction(SetWallpaperAction.class, "set_wallpaper", "Set Wallpaper", "设置壁纸", ComponentTag.SYSTEM);
        registerAction(InitVariablesGleeoRecordingAction.class, "init_variables_gleeo_recording", "Init Variables Gleeo Recording", "使用录制变量(Gleeo)", ComponentTag.GLEEO, ComponentTag.VARIABLE);
        registerAction(SetFlowStateAction.class, "set_flow_state", "Set Flow State", "设置流程状态", ComponentTag.AUTOMAGIC);
        registerAction(InitVariableRandomNumberAction.class, "init_variable_random_number", "Init Variable Random Number", "使用随机数变量", ComponentTag.VARIABLE);
        registerAction(SetScreenBrightnessAction.class, "set_screen_brightness", "Set Screen Brightness", "设置屏幕亮度", ComponentTag.DISPLAY);
        registerAction(SetBluetoothStateAction.class, "set_bluetooth_state", "Set Bluetooth State", "设置蓝牙状态", ComponentTag.BLUETOOTH);
        registerAction(ExecuteFlowsAction.class, "execute_flows", "Execute Flows", "执行流程", ComponentTag.AUTOMAGIC);
        // "execute_command", "execute_root_command" and "execute_ssh_command" are three separate
        // keys for three classes; only an exact string match finds each one.
        registerAction(ExecuteCommandAction.class, "execute_command", "Execute Command", "执行命令", ComponentTag.SYSTEM);
        registerAction(SetScreenTimeoutAction.class, "set_screen_timeout", "Set Screen Timeout", "设置自动息屏", ComponentTag.DISPLAY);
        registerAction(LockDeviceAction.class, "lock_device", "Lock Device", "锁定设备", ComponentTag.DISPLAY);
        registerAction(TurnScreenOnAction.class, "turn_screen_on", "Turn Screen On", "点亮屏幕", ComponentTag.DISPLAY);
        registerAction(SetCarUiModeAction.class, "set_car_ui_mode", "Set Car UI Mode", "设置驾驶模式", ComponentTag.SYSTEM, ComponentTag.UI);
        registerAction(SetNightModeAction.class, "set_night_mode", "Set Night Mode", "设置夜间模式", ComponentTag.SYSTEM, ComponentTag.UI);
        registerAction(EnableWifiAccessPointAction.class, "enable_wifi_access_point", "Enable WiFi Access Point", "启用WiFi接入点", ComponentTag.WIFI);
        registerAction(SetWifiAccessPointPriorityAction.class, "set_wifi_access_point_priority", "Set WiFi Access Point Priority", "设置WiFi接入点优先级", ComponentTag.WIFI);
        registerAction(WifiScanAction.class, "wifi_scan", "WiFi Scan", "WiFi扫描", ComponentTag.WIFI);
        registerAction(SetWifiSleepPolicyAction.class, "set_wifi_sleep_policy", "Set WiFi Sleep Policy", "设置WiFi休眠策略", ComponentTag.WIFI);
        registerAction(DropboxUploadFileAction.class, "dropbox_upload_file", "Dropbox Upload File", "上传文件(Dropbox)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(FtpUploadFileAction.class, "ftp_upload_file", "FTP Upload File", "上传文件(FTP)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(InputDialogAction.class, "input_dialog", "Input Dialog", "设置输入对话框", ComponentTag.UI);
        registerAction(SetMobileDatanetworkStateAction.class, "set_mobile_datanetwork_state", "Set Mobile Datanetwork State", "设置移动数据网络状态", ComponentTag.NET, ComponentTag.PHONE);
        registerAction(HttpRequestAction.class, "http_request", "HTTP Request", "使用HTTP请求", ComponentTag.NET);
        registerAction(SetAutoSyncStateAction.class, "set_auto_sync_state", "Set Auto Sync State", "设置自动同步状态", ComponentTag.SYSTEM);
        // "copy_file" and "copy_files" differ only by a trailing "s", yet map to different
        // classes, CopyFileAction and CopyFilesAction. A lookup with the wrong form silently
        // returns the other action.
        registerAction(CopyFileAction.class, "copy_file", "Copy File", "复制文件", ComponentTag.FILE);
        registerAction(StartRecordingAudioAction.class, "start_recording_audio", "Start Recording Audio", "启动录制音频", ComponentTag.AUDIO);
        registerAction(StopRecordingAudioAction.class, "stop_recording_audio", "Stop Recording Audio", "停止录制音频", ComponentTag.AUDIO);
        registerAction(ScanBarcodeAction.class, "scan_barcode", "Scan Barcode", "扫描条形码", ComponentTag.SYSTEM);
        registerAction(MapValuesAction.class, "map_values", "Map Values", "使用映射变量", ComponentTag.VARIABLE);
        registerAction(CopyTextToClipboardAction.class, "copy_text_to_clipboard", "Copy Text to Clipboard", "复制文本到剪贴板", ComponentTag.SYSTEM);
        registerAction(FlashlightAction.class, "flashlight", "Flashlight", "设置手电筒状态", ComponentTag.SYSTEM);
        registerAction(KillAppAction.class, "kill_app", "Kill App", "结束应用程序", ComponentTag.SYSTEM);
        registerAction(StoreAudioStreamVolumeAction.class, "store_audio_stream_volume", "Store Audio Volumes", "使用存储音频音量变量", ComponentTag.AUDIO);
        registerAction(GleeoCreateEntryAction.class, "gleeo_create_entry", "Gleeo Create Entry", "创建条目(Gleeo)", ComponentTag.GLEEO);
        registerAction(RestoreAudioStreamVolumeAction.class, "restore_audio_stream_volume", "Restore Audio Volumes", "使用恢复音频音量变量", ComponentTag.AUDIO);
        registerAction(SetAudioManagerModeAction.class, "set_audio_manager_mode", "Set Audio Manager Mode", "设置被拨音频提示模式", ComponentTag.AUDIO);
        registerAction(SetSpeakerphoneStateAction.class, "set_speakerphone_state", "Set Speakerphone State", "设置扬声器状态", ComponentTag.PHONE);
        registerAction(SetMicrophoneMuteAction.class, "set_microphone_mute", "Set Microphone Mute", "设置麦克风静音", ComponentTag.PHONE);
        // Three tags in the order BLUETOOTH, AUDIO, PHONE, the same as BluetoothScoOnCondition.
        registerAction(SetBluetoothScoStateAction.class, "set_bluetooth_sco_state", "Set Bluetooth SCO State", "设置蓝牙SCO状态", ComponentTag.BLUETOOTH, ComponentTag.AUDIO, ComponentTag.PHONE);
        registerAction(ShowHomeScreenAction.class, "show_home_screen", "Show Home Screen", "显示主页页面", ComponentTag.UI);
        registerAction(ConnectDisconnectBluetoothDeviceAction.class, "connect_disconnect_bluetooth_device", "Connect/Disconnect Bluetooth Device", "设置蓝牙设备状态", ComponentTag.BLUETOOTH);
        registerAction(StartActivityAction.class, "start_activity", "Start Activity", "启动应用活动", ComponentTag.SYSTEM);
        registerAction(InitVariablesDeviceOrientationAction.class, "init_variables_device_orientation", "Init Variables Device Orientation", "使用设备方向变量", ComponentTag.SYSTEM, ComponentTag.VARIABLE);
        registerAction(CallNumberAction.class, "call_number", "Call Number", "拨打电话", ComponentTag.PHONE);
        registerAction(EndCallAction.class, "end_call", "End Call", "结束通话", ComponentTag.PHONE);
        registerAction(SetGpsStateAction.class, "set_gps_state", "Set GPS State", "设置GPS状态", ComponentTag.LOCATION);
        registerAction(KillAppProcessAction.class, "kill_app_process", "Kill App Process", "结束应用进程", ComponentTag.SYSTEM);
        registerAction(ExecuteRootCommandAction.class, "execute_root_command", "Execute Root Command", "执行命令(Root)", ComponentTag.SYSTEM);
        registerAction(PostTweetAction.class, "post_tweet", "Post Tweet", "发布Tweet", ComponentTag.NET);
        registerAction(PostTwitterDirectMessageAction.class, "post_twitter_direct_message", "Post Twitter Direct Message", "发布Twitter消息", ComponentTag.NET);
        registerAction(FtpDownloadFilesAction.class, "ftp_download_files", "FTP Download Files", "下载文件(FTP)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(FtpUploadFilesAction.class, "ftp_upload_files", "FTP Upload Files", "上传多文件(FTP)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(FtpDeleteFilesAction.class, "ftp_delete_files", "FTP Delete Files", "删除文件(FTP)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(CopyFilesAction.class, "copy_files", "Copy Files", "复制多文件", ComponentTag.FILE);
        registerAction(DeleteFilesAction.class, "delete_files", "Delete Files", "删除文件", ComponentTag.FILE);
        registerAction(MoveFilesAction.class, "move_files", "Move Files", "移动文件", ComponentTag.FILE);
        registerAction(CreateDirectoriesAction.class, "create_directories", "Create Directories", "创建目录", ComponentTag.FILE);
        registerAction(ZipFilesAction.class, "zip_files", "Zip Files", "压缩文件", ComponentTag.FILE);
        registerAction(UnzipFilesAction.class, "unzip_files", "Unzip Files", "解压文件", ComponentTag.FILE);
        registerAction(SetNfcStateAction.class, "set_nfc_state", "Set NFC State", "设置NFC状态", ComponentTag.SYSTEM, ComponentTag.SENSOR);
        registerAction(SendBroadcastAction.class, "send_broadcast", "Send Broadcast", "发送广播", ComponentTag.SYSTEM);
        registerAction(ControlAudioPlayerAction.class, "control_audio_player", "Control Audio Player", "控制音频播放器", ComponentTag.AUDIO);
        registerAction(SetUsbDebuggingStateAction.class, "set_usb_debugging_state", "Set USB Debugging State", "设置USB调试状态", ComponentTag.SYSTEM);
        registerAction(SetLockPatternStateAction.class, "set_lock_pattern_state", "Set Lock Pattern State", "设置锁定图案", ComponentTag.SYSTEM);
        registerAction(SetDataRoamingStateAction.class, "set_data_roaming_state", "Set Data Roaming State", "设置数据漫游状态", ComponentTag.NET);
        registerAction(RemoveNotificationStatusBarAction.class, "remove_notification_status_bar", "Remove Notification on Statusbar", "移除状态栏通知", ComponentTag.NOTIFICATION);
        registerAction(DropboxDownloadFilesAction.class, "dropbox_download_files", "Dropbox Download Files", "下载文件(Dropbox)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(DropboxUploadFilesAction.class, "dropbox_upload_files", "Dropbox Upload Files", "上传多文件(Dropbox)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(DropboxDeleteFilesAction.class, "dropbox_delete_files", "Dropbox Delete Files", "删除文件(Dropbox)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(AnswerRingingCallAction.class, "answer_ringing_call", "Answer Ringing Call", "接听来电", ComponentTag.PHONE);
        registerAction(SilenceRingerAction.class, "silence_ringer", "Silence Ringer", "设置铃声无声", ComponentTag.PHONE, ComponentTag.AUDIO);
        registerAction(RemoveMissedCallsNotificationAction.class, "remove_missed_calls_notification", "Remove Notification Missed Calls", "移除未接来电通知", ComponentTag.PHONE, ComponentTag.NOTIFICATION);
        registerAction(InitVariableTextFileAction.class, "init_variable_text_file", "Init Variable Text File", "使用文本文件变量", ComponentTag.FILE, ComponentTag.VARIABLE);
        registerAction(SetDefaultInputMethodAction.class, "set_default_input_method", "Set Default Input Method", "设置默认输入法", ComponentTag.SYSTEM);
        registerAction(ExportFlowsAction.class, "export_flows", "Export Flows/Widgets", "导出流程/组件", ComponentTag.AUTOMAGIC);
        registerAction(ImportFlowsAction.class, "import_flows", "Import Flows/Widgets", "导入流程/组件", ComponentTag.AUTOMAGIC);
        registerAction(ControlUserInterfaceAction.class, "control_user_interface", "Control UI", "控制界面", ComponentTag.UI);
        registerAction(SendWakeOnLanPacketAction.class, "send_wake_on_lan_packet", "Send Wake on LAN Packet", "发送唤醒局域网数据包", ComponentTag.NET);
        registerAction(SetScreenOrientationAction.class, "set_screen_orientation", "Set Screen Orientation", "设置屏幕方向", ComponentTag.UI, ComponentTag.DISPLAY);
        registerAction(SetAutoRotateScreenStateAction.class, "set_auto_rotate_screen_state", "Set Auto-rotate Screen State", "设置自动旋屏状态", ComponentTag.UI, ComponentTag.DISPLAY);
        registerAction(SetNetworkLocationStateAction.class, "set_network_location_state", "Set Network Location State", "设置网络定位状态", ComponentTag.LOCATION);
        registerAction(MessageDialogAction.class, "message_dialog", "Message Dialog", "设置消息对话框", ComponentTag.UI);
        registerAction(StopFlowsAction.class, "stop_flows", "Stop Flows", "停止流程", ComponentTag.AUTOMAGIC);
        registerAction(LaunchShortcutAction.class, "launch_shortcut", "Launch Shortcut", "启动应用快捷方式", ComponentTag.SYSTEM);
        // Third registration under "plugin" and "Plugin (Experimental)", this time in the action
        // maps. categoriesByClass now holds the PLUGIN tag for three different classes.
        registerAction(PluginAction.class, "plugin", "Plugin (Experimental)", "使用插件(试验)", ComponentTag.PLUGIN);
        registerAction(SetAlarmAction.class, "set_alarm", "Set Alarm", "设置闹钟", ComponentTag.SYSTEM, ComponentTag.TIME);
        registerAction(SetDefaultRingtoneAction.class, "set_default_ringtone", "Set Default Ringtone", "设置默认铃声", ComponentTag.PHONE);
        registerAction(StopActionSoundAction.class, "stop_action_sound", "Stop Action Sound", "停止声音播放", ComponentTag.AUDIO);
        registerAction(StopActionSpeechOutputAction.class, "stop_action_speech_output", "Stop Action Speech Output", "停止文本转语音播报", ComponentTag.AUDIO);
        registerAction(CopyTextFromClipboardAction.class, "copy_text_from_clipboard", "Copy Text from Clipboard", "使用复制剪贴板文本变量", ComponentTag.SYSTEM);
        registerAction(WifiReassociateAction.class, "wifi_reassociate", "WiFi Reassociate", "重新关联WiFi", ComponentTag.WIFI);
        registerAction(SetLockPasswordAction.class, "set_lock_password", "Set Lock PIN/Password", "设置锁定PIN/密码", ComponentTag.SYSTEM);
        registerAction(InitVariablesPhoneInfoAction.class, "init_variables_phone_info", "Init Variables Phone Info", "使用手机信息变量", ComponentTag.PHONE, ComponentTag.VARIABLE);
        registerAction(SetBluetoothTetheringStateAction.class, "set_bluetooth_tethering_state", "Set Bluetooth Tethering State", "设置蓝牙共享状态", ComponentTag.BLUETOOTH, ComponentTag.NET);
        registerAction(InputSpeechAction.class, "input_speech", "Input Speech (Experimental)", "使用语音输入(试验)", ComponentTag.AUDIO);
        registerAction(VoiceSearchAction.class, "voice_search", "Voice Search (Experimental)", "使用语音搜索(试验)", ComponentTag.AUDIO);
        registerAction(TakePictureAction.class, "take_picture", "Take Picture", "拍摄照片", ComponentTag.SYSTEM, ComponentTag.IMAGE);
        registerAction(RequestSyncAction.class, "request_sync", "Request Sync", "请求同步", ComponentTag.SYSTEM);
        registerAction(SetTelephonyRadioStateAction.class, "set_telephony_radio_state", "Set Telephony Radio State", "设置无线通信状态", ComponentTag.PHONE, ComponentTag.NET);
        registerAction(ShowCallLogAction.class, "show_call_log", "Show Call Log", "显示通话记录", ComponentTag.PHONE);
        registerAction(ShowInputMethodSelectorAction.class, "show_input_method_selector", "Show Input Method Selector", "显示输入法选择", ComponentTag.SYSTEM, ComponentTag.UI);
        registerAction(ModifyCallLogAction.class, "modify_call_log", "Modify Call Log", "修改通话记录", ComponentTag.PHONE);
        // Key "init_variables_call_log_call" pairs with the name "Init Variables Call Log". The
        // trailing "_call" of the key has no counterpart in the name.
        registerAction(InitVariablesCallLogCallAction.class, "init_variables_call_log_call", "Init Variables Call Log", "使用通话记录变量", ComponentTag.PHONE, ComponentTag.VARIABLE);
        registerAction(StartDaydreamAction.class, "start_daydream", "Start Daydream", "启动屏保", ComponentTag.SYSTEM, ComponentTag.UI);
        registerAction(SetVibrateOnRingStateAction.class, "set_vibrate_on_ring_state", "Set Vibrate on Ring State", "设置响铃状态", ComponentTag.PHONE);
        registerAction(WriteHttpResponseTextAction.class, "write_http_response_text", "Write HTTP Response Text (Experimental)", "写入HTTP响应文本(试验)", ComponentTag.NET);
        registerAction(WriteHttpResponseFileAction.class, "write_http_response_file", "Write HTTP Response File (Experimental)", "写入HTTP响应文件(试验)", ComponentTag.NET);
        registerAction(RebootAction.class, "reboot", "Reboot", "重启手机", ComponentTag.SYSTEM);
        // Key "shutdown" and name "Shutdown" are both also used by ShutdownTrigger.
        // actionClassesByKey.get("shutdown") returns ShutdownAction.class, and
        // triggerClassesByKey.get("shutdown") returns ShutdownTrigger.class.
        registerAction(ShutdownAction.class, "shutdown", "Shutdown", "关闭手机", ComponentTag.SYSTEM);
        registerAction(ClearAutomagicLogAction.class, "clear_automagic_log", "Clear Automagic Log", "清除日志(Automagic)", ComponentTag.AUTOMAGIC);
        registerAction(SetSystemSettingAction.class, "set_system_setting", "Set System Setting", "设置系统设置", ComponentTag.SYSTEM);
        registerAction(InitVariableSystemSettingAction.class, "init_variable_system_setting", "Init Variable System Setting", "使用系统设置变量", ComponentTag.SYSTEM, ComponentTag.VARIABLE);
        registerAction(PerformActionNotificationStatusBarAction.class, "perform_action_notification_status_bar", "Perform Action on Notification on Statusbar", "状态栏通知执行动作", ComponentTag.NOTIFICATION);
        registerAction(GoogleDriveDownloadFilesAction.class, "google_drive_download_files", "Google Drive Download Files (Experimental)", "下载文件(Google Drive)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(GoogleDriveUploadFilesAction.class, "google_drive_upload_files", "Google Drive Upload Files (Experimental)", "上传文件(Google Drive)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(GoogleDriveDeleteFilesAction.class, "google_drive_delete_files", "Google Drive Delete Files (Experimental)", "删除文件(Google Drive)", ComponentTag.FILE, ComponentTag.NET);
        // The name includes "(2G/3G)" with its parentheses and slash. These characters are part of
        // the map key in actionClassesByName and must appear in any lookup.
        registerAction(SetMobileNetworkModeAction.class, "set_mobile_network_mode", "Set Mobile Network Mode (2G/3G)", "设置移动网络模式(2G/3G)", ComponentTag.PHONE, ComponentTag.NET);
        registerAction(CreateCalendarEventAction.class, "create_calendar_event", "Create Calendar Event", "创建日历事件", ComponentTag.TIME);
        registerAction(SetTimerAction.class, "set_timer", "Set Timer", "设置定时器", ComponentTag.TIME);
        registerAction(CloseSystemDialogsAction.class, "close_system_dialogs", "Close System Dialogs", "关闭系统对话框", ComponentTag.SYSTEM, ComponentTag.UI);
        registerAction(ShowCustomWidgetOverlayAction.class, "show_custom_widget_overlay", "Show Custom Widget Overlay", "显示组件叠加层", ComponentTag.UI);
        registerAction(HideCustomWidgetOverlayAction.class, "hide_custom_widget_overlay", "Hide Custom Widget Overlay", "隐藏组件叠加层", ComponentTag.UI);
        registerAction(QueryContentProviderAction.class, "query_content_provider", "Query Content Provider", "查询内容提供者", ComponentTag.SYSTEM);
        registerAction(SetSystemLocaleAction.class, "set_system_locale", "Set System Locale", "设置系统地区语言", ComponentTag.SYSTEM, ComponentTag.UI);
        registerAction(StartServiceAction.class, "start_service", "Start Service", "启动应用服务", ComponentTag.SYSTEM);
        // This call passes ComponentTag.VARIABLE twice, so the stored array has three elements, not
        // two.
        registerAction(InitVariablesFileInfoAction.class, "init_variables_file_info", "Init Variables File Info", "使用文件信息变量", ComponentTag.FILE, ComponentTag.VARIABLE, ComponentTag.VARIABLE);
        // Single AUDIO tag; its key and name both keep the double "re" of "reregister".
        registerAction(ReregisterMediaButtonReceiverAction.class, "reregister_media_button_receiver", "Reregister Media Button Receiver", "重注媒体按钮接收器", ComponentTag.AUDIO);
        registerAction(InitVariableImageFileAction.class, "init_variable_image_file", "Init Variable Image File", "使用图片文件变量", ComponentTag.FILE, ComponentTag.IMAGE);
        registerAction(ModifyImageAction.class, "modify_image", "Modify Image", "使用修改图片变量", ComponentTag.IMAGE);
        // Three tags: IMAGE, FILE, VARIABLE, stored as a three-element array.
        registerAction(SaveVariableImageFileAction.class, "save_variable_image_file", "Save Variable in Image File", "保存变量图片文件", ComponentTag.IMAGE, ComponentTag.FILE, ComponentTag.VARIABLE);
        registerAction(DismissSlideToUnlockKeyguardAction.class, "dismiss_slide_to_unlock_keyguard", "Dismiss Slide to Unlock Keyguard", "解除屏锁(滑动解锁)", ComponentTag.SYSTEM);
        registerAction(SetCyanogenModProfileAction.class, "set_cyanogen_mod_profile", "Set Cyanogen/LineageOS Profile", "设置配置文件(Cyanogen/LineageOS)", ComponentTag.SYSTEM);
        registerAction(SetAppNotificationStateAction.class, "set_app_notification_state", "Set App Notification State", "设置应用通知状态", ComponentTag.NOTIFICATION);
        registerAction(SetImmersiveModeAction.class, "set_immersive_mode", "Set Immersive Mode", "设置沉浸模式", ComponentTag.UI);
        registerAction(DeleteAppCacheAction.class, "delete_app_cache", "Delete App Cache", "清除应用缓存", ComponentTag.SYSTEM);
        registerAction(InitVariablesMediaMetadataAction.class, "init_variables_media_metadata", "Init Variables Media Metadata", "使用媒体元数据变量", ComponentTag.VARIABLE);
        registerAction(SetLiveWallpaperAction.class, "set_live_wallpaper", "Set Live Wallpaper", "设置动态壁纸", ComponentTag.SYSTEM, ComponentTag.IMAGE);
        registerAction(InitVariablesNetworkTrafficAction.class, "init_variables_network_traffic", "Init Variables Network Traffic", "使用网络流量变量", ComponentTag.NET, ComponentTag.VARIABLE);
        registerAction(DeleteFlowsAction.class, "delete_flows", "Delete Flows", "删除流程", ComponentTag.AUTOMAGIC);
        registerAction(ExecuteSshCommandAction.class, "execute_ssh_command", "Execute SSH Command (Experimental)", "执行命令(SSH)", ComponentTag.NET);
        registerAction(InitVariablesBluetoothDeviceListAction.class, "init_variables_bluetooth_device_list", "Init Variables Bluetooth Device List", "使用蓝牙设备列表变量", ComponentTag.BLUETOOTH, ComponentTag.VARIABLE);
        registerAction(InitVariableWifiAccessPointListAction.class, "init_variable_wifi_access_point_list", "Init Variable WiFi Access Point List", "使用WiFi接入点列表变量", ComponentTag.WIFI, ComponentTag.VARIABLE);
        // Three tags: SYSTEM, PHONE, NOTIFICATION, the same as the interruptions-mode trigger and
        // condition.
        registerAction(SetInterruptionsModeAction.class, "set_interruptions_mode", "Set Interruptions Mode", "设置勿扰模式", ComponentTag.SYSTEM, ComponentTag.PHONE, ComponentTag.NOTIFICATION);
        registerAction(SetPowerSaveModeAction.class, "set_power_save_mode", "Set Battery Saver Mode", "设置省电模式", ComponentTag.SYSTEM);
        registerAction(SetAppNotificationPriorityAction.class, "set_app_notification_priority", "Set App Notification Priority", "设置应用通知优先级", ComponentTag.NOTIFICATION);
        registerAction(InitVariableNextAlarmAction.class, "init_variable_next_alarm", "Init Variable Next Alarm", "使用下一次提醒变量", ComponentTag.TIME, ComponentTag.VARIABLE);
        registerAction(TakeScreenshotAction.class, "take_screenshot", "Take Screenshot (Experimental)", "屏幕截图(试验)", ComponentTag.SYSTEM);
        registerAction(StartRecordingScreenAction.class, "start_recording_screen", "Start Recording Screen (Experimental)", "启动录制屏幕(试验)", ComponentTag.SYSTEM);
        registerAction(StopRecordingScreenAction.class, "stop_recording_screen", "Stop Recording Screen (Experimental)", "停止录制屏幕(试验)", ComponentTag.SYSTEM);
        registerAction(AddWifiAccessPointAction.class, "add_wifi_access_point", "Add WiFi Access Point", "添加WiFi接入点", ComponentTag.WIFI);
        registerAction(VibrateWearAction.class, "vibrate_wear", "Vibrate (Android Wear)", "使用振动样式(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.NOTIFICATION);
        registerAction(TurnScreenOnWearAction.class, "turn_screen_on_wear", "Turn Screen On (Android Wear)", "点亮屏幕(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.DISPLAY);
        registerAction(NotificationScreenWearAction.class, "notification_screen_wear", "Notification on Screen (Android Wear)", "设置Toast提示(穿戴)", ComponentTag.NOTIFICATION, ComponentTag.ANDROID_WEAR);
        registerAction(InitVariableSystemSettingWearAction.class, "init_variable_system_setting_wear", "Init Variable System Setting (Android Wear)", "使用系统设置变量(穿戴)", ComponentTag.SYSTEM, ComponentTag.ANDROID_WEAR, ComponentTag.VARIABLE);
        registerAction(InputSpeechWearAction.class, "input_speech_wear", "Input Speech (Android Wear)", "使用语音输入(穿戴)", ComponentTag.AUDIO, ComponentTag.ANDROID_WEAR);
        registerAction(ShowCustomWidgetOverlayWearAction.class, "show_custom_widget_overlay_wear", "Show Custom Widget Overlay (Android Wear)", "显示组件叠加层(穿戴)", ComponentTag.UI, ComponentTag.ANDROID_WEAR);
        registerAction(HideCustomWidgetOverlayWearAction.class, "hide_custom_widget_overlay_wear", "Hide Custom Widget Overlay (Android Wear)", "隐藏组件叠加层(穿戴)", ComponentTag.UI, ComponentTag.ANDROID_WEAR);
        registerAction(SetSystemSettingWearAction.class, "set_system_setting_wear", "Set System Setting (Android Wear)", "设置系统设置(穿戴)", ComponentTag.ANDROID_WEAR, ComponentTag.SYSTEM);
        // Three tags: FILE, NET, VARIABLE. The two file-list actions registered next pass the same
        // three in the same order.
        registerAction(FtpInitVariableFileListAction.class, "ftp_init_variable_file_list", "FTP Init Variable File List", "使用文件列表变量(FTP)", ComponentTag.FILE, ComponentTag.NET, ComponentTag.VARIABLE);
        registerAction(DropboxInitVariableFileListAction.class, "dropbox_init_variable_file_list", "Dropbox Init Variable File List", "使用文件列表变量(Dropbox)", ComponentTag.FILE, ComponentTag.NET, ComponentTag.VARIABLE);
        registerAction(GoogleDriveInitVariableFileListAction.class, "google_drive_init_variable_file_list", "Google Drive Init Variable File List (Experimental)", "使用文件列表变量(Google Drive)", ComponentTag.FILE, ComponentTag.NET, ComponentTag.VARIABLE);
        registerAction(FtpCreateDirectoriesAction.class, "ftp_create_directories", "FTP Create Directories", "创建目录(FTP)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(InitVariablesGleeoProjectStructureAction.class, "init_variables_gleeo_project_structure", "Init Variables Gleeo Project Structure", "使用项目变量(Gleeo)", ComponentTag.GLEEO, ComponentTag.VARIABLE);
        registerAction(InitVariableImageMetadataAction.class, "init_variable_image_metadata", "Init Variable Image Metadata", "使用图片元数据变量", ComponentTag.IMAGE, ComponentTag.VARIABLE);
        registerAction(DropboxCreateDirectoriesAction.class, "dropbox_create_directories", "Dropbox Create Directories", "创建目录(Dropbox)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(GoogleDriveCreateDirectoriesAction.class, "google_drive_create_directories", "Google Drive Create Directories (Experimental)", "创建目录(Google Drive)", ComponentTag.FILE, ComponentTag.NET);
        registerAction(SetDisabledKeyguardFeaturesAction.class, "set_disabled_keyguard_features", "Set Disabled Keyguard Features", "设置禁用屏锁功能", ComponentTag.SYSTEM);
        registerAction(InitVariableNotificationsStatusBarAction.class, "init_variable_notifications_status_bar", "Init Variable Notifications on Statusbar", "使用状态栏通知变量", ComponentTag.NOTIFICATION, ComponentTag.VARIABLE);
        registerAction(ExitDeviceIdleModeAction.class, "exit_device_idle_mode", "Exit Device Idle/Doze Mode", "退出设备休眠模式", ComponentTag.SYSTEM);
        registerAction(SetAppNotificationPeekableAction.class, "set_app_notification_peekable", "Set App Notification Peekable", "设置应用通知可见", ComponentTag.NOTIFICATION);
        registerAction(RemoveWifiAccessPointAction.class, "remove_wifi_access_point", "Remove WiFi Access Point", "移除WiFi接入点", ComponentTag.WIFI);
        registerAction(SetWifiStateWearAction.class, "set_wifi_state_wear", "Set WiFi State (Android Wear)", "设置WiFi状态(穿戴)", ComponentTag.WIFI, ComponentTag.ANDROID_WEAR);
        registerAction(SetProximityScreenOffStateAction.class, "set_proximity_screen_off_state", "Set Proximity Screen Off State", "设置接近息屏状态", ComponentTag.SYSTEM);
        registerAction(SetRestrictBackgroundDataStateAction.class, "set_restrict_background_data_state", "Set Restrict Background Data State", "设置限制后台数据状态", ComponentTag.SYSTEM, ComponentTag.NET);
        registerAction(UpdateMediaDatabaseAction.class, "update_media_database", "Update Media Database (Experimental)", "更新媒体数据库(试验)", ComponentTag.SYSTEM);
        // Single VARIABLE tag, so the stored array has length one.
        registerAction(InitVariablePackageInfoAction.class, "init_variable_package_info", "Init Variable Package Info", "使用软件包信息变量", ComponentTag.VARIABLE);
        registerAction(InitVariablesMediaSessionAction.class, "init_variables_media_session", "Init Variables Media Session (Experimental)", "使用媒体会话变量(试验)", ComponentTag.VARIABLE);
        registerAction(UpdateQuickSettingsTileAction.class, "update_quick_settings_tile", "Update Quick Settings Tile", "更新快速设置磁贴", ComponentTag.SYSTEM, ComponentTag.UI);
        registerAction(SaveWidgetImageFileAction.class, "save_widget_image_file", "Save Widget to Image File", "保存组件图片文件", ComponentTag.IMAGE);
        registerAction(CombineImagesAction.class, "combine_images", "Combine Images", "合成图片", ComponentTag.IMAGE);
        registerAction(InitVariablesContactInfoAction.class, "init_variables_contact_info", "Init Variables Contact Info", "使用联系人信息变量", ComponentTag.PHONE, ComponentTag.VARIABLE);
        registerAction(InitVariableContactListAction.class, "init_variable_contact_list", "Init Variable Contact List", "使用联系人列表变量", ComponentTag.PHONE, ComponentTag.VARIABLE);
        registerAction(SeekActionSoundAction.class, "seek_action_sound", "Seek Action Sound", "跳播声音", ComponentTag.AUDIO);
        registerAction(InitVariablesNetworkStatisticsAction.class, "init_variables_network_statistics", "Init Variables Network Statistics", "使用网络统计变量", ComponentTag.NET, ComponentTag.VARIABLE);
        registerAction(ModifyAutomagicNotificationStatusBarAction.class, "modify_automagic_notification_status_bar", "Modify Automagic Notification on Statusbar", "修改状态栏通知(Automagic)", ComponentTag.AUTOMAGIC, ComponentTag.NOTIFICATION);
        registerAction(SnoozeNotificationStatusBarAction.class, "snooze_notification_status_bar", "Snooze Notification on Statusbar", "暂停状态栏通知", ComponentTag.NOTIFICATION);
        registerAction(SendUssdRequestAction.class, "send_ussd_request", "Send USSD Request", "发送USSD请求", ComponentTag.PHONE);
        registerAction(SetCameraUsageStateAction.class, "set_camera_usage_state", "Set Camera Usage State", "设置相机使用状态", ComponentTag.SYSTEM);
        registerAction(ModifyNotificationChannelAction.class, "modify_notification_channel", "Modify Notification Channel", "修改通知频道", ComponentTag.NOTIFICATION, ComponentTag.SYSTEM);
        registerAction(SetLineageSystemSettingAction.class, "set_lineage_system_setting", "Set LineageOS System Setting", "设置系统设置(LineageOS)", ComponentTag.SYSTEM);
        registerAction(ShowControlUserInterfaceInfosAction.class, "show_control_user_interface_infos", "Show Control UI Infos", "显示控制界面信息", ComponentTag.UI);
        registerAction(ShowControlUserInterfaceGestureRecorderAction.class, "show_control_user_interface_gesture_recorder", "Show Control UI Gesture Recorder", "显示控制界面手势记录器", ComponentTag.UI);
        registerAction(DeleteHttpRequestCookiesAction.class, "delete_http_request_cookies", "Delete HTTP Request Cookies", "清除HTTP请求缓存", ComponentTag.NET);
        // Last action and last call of the constructor. Once it returns, the static initializer
        // assigns INSTANCE and every map here is complete; nothing in the shown code writes to the
        // maps afterwards.
        registerAction(CompareImagesAction.class, "compare_images", "Compare Images", "比较图片", ComponentTag.IMAGE);
    }

    /**
     * Loads the class, so the constructor has registered every type. ComponentRegistry calls it
     * when it is loaded itself.
     */
    static void load() {
    }

    /**
     * Enters the type in the maps of this registry and in ComponentRegistry, where the editors and
     * the data file look types up. The label is the Chinese display name.
     */
    private void registerTrigger(Class<? extends Trigger> type, String key, String name, String label, ComponentTag... categories) {
        // The key goes in first. A repeated key would replace the class in place, keeping the
        // position where the key was first inserted.
        triggerClassesByKey.put(key, type);
        // The name becomes a key of its own; an equal name from another trigger would overwrite
        // this entry.
        triggerClassesByName.put(name, type);
        // Keyed by Class. If the same class were registered twice, the later key would replace the
        // earlier one here.
        triggerKeysByClass.put(type, key);
        // Class to name, written from the same argument as triggerClassesByName, so both
        // directions agree after each call.
        triggerNamesByClass.put(type, name);
        // Shared with conditions and actions. The varargs array is stored as received; a call with
        // no tags stores an empty array, not null.
        categoriesByClass.put(type, categories);
        // Runs after all local maps are written, so if it throws, this class already holds the
        // entry. It receives the label, which this class does not keep, and the same categories
        // array reference.
        ComponentRegistry.INSTANCE.registerTrigger(type, key, name, label, categories);
    }

    /**
     * Does what registerTrigger does, plus a description-to-class map and its reverse. The
     * description, like the key and the name, becomes a map key, so equal descriptions on two
     * conditions would collide in conditionClassesByDescription.
     */
    private void registerCondition(Class<? extends Condition> type, String key, String name, String description, ComponentTag... categories) {
        // A repeated condition key would replace the class while keeping its iteration position.
        conditionClassesByKey.put(key, type);
        // The condition name as a map key; for DoNothingCondition that key is "".
        conditionClassesByName.put(name, type);
        // The description as a map key; the same rules as for names apply, including the empty
        // string from DoNothingCondition.
        conditionClassesByDescription.put(description, type);
        // Reverse of the key map, keyed by Class; a repeated class would have its key overwritten.
        conditionKeysByClass.put(type, key);
        // Reverse of the name map, filled from the same argument so both directions agree.
        conditionNamesByClass.put(type, name);
        // Reverse of the description map.
        conditionDescriptionsByClass.put(type, description);
        // The same shared map the trigger and action paths write; condition classes differ from
        // trigger and action classes, so they get their own entries.
        categoriesByClass.put(type, categories);
        // Called last, after the six condition maps and categoriesByClass are written; it receives
        // the description and the categories array reference.
        ComponentRegistry.INSTANCE.registerCondition(type, key, name, description, categories);
    }

    /**
     * Same pattern as registerCondition, writing the action maps. Action keys, names and
     * descriptions are checked only against other actions, never against trigger or condition
     * entries.
     */
    private void registerAction(Class<? extends Action> type, String key, String name, String description, ComponentTag... categories) {
        // A repeated action key would replace the class but keep the first insertion position.
        actionClassesByKey.put(key, type);
        // The action name as a map key; "" for DoNothingAction.
        actionClassesByName.put(name, type);
        // The action description as a map key; a later action with an equal description would take
        // over that key.
        actionClassesByDescription.put(description, type);
        // Class to key for actions.
        actionKeysByClass.put(type, key);
        // Class to name for actions.
        actionNamesByClass.put(type, name);
        // Class to description for actions.
        actionDescriptionsByClass.put(type, description);
        // Writes the same shared categories map as the trigger and condition paths.
        categoriesByClass.put(type, categories);
        // Forwards the action after all local writes, passing the same arguments that were stored
        // locally.
        ComponentRegistry.INSTANCE.registerAction(type, key, name, description, categories);
    }
}
