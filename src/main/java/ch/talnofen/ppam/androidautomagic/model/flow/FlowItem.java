/*
 * Contract for anything placed on a flow canvas: its bounds, order, timestamp, outgoing
 * connections, a display label, editing of its connections, and matching against a text filter.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

import ch.talnofen.ppam.androidautomagic.model.LayoutProvider;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.util.List;

public interface FlowItem extends LayoutProvider {

    UndoableRectF getBounds();

    long getTimestamp();

    int getOrder();

    List<FlowConnection> getConnections();

    String getLabel();

    void addConnection(FlowConnection connection);

    void removeConnection(FlowConnection connection);

    void disconnect(FlowItem item);

    boolean accepts(StringMatcher filter);
}
