/*
 * Where to insert relative to a reference element: before it or after it.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum InsertPosition {
    BEFORE,
    AFTER
}
