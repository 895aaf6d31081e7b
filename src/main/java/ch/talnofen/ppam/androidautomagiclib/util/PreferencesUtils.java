package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.SharedPreferences;

/**
 * Helpers for shared preferences: keys built from user-given names, and saving an editor.
 */
public final class PreferencesUtils {

    private PreferencesUtils() {
    }

    /**
     * Line breaks become spaces, so a multi-line name still gives a single-line preference key.
     */
    public static String flattenNewlines(String key) {
        // \r\n is replaced first so one Windows line break gives one space, not two: "a\r\nb"
        // gives "a b".
        return key.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Writes the editor's changes synchronously and throws if they could not be stored.
     */
    public static void saveEditor(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new ActionException("Could not save preferences");
        }
    }
}
