package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import ch.talnofen.ppam.androidautomagic.AppStart;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playing a sound file, run by a flow from the unlock trigger: the flow waits until the sound has
 * played to its end, and a file that does not exist takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundActionsTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private final AudioManager audioManager = (AudioManager) runner.context.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Read when the test object is built, before any test changes the volume.
     */
    private final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    /** The volume is the device's state that outlasts the test: it is put back. */
    @After
    public void restoreVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private Action sound(String path) throws Exception {
        // a muted stream plays nothing
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        return runner.action(new SoundAction(), "Bell", "<soundSourceType>FILE</soundSourceType><audioStreamType>MUSIC</audioStreamType><path>" + path
                + "</path><waitForSoundToFinish>true</waitForSoundToFinish><showStopSoundNotification>false</showStopSoundNotification>");
    }

    @Test
    public void flowGoesOnWhenTheSoundHasPlayed() throws Exception {
        File file = new File(runner.context.getFilesDir(), "bell.ogg");
        // An empty file is enough, because the shadow player supplies the media info for its path.
        file.createNewFile();
        // A 500 ms sound with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        runner.flow("Ring", true, sound(file.getPath()), runner.action(new CopyTextToClipboardAction(), "Played", "<text>played</text>"));

        runner.unlock();
        // The flow is still waiting for the sound to end.
        assertEquals(null, runner.clipboard());
        // One second of main looper time covers the 500 ms sound, so its completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the next action copies on a background task
        AppStart.waitUntil(() -> runner.clipboard() != null);
        assertEquals("played", runner.clipboard());
    }

    @Test
    public void missingFileTakesTheErrorBranch() throws Exception {
        // The file is never created.
        runner.flow("Ring", true, sound(new File(runner.context.getFilesDir(), "missing.ogg").getPath()));

        runner.unlock();
        assertEquals("error", runner.clipboard());
    }
}
