package ch.talnofen.ppam.androidautomagic.model.flow;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides what happens when a flow is triggered again while an execution of it is still running;
 * getMode tells which of the four rules applies.
 */
public abstract class ExecutionPolicy {

  private static final Logger logger = Logger.getLogger(ExecutionPolicy.class.getName());

  public enum ExecutionMode {
    PARALLEL, SKIP, QUEUE, STOP
  }

  public abstract ExecutionMode getMode();

  /**
   * The two boolean flags are passed on to Flow.startExecution unchanged, either now or later for
   * a postponed execution.
   */
  public abstract void execute(ExecutionContext executionContext, boolean skipConflictChecks, boolean skipConditionChecks, Variables options);

  public abstract void resume();

  /**
   * Number of executions held back waiting for the running one to finish; zero for policies that
   * never hold any.
   */
  public abstract int getPendingCount();

  // ----------------------------------------------------------------------------------------------------

  private static class PendingExecution {

    Flow flow;
    ExecutionContext execution;
    boolean silent;
    boolean force;
    Variables options;

    private PendingExecution(Flow flow, ExecutionContext execution, boolean silent, boolean force, Variables options) {
      this.flow = flow;
      this.execution = execution;
      this.silent = silent;
      this.force = force;
      this.options = options;
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public static class ParallelPolicy extends ExecutionPolicy {

    private Flow flow;

    public ParallelPolicy(Flow flow) {
      this.flow = flow;
    }

    @Override
    public ExecutionMode getMode() {
      return ExecutionMode.PARALLEL;
    }

    @Override
    public void execute(ExecutionContext executionContext, boolean skipConflictChecks, boolean skipConditionChecks, Variables options) {
      flow.startExecution(executionContext, skipConflictChecks, skipConditionChecks, options);
    }

    @Override
    public void resume() {
      // NOP
    }

    @Override
    public int getPendingCount() {
      return 0;
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public static class SkipPolicy extends ExecutionPolicy {

    private Flow flow;

    public SkipPolicy(Flow flow) {
      this.flow = flow;
    }

    @Override
    public ExecutionMode getMode() {
      return ExecutionMode.SKIP;
    }

    @Override
    public void execute(ExecutionContext executionContext, boolean skipConflictChecks, boolean skipConditionChecks, Variables options) {
      if (flow.getRunningExecutions().isEmpty()) {
        flow.startExecution(executionContext, skipConflictChecks, skipConditionChecks, options);
      } else {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow) + " Execution skipped due to skip-execution policy");
        }
        flow.fireFlowChanged(executionContext, options);
      }
    }

    @Override
    public void resume() {
      // NOP
    }

    @Override
    public int getPendingCount() {
      return 0;
    }
  }

  // ----------------------------------------------------------------------------------------------------

  public static class QueuePolicy extends ExecutionPolicy implements FlowListener {

    private Flow flow;
    private ArrayList<PendingExecution> queue = new ArrayList<PendingExecution>();

    public QueuePolicy(Flow flow) {
      this.flow = flow;
    }

    @Override
    public ExecutionMode getMode() {
      return ExecutionMode.QUEUE;
    }

