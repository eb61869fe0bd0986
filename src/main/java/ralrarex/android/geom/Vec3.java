/*
 * Mutable 3D float point that can be set outright with setPosition or shifted by an offset with
 * translate.
 */
package ralrarex.android.geom;

public final class Vec3
{
  public float x;
  public float y;
  public float z;

  public Vec3()
  {
    this.z = 0.0f;
    this.y = 0.0f;
    this.x = 0.0f;
  }

  /**
   * The byte argument is ignored, and this constructor also starts at the origin, by way of
   * setPosition.
   */
  public Vec3(byte unused)
  {
    setPosition(0.0f, 0.0f, 0.0f);
  }

  public final void translate(float x, float y, float z)
  {
    this.x += x;
    this.y += y;
    this.z += z;
  }

  public final void setPosition(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }
}
