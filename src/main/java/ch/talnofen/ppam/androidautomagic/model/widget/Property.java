/*
 * Describes one element property: its key, value type, whether it is hidden, and its allowed
 * options.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public interface Property {
    String getKey();

    boolean isHidden();

    PropertyType getType();

    LabeledEnumValue[] getOptions();

    String[] getOptionNames();
}
