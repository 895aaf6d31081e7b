/*
 * Reads hint annotations from a class at runtime and picks the one whose API range contains the
 * running device's SDK level. Both methods gather the hints in the same way, and only the first
 * filters them by level.
 */
package ch.talnofen.ppam.androidautomagic.util.annotation;

import android.os.Build;

public final class SupportHintUtils {

    private SupportHintUtils() {
    }

    public static SupportHint getMatchingSupportHint(Class<?> aClass) {
        SupportHint[] supportHints = {};

        SupportHint supportHint = aClass.getAnnotation(SupportHint.class);
        if (supportHint != null) {
            supportHints = new SupportHint[]{supportHint};
        }

        // When the container annotation is present it replaces any single hint, so a class with
        // both yields only the container's entries.
        SupportHints supportHintsAnnotation = aClass.getAnnotation(SupportHints.class);
        if (supportHintsAnnotation != null) {
            supportHints = supportHintsAnnotation.value();
        }

        SupportHint matchingSupportHint = null;
        // Scans from last to first, so the later-declared entry wins where ranges overlap. For
        // example, entries [1..999999999] and [26..28] on SDK 27 return the second entry. The
        // result is null when the class has no hints or no range matches.
        for (int i = supportHints.length - 1; i >= 0; i--) {
            SupportHint supportHintCandidate = supportHints[i];
            if (Build.VERSION.SDK_INT >= supportHintCandidate.fromAPI() && Build.VERSION.SDK_INT <= supportHintCandidate.toAPI()) {
                matchingSupportHint = supportHintCandidate;
                break;
            }
        }

        return matchingSupportHint;
    }

    /**
     * Returns the same collection unfiltered, or an empty array when the class has neither
     * annotation.
     */
    public static SupportHint[] getAllSupportHints(Class<?> aClass) {
        SupportHint[] supportHints = {};

        SupportHint supportHint = aClass.getAnnotation(SupportHint.class);
        if (supportHint != null) {
            supportHints = new SupportHint[]{supportHint};
        }

        SupportHints supportHintsAnnotation = aClass.getAnnotation(SupportHints.class);
        if (supportHintsAnnotation != null) {
            supportHints = supportHintsAnnotation.value();
        }

        return supportHints;
    }
}
