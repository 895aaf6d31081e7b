/*
 * Tests whether a segment reaches a capsule: its squared distance to the capsule axis must not
 * exceed the squared radius, so touching counts.
 */
package ch.talnofen.ppam.androidautomagiclib.a.a;

import ch.talnofen.ppam.androidautomagiclib.a.Capsule3D;
import ch.talnofen.ppam.androidautomagiclib.a.Segment3D;

public final class CapsuleCollision {

    public static boolean intersects(Segment3D segment, Capsule3D capsule) {
        return SegmentDistanceSolver.computeDistance(segment, capsule.getSegment(), new Scalar(), new Scalar()) <= capsule.getRadius() * capsule.getRadius();
    }

}
