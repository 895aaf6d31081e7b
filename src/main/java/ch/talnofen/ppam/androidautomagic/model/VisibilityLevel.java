/*
 * Maps three visibility levels to the Notification VISIBILITY_ constants; fromValue finds the
 * level for a platform integer.
 */
package ch.talnofen.ppam.androidautomagic.model;

import android.app.Notification;

public enum VisibilityLevel {

    VISIBILITY_SECRET(Notification.VISIBILITY_SECRET),
    VISIBILITY_PRIVATE(Notification.VISIBILITY_PRIVATE),
    VISIBILITY_PUBLIC(Notification.VISIBILITY_PUBLIC);

    private int value;

    VisibilityLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static VisibilityLevel fromValue(int value) {
        for (VisibilityLevel visibilityLevel : values()) {
            if (visibilityLevel.getValue() == value) {
                return visibilityLevel;
            }
        }
        // Unknown integers fall back to VISIBILITY_PRIVATE instead of failing.
        return VISIBILITY_PRIVATE;
    }

}
