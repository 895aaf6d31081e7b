/*
 * Maps four audio modes to the matching AudioManager MODE_ constants, and getMode returns the
 * platform integer for each one.
 */
package ch.talnofen.ppam.androidautomagic.model;

import android.media.AudioManager;

public enum AudioMode {

    NORMAL(AudioManager.MODE_NORMAL),
    RINGTONE(AudioManager.MODE_RINGTONE),
    IN_CALL(AudioManager.MODE_IN_CALL),
    IN_COMMUNICATION(AudioManager.MODE_IN_COMMUNICATION);

    int mode;

    AudioMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
