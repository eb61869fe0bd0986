package ralrarex.android.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.util.StreamIO;

/**
 * Whole data files kept on the device (the assets).
 */
public final class ResourceCache {

	/**
	 * Returns the file's bytes, or null when there is no such file.
	 */
	public static byte[] loadCached(String name) throws IOException {
		InputStream in;
		try {
			in = ResourceLoader.openStream(name);
		} catch (FileNotFoundException ex) {
			return null;
		}
		try {
			return StreamIO.readAll(in);
		} finally {
			in.close();
		}
	}
}
