package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import ch.talnofen.ppam.androidautomagic.wear2.AutomagicWearService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Vibration: the phone and a connected watch vibrate with the flow's pattern; a pattern that is
 * not a list of durations takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class VibrationTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private Vibrator vibrator() {
        return (Vibrator) runner.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void phoneVibratesWithThePattern() throws Exception {
        runner.flow("Vibrate", true, runner.action(new VibrateAction(), "vibrate", "<pattern>0,300,100,300</pattern>"));

        runner.unlock();

        assertArrayEquals(new long[]{0, 300, 100, 300}, shadowOf(vibrator()).getPattern());
        assertNull(runner.clipboard());
    }

    @Test
    public void watchVibratesWithThePattern() throws Exception {
        Robolectric.buildService(AutomagicWearService.class).create();
        runner.flow("Vibrate", true, runner.action(new VibrateWearAction(), "vibrate", "<wearDevice></wearDevice><pattern>0,200</pattern>"));

        runner.unlock();

        assertArrayEquals(new long[]{0, 200}, shadowOf(vibrator()).getPattern());
        assertNull(runner.clipboard());
    }

    @Test
    public void wrongPatternTakesTheErrorBranch() throws Exception {
        runner.flow("Vibrate", true, runner.action(new VibrateWearAction(), "vibrate", "<wearDevice></wearDevice><pattern>0,long</pattern>"));

        runner.unlock();

        assertFalse(shadowOf(vibrator()).isVibrating());
        assertEquals("error", runner.clipboard());
    }

    @Test
    public void patternWithoutDurationTakesTheErrorBranch() throws Exception {
        runner.flow("Vibrate", true, runner.action(new VibrateAction(), "vibrate", "<pattern>0,0</pattern>"));

        runner.unlock();

        assertEquals("error", runner.clipboard());
    }
}
