/*
 * Converts a tree of int, long, string, byte-array and child-block lists to and from bytes.
 * toBytes writes five fields, each as a big-endian tag, an element count and the elements, and
 * nests each child as its own length-prefixed toBytes output. load reads the same layout back
 * through readFields. The constructors and setters copy the given arrays, so a block does not hold
 * the caller's arrays.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 構造化データを保持および転送するためのブロック。
 *
 */
public final class SerialBlock {

	/**
	 * Arrays that are already set act as a shape for load: they keep their length, and only their
	 * leading elements are overwritten.
	 */
	public SerialBlock[] children;
	public int[] ints;
	public long[] longs;
	public String[] strings;
	public byte[][] blobs;

	public SerialBlock() {
	}

	/**
	 * Copies the given block's arrays, or leaves every field null when it is null; readFields uses
	 * this to seed each new child with the matching existing child's shape.
	 */
	private SerialBlock(SerialBlock copy) {
		if(copy != null) {
			this.setInts(copy.ints);
			this.setLongs(copy.longs);
			this.setStrings(copy.strings);
			this.setBlobs(copy.blobs);
			this.setChildren(copy.children);
		}
	}

	public SerialBlock(SerialBlock[] children,
			int[] ints,
			long[] longs,
			String[] strings,
			byte[][] blobs)
	{
		this.setInts(ints);
		this.setLongs(longs);
		this.setStrings(strings);
		this.setBlobs(blobs);
		this.setChildren(children);
	}

	private void readFields(InputStream in) throws IOException {
		int count = StreamIO.readInt(in);

		for(int i = 0; i < count; i ++) {
			int type = StreamIO.readInt(in);
			int len = StreamIO.readInt(in);

			if(type == 0) {
				// For children, strings and blobs the unit is 4 because each element carries at
				// least a 4-byte length prefix.
				checkLength(in, len, 4);

				// A null array is sized by the stream count; a preset shorter array keeps its
				// length, and the surplus elements are still read so the stream position stays
				// correct, then dropped.
				if(this.children == null) {
					this.children = new SerialBlock[len];
				}

				for(int j = 0; j < len; j ++) {
					SerialBlock child = new SerialBlock((j < this.children.length)? this.children[j] : null);
					child.load(StreamIO.readPrefixedBytes(in));

					if(0 <= j && j < this.children.length) {
						this.children[j] = child;
					}
				}
			} else if(type == 1) {
				checkLength(in, len, 4);

				if(this.ints == null) {
					this.ints = new int[len];
				}

				for(int j = 0; j < len; j ++) {
					int value = StreamIO.readInt(in);

					if(0 <= j && j < this.ints.length) {
						this.ints[j] = value;
					}
				}
			} else if(type == 2) {
				checkLength(in, len, 8);

				if(this.longs == null) {
					this.longs = new long[len];
				}

				for(int j = 0; j < len; j ++) {
					long value = StreamIO.readLong(in);

					if(0 <= j && j < this.longs.length) {
						this.longs[j] = value;
					}
				}
			} else if(type == 3) {
				checkLength(in, len, 4);

				if(this.strings == null) {
					this.strings = new String[len];
				}

				for(int j = 0; j < len; j ++) {
					byte[] value = StreamIO.readPrefixedBytes(in);

					if(0 <= j && j < this.strings.length) {
						// Strings are decoded by charset detection, while writeFields encodes them
						// with the platform default charset.
						this.strings[j] = TextUtil.decodeText(value);
					}
				}
			} else if(type == 4) {
				checkLength(in, len, 4);

				if(this.blobs == null) {
					this.blobs = new byte[len][];
				}

				for(int j = 0; j < len; j ++) {
					byte[] value = StreamIO.readPrefixedBytes(in);

					if(0 <= j && j < this.blobs.length) {
						this.blobs[j] = value;
					}
				}
			}
		}
	}

	private static void checkLength(InputStream in, int len, int unitSize) throws IOException {
		// With 20 bytes left, a count of 6 ints is rejected because 6 > 20 / 4 = 5, so no array is
		// allocated from an oversized count; available() is the remaining byte count of the
		// ByteArrayInputStream that load opens.
		if(len < 0 || len > in.available() / unitSize) {
			throw new IOException("invalid length[" + len + "]");
		}
	}

