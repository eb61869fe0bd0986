package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * <em>入出力のユーティリティー</em>
 * </p>
 *
 */
public final class StreamIO {

	/***********************************************************************************************
	 * writeXXX
	 */

	public static void writeInt(OutputStream out, int value) throws IOException {
		// Big-endian: 0x01020304 is written as 01 02 03 04.
		out.write((byte)((value >> 24) & 0xff));
		out.write((byte)((value >> 16) & 0xff));
		out.write((byte)((value >> 8) & 0xff));
		out.write((byte)((value >> 0) & 0xff));
	}

	public static void writeLong(OutputStream out, long value) throws IOException {
		out.write((byte)((value >> 56) & 0xff));
		out.write((byte)((value >> 48) & 0xff));
		out.write((byte)((value >> 40) & 0xff));
		out.write((byte)((value >> 32) & 0xff));
		out.write((byte)((value >> 24) & 0xff));
		out.write((byte)((value >> 16) & 0xff));
		out.write((byte)((value >> 8) & 0xff));
		out.write((byte)((value >> 0) & 0xff));
	}
	
	/**
	 * {@linkplain String#getBytes()} を指定し、 {@linkplain #writeBytes(OutputStream, byte[], boolean)} を呼び出す。
	 *
	 * @param out 出力ストリーム
	 * @param value 文字列
	 * @throws IOException
	 */
	public static void writeString(OutputStream out, String value) throws IOException {
		writeBytes(out, value.getBytes(), true);
	}

	/**
	 * short を書き込む。
	 *
	 * @param out 出力ストリーム
	 * @param value short値
	 * @throws IOException
	 */
	public static void writeShort(OutputStream out, short value) throws IOException {
		out.write((byte)((value >> 8) & 0xff));
		out.write((byte)((value >> 0) & 0xff));
	}

	/**
	 * バイトデータをストリームに書き込む。
	 *
	 * @param out 出力ストリーム
	 * @param value バイトデータ
	 * @param prefix データ長を出力するなら true
	 * @throws IOException
	 */
	public static void writeBytes(OutputStream out, byte[] value, boolean prefix) throws IOException {
		if(prefix) {
			// The length prefix is a 4-byte big-endian int. value must not be null.
			writeInt(out, value.length);
		}
		if(value.length > 0) {
			out.write(value);
		}
	}

	/***********************************************************************************************
	 * readXXX
	 */

	/**
	 * 可変長のデータ転送サイズを読み込む。
	 *
	 * @param in 入力ストリーム
	 * @return バイトデータ
	 * @throws IOException
	 */
	public static byte[] readPrefixedBytes(InputStream in) throws IOException {
		// A negative length read from the stream makes readFully throw IOException.
		return readFully(in, readInt(in));
	}

	/**
	 * ストリームデータを固定長で全て取得する。
	 *
	 * @param in 入力ストリーム
	 * @param size 固定長 バイト単位
	 * @return バイトデータ
	 * @throws IOException
	 * @throws EOFException
	 */
	public static byte[] readFully(InputStream in, int size) throws IOException {
		if(size < 0)
			throw new IOException("invalid size[" + size + "]");

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The buffer is capped at 8192 bytes, so a large size claimed by the stream does not
		// allocate everything up front. A size of 0 returns an empty array without reading.
		byte[] block = new byte[Math.min(size, 8192)];
		int totalSize = 0;

		while(totalSize < size) {
			int bytes = in.read(block, 0, Math.min(block.length, size - totalSize));

			// End of stream ends the loop, and the check below turns a short read into
			// EOFException.
			if(bytes < 0)
				break;

			totalSize += bytes;

			if(bytes > 0)
				output.write(block, 0, bytes);
		}
		if(totalSize < size)
			throw new EOFException("request[" + size + "] read[" + totalSize + "]");

		return output.toByteArray();
	}

	/**
	 * Reads until end of stream. It does not close the stream, and an IOException is rethrown
	 * unchecked.
	 */
	public static byte[] readAll(InputStream in) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] data = new byte[1024];

			for(; ; ) {
				int bytes = in.read(data, 0, data.length);
				if(bytes < 0)
					break;
				if(bytes > 0)
					output.write(data, 0, bytes);
			}
			return output.toByteArray();
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * バイトを読み込む。
	 *
	 * @param in 入力ストリーム
	 * @return byte値
	 * @throws IOException
	 */
	public static byte readByte(InputStream in) throws IOException {
		return readFully(in, 1)[0];
	}

	/**
	 * shortを読み込む。
	 *
	 * @param in 入力ストリーム
	 * @return short値
	 * @throws IOException
	 */
	public static short readShort(InputStream in) throws IOException {
		byte[] block = readFully(in, 2);

		return (short)(
				((block[0] & 0xff) << 8)
				| (block[1] & 0xff)
				);
	}

	/**
	 * intを読み込む。
	 *
	 * @param in 入力ストリーム
	 * @return int値
	 * @throws IOException
	 */
	public static int readInt(InputStream in) throws IOException {
		byte[] block = readFully(in, 4);

		// Masking with 0xff stops sign extension. Bytes FF 00 00 01 give 0xFF000001.
		return ((block[0] & 0xff) << 24)
				| ((block[1] & 0xff) << 16)
				| ((block[2] & 0xff) << 8)
				| (block[3] & 0xff);
	}

	/**
	 * long を読み込む
	 * 
	 * @param in 入力ストリーム
	 * @return long値
	 * @throws IOException
	 */
	public static long readLong(InputStream in) throws IOException {
		return ByteConverter.readLong(readFully(in, 8));
	}

	// 検査例外を宣言せずにそのまま送出する
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure makes this cast unchecked, so a checked exception passes through without
		// being declared. The return type lets callers write "throw".
		throw (T) thrown;
	}
}
