/*
 * Computes a loudness figure for a ring buffer of 16-bit samples with two summing passes over
 * every slot.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public final class SoundLevelCalculator {

    /**
     * Calculate Root Mean Square (RMS) of sound buffer.
     */
    public static double calculateRms(ShortSampleBuffer buffer) {
        short[] data = buffer.getBuffer();
        int capacity = buffer.getCapacity();
        // Each pair of loops starts at the write index and wraps to index 0, so every one of the
        // capacity slots is visited once.
        int readIndex = buffer.getWriteIndex();

        double mean = 0.0;
        for (int i = readIndex; i < capacity; i++) {
            // The mean is taken over absolute values scaled by 32768, which puts it between 0 and
            // 1, while the variance pass below subtracts it from the raw sample values.
            mean += (double) Math.abs(data[i]) / 32768.0;
        }
        for (int i = 0; i < readIndex; i++) {
            mean += (double) Math.abs(data[i]) / 32768.0;
        }
        // Zero capacity gives 0/0, so the result is NaN.
        mean /= (double) capacity;

        double variance = 0.0;
        for (int i = readIndex; i < capacity; i++) {
            double normData = data[i] - mean;
            variance += normData * normData;
        }
        for (int i = 0; i < readIndex; i++) {
            double normData = data[i] - mean;
            variance += normData * normData;
        }
        variance /= (double) capacity;

        return Math.sqrt(variance);
    }
}