	private void writeFields(OutputStream out) throws IOException {
		// All five fields are written in tag order, with count 0 for a null array, so a null field
		// reads back as an empty array rather than null.
		final int fieldCount = 5;
		StreamIO.writeInt(out, fieldCount);

		for(int i = 0; i < fieldCount; i ++) {
			StreamIO.writeInt(out, i);
			StreamIO.writeInt(out,
					(i == 0 && this.children != null)? this.children.length :
					(i == 1 && this.ints != null)? this.ints.length :
					(i == 2 && this.longs != null)? this.longs.length :
					(i == 3 && this.strings != null)? this.strings.length :
					(i == 4 && this.blobs != null)? this.blobs.length :
					0);

			if(i == 0) {
				if(this.children != null) {
					for(int j = 0; j < this.children.length; j ++) {
						// Each element must be non-null; a null child, string or blob throws
						// NullPointerException in these loops.
						StreamIO.writeBytes(out, this.children[j].toBytes(), true);
					}
				}
			} else if(i == 1) {
				if(this.ints != null) {
					for(int j = 0; j < this.ints.length; j ++) {
						StreamIO.writeInt(out, this.ints[j]);
					}
				}
			} else if(i == 2) {
				if(this.longs != null) {
					for(int j = 0; j < this.longs.length; j ++) {
						StreamIO.writeLong(out, this.longs[j]);
					}
				}
			} else if(i == 3) {
				if(this.strings != null) {
					for(int j = 0; j < this.strings.length; j ++) {
						StreamIO.writeBytes(out, this.strings[j].getBytes(), true);
					}
				}
			} else if(i == 4) {
				if(this.blobs != null) {
					for(int j = 0; j < this.blobs.length; j ++) {
						StreamIO.writeBytes(out, this.blobs[j], true);
					}
				}
			}
		}
	}

	private void setInts(int[] ints) {
		{
			this.ints = null;

			if(ints != null) {
				this.ints = new int[ints.length];

				System.arraycopy(ints, 0, this.ints, 0, this.ints.length);
			}
		}
	}

	private void setLongs(long[] longs) {
		{
			this.longs = null;

			if(longs != null) {
				this.longs = new long[longs.length];

				System.arraycopy(longs, 0, this.longs, 0, this.longs.length);
			}
		}
	}

	private void setStrings(String[] strings) {
		{
			this.strings = null;

			if(strings != null) {
				this.strings = new String[strings.length];

				// Only the array is copied; the String objects are shared, as strings are
				// immutable.
				System.arraycopy(strings, 0, this.strings, 0, this.strings.length);
			}
		}
	}

	private void setChildren(SerialBlock[] children) {
		{
			this.children = null;

			if(children != null) {
				this.children = new SerialBlock[children.length];

				for(int i = 0; i < this.children.length; i ++) {
					// Children are copied recursively through the copy constructor; a null element
					// becomes a block whose fields are all null.
					this.children[i] = new SerialBlock(children[i]);
				}
			}
		}
	}

	private void setBlobs(byte[][] blobs) {
		{
			this.blobs = null;

			if(blobs != null) {
				this.blobs = new byte[blobs.length][];

				for(int i = 0; i < this.blobs.length; i ++) {
					this.blobs[i] = new byte[blobs[i].length];

					System.arraycopy(blobs[i], 0, this.blobs[i], 0, this.blobs[i].length);
				}
			}
		}
	}

	/**
	 * Fields absent from the data keep their current values, because load merges into the existing
	 * fields rather than clearing them first.
	 */
	public final void load(byte[] data) throws IOException {
		InputStream in = null;

		try{
			in = new ByteArrayInputStream(data);

			this.readFields(in);
		}finally { if(in != null) { in.close(); } }

		// シリアルデータを読み込む
	}

	/**
	 * Serializes the whole child tree recursively; loading the result into a block whose fields
	 * are null restores the same counts and values.
	 */
	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream out = null;

		try {
			out = new ByteArrayOutputStream();
			this.writeFields(out);
			return out.toByteArray();
		} finally { if(out != null) { out.close(); } }

		// シリアルデータを作成する
	}
}
