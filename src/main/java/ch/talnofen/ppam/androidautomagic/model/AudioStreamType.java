package ch.talnofen.ppam.androidautomagic.model;

import android.media.AudioManager;

/**
 * The audio streams whose volume the app reads and sets. Spinners show them in this order and
 * store the position, the data file stores the name. The last two are hidden streams of the
 * platform, given by their numbers.
 */
public enum AudioStreamType {

    ALARM(AudioManager.STREAM_ALARM),
    DTMF(AudioManager.STREAM_DTMF),
    MUSIC(AudioManager.STREAM_MUSIC),
    NOTIFICATION(AudioManager.STREAM_NOTIFICATION),
    RING(AudioManager.STREAM_RING),
    SYSTEM(AudioManager.STREAM_SYSTEM),
    VOICE_CALL(AudioManager.STREAM_VOICE_CALL),
    /**
     * Saved settings refer to constants by spinner position, so a new stream must be added at the
     * end. Inserting one earlier would shift the stream that saved positions point to.
     */
    STREAM_BLUETOOTH_SCO(6),
    STREAM_SYSTEM_ENFORCED(7);

    private final int streamType;

    AudioStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * The AudioManager stream number.
     */
    public int getStreamType() {
        return streamType;
    }
}
