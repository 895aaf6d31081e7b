/*
 * Models one automation as a graph: one trigger node plus condition, action and note nodes joined
 * by typed connections, with editing, running, XML storage and usage queries. Edits record an
 * undoable step on LogRouter.activeLogger when it is present and not busy, and each step's redo
 * calls the same method again. A run goes from execute to the current ExecutionPolicy;
 * startExecution builds a FlowContext and starts the trigger node's normal targets through
 * executeSteps. Steps report through actionFinished or conditionEvaluated into checkFlowEnd, which
 * posts endFlowExecution once a round's outputs equal its stepIndex; that method starts the next
 * targets by outcome or ends the run.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.ActionPlugin;
import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.LayoutProvider;
import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.DoNothingAction;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.condition.DoNothingCondition;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.parse.Describable;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagiclib.util.ActionError;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.FlowError;
import ch.talnofen.ppam.androidautomagiclib.util.PermissionMissingException;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThrowableUtil;
import ch.talnofen.ppam.androidautomagiclib.util.XmlPathMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Flow implements Describable, LayoutProvider, Nameable
{

    private static final Logger logger = Logger.getLogger(Flow.class.getName());

    /**
     * Element paths from the flow root, compared by XmlPathMatcher with the stack of open tag
     * names that readXml keeps. For example, TRIGGER_PATH is for a trigger tag nested in
     * triggercontainer nested in flow, so a trigger tag elsewhere is not read as one.
     */
    private static final String[] NAME_PATH = new String[] { "flow", "name" };

    private static final String[] DESCRIPTION_PATH = new String[] { "flow", "description" };

    /**
     * No path exists for lastExecutionEndTime, which writeXml does write; readXml copies the
     * parsed start time into the end time instead.
     */
    private static final String[] LAST_EXECUTION_START_PATH = new String[] { "flow", "lastExecutionStartTime" };

    private static final String[] ENABLED_PATH = new String[] { "flow", "enabled" };

    private static final String[] EXECUTION_POLICY_PATH = new String[] { "flow", "executionPolicy" };

    private static final String[] EMERGENCY_STOP_COUNT_PATH = new String[] { "flow", "emergencyStopCount" };

    private static final String[] TRIGGER_CONTAINER_PATH = new String[] { "flow", "triggercontainer" };

    private static final String[] TRIGGER_PATH = new String[] { "flow", "triggercontainer", "trigger" };

    private static final String[] CONDITION_CONTAINER_PATH = new String[] { "flow", "conditioncontainer" };

    private static final String[] ACTION_CONTAINER_PATH = new String[] { "flow", "actioncontainer" };

    private static final String[] NOTE_CONTAINER_PATH = new String[] { "flow", "notecontainer" };

    private static final String[] CONNECTION_PATH = new String[] { "flow", "connection" };

    private static final String[] GROUP_PATH = new String[] { "flow", "group" };

    /**
     * Starts as an empty string; writeXml always writes it, and readXml replaces it with the text
     * of the name element.
     */
    private String name;

    private String description;

    private boolean enabled;

    /**
     * Wall clock time in milliseconds from System.currentTimeMillis, set when a run starts and
     * written by writeXml unless the output is for export.
     */
    private long lastExecutionStartTime;

    private long lastExecutionEndTime;

    private long elapsedStartTime;

    /**
     * SystemClock.elapsedRealtime value from the last end of a run; hasRecentActivity compares it
     * with the current elapsed clock, so clock changes by the user do not affect that check.
     */
    private long elapsedEndTime;

    /**
     * Null means no group; writeXml then leaves out the group element entirely.
     */
    private String group;

    /**
     * Never null: both constructors set a ParallelPolicy, and setExecutionPolicy only replaces it
     * with another policy bound to this flow.
     */
    private ExecutionPolicy executionPolicy;

    /**
     * Null means checkEmergencyStop uses the service's default limit instead of a flow specific
     * one.
     */
    private Integer emergencyStopCount;

    /**
     * Always also an element of containers; both constructors and readXml create it and add it to
     * the list first.
     */
    private TriggerGroupNode triggerContainer;

    /**
     * Every node of the graph, the trigger node included; list order decides the t1, t2 ids that
     * writeXml gives the nodes.
     */
    private ArrayList<FlowItem> containers;

    /**
     * Contexts that have started and not yet ended or been stopped. checkFlowEnd uses membership
     * in this list to ignore reports that arrive after their context left it.
     */
    private ArrayList<FlowContext> runningExecutions;

    /**
     * Receivers of run events; every fire loop iterates over a copy, so a listener may add or
     * remove listeners inside its callback without a ConcurrentModificationException.
     */
    private ArrayList<FlowListener> flowExecutionListeners;

    /**
     * Observers of editing changes; unlike the run listeners, these are iterated directly.
     */
    private ArrayList<FlowObserver> flowListeners;

    /**
     * When set, an ended run shows no error notification and skips the notification, widget and
     * view updates at its end.
     */
    private boolean silent;

    /**
     * When set, an ended run skips updateNotification and refreshWidgets but, unless silent, still
     * calls updateViews.
     */
    private boolean keepAwake;

    /**
     * Only suppresses the start and end INFO log lines; the per step log lines are written
     * regardless.
     */
    private boolean quiet;
    
    /**
     * Wall clock times of checkEmergencyStop calls within the last minute, oldest first. It is
     * cleared whenever the flow is enabled, so a flow enabled again after an emergency stop starts
     * with an empty window.
     */
    private final LinkedList<Long> executionTimestamps = new LinkedList<>();

    /**
     * Null means stale. Every change to the node list or to a node's content sets it to null, and
     * getRequiredPermissions rebuilds it on the next call.
     */
    private RequiredPermissions cachedRequiredPermissions;

    /**
     * Editor focus node; setSelection resets it to null whenever the selection actually changes.
     */
    public FlowItem activeContainer;

    public FlowConnection activeConnection;

    /**
     * Undo of setSelection replaces this set with a new instance, so callers should not keep a
     * reference to it across undo steps.
     */
    public HashSet<FlowItem> selectedContainers = new HashSet<>();

    /**
     * New flows hold only the trigger node, run in parallel mode, are disabled, have no group and
     * use the default emergency stop limit.
     */
    public Flow()
    {
        name = "";
        description = "";
        executionPolicy = new ExecutionPolicy.ParallelPolicy(this);
        triggerContainer = new TriggerGroupNode(this);
        containers = new ArrayList<>();
        containers.add(triggerContainer);
        runningExecutions = new ArrayList<>();
        flowExecutionListeners = new ArrayList<>();
        flowListeners = new ArrayList<>();
        silent = false;
        keepAwake = false;
        quiet = false;
    }

    /**
     * Builds an independent graph from source: new node objects with the same bounds, wrapping the
     * same trigger, condition and action objects, and rewired connections. Running state,
     * listeners, selection, execution times and the permission cache are not taken over, and the
     * three runtime flags start false.
     */
    public Flow(Flow source)
    {
        // Must be set before setExecutionPolicy below, which calls resume on the current policy
        // and would otherwise dereference null.
        executionPolicy = new ExecutionPolicy.ParallelPolicy(this);
        triggerContainer = new TriggerGroupNode(this);
        containers = new ArrayList<>();
        containers.add(triggerContainer);
        runningExecutions = new ArrayList<>();
        flowExecutionListeners = new ArrayList<>();
        flowListeners = new ArrayList<>();
        this.name = source.name;
        this.description = source.description;
        this.enabled = source.enabled;
        this.group = source.group;
        this.silent = false;
        this.keepAwake = false;
        this.quiet = false;
        // Goes through the regular setter, so it builds a fresh policy of the same mode bound to
        // this flow, may record an undo step on the active manager, and calls notifyFlowChanged.
        setExecutionPolicy(source.executionPolicy.getMode());
        this.emergencyStopCount = source.emergencyStopCount;
        ArrayList<FlowItem> containerList = source.containers;
        // Maps each source node to its copy; the connection pass below uses it to point
        // connections at copied nodes.
        HashMap<FlowItem, FlowItem> map = new HashMap<>();
        for (FlowItem f : containerList)
        {
            // The trigger node is not copied but merged into the one this constructor already
            // created, so the copy keeps a single trigger node.
            if (f instanceof TriggerGroupNode)
            {
                TriggerGroupNode t = (TriggerGroupNode) f;
                triggerContainer.getBounds().set(t.getBounds());
                for (Trigger2 trigger : t.getTriggers())
                {
                    triggerContainer.addTrigger(trigger);
                }
                map.put(t, triggerContainer);
            }
            else if (f instanceof ConditionElement)
            {
                ConditionElement c = (ConditionElement) f;
                ConditionElement cc = new ConditionElement(this, c.getCondition());
                this.containers.add(cc);
                cc.getBounds().set(c.getBounds());
                map.put(c, cc);
            }
            else if (f instanceof ActionElement)
            {
                ActionElement a = (ActionElement) f;
                ActionElement aa = new ActionElement(this, a.getAction());
                this.containers.add(aa);
                aa.getBounds().set(a.getBounds());
                map.put(a, aa);
            }
            else if (f instanceof LabelNode)
            {
                LabelNode ll = (LabelNode) f;
                LabelNode l = new LabelNode(this, ll.getLabel());
                this.containers.add(l);
                l.getBounds().set(ll.getBounds());
                map.put(ll, l);
            }
        }
        // also copy/add connections
        for (FlowItem f : containerList)
        {
            for (FlowConnection connection : f.getConnections())
            {
                FlowItem newTarget = map.get(connection.getTarget());
                FlowConnection conn = new FlowConnection(newTarget, connection.getType(), connection.getSourceSide(),
                        connection.getTargetSide());
                // The target is already in containers at this point, so addConnection only
                // attaches the connection, clears the permission cache and notifies the service.
                addConnection(map.get(f), conn);
            }
        }
    }

    /**
     * Calls resume on the outgoing policy, records an undo step that holds the old policy object,
     * then installs a new policy for the chosen mode and notifies the service. Undo puts the old
     * object back directly, without a resume or notification; redo calls this method again.
     */
    public void setExecutionPolicy(final ExecutionPolicy.ExecutionMode executionPolicy)
    {
        this.executionPolicy.resume();
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null)
        {
            if (!undoManager.isBusy())
            {
                String id = undoManager.begin("change flow execution policy");
                undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                {

                    // Captured when the undo step is created, which is before the switch below
                    // replaces the field, so it holds the outgoing policy.
                    private ExecutionPolicy oldPolicy = Flow.this.executionPolicy;

                    @Override
                    public void undo()
                    {
                        Flow.this.executionPolicy = oldPolicy;
                    }

                    @Override
                    public void redo()
                    {
                        Flow.this.setExecutionPolicy(executionPolicy);
                    }
                });
                undoManager.end(id);
            }
        }
        // There is no default branch: a mode other than the four listed leaves the current policy
        // in place, though resume has already been called on it.
        switch (executionPolicy)
        {
            case PARALLEL:
            {
                this.executionPolicy = new ExecutionPolicy.ParallelPolicy(this);
                break;
            }
            case SKIP:
            {
                this.executionPolicy = new ExecutionPolicy.SkipPolicy(this);
                break;
            }
            case QUEUE:
            {
                this.executionPolicy = new ExecutionPolicy.QueuePolicy(this);
                break;
            }
            case STOP:
            {
                this.executionPolicy = new ExecutionPolicy.StopPolicy(this);
                break;
            }
        }
        notifyFlowChanged();
    }

    public ExecutionPolicy getExecutionPolicy()
    {
        return executionPolicy;
    }

    public Integer getEmergencyStopCount()
    {
        return emergencyStopCount;
    }

    /**
     * Records an undoable step and stores the value; unlike setExecutionPolicy it does not notify
     * the service.
     */
    public void setEmergencyStopCount(final Integer emergencyStopCount)
    {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null)
        {
            if (!undoManager.isBusy())
            {
                String id = undoManager.begin("change emergency stop count");
                undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                {

                    private Integer oldEmergencyStopCount = Flow.this.emergencyStopCount;

                    @Override
                    public void undo()
                    {
                        Flow.this.emergencyStopCount = oldEmergencyStopCount;
                    }

                    @Override
                    public void redo()
                    {
                        Flow.this.setEmergencyStopCount(emergencyStopCount);
                    }
                });
                undoManager.end(id);
            }
        }
        this.emergencyStopCount = emergencyStopCount;
    }

    public ArrayList<FlowItem> getContainers()
    {
        return containers;
    }

    /**
     * Adds only the given nodes not already present, compared with equals through removeAll. For
     * example, given [A, B] with A already in the flow, only B is added and only B is removed on
     * undo. If nothing is new, no undo step is recorded and no notification is sent.
     */
    public void addContainers(final ArrayList<FlowItem> containers)
    {
        final ArrayList<FlowItem> sc = new ArrayList<>(containers);
        sc.removeAll(this.containers);
        if (!sc.isEmpty())
        {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null)
            {
                if (!undoManager.isBusy())
                {
                    String id = undoManager.begin("add flow containers");
                    undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                    {
                        @Override
                        public void undo()
                        {
                            cachedRequiredPermissions = null;
                            Flow.this.containers.removeAll(sc);
                            notifyFlowChanged();
                        }

                        @Override
                        public void redo()
                        {
                            // Redo passes the original list, so the already present filter runs
                            // again against the node list as it is at redo time.
                            Flow.this.addContainers(containers);
                        }

                    });
                    undoManager.end(id);
                }
            }
            // Any change to the element list drops the cached permission result, which
            // getRequiredPermissions rebuilds from current contents.
            cachedRequiredPermissions = null;
            this.containers.addAll(sc);
            notifyFlowChanged();
        }
    }

    /**
     * Attaches a connection to source and, when its target node is not yet in the flow, appends
     * that node first. The recorded undo step covers appending the target node; redo repeats the
     * whole call. The permission cache is cleared and the service notified in every case.
     */
    public void addConnection(final FlowItem source, final FlowConnection connection)
    {
        if (!this.containers.contains(connection.getTarget()))
        {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null)
            {
                if (!undoManager.isBusy())
                {
                    String id = undoManager.begin("add target connection");
                    undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                    {
                        @Override
                        public void undo()
                        {
                            cachedRequiredPermissions = null;
                            Flow.this.containers.remove(connection.getTarget());
                            notifyFlowChanged();
                        }

                        @Override
                        public void redo()
                        {
                            Flow.this.addConnection(source, connection);
                        }

                    });
                    undoManager.end(id);
                }
            }
            this.containers.add(connection.getTarget());
        }
        cachedRequiredPermissions = null;
        // The connection is stored on the source node, not in this flow; only the target node
        // lives in containers.
        source.addConnection(connection);
        notifyFlowChanged();
    }

    /**
     * Records an undo step that adds the connection back to source, then detaches it; the service
     * is notified whether or not source held the connection.
     */
    public void removeConnection(final FlowItem source, final FlowConnection connection)
    {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null)
        {
            if (!undoManager.isBusy())
            {
                String id = undoManager.begin("remove connection");
                undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                {
                    @Override
                    public void undo()
                    {
                        source.addConnection(connection);
                        notifyFlowChanged();
                    }

                    @Override
                    public void redo()
                    {
                        Flow.this.removeConnection(source, connection);
                    }

                });
                undoManager.end(id);
            }
        }
        source.removeConnection(connection);
        notifyFlowChanged();
    }

    /**
     * Removes a node together with every connection pointing at it. The undo step is only recorded
     * when the node was present, and it appends the node again at the end of the list, so ids
     * written by writeXml may differ afterwards.
     */
    public void removeContainer(final FlowItem target)
    {
        if (this.containers.contains(target))
        {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null)
            {
                if (!undoManager.isBusy())
                {
                    String id = undoManager.begin("remove container");
                    undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                    {
                        @Override
                        public void undo()
                        {
                            cachedRequiredPermissions = null;
                            Flow.this.containers.add(target);
                            notifyFlowChanged();
                        }

                        @Override
                        public void redo()
                        {
                            Flow.this.removeContainer(target);
                        }

                    });
                    undoManager.end(id);
                }
            }
        }
        cachedRequiredPermissions = null;
        // Each node, the target included, drops its connections to the target before the target
        // leaves the list, so no remaining connection points at a node outside the flow.
        for (FlowItem f : containers)
        {
            f.disconnect(target);
        }
        this.containers.remove(target);
        notifyFlowChanged();
    }

    /**
     * Does nothing while no ActionManagerService is available; the second argument is true here,
     * while the run methods pass false.
     */
    public void notifyFlowChanged()
    {
        ActionManagerService s = ActionManagerHolder.getService();
        if (s != null)
        {
            s.onFlowChanged(this, true);
        }
    }

    public String getGroup()
    {
        return group;
    }

    /**
     * Undo and redo both call setGroup, so each passes the same busy check on the undo manager as
     * a user edit.
     */
    public void setGroup(final String group)
    {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null)
        {
            if (!undoManager.isBusy())
            {
                String id = undoManager.begin("change flow group");
                undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                {

                    private String oldGroup = Flow.this.group;

                    @Override
                    public void undo()
                    {
                        Flow.this.setGroup(oldGroup);
                    }

                    @Override
                    public void redo()
                    {
                        Flow.this.setGroup(group);
                    }
                });
                undoManager.end(id);
            }
        }
        this.group = group;
    }

    /**
     * Returns the live list, which the run methods add to and remove from.
     */
    public ArrayList<FlowContext> getRunningExecutions()
    {
        return runningExecutions;
    }

    public boolean isSilent()
    {
        return silent;
    }

    /**
     * The three runtime flags below are neither written by writeXml nor recorded for undo.
     */
    public void setSilent(final boolean silent)
    {
        this.silent = silent;
    }

    public void setKeepAwake(boolean keepAwake)
    {
        this.keepAwake = keepAwake;
    }

    public void setQuiet(final boolean quiet)
    {
        this.quiet = quiet;
    }

    public TriggerGroupNode getTriggerContainer()
    {
        return triggerContainer;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Records an undoable step and stores the name without notifying the service or observers.
     */
    @Override
    public void setName(final String name)
    {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null)
        {
            if (!undoManager.isBusy())
            {
                String id = undoManager.begin("change flow name");
                undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                {

                    private String oldName = Flow.this.name;

                    @Override
                    public void undo()
                    {
                        Flow.this.setName(oldName);
                    }

                    @Override
                    public void redo()
                    {
                        Flow.this.setName(name);
                    }
                });
                undoManager.end(id);
            }
        }
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(final String description)
    {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null)
        {
            if (!undoManager.isBusy())
            {
                String id = undoManager.begin("change flow description");
                undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                {

                    private String oldDescription = Flow.this.description;

                    @Override
                    public void undo()
                    {
                        Flow.this.setDescription(oldDescription);
                    }

                    @Override
                    public void redo()
                    {
                        Flow.this.setDescription(description);
                    }
                });
                undoManager.end(id);
            }
        }
        this.description = description;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Records an undoable step, clears the emergency stop window when enabling, and notifies
     * observers only on a real change. For example, calling it with true on an enabled flow clears
     * the timestamps but fires nothing.
     */
    public void setEnabled(final boolean enabled)
    {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null)
        {
            if (!undoManager.isBusy())
            {
                String id = undoManager.begin("change flow state");
                undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.STRUCTURAL)
                {

                    private boolean oldEnabled = Flow.this.enabled;

                    @Override
                    public void undo()
                    {
                        Flow.this.setEnabled(oldEnabled);
                    }

                    @Override
                    public void redo()
                    {
                        Flow.this.setEnabled(enabled);
                    }
                });
                undoManager.end(id);
            }
        }
        // Holds the previous value so the change can be detected after the field is updated.
        boolean fire = this.enabled;
        if (enabled)
        {
            executionTimestamps.clear();
        }
        this.enabled = enabled;
        if (fire != enabled)
        {
            notifyEnabledChanged();
        }
    }

    public void clearExecutionTimestamps()
    {
        executionTimestamps.clear();
    }

    /**
     * Duplicates, judged by equals, are ignored, so one observer is called once per event however
     * often it registers.
     */
    public void addFlowListener(FlowObserver listener)
    {
        if (!flowListeners.contains(listener))
        {
            flowListeners.add(listener);
        }
    }

    public void removeFlowListener(FlowObserver listener)
    {
        if (flowListeners.contains(listener))
        {
            flowListeners.remove(listener);
        }
    }

    /**
     * Called when a node's content changed; since that content may need other permissions, the
     * cached result is dropped before observers are told.
     */
    public void onContainerChanged(FlowItem container)
    {
        cachedRequiredPermissions = null;
        for (FlowObserver l : flowListeners)
        {
            l.onTargetChanged(container);
        }
    }

    /**
     * Tells observers the enabled state changed through onFlowChanged, which observers share with
     * other flow changes.
     */
    private void notifyEnabledChanged()
    {
        for (FlowObserver l : flowListeners)
        {
            l.onFlowChanged(this);
        }
    }

    public void addFlowExecutionListener(FlowListener listener)
    {
        if (!flowExecutionListeners.contains(listener))
        {
            flowExecutionListeners.add(listener);
        }
    }

    public void removeFlowExecutionListener(FlowListener listener)
    {
        if (flowExecutionListeners.contains(listener))
        {
            flowExecutionListeners.remove(listener);
        }
    }

    /**
     * The fire methods iterate over a snapshot of the listener list, so registering or removing a
     * listener inside a callback does not affect the current round.
     */
    public void fireFlowCreated(ExecutionContext executionContext, Variables variables)
    {
        ArrayList<FlowListener> workList = new ArrayList<>(flowExecutionListeners);
        for (FlowListener listener : workList)
        {
            listener.onFlowCreated(this, executionContext, variables);
        }
    }

    public void fireFlowChanged(ExecutionContext executionContext, Variables variables)
    {
        ArrayList<FlowListener> workList = new ArrayList<>(flowExecutionListeners);
        for (FlowListener listener : workList)
        {
            listener.onFlowChanged(this, executionContext, variables);
        }
    }

    public void fireFlowDeleted(ExecutionContext executionContext, Variables variables)
    {
        ArrayList<FlowListener> workList = new ArrayList<>(flowExecutionListeners);
        for (FlowListener listener : workList)
        {
            listener.onFlowDeleted(this, executionContext, variables);
        }
    }

    /**
     * Compares as sets, so list order and duplicates do not count: [A, A, B] equals a selection of
     * {A, B} and records nothing. A real change replaces the selection, clears activeContainer,
     * and the undo step restores both.
     */
    public void setSelection(final List<? extends FlowItem> selection)
    {
        if (!selectedContainers.equals(new HashSet<>(selection)))
        {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null)
            {
                if (!undoManager.isBusy())
                {
                    String id = undoManager.begin("change selection");
                    undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.SELECTION)
                    {
                        // Copied at creation time, so later selection changes do not alter the
                        // snapshot undo restores.
                        private HashSet<FlowItem> oldSelection = new HashSet<>(Flow.this.selectedContainers);

                        private FlowItem oldActive = Flow.this.activeContainer;

                        @Override
                        public void undo()
                        {
                            Flow.this.selectedContainers = new HashSet<>(oldSelection);
                            Flow.this.activeContainer = oldActive;
                        }

                        @Override
                        public void redo()
                        {
                            Flow.this.setSelection(selection);
                        }
                    });
                    undoManager.end(id);
                }
            }
            selectedContainers.clear();
            selectedContainers.addAll(selection);
            activeContainer = null;
        }
    }

    /**
     * Adds one node without touching activeContainer; the undo step removes just that node again.
     */
    public void addToSelection(final FlowItem container)
    {
        if (!selectedContainers.contains(container))
        {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null)
            {
                if (!undoManager.isBusy())
                {
                    String id = undoManager.begin("change selection");
                    undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.SELECTION)
                    {
                        @Override
                        public void undo()
                        {
                            Flow.this.selectedContainers.remove(container);
                        }

                        @Override
                        public void redo()
                        {
                            Flow.this.addToSelection(container);
                        }
                    });
                    undoManager.end(id);
                }
            }
            selectedContainers.add(container);
        }
    }

    public void removeFromSelection(final FlowItem container)
    {
        if (selectedContainers.contains(container))
        {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null)
            {
                if (!undoManager.isBusy())
                {
                    String id = undoManager.begin("change selection");
                    undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.SELECTION)
                    {
                        @Override
                        public void undo()
                        {
                            Flow.this.selectedContainers.add(container);
                        }

                        @Override
                        public void redo()
                        {
                            Flow.this.removeFromSelection(container);
                        }
                    });
                    undoManager.end(id);
                }
            }
            selectedContainers.remove(container);
        }
    }

    /**
     * Compares by identity; the undo step is only recorded when the node differs from the current
     * one, though the field is assigned either way.
     */
    public void setActiveContainer(final FlowItem container)
    {
        if (activeContainer != container)
        {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null)
            {
                if (!undoManager.isBusy())
                {
                    String id = undoManager.begin("change selection");
                    undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.SELECTION)
                    {
                        private FlowItem oldContainer = Flow.this.activeContainer;

                        @Override
                        public void undo()
                        {
                            Flow.this.activeContainer = oldContainer;
                        }

                        @Override
                        public void redo()
                        {
                            Flow.this.setActiveContainer(container);
                        }
                    });
                    undoManager.end(id);
                }
            }
        }
        activeContainer = container;
    }

    /**
     * Same pattern as setActiveContainer, applied to the focused connection.
     */
    public void setActiveConnection(final FlowConnection connection)
    {
        if (activeConnection != connection)
        {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null)
            {
                if (!undoManager.isBusy())
                {
                    String id = undoManager.begin("change selection");
                    undoManager.addAction(new UndoableAction(id, UndoManager.ChangeKind.SELECTION)
                    {
                        private FlowConnection oldConnection = Flow.this.activeConnection;

                        @Override
                        public void undo()
                        {
                            Flow.this.activeConnection = oldConnection;
                        }

                        @Override
                        public void redo()
                        {
                            Flow.this.setActiveConnection(connection);
                        }
                    });
                    undoManager.end(id);
                }
            }
        }
        activeConnection = connection;
    }

    /**
     * Hands the request to the current ExecutionPolicy, whose mode is one of the four set through
     * setExecutionPolicy.
     */
    public void execute(final ExecutionContext executionContext, boolean manually, boolean continued,
            final Variables variables)
    {
        executionPolicy.execute(executionContext, manually, continued, variables);
    }

    /**
     * Starts one run: acquires the execution context, which each path that later removes the
     * FlowContext from runningExecutions releases once, registers the context, stamps the start
     * times and starts the trigger node's normal targets. The run then proceeds through the
     * reports of the started steps.
     */
    public void startExecution(final ExecutionContext executionContext, boolean manually, boolean continued,
            final Variables variables2)
    {
        executionContext.acquire();
        FlowContext f = new FlowContext(executionContext, this, manually, variables2);
        // FLOW_NAME is set on the context's variables before any step runs, so every action and
        // condition can read it.
        f.getVariables().set(Variables.FLOW_NAME, name);
        if (!quiet)
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.log(Level.INFO,
                        LogFormatter.format(this) + " Starting to execute flow '" + name + (continued ? "" :
                                "' with " + f));
            }
        }
        runningExecutions.add(f);
        lastExecutionStartTime = System.currentTimeMillis();
        elapsedStartTime = SystemClock.elapsedRealtime();
        // Stamps the trigger node with the elapsed clock, as actionFinished and conditionEvaluated
        // do for other nodes when they report.
        triggerContainer.setTimestamp(SystemClock.elapsedRealtime());

        executionContext.getActionManager().onFlowStarted(this);
        executionContext.getActionManager().onFlowChanged(this, false);

        ArrayList<FlowListener> flowListeners = new ArrayList<>(flowExecutionListeners);
        for (FlowListener listener : flowListeners)
        {
            listener.onFlowStarted(this, f, executionContext);
        }

        // stepIndex is the number of outputs to wait for in this round. For example, a trigger
        // node with two normal connections sets it to 2, and the round ends once two outputs have
        // been stored.
        ArrayList<FlowConnection> connections = triggerContainer.getConnectionsOfType(ConnectionType.NORMAL);
        f.setStepIndex(connections.size());
        // With no connections, checkFlowEnd sees zero expected and zero stored outputs, so it
        // posts the end of the run unless a stop applies first.
        if (connections.isEmpty())
        {
            checkFlowEnd(f, executionContext);
        }
        else
        {
            executeSteps(f, executionContext, connections);
        }
    }

    /**
     * This method starts every target of the given connections. Each started step later reports
     * back through actionFinished or conditionEvaluated. All connections of one round share
     * one serial taken from the elapsed clock. Targets that are neither actions nor conditions,
     * such as labels, are skipped without producing an output, so they must not be counted in
     * stepIndex.
     */
    private void executeSteps(final FlowContext f, final ExecutionContext executionContext,
            ArrayList<FlowConnection> connections)
    {
        // One serial per call, stamped on every connection started here, so the connections of one
        // round carry the same value.
        long serial = SystemClock.elapsedRealtime();
        for (FlowConnection connection : connections)
        {
            connection.setSerial(serial);
            if (connection.getTarget() instanceof ActionElement)
            {
                ActionElement actionElement = (ActionElement) connection.getTarget();
                final ActionConfig action = actionElement.getAction();
                // Raised here and lowered when the element reports back, so it counts starts on
                // this element that have not yet finished.
                actionElement.setOrder(actionElement.getOrder() + 1);
                executionContext.getActionManager().onFlowChanged(this, false);
                ArrayList<FlowListener> workList = new ArrayList<>(flowExecutionListeners);
                for (FlowListener listener : workList)
                {
                    listener.onActionExecuted(this, f, connection, action, executionContext);
                }

                if (logger.isLoggable(Level.INFO))
                {
                    logger.log(Level.INFO, LogFormatter.format(this) + " Start executing action '" + action.getName()
                            + '\'');
                }
                try
                {
                    f.getWakeLock().recordLastCheck("before " + action.getName());
                    // Three outcomes: an action that skips the permission check runs unchecked;
                    // one whose permissions are granted runs checked; otherwise it is reported at
                    // once as finished with a PermissionMissingException, so its exception
                    // connections can handle it.
                    if (action.skipsPermissionCheck())
                    {
                        action.executeUnchecked(this, f, connection, actionElement, executionContext);
                    }
                    else if (PermissionUtils.hasRequiredPermissions(executionContext.getActionManager(),
                            action.getRequiredPermissions((ViewGroup) null)))
                    {
                        action.execute(this, f, connection, actionElement, executionContext);
                    }
                    else
                    {
                        // This report is synchronous, inside the loop, but it cannot end the round
                        // early: stepIndex was already set to the round's full count, and the end
                        // is posted to a Handler rather than run here.
                        actionFinished(f, connection, actionElement, action,
                                new PermissionMissingException(
                                        PermissionUtils.getMissingPermissionsText(executionContext.getActionManager(),
                                                false, action.getRequiredPermissions((ViewGroup) null))),
                                executionContext);
                    }
                }
                catch (SecurityException se)
                {
                    if (logger.isLoggable(Level.SEVERE))
                    {
                        logger.log(Level.SEVERE, "A security problem occurred while executing action", se);
                    }
                    actionFinished(f, connection, actionElement, action,
                            new ActionException("A security problem occurred while executing action", se),
                            executionContext);
                }
            }
            else if (connection.getTarget() instanceof ConditionElement)
            {
                ConditionElement conditionElement = (ConditionElement) connection.getTarget();
                Condition2 condition = conditionElement.getCondition();
                // Conditions follow the same three permission outcomes; a missing permission
                // reports false together with an exception, and conditionEvaluated lets the
                // exception decide the output.
                conditionElement.setOrder(conditionElement.getOrder() + 1);
                executionContext.getActionManager().onFlowChanged(this, false);
                ArrayList<FlowListener> workList = new ArrayList<>(flowExecutionListeners);
                for (FlowListener listener : workList)
                {
                    listener.onConditionEvaluated(this, f, connection, condition, executionContext);
                }
                if (logger.isLoggable(Level.INFO))
                {
                    logger.log(Level.INFO, LogFormatter.format(this) + " Start executing condition '" + condition.getName()
                            + '\'');
                }
                try
                {
                    f.getWakeLock().recordLastCheck("before " + condition.getName());
                    if (condition.skipsPermissionCheck())
                    {
                        condition.executeUnchecked(this, f, connection, conditionElement, executionContext);
                    }
                    else if (PermissionUtils.hasRequiredPermissions(executionContext.getActionManager(),
                            condition.getRequiredPermissions((ViewGroup) null)))
                    {
                        condition.execute(this, f, connection, conditionElement, executionContext);
                    }
                    else
                    {
                        conditionEvaluated(f, connection, conditionElement, condition, false,
                                new PermissionMissingException(
                                        PermissionUtils.getMissingPermissionsText(executionContext.getActionManager(),
                                                false, condition.getRequiredPermissions((ViewGroup) null))),
                                executionContext);
                    }
                }
                catch (SecurityException se)
                {
                    if (logger.isLoggable(Level.SEVERE))
                    {
                        logger.log(Level.SEVERE, "A security problem occurred while executing condition", se);
                    }
                    conditionEvaluated(f, connection, conditionElement, condition, false,
                            new ActionException("A security problem occurred while executing condition", se),
                            executionContext);
                }
            }
        }
    }

    /**
     * Receives the result of one action step: e is null on success. It stamps the element, lowers
     * its counter, calls onActionFailed on every listener for both outcomes, stores the output and
     * checks whether the round or run ends.
     */
    public void actionFinished(final FlowContext f, FlowConnection connection, ActionElement actionElement,
            ActionConfig action, Throwable e, ExecutionContext executionContext)
    {
        if (logger.isLoggable(Level.INFO))
        {
            logger.log(Level.INFO, LogFormatter.format(this) + " End executing action '" + action.getName()
                    + '\'' + (e != null ? " and exception " + e.getMessage() : ""));
        }
        actionElement.setTimestamp(SystemClock.elapsedRealtime());
        actionElement.setOrder(actionElement.getOrder() - 1);
        executionContext.getActionManager().onFlowChanged(this, false);
        // A call off the main thread is logged and an error added to the context, but only when
        // SEVERE logging is enabled; processing continues either way.
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                ActionException ae = new ActionException("Executed must be called on the main thread");
                f.addError(ae);
                logger.log(Level.SEVERE, LogFormatter.format(this) + " Executed on wrong thread",
                        ae);
            }
        }
        ArrayList<FlowListener> workList = new ArrayList<>(flowExecutionListeners);
        for (FlowListener listener : workList)
        {
            listener.onActionFailed(this, f, connection, action, e, executionContext);
        }

        // The stored value is e itself, null on success; endFlowExecution tests it with instanceof
        // Throwable, which is false for null, so a null counts as success.
        f.getActionOutputs().add(new Pair<ActionElement, Object>(actionElement, e));
        checkFlowEnd(f, executionContext);
    }

    /**
     * Receives the result of one condition step. An exception takes precedence over retval: with
     * both e and true, the stored output is the exception, so exception connections are followed
     * rather than true connections.
     */
    public void conditionEvaluated(final FlowContext f, FlowConnection connection, ConditionElement conditionElement,
            Condition2 condition, boolean retval, Throwable e, ExecutionContext executionContext)
    {
        if (logger.isLoggable(Level.INFO))
        {
            logger.log(Level.INFO,
                    LogFormatter.format(this) + " End executing condition '" + condition.getName()
                            + "' with return value " + retval + (e != null ? " and exception " + e.getMessage() : ""));
        }
        conditionElement.setTimestamp(SystemClock.elapsedRealtime());
        conditionElement.setOrder(conditionElement.getOrder() - 1);
        executionContext.getActionManager().onFlowChanged(this, false);
        ArrayList<FlowListener> workList = new ArrayList<>(flowExecutionListeners);
        for (FlowListener listener : workList)
        {
            listener.onConditionFailed(this, f, connection, condition, retval, e, executionContext);
        }
        if (e != null)
        {
            f.getConditionOutputs().add(new Pair<ConditionElement, Object>(conditionElement, e));
        }
        else if (retval)
        {
            f.getConditionOutputs().add(new Pair<ConditionElement, Object>(conditionElement, Boolean.TRUE));
        }
        else
        {
            f.getConditionOutputs().add(new Pair<ConditionElement, Object>(conditionElement, Boolean.FALSE));
        }
        checkFlowEnd(f, executionContext);
    }

    /**
     * Runs after every report and once for a run without steps. Each call adds a timestamp to the
     * emergency stop window, so the limit counts these calls within a minute across all running
     * contexts of this flow.
     */
    private void checkFlowEnd(final FlowContext f, final ExecutionContext executionContext)
    {
        // A context that has already ended or been stopped is no longer running, so later
        // reports from its steps are ignored.
        if (!runningExecutions.contains(f))
        {
            return;
        }
        f.getWakeLock().recordLastCheck("");
        ActionManagerService s = executionContext.getActionManager();
        boolean emergencyStop = checkEmergencyStop(s);
        // Any of the three stop reasons ends the context at once, even with steps still
        // outstanding; their later reports find the context gone from runningExecutions and are
        // ignored.
        if (emergencyStop || f.isStopped() || !s.isExecutionEnabled())
        {
            lastExecutionEndTime = System.currentTimeMillis();
            elapsedEndTime = SystemClock.elapsedRealtime();
            executionContext.getActionManager().onFlowChanged(this, false);
            s.getFlowStatistics().recordExecution(this);
            s.getFlowStatistics().recordExecutionTime(this, f.getElapsedTime());

            ArrayList<FlowListener> workList = new ArrayList<>(flowExecutionListeners);
            for (FlowListener listener : workList)
            {
                listener.onFlowStopped(this, f, executionContext, emergencyStop);
            }
            runningExecutions.remove(f);
            executionContext.release();
            f.dispose();
            if (emergencyStop)
            {
                if (logger.isLoggable(Level.WARNING))
                {
                    logger.log(Level.WARNING, LogFormatter.format(
                                    this) + " Emergency stop reached, stopping flow execution");
                }
            }
            else
            {
                if (logger.isLoggable(Level.WARNING))
                {
                    logger.log(Level.WARNING,
                            LogFormatter.format(this) + " Stop requested, stopping flow execution");
                }
            }
            return;
        }
        // The round is complete when stored outputs equal the expected count. For example, with
        // stepIndex 3, two action outputs and one condition output give 3, and the end is posted.
        if (f.getStepIndex() == f.getActionOutputs().size() + f.getConditionOutputs().size())
        {
            // now all the flow steps have been executed - continue with the next steps
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    endFlowExecution(f, executionContext);
                }
            });
        }
    }

    /**
     * Decides the next round from the outputs of the finished one. It takes the outputs, replaces
     * the lists with empty ones, counts the next targets by outcome, and either ends the run or
     * starts those targets, setting stepIndex first so reports arriving during executeSteps cannot
     * complete the new round early.
     */
    private void endFlowExecution(final FlowContext f, final ExecutionContext executionContext)
    {
        ArrayList<Pair<ActionElement, Object>> actionOutputs = f.getActionOutputs();
        ArrayList<Pair<ConditionElement, Object>> conditionOutputs = f.getConditionOutputs();
        ArrayList<Pair<String, Throwable>> exceptions = new ArrayList<>();
        // Errors recorded on the context become unlabeled entries; any one of them ends the run
        // regardless of the step outputs.
        for (Throwable tt : f.getErrors())
        {
            exceptions.add(new Pair<String, Throwable>("", tt));
        }
        // Fresh lists are installed before any new step starts, so outputs of the next round never
        // mix with those being read here.
        f.setActionOutputs(new ArrayList<Pair<ActionElement, Object>>());
        f.setConditionOutputs(new ArrayList<Pair<ConditionElement, Object>>());
        f.setErrors(new ArrayList<Throwable>());
        int nextSteps = 0;
        for (Pair<ActionElement, Object> actionElementPair : actionOutputs)
        {
            ActionElement actionElement = actionElementPair.getFirst();
            if (actionElementPair.getSecond() instanceof Throwable)
            {
                // A failed step with no exception connections is unhandled and recorded; with
                // exception connections, its targets count as next steps.
                int nextNodes = actionElement.getConnectionsOfType(ConnectionType.EXCEPTION).size();
                nextSteps += nextNodes;
                if (nextNodes == 0)
                {
                    exceptions.add(new Pair<String, Throwable>(
                            "Action " + actionElementPair.getFirst().getLabel(), (Throwable) actionElementPair.getSecond()));
                }
            }
            else
            {
                nextSteps += actionElement.getConnectionsOfType(ConnectionType.NORMAL).size();
            }
        }
        for (Pair<ConditionElement, Object> conditionElementPair : conditionOutputs)
        {
            ConditionElement conditionElement = conditionElementPair.getFirst();
            if (conditionElementPair.getSecond() instanceof Throwable)
            {
                int nextNodes = conditionElement.getConnectionsOfType(ConnectionType.EXCEPTION).size();
                nextSteps += nextNodes;
                if (nextNodes == 0)
                {
                    exceptions.add(new Pair<String, Throwable>(
                            "Condition " + conditionElementPair.getFirst().getLabel(),
                            (Throwable) conditionElementPair.getSecond()));
                }
            }
            else if (conditionElementPair.getSecond() instanceof Boolean)
            {
                // Worked example: action A succeeded with two normal connections, condition C was
                // false with one false connection, and action B failed with no exception
                // connection. nextSteps is 3, but B's error is recorded, so the run still ends.
                nextSteps +=
                        Boolean.TRUE.equals(conditionElementPair.getSecond()) ?
                                conditionElement.getConnectionsOfType(ConnectionType.TRUE).size() :
                                conditionElement.getConnectionsOfType(ConnectionType.FALSE).size();
            }
        }
        f.setStepIndex(nextSteps);

        // The run ends when any unhandled error exists or no targets follow; otherwise it
        // continues below.
        if (!exceptions.isEmpty() || nextSteps == 0)
        {
            lastExecutionEndTime = System.currentTimeMillis();
            elapsedEndTime = SystemClock.elapsedRealtime();
            ActionManagerService service = executionContext.getActionManager();
            service.onFlowChanged(this, false);
            service.getFlowStatistics().recordExecution(this);
            service.getFlowStatistics().recordExecutionTime(this, f.getElapsedTime());
            ArrayList<FlowListener> workList = new ArrayList<>(flowExecutionListeners);
            for (FlowListener listener : workList)
            {
                listener.onFlowStopped(this, f, executionContext, false);
            }
            if (!exceptions.isEmpty())
            {
                if (logger.isLoggable(Level.WARNING))
                {
                    logger.log(Level.WARNING, LogFormatter.format(this) + " Flow ends execution due to errors");
                }
                StringBuilder messages = new StringBuilder(256);
                StringBuilder actionLabels = new StringBuilder(256);
                // Stays true only while every error is an ActionError; a notification is shown
                // only when some error is of another type and the flow is not silent.
                boolean onlyActionOrConditionErrors = true;
                for (Pair<String, Throwable> exception : exceptions)
                {
                    final Throwable e = Preconditions.requireNonNull(exception.getSecond());
                    if (e.getMessage() != null)
                    {
                        messages.append(e.getMessage());
                        messages.append('\n');
                    }
                    else
                    {
                        messages.append(e.getClass().getSimpleName());
                        messages.append('\n');
                    }
                    String actionLabel = exception.getFirst();
                    // Context errors have an empty label and so add nothing to the "Last executed"
                    // list, though their messages are still included.
                    if (!"".equals(actionLabel))
                    {
                        if (actionLabels.length() > 0)
                        {
                            actionLabels.append(", ");
                        }
                        actionLabels.append(actionLabel);
                    }
                    if (logger.isLoggable(Level.WARNING))
                    {
                        logger.log(Level.WARNING, LogFormatter.format(this) + " Error:", e);
                    }
                    if (!(e instanceof ActionError))
                    {
                        onlyActionOrConditionErrors = false;
                    }
                }
                messages.append("\nLast executed: ");
                messages.append(actionLabels);
                if (!onlyActionOrConditionErrors && !silent)
                {
                    // A single error that is a FlowError, or directly caused by one, is shown
                    // through showErrorNotification with that error; any other case uses the plain
                    // notification.
                    if (exceptions.size() == 1 && findFlowError(exceptions) != null)
                    {
                        final FlowError exception =
                                Preconditions.requireNonNull(findFlowError(exceptions));
                        service.showErrorNotification(
                                service.getString(R.string.flow_ended_with_an_error_title, name),
                                service.getResources().getString(R.string.flow_ended_with_an_error_message,
                                        messages.toString()), this, R.drawable.ic_stat_warn,
                                -1, exception);
                    }
                    else
                    {
                        service.showNotification(
                                service.getString(R.string.flow_ended_with_an_error_title, name),
                                service.getResources().getString(R.string.flow_ended_with_an_error_message,
                                        messages.toString()), this, -1);
                    }
                }
            }
            if (!quiet)
            {
                if (logger.isLoggable(Level.INFO))
                {
                    logger.log(Level.INFO, LogFormatter.format(this) + " Flow ended.");
                }
            }
            if (!silent)
            {
                if (!keepAwake)
                {
                    service.updateNotification(true, false, ActionManagerService.UpdateReason.NOTIFICATION);
                    service.refreshWidgets(true);
                }
                service.updateViews(true, false);
            }
            // Listeners have already been told of the stop, so they still see this context in
            // runningExecutions; the release here matches the acquire in startExecution.
            runningExecutions.remove(f);
            executionContext.release();
            f.dispose();
        }
        else
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.log(Level.INFO, LogFormatter.format(this) + " Flow continues executing with the next step.");
            }
            // Each output starts its own targets with its own executeSteps call. Failed steps
            // share the context's ERROR_MESSAGE and EXCEPTION_STACKTRACE variables, set just
            // before their exception targets start, so with two failures the later one's values
            // are what remain.
            for (Pair<ActionElement, Object> actionElementPair : actionOutputs)
            {
                ActionElement actionElement = actionElementPair.getFirst();
                if (actionElementPair.getSecond() instanceof Throwable)
                {
                    f.getVariables().set(Variables.ERROR_MESSAGE,
                            ((Throwable) actionElementPair.getSecond()).getMessage());
                    f.getVariables().set(Variables.EXCEPTION_STACKTRACE,
                            ThrowableUtil.getStackTrace((Throwable) actionElementPair.getSecond()));
                    executeSteps(f, executionContext, actionElement.getConnectionsOfType(ConnectionType.EXCEPTION));
                }
                else
                {
                    executeSteps(f, executionContext, actionElement.getConnectionsOfType(ConnectionType.NORMAL));
                }
            }
            for (Pair<ConditionElement, Object> conditionElementPair : conditionOutputs)
            {
                ConditionElement conditionElement = conditionElementPair.getFirst();
                if (conditionElementPair.getSecond() instanceof Throwable)
                {
                    f.getVariables().set(Variables.ERROR_MESSAGE,
                            ((Throwable) conditionElementPair.getSecond()).getMessage());
                    f.getVariables().set(Variables.EXCEPTION_STACKTRACE,
                            ThrowableUtil.getStackTrace((Throwable) conditionElementPair.getSecond()));
                    executeSteps(f, executionContext, conditionElement.getConnectionsOfType(ConnectionType.EXCEPTION));
                }
                else if (conditionElementPair.getSecond() instanceof Boolean)
                {
                    if (Boolean.TRUE.equals(conditionElementPair.getSecond()))
                    {
                        executeSteps(f, executionContext, conditionElement.getConnectionsOfType(ConnectionType.TRUE));
                    }
                    else
                    {
                        executeSteps(f, executionContext, conditionElement.getConnectionsOfType(ConnectionType.FALSE));
                    }
                }
            }
        }
    }

    /**
     * Only the first entry is examined: it is returned if it is a FlowError, or its direct cause
     * if that is one; deeper causes are not searched.
     */
    private FlowError findFlowError(ArrayList<Pair<String, Throwable>> exceptions)
    {
        if (exceptions.size() > 0)
        {
            Pair<String, Throwable> pair = exceptions.get(0);
            if (pair.getSecond() instanceof FlowError)
            {
                return (FlowError) pair.getSecond();
            }
            if (pair.getSecond() != null)
            {
                if (pair.getSecond().getCause() instanceof FlowError)
                {
                    return (FlowError) pair.getSecond().getCause();
                }
            }
        }
        return null;
    }

    /**
     * Maintains a 60 second sliding window: drops timestamps older than 60000 ms from the front,
     * stopping at the first newer one, then adds now. Only the call that makes the count reach the
     * limit disables the flow, wakes the screen and notifies. Example with limit 3: two entries
     * plus one gives 3 and returns true with the notification; the next call in the window gives 4
     * and returns true silently. With limit 0, the size goes from 0 to 1 without reaching the
     * crossing branch, but 1 > 0 still returns true.
     */
    public boolean checkEmergencyStop(ActionManagerService s)
    {
        synchronized (executionTimestamps)
        {
            long now = System.currentTimeMillis();
            Iterator<Long> iterator = executionTimestamps.iterator();
            while (iterator.hasNext())
            {
                long current = iterator.next();
                if (current < now - (60 * 1000))
                {
                    iterator.remove();
                }
                else
                {
                    break;
                }
            }
            int oldSize = executionTimestamps.size();
            executionTimestamps.add(now);
            int newSize = executionTimestamps.size();
            int emergencyStopCount = this.emergencyStopCount != null ? this.emergencyStopCount : s.getDefaultEmergencyStopCount();
            if (oldSize < emergencyStopCount && newSize >= emergencyStopCount)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.log(Level.FINE,
                            LogFormatter.format(this) + " Execution timestamps = " + executionTimestamps);
                }
                if (logger.isLoggable(Level.WARNING))
                {
                    logger.log(Level.WARNING,
                            LogFormatter.format(this) + " Emergency stop count reached, disabling flow and current flow execution");
                }
                s.setFlowEnabled(this, false);
                PowerManager powerManager = (PowerManager) s.getSystemService(Context.POWER_SERVICE);

                // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on so the
                // notification is seen; the tracker is given 5000 ms.
                String wakeLockName = "AM:" + LogFormatter.format(this) + " IOE";
                WakeLockTracker wakeLockTracker = new WakeLockTracker(s,
                        powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                wakeLockName), wakeLockName);
                wakeLockTracker.acquire(5000L);
                s.showNotification(s.getString(R.string.emergency_stop_title),
                        s.getString(R.string.emergency_stop_message, name),
                        this, -1);
                return true;
            }

            return newSize > emergencyStopCount;
        }
    }

    /**
     * Writes the flow settings, then all nodes, then all connections. Ids come from list position:
     * for nodes [trigger, action, note] they are t1, t2, t3, and a connection from trigger to
     * action is written from t1 to t2. Description is left out when empty, group when null, and
     * execution times when exporting.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean forExport)
            throws IOException
    {
        serializer.startTag("", "name").text(name).endTag("", "name");
        if (!"".equals(description))
        {
            serializer.startTag("", "description").text(description).endTag("", "description");
        }
        if (group != null)
        {
            serializer.startTag("", "group").text(group).endTag("", "group");
        }
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        if (!forExport)
        {
            serializer.startTag("", "lastExecutionStartTime").text(String.valueOf(lastExecutionStartTime))
                    .endTag("", "lastExecutionStartTime");
            serializer.startTag("", "lastExecutionEndTime").text(String.valueOf(lastExecutionEndTime))
                    .endTag("", "lastExecutionEndTime");
        }
        serializer.startTag("", "executionPolicy").text(executionPolicy.getMode().name()).endTag("", "executionPolicy");
        if (emergencyStopCount != null)
        {
            serializer.startTag("", "emergencyStopCount").text(String.valueOf(emergencyStopCount))
                    .endTag("", "emergencyStopCount");
        }
        int i = 1;
        // Keyed by object identity, so two nodes that compare equal still get separate ids.
        IdentityHashMap<FlowItem, String> map = new IdentityHashMap<>();
        for (FlowItem flowItem : containers)
        {
            String id = "t" + i;
            i++;
            map.put(flowItem, id);
            // Positions are stored as bounds centers, which readXml passes back to setCenter; only
            // notes also store width and height.
            if (flowItem instanceof TriggerGroupNode)
            {
                TriggerGroupNode t = (TriggerGroupNode) flowItem;
                serializer.startTag("", "triggercontainer");
                serializer.attribute("", "id", id);
                serializer.attribute("", "x", String.valueOf(t.getBounds().centerX()));
                serializer.attribute("", "y", String.valueOf(t.getBounds().centerY()));
                for (Trigger2 trigger : t.getTriggers())
                {
                    serializer.startTag("", "trigger").text(trigger.getName()).endTag("", "trigger");
                }
                serializer.endTag("", "triggercontainer");
            }
            else if (flowItem instanceof ConditionElement)
            {
                ConditionElement ce = (ConditionElement) flowItem;
                serializer.startTag("", "conditioncontainer");
                serializer.attribute("", "id", id);
                serializer.attribute("", "x", String.valueOf(ce.getBounds().centerX()));
                serializer.attribute("", "y", String.valueOf(ce.getBounds().centerY()));
                serializer.text(ce.getCondition().getName());
                serializer.endTag("", "conditioncontainer");
            }
            else if (flowItem instanceof ActionElement)
            {
                ActionElement ae = (ActionElement) flowItem;
                serializer.startTag("", "actioncontainer");
                serializer.attribute("", "id", id);
                serializer.attribute("", "x", String.valueOf(ae.getBounds().centerX()));
                serializer.attribute("", "y", String.valueOf(ae.getBounds().centerY()));
                serializer.text(ae.getAction().getName());
                serializer.endTag("", "actioncontainer");
            }
            else if (flowItem instanceof LabelNode)
            {
                LabelNode ln = (LabelNode) flowItem;
                serializer.startTag("", "notecontainer");
                serializer.attribute("", "id", id);
                serializer.attribute("", "x", String.valueOf(ln.getBounds().centerX()));
                serializer.attribute("", "y", String.valueOf(ln.getBounds().centerY()));
                serializer.attribute("", "w", String.valueOf(ln.getBounds().width()));
                serializer.attribute("", "h", String.valueOf(ln.getBounds().height()));
                serializer.text(ln.getLabel());
                serializer.endTag("", "notecontainer");
            }
        }
        // A second pass, so every node already has an id; a connection whose target is not in
        // containers gets no id and is skipped.
        for (FlowItem flowItem : containers)
        {
            String sourceId = map.get(flowItem);
            for (FlowConnection connection : flowItem.getConnections())
            {
                String targetId = map.get(connection.getTarget());
                if (targetId != null)
                {
                    serializer.startTag("", "connection");
                    serializer.attribute("", "from", sourceId);
                    serializer.attribute("", "to", targetId);
                    serializer.attribute("", "type", connection.getType().name());
                    serializer.attribute("", "sourcePosition", connection.getSourceSide().name());
                    serializer.attribute("", "targetPosition", connection.getTargetSide().name());
                    serializer.endTag("", "connection");
                }
            }
        }
    }

    /**
     * Rebuilds the node graph from the children of a flow element. Attributes are read at each
     * start tag into locals and used at the matching end tag, once the text is known. Only the
     * nodes are reset first; settings absent from the XML keep their current values. Parsing
     * returns when the flow element closes, or stops at the end of the document.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException
    {
        triggerContainer = new TriggerGroupNode(this);
        containers.clear();
        containers.add(triggerContainer);
        Stack<String> currentPath = new Stack<>();
        // The stack begins with flow so that child paths match the path arrays, which all start
        // with flow.
        currentPath.push("flow");
        StringBuilder currentContent = new StringBuilder(100);

        float x = 0f;
        float y = 0f;
        float w = 0f;
        float h = 0f;
        String id = null;
        String from = null;
        Side sourcePosition = null;
        Side targetPosition = null;
        String to = null;
        ConnectionType type = null;
        HashMap<String, FlowItem> map = new HashMap<>();
        int eventType;
        do
        {
            eventType = parser.next();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                {
                    currentPath.push(parser.getName());
                    // The text buffer is cleared at every start tag, so an element's text is
                    // collected fresh for its own end tag.
                    currentContent.setLength(0);

                    if (XmlPathMatcher.matches(TRIGGER_CONTAINER_PATH, currentPath))
                    {
                        // Float.parseFloat throws a NullPointerException when the attribute is
                        // missing, which aborts the whole read.
                        x = Float.parseFloat(parser.getAttributeValue("", "x"));
                        y = Float.parseFloat(parser.getAttributeValue("", "y"));
                        id = parser.getAttributeValue("", "id");
                    }
                    else if (XmlPathMatcher.matches(CONDITION_CONTAINER_PATH, currentPath))
                    {
                        x = Float.parseFloat(parser.getAttributeValue("", "x"));
                        y = Float.parseFloat(parser.getAttributeValue("", "y"));
                        id = parser.getAttributeValue("", "id");
                    }
                    else if (XmlPathMatcher.matches(ACTION_CONTAINER_PATH, currentPath))
                    {
                        x = Float.parseFloat(parser.getAttributeValue("", "x"));
                        y = Float.parseFloat(parser.getAttributeValue("", "y"));
                        id = parser.getAttributeValue("", "id");
                    }
                    else if (XmlPathMatcher.matches(NOTE_CONTAINER_PATH, currentPath))
                    {
                        x = Float.parseFloat(parser.getAttributeValue("", "x"));
                        y = Float.parseFloat(parser.getAttributeValue("", "y"));
                        // A note without size attributes gets width 140 and height 105.
                        w = Float.parseFloat(Preconditions.firstNonNull(parser.getAttributeValue("", "w"), "140"));
                        h = Float.parseFloat(Preconditions.firstNonNull(parser.getAttributeValue("", "h"), "105"));
                        id = parser.getAttributeValue("", "id");
                    }
                    else if (XmlPathMatcher.matches(CONNECTION_PATH, currentPath))
                    {
                        from = parser.getAttributeValue("", "from");
                        to = parser.getAttributeValue("", "to");
                        // Enum valueOf throws on an unknown or missing name, so a connection with
                        // a bad type or side aborts the read.
                        type = ConnectionType.valueOf(parser.getAttributeValue("", "type"));
                        sourcePosition = Side.valueOf(parser.getAttributeValue("", "sourcePosition"));
                        targetPosition = Side.valueOf(parser.getAttributeValue("", "targetPosition"));
                    }

                    break;
                }
                case XmlPullParser.TEXT:
                {
                    currentContent.append(parser.getText());
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    if (XmlPathMatcher.matches(NAME_PATH, currentPath))
                    {
                        name = currentContent.toString();
                    }
                    else if (XmlPathMatcher.matches(DESCRIPTION_PATH, currentPath))
                    {
                        description = currentContent.toString();
                    }
                    else if (XmlPathMatcher.matches(GROUP_PATH, currentPath))
                    {
                        group = currentContent.toString();
                    }
                    else if (XmlPathMatcher.matches(ENABLED_PATH, currentPath))
                    {
                        enabled = Boolean.parseBoolean(currentContent.toString());
                    }
                    else if (XmlPathMatcher.matches(LAST_EXECUTION_START_PATH, currentPath))
                    {
                        lastExecutionStartTime = Long.parseLong(currentContent.toString());
                        lastExecutionEndTime = lastExecutionStartTime;
                    }
                    else if (XmlPathMatcher.matches(TRIGGER_CONTAINER_PATH, currentPath))
                    {
                        // The trigger node's own end tag comes after its trigger children, which
                        // have already been added by then.
                        triggerContainer.setCenter(x, y);
                        map.put(id, triggerContainer);
                        x = 0;
                        y = 0;
                        id = null;
                    }
                    else if (XmlPathMatcher.matches(EXECUTION_POLICY_PATH, currentPath))
                    {
                        // Uses the regular setter, so reading may record an undo step and notify
                        // the service like a user edit.
                        setExecutionPolicy(ExecutionPolicy.ExecutionMode.valueOf(currentContent.toString()));
                    }
                    else if (XmlPathMatcher.matches(EMERGENCY_STOP_COUNT_PATH, currentPath))
                    {
                        // parseIntOrDefault is given 60 as the fallback for text that does not
                        // parse.
                        setEmergencyStopCount(
                                EditTextValidator.parseIntOrDefault(currentContent.toString(), 60));
                    }
                    else if (XmlPathMatcher.matches(TRIGGER_PATH, currentPath))
                    {
                        String name = currentContent.toString();
                        // During an import, names renamed by the import are mapped to their new
                        // names first. A trigger that cannot be found is skipped without a node;
                        // the warning is only logged outside an import.
                        if (importState.isImporting())
                        {
                            if (importState.getResult().getRenamedTriggers().containsKey(name))
                            {
                                name = importState.getResult().getRenamedTriggers().get(name);
                            }
                        }
                        Trigger2 trigger = actionManager.getTrigger(name);
                        if (trigger != null)
                        {
                            triggerContainer.addTrigger(trigger);
                        }
                        else
                        {
                            if (!importState.isImporting())
                            {
                                if (logger.isLoggable(Level.WARNING))
                                {
                                    logger.log(Level.WARNING,
                                            "Trigger named '" + currentContent + "' could not be found.");
                                }
                            }
                        }
                    }
                    else if (XmlPathMatcher.matches(CONDITION_CONTAINER_PATH, currentPath))
                    {
                        String name = currentContent.toString();
                        if (importState.isImporting())
                        {
                            if (importState.getResult().getRenamedConditions().containsKey(name))
                            {
                                name = importState.getResult().getRenamedConditions().get(name);
                            }
                        }
                        Condition2 condition = actionManager.getCondition(name);
                        if (condition == null)
                        {
                            // A missing condition is replaced by the do-nothing condition, so the
                            // node and its connections survive the read.
                            condition = actionManager.getDoNothingCondition();
                            if (!importState.isImporting())
                            {
                                if (logger.isLoggable(Level.WARNING))
                                {
                                    logger.log(Level.WARNING,
                                            "Condition named '" + currentContent + "' could not be found.");
                                }
                            }
                        }

                        ConditionElement ce = new ConditionElement(this, condition);
                        ce.setCenter(x, y);
                        map.put(id, ce);
                        containers.add(ce);
                        x = 0;
                        y = 0;
                        id = null;
                    }
                    else if (XmlPathMatcher.matches(ACTION_CONTAINER_PATH, currentPath))
                    {
                        String name = currentContent.toString();
                        if (importState.isImporting())
                        {
                            if (importState.getResult().getRenamedActions().containsKey(name))
                            {
                                name = importState.getResult().getRenamedActions().get(name);
                            }
                        }
                        ActionConfig action = actionManager.getAction(name);
                        if (action == null)
                        {
                            // A missing action is replaced by the do-nothing action, keeping the
                            // node and its connections.
                            action = actionManager.getDoNothingAction();
                            if (!importState.isImporting())
                            {
                                if (logger.isLoggable(Level.WARNING))
                                {
                                    logger.log(Level.WARNING,
                                            "Action named '" + currentContent + "' could not be found.");
                                }
                            }
                        }

                        ActionElement ae = new ActionElement(this, action);
                        ae.setCenter(x, y);
                        map.put(id, ae);
                        containers.add(ae);
                        x = 0;
                        y = 0;
                        id = null;
                    }
                    else if (XmlPathMatcher.matches(NOTE_CONTAINER_PATH, currentPath))
                    {
                        String name = currentContent.toString();
                        LabelNode ln = new LabelNode(this, name);
                        ln.resize(w, h);
                        ln.setCenter(x, y);
                        map.put(id, ln);
                        containers.add(ln);
                        x = 0;
                        y = 0;
                        id = null;
                        w = 0;
                        h = 0;
                    }
                    else if (XmlPathMatcher.matches(CONNECTION_PATH, currentPath))
                    {
                        // Only ids of nodes whose end tag has already been read are in map, so a
                        // connection that refers to a later or unknown id is dropped with a
                        // warning.
                        FlowItem f1 = map.get(from);
                        FlowItem f2 = map.get(to);
                        if (f1 == null)
                        {
                            if (logger.isLoggable(Level.WARNING))
                            {
                                logger.log(Level.WARNING, "Connection source '" + from + "' does not exist.");
                            }
                        }
                        else if (f2 == null)
                        {
                            if (logger.isLoggable(Level.WARNING))
                            {
                                logger.log(Level.WARNING, "Connection target '" + to + "' does not exist.");
                            }
                        }
                        else
                        {
                            FlowConnection candidate = new FlowConnection(f2, type, sourcePosition, targetPosition);
                            // The target is already in containers, so addConnection only attaches
                            // the connection, clears the cache and notifies.
                            addConnection(f1, candidate);
                        }
                        from = null;
                        sourcePosition = null;
                        targetPosition = null;
                        type = null;
                        to = null;
                    }
                    // Popping the flow element itself empties the stack and ends the read before
                    // the next event is pulled.
                    currentPath.pop();
                    if (currentPath.isEmpty())
                    {
                        return;
                    }
                    break;
                }
            }

        }
        while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * The new trigger is added only when the old one was found and removed; the result reports
     * whether that happened.
     */
    public boolean replaceTrigger(Trigger2 oldTrigger, Trigger2 trigger)
    {
        boolean found = triggerContainer.removeTrigger(oldTrigger);
        if (found)
        {
            triggerContainer.addTrigger(trigger);
        }
        return found;
    }

    public boolean removeTrigger(Trigger2 trigger)
    {
        return triggerContainer.removeTrigger(trigger);
    }

    /**
     * Matches by identity, so only elements holding this exact condition object are returned.
     */
    public HashSet<ConditionElement> getConditionElements(Condition2 condition2)
    {
        HashSet<ConditionElement> foundConditionElements = new HashSet<>();
        for (FlowItem f : containers)
        {
            if (f instanceof ConditionElement)
            {
                ConditionElement ce = (ConditionElement) f;
                if (ce.getCondition() == condition2)
                {
                    foundConditionElements.add(ce);
                }
            }
        }
        return foundConditionElements;
    }

    public int countConditionElements(Condition2 condition2)
    {
        int count = 0;
        for (FlowItem f : containers)
        {
            if (f instanceof ConditionElement)
            {
                ConditionElement ce = (ConditionElement) f;
                if (ce.getCondition() == condition2)
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Swaps the condition of every element holding the exact old object and reports whether any
     * was found; no undo step is recorded.
     */
    public boolean replaceCondition(Condition2 oldCondition2, Condition2 condition2)
    {
        boolean found = false;
        for (FlowItem f : containers)
        {
            if (f instanceof ConditionElement)
            {
                ConditionElement ce = (ConditionElement) f;
                if (ce.getCondition() == oldCondition2)
                {
                    ce.setCondition(condition2);
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Counts direct uses of action a by identity plus uses reached through plugin actions and
     * plugin triggers. Each top-level element gets a fresh visited set, so the same plugin in two
     * elements is counted twice: two elements holding plugin P that references a once give 2.
     */
    public int countActionUsages(ActionManagerService s, ActionConfig a)
    {
        int count = 0;
        for (FlowItem f : containers)
        {
            if (f instanceof ActionElement)
            {
                ActionElement ae = (ActionElement) f;
                if (ae.getAction() == a)
                {
                    count++;
                }
                if (ae.getAction() instanceof ActionPlugin)
                {
                    count += countNestedActionUsages(s, new HashSet<ActionPlugin>(), (ActionPlugin) ae.getAction(), a);
                }
            }
            else if (f instanceof TriggerGroupNode)
            {
                for (Trigger2 trigger : ((TriggerGroupNode) f).getTriggers())
                {
                    if (trigger instanceof ActionPlugin)
                    {
                        count += countNestedActionUsages(s, new HashSet<ActionPlugin>(), (ActionPlugin) trigger, a);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Walks the actions a plugin references, counting identical matches and descending into nested
     * plugins. The visited set stops cycles: with P referencing a and Q, and Q referencing a and
     * P, the count is 2 because the second visit to P returns 0.
     */
    public static int countNestedActionUsages(ActionManagerService actionManager, HashSet<ActionPlugin> noLoop, ActionPlugin container, ActionConfig a)
    {
        if (noLoop.contains(container))
        {
            return 0;
        }
        noLoop.add(container);
        int count = 0;
        for (ActionConfig aa : container.getReferencedActions(actionManager))
        {
            if (aa == a)
            {
                count++;
            }
            if (aa instanceof ActionPlugin)
            {
                count += countNestedActionUsages(actionManager, noLoop, (ActionPlugin) aa, a);
            }
        }
        return count;
    }

    /**
     * Returns elements holding the action directly, or holding a plugin action whose
     * referencesAction reports true for it.
     */
    public HashSet<ActionElement> getActionElements(ActionConfig actionConfig)
    {
        HashSet<ActionElement> foundActionElements = new HashSet<>();
        for (FlowItem f : containers)
        {
            if (f instanceof ActionElement)
            {
                ActionElement ae = (ActionElement) f;
                if (ae.getAction() == actionConfig)
                {
                    foundActionElements.add(ae);
                }
                else if (ae.getAction() instanceof ActionPlugin)
                {
                    ActionPlugin container = (ActionPlugin) ae.getAction();
                    if (container.referencesAction(actionConfig))
                    {
                        foundActionElements.add(ae);
                    }
                }
            }
        }
        return foundActionElements;
    }

    /**
     * Swaps the action of every element holding the exact old object and reports whether any was
     * found; no undo step is recorded.
     */
    public boolean replaceAction(ActionConfig oldActionConfig, ActionConfig actionConfig)
    {
        boolean found = false;
        for (FlowItem f : containers)
        {
            if (f instanceof ActionElement)
            {
                ActionElement ae = (ActionElement) f;
                if (ae.getAction() == oldActionConfig)
                {
                    ae.setAction(actionConfig);
                    found = true;
                }
            }
        }
        return found;
    }

    public long getLastExecutionStartTime()
    {
        return lastExecutionStartTime;
    }

    /**
     * Orders flows by name ignoring case, as compareToIgnoreCase does.
     */
    public static class NameComparator implements Comparator<Flow>
    {

        @Override
        public int compare(Flow o1, Flow o2)
        {
            return compareNames(o1, o2);
        }

        public int compareNames(Flow o1, Flow o2)
        {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Lists condition names, skipping do-nothing conditions. The limit is checked after each
     * element, so the text may exceed maxLength. Example with maxLength 5 and conditions Wifi then
     * Battery: "Wifi, " has length 6, the loop stops, and the trailing separator is cut to give
     * "Wifi".
     */
    public String describeConditions(int maxLength)
    {
        StringBuilder describedConditions = new StringBuilder(50);
        for (FlowItem containerElement : containers)
        {
            if (!(containerElement instanceof ConditionElement))
            {
                continue;
            }

            ConditionElement conditionElement = (ConditionElement) containerElement;
            if (!(conditionElement.getCondition() instanceof DoNothingCondition))
            {
                describedConditions.append(conditionElement.getCondition().getName());
                describedConditions.append(", ");
            }
            if (describedConditions.length() >= maxLength)
            {
                break;
            }
        }
        if (describedConditions.length() > 0)
        {
            // Every appended name ends with ", ", so removing the last two characters leaves just
            // the separators between names.
            describedConditions.delete(describedConditions.length() - 2, describedConditions.length());
            return describedConditions.toString();
        }
        return "";
    }

    /**
     * Collects the distinct condition objects in use; several elements with the same condition add
     * one entry.
     */
    public HashSet<Condition2> getConditionContainers()
    {
        HashSet<Condition2> conditions = new HashSet<>();
        for (FlowItem conditionElement : containers)
        {
            if (!(conditionElement instanceof ConditionElement))
            {
                continue;
            }
            conditions.add(((ConditionElement) conditionElement).getCondition());
        }
        return conditions;
    }

    /**
     * Collects the distinct action objects in use; getRequiredPermissions merges these with
     * triggers and conditions.
     */
    public HashSet<ActionConfig> getActionContainers()
    {
        HashSet<ActionConfig> actions = new HashSet<>();
        for (FlowItem conditionElement : containers)
        {
            if (!(conditionElement instanceof ActionElement))
            {
                continue;
            }
            actions.add(((ActionElement) conditionElement).getAction());
        }
        return actions;
    }

    /**
     * Same as describeConditions for actions, skipping do-nothing actions; the result may exceed
     * maxLength for the same reason.
     */
    public String describeActions(int maxLength)
    {
        StringBuilder describedActions = new StringBuilder(200);
        for (FlowItem containerElement : containers)
        {
            if (!(containerElement instanceof ActionElement))
            {
                continue;
            }

            ActionElement actionElement = (ActionElement) containerElement;
            if (!(actionElement.getAction() instanceof DoNothingAction))
            {
                describedActions.append(actionElement.getAction().getName());
                describedActions.append(", ");
            }
            if (describedActions.length() >= maxLength)
            {
                break;
            }
        }
        if (describedActions.length() > 0)
        {
            describedActions.delete(describedActions.length() - 2, describedActions.length());
            return describedActions.toString();
        }
        return "";
    }

    /**
     * True while any run is active, or when the last run ended within withinTime. Example: with
     * withinTime 10000, an end at elapsed 50000 and now at 55000, 50000 > 45000 gives true. A flow
     * that has never ended has 0 stored and gives false unless withinTime exceeds the elapsed
     * clock.
     */
    public boolean hasRecentActivity(long withinTime)
    {
        if (runningExecutions.size() > 0)
        {
            return true;
        }
        return elapsedEndTime > SystemClock.elapsedRealtime() - withinTime;
    }
    
    /**
     * Checks name, then description, then each node's accepts, stopping at the first match.
     */
    public boolean matchesSearch(StringMatcher searchTerm)
    {
        if (searchTerm.matches(name))
        {
            return true;
        }
        if (searchTerm.matches(description))
        {
            return true;
        }

        for (FlowItem item : containers)
        {
            if (item.accepts(searchTerm))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cached result until an edit clears it, otherwise merges the requirements of all
     * triggers, distinct conditions and distinct actions and caches them.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent)
    {
        if (cachedRequiredPermissions != null)
        {
            return cachedRequiredPermissions;
        }

        HashSet<LayoutProvider> objects = new HashSet<>();
        objects.addAll(getTriggerContainer().getTriggers());
        objects.addAll(getConditionContainers());
        objects.addAll(getActionContainers());

        cachedRequiredPermissions = PermissionUtils.mergePermissionRequirements(objects);
        return cachedRequiredPermissions;
    }
}
