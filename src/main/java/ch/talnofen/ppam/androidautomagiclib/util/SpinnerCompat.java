package ch.talnofen.ppam.androidautomagiclib.util;

import android.widget.Spinner;

import java.lang.reflect.Field;

/**
 * A Spinner opens its list when a drag starts on it (its forwarding listener). In scrolling forms
 * this opens lists by accident; the workaround drops the listener, so only a tap opens the list.
 */
public class SpinnerCompat {
    public static void applyDragToOpenWorkaround(Spinner spinner) {
        try {
            // A private field of the platform Spinner; if it is absent the catch below leaves the
            // spinner unchanged.
            Field field = Spinner.class.getDeclaredField("mForwardingListener");
            field.setAccessible(true);
            field.set(spinner, null);
        } catch (ReflectiveOperationException e) {
            // this platform's Spinner has no drag-to-open listener
        }
    }
}
