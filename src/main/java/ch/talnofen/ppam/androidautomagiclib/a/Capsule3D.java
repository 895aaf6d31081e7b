/*
 * Describes a capsule as an axis segment plus a radius, meaning every point within that radius of
 * the segment. CapsuleCollision reads both parts. Equality and hashing combine both parts, so
 * equal capsules hash alike.
 */
package ch.talnofen.ppam.androidautomagiclib.a;

import ch.talnofen.ppam.androidautomagiclib.a.a.Scalar;

public class Capsule3D {

    private Scalar scratchA = new Scalar();
    private Scalar scratchB = new Scalar();

    private Segment3D segment;
    private double radius;

    public Capsule3D(Segment3D segment, double radius) {
        this.segment = segment;
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    public Segment3D getSegment() {
        return segment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Capsule3D)) return false;

        Capsule3D capsule3D = (Capsule3D) o;

        return radius == capsule3D.radius && segment.equals(capsule3D.segment);

    }

    @Override
    public int hashCode() {
        int result = segment.hashCode();
        // Both 0.0 and -0.0 map to 0 here, because == in equals treats them as equal while their
        // bit patterns differ.
        long temp = radius != +0.0d ? Double.doubleToLongBits(radius) : 0L;
        result = 29 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Capsule3D{" +
                "segment3D=" + segment +
                ", radius=" + Formats.format.format(radius) +
                '}';
    }
}
