/*
 * The edge of an item's bounds where a connection attaches, at its source or at its target.
 */
package ch.talnofen.ppam.androidautomagic.model.flow;

public enum Side {
    NORTH,
    SOUTH,
    WEST,
    EAST
}
