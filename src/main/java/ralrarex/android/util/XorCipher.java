/*
 * XORs byte arrays in place with a static key, repeating the key as needed by taking the index
 * modulo the key length. XOR undoes itself, so decrypt just calls encrypt.
 */
package ralrarex.android.util;

public final class XorCipher {

	public static void setKey(byte[] key) {
		XorCipher.key = key;
	}

	public static void decrypt(byte[] data) {
		XorCipher.encrypt(data);
	}

	public static void encrypt(byte[] data) {
		XorCipher.xorInPlace(data, XorCipher.key);
	}

	private static void xorInPlace(byte[] data, byte[] keyArray) {
		for (int i = 0; i < data.length; i++) {
			// For example, a 3-byte key applies key bytes 0, 1, 2, 0, 1 to data bytes 0 through 4.
			data[i] ^= keyArray[i % keyArray.length];
		}
	}

	// ========================================================================
	// static field
	// ========================================================================

	private static byte[] key = { 0 };

}
