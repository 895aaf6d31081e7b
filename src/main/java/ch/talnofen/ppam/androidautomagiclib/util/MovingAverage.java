/*
 * Averages float samples over a sliding time window: addSample stamps each value with the current
 * wall-clock time, drops samples older than the window, and returns the mean of those left, which
 * getAverage then repeats.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.LinkedList;

public class MovingAverage {

    private long windowMillis;
    private LinkedList<Float> values;
    private LinkedList<Long> timestamps;
    /**
     * Becomes true the first time a sample ages out and never resets.
     */
    private boolean windowFull;
    private float average;

    public MovingAverage(long durationMs) {
        windowMillis = durationMs;
        values = new LinkedList<>();
        timestamps = new LinkedList<>();
        windowFull = false;
    }

    public int size() {
        return values.size();
    }

    public float getAverage() {
        return average;
    }

    public float addSample(float value) {
        long currentTime = System.currentTimeMillis();

        values.add(value);
        timestamps.add(currentTime);
        // Example: with a 1000 ms window, samples 5 at t=0 and 7 at t=1500 leave only 7, so the
        // average is 7; for a non-negative window the newest sample is never dropped, so the
        // divisor is at least one.
        while (timestamps.size() > 0 && timestamps.getFirst() < currentTime - windowMillis) {
            values.removeFirst();
            timestamps.removeFirst();
            windowFull = true;
        }

        float sum = 0.0F;
        for (float val : values) {
            sum += val;
        }

        average = sum / (float) timestamps.size();
        return average;
    }

    public boolean isWindowFull() {
        return windowFull;
    }
}
