package ch.talnofen.ppam.androidautomagiclib.util;

import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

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
        // The picker's inner text fields can no longer take focus.
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Builds the dialog's views and applies fixPickerLayout to its time picker before the dialog
     * is shown.
     */
    public static void prepareDialog(TimePickerDialog dialog) {
        // create builds the content view without showing the dialog. Before this call the decor
        // view holds no picker.
        dialog.create();
        TimePicker picker = findTimePicker(dialog.getWindow().getDecorView());
        if (picker != null) {
            fixPickerLayout(picker);
        }
    }

    /**
     * Searches depth-first and returns the first TimePicker found, or null.
     */
    private static TimePicker findTimePicker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TimePicker picker = findTimePicker(group.getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }
}
