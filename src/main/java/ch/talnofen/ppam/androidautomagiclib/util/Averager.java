package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Mean of the values added since the last reset.
 */
public class Averager {

    /**
     * The sum is a double so that many float values add up with less rounding.
     */
    private double sum;

    private int count;

    public void add(float value) {
        sum += value;
        count++;
    }

    /**
     * 0 while no value was added.
     */
    public double getAverage() {
        // Guards against 0/0, which would give NaN.
        return count == 0 ? 0 : sum / count;
    }

    public void reset() {
        sum = 0;
        count = 0;
    }
}
