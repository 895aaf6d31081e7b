package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Started by the show-input-method-selector action on Android Q and later, where only a focused
 * foreground activity may open the system input method picker: opens it once the window has the
 * focus, and closes again.
 */
public class ShowInputMethodSelectorActivity extends Activity {

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus is ignored. The picker opens on the first gain of focus, and the activity
        // finishes right after.
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            finish();
        }
    }
}
