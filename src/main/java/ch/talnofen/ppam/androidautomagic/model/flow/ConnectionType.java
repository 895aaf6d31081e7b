/*
 * Kinds of link between flow items, selectable through FlowElement.getConnectionsOfType.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

public enum ConnectionType {
    NORMAL,
    TRUE,
    FALSE,
    EXCEPTION,
    NOTE
}
