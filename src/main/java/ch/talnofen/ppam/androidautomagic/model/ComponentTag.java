/*
 * Tags for grouping components, with a helper that turns every tag into its localized label and
 * returns those labels in alphabetical order.
 */
package ch.talnofen.ppam.androidautomagic.model;

import java.util.ArrayList;
import java.util.Collections;

import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

public enum ComponentTag {

    NET,
    WIFI,
    PHONE,
    AUTOMAGIC,
    UI,
    IMAGE,
    BLUETOOTH,
    AUDIO,
    FILE,
    NOTIFICATION,
    LOCATION,
    TIME,
    GLEEO,
    SYSTEM,
    DISPLAY,
    PLUGIN,
    VARIABLE,
    SENSOR,
    ANDROID_WEAR;

    public static ArrayList<String> getSortedTitles() {
        ArrayList<String> sortedTitles = new ArrayList<>();
        for (ComponentTag componentTag : values()) {
            // Label keys take the form ComponentTag.NAME, for example ComponentTag.WIFI.
            sortedTitles.add(LocalizedLabels.getLabel("ComponentTag." + componentTag.name()));
        }

        // The case-insensitive sort orders by label text, not by enum order, so the result can
        // change with the locale.
        Collections.sort(sortedTitles, String.CASE_INSENSITIVE_ORDER);
        return sortedTitles;
    }

}
