/*
 * Captures 16-bit mono PCM at 44100 Hz from a chosen AudioSource on a background thread and hands
 * each block of up to 512 samples to every registered listener. Adding the first listener takes a
 * partial wake lock and starts the thread; removing the last one stops it and releases the lock.
 * The listener array is replaced as a whole under lock and read through a volatile field, so the
 * thread loops over a stable snapshot on each pass. The thread reports failure by setting state to
 * 3 and calling onRecordingError on each listener.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioRecorder {

    private static final Logger LOGGER = Logger.getLogger(AudioRecorder.class.getName());

    /**
     * Both callbacks run on the recording thread, not on the thread that added the listener.
     */
    public interface AudioRecorderListener {
        void onRecordingError(AudioRecorder audioRecorder);

        /**
         * The same array is refilled on each read, so a listener must copy any samples it keeps
         * past the call; only sampleCount values from offset are fresh.
         */
        void onAudioData(short[] buffer, int offset, int sampleCount);
    }

    private AudioRecord audioRecord;

    private Context context;

    private final Object lock = new Object();

    /**
     * Never changed in place; addListener and removeListener install a new array, so a loop
     * already running over the old one is unaffected.
     */
    private volatile AudioRecorderListener[] listeners;
    /**
     * The running thread compares this field with itself on each pass, so clearing or replacing it
     * ends that thread's loop.
     */
    private volatile Thread recordingThread;
    private volatile boolean recording;
    private PowerManager.WakeLock wakeLock;
    private AudioSource audioSource;
    // 1 = stopped, 2 = recording, 3 = error
    private int state;

    public AudioRecorder(Context context, AudioSource audioSource) {
        this.context = context;
        this.audioSource = audioSource;
        listeners = new AudioRecorderListener[0];
        state = 1;
    }

    /**
     * Called with lock held, and only when recording is false and a listener was just added.
     */
    private void startRecording() {
        state = 2;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AM:AudioRecordMultiple");
        wakeLock.acquire();
        recording = true;
        recordingThread = new Thread() {
            @Override
            public void run() {
                // Minimum platform buffer for these exact settings; the 512-short read block below
                // is separate from it.
                int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                short[] audioData = new short[512];

                AudioRecord myAudioRecord = null;
                try {
                    myAudioRecord = new AudioRecord(audioSource.getCode(),
                                                    44100,
                                                    AudioFormat.CHANNEL_IN_MONO,
                                                    AudioFormat.ENCODING_PCM_16BIT,
                                                    bufferSize);
                    // An AudioRecord that failed to initialise cannot record, so this reports an
                    // error and returns; the finally block still releases it.
                    if (myAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        if (LOGGER.isLoggable(Level.SEVERE)) {
                            LOGGER.log(Level.SEVERE,
                                       "Could not initialise audio record (audio source " + audioSource + ")");
                        }
                        state = 3;
                        for (AudioRecorderListener listener : listeners) {
                            listener.onRecordingError(AudioRecorder.this);
                        }
                        return;
                    }
                    myAudioRecord.startRecording();
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Audio recording started (audio source " + audioSource + ")");
                    }
                    // Exits when stopRecording clears recording or recordingThread no longer
                    // points at this thread. Example: if the last listener is removed and a new
                    // one added at once, a second thread starts with recording true again, and
                    // only the identity check makes the first thread leave its loop.
                    while (recording && recordingThread == this) {
                        int read = myAudioRecord.read(audioData, 0, audioData.length);
                        // AudioRecord.read returns negative error codes; state becomes 3 while
                        // recording stays true, so a new thread starts only after every listener
                        // is removed and one is added again.
                        if (read < 0) {
                            state = 3;
                            for (AudioRecorderListener listener : listeners) {
                                listener.onRecordingError(AudioRecorder.this);
                            }
                            return;
                        }
                        for (AudioRecorderListener listener : listeners) {
                            listener.onAudioData(audioData, 0, read);
                        }
                    }
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Audio recording ending (audio source " + audioSource + ")");
                    }
                } catch (Exception ex) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Could not initialise audio recording", ex);
                    }
                    state = 3;
                    for (AudioRecorderListener listener : listeners) {
                        listener.onRecordingError(AudioRecorder.this);
                    }
                    return;
                } finally {
                    if (myAudioRecord != null) {
                        myAudioRecord.release();
                    }
                }
                // Reached only after a normal loop exit; the error paths return earlier and leave
                // state at 3.
                state = 1;
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE,
                               "Audio recording ended (audio source " + audioSource + ")");
                }
            }
        };
        Preconditions.requireNonNull(recordingThread).start();
    }

    public void addListener(AudioRecorderListener listener) {
        synchronized (lock) {
            ArrayList<AudioRecorderListener> myListeners = new ArrayList<>(Arrays.asList(listeners));
            // Duplicates are ignored, so a listener added twice needs only one removeListener.
            if (!myListeners.contains(listener)) {
                myListeners.add(listener);
                listeners = myListeners.toArray(new AudioRecorderListener[myListeners.size()]);
                // Starts the thread only on the change from not recording to recording.
                if (listeners.length > 0 && !recording) {
                    startRecording();
                }
            }
        }
    }

    public void removeListener(AudioRecorderListener listener) {
        synchronized (lock) {
            ArrayList<AudioRecorderListener> myListeners = new ArrayList<>(Arrays.asList(listeners));
            if (myListeners.contains(listener)) {
                myListeners.remove(listener);
                listeners = myListeners.toArray(new AudioRecorderListener[myListeners.size()]);
                if (listeners.length == 0 && recording) {
                    stopRecording();
                }
            }
        }
    }

    /**
     * Called with lock held; the thread sees the cleared field and recording flag and leaves its
     * loop after its current read.
     */
    private void stopRecording() {
        if (recordingThread != null) {
            recordingThread.interrupt();
            recordingThread = null;
        }
        recording = false;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public int getState() {
        return state;
    }

}
