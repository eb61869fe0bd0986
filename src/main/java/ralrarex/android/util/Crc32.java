/*
 * Computes the standard CRC-32 of a byte array with a 256-entry table that is built on the first
 * call and kept in a static field. The result lies in 0..0xFFFFFFFF, and an empty array returns 0.
 */
package ralrarex.android.util;

public final class Crc32 {

	public static long checksum(byte[] data) {
		int run = data.length;
		if (Crc32.crcTable == null) {
			Crc32.crcTable = new long[256];
			for (int n = 0; n < 256; n++) {
				long c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1L) != 0L) {
						c = (c >> 1) ^ 0xedb88320L;
					} else {
						c = (c >> 1);
					}
				}
				Crc32.crcTable[n] = c;
			}
		}
		long crc = 0xffffffffL;
		for (int n = 0; n < run; n++) {
			// Masking with 255 after the XOR discards the sign bits of data[n], so only its low
			// eight bits choose the table entry.
			crc = Crc32.crcTable[(int) ((crc ^ data[n]) & 255)] ^ (crc >> 8);
		}
		return crc ^ 0xffffffffL;
	}

	// ========================================================================
	// static field
	// ========================================================================

	private static long[] crcTable = null;

}
