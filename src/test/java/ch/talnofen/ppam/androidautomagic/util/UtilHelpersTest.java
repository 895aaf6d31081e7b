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
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.action.ControlUserInterfaceAction;
import ch.talnofen.ppam.androidautomagic.model.action.RemoveWifiAccessPointAction;
import ch.talnofen.ppam.androidautomagic.model.trigger.PhoneCellGsmTrigger;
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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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
