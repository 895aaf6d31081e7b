/*
 * A directed link from one flow item to another. It also stores the link's kind and the side of
 * each item where it attaches. The target is fixed at construction, while the source is set by
 * FlowElement when the connection is added to or removed from an element. Each setter records an
 * undo step while an undo manager is active and not busy, and then assigns the value. A view-state
 * object is created with the connection and points back to it.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

import ch.talnofen.ppam.androidautomagic.FlowEditView;
import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

public class FlowConnection {

    /**
     * The serial is not set by the constructor, so it stays 0 until setSerial is called.
     */
    private long serial;

    private FlowItem source;

    private FlowItem target;

    private ConnectionType type;

    private Side sourceSide;

    private Side targetSide;

    private FlowEditView.ConnectionViewState view;

    /**
     * The source stays null until an element adds this connection. The view state is linked back
     * here so that code holding only the view can reach the connection.
     */
    public FlowConnection(FlowItem target, ConnectionType type, Side sourceSide, Side targetSide) {
        this.target = target;
        this.type = type;
        this.sourceSide = sourceSide;
        this.targetSide = targetSide;
        this.view = new FlowEditView.ConnectionViewState();
        view.connection = this;
    }

    public long getSerial() {
        return serial;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }

    public FlowEditView.ConnectionViewState getView() {
        return view;
    }

    public FlowItem getTarget() {
        return target;
    }

    public FlowItem getSource() {
        return source;
    }

    /**
     * Unlike the element setters, this has no equality check, so it records a step on every call
     * while the manager is active and not busy. Because FlowElement.addConnection and
     * removeConnection call it, each add or remove yields two undo steps.
     */
    public void setSource(final FlowItem source) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String title = undoManager.begin("change source");
            undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
                // This is captured before the assignment below, so undo restores the source as it
                // was before this call.
                private FlowItem previousSource = FlowConnection.this.source;

                @Override
                public void undo() {
                    FlowConnection.this.setSource(previousSource);
                }

                @Override
                public void redo() {
                    FlowConnection.this.setSource(source);
                }
            });
            undoManager.end(title);
        }

        this.source = source;
    }

    public ConnectionType getType() {
        return type;
    }

    /**
     * This records a step on every call, even for an unchanged type, and captures the old type
     * before assigning.
     */
    public void setType(final ConnectionType type) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String title = undoManager.begin("change connection type");
            undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
                private ConnectionType previousType = FlowConnection.this.type;

                @Override
                public void undo() {
                    FlowConnection.this.setType(previousType);
                }

                @Override
                public void redo() {
                    FlowConnection.this.setType(type);
                }
            });
            undoManager.end(title);
        }

        this.type = type;
    }

    public Side getSourceSide() {
        return sourceSide;
    }

    /**
     * This records a step on every call and captures the old source side before assigning. Undo
     * and redo re-enter this setter.
     */
    public void setSourceSide(final Side sourceSide) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String title = undoManager.begin("change source connection");
            undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
                private Side previousSide = FlowConnection.this.sourceSide;

                @Override
                public void undo() {
                    FlowConnection.this.setSourceSide(previousSide);
                }

                @Override
                public void redo() {
                    FlowConnection.this.setSourceSide(sourceSide);
                }
            });
            undoManager.end(title);
        }

        this.sourceSide = sourceSide;
    }

    public Side getTargetSide() {
        return targetSide;
    }

    /**
     * This records a step on every call and captures the old target side before assigning. Undo
     * and redo re-enter this setter.
     */
    public void setTargetSide(final Side targetSide) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String title = undoManager.begin("change target connection");
            undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
                private Side previousSide = FlowConnection.this.targetSide;

                @Override
                public void undo() {
                    FlowConnection.this.setTargetSide(previousSide);
                }

                @Override
                public void redo() {
                    FlowConnection.this.setTargetSide(targetSide);
                }
            });
            undoManager.end(title);
        }

        this.targetSide = targetSide;
    }
}
