package ch.talnofen.ppam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.model.action.DoNothingAction;
import ch.talnofen.ppam.androidautomagic.model.action.ExecuteCommandAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetDefaultRingtoneAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetScreenTimeoutAction;
import ch.talnofen.ppam.androidautomagic.model.action.StartRecordingAudioAction;
import ch.talnofen.ppam.androidautomagic.model.condition.DoNothingCondition;
import ch.talnofen.ppam.androidautomagic.model.trigger.AccessibilityButtonTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.CompassTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.KeyEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LocationProviderStateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LoginAttemptTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SmsReceiveTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ComponentRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each registered trigger, condition and action type opens in its editor with its form, is saved
 * with the defaults of its form and reads back equal from the stored flows after a restart; its
 * note, help labels and spinners work as the preferences set them; its permission rows go once
 * granted.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    private ServiceController<ActionManagerService> controller;

    private ActionManagerService start() {
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static Map<String, Object> stored(ActionManagerService service) {
        // a trigger, a condition and an action may have the same name
        Map<String, Object> all = new HashMap<>();
        for (Map<String, ?> kind : Arrays.asList(service.getTriggers(), service.getConditions(), service.getActions())) {
            for (Map.Entry<String, ?> entry : kind.entrySet()) {
                all.put(entry.getValue().getClass().getName() + ":" + entry.getKey(), entry.getValue());
            }
        }
        return all;
    }

    /** The do nothing placeholders store no state and read back without a name. */
    private static boolean placeholder(Object stored) {
        return stored instanceof DoNothingAction || stored instanceof DoNothingCondition;
    }

    private static <A extends Activity> A open(Class<A> editor, String typeExtra, Class<?> type) {
        return Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor).putExtra(typeExtra, type.getName())).setup().get();
    }

    /** Taps the row of the preference in the preferences list. */
    private static void tapPreference(PreferencesActivity preferences, String key) {
        ListView list = preferences.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preferences.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Opens the editor of the trigger type, taps its note and starts the preferences screen that it asks for. */
    private static PreferencesActivity preferencesFromNote(Class<?> trigger) {
        TriggerActivity editor = open(TriggerActivity.class, "preselectedTriggerType", trigger);
        editor.findViewById(R.id.disclaimer_text_view).performClick();
        return Robolectric.buildActivity(PreferencesActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
    }

    @Test
    public void noteTapOpensTheSettingsItAsksFor() {
        start();
        PreferencesActivity preferences = preferencesFromNote(LoginAttemptTrigger.class);
        tapPreference(preferences, "device_admin");
        Intent admin = shadowOf(preferences).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(preferences, AutomagicDeviceAdminReceiver.class), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        TriggerActivity button = open(TriggerActivity.class, "preselectedTriggerType", AccessibilityButtonTrigger.class);
        button.findViewById(R.id.disclaimer_text_view).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(button).getNextStartedActivity().getAction());
    }

    @Test
    public void locationProviderEditorWorksWithoutSelectableProviders() {
        start();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                shadowOf(locations).removeProvider(provider);
            }
        }
        TriggerActivity editor = open(TriggerActivity.class, "preselectedTriggerType", LocationProviderStateTrigger.class);
        ((RadioButton) editor.findViewById(R.id.disabled_radio_button)).setChecked(true);
        assertEquals(0, ((Spinner) editor.findViewById(R.id.location_provider_spinner)).getCount());
    }

    @Test
    public void accessibilityNoteLeadsThroughThePreferencesToTheSystemSettings() {
        start();
        PreferencesActivity preferences = preferencesFromNote(KeyEventTrigger.class);
        tapPreference(preferences, "accessibility_service");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(preferences).getNextStartedActivity().getAction());
    }

    @Test
    public void editorOpenedWithoutATypeListsTheTypesToPick() {
        start();
        for (Class<? extends Activity> editor : Arrays.<Class<? extends Activity>>asList(TriggerActivity.class, ConditionActivity.class, ActionActivity.class)) {
            Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor)).setup();
            ListView types = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
            assertFalse(((CheckedTextView) types.getAdapter().getView(0, null, types)).isChecked());
        }
    }

    @Test
    public void fieldLabelOpensItsHelp() {
        start();
        ActionActivity editor = open(ActionActivity.class, "preselectedActionType", StartRecordingAudioAction.class);
        editor.getWindow().getDecorView().findViewWithTag("audio_source").performClick();
        assertEquals(editor.getString(R.string.audio_source_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void newDefaultRingtoneActionSetsTheRingtone() {
        start();
        ActionActivity editor = open(ActionActivity.class, "preselectedActionType", SetDefaultRingtoneAction.class);
        assertEquals("Ringtone", ((Spinner) editor.findViewById(R.id.type_spinner)).getSelectedItem());
    }

    @Test
    public void emptyWorkingDirectoryIsPickedAmongFolders() {
        start();
        ActionActivity editor = open(ActionActivity.class, "preselectedActionType", ExecuteCommandAction.class);
        editor.findViewById(R.id.file_picker_button).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertTrue(picker.getBooleanExtra("selectDirectories", false));
        assertTrue(picker.getBooleanExtra("showFoldersOnly", false));
    }

    @Test
    public void compassNameSaysWhetherItWaitsUntilSteady() {
        start();
        TriggerActivity editor = open(TriggerActivity.class, "preselectedTriggerType", CompassTrigger.class);
        ((Spinner) editor.findViewById(R.id.compass_type_spinner)).setSelection(1); // on change
        shadowOf(editor.getMainLooper()).idle();
        EditText name = editor.findViewById(R.id.name_edit_text);
        assertEquals("Compass change when steady: 5", name.getText().toString());
        ((CheckBox) editor.findViewById(R.id.trigger_notify_when_steady_check_box)).setChecked(false);
        assertEquals("Compass change: 5", name.getText().toString());
    }

    @Test
    public void preferencesTakeEffect() throws InterruptedException {
        start();
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        tapPreference(preferences, "spinner_drag_to_open_workaround");
        tapPreference(preferences, "root_enabled");
        // the host has no /system to put the root companion in
        AppStart.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Did not find /system mount point", ShadowToast.getTextOfLatestToast());

        ActionActivity editor = open(ActionActivity.class, "preselectedActionType", StartRecordingAudioAction.class);
        assertNull(ReflectionHelpers.getField(editor.findViewById(R.id.audio_source_spinner), "mForwardingListener"));
    }

    @Test
    public void everyTypeIsEditedSavedAndReadBack() {
        ActionManagerService service = start();
        // a device has at least its own keyboard enabled, which the input method form lists
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo("com.example.keyboard", "Keyboard", "Keyboard", null)));
        ComponentRegistry registry = ComponentRegistry.INSTANCE;
        Object[][] kinds = {{TriggerActivity.class, "trigger", registry.getTriggerKeysByClass().keySet()},
                {ConditionActivity.class, "condition", registry.getConditionKeysByClass().keySet()},
                {ActionActivity.class, "action", registry.getActionKeysByClass().keySet()}};
        List<String> failed = new ArrayList<>();
        for (Object[] kind : kinds) {
            String name = (String) kind[1];
            for (Object type : (Iterable<?>) kind[2]) {
                String typeName = ((Class<?>) type).getName();
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) kind[0])
                        .putExtra("preselected" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Type", typeName);
                try {
                    @SuppressWarnings("unchecked")
                    ActivityController<Activity> editor = Robolectric.buildActivity((Class<Activity>) kind[0], intent).setup();
                    editor.get().findViewById(R.id.save_button).performClick();
                    Intent result = shadowOf(editor.get()).getResultIntent();
                    Object saved = result == null ? null : stored(service).get(typeName + ":" + result.getStringExtra(name + ".name"));
                    if (!editor.get().isFinishing() || saved == null || saved.getClass() != type) {
                        failed.add(typeName + ": not saved");
                    }
                    editor.destroy();
                } catch (RuntimeException e) {
                    failed.add(typeName + ": " + e);
                }
            }
        }
        assertEquals(Collections.emptyList(), failed);
        service.saveData();
        Map<String, Object> before = stored(service);
        before.values().removeIf(EditorsTest::placeholder);

        controller.destroy();
        Map<String, Object> after = stored(start());
        after.values().removeIf(EditorsTest::placeholder);
        assertEquals(before, after);
    }

    @Test
    public void missingPermissionRowRequestsPermissionAndGoesOnceGranted() {
        start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TriggerActivity.class)
                .putExtra("preselectedTriggerType", SmsReceiveTrigger.class.getName());
        TriggerActivity editor = Robolectric.buildActivity(TriggerActivity.class, intent).setup().get();
        LinearLayout rows = (LinearLayout) editor.findViewById(R.id.permissions_layout);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(1, rows.getChildCount());

        rows.getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.RECEIVE_SMS", "android.permission.READ_CONTACTS"), Arrays.asList(request.requestedPermissions));

        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("were denied"));
        assertEquals(1, rows.getChildCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void rowOfASystemScreenGoesOnceGrantedThere() {
        Context app = start();
        // as installed, the app may not write the system settings
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ActionActivity editor = open(ActionActivity.class, "preselectedActionType", SetScreenTimeoutAction.class);
        Spinner timeout = editor.findViewById(R.id.screen_timeout_spinner);
        timeout.setSelection(5);
        LinearLayout rows = editor.findViewById(R.id.permissions_layout);
        rows.getChildAt(0).performClick();
        ShadowActivity.IntentForResult screen = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());

        // the user allows it at the system screen
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(editor).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, rows.getChildCount());
        assertEquals(5, timeout.getSelectedItemPosition());
    }
}
