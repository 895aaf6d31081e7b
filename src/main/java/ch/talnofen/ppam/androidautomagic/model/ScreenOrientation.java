/*
 * Screen orientation choices stored as the integer codes that the trailing comments tie to
 * ActivityInfo constants; getValue returns that code.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum ScreenOrientation {

    UNSPECIFIED(-1), // ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    LANDSCAPE(0), // ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    PORTRAIT(1), // ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    /**
     * Codes 2 and 3 are not used here, so the values jump from PORTRAIT at 1 to SENSOR at 4 and
     * cannot be derived from ordinal().
     */
    SENSOR(4), // ActivityInfo.SCREEN_ORIENTATION_SENSOR
    NOSENSOR(5), // ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
    SENSOR_LANDSCAPE(6), // ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    SENSOR_PORTRAIT(7), // ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    REVERSE_LANDSCAPE(8), // ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    REVERSE_PORTRAIT(9), // ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
    FULL_SENSOR(10); // ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

    int value;

    ScreenOrientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
