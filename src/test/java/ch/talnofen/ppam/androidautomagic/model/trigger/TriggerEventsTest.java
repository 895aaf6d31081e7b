package ch.talnofen.ppam.androidautomagic.model.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Xml;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.NFCReaderActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.model.action.CopyTextToClipboardAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.parse.Describable;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * The M–Z triggers by the event they wait for, each in a flow "trigger -> copy text to the
 * clipboard" whose text shows the trigger's variables.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerEventsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ServiceController<ActionManagerService> controller;

    @After
    public void stopService() {
        controller.destroy();
        NotificationDetectorService.instance = null;
    }

    private ActionManagerService start() {
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static <T extends Describable> T read(T element, ActionManagerService service, String tag, String settings) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<" + tag + ">" + settings + "</" + tag + ">"));
        parser.next();
        element.readXml(service, parser, new ImportState());
        return element;
    }

    private void flow(ActionManagerService service, Trigger2 trigger, String settings, String copiedText) throws Exception {
        read(trigger, service, "trigger", settings).setName("Trigger");
        CopyTextToClipboardAction copy = read(new CopyTextToClipboardAction(), service, "action", "<text>" + copiedText + "</text>");
        copy.setName("Copy");
        service.addTrigger(trigger);
        service.addAction(copy);
        Flow flow = new Flow();
        flow.setName("Flow");
        flow.getTriggerContainer().addTrigger(trigger);
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(new ActionElement(flow, copy), ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
    }

    /** The clipboard once the flow had time to run, or null when no flow ran. */
    private String copied() throws InterruptedException {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        AppStart.settle();
        CharSequence text = clipboard.hasPrimaryClip() ? clipboard.getText() : null;
        clipboard.clearPrimaryClip();
        return text == null ? null : text.toString();
    }

    @Test
    public void headsetBroadcastOfTheConfiguredStateRunsTheFlow() throws Exception {
        ActionManagerService service = start();
        flow(service, new WiredHeadsetPluggedTrigger(), "<plugged>true</plugged>", "{name} {microphone}");

        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("name", "Earbuds"));
        assertNull(copied());
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "Earbuds").putExtra("microphone", 1));
        assertEquals("Earbuds 1", copied());
    }

    @Test
    public void sharedTextReachesTheFlowThroughTheService() throws Exception {
        ActionManagerService service = start();
        flow(service, new SendIntentReceivedTrigger(), "", "{text} ({mimetype})");

        // the share screen hands the shared intent on as the extra "intent": without it nothing runs
        Intent received = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SEND_INTENT_RECEIVED");
        controller.withIntent(received).startCommand(0, 2);
        assertNull(copied());
        received.putExtra("intent", new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        controller.withIntent(received).startCommand(0, 3);
        assertEquals("hello (text/plain)", copied());
    }

    @Test
    public void timeTriggerSetsItsAlarmAndTheAlarmRunsTheFlowAndSetsTheNextOne() throws Exception {
        ActionManagerService service = start();
        StringBuilder days = new StringBuilder();
        for (String day : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}) {
            days.append("<weekday>").append(day).append("</weekday>");
        }
        flow(service, new TimeTrigger(), days + "<hour>7</hour><minute>30</minute><allowInDeviceIdle>false</allowInDeviceIdle><likeAlarmClock>false</likeAlarmClock>", "{flow_name}");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        controller.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
        assertEquals("Flow", copied());
        assertEquals(alarm.getTriggerAtMs() + 24 * 60 * 60 * 1000L, alarms.getNextScheduledAlarm().getTriggerAtMs(), 60 * 60 * 1000L);
    }

    @Test
    public void proximityFallingBelowTheDistanceRunsTheFlow() throws Exception {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        ActionManagerService service = start();
        flow(service, new ProximitySensorTrigger(), "<less>true</less><distance>3</distance>", "{proximity}");

        for (float distance : new float[]{5f, 4f, 1f}) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[]{distance}).build());
        }
        assertEquals("1.0", copied());
        assertNull(copied());
    }

    @Test
    public void mobileNetworkChangingToASelectedTypeRunsTheFlow() throws Exception {
        ActionManagerService service = start();
        flow(service, new MobileDatanetworkTypeTrigger(), "<DATANETWORK_TYPE_LTE>true</DATANETWORK_TYPE_LTE>", "{previous_mobile_network_type} to {mobile_network_type}");

        PhoneStateListener listener = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertNull(copied());
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_HSPA);
        assertNull(copied());
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(TelephonyManager.NETWORK_TYPE_HSPA + " to " + TelephonyManager.NETWORK_TYPE_LTE, copied());
    }

    /** Runs a flow of a trigger "becomes lower than asu 10", then sends LTE readings of the given RSRPs (asu = RSRP + 140). */
    private String signalFlow(int... rsrps) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        flow(start(), new PhoneSignalStrengthTrigger(), "<asuLevel>10</asuLevel><phoneSignalStrengthCondition>BECOMES_LOWER_THAN</phoneSignalStrengthCondition>", "{signal_strength_asu} {lte_dbm}");
        for (int rsrp : rsrps) {
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(SignalStrengthBuilder.newBuilder()
                    .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())).build());
        }
        return copied();
    }

    @Test
    public void signalStrengthFallingBelowTheLevelRunsTheFlow() throws Exception {
        assertEquals("5 -135", signalFlow(-120, -135));
    }

    @Test
    public void signalStrengthAlreadyBelowTheLevelDoesNotRunTheFlow() throws Exception {
        assertNull(signalFlow(-132, -135));
    }

    @Test
    public void locationFromTheProviderRunsTheFlowWithTheLocationVariables() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActionManagerService service = start();
        flow(service, new PeriodicLocationUpdateTrigger(), "<provider>gps</provider><frequency>60000</frequency><enforceFrequency>false</enforceFrequency>", "{location_accuracy}");

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.0);
        location.setLongitude(8.0);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        assertEquals("12.0", copied());
    }

    private static GsmCellLocation gsmCell(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        return cell;
    }

    @Test
    public void tagWrittenWithAnIdOfThePatternRunsTheFlowWithTheTagsIdList() throws Exception {
        ActionManagerService service = start();
        flow(service, new NfcTagTrigger(), "<automagicTagID>true</automagicTagID><tagID>DOOR*</tagID>", "{nfc_tag_ids}");
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.clearStartedServices();
        for (String ids : new String[]{"GARAGE", "CAR,DOOR_1"}) {
            // the tag as Android hands it to the reader screen, with the message that the writer screen writes
            Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(context, NFCReaderActivity.class)
                    .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L))
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createMime(NFCReaderActivity.MIME_TYPE, ids.getBytes("UTF-8")))});
            assertTrue(Robolectric.buildActivity(NFCReaderActivity.class, discovered).setup().get().isFinishing());
            controller.withIntent(application.getNextStartedService()).startCommand(0, 2);
            assertEquals(ids.equals("GARAGE") ? null : ids, copied());
        }
    }

    private static final String CHAT_DINNER = "<packageNameFilter>com.example.chat</packageNameFilter><textMatchField>TEXT</textMatchField>"
            + "<textMatchType>CONTAINS_TEXT</textMatchType><textFilter>dinner</textFilter>";

    /** The system posts a notification of the package to the app's connected listener. */
    private StatusBarNotification post(NotificationDetectorService listener, String packageName, int id, String text) {
        Notification notification = new Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Ana").setContentText(text).build();
        String key = shadowOf(listener).addActiveNotification(packageName, id, notification);
        StatusBarNotification posted = listener.getActiveNotifications(new String[]{key})[0];
        listener.onNotificationPosted(posted);
        return posted;
    }

    @Test
    public void notificationPostedToTheListenerRunsTheFlowWhenPackageAndTextMatch() throws Exception {
        ActionManagerService service = start();
        flow(service, new NotificationStatusBarDisplayedTrigger(), CHAT_DINNER, "{content_title} {package_name}");
        NotificationDetectorService listener = Robolectric.setupService(NotificationDetectorService.class);
        listener.onListenerConnected();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.clearStartedServices();

        post(listener, "com.example.mail", 1, "Dinner at 8?");
        assertNull(application.getNextStartedService());
        post(listener, "com.example.chat", 2, "Lunch at 12?");
        controller.withIntent(application.getNextStartedService()).startCommand(0, 2);
        assertNull(copied());
        post(listener, "com.example.chat", 3, "Dinner at 8?");
        controller.withIntent(application.getNextStartedService()).startCommand(0, 3);
        assertEquals("Ana com.example.chat", copied());
    }

    @Test
    public void notificationRemovedFromTheListenerRunsTheRemovedFlow() throws Exception {
        ActionManagerService service = start();
        flow(service, new NotificationStatusBarRemovedTrigger(), CHAT_DINNER, "{notification_title} removed");
        NotificationDetectorService listener = Robolectric.setupService(NotificationDetectorService.class);
        listener.onListenerConnected();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.clearStartedServices();

        StatusBarNotification posted = post(listener, "com.example.chat", 3, "Dinner at 8?");
        assertNull(application.getNextStartedService());
        listener.onNotificationRemoved(posted);
        controller.withIntent(application.getNextStartedService()).startCommand(0, 2);
        assertEquals("Ana removed", copied());
    }

    @Test
    public void removedFlowReadsTheNotificationsTitleAsTitle() throws Exception {
        flow(start(), new NotificationStatusBarRemovedTrigger(), CHAT_DINNER, "{title}");
        NotificationDetectorService listener = Robolectric.setupService(NotificationDetectorService.class);
        listener.onListenerConnected();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.clearStartedServices();
        listener.onNotificationRemoved(post(listener, "com.example.chat", 3, "Dinner at 8?"));
        controller.withIntent(application.getNextStartedService()).startCommand(0, 2);
        assertEquals("Ana", copied());
    }

    @Test
    public void enteringAndLeavingTheListedCellsRunsTheFlowUntilTheFlowIsDisabled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALL_LOG);
        ActionManagerService service = start();
        flow(service, new PhoneCellGsmTrigger(), "<cidListEnabled>true</cidListEnabled><cidList>12*</cidList><connected>true</connected><disconnected>true</disconnected>",
                "{last_cid} to {cid} {connected}");
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        telephony.setCellLocation(gsmCell(1, 99));
        assertNull(copied());
        telephony.setCellLocation(gsmCell(1, 123));
        assertEquals("99 to 123 true", copied());
        telephony.setCellLocation(gsmCell(2, 124));
        assertNull(copied());
        telephony.setCellLocation(gsmCell(2, 99));
        assertEquals("124 to 99 false", copied());

        service.setFlowEnabled(service.getFlow("Flow"), false);
        telephony.setCellLocation(gsmCell(1, 123));
        assertNull(copied());
    }

    @Test
    public void registeredNrCellOfTheCellInfoRunsTheFlowOnItsCellId() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALL_LOG);
        flow(start(), new PhoneCellGsmTrigger(), "<phoneCellMethod>MODERN</phoneCellMethod><cidListEnabled>true</cidListEnabled><cidList>305419896</cidList><connected>true</connected>", "{cid}");

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(CellInfoNrBuilder.newBuilder()
                .setRegistered(true).setCellIdentity(CellIdentityNrBuilder.newBuilder().setTac(7).setNci(0x0_1234_5678L).build()).build()));
        assertEquals("305419896", copied());
    }

    @Test
    public void registeredCellOfTheCellInfoRunsTheCdmaFlowWithItsKey() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALL_LOG);
        ActionManagerService service = start();
        flow(service, new PhoneCellCdmaTrigger(), "<phoneCellMethod>MODERN</phoneCellMethod><phoneCellTriggerType>ON_EVERY_CHANGE</phoneCellTriggerType>", "{cell_id}");

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("228").setMnc("01").setCi(5).build()).build()));
        assertEquals("228.1.5", copied());
    }

    @Test
    public void registeredGsmCellListedFirstDoesNotHideTheLteCellFromTheCdmaFlow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALL_LOG);
        flow(start(), new PhoneCellCdmaTrigger(), "<phoneCellMethod>MODERN</phoneCellMethod><phoneCellTriggerType>ON_EVERY_CHANGE</phoneCellTriggerType>", "{cell_id}");

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList(CellInfoGsmBuilder.newBuilder().setRegistered(true).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("228").setMnc("01").setCi(5).build()).build()));
        assertEquals("228.1.5", copied());
    }
}
