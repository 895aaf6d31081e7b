/*
 * Six device poses, each stored as a gravity-sized vector along one axis; matches compares a
 * measured Vector3 with that reference vector.
 */
package ch.talnofen.ppam.androidautomagic.model;

import ch.talnofen.ppam.androidautomagiclib.a.Vector3;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;

public enum DeviceOrientation {

    /**
     * Each pose has ±9.80665, standard gravity in m/s², on the one axis it points along and 0 on
     * the other two.
     */
    FACE_DOWN(0, 0, -9.806_650_161_743_164d),
    FACE_UP(0, 0, 9.806_650_161_743_164d),
    FACE_LEFT(9.806_650_161_743_164d, 0, 0),
    FACE_RIGHT(-9.806_650_161_743_164d, 0, 0),
    STANDING_UPRIGHT(0, 9.806_650_161_743_164d, 0),
    STANDING_UPSIDE_DOWN(0, -9.806_650_161_743_164d, 0);

    private double x;
    private double y;
    private double z;

    DeviceOrientation(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean matches(Vector3 deviceOrientation) {
        Vector3 thisDirection = new Vector3(x, y, z);

        double deltaPhi = thisDirection.angleTo(deviceOrientation);

        double maxAngleDiff = 20; // degrees

        // A reading matches only if the angle between the vectors is below 20 degrees, converted
        // to radians for the angleTo result, and the two theta values are within maxAngleDiff of
        // each other by MathUtils.isWithin.
        return Math.abs(deltaPhi) < Math.toRadians(maxAngleDiff) && MathUtils.isWithin(thisDirection.getTheta(), deviceOrientation.getTheta(), maxAngleDiff);
    }

    @Override
    public String toString() {
        return "DeviceOrientation{" +
                "x=" + x +
                ", y=" + y +
                ", z=" + z +
                '}';
    }
}