    @Override
    public void execute(ExecutionContext executionContext, boolean skipConflictChecks, boolean skipConditionChecks, Variables options) {
      if (flow.getRunningExecutions().isEmpty()) {
        flow.startExecution(executionContext, skipConflictChecks, skipConditionChecks, options);
      } else {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow) + " Execution delayed due to queue-execution policy");
        }
        // The order here is skipConflictChecks then skipConditionChecks, matching how silent and
        // force are read back when the start happens.
        queue.add(new PendingExecution(flow, executionContext, skipConflictChecks, skipConditionChecks, options));
        flow.fireFlowCreated(executionContext, options);
        // The listener is added on every postponed request; it is removed only once the queue runs
        // empty after a stop.
        flow.addFlowExecutionListener(this);
      }
    }

    /**
     * Discards everything still waiting, telling the flow about each one so callers see the
     * request end.
     */
    @Override
    public void resume() {
      for (PendingExecution pe : queue) {
        flow.fireFlowDeleted(pe.execution, pe.options);
      }
      queue.clear();
    }

    @Override
    public int getPendingCount() {
      return queue.size();
    }

    @Override
    public void onFlowCreated(Flow flow, ExecutionContext executionContext, Variables options) {
      // NOP
    }

    @Override
    public void onFlowChanged(Flow flow, ExecutionContext executionContext, Variables options) {
      // NOP
    }

    @Override
    public void onFlowDeleted(Flow flow, ExecutionContext executionContext, Variables options) {
      // NOP
    }

    @Override
    public void onFlowStarted(Flow flow, FlowContext flowContext, ExecutionContext executionContext) {
      // NOP
    }

    /**
     * A clear stop throws away all waiting requests, so the listener is detached instead of
     * starting the next one.
     */
    @Override
    public void onFlowStopped(Flow flow, FlowContext flowContext, ExecutionContext executionContext, boolean clear) {
      if (clear) {
        queue.clear();
      }
      if (queue.isEmpty()) {
        flow.removeFlowExecutionListener(this);
      } else {
        // Only the oldest request is started; the rest stay queued until that one stops in turn.
        PendingExecution pe = queue.remove(0);
        flow.startExecution(pe.execution, pe.silent, pe.force, pe.options);
      }
    }

    @Override
    public void onConditionEvaluated(Flow flow, FlowContext flowContext, FlowConnection flowConnection, Condition2 condition, ExecutionContext executionContext) {
      // NOP
    }

    @Override
    public void onConditionFailed(Flow flow, FlowContext flowContext, FlowConnection flowConnection, Condition2 condition, boolean stopFlowExecution, Throwable exception, ExecutionContext executionContext) {
      // NOP
    }

    @Override
    public void onActionExecuted(Flow flow, FlowContext flowContext, FlowConnection flowConnection, ActionConfig actionConfig, ExecutionContext executionContext) {
      // NOP
    }

    @Override
    public void onActionFailed(Flow flow, FlowContext flowContext, FlowConnection flowConnection, ActionConfig actionConfig, Throwable exception, ExecutionContext executionContext) {
      // NOP
    }

  }

  // ----------------------------------------------------------------------------------------------------

  public static class StopPolicy extends ExecutionPolicy implements FlowListener {

    private Flow flow;
    private PendingExecution pending;

    public StopPolicy(Flow flow) {
      this.flow = flow;
    }

    @Override
    public ExecutionMode getMode() {
      return ExecutionMode.STOP;
    }

    @Override
    public void execute(ExecutionContext executionContext, boolean skipConflictChecks, boolean skipConditionChecks, Variables options) {
      ArrayList<FlowContext> runningExecutions = flow.getRunningExecutions();
      if (runningExecutions.isEmpty()) {
        flow.startExecution(executionContext, skipConflictChecks, skipConditionChecks, options);
      } else {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow) + " Stopping execution due to stop-execution policy");
        }
        // A later request replaces an earlier pending one, and the replaced one is never reported
        // as discarded.
        pending = new PendingExecution(flow, executionContext, skipConflictChecks, skipConditionChecks, options);
        flow.fireFlowCreated(executionContext, options);
        flow.addFlowExecutionListener(this);
        // the pending execution starts once the running one reports that it has stopped
        runningExecutions.get(0).setStopped(true);
      }
    }

    /**
     * Reports the waiting request as discarded and forgets it.
     */
    @Override
    public void resume() {
      if (pending != null) {
        flow.fireFlowDeleted(pending.execution, pending.options);
      }
      pending = null;
    }

    @Override
    public int getPendingCount() {
      return pending == null ? 0 : 1;
    }

    @Override
    public void onFlowCreated(Flow flow, ExecutionContext executionContext, Variables options) {
      // NOP
    }

    @Override
    public void onFlowChanged(Flow flow, ExecutionContext executionContext, Variables options) {
      // NOP
    }

    @Override
    public void onFlowDeleted(Flow flow, ExecutionContext executionContext, Variables options) {
      // NOP
    }

    @Override
    public void onFlowStarted(Flow flow, FlowContext flowContext, ExecutionContext executionContext) {
      // NOP
    }

    @Override
    public void onFlowStopped(Flow flow, FlowContext flowContext, ExecutionContext executionContext, boolean clear) {
      if (clear) {
        pending = null;
      }
      PendingExecution pe = pending;
      if (pe == null) {
        flow.removeFlowExecutionListener(this);
      } else {
        // Cleared before starting so a stop during startExecution cannot start the same request
        // twice.
        pending = null;
        flow.startExecution(pe.execution, pe.silent, pe.force, pe.options);
      }
    }

    @Override
    public void onConditionEvaluated(Flow flow, FlowContext flowContext, FlowConnection flowConnection, Condition2 condition, ExecutionContext executionContext) {
      // NOP
    }

    @Override
    public void onConditionFailed(Flow flow, FlowContext flowContext, FlowConnection flowConnection, Condition2 condition, boolean stopFlowExecution, Throwable exception, ExecutionContext executionContext) {
      // NOP
    }

    @Override
    public void onActionExecuted(Flow flow, FlowContext flowContext, FlowConnection flowConnection, ActionConfig actionConfig, ExecutionContext executionContext) {
      // NOP
    }

    @Override
    public void onActionFailed(Flow flow, FlowContext flowContext, FlowConnection flowConnection, ActionConfig actionConfig, Throwable exception, ExecutionContext executionContext) {
      // NOP
    }

  }

}
