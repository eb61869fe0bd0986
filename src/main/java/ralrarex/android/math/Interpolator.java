package ralrarex.android.math;

/**
 * Eases from start to end over duration ms. curve is an angle in degrees: positive eases out
 * (sin of t * curve), negative eases in (the mirror image), 0 is linear.
 */
public final class Interpolator
{
  private static float progress(int duration, int elapsed, float curve)
  {
    float t = elapsed >= duration ? 1.0F : (float) elapsed / duration;
    if (curve == 0.0F) return t;
    double c = Math.toRadians(Math.abs(curve));
    if (curve > 0.0F) return (float) (Math.sin(t * c) / Math.sin(c));
    return (float) (1.0 - Math.sin((1.0F - t) * c) / Math.sin(c));
  }

  public static int interpolate(int start, int end, int duration, int elapsed, int curve)
  {
    return start + Math.round((end - start) * progress(duration, elapsed, curve));
  }

  public static float interpolate(float start, float end, int duration, int elapsed, float curve)
  {
    return start + (end - start) * progress(duration, elapsed, curve);
  }
}
