/*
 * A mutable holder for one double, used as an out-parameter by SegmentDistanceSolver. A new holder
 * starts at 0, which the solver takes to mean not yet written.
 */
package ch.talnofen.ppam.androidautomagiclib.a.a;

import ch.talnofen.ppam.androidautomagiclib.a.Formats;

public class Scalar {

    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Scalar)) return false;

        Scalar Scalar = (Scalar) o;

        return value == Scalar.value;

    }

    @Override
    public int hashCode() {
        // Maps -0.0 to 0 so it hashes like 0.0, matching == in equals.
        long temp = value != +0.0d ? Double.doubleToLongBits(value) : 0L;
        return (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString() {
        return Formats.format.format(value);
    }
}
