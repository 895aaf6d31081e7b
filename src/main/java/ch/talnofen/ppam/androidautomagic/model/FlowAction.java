/*
 * Contract for actions applied to a flow; execute and undo take the same five arguments: the flow,
 * its context, a connection, the item execution stopped at, and an execution context.
 */
package ch.talnofen.ppam.androidautomagic.model;

import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

public interface FlowAction {

    boolean isRepeatable();

    void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem stoppedAtFlowItem,
                 ExecutionContext executionContext);

    void undo(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem stoppedAtFlowItem,
              ExecutionContext executionContext);
}
