package ch.talnofen.ppam.androidautomagiclib.util;

import android.view.ViewGroup;

/**
 * Small fixes for pickers shown in dialogs.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Keeps the number fields of a date or time picker from taking the focus, so the keyboard
     * does not open over the dialog; the values are still changed by scrolling.
     */
    public static void fixPickerLayout(ViewGroup picker) {
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
}
