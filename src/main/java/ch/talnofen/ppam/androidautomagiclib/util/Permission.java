package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * A permission that a feature may need, named like its Android permission.
 */
public enum Permission {
    /**
     * Each string is the full platform permission name, the form that Android's permission checks
     * and requests take.
     */
    ACCESS_COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION"),
    ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    ANSWER_PHONE_CALLS("android.permission.ANSWER_PHONE_CALLS"),
    BLUETOOTH("android.permission.BLUETOOTH"),
    BLUETOOTH_ADMIN("android.permission.BLUETOOTH_ADMIN"),
    CALL_PHONE("android.permission.CALL_PHONE"),
    CAMERA("android.permission.CAMERA"),
    GET_ACCOUNTS("android.permission.GET_ACCOUNTS"),
    PROCESS_OUTGOING_CALLS("android.permission.PROCESS_OUTGOING_CALLS"),
    READ_CALENDAR("android.permission.READ_CALENDAR"),
    READ_CALL_LOG("android.permission.READ_CALL_LOG"),
    READ_CONTACTS("android.permission.READ_CONTACTS"),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE"),
    RECEIVE_SMS("android.permission.RECEIVE_SMS"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO"),
    SEND_SMS("android.permission.SEND_SMS"),
    SET_VOLUME_KEY_LONG_PRESS_LISTENER("android.permission.SET_VOLUME_KEY_LONG_PRESS_LISTENER"),
    USE_BIOMETRIC("android.permission.USE_BIOMETRIC"),
    WRITE_CALENDAR("android.permission.WRITE_CALENDAR"),
    WRITE_CALL_LOG("android.permission.WRITE_CALL_LOG"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE");

    /**
     * The full platform name; name() gives only the part after the last dot.
     */
    private final String androidPermission;

    Permission(String androidPermission) {
        this.androidPermission = androidPermission;
    }

    public String getAndroidPermission() {
        return androidPermission;
    }
}
