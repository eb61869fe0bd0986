/*
 * Reads named resources from one of two sources: a packed archive held in memory, or loose files
 * under a directory. In directory mode, the packed archive is the fallback. The packed index
 * starts with three ints (a value that is read but unused, the data length, and the entry count).
 * Then come count names, count offsets, count sizes, one flag byte per entry, and the data block.
 * Each entry in the data block begins with a four-byte big-endian length, followed by its bytes.
 * Name lookups ignore case and try every candidate path from ResourceLoader. Entries with flag bit
 * 1 set and a positive size are refused with an exception.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.io.ResourceCache;
import ralrarex.android.io.ResourceLoader;
import ralrarex.common.PathUtil;

public final class ResourceArchive {

	public ResourceArchive(byte[] buffer) throws IOException {
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(buffer);
			// The whole buffer is parsed here. basePath stays null, so every later lookup uses the
			// in-memory index.
			this.readIndex(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	public ResourceArchive(String dir) throws IOException {
		this.basePath = dir;
		if (!this.basePath.endsWith("/")) {
			this.basePath = this.basePath + "/";
		}
		// ** "dir/" -> "dir.dat", also tried as "dir/dir.dat"
		String path = this.basePath.substring(0, this.basePath.length() - 1) + ".dat";
		// The second candidate repeats the base path: dir "res" gives "res.dat" and then
		// "res/res.dat". If neither opens, no index is read and names stays null, so findIndex
		// returns -1 for every name.
		String[] names = { path, this.basePath + path };
		for (int i = 0; i < names.length; i++) {
			InputStream is = this.openStream(names[i]);
			if (is == null) {
				continue;
			}
			try {
				this.readIndex(is);
			} finally {
				if (is != null) {
					is.close();
				}
			}
			// The loop stops after the first archive that opens. An IOException from readIndex
			// propagates after the stream is closed.
			break;
		}
	}

	private void readIndex(InputStream is) throws IOException {
		int reserved = StreamIO.readInt(is);
		int dataLength = StreamIO.readInt(is);
		int count = StreamIO.readInt(is);
		this.names = new String[count];
		this.offsets = new int[count];
		this.sizes = new int[count];
		this.flags = new byte[count];
		// Sections are read in order (all names, then all offsets, then all sizes), so each
		// section must hold exactly count entries.
		for (int i = 0; i < count; i++) {
			int nameByteSize = StreamIO.readInt(is);
			byte[] nameBuffer = StreamIO.readFully(is, nameByteSize);
			this.names[i] = new String(nameBuffer);
		}
		for (int i = 0; i < count; i++) {
			this.offsets[i] = StreamIO.readInt(is);
		}
		for (int i = 0; i < count; i++) {
			this.sizes[i] = StreamIO.readInt(is);
		}
		// The array allocated above is replaced by the bytes read here, one per entry.
		this.flags = StreamIO.readFully(is, this.flags.length);
		this.data = StreamIO.readFully(is, dataLength);
	}

	private byte[] data;

	private int[] offsets;

	private int[] sizes;

	private String[] names;

	private byte[] flags;

	private String basePath;

	private int findIndex(String path) {
		if (path == null || this.names == null) {
			return -1;
		}
		// The name is trimmed and converted to asset form before candidates are built.
		path = path.trim();
		path = PathUtil.toAssetName(path);
		String[] candidates = ResourceLoader.resolveCandidates(path);
		for (int k = 0; k < candidates.length; k++) {
			String c = candidates[k];
			for (int i = 0; i < this.names.length; i++) {
				// 名前は大文字小文字を区別しない
				if (c.equalsIgnoreCase(this.names[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	private InputStream openStream(String candidate) {
		candidate = PathUtil.toAssetName(candidate);
		InputStream is = null;
		try {
			// A leading slash means a class-path resource, and anything else goes through
			// ResourceLoader. Any failure yields null rather than an exception.
			if (candidate.startsWith("/")) { //$NON-NLS-1$
				is = getClass().getResourceAsStream(candidate);
			} else {
				is = ResourceLoader.openStream(candidate);
			}
		} catch (Exception ex) {
		}
		return is;
	}

	private boolean exists(String candidate) {
		candidate = PathUtil.toAssetName(candidate);
		boolean has = false;
		if (candidate.startsWith("/")) {
			InputStream is = getClass().getResourceAsStream(candidate);
			if (is != null) {
				has = true;
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		} else {
			try {
				has = ResourceLoader.exists(candidate);
			} catch (Exception ex) {
			}
		}
		return has;
	}

	public final void release() {
		this.data = null;
		this.flags = null;
		this.sizes = null;
		this.offsets = null;
		this.names = null;
		this.basePath = null;
	}

	public final String getBasePath() {
		return this.basePath;
	}

	public final boolean contains(String name) {
		// With a base path, only the loose-file check is used, and the in-memory index is not
		// consulted.
		if (this.basePath != null) {
			return this.exists(this.basePath + name);
		}
		return this.findIndex(name) != -1;
	}

	public final byte[] readBytes(String name) throws IOException {
		if (this.basePath != null) {
			byte[] buf = null;
			// A cached copy of the loose file is returned directly, which skips the stream read.
			buf = ResourceCache.loadCached(this.basePath + name);
			if (buf != null) {
				return buf;
			}
		}
		long size = -1;
		byte[] cached;
		if (this.basePath != null && (cached = ResourceCache.loadCached(this.basePath + name)) != null) {
			size = cached.length;
		} else {
			int index = this.findIndex(name);
			size = (index == -1) ? -1 : this.sizes[index];
		}
		// This returns null only when no size is known and contains also finds no entry.
		if (((int) size) == -1 && !this.contains(name)) {
			return null;
		}
		byte[] result;
		int readLength = 0;
		byte[] buffer = new byte[1024];
		InputStream is = this.open(name);
		if (is == null) {
			result = null;
		} else {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try {
				// The stream is copied in chunks of up to 1024 bytes until read returns -1.
				while ((readLength = is.read(buffer)) >= 0) {
					bout.write(buffer, 0, readLength);
				}
				result = bout.toByteArray();
			} finally {
				if (bout != null) {
					try {
						bout.close();
					} catch (Exception ex) {
					}
				}
				bout = null;
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
					}
				}
				is = null;
				buffer = null;
			}
		}
		return result;
	}

	public final InputStream open(String name) {
		try {
			if (this.basePath != null) {
				// A loose file takes priority over an archive entry of the same name.
				InputStream is = this.openStream(this.basePath + name);
				if (is != null) {
					return is;
				}
			}
			// ** まずはメモリ上から探す
			int index = this.findIndex(name);
			if (index == -1) {
				return null;
			}
			// The four bytes at the entry's offset are read as a big-endian length. For example,
			// bytes 00 00 01 00 give 256, and the payload is copied from offset+4.
			int size =
				((this.data[this.offsets[index] + 0] & 255) << 24)
					+ ((this.data[this.offsets[index] + 1] & 255) << 16)
					+ ((this.data[this.offsets[index] + 2] & 255) << 8)
					+ ((this.data[this.offsets[index] + 3] & 255) << 0);
			byte[] buffer = new byte[size];
			System.arraycopy(this.data, this.offsets[index] + 4, buffer, 0, size);
			// Flag bit 1 with a positive recorded size is refused. The exception is caught below
			// and rethrown unchanged.
			if ((this.flags[index] & 1) != 0) {
				if (this.sizes[index] > 0) {
					throw new Exception("JarInflater.getInputStream() 圧縮には対応していません");
				}
			}
			return new ByteArrayInputStream(buffer);
		} catch (Throwable ex) {
			// Any failure, checked or not, reaches the caller as the original throwable, even
			// though open declares none.
			throw ResourceArchive.<RuntimeException>sneakyThrow(ex);
		}
	}

	// ** passes any failure on to the caller without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
