/*
 * ActionException whose message names the permission, e.g. "android.permission.RECORD_AUDIO" gives
 * "Permission android.permission.RECORD_AUDIO missing".
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public class PermissionMissingException extends ActionException {
    public PermissionMissingException(String permission) {
        super("Permission " + permission + " missing");
    }
}
