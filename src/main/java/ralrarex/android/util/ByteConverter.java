/*
 * Decodes the first eight bytes of a buffer as one big-endian long. Each byte is masked to 0..255
 * before shifting, and the buffer must hold at least eight bytes.
 */
package ralrarex.android.util;

public final class ByteConverter {

	public static long readLong(byte[] buffer) {
		return ((long) (buffer[0] & 255) << 56) + ((long) (buffer[1] & 255) << 48) + ((long) (buffer[2] & 255) << 40)
			+ ((long) (buffer[3] & 255) << 32) + ((long) (buffer[4] & 255) << 24) + ((long) (buffer[5] & 255) << 16)
			+ ((long) (buffer[6] & 255) << 8) + ((buffer[7] & 255) << 0);
	}

}
