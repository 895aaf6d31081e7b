/*
 * Receives notice of flow events. Definition events (created, changed, deleted) carry the
 * execution context and the variables. Run events carry the FlowContext of that run: start, stop,
 * each action executed or failed, and each condition evaluated or failed. Action and condition
 * events also pass the connection involved. Failure events include the throwable.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;

public interface FlowListener {

    void onFlowCreated(Flow flow, ExecutionContext executionContext, Variables variables);

    void onFlowChanged(Flow flow, ExecutionContext executionContext, Variables variables);

    void onFlowDeleted(Flow flow, ExecutionContext executionContext, Variables variables);

    void onFlowStarted(Flow flow, FlowContext context, ExecutionContext executionContext);

    void onFlowStopped(Flow flow, FlowContext context, ExecutionContext executionContext, boolean stopped);

    void onActionExecuted(Flow flow, FlowContext context, FlowConnection connection, ActionConfig action, ExecutionContext executionContext);

    void onActionFailed(Flow flow, FlowContext context, FlowConnection connection, ActionConfig action, Throwable throwable, ExecutionContext executionContext);

    void onConditionEvaluated(Flow flow, FlowContext context, FlowConnection connection, Condition2 condition, ExecutionContext executionContext);

    void onConditionFailed(Flow flow, FlowContext context, FlowConnection connection, Condition2 condition, boolean result, Throwable throwable, ExecutionContext executionContext);

}
