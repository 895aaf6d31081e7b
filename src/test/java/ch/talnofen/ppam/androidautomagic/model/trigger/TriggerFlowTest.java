package ch.talnofen.ppam.androidautomagic.model.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.Manifest;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.Preference;
import android.util.Xml;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.AccessibilityService;
import ch.talnofen.ppam.androidautomagic.AutomagicDeviceAdminReceiver;
import ch.talnofen.ppam.androidautomagic.IntentReceiverActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.SetSpeakerphoneStateAction;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowListener;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Triggers of each kind in a flow that the service runs: trigger -> speakerphone on. The trigger
 * registers when the flow is enabled, the Android event comes through Robolectric, and the run
 * sees the trigger's variables.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerFlowTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ServiceController<ActionManagerService> controller;

    private final List<FlowContext> runs = new ArrayList<FlowContext>();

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

    /** The trigger's settings as its flow file entry holds them. */
    private static <T extends Trigger2> T configure(T trigger, ActionManagerService service, String settings) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<trigger>" + settings + "</trigger>"));
        parser.next();
        trigger.readXml(service, parser, null);
        return trigger;
    }

    private Flow addFlow(ActionManagerService service, Trigger2 trigger) {
        trigger.setName("Trigger");
        SetSpeakerphoneStateAction speakerOn = new SetSpeakerphoneStateAction();
        speakerOn.setName("Speaker on");
        service.addTrigger(trigger);
        service.addAction(speakerOn);
        Flow flow = new Flow();
        flow.setName("Flow");
        flow.getTriggerContainer().addTrigger(trigger);
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(new ActionElement(flow, speakerOn), ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        flow.addFlowExecutionListener(new RunRecorder());
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
        return flow;
    }

    private boolean speakerOn() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastRunsTheFlowWithTheTriggersVariablesUntilTheFlowIsDisabled() {
        ActionManagerService service = start();
        Flow flow = addFlow(service, new DockEventTrigger());

        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        assertEquals(1, runs.size());
        assertEquals(Intent.EXTRA_DOCK_STATE_CAR, runs.get(0).getVariables().get("dock_state"));
        assertTrue(speakerOn());

        // undocking is the other trigger state
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        assertEquals(1, runs.size());

        service.setFlowEnabled(flow, false);
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        assertEquals(1, runs.size());
    }

    @Test
    public void intentToTheServiceRunsTheFlowOfItsTriggerOnly() {
        ActionManagerService service = start();
        addFlow(service, new LaunchBrowserAppIntentReceivedTrigger());

        controller.withIntent(new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LAUNCH_MUSIC_APP_INTENT_RECEIVED")).startCommand(0, 2);
        assertEquals(0, runs.size());
        controller.withIntent(new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LAUNCH_BROWSER_APP_INTENT_RECEIVED")).startCommand(0, 3);
        assertEquals(1, runs.size());
        assertTrue(speakerOn());
    }

    private void light(SensorManager sensorManager, float lux) {
        SensorEvent event = SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), new float[]{lux}).build();
        shadowOf(sensorManager).sendSensorEventToListeners(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lightFallingBelowTheLevelRunsTheFlowOnce() throws Exception {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        ActionManagerService service = start();
        addFlow(service, configure(new LightSensorTrigger(), service, "<less>true</less><lightLevel>100</lightLevel>"));

        light(sensorManager, 200);
        light(sensorManager, 50);
        light(sensorManager, 30);
        assertEquals(1, runs.size());
        assertEquals(50.0, ((Number) runs.get(0).getVariables().get("light_level")).doubleValue(), 0.01);
    }

    private void reading(SensorManager sensorManager, int type, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(type), values).build());
    }

    @Test
    public void compassFedFasterThanItsBufferHoldsRunsTheFlowAndReleasesTheSensorsOnceDisabled() throws Exception {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActionManagerService service = start();
        Flow flow = addFlow(service, configure(new CompassTrigger(), service, "<compassType>PERIODIC</compassType><frequency>1000</frequency>"));

        reading(sensorManager, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        for (int i = 0; i < 50; i++) {
            reading(sensorManager, Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
        }
        // a reading every 10 ms keeps all 50 buffered samples within the last second
        AppStart.waitUntil(() -> {
            reading(sensorManager, Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
            return !runs.isEmpty();
        });
        assertTrue(runs.get(0).getVariables().get("azimuth") instanceof Number);

        service.setFlowEnabled(flow, false);
        AppStart.waitUntil(() -> shadowOf(sensorManager).getListeners().isEmpty());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void ringingCallOfANumberInTheListRunsTheFlowOnceThoughTheBroadcastRepeats() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        ActionManagerService service = start();
        addFlow(service, configure(new IncomingCallTrigger(), service,
                "<all>false</all><incomingNumbersList>+4179*</incomingNumbersList><ringing>true</ringing>"));

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+41 79 123 45 67");
        broadcast(ringing);
        broadcast(ringing);
        assertEquals(1, runs.size());
        assertEquals("+41 79 123 45 67", runs.get(0).getVariables().get("incoming_number"));
    }

    private static Intent timeTrackerStarted(String project) {
        return new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT").putExtra("event.type", "start")
                .putExtra("domain.name", "Office").putExtra("project.name", project).putExtra("task.name", "Writing");
    }

    @Test
    public void switchToAQwertyKeyboardRunsTheKeyboardTypeFlow() throws Exception {
        RuntimeEnvironment.setQualifiers("nokeys");
        ActionManagerService service = start();
        addFlow(service, configure(new HardwareKeyboardTypeTrigger(), service, "<qwerty>true</qwerty>"));

        RuntimeEnvironment.setQualifiers("qwerty");
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals(1, runs.size());
    }

    @Test
    public void timeTrackerStartRunsTheFlowForAProjectOfTheFilterOnly() throws Exception {
        ActionManagerService service = start();
        addFlow(service, configure(new GleeoRecordingStartedTrigger(), service,
                "<projectFilterEnabled>true</projectFilterEnabled><projectFilterList>Client*</projectFilterList>"));

        broadcast(timeTrackerStarted("Household"));
        assertEquals(0, runs.size());
        broadcast(timeTrackerStarted("Client A"));
        assertEquals(1, runs.size());
        assertEquals("Writing", runs.get(0).getVariables().get("task_name"));
    }

    @Test
    public void proximityAlertRunsTheFlowOnEnteringOnly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActionManagerService service = start();
        addFlow(service, configure(new LocationTrigger(), service, "<locationMethod>LOCATION_MANAGER</locationMethod><locationName>Home</locationName>"
                + "<latitude>47.37</latitude><longitude>8.54</longitude><radius>100</radius><entering>true</entering><exiting>false</exiting>"));
        // what the location manager sends when the device crosses the circle
        Intent alert = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LOCATION").putExtra("trigger.source", "Trigger");

        controller.withIntent(new Intent(alert).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)).startCommand(0, 2);
        assertEquals(0, runs.size());
        controller.withIntent(new Intent(alert).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true)).startCommand(0, 3);
        assertEquals(1, runs.size());
        assertEquals("Home", runs.get(0).getVariables().get("location_name"));
    }

    /** The app's activity came to the foreground a second ago, and the service polls the usage events once more. */
    private void resumed(UsageStatsManager usageStats, String packageName) {
        shadowOf(usageStats).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName).setClass(packageName + ".Main")
                .setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void appKeptInTheForegroundForOverAMinuteEndsOnlyWhenAnotherAppComes() throws Exception {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        ActionManagerService service = start();
        addFlow(service, configure(new AppTaskEndedTrigger(), service, "<method>USAGE_STATISTICS</method><packageNameFilter>com.example.mail</packageNameFilter>"));
        resumed(usageStats, "com.example.mail");

        // the app's last event now lies over a minute back
        shadowOf(usageStats).simulateTimeChange(-61000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, runs.size());

        resumed(usageStats, "com.example.maps");
        assertEquals(1, runs.size());
        assertEquals("com.example.mail", runs.get(0).getVariables().get("package_name"));
    }

    @Test
    public void lineOfTheCommandsOutputRunsTheFlow() throws Exception {
        ActionManagerService service = start();
        addFlow(service, configure(new CommandOutputTrigger(), service,
                "<command>echo starting; echo ready now</command><workingDirectory></workingDirectory>"
                        + "<textMatchType>CONTAINS_TEXT</textMatchType><containedString>ready</containedString>"));
        AppStart.waitUntil(() -> !runs.isEmpty());
        assertEquals(1, runs.size());
        assertEquals("ready now", runs.get(0).getVariables().get("matched_line"));
        assertEquals("starting\nready now\n", runs.get(0).getVariables().get("stdout"));
    }

    @Test
    public void userInterfaceEventReachesTheTriggerThroughTheAccessibilityService() throws Exception {
        ActionManagerService service = start();
        addFlow(service, configure(new UserInterfaceEventTrigger(), service,
                "<accessibilityEventType>TYPE_VIEW_CLICKED</accessibilityEventType><packageNameFilter>com.example*</packageNameFilter>"
                        + "<textMatchType>CONTAINS_TEXT</textMatchType><textFilter>OK</textFilter>"));
        AccessibilityService accessibilityService = Robolectric.setupService(AccessibilityService.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        other.setPackageName("com.example.app");
        accessibilityService.onAccessibilityEvent(other);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.setPackageName("com.example.app");
        click.getText().add("OK");
        accessibilityService.onAccessibilityEvent(click);
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        controller.withIntent(forwarded).startCommand(0, 2);

        assertEquals(1, runs.size());
        assertEquals("com.example.app", runs.get(0).getVariables().get("package_name"));
        assertEquals("OK", runs.get(0).getVariables().get("text"));
    }

    /** Hands the intent that a component of the app started the service with to the service. */
    private void handOnToTheService(int startId) {
        controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, startId);
    }

    /** Starts the activity that Android resolves the intent of another app to. */
    private void startFromAnotherApp(Intent intent, int startId) {
        ActivityInfo resolved = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertTrue(Robolectric.buildActivity(IntentReceiverActivity.class, new Intent(intent).setClassName(context, resolved.name)).setup().get().isFinishing());
        handOnToTheService(startId);
    }

    @Test
    public void launchRequestOfAnotherAppRunsTheFlowOnceItsPreferenceIsTicked() {
        ActionManagerService service = start();
        addFlow(service, new LaunchBrowserAppIntentReceivedTrigger());
        Intent browserRequest = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);
        assertNull(context.getPackageManager().resolveActivity(browserRequest, PackageManager.MATCH_DEFAULT_ONLY));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        ListView preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get().getListView();
        for (int i = 0; i < preferences.getCount(); i++) {
            if ("launch_browser_app_intent_received_enabled".equals(((Preference) preferences.getItemAtPosition(i)).getKey())) {
                preferences.performItemClick(null, i, i);
            }
        }
        startFromAnotherApp(new Intent(Intent.ACTION_ASSIST), 2);
        assertEquals(0, runs.size());
        startFromAnotherApp(browserRequest, 3);
        assertEquals(1, runs.size());
    }

    @Test
    public void failedLoginReportedToTheDeviceAdminRunsTheFlowWithTheFailedAttempts() throws Exception {
        ActionManagerService service = start();
        addFlow(service, configure(new LoginAttemptTrigger(), service, "<successfulAfterFailed>false</successfulAfterFailed><onEveryFailedAttempt>true</onEveryFailedAttempt>"));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        new AutomagicDeviceAdminReceiver().onReceive(context, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED));
        handOnToTheService(2);
        assertEquals(0, runs.size());
        new AutomagicDeviceAdminReceiver().onReceive(context, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        handOnToTheService(3);
        assertEquals(1, runs.size());
        assertEquals(((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getCurrentFailedPasswordAttempts(),
                runs.get(0).getVariables().get("failed_login_attempt"));
    }

    @Test
    public void toastReachesTheNotificationScreenTriggerThroughTheAccessibilityService() throws Exception {
        ActionManagerService service = start();
        addFlow(service, configure(new NotificationScreenDisplayedTrigger(), service,
                "<packageNameFilter>com.example*</packageNameFilter><textMatchType>CONTAINS_TEXT</textMatchType><textFilter>saved</textFilter>"));
        AccessibilityService accessibilityService = Robolectric.setupService(AccessibilityService.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        AccessibilityEvent notification = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        notification.setPackageName("com.example.app");
        notification.getText().add("Saved");
        notification.setParcelableData(new Notification());
        accessibilityService.onAccessibilityEvent(notification);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        AccessibilityEvent toast = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        toast.setPackageName("com.example.app");
        toast.getText().add("Saved");
        accessibilityService.onAccessibilityEvent(toast);
        handOnToTheService(2);
        assertEquals(1, runs.size());
        assertEquals("com.example.app", runs.get(0).getVariables().get("package_name"));
        assertEquals("Saved", runs.get(0).getVariables().get("title"));
    }

    @Test
    public void doNotDisturbChangingToTheModeRunsTheFlow() throws Exception {
        ActionManagerService service = start();
        addFlow(service, configure(new InterruptionsModeTrigger(), service, "<interruptionsMode>ALARMS_ONLY</interruptionsMode>"));
        NotificationDetectorService listener = Robolectric.setupService(NotificationDetectorService.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        listener.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        handOnToTheService(2);
        assertEquals(0, runs.size());
        listener.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        handOnToTheService(3);
        assertEquals(1, runs.size());
    }

    @Test
    public void editorShowsTheSettingsAndTheFlowFileKeepsThem() {
        ActionManagerService service = start();
        addFlow(service, new DockEventTrigger());

        TriggerActivity activity = Robolectric.buildActivity(TriggerActivity.class,
                new Intent(context, TriggerActivity.class).putExtra("trigger.name", "Trigger")).setup().get();
        RadioButton docked = (RadioButton) activity.findViewById(R.id.docked_radio_button);
        assertTrue(docked.isChecked());
        ((RadioButton) activity.findViewById(R.id.undocked_radio_button)).setChecked(true);
        assertTrue(activity.save());

        service.saveData();
        controller.destroy();
        start();
        // the editor's "use default name" box is on, so the trigger is now named after its settings
        Trigger2 reloaded = ActionManagerHolder.getService().getFlow("Flow").getTriggerContainer().getTriggers().get(0);
        assertEquals("Dock event undocked", reloaded.getName());
        assertTrue(reloaded instanceof DockEventTrigger);
        runs.clear();
        ActionManagerHolder.getService().getFlow("Flow").addFlowExecutionListener(new RunRecorder());
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        assertEquals(1, runs.size());
        assertEquals(Intent.EXTRA_DOCK_STATE_UNDOCKED, runs.get(0).getVariables().get("dock_state"));
    }

    /** Keeps the context of each run the flow starts. */
    private class RunRecorder implements FlowListener {
        @Override
        public void onFlowStarted(Flow flow, FlowContext flowContext, ExecutionContext executionContext) {
            runs.add(flowContext);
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
        }
    }
}
