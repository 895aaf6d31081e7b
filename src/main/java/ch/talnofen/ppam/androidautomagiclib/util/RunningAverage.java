package ch.talnofen.ppam.androidautomagiclib.util;

import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Average of the values added during the last span of time. The window counts as full once the
 * first value added is at least one span old; a span of 0 keeps only the newest value and is full
 * at once.
 */
public class RunningAverage {

    private final long durationMillis;

    private final ArrayDeque<Long> times = new ArrayDeque<Long>();

    private final ArrayDeque<Float> values = new ArrayDeque<Float>();

    /**
     * -1 until the first add; elapsedRealtime is never negative, so this marks that no value was
     * seen.
     */
    private long firstTime = -1;

    private double sum;

    public RunningAverage(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    /**
     * Adds the value and returns the average of the window including it.
     */
    public synchronized float add(float value) {
        long now = SystemClock.elapsedRealtime();
        if (firstTime < 0) {
            firstTime = now;
        }
        times.addLast(now);
        values.addLast(value);
        sum += value;
        // Older values are dropped but the newest always stays, so a span of 0 keeps one. Example:
        // span 1000, adds at 0 and 1500 leave only the second.
        while (values.size() > 1 && times.peekFirst() < now - durationMillis) {
            times.removeFirst();
            sum -= values.removeFirst();
        }
        return getAverage();
    }

    /**
     * 0 while no value was added.
     */
    public synchronized float getAverage() {
        return values.isEmpty() ? 0 : (float) (sum / values.size());
    }

    public synchronized boolean isFull() {
        // Measured from the first add ever, not from the oldest value still kept.
        return firstTime >= 0 && SystemClock.elapsedRealtime() - firstTime >= durationMillis;
    }
}
