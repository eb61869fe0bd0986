/*
 * Holds static scratch arrays and vectors plus an integer power-of-two helper.
 */
package ralrarex.android.render;

import ralrarex.android.geom.Vec3;

public final class BitMath
{
  private static int[] intPair = new int[2];
  private static float[] floatPair = new float[2];
  private static float[] floatTriple = new float[3];
  private static Vec3 zeroVector = new Vec3((byte) 0);
  private static Vec3 scratchVector = new Vec3();
  private static Vec3[] vectorPair = new Vec3[] { new Vec3(), new Vec3() };
  private static float[] floatPairCopy = new float[2];

  /**
   * Starts at 2 and doubles exp−1 more times, so exp 3 gives 8, while exp 0 or a negative gives 1.
   * Exp 31 wraps to Integer.MIN_VALUE, and 32 or more gives 0.
   */
  public static final int powerOfTwo(int exp)
  {
    int val = exp > 0 ? 2 : 1;
    for (int i = 1; i < exp;)
    {
      val *= 2;
      i++;
    }
    return val;
  }
}
