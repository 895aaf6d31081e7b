/*
 * A mutable three-component double vector, used for segment origins and directions and as scratch
 * space by the distance solver. add, subtract and set change the receiver and return it, so calls
 * chain without creating objects. The public constants are ordinary mutable instances, so changing
 * one in place changes it for every user.
 */
package ch.talnofen.ppam.androidautomagiclib.a;

import java.io.Serializable;

public class Vector3 implements Serializable {
    public static final Vector3 ZERO = new Vector3(0, 0, 0);
    public static final Vector3 UNIT_X = new Vector3(1, 0, 0);
    public static final Vector3 UNIT_Y = new Vector3(0, 1, 0);
    public static final Vector3 UNIT_Z = new Vector3(0, 0, 1);

    public double x;
    public double y;
    public double z;

    public Vector3() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 add(Vector3 otherV) {
        x += otherV.x;
        y += otherV.y;
        z += otherV.z;
        return this;
    }

    public Vector3 subtract(Vector3 otherV) {
        x -= otherV.x;
        y -= otherV.y;
        z -= otherV.z;
        return this;
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double dot(Vector3 otherV) {
        return x * otherV.x + y * otherV.y + z * otherV.z;
    }

    public double angleTo(Vector3 otherV) {
        // Rounding can push the cosine slightly past ±1, where acos gives NaN, so it is clamped
        // first. The result is in radians: (1,0,0) to (0,2,0) gives cosine 0 and π/2. A
        // zero-length vector still yields NaN from 0/0.
        return Math.acos(Math.max(-1.0, Math.min(1.0, dot(otherV) / (length() * otherV.length()))));
    }

    public void copyFrom(Vector3 src) {
        x = src.x;
        y = src.y;
        z = src.z;
    }

    public Vector3 set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /**
     * Polar angle between this vector and the z axis in degrees: 0 along +z, 180 along -z.
     */
    public double getTheta() {
        // The zero vector gives 0/0 and a NaN result; (1,0,1) gives acos(1/√2) = 45.
        return Math.toDegrees(Math.acos(z / length()));
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "(" +
                Formats.format.format(x) +
                "," + Formats.format.format(y) +
                "," + Formats.format.format(z) +
                ")";
    }
}
