package ch.talnofen.ppam.androidautomagiclib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import ch.talnofen.ppam.androidautomagic.AppStart;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTask2Test {

    /**
     * Runs one task that returns result or throws failure. Returns whether onFinished ran on the
     * main looper, then what getResult gave or threw.
     */
    private static Object[] run(final Object result, final Exception failure) throws Exception {
        final Object[] outcome = new Object[2];
        final CountDownLatch posted = new CountDownLatch(1);
        new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                posted.countDown();
                if (failure != null) {
                    throw failure;
                }
                return result;
            }

            @Override
            protected void onFinished() {
                // run waits until this slot is set, so it also marks that onFinished has run.
                outcome[0] = Looper.myLooper() == Looper.getMainLooper();
                try {
                    outcome[1] = getResult();
                } catch (Exception e) {
                    outcome[1] = e;
                }
            }
        }.start();
        // Waits for the background work to begin before polling for onFinished.
        posted.await(30, TimeUnit.SECONDS);
        AppStart.waitUntil(() -> outcome[0] != null);
        return outcome;
    }

    @Test
    public void resultAndFailureReachOnFinishedOnTheMainThread() throws Exception {
        Object[] outcome = run("done", null);
        assertEquals(true, outcome[0]);
        assertEquals("done", outcome[1]);

        IOException failure = new IOException("no network");
        assertSame(failure, run(null, failure)[1]);
    }
}
