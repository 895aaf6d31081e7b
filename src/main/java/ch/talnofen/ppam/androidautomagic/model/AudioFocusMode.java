/*
 * Maps three audio focus choices to the AudioManager focus-gain constants, and getValue returns
 * the platform integer for each.
 */
package ch.talnofen.ppam.androidautomagic.model;

import android.media.AudioManager;

public enum AudioFocusMode {

    TRANSIENT(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT),
    TRANSIENT_MAY_DUCK(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK),
    PERMANENT(AudioManager.AUDIOFOCUS_GAIN);

    private int value;

    AudioFocusMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
