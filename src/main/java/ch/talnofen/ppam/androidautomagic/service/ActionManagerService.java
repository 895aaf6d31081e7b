package ch.talnofen.ppam.androidautomagic.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.ActionPlugin;
import ch.talnofen.ppam.androidautomagic.ActionReference;
import ch.talnofen.ppam.androidautomagic.ActionReferenceBundle;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.ToggleAppWidgetProvider;
import ch.talnofen.ppam.androidautomagic.logging.AppLogHandler;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.VariableStore;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.DoNothingAction;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.condition.DoNothingCondition;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowStatistics;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.parse.FlowDataXml;
import ch.talnofen.ppam.androidautomagic.parse.ParcelableAwareInputStream;
import ch.talnofen.ppam.androidautomagic.parse.ParcelableAwareOutputStream;
import ch.talnofen.ppam.androidautomagic.parse.VariableSerializer;
import ch.talnofen.ppam.androidautomagic.parse.WidgetFlowXml;
import ch.talnofen.ppam.androidautomagic.util.CellCollector;
import ch.talnofen.ppam.androidautomagic.util.CellLocationCollector;
import ch.talnofen.ppam.androidautomagic.util.FlashlightController;
import ch.talnofen.ppam.androidautomagic.util.ImmersiveMode;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.ProximityScreenOff;
import ch.talnofen.ppam.androidautomagic.util.TextToSpeechManager;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.FlowError;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The central service. It holds the triggers, conditions, actions, flows and widgets by name,
 * loads them from the data files when it starts and saves them after changes, keeps the global
 * variables, and routes broadcasts and intents to the triggers that listen for them, so that a
 * trigger that fires runs its flows.
 */
public class ActionManagerService extends Service {

    private static final Logger logger = Logger.getLogger(ActionManagerService.class.getName());

    /**
     * Why the service notification is rebuilt.
     */
    public enum UpdateReason {
        NOTIFICATION, FLOWS, SETTINGS
    }

    public static final String FLOWS_FILE = "flows.xml";
    public static final String WIDGETS_FILE = "widgets.xml";
    public static final String GLOBAL_VARIABLES_FILE = "global_variables.bin";

    public static final String ACTION_TOGGLE_GLOBAL_VARIABLE = "ch.talnofen.ppam.androidautomagic.intent.action.TOGGLE_GLOBAL_VARIABLE";
    public static final String EXTRA_TOGGLE_GLOBAL_VARIABLE_NAME = "toggle_widget_global_variable_name";

    /**
     * Sent to the app's own screens when flows or widgets changed, so lists can redraw.
     */
    public static final String ACTION_VIEWS_CHANGED = "ch.talnofen.ppam.androidautomagic.intent.action.VIEWS_CHANGED";

    private static final String CHANNEL_SERVICE = "SYSTEM_FOREGROUND";
    private static final String CHANNEL_ERROR = "ERROR";
    private static final int SERVICE_NOTIFICATION_ID = -3;
    private static final int DEFAULT_EMERGENCY_STOP_COUNT = 60;
    /**
     * Changes are written this long after the last one, so a burst of edits is saved once.
     */
    private static final long SAVE_DELAY_MILLIS = 2000;

    private final HashMap<String, Trigger2> triggers = new HashMap<String, Trigger2>();
    private final HashMap<String, Condition2> conditions = new HashMap<String, Condition2>();
    private final HashMap<String, ActionConfig> actions = new HashMap<String, ActionConfig>();
    private final HashMap<String, Flow> flows = new HashMap<String, Flow>();
    private final HashMap<String, Widget> widgets = new HashMap<String, Widget>();

    private final DoNothingAction doNothingAction = new DoNothingAction();
    private final DoNothingCondition doNothingCondition = new DoNothingCondition();

    private VariableStore globalVariables = new VariableStore();
    private final FlowStatistics flowStatistics = new FlowStatistics();
    private AppLogHandler logHandler;

    private final ArrayList<TriggerListener> triggerListeners = new ArrayList<TriggerListener>();
    private final ArrayList<TriggerListener2> lifecycleListeners = new ArrayList<TriggerListener2>();
    private final ArrayList<AppChangeListener> appChangeListeners = new ArrayList<AppChangeListener>();
    private final ArrayList<ActivityChangeListener> activityChangeListeners = new ArrayList<ActivityChangeListener>();
    private final HashSet<WakeLockTracker> wakeLockTrackers = new HashSet<WakeLockTracker>();
    private final EnumMap<ActionReference.ActionReferenceType, HashMap<Integer, ActionReferenceBundle>> notificationActions =
            new EnumMap<ActionReference.ActionReferenceType, HashMap<Integer, ActionReferenceBundle>>(ActionReference.ActionReferenceType.class);

    private Handler handler;
    private BroadcastReceiver receiver;
    private Set<String> receiverActions = new HashSet<String>();

    private boolean ready;
    private boolean executionEnabled = true;
    private boolean foreground;
    private int nextNotificationId = 1000;

