/*
 * Wraps a Condition2 as one node of a flow graph. The label, filter matching and required
 * permissions all come straight from that condition. setCondition swaps the condition, records an
 * undo step for the swap while an undo manager is active and not busy, and then tells the owning
 * flow that this element changed.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

public class ConditionElement extends FlowElement {

    private Condition2 condition;

    public ConditionElement(Flow flow, Condition2 condition) {
        super(flow);
        // The condition must not be null, since getLabel, accepts and getRequiredPermissions use it without
        // a check.
        Preconditions.requireNotNullParam(condition);
        this.condition = condition;
    }

    public Condition2 getCondition() {
        return condition;
    }

    /**
     * An undo step is recorded only when the new condition is a different object. The flow is told
     * of the change even when the same condition is passed again. Undo and redo both call back
     * into this method, so they take the same path.
     */
    public void setCondition(final Condition2 condition) {
        if (this.condition != condition) {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String title = undoManager.begin("change container condition");
                undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
                    // This is captured when the step is built, before the assignment below, so it
                    // holds the old condition. Undo restores that condition and redo reapplies the
                    // new one.
                    private Condition2 previousCondition = ConditionElement.this.condition;

                    @Override
                    public void undo() {
                        ConditionElement.this.setCondition(previousCondition);
                    }

                    @Override
                    public void redo() {
                        ConditionElement.this.setCondition(condition);
                    }
                });
                undoManager.end(title);
            }
        }

        // The assignment and the flow notification run whether or not a step was recorded, for
        // example when no undo manager is active.
        this.condition = condition;
        flow.onContainerChanged(this);
    }

    @Override
    public String getLabel() {
        return condition.getName();
    }

    @Override
    public boolean accepts(StringMatcher matcher) {
        return condition.matches(matcher);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return condition.getRequiredPermissions(parent);
    }

}
