package ch.talnofen.ppam.androidautomagic.model.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Xml;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.AskUserActivity;
import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.CloseSystemDialogsAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSpeakerphoneStateAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowListener;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionError;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Conditions of each kind in a flow that the service runs: unlock -> condition -> true: speaker on,
 * false: close system dialogs. The device state is set through Robolectric before each unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionFlowTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private ServiceController<ActionManagerService> controller;

    private Throwable failure;

    @After
    public void stopService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private ActionManagerService start() {
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** The condition, with its settings as its flow file entry holds them, in a flow of the service. */
    private void addFlow(Condition2 condition, String settings) throws Exception {
        ActionManagerService service = start();
        configure(condition, settings);
        UserPresentTrigger trigger = new UserPresentTrigger();
        trigger.setName("Unlocked");
        condition.setName("Condition");
        SetSpeakerphoneStateAction speakerOn = new SetSpeakerphoneStateAction();
        speakerOn.setName("Speaker on");
        CloseSystemDialogsAction closeDialogs = new CloseSystemDialogsAction();
        closeDialogs.setName("Close dialogs");
        service.addTrigger(trigger);
        service.addCondition(condition);
        service.addAction(speakerOn);
        service.addAction(closeDialogs);

        Flow flow = new Flow();
        flow.setName("Flow");
        flow.getTriggerContainer().addTrigger(trigger);
        ConditionElement conditionElement = new ConditionElement(flow, condition);
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(conditionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        flow.addConnection(conditionElement, new FlowConnection(new ActionElement(flow, speakerOn), ConnectionType.TRUE, Side.SOUTH, Side.NORTH));
        flow.addConnection(conditionElement, new FlowConnection(new ActionElement(flow, closeDialogs), ConnectionType.FALSE, Side.EAST, Side.NORTH));
        flow.addFlowExecutionListener(new FailureRecorder());
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
    }

    /** Gives the condition the settings that its flow file entry holds. */
    private static void configure(Condition2 condition, String settings) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<condition>" + settings + "</condition>"));
        parser.next();
        condition.readXml(ActionManagerHolder.getService(), parser, null);
    }

    /**
     * Unlocks the device and tells which branch the flow took: true for the speaker, false for the
     * dialogs, null for neither (a condition that fails goes on only over an exception connection).
     */
    private Boolean unlock() {
        startUnlock();
        return branch();
    }

    private void startUnlock() {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
        shadowOf(context).clearBroadcastIntents();
        failure = null;
        // The trigger takes one unlock per screen-off.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The branch of a condition that evaluates in the background, once it is taken or failed. */
    private Boolean awaitBranch() throws InterruptedException {
        AppStart.waitUntil(() -> branch() != null || failure != null);
        return branch();
    }

    private Boolean branch() {
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean dialogsClosed = false;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            dialogsClosed |= Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction());
        }
        if (audioManager.isSpeakerphoneOn() == dialogsClosed) {
            assertFalse("both branches taken", dialogsClosed);
            return null;
        }
        return audioManager.isSpeakerphoneOn();
    }

    @Test
    public void settingDecidesTheBranch() throws Exception {
        addFlow(new AirplaneModeOnCondition(), "");

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(Boolean.TRUE, unlock());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        assertEquals(Boolean.FALSE, unlock());
    }

    /** Every day from the hour that is this hour plus the offset, for one hour. */
    private static String hourFromNow(int offset) {
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + offset) % 24;
        return "<weekday>Mon</weekday><weekday>Tue</weekday><weekday>Wed</weekday><weekday>Thu</weekday><weekday>Fri</weekday>"
                + "<weekday>Sat</weekday><weekday>Sun</weekday><hourFrom>" + hour + "</hourFrom><minuteFrom>0</minuteFrom><hourTo>"
                + (hour + 1) % 24 + "</hourTo><minuteTo>0</minuteTo>";
    }

    @Test
    public void expressionOnTheTriggersVariablesDecidesTheBranch() throws Exception {
        addFlow(new ExpressionCondition(), "<expression>trigger == \"Unlocked\"</expression>");
        startUnlock();
        assertEquals(Boolean.TRUE, awaitBranch());

        ActionManagerHolder.getService().getFlow("Flow").getTriggerContainer().getTriggers().get(0).setName("Other");
        startUnlock();
        assertEquals(Boolean.FALSE, awaitBranch());
    }

    @Test
    public void clockDecidesTheBranch() throws Exception {
        TimeRangeCondition condition = new TimeRangeCondition();
        addFlow(condition, hourFromNow(0));
        assertEquals(Boolean.TRUE, unlock());
        configure(condition, hourFromNow(1));
        assertEquals(Boolean.FALSE, unlock());
    }

    @Test
    public void stateOfAnotherFlowDecidesTheBranchAndAMissingFlowEndsTheRunWithTheError() throws Exception {
        addFlow(new FlowEnabledCondition(), "<flowName>Other</flowName>");
        Flow other = new Flow();
        other.setName("Other");
        ActionManagerHolder.getService().addFlow(other);

        ActionManagerHolder.getService().setFlowEnabled(other, true);
        startUnlock();
        assertEquals(Boolean.TRUE, awaitBranch());
        ActionManagerHolder.getService().setFlowEnabled(other, false);
        startUnlock();
        assertEquals(Boolean.FALSE, awaitBranch());

        ActionManagerHolder.getService().removeFlow(other, false, false);
        startUnlock();
        assertNull(awaitBranch());
        assertTrue(String.valueOf(failure), failure instanceof ActionException);
    }

    @Test
    public void stickyBroadcastDecidesTheBranch() throws Exception {
        addFlow(new WiredHeadsetPluggedCondition(), "");

        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(Boolean.TRUE, unlock());
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(Boolean.FALSE, unlock());
    }

    private void currentCell(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
    }

    @Test
    public void currentCellDecidesTheBranch() throws Exception {
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        addFlow(new PhoneCellGsmCondition(), "<lacListEnabled>true</lacListEnabled><lacList>4*</lacList>");

        currentCell(42, 7);
        startUnlock();
        assertEquals(Boolean.TRUE, awaitBranch());
        currentCell(52, 7);
        startUnlock();
        assertEquals(Boolean.FALSE, awaitBranch());
    }

    @Test
    public void registeredCdmaCellOfTheCellInfoDecidesTheBranch() throws Exception {
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        addFlow(new PhoneCellCdmaCondition(), "<phoneCellMethod>MODERN</phoneCellMethod><cellList>228.1.*</cellList>");

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("228").setMnc("01").setCi(5).build()).build()));
        startUnlock();
        assertEquals(Boolean.TRUE, awaitBranch());
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.emptyList());
        startUnlock();
        assertEquals(Boolean.FALSE, awaitBranch());
    }

    @Test
    public void serviceStateDecidesTheBranchAndAFailedReadEndsTheRunWithTheError() throws Exception {
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        addFlow(new CallStateCondition(), "<state>RINGING</state>");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(Boolean.TRUE, unlock());
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Boolean.FALSE, unlock());
        assertNull(failure);

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephonyManager).setReadPhoneStatePermission(false);
        assertNull(unlock());
        assertTrue(String.valueOf(failure), failure instanceof SecurityException);
    }

    @Test
    public void sensorReadingDecidesTheBranchAndNoReadingEndsFalseWithTheError() throws Exception {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(light);
        addFlow(new LightSensorCondition(), "<lightLevelAverage>NO</lightLevelAverage><less>true</less><lightLevel>100</lightLevel><timeout>1000</timeout>");

        startUnlock();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{10}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Boolean.TRUE, branch());

        // The condition waits for a reading as long as its timeout, on the wall clock.
        startUnlock();
        AppStart.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return failure != null;
        });
        assertNull(branch());
        assertTrue(String.valueOf(failure), failure instanceof ActionException);
    }

    @Test
    public void lastKnownLocationDecidesTheBranch() throws Exception {
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        addFlow(new LocationCondition(), "<latitude>47.37</latitude><longitude>8.54</longitude><radius>500</radius><inside>true</inside>");
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(47.371, 8.541));
        assertEquals(Boolean.TRUE, unlock());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(46.2, 6.14));
        assertEquals(Boolean.FALSE, unlock());
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A plugin app's query receiver that answers with the state it is given. */
    private static class PluginStandIn extends BroadcastReceiver {
        int state;

        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(state);
        }
    }

    @Test
    public void pluginsAnswerDecidesTheBranchAndAMissingPluginEndsTheRunWithTheError() throws Exception {
        String query = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
        addFlow(new PluginCondition(), "<pluginPackage>com.example.plugin</pluginPackage><pluginClass>com.example.plugin.Edit</pluginClass><configured>true</configured>");
        assertNull(awaitBranchAfterUnlock());
        assertTrue(String.valueOf(failure), failure instanceof ActionException);

        ResolveInfo plugin = new ResolveInfo();
        plugin.activityInfo = new ActivityInfo();
        plugin.activityInfo.packageName = "com.example.plugin";
        plugin.activityInfo.name = "com.example.plugin.Query";
        plugin.activityInfo.exported = true;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(query), plugin);
        PluginStandIn receiver = new PluginStandIn();
        context.registerReceiver(receiver, new IntentFilter(query), Context.RECEIVER_EXPORTED);

        receiver.state = 16;
        assertEquals(Boolean.TRUE, awaitBranchAfterUnlock());
        receiver.state = 17;
        assertEquals(Boolean.FALSE, awaitBranchAfterUnlock());
    }

    private Boolean awaitBranchAfterUnlock() throws InterruptedException {
        startUnlock();
        return awaitBranch();
    }

    /** The microphone hears samples of this loudness, or fails with this error code if it is negative. */
    private static void microphone(final int level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts && level >= 0; i++) {
                    audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? level : -level);
                }
                return level < 0 ? level : sizeInShorts;
            }
        });
    }

    @Test
    public void soundLevelDecidesTheBranchAndARecordingErrorEndsTheRunWithTheError() throws Exception {
        shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        addFlow(new SoundLevelCondition(), "<soundLevelAverage>SECOND_1</soundLevelAverage><soundLevelSensitivity>MEDIUM</soundLevelSensitivity><soundLevel>500</soundLevel>");
        try {
            microphone(8000);
            startUnlock();
            assertEquals(Boolean.TRUE, awaitBranch());
            microphone(0);
            startUnlock();
            assertEquals(Boolean.FALSE, awaitBranch());

            microphone(AudioRecord.ERROR_INVALID_OPERATION);
            startUnlock();
            assertNull(awaitBranch());
            assertTrue(String.valueOf(failure), failure instanceof ActionException);
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    /** The device's calendar provider: one calendar "Work" holding an event of each title, now; none without titles. */
    public static class CalendarStandIn extends ContentProvider {
        static final List<String> titles = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getPath().startsWith("/calendars")) {
                MatrixCursor calendars = new MatrixCursor(new String[]{"calendar_displayName", "account_type"});
                if (!titles.isEmpty()) {
                    calendars.addRow(new Object[]{"Work", "LOCAL"});
                }
                return calendars;
            }
            MatrixCursor instances = new MatrixCursor(projection);
            for (int i = 0; i < titles.size() && selection.contains("<>"); i++) {
                long now = System.currentTimeMillis();
                instances.addRow(new Object[]{i, "Work", titles.get(i), "", "", now - 60000, now + 60000, 0, 0, "LOCAL"});
            }
            return instances;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void calendarEventDecidesTheBranchAndNoCalendarEndsTheRunWithTheError() throws Exception {
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");
        addFlow(new CalendarEventCondition(), "<titleFilterEnabled>true</titleFilterEnabled><titleFilterList>Meet*</titleFilterList>");
        CalendarStandIn.titles.clear();

        CalendarStandIn.titles.add("Meeting");
        startUnlock();
        assertEquals(Boolean.TRUE, awaitBranch());
        CalendarStandIn.titles.set(0, "Lunch");
        startUnlock();
        assertEquals(Boolean.FALSE, awaitBranch());

        CalendarStandIn.titles.clear();
        assertNull(unlock());
        assertTrue(String.valueOf(failure), failure instanceof ActionError);
    }

    /** Waits for the question that the condition resolves in the background and opens its screen. */
    private ActivityController<AskUserActivity> question() throws InterruptedException {
        Intent[] started = {null};
        AppStart.waitUntil(() -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);
        assertEquals(AskUserActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(AskUserActivity.class, started[0]).setup();
    }

    @Test
    public void answerInTheDialogDecidesTheBranchAndCancellingEndsTheRunWithTheError() throws Exception {
        addFlow(new ConfirmationDialogCondition(), "<question>Go on?</question><backOperation>CANCEL</backOperation>");

        startUnlock();
        ActivityController<AskUserActivity> dialog = question();
        assertEquals("Go on?", ((TextView) dialog.get().findViewById(R.id.question_text_view)).getText().toString());
        dialog.get().findViewById(R.id.true_button).performClick();
        assertTrue(dialog.get().isFinishing());
        dialog.destroy();
        assertEquals(Boolean.TRUE, branch());

        startUnlock();
        dialog = question();
        dialog.get().findViewById(R.id.false_button).performClick();
        dialog.destroy();
        assertEquals(Boolean.FALSE, branch());

        startUnlock();
        dialog = question();
        dialog.get().onBackPressed();
        dialog.destroy();
        assertNull(branch());
        assertTrue(String.valueOf(failure), failure instanceof ActionException);
    }

    @Test
    public void editorShowsTheStateAndTheFlowFileKeepsIt() throws Exception {
        addFlow(new DockStateCondition(), "<state>CAR</state>");

        ConditionActivity activity = Robolectric.buildActivity(ConditionActivity.class,
                new Intent(context, ConditionActivity.class).putExtra("condition.name", "Condition")).setup().get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.state_spinner);
        assertEquals(DockStateCondition.DockState.CAR.ordinal(), spinner.getSelectedItemPosition());
        spinner.setSelection(DockStateCondition.DockState.UNDOCKED.ordinal());
        assertTrue(activity.save());

        ActionManagerHolder.getService().saveData();
        controller.destroy();
        start();
        Flow flow = ActionManagerHolder.getService().getFlow("Flow");
        DockStateCondition reloaded = (DockStateCondition) ((ConditionElement) flow.getTriggerContainer().getConnections().get(0).getTarget()).getCondition();
        assertEquals(DockStateCondition.DockState.UNDOCKED, reloaded.state);
    }

    /** Keeps the error that a condition of the flow ended with. */
    private class FailureRecorder implements FlowListener {
        @Override
        public void onFlowStarted(Flow flow, FlowContext flowContext, ExecutionContext executionContext) {
        }

        @Override
        public void onFlowCreated(Flow flow, ExecutionContext executionContext, Variables variables) {
        }

        @Override
        public void onFlowChanged(Flow flow, ExecutionContext executionContext, Variables variables) {
        }

        @Override
        public void onFlowDeleted(Flow flow, ExecutionContext executionContext, Variables variables) {
        }

        @Override
        public void onFlowStopped(Flow flow, FlowContext flowContext, ExecutionContext executionContext, boolean stopped) {
        }

        @Override
        public void onActionExecuted(Flow flow, FlowContext flowContext, FlowConnection connection, ActionConfig action, ExecutionContext executionContext) {
        }

        @Override
        public void onActionFailed(Flow flow, FlowContext flowContext, FlowConnection connection, ActionConfig action, Throwable throwable, ExecutionContext executionContext) {
        }

        @Override
        public void onConditionEvaluated(Flow flow, FlowContext flowContext, FlowConnection connection, Condition2 condition, ExecutionContext executionContext) {
        }

        @Override
        public void onConditionFailed(Flow flow, FlowContext flowContext, FlowConnection connection, Condition2 condition, boolean result, Throwable throwable, ExecutionContext executionContext) {
            failure = throwable;
        }
    }

    @Test
    public void nightModeDecidesTheBranch() throws Exception {
        addFlow(new NightModeCondition(), "<nightMode>YES</nightMode>");

        ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).setNightMode(UiModeManager.MODE_NIGHT_YES);
        assertEquals(Boolean.TRUE, unlock());
    }
}
