package ralrarex.android.io;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer that is written whole and then read back in pieces.
 */
public final class ByteChunkStream extends ByteArrayOutputStream {

	public byte[] readRange(int offset, int length) {
		byte[] range = new byte[length];
		System.arraycopy(this.buf, offset, range, 0, length);
		return range;
	}
}
