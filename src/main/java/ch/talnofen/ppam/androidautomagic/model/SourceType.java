/*
 * Marks an item as built in or custom.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum SourceType {

    BUILTIN,
    CUSTOM

}
