/*
 * Maps three ringer modes to the AudioManager RINGER_MODE_ constants, and getValue returns the
 * platform integer.
 */
package ch.talnofen.ppam.androidautomagic.model;

import android.media.AudioManager;

public enum RingerMode {

    NORMAL(AudioManager.RINGER_MODE_NORMAL),
    SILENT(AudioManager.RINGER_MODE_SILENT),
    VIBRATE(AudioManager.RINGER_MODE_VIBRATE);

    int value;

    RingerMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
