/*
 * A mutable vector of three doubles with its Euclidean length, its dot product with another vector
 * and the angle between two vectors. The components are public fields that callers read and write
 * directly, and toString prints them through the shared formatter.
 */
package ch.talnofen.ppam.androidautomagiclib.geometry;

import ch.talnofen.ppam.androidautomagiclib.a.Formats;

import java.io.Serializable;

public class Vector3D implements Serializable
{

  public static final Vector3D ZERO = new Vector3D(0, 0, 0);
  public static final Vector3D UNIT_X = new Vector3D(1, 0, 0);
  public static final Vector3D UNIT_Y = new Vector3D(0, 1, 0);
  public static final Vector3D UNIT_Z = new Vector3D(0, 0, 1);

  public double x;
  public double y;
  public double z;

  public Vector3D()
  {
    this.x = 0;
    this.y = 0;
    this.z = 0;
  }

  public Vector3D(double x, double y, double z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double length()
  {
    return Math.sqrt(x * x + y * y + z * z);
  }

  public double dot(Vector3D other)
  {
    return x * other.x + y * other.y + z * other.z;
  }

  public double angle(Vector3D other)
  {
    // Returns radians in 0 to π. For example, (1,0,0) and (0,1,0) have dot 0, so the result is
    // acos(0) = π/2. If either vector has length 0, the quotient is 0/0, so the result is NaN.
    return Math.acos(dot(other) / (length() * other.length()));
  }

  @Override
  public String toString()
  {
    // Formats each component separately, giving the form (x,y,z) with no spaces.
    return '(' + Formats.format.format(x) + ',' + Formats.format.format(y) + ',' + Formats.format.format(z) + ')';
  }
}
