/*
 * Wraps an ActionConfig as one node of a flow graph. The label, filter matching and required
 * permissions all come straight from that action. setAction swaps the action, records an undo step
 * for the swap while an undo manager is active and not busy, and then tells the owning flow that
 * this element changed.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

public class ActionElement extends FlowElement {

    private ActionConfig action;

    public ActionElement(Flow flow, ActionConfig action) {
        super(flow);
        // The action must not be null, since getLabel, accepts and getRequiredPermissions use it without a
        // check.
        Preconditions.requireNotNullParam(action);
        this.action = action;
    }

    public ActionConfig getAction() {
        return action;
    }

    /**
     * An undo step is recorded only when the new action is a different object. The flow is told of
     * the change even when the same action is passed again. Undo and redo both call back into this
     * method, so they take the same path.
     */
    public void setAction(final ActionConfig action) {
        if (this.action != action) {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String title = undoManager.begin("change container action");
                undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
                    // This is captured when the step is built, before the assignment below, so it
                    // holds the old action. Undo restores that action and redo reapplies the new
                    // one.
                    private ActionConfig previousAction = ActionElement.this.action;

                    @Override
                    public void undo() {
                        ActionElement.this.setAction(previousAction);
                    }

                    @Override
                    public void redo() {
                        ActionElement.this.setAction(action);
                    }
                });
                undoManager.end(title);
            }
        }

        // The assignment and the flow notification run whether or not a step was recorded, for
        // example when no undo manager is active.
        this.action = action;
        flow.onContainerChanged(this);
    }

    @Override
    public String getLabel() {
        return action.getName();
    }

    @Override
    public boolean accepts(StringMatcher matcher) {
        return action.matchesFilter(matcher);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return action.getRequiredPermissions(parent);
    }

}
