package ch.talnofen.ppam.androidautomagic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.LocationPickerActivity;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.action.ControlUserInterfaceAction;
import ch.talnofen.ppam.androidautomagic.model.action.CreateCalendarEventAction;
import ch.talnofen.ppam.androidautomagic.model.action.SendBroadcastAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSystemSettingAction;
import ch.talnofen.ppam.androidautomagic.model.action.StartActivityAction;
import ch.talnofen.ppam.androidautomagic.model.condition.FlowEnabledCondition;
import ch.talnofen.ppam.androidautomagic.model.trigger.BluetoothDeviceConnectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.LocationTrigger;
import ch.talnofen.ppam.androidautomagic.model.action.RemoveWifiAccessPointAction;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneCellGsmTrigger;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Condition;
import ch.talnofen.ppam.androidautomagiclib.util.CopyListener;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import com.google.android.gms.location.Geofence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The shared helpers: pickers list what the device holds and put the pick into the field, the
 * script editor inserts variables and snippets, a geofence reports its transitions, a tap on a
 * helper's notification ends what it stands for; unzipping stays inside its target and a SIM
 * choice that does not resolve fails with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilHelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final CopyListener NO_PROGRESS = new CopyListener() {
        public void onFileStart(VirtualFile fileEntry) {
        }

        public void onProgress(VirtualFile fileEntry, int progressInPercent) {
        }
    };

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void accountPickerPutsTheCheckedGoogleAccountIntoTheField() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("a@example.com", "com.google"));
        shadowOf(AccountManager.get(activity)).addAccount(new Account("b@example.com", "com.google"));
        EditText field = new EditText(activity);

        AccountPickerHelper.showGoogleAccountPicker(activity, field);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        list.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getCount());
        assertEquals("b@example.com", field.getText().toString());
    }

    @Test
    public void wifiPickerOfTheEditorPutsTheTappedSavedNetworkIntoTheField() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Home\"";
        activity.getApplicationContext().getSystemService(WifiManager.class).addNetwork(config);
        Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        Intent intent = new Intent(activity, ActionActivity.class).putExtra("preselectedActionType", RemoveWifiAccessPointAction.class.getName());
        Activity editor = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();

        editor.findViewById(R.id.pick_ssid_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        assertEquals("Home", ((EditText) editor.findViewById(R.id.ssid_edit_text)).getText().toString());
    }

    @Test
    public void unzippingSkipsEntriesLeadingOutOfTheTarget() throws Exception {
        File zip = folder.newFile("in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"../evil.txt", "docs/a.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("alpha".getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        File target = folder.newFolder("target");

        ZipArchiveUtil.extractZip(activity, new VirtualFile(zip), new VirtualFile(target), Condition.NEVER, NO_PROGRESS);

        assertEquals("alpha", new String(Files.readAllBytes(new File(target, "docs/a.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }

    @Test
    public void aSimSlotWithoutActiveSubscriptionFails() {
        try {
            SimSubscriptionHelper.getSubscriptionId(activity, "SIM 2");
            fail();
        } catch (ActionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SIM slot 2"));
        }
    }

    @Test
    public void aSimSlotIsFoundOnATurkishDevice() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                    SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
            assertEquals(7, SimSubscriptionHelper.getSubscriptionId(activity, "SIM 2"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void geofenceReportsEnteringAndLeavingItsArea() {
        ActionManagerService service = Robolectric.buildService(ActionManagerService.class).create().get();
        shadowOf(service.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        final StringBuilder transitions = new StringBuilder();
        Geofence area = new Geofence.Builder().setRequestId(GeofenceUtil.toRequestId("Home"))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(47.0, 8.0, 100f).build();

        assertTrue(GeofenceUtil.addGeofence(service, area, new GeofenceUtil.GeofenceListener() {
            public void onGeofenceTransition(Geofence geofence, boolean entering, boolean exiting) {
                transitions.append(entering ? "enter " : "").append(exiting ? "exit " : "");
            }

            public void onError(String errorMessage) {
                transitions.append("error ");
            }
        }));
        ShadowLocationManager locations = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
        for (double latitude : new double[]{47.0, 47.0003, 47.1}) {
            locations.simulateLocation(location(latitude, 8.0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        GeofenceUtil.removeGeofence(service, area);

        assertEquals("enter exit ", transitions.toString());
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void scriptEditorInsertsThePickedVariableAndSnippetAtTheCaret() {
        Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        Intent intent = new Intent(activity, ActionActivity.class).putExtra("preselectedActionType", ControlUserInterfaceAction.class.getName());
        Activity editor = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        EditText script = editor.findViewById(R.id.script_edit_text);
        script.setText("");

        editor.findViewById(R.id.insert_variable_button).performClick();
        ListView variables = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals("flow_name", variables.getItemAtPosition(0));
        variables.performItemClick(null, 0, 0);
        editor.findViewById(R.id.insert_snippets_button).performClick();
        ListView snippets = findList(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView());
        snippets.performItemClick(null, snippets.getCount() - 1, 0);

        assertEquals("flow_namesleep(1000);\n", script.getText().toString());
    }

    @Test
    public void tappingTheProximityNotificationReleasesTheScreenOffLock() {
        ActionManagerService service = Robolectric.buildService(ActionManagerService.class).create().get();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(notifications).size();

        ProximityScreenOff.setScreenOffLock(service, "Pocket", true, true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        Notification shown = shadowOf(notifications).getNotification("Pocket".hashCode());
        service.onStartCommand(shadowOf(shown.contentIntent).getSavedIntent(), 0, 2);

        assertFalse(lock.isHeld());
        assertEquals(before, shadowOf(notifications).size());
    }

    @Test
    public void cellsCollectedFromTheEditorArePickedIntoTheFieldUntilTheNotificationStopsTheCollection() {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_CALL_LOG);
        ActionManagerService service = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1).get();
        CellLocationCollector.INSTANCE.clearCellLocations();
        Intent intent = new Intent(activity, TriggerActivity.class).putExtra("preselectedTriggerType", PhoneCellGsmTrigger.class.getName());
        Activity editor = Robolectric.buildActivity(TriggerActivity.class, intent).setup().get();

        editor.findViewById(R.id.start_collect_cells_button).performClick();
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(42, 7);
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.cell_count, "1"), ((TextView) editor.findViewById(R.id.collected_cells_text_view)).getText().toString());

        editor.findViewById(R.id.cid_picker_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        findList(dialog.getWindow().getDecorView()).performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7", ((EditText) editor.findViewById(R.id.cid_list_edit_text)).getText().toString());

        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onStartCommand(shadowOf(shadowOf(notifications).getNotification(123162313).contentIntent).getSavedIntent(), 0, 2);
        assertFalse(CellLocationCollector.INSTANCE.isCollecting());
        assertEquals(null, shadowOf(notifications).getNotification(123162313));
    }

    @Test
    public void appAndReceiverPickersOfTheBroadcastEditorListTheInstalledPackage() {
        PackageInfo radio = new PackageInfo();
        radio.packageName = "com.example.radio";
        radio.applicationInfo = new ApplicationInfo();
        radio.applicationInfo.packageName = radio.packageName;
        radio.activities = new ActivityInfo[]{component(radio, "com.example.radio.Main")};
        radio.receivers = new ActivityInfo[]{component(radio, "com.example.radio.Tune")};
        shadowOf(activity.getPackageManager()).installPackage(radio);
        shadowOf(activity.getPackageManager()).setApplicationIcon(radio.packageName, new ColorDrawable());
        Activity editor = editor(ActionActivity.class, "preselectedActionType", SendBroadcastAction.class);

        editor.findViewById(R.id.package_name_button).performClick();
        ListView apps = awaitList();
        int row = 0;
        while (!radio.packageName.equals(((AppPicker.AppInfo) apps.getItemAtPosition(row)).packageName)) {
            row++;
        }
        apps.performItemClick(null, row, row);
        editor.findViewById(R.id.class_name_button).performClick();
        awaitList().performItemClick(null, 0, 0);

        assertEquals(radio.packageName, ((EditText) editor.findViewById(R.id.package_name_edit_text)).getText().toString());
        assertEquals("com.example.radio.Tune", ((EditText) editor.findViewById(R.id.class_name_edit_text)).getText().toString());
    }

    private static ActivityInfo component(PackageInfo app, String name) {
        ActivityInfo component = new ActivityInfo();
        component.name = name;
        component.packageName = app.packageName;
        component.exported = true;
        component.applicationInfo = app.applicationInfo;
        return component;
    }

    @Test
    public void calendarPickerListsTheProvidersCalendars() {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR);
        provide("com.android.calendar", new String[]{"account_type", "calendar_displayName"}, "com.example", "Work");
        Activity editor = editor(ActionActivity.class, "preselectedActionType", CreateCalendarEventAction.class);

        editor.findViewById(R.id.calendar_display_name_button).performClick();
        awaitList().performItemClick(null, 0, 0);

        assertEquals("com.example:Work", ((EditText) editor.findViewById(R.id.calendar_display_name_edit_text)).getText().toString());
    }

    @Test
    public void bluetoothPickerPutsThePairedDeviceIntoTheFields() {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(car));
        Activity editor = editor(TriggerActivity.class, "preselectedTriggerType", BluetoothDeviceConnectedTrigger.class);

        editor.findViewById(R.id.pick_bluetooth_device_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertEquals("00:11:22:33:44:55", ((EditText) editor.findViewById(R.id.bluetooth_device_address_edit_text)).getText().toString());
        assertEquals("Car", ((EditText) editor.findViewById(R.id.bluetooth_device_name_edit_text)).getText().toString());
    }

    @Test
    public void settingPickerPutsTheSettingAndItsValueIntoTheFields() {
        provide(Settings.AUTHORITY, new String[]{"_id", "name", "value"}, 1, Settings.System.SCREEN_BRIGHTNESS, "120");
        Activity editor = editor(ActionActivity.class, "preselectedActionType", SetSystemSettingAction.class);

        editor.findViewById(R.id.setting_name_picker_button).performClick();
        awaitList().performItemClick(null, 0, 0);

        assertEquals(Settings.System.SCREEN_BRIGHTNESS, ((EditText) editor.findViewById(R.id.setting_name_edit_text)).getText().toString());
        assertEquals("120", ((EditText) editor.findViewById(R.id.value_edit_text)).getText().toString());
    }

    @Test
    public void flowNamePickerListsTheFlowsOfTheService() {
        ConditionActivity editor = (ConditionActivity) editor(ConditionActivity.class, "preselectedConditionType", FlowEnabledCondition.class);
        Flow flow = new Flow();
        flow.setName("Morning");
        editor.getActionManagerService().addFlow(flow);

        editor.findViewById(R.id.flow_name_picker_button).performClick();
        awaitList().performItemClick(null, 0, 0);

        assertEquals("Morning", ((EditText) editor.findViewById(R.id.flow_name_edit_text)).getText().toString());
    }

    @Test
    public void intentActionPickerPutsTheChosenFixedActionIntoTheField() {
        Activity editor = editor(ActionActivity.class, "preselectedActionType", StartActivityAction.class);

        editor.findViewById(R.id.intent_action_button).performClick();
        ListView actions = awaitList();
        actions.performItemClick(null, 1, 1);

        assertEquals(Intent.ACTION_ANSWER, ((EditText) editor.findViewById(R.id.intent_action_edit_text)).getText().toString());
    }

    @Test
    public void locationPickerStaysOpenWhileItsCoordinatesAreInvalidThenReturnsTheCurrentLocation() {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity editor = editor(TriggerActivity.class, "preselectedTriggerType", LocationTrigger.class);
        ((EditText) editor.findViewById(R.id.latitude_longitude_edit_text)).setText("47.3,8.5");

        editor.findViewById(R.id.pick_location_button).performClick();
        Activity picker = Robolectric.buildActivity(LocationPickerActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        ((EditText) picker.findViewById(R.id.latitude_longitude_edit_text)).setText("95,200");
        picker.findViewById(R.id.ok_button).performClick();
        assertFalse(picker.isFinishing());

        shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(46.9, 7.4));
        picker.findViewById(R.id.current_location_button).performClick();
        picker.findViewById(R.id.ok_button).performClick();
        assertEquals(46.9, shadowOf(picker).getResultIntent().getDoubleExtra("latitude", 0), 1e-6);
    }

    private Activity editor(Class<? extends Activity> screen, String extra, Class<?> type) {
        Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return Robolectric.buildActivity(screen, new Intent(activity, screen).putExtra(extra, type.getName())).setup().get();
    }

    /** Serves the one row to every query on the authority, as a content provider of the device would. */
    private static void provide(String authority, final String[] columns, final Object... row) {
        ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(row);
                return cursor;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    /** Waits for the list dialog that a picker opens after loading on a worker thread. */
    private static ListView awaitList() {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return findList(dialog.getWindow().getDecorView());
            }
            SystemClock.sleep(10);
        }
        throw new AssertionError("no list dialog");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
