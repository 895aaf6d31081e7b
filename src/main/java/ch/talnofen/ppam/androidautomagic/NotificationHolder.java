/*
 * Pairs a Parcelable with a Notification; both are set only in the constructor and read through
 * getters.
 */
package ch.talnofen.ppam.androidautomagic;

import android.app.Notification;
import android.os.Parcelable;

public class NotificationHolder {

    private Parcelable parcelable;
    private Notification notification;

    public NotificationHolder(Parcelable parcelable, Notification notification) {
        this.parcelable = parcelable;
        this.notification = notification;
    }

    public Parcelable getParcelable() {
        return parcelable;
    }

    public Notification getNotification() {
        return notification;
    }
}
