/*
 * Kinds of value a Property declares through getType.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public enum PropertyType {
    STRING,
    COLOR,
    BOOLEAN,
    DOUBLE,
    INTEGER
}
