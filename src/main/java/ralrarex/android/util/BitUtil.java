/*
 * Static bit helpers for masking, and for joining integers or splitting them into halves. splitInt
 * and splitLong return shared static arrays, so each call overwrites the previous result and
 * callers must copy it before the next call.
 */
package ralrarex.android.util;

public final class BitUtil {

	public static int clearBits(int value, int clearBits) {
		return value & ~clearBits;
	}

	public static boolean hasFlag(int target, int value) {
		return (target & value) != 0;
	}

	public static long joinInts(int high, int low) {
		// Masking with 0xffffffffL stops sign extension. For example, high 1 and low -1 give
		// 0x1FFFFFFFF.
		return ((high & 0xffffffffL) << 32) | ((low & 0xffffffffL) << 0);
	}

	public static short[] splitInt(int value) {
		// The cast to short keeps 16 bits, so each half comes out as a signed value. For example,
		// 0x12345678 gives 0x1234 and 0x5678.
		BitUtil.shortBuffer[0] = (short) ((value & 0xffff0000) >> 16);
		BitUtil.shortBuffer[1] = (short) ((value & 0xffff) >> 0);
		return BitUtil.shortBuffer;
	}

	public static int[] splitLong(long value) {
		BitUtil.intBuffer[0] = (int) ((value & 0xffffffff00000000L) >> 32);
		BitUtil.intBuffer[1] = (int) ((value & 0x00000000ffffffffL) >> 0);
		return BitUtil.intBuffer;
	}

	// ========================================================================
	// static field
	// ========================================================================

	private static byte[] byteBuffer = new byte[2];

	private static short[] shortBuffer = new short[2];

	private static int[] intBuffer = new int[2];

}
