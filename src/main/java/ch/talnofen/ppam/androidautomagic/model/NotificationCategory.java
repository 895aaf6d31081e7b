package ch.talnofen.ppam.androidautomagic.model;

import android.app.Notification;

/**
 * The category a notification of the app is posted with; DEFAULT posts it without one.
 */
public enum NotificationCategory {

    /**
     * DEFAULT is the only constant with a null value. Every other constant carries the platform's
     * category string.
     */
    DEFAULT(null),
    ALARM(Notification.CATEGORY_ALARM),
    CALL(Notification.CATEGORY_CALL),
    EMAIL(Notification.CATEGORY_EMAIL),
    ERROR(Notification.CATEGORY_ERROR),
    EVENT(Notification.CATEGORY_EVENT),
    MESSAGE(Notification.CATEGORY_MESSAGE),
    PROGRESS(Notification.CATEGORY_PROGRESS),
    PROMO(Notification.CATEGORY_PROMO),
    RECOMMENDATION(Notification.CATEGORY_RECOMMENDATION),
    REMINDER(Notification.CATEGORY_REMINDER),
    SERVICE(Notification.CATEGORY_SERVICE),
    SOCIAL(Notification.CATEGORY_SOCIAL),
    STATUS(Notification.CATEGORY_STATUS),
    SYSTEM(Notification.CATEGORY_SYSTEM),
    TRANSPORT(Notification.CATEGORY_TRANSPORT);

    /**
     * Callers of getValue must handle null for DEFAULT before using it as a category.
     */
    private final String value;

    NotificationCategory(String value) {
        this.value = value;
    }

    /**
     * The platform's category string, null for DEFAULT.
     */
    public String getValue() {
        return value;
    }
}
