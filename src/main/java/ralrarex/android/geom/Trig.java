/*
 * Returns the sine of an angle given in degrees, computed in double and narrowed to float.
 */
package ralrarex.android.geom;

public final class Trig
{
  public static float sinDegrees(float degrees)
  {
    return (float) Math.sin(Math.toRadians(degrees));
  }
}
