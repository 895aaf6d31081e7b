/*
 * Holds the state of one run of a flow. That state covers the shared variables, a step index, the
 * outputs collected from actions and conditions, the errors, and the stop flag with its listeners.
 * The constructor acquires a partial wake lock tagged with the flow name, and only dispose
 * releases it, so each context must be disposed when its run ends. setStopped cancels the
 * background workers registered for this context and then notifies the stop listeners.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

import android.app.Service;
import android.os.PowerManager;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FlowContext {
    private static final Logger logger = Logger.getLogger(FlowContext.class.getName());

    private ExecutionContext executionContext;

    private final Variables variables;

    private boolean manualStart;

    private ActionManagerService service;

    private ArrayList<Pair<ActionElement, Object>> actionOutputs;

    private ArrayList<Pair<ConditionElement, Object>> conditionOutputs;

    private ArrayList<Throwable> errors;

    private WakeLockTracker wakeLock;

    /**
     * The step index starts at 0 and changes only through setStepIndex.
     */
    private int stepIndex;

    private String flowName;

    private ArrayList<StopCallback> stopListeners;

    /**
     * True if the execution of this flow was requested to stop.
     */
    private volatile boolean stopped;

    private long startTime;

    /**
     * The service comes from the execution context. The flow is read only for its name and the
     * wake-lock tag. The wake lock is acquired before the start time is taken, and it stays held
     * until dispose.
     */
    public FlowContext(ExecutionContext executionContext, Flow flow, boolean manualStart, Variables variables) {
        this.executionContext = executionContext;
        this.manualStart = manualStart;
        this.service = executionContext.getActionManager();
        this.stepIndex = 0;
        this.actionOutputs = new ArrayList<>();
        this.conditionOutputs = new ArrayList<>();
        this.errors = new ArrayList<>();
        this.stopListeners = new ArrayList<>();
        this.flowName = flow.getName();

        PowerManager pm = (PowerManager) service.getSystemService(Service.POWER_SERVICE);
        String tag = "AM:" + LogFormatter.formatFlowName(flow);
        // The same tag, "AM:" plus the formatted flow name, names both the Android wake lock and
        // the tracker that wraps it.
        this.wakeLock = new WakeLockTracker(service, pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag), tag);
        this.wakeLock.acquire();

        this.stopped = false;
        this.variables = variables;

        startTime = System.currentTimeMillis();
    }

    public boolean isManualStart() {
        return manualStart;
    }

    public ActionManagerService getService() {
        return service;
    }

    public ExecutionContext getModel() {
        return executionContext;
    }

    public Variables getVariables() {
        return variables;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void addStopListener(StopCallback callback) {
        stopListeners.add(callback);
    }

    public void removeStopListener(StopCallback callback) {
        stopListeners.remove(callback);
    }

    /**
     * The request is logged even when false is passed. Workers are cancelled and listeners
     * notified only for true, so false merely clears the flag.
     */
    public void setStopped(boolean stopped) {
        if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, "Requested to stop flow " + flowName);

        this.stopped = stopped;

        if (stopped) {
            // stop workers
            for (BackgroundTask2 worker : WorkerRegistry.getInstance().getWorkers(this)) {
                worker.cancel();
            }
        }

        if (!stopListeners.isEmpty() && stopped) {
            // Listeners are iterated over a copy, so a listener can remove itself inside onStop
            // without a ConcurrentModificationException on the live list.
            ArrayList<StopCallback> listeners = new ArrayList<>(stopListeners);
            for (StopCallback stopCallback : listeners) {
                stopCallback.onStop();
            }
        }
    }

    public WakeLockTracker getWakeLock() {
        return wakeLock;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public ArrayList<Pair<ActionElement, Object>> getActionOutputs() {
        return actionOutputs;
    }

    /**
     * The setter replaces the list object itself, so references obtained earlier from the getter
     * no longer see later additions.
     */
    public void setActionOutputs(ArrayList<Pair<ActionElement, Object>> actionOutputs) {
        this.actionOutputs = actionOutputs;
    }

    public ArrayList<Pair<ConditionElement, Object>> getConditionOutputs() {
        return conditionOutputs;
    }

    public void setConditionOutputs(ArrayList<Pair<ConditionElement, Object>> conditionOutputs) {
        this.conditionOutputs = conditionOutputs;
    }

    public void addError(Throwable throwable) {
        errors.add(throwable);
    }

    public ArrayList<Throwable> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<Throwable> errors) {
        this.errors = errors;
    }

    /**
     * The result is clamped at zero because the wall clock can be set back. For example, with a
     * start of 5000 and a current time of 4800, the raw difference is -200 and the method returns
     * 0.
     */
    public long getElapsedTime() {
        return Math.max(0, System.currentTimeMillis() - startTime);
    }

    /**
     * Failures while releasing the wake lock are logged rather than thrown, so disposing never
     * breaks the caller.
     */
    public void dispose() {
        try {
            wakeLock.release(true);
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "Could not dispose flow execution context", e);
        }
    }

    @Override
    public String toString() {
        return "Context{" + variables.describe() + "}";
    }

    /**
     * onStop runs synchronously on whichever thread calls setStopped(true), after the workers have
     * been cancelled.
     */
    public interface StopCallback {

        void onStop();
    }
}
