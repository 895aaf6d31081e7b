/*
 * Pairs a display name with a stored value; getOptionNames uses getValue.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

public interface LabeledEnumValue {
    String getName();

    String getValue();

}