    private AppInfo foregroundApp;
    private final Runnable foregroundPoller = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            if (!appChangeListeners.isEmpty() || !activityChangeListeners.isEmpty()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            saveData();
        }
    };

    // ---------------------------------------------------------------------------------------
    // Service life
    // ---------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        ActionManagerHolder.set(this);

        logHandler = new AppLogHandler();
        Logger.getLogger("ch.talnofen").addHandler(logHandler);

        createNotificationChannels();
        if (preferences().getBoolean("foreground_service", true)) {
            startForeground(SERVICE_NOTIFICATION_ID, buildServiceNotification());
            foreground = true;
        }

        globalVariables = loadGlobalVariables();
        loadData();
        ready = true;
        for (Trigger2 trigger : new ArrayList<Trigger2>(triggers.values())) {
            registerRead(trigger);
        }

        for (TriggerListener2 listener : new ArrayList<TriggerListener2>(lifecycleListeners)) {
            listener.onStart();
            listener.onActionMatched(this);
        }
        updateNotification(true, true, UpdateReason.FLOWS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (ACTION_TOGGLE_GLOBAL_VARIABLE.equals(intent.getAction())) {
                toggleGlobalVariable(intent.getStringExtra(EXTRA_TOGGLE_GLOBAL_VARIABLE_NAME));
            } else if (!handleNotificationTap(intent.getAction())) {
                dispatchIntent(null, intent);
            }
        }
        return START_STICKY;
    }

    /**
     * Ends what a helper's ongoing notification stands for when the user taps it: the flashlight,
     * immersive mode, the proximity screen off lock, the speech output or the cell collection.
     */
    private boolean handleNotificationTap(String action) {
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TURN_FLASHLIGHT_OFF".equals(action)) {
            FlashlightController.INSTANCE.turnOff(this);
        } else if ("ch.talnofen.ppam.androidautomagic.intent.action.RESET_IMMERSIVE_MODE".equals(action)) {
            ImmersiveMode.resetImmersiveMode(this);
        } else if ("ch.talnofen.ppam.androidautomagic.intent.action.RESET_PROXIMITY_SCREEN_OFF".equals(action)) {
            ProximityScreenOff.releaseWakeLock(this);
        } else if ("ch.talnofen.ppam.androidautomagic.intent.action.STOP_ACTION_SPEECH_OUTPUT".equals(action)) {
            TextToSpeechManager.INSTANCE.stop();
        } else if ("ch.talnofen.ppam.androidautomagic.intent.action.STOP_COLLECTING_PHONE_CELL_GSM".equals(action)) {
            CellLocationCollector.INSTANCE.stopCollecting(this);
        } else if ("ch.talnofen.ppam.androidautomagic.intent.action.STOP_COLLECTING_PHONE_CELL_CDMA".equals(action)) {
            CellCollector.INSTANCE.stopCollection(this);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(saveRunnable);
        handler.removeCallbacks(foregroundPoller);
        if (ready) {
            saveData();
            saveGlobalVariables(false, true);
        }
        for (TriggerListener2 listener : new ArrayList<TriggerListener2>(lifecycleListeners)) {
            listener.onStop();
            listener.onDestroy();
        }
        // Unregistering happens here so the triggers are registered again on the next start.
        for (Trigger2 trigger : new ArrayList<Trigger2>(triggers.values())) {
            trigger.setEnabledByService(false, this);
        }
        for (Flow flow : flows.values()) {
            for (FlowContext flowContext : new ArrayList<FlowContext>(flow.getRunningExecutions())) {
                flowContext.setStopped(true);
            }
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        for (WakeLockTracker tracker : new ArrayList<WakeLockTracker>(wakeLockTrackers)) {
            tracker.release(false);
        }
        Logger.getLogger("ch.talnofen").removeHandler(logHandler);
        ready = false;
        ActionManagerHolder.set(null);
        super.onDestroy();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * True while the service runs triggered flows.
     */
    public boolean isListening() {
        return ready && executionEnabled;
    }

    public boolean isExecutionEnabled() {
        return executionEnabled;
    }

    /**
     * Pauses or resumes the processing of triggers; while paused, running flows end at their next
     * step.
     */
    public void setExecutionEnabled(boolean executionEnabled) {
        if (this.executionEnabled == executionEnabled) {
            return;
        }
        this.executionEnabled = executionEnabled;
        for (Trigger2 trigger : new ArrayList<Trigger2>(triggers.values())) {
            updateTriggerState(trigger);
        }
        for (TriggerListener2 listener : new ArrayList<TriggerListener2>(lifecycleListeners)) {
            listener.onEnabledChanged(executionEnabled);
        }
        updateNotification(true, true, UpdateReason.SETTINGS);
    }

    public ActionManagerService getActionManager() {
        return this;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isLoggingEnabled() {
        return preferences().getBoolean("logging", true);
    }

    public boolean isDebugEnabled() {
        return preferences().getBoolean("debug_logging", false);
    }

    /**
     * The latest lines of the app log. Lock on the list while reading or changing it.
     */
    public LinkedList<String> getLogLines() {
        return logHandler.getLines();
    }

    public int getDefaultEmergencyStopCount() {
        try {
            return Integer.parseInt(preferences().getString("emergency_stop_count", String.valueOf(DEFAULT_EMERGENCY_STOP_COUNT)));
        } catch (NumberFormatException e) {
            return DEFAULT_EMERGENCY_STOP_COUNT;
        }
    }

    public FlowStatistics getFlowStatistics() {
        return flowStatistics;
    }

    /**
     * Called before flows run from an alarm: a short wake lock keeps the device awake until the
     * flows hold their own.
     */
    public void prepareExecution() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        String tag = "AM:prepare execution";
        new WakeLockTracker(this, powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag), tag).acquire(5000L);
    }

    public void registerWakeLockTracker(WakeLockTracker wakeLockTracker) {
        wakeLockTrackers.add(wakeLockTracker);
    }

    public void unregisterWakeLockTracker(WakeLockTracker wakeLockTracker) {
        wakeLockTrackers.remove(wakeLockTracker);
    }

    // ---------------------------------------------------------------------------------------
    // Data files
    // ---------------------------------------------------------------------------------------

    public static VirtualFile getDataDirectory(Context context) {
        return new VirtualFile(context.getFilesDir());
    }

    public static VirtualFile getDataFile(Context context, String name) {
        return new VirtualFile(context.getFilesDir(), name);
    }

    public static VirtualFile getCacheDirectory(Context context) {
        return new VirtualFile(context.getCacheDir());
    }

    public static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSplashSuppressed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("suppress_splash", false);
    }

    /**
     * Reads flows.xml and widgets.xml. A file that cannot be read is kept aside as a backup and
     * the service starts with what it could read.
     */
    private void loadData() {
        File flowsFile = new File(getFilesDir(), FLOWS_FILE);
        if (flowsFile.exists()) {
            try {
                InputStream in = new FileInputStream(flowsFile);
                try {
                    FlowDataXml.importData(this, in, false);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not load flows", e);
                }
                keepBackup(flowsFile);
                showErrorNotification(getString(R.string.error_title), getString(R.string.could_not_load_flows_message, e.getMessage()), null, -1);
            }
        }
        if (!actions.containsValue(doNothingAction)) {
            addAction(doNothingAction);
        }
        if (!conditions.containsValue(doNothingCondition)) {
            addCondition(doNothingCondition);
        }

        File widgetsFile = new File(getFilesDir(), WIDGETS_FILE);
        if (widgetsFile.exists()) {
            try {
                InputStream in = new FileInputStream(widgetsFile);
                try {
                    WidgetFlowXml.importWidgets(this, in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not load widgets", e);
                }
                keepBackup(widgetsFile);
            }
        }
    }

    private void keepBackup(File file) {
        File backup = new File(file.getParentFile(), file.getName() + ".bak");
        if (!file.renameTo(backup) && logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "Could not keep backup of " + file);
        }
    }

    /**
     * Writes flows.xml and widgets.xml now. Each file is written to a temporary file first and
     * then renamed, so an interrupted save leaves the previous file intact.
     */
    public void saveData() {
        handler.removeCallbacks(saveRunnable);
        try {
            File flowsFile = new File(getFilesDir(), FLOWS_FILE);
            File tempFile = new File(getFilesDir(), FLOWS_FILE + ".tmp");
            OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
            try {
                FlowDataXml.exportData(this, out);
            } finally {
                out.close();
            }
            replaceFile(tempFile, flowsFile);

            File widgetsFile = new File(getFilesDir(), WIDGETS_FILE);
            File tempWidgetsFile = new File(getFilesDir(), WIDGETS_FILE + ".tmp");
            OutputStream widgetsOut = new BufferedOutputStream(new FileOutputStream(tempWidgetsFile));
            try {
                WidgetFlowXml.exportWidgets(this, widgetsOut);
            } finally {
                widgetsOut.close();
            }
            replaceFile(tempWidgetsFile, widgetsFile);
        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not save flows", e);
            }
            showErrorNotification(getString(R.string.error_title), getString(R.string.could_not_save_flows_message, e.getMessage()), null, -1);
        }
    }

    private static void replaceFile(File source, File target) throws IOException {
        if (!source.renameTo(target)) {
            throw new IOException("Could not rename " + source + " to " + target);
        }
    }

    /**
     * Saves the data files a moment later; changes in between are saved together.
     */
    public void scheduleSave() {
        if (ready) {
            handler.removeCallbacks(saveRunnable);
            handler.postDelayed(saveRunnable, SAVE_DELAY_MILLIS);
        }
    }

    /**
     * Marks the flows or widgets as changed by code outside the editors, so they are saved.
     */
    public void setModified(boolean modified) {
        if (modified) {
            scheduleSave();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Global variables
    // ---------------------------------------------------------------------------------------

    public VariableStore getGlobalVariables() {
        return globalVariables;
    }

    private VariableStore loadGlobalVariables() {
        File file = new File(getFilesDir(), GLOBAL_VARIABLES_FILE);
        if (file.exists()) {
            try {
                ObjectInputStream in = new ParcelableAwareInputStream(new FileInputStream(file));
                try {
                    VariableStore store = new VariableStore(VariableSerializer.readVariables(this, in));
                    // Freshly read values need no save.
                    store.consumeDirty();
                    return store;
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not load global variables", e);
                }
                keepBackup(file);
            }
        }
        return new VariableStore();
    }

    /**
     * Writes the global variables, unless nothing changed since the last save and force is false.
     * With inBackground false the write is posted to the main thread, otherwise it happens on the
     * calling thread.
     */
    public void saveGlobalVariables(final boolean force, boolean inBackground) {
        if (!inBackground) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    saveGlobalVariables(force, true);
                }
            });
            return;
        }
        if (!globalVariables.consumeDirty() && !force) {
            return;
        }
        File file = new File(getFilesDir(), GLOBAL_VARIABLES_FILE);
        File tempFile = new File(getFilesDir(), GLOBAL_VARIABLES_FILE + ".tmp");
        try {
            ObjectOutputStream out = new ParcelableAwareOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            try {
                VariableSerializer.writeVariables(out, globalVariables.getSnapshot());
            } finally {
                out.close();
            }
            replaceFile(tempFile, file);
        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not save global variables", e);
            }
        }
    }

    private void toggleGlobalVariable(String name) {
        if (name == null || !name.startsWith("global_")) {
            return;
        }
        globalVariables.set(name, !Boolean.TRUE.equals(globalVariables.get(name)));
        saveGlobalVariables(true, true);
        // the toggle app widgets redraw on any broadcast they receive
        sendBroadcast(new Intent(this, ToggleAppWidgetProvider.class));
    }

    // ---------------------------------------------------------------------------------------
    // Flows
    // ---------------------------------------------------------------------------------------

    public HashMap<String, Flow> getFlows() {
        return flows;
    }

    public Flow getFlow(String name) {
        return flows.get(name);
    }

    public boolean isNewFlow(Flow flow) {
        return !flows.containsKey(flow.getName());
    }

    /**
     * Adds the flow under its name. Its triggers start listening once the service is ready and
     * the flow is enabled.
     */
    public void addFlow(Flow flow) {
        flows.put(flow.getName(), flow);
        for (Trigger2 trigger : flow.getTriggerContainer().getTriggers()) {
            trigger.addFlow(flow);
            updateTriggerState(trigger);
        }
        onFlowChanged(flow, true);
    }

    /**
     * Removes the flow. With deleteUnusedElements its triggers, conditions and actions go too
     * where no other flow or widget uses them. A flow that is replaced keeps its running
     * executions; otherwise they are stopped.
     */
    public void removeFlow(Flow flow, boolean deleteUnusedElements, boolean replaced) {
        flows.remove(flow.getName());
        if (!replaced) {
            for (FlowContext flowContext : new ArrayList<FlowContext>(flow.getRunningExecutions())) {
                flowContext.setStopped(true);
            }
        }
        List<Trigger2> flowTriggers = new ArrayList<Trigger2>(flow.getTriggerContainer().getTriggers());
        for (Trigger2 trigger : flowTriggers) {
            trigger.removeFlow(flow);
            updateTriggerState(trigger);
        }
        if (deleteUnusedElements) {
            for (Trigger2 trigger : flowTriggers) {
                if (getUsageCount(trigger) == 0) {
                    removeTrigger(trigger);
                }
            }
            for (Condition2 condition : flow.getConditionContainers()) {
                if (condition != doNothingCondition && getUsageCount(condition) == 0) {
                    removeCondition(condition);
                }
            }
            for (ActionConfig action : flow.getActionContainers()) {
                if (action != doNothingAction && countFlowUsages(action) + countWidgetUsages(action) == 0) {
                    removeAction(action);
                }
            }
        }
        scheduleSave();
        updateViews(true, false);
    }

    public void setFlowEnabled(Flow flow, boolean enabled) {
        flow.setEnabled(enabled);
        for (Trigger2 trigger : flow.getTriggerContainer().getTriggers()) {
            updateTriggerState(trigger);
        }
        onFlowChanged(flow, true);
    }

    public void setFlowsEnabled(Collection<Flow> flowsToChange, boolean enabled) {
        for (Flow flow : new ArrayList<Flow>(flowsToChange)) {
            setFlowEnabled(flow, enabled);
        }
    }

    public List<Flow> getFlowsInGroup(String group) {
        ArrayList<Flow> result = new ArrayList<Flow>();
        for (Flow flow : flows.values()) {
            if (group.equals(flow.getGroup())) {
                result.add(flow);
            }
        }
        return result;
    }

    /**
     * The flows of the group by name; group null gives the flows without a group.
     */
    public HashMap<String, Flow> getFlowsByGroup(String group) {
        HashMap<String, Flow> result = new HashMap<String, Flow>();
        for (Flow flow : flows.values()) {
            if (group == null ? flow.getGroup() == null : group.equals(flow.getGroup())) {
                result.put(flow.getName(), flow);
            }
        }
        return result;
    }

    /**
     * The names of the groups that hold at least one flow.
     */
    public HashSet<String> getFlowGroupNames() {
        HashSet<String> result = new HashSet<String>();
        for (Flow flow : flows.values()) {
            if (flow.getGroup() != null) {
                result.add(flow.getGroup());
            }
        }
        return result;
    }

    /**
     * The flows that use the condition, each with the elements that hold it.
     */
    public HashMap<Flow, HashSet<ConditionElement>> getFlowsUsingCondition(Condition2 condition) {
        HashMap<Flow, HashSet<ConditionElement>> result = new HashMap<Flow, HashSet<ConditionElement>>();
        for (Flow flow : flows.values()) {
            HashSet<ConditionElement> elements = flow.getConditionElements(condition);
            if (!elements.isEmpty()) {
                result.put(flow, elements);
            }
        }
        return result;
    }

    /**
     * The flows that use the action, each with the elements that hold it.
     */
    public HashMap<Flow, HashSet<ActionElement>> findFlowUsages(ActionConfig action) {
        HashMap<Flow, HashSet<ActionElement>> result = new HashMap<Flow, HashSet<ActionElement>>();
        for (Flow flow : flows.values()) {
            HashSet<ActionElement> elements = flow.getActionElements(action);
            if (!elements.isEmpty()) {
                result.put(flow, elements);
            }
        }
        return result;
    }

    public int countFlowUsages(ActionConfig action) {
        int count = 0;
        for (Flow flow : flows.values()) {
            count += flow.countActionUsages(this, action);
        }
        return count;
    }

    /**
     * Told by a flow when it changed; structural changes are saved.
     */
    public void onFlowChanged(Flow flow, boolean structureChanged) {
        if (structureChanged) {
            scheduleSave();
        }
        updateViews(structureChanged, false);
    }

    public void onFlowStarted(Flow flow) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(flow) + " started");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Triggers
    // ---------------------------------------------------------------------------------------

    public HashMap<String, Trigger2> getTriggers() {
        return triggers;
    }

    public Trigger2 getTrigger(String name) {
        return triggers.get(name);
    }

    public boolean isNewTrigger(Trigger2 trigger) {
        return !triggers.containsKey(trigger.getName());
    }

    public void addTrigger(Trigger2 trigger) {
        Trigger2 previous = triggers.put(trigger.getName(), trigger);
        trigger.onAttach(this);
        if (previous != trigger && ready) {
            registerRead(trigger);
        } else {
            updateTriggerState(trigger);
        }
        scheduleSave();
    }

    /**
     * A trigger read from a flows file (at start or by an import) comes with the enabled state that
     * it was saved with, but nothing of it is registered with this service yet.
     */
    private void registerRead(Trigger2 trigger) {
        if (trigger.isEnabled() && !(executionEnabled && trigger.isActive() && trigger.register(this))) {
            trigger.setEnabledByService(false, this);
        }
        updateTriggerState(trigger);
    }

    /**
     * Puts newTrigger in the place of oldTrigger, in the registry and in every flow.
     */
    public void replaceTrigger(Trigger2 oldTrigger, Trigger2 newTrigger, boolean save) {
        oldTrigger.setEnabledByService(false, this);
        triggers.remove(oldTrigger.getName());
        oldTrigger.onDetach(this);
        triggers.put(newTrigger.getName(), newTrigger);
        newTrigger.onAttach(this);
        for (Flow flow : flows.values()) {
            flow.replaceTrigger(oldTrigger, newTrigger);
        }
        updateTriggerState(newTrigger);
        if (save) {
            scheduleSave();
        }
        updateViews(true, false);
    }

    public void removeTrigger(Trigger2 trigger) {
        trigger.setEnabledByService(false, this);
        for (Flow flow : flows.values()) {
            flow.removeTrigger(trigger);
        }
        triggers.remove(trigger.getName());
        trigger.onDetach(this);
        scheduleSave();
    }

    /**
     * Number of flows that use the trigger.
     */
    public int getUsageCount(Trigger2 trigger) {
        int count = 0;
        for (Flow flow : flows.values()) {
            if (flow.getTriggerContainer().getTriggers().contains(trigger)) {
                count++;
            }
        }
        return count;
    }

    public void setTriggerEnabled(Trigger2 trigger, boolean enabled) {
        trigger.setEnabledByService(enabled, this);
    }

    /**
     * A trigger listens while the service is ready and running flows, the trigger is registered
     * here and at least one of its flows is enabled.
     */
    private void updateTriggerState(Trigger2 trigger) {
        if (!ready) {
            return;
        }
        boolean active = executionEnabled && triggers.get(trigger.getName()) == trigger && trigger.isActive();
        trigger.setEnabledByService(active, this);
    }

    public void notifyMissingPermissions(Trigger2 trigger, Flow flow) {
        String missing = PermissionUtils.getMissingPermissionsText(this, false, trigger.getRequiredPermissions((ViewGroup) null));
        showErrorNotification(getString(R.string.error_title),
                getString(R.string.flow_disabled_missing_permissions_message, flow.getName(), trigger.getName(), missing), flow, -1);
    }

    // ---------------------------------------------------------------------------------------
    // Conditions
    // ---------------------------------------------------------------------------------------

    public HashMap<String, Condition2> getConditions() {
        return conditions;
    }

    public Condition2 getCondition(String name) {
        return conditions.get(name);
    }

    public boolean isNewCondition(Condition2 condition) {
        return !conditions.containsKey(condition.getName());
    }

    public void addCondition(Condition2 condition) {
        conditions.put(condition.getName(), condition);
        condition.onServiceBound(this);
        scheduleSave();
    }

    public void replaceCondition(Condition2 oldCondition, Condition2 newCondition, boolean save) {
        conditions.remove(oldCondition.getName());
        conditions.put(newCondition.getName(), newCondition);
        newCondition.onServiceBound(this);
        for (Flow flow : flows.values()) {
            flow.replaceCondition(oldCondition, newCondition);
        }
        if (save) {
            scheduleSave();
        }
        updateViews(true, false);
    }

    /**
     * Removes the condition; the elements that held it fall back to the default condition.
     */
    public void removeCondition(Condition2 condition) {
        conditions.remove(condition.getName());
        for (Flow flow : flows.values()) {
            flow.replaceCondition(condition, doNothingCondition);
        }
        scheduleSave();
    }

    public int getUsageCount(Condition2 condition) {
        int count = 0;
        for (Flow flow : flows.values()) {
            count += flow.countConditionElements(condition);
        }
        return count;
    }

    public Condition2 getDoNothingCondition() {
        return doNothingCondition;
    }

    // ---------------------------------------------------------------------------------------
    // Actions
    // ---------------------------------------------------------------------------------------

    public HashMap<String, ActionConfig> getActions() {
        return actions;
    }

    public ActionConfig getAction(String name) {
        return actions.get(name);
    }

    public boolean isNewAction(ActionConfig action) {
        return !actions.containsKey(action.getName());
    }

    public void addAction(ActionConfig action) {
        actions.put(action.getName(), action);
        action.onServiceBound(this);
        scheduleSave();
    }

    /**
     * Puts newAction in the place of oldAction, in the registry, in every flow, in the widgets and
     * in the elements that refer to actions by name.
     */
    public void replaceAction(ActionConfig oldAction, ActionConfig newAction, boolean save) {
        actions.remove(oldAction.getName());
        actions.put(newAction.getName(), newAction);
        newAction.onServiceBound(this);
        for (Flow flow : flows.values()) {
            flow.replaceAction(oldAction, newAction);
        }
        for (Widget widget : widgets.values()) {
            widget.replaceAction(oldAction, newAction);
        }
        for (Object element : referringElements()) {
            ((ActionPlugin) element).replaceActionReference(oldAction, newAction);
        }
        if (save) {
            scheduleSave();
        }
        updateViews(true, false);
    }

    /**
     * Removes the action; the elements that held it fall back to the default action.
     */
    public void removeAction(ActionConfig action) {
        replaceAction(action, doNothingAction, true);
    }

    private List<Object> referringElements() {
        ArrayList<Object> result = new ArrayList<Object>();
        for (Collection<?> elements : Arrays.asList(triggers.values(), conditions.values(), actions.values())) {
            for (Object element : elements) {
                if (element instanceof ActionPlugin) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    public ActionConfig getDoNothingAction() {
        return doNothingAction;
    }

    // ---------------------------------------------------------------------------------------
    // Widgets
    // ---------------------------------------------------------------------------------------

    public HashMap<String, Widget> getWidgets() {
        return widgets;
    }

    public void addWidget(Widget widget) {
        widgets.put(widget.getName(), widget);
        widget.registerAlarm(this);
        scheduleSave();
    }

    public void removeWidget(Widget widget) {
        widgets.remove(widget.getName());
        widget.unregisterAlarm(this);
        scheduleSave();
    }

    /**
     * The widgets that use the action, each with the clickable cells that hold it.
     */
    public HashMap<Widget, HashSet<Object>> findWidgetUsages(ActionConfig action) {
        HashMap<Widget, HashSet<Object>> result = new HashMap<Widget, HashSet<Object>>();
        for (Widget widget : widgets.values()) {
            HashSet<Object> usages = widget.findClickableActionUsages(action);
            if (!usages.isEmpty()) {
                result.put(widget, usages);
            }
        }
        return result;
    }

    public int countWidgetUsages(ActionConfig action) {
        int count = 0;
        for (Widget widget : widgets.values()) {
            count += widget.countActionUsages(this, action);
        }
        return count;
    }

    /**
     * Redraws the widgets; with onlyAutoRefresh just those that refresh on their own.
     */
    public void refreshWidgets(boolean onlyAutoRefresh) {
        for (Widget widget : new ArrayList<Widget>(widgets.values())) {
            if (!onlyAutoRefresh || widget.isAutoRefresh()) {
                widget.refresh(this, null);
            }
        }
        for (TriggerListener2 listener : new ArrayList<TriggerListener2>(lifecycleListeners)) {
            listener.onRefresh();
        }
    }

    /**
     * Redraws one widget after its elements changed.
     */
    public void updateWidget(Widget widget) {
        widget.refresh(this, null);
    }

    /**
     * Tells the app's screens that flows or widgets changed.
     */
    public void updateViews(boolean flowsChanged, boolean widgetsChanged) {
        Intent intent = new Intent(ACTION_VIEWS_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra("flows", flowsChanged);
        intent.putExtra("widgets", widgetsChanged);
        sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------------------------

    /**
     * The listener receives the broadcasts and service intents with one of its actions until it
     * is removed.
     */
    public void addTriggerListener(TriggerListener listener) {
        if (!triggerListeners.contains(listener)) {
            triggerListeners.add(listener);
        }
        updateReceiver();
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
        updateReceiver();
    }

    /**
     * The listener follows the life of the service; it is told once the flows are loaded.
     */
    public void addTriggerListener(TriggerListener2 listener) {
        if (!lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeTriggerListener(TriggerListener2 listener) {
        lifecycleListeners.remove(listener);
    }

    public void addAppChangeListener(AppChangeListener listener) {
        if (!appChangeListeners.contains(listener)) {
            appChangeListeners.add(listener);
        }
        startForegroundPolling();
    }

    public void removeAppChangeListener(AppChangeListener listener) {
        appChangeListeners.remove(listener);
    }

    public void addActivityChangeListener(ActivityChangeListener listener) {
        if (!activityChangeListeners.contains(listener)) {
            activityChangeListeners.add(listener);
        }
        startForegroundPolling();
    }

    public void removeActivityChangeListener(ActivityChangeListener listener) {
        activityChangeListeners.remove(listener);
    }

    public AppInfo getForegroundAppInfo() {
        return new AppInfo(ForegroundAppDetector.getForegroundComponent(this));
    }

    private void startForegroundPolling() {
        handler.removeCallbacks(foregroundPoller);
        handler.post(foregroundPoller);
    }

    private void checkForegroundApp() {
        AppInfo current = getForegroundAppInfo();
        AppInfo previous = foregroundApp;
        if (current.equals(previous)) {
            return;
        }
        foregroundApp = current;
        ComponentName oldComponent = previous == null ? null : previous.componentName;
        ComponentName newComponent = current.componentName;
        String oldPackage = oldComponent == null ? null : oldComponent.getPackageName();
        String newPackage = newComponent == null ? null : newComponent.getPackageName();
        if (oldPackage == null ? newPackage != null : !oldPackage.equals(newPackage)) {
            for (AppChangeListener listener : new ArrayList<AppChangeListener>(appChangeListeners)) {
                listener.onAppChanged(this, previous, current);
            }
        }
        for (ActivityChangeListener listener : new ArrayList<ActivityChangeListener>(activityChangeListeners)) {
            listener.onActivityChanged(this, oldComponent, newComponent);
        }
    }

    /**
     * Keeps one receiver registered for the actions of all listeners.
     */
    private void updateReceiver() {
        Set<String> wanted = new LinkedHashSet<String>();
        for (TriggerListener listener : triggerListeners) {
            String[] listenerActions = listener.getActions();
            if (listenerActions != null) {
                wanted.addAll(Arrays.asList(listenerActions));
            }
        }
        if (wanted.equals(receiverActions) && (receiver != null || wanted.isEmpty())) {
            return;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        receiverActions = wanted;
        if (!wanted.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            for (String action : wanted) {
                filter.addAction(action);
            }
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dispatchIntent(this, intent);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * Hands the intent to each listener that asked for its action. A listener that throws does
     * not keep the others from seeing the intent.
     */
    private void dispatchIntent(BroadcastReceiver broadcastReceiver, Intent intent) {
        for (TriggerListener listener : new ArrayList<TriggerListener>(triggerListeners)) {
            String[] listenerActions = listener.getActions();
            // Intents sent to the service itself reach every listener: the triggers fired by the
            // app's own intents (assist, launch requests, alarms) list no broadcast actions and
            // check the action themselves.
            if (broadcastReceiver == null || (listenerActions != null && Arrays.asList(listenerActions).contains(intent.getAction()))) {
                try {
                    listener.handleIntent(this, broadcastReceiver, intent);
                } catch (RuntimeException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Listener " + LogFormatter.format(listener) + " failed on " + intent, e);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------------------

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_SERVICE,
                    getString(R.string.notification_channel_system_foreground), NotificationManager.IMPORTANCE_MIN);
            serviceChannel.setDescription(getString(R.string.notification_channel_description_system_foreground));
            notificationManager.createNotificationChannel(serviceChannel);
            NotificationChannel errorChannel = new NotificationChannel(CHANNEL_ERROR,
                    getString(R.string.notification_channel_error), NotificationManager.IMPORTANCE_DEFAULT);
            errorChannel.setDescription(getString(R.string.notification_description_channel_error));
            notificationManager.createNotificationChannel(errorChannel);
            NotificationHelper.createDefaultNotificationChannels(this);
        }
    }

    /**
     * Opens the app; with a flow, the flow list opens that flow, each flow through its own
     * pending intent.
     */
    private PendingIntent launchIntent(Flow flow) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent().setPackage(getPackageName());
        }
        if (flow != null) {
            // a running task gets the intent in its list (onNewIntent) instead of only coming to the front
            intent.putExtra("flow.name", flow.getName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return PendingIntent.getActivity(this, flow == null ? 0 : flow.getName().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildServiceNotification() {
        int enabledFlows = 0;
        for (Flow flow : flows.values()) {
            if (flow.isEnabled()) {
                enabledFlows++;
            }
        }
        String text = executionEnabled
                ? getResources().getQuantityString(R.plurals.service_notification_flows_enabled, enabledFlows, enabledFlows)
                : getString(R.string.service_notification_paused);
        return new Notification.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(launchIntent(null))
                .setOngoing(true)
                .build();
    }

    /**
     * Rebuilds the service notification, which tells how many flows are enabled, unless the
     * modify notification action has set it.
     */
    public void updateNotification(boolean changed, boolean immediately, UpdateReason reason) {
        if (foreground && (changed || immediately) && getNotificationActions(ActionReference.ActionReferenceType.ACTION, SERVICE_NOTIFICATION_ID) == null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(SERVICE_NOTIFICATION_ID, buildServiceNotification());
        }
    }

    private int notificationId(int id) {
        return id == -1 ? nextNotificationId++ : id;
    }

    /**
     * Posts a notification about the flow; id -1 posts a new one.
     */
    public void showNotification(String title, String message, Flow flow, int id) {
        postNotification(title, message, R.drawable.ic_stat_notification, notificationId(id), launchIntent(flow));
    }

    /**
     * Posts a new notification that opens the given intent when tapped, or the app when it is null.
     */
    public void showNotification(String title, String message, PendingIntent contentIntent) {
        postNotification(title, message, R.drawable.ic_stat_notification, notificationId(-1), contentIntent != null ? contentIntent : launchIntent(null));
    }

    public void showErrorNotification(String title, String message, Flow flow, int id) {
        postNotification(title, message, R.drawable.ic_stat_warn, notificationId(id), launchIntent(flow));
    }

    /**
     * Error notification for an error the user can resolve: tapping it opens the error's intent.
     */
    public void showErrorNotification(String title, String message, Flow flow, int icon, int id, FlowError error) {
        PendingIntent contentIntent = error != null && error.getIntent() != null
                ? PendingIntent.getActivity(this, 0, error.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : launchIntent(flow);
        Notification.Action action = error != null && error.getButtonText() != null
                ? new Notification.Action.Builder(Icon.createWithResource(this, error.getButtonIcon()), error.getButtonText(), contentIntent).build()
                : null;
        postNotification(title, message, icon, notificationId(id), contentIntent, action);
    }

    private void postNotification(String title, String message, int icon, int id, PendingIntent contentIntent) {
        postNotification(title, message, icon, id, contentIntent, null);
    }

    private void postNotification(String title, String message, int icon, int id, PendingIntent contentIntent, Notification.Action action) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, title + ": " + message);
        }
        Notification.Builder notification = new Notification.Builder(this, CHANNEL_ERROR)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (action != null) {
            notification.addAction(action);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification.build());
    }

    /**
     * Remembers the buttons of a posted notification with the variables they run with, so a tap
     * on a button runs the action it names.
     */
    public void postNotification(ActionReference.ActionReferenceType type, int notificationId, ArrayList<ActionReference> references, Variables variables) {
        HashMap<Integer, ActionReferenceBundle> byId = notificationActions.get(type);
        if (byId == null) {
            byId = new HashMap<Integer, ActionReferenceBundle>();
            notificationActions.put(type, byId);
        }
        byId.put(notificationId, new ActionReferenceBundle(references, variables));
    }

    /**
     * The buttons remembered for the notification, or null.
     */
    public ActionReferenceBundle getNotificationActions(ActionReference.ActionReferenceType type, int notificationId) {
        Map<Integer, ActionReferenceBundle> byId = notificationActions.get(type);
        return byId == null ? null : byId.get(notificationId);
    }
}
