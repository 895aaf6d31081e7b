/*
 * A segment is origin + t * direction for t in [0, 1], so direction is the full offset from start
 * to end and need not be a unit vector. SegmentDistanceSolver reads both vectors, and
 * CapsuleCollision uses a segment as a capsule axis.
 */
package ch.talnofen.ppam.androidautomagiclib.a;

public class Segment3D {
    private Vector3 origin;
    private Vector3 direction;

    public Segment3D() {
        origin = new Vector3();
        direction = new Vector3();
    }

    public Segment3D(Vector3 origin, Vector3 direction) {
        // Keeps the given vectors themselves, so later changes to them move this segment.
        this.origin = origin;
        this.direction = direction;
    }

    public Vector3 getOrigin() {
        return origin;
    }

    public Vector3 getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Segment3D)) return false;

        Segment3D that = (Segment3D) o;

        return direction.equals(that.direction) && origin.equals(that.origin);

    }

    @Override
    public int hashCode() {
        int result = origin.hashCode();
        result = 29 * result + direction.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Segment3D{" +
                "origin=" + origin +
                ", direction=" + direction +
                '}';
    }
}
