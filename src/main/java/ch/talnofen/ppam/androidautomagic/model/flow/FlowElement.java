/*
 * Base class for nodes placed in a flow. Each node has a bounds rectangle whose moves can be
 * undone, values for order and timestamp, and a list of outgoing connections. Adding, removing and
 * disconnecting connections record undo steps while an undo manager is active and not busy. While
 * a connection is in this element's list, its source is set to this element.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FlowElement implements FlowItem {

    protected Flow flow;

    private UndoableRectF bounds;

    private long timestamp;

    private int order;

    private ArrayList<FlowConnection> connections;

    protected FlowElement(Flow flow) {
        this.flow = flow;
        // New elements sit at the origin with a size of 140 by 105. setCenter moves the box
        // without resizing it.
        bounds = new UndoableRectF(0f, 0f, 140.0f, 105.0f);
        connections = new ArrayList<>();
    }

    @Override
    public UndoableRectF getBounds() {
        return bounds;
    }

    /**
     * The box is offset by half its width and height. For a 140 by 105 box centred at (200, 100),
     * left becomes 130 and top becomes 47.5. offsetTo may record an undo step.
     */
    public void setCenter(float x, float y) {
        bounds.offsetTo(x - (bounds.width() / 2), y - (bounds.height() / 2));
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public List<FlowConnection> getConnections() {
        return connections;
    }

    @Override
    public void addConnection(final FlowConnection connection) {
        // A connection already in the list is ignored, so adding it twice records nothing and
        // changes nothing.
        if (connections.contains(connection)) {
            return;
        }

        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String title = undoManager.begin("connect target");
            undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
                @Override
                public void undo() {
                    // Undo only takes the connection out of the list and leaves its source as it
                    // is. Redo goes through addConnection, which sets the source again.
                    connections.remove(connection);
                }

                @Override
                public void redo() {
                    addConnection(connection);
                }
            });
            undoManager.end(title);
        }

        // setSource records its own undo step, so one add produces two steps: this one and the
        // source change.
        connection.setSource(this);
        connections.add(connection);
    }

    @Override
    public void removeConnection(final FlowConnection connection) {
        if (!connections.contains(connection)) {
            return;
        }

        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String title = undoManager.begin("disconnect target");
            undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
                @Override
                public void undo() {
                    // Undo only puts the connection back in the list and leaves its source as it
                    // is. Redo goes through removeConnection.
                    connections.add(connection);
                }

                @Override
                public void redo() {
                    removeConnection(connection);
                }
            });
            undoManager.end(title);
        }

        connection.setSource(null);
        connections.remove(connection);
    }

    @Override
    public void disconnect(final FlowItem item) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String title = undoManager.begin("disconnect object");
            undoManager.addAction(new UndoableAction(title, UndoManager.ChangeKind.STRUCTURAL) {
                private ArrayList<FlowConnection> previousConnections = new ArrayList<>(connections);

                @Override
                public void undo() {
                    connections = new ArrayList<>(previousConnections);
                }

                @Override
                public void redo() {
                    disconnect(item);
                }
            });
            undoManager.end(title);
        }

        // Removal goes through the iterator so the list can shrink while it is being walked
        // without a ConcurrentModificationException.
        for (Iterator<FlowConnection> iterator = connections.iterator(); iterator.hasNext(); ) {
            FlowConnection connection = iterator.next();
            if (connection.getTarget() == item) {
                connection.setSource(null);
                iterator.remove();
            }
        }
    }

    /**
     * Returns a new list in the order of the connections. It is empty when none match, and
     * changing it does not affect this element.
     */
    public ArrayList<FlowConnection> getConnectionsOfType(ConnectionType type) {
        ArrayList<FlowConnection> filteredConnections = new ArrayList<>();
        for (FlowConnection connection : connections) {
            if (connection.getType() == type) {
                filteredConnections.add(connection);
            }
        }
        return filteredConnections;
    }
}
