package ch.talnofen.ppam.androidautomagiclib.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Window settings for dialogs that hold a text field.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Lets the soft keyboard open for the text field of a dialog built with a custom view (an
     * alert dialog blocks it when its view had no focusable field at creation) and resizes the
     * dialog to stay above it. Call before show.
     */
    public static void showWithKeyboard(Dialog dialog, EditText editText) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Without clearing this flag the window would keep the soft keyboard closed.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // The keyboard opens at once only if the field already holds focus; otherwise it stays
            // hidden until the user taps the field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | (editText.hasFocus() ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN));
        }
    }

    /**
     * Brings a view that was just revealed in an editor into sight, once it has been laid out.
     */
    public static void show(Activity activity, final View view) {
        // Posted so it runs after layout, when width and height are known rather than 0.
        view.post(new Runnable() {
            @Override
            public void run() {
                // The rectangle is given in the view's own coordinates.
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
            }
        });
    }
}
