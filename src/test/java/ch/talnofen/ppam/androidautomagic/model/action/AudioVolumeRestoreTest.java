package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Restoring audio volumes (with Do Not Disturb access): a stream gets the volume stored in its global variable; a stored value
 * above the stream's range is cut to its maximum.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioVolumeRestoreTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private int restoreMusic(Object stored) throws Exception {
        // Grants Do Not Disturb access, which volume changes require here.
        shadowOf((NotificationManager) runner.context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // The variable holds a Long, the type the restore action reads.
        runner.service.getGlobalVariables().set("global_volume_music", stored);
        runner.flow("Restore", true, runner.action(new RestoreAudioStreamVolumeAction(), "restore",
                "<restoreVolumeMusic>true</restoreVolumeMusic><variableVolumeMusic>global_volume_music</variableVolumeMusic>"));
        runner.unlock();
        return ((AudioManager) runner.context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void streamGetsItsStoredVolume() throws Exception {
        assertEquals(3, restoreMusic(3L));
    }

    @Test
    public void volumeAboveTheRangeIsCutToTheMaximum() throws Exception {
        int max = ((AudioManager) runner.context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With max 15, for example, a stored 25 must come back as 15.
        assertEquals(max, restoreMusic((long) max + 10));
    }
}
