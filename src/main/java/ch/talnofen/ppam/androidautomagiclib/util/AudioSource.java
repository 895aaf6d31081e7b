/*
 * Lists the inputs a recorder can use, each holding the matching MediaRecorder.AudioSource
 * constant that AudioRecorder passes to the AudioRecord constructor.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.media.MediaRecorder;

@SuppressWarnings("UnusedDeclaration")
public enum AudioSource {
    MIC(MediaRecorder.AudioSource.MIC),
    VOICE_UPLINK(MediaRecorder.AudioSource.VOICE_UPLINK),
    VOICE_DOWNLINK(MediaRecorder.AudioSource.VOICE_DOWNLINK),
    VOICE_CALL(MediaRecorder.AudioSource.VOICE_CALL),
    CAMCORDER(MediaRecorder.AudioSource.CAMCORDER),
    VOICE_RECOGNITION(MediaRecorder.AudioSource.VOICE_RECOGNITION);

    private int code;

    AudioSource(int code) {
        this.code = code;
    }

    /**
     * Platform integer for this source.
     */
    public int getCode() {
        return code;
    }
}
