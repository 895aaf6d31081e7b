package ch.talnofen.ppam.androidautomagiclib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTask2Test {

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
                outcome[0] = Looper.myLooper() == Looper.getMainLooper();
                try {
                    outcome[1] = getResult();
                } catch (Exception e) {
                    outcome[1] = e;
                }
            }
        }.start();
        posted.await(5, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && outcome[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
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
