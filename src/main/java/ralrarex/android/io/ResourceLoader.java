package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Localizer;

/**
 * Opens the game's data files, which are Android assets of the running activity.
 */
public final class ResourceLoader {

	/**
	 * Reads the packed resource file "res&lt;kind&gt;_&lt;index&gt;.dat", e.g. (1, 0) gives
	 * "res1_0.dat".
	 */
	public static byte[] openResource(int kind, int index) throws IOException {
		return ResourceCache.loadCached("res" + kind + "_" + index + ".dat");
	}

	/**
	 * The language folder's copy is tried before the plain name.
	 */
	public static String[] resolveCandidates(String path) {
		return new String[] { Localizer.getLanguageDir() + "/" + path, path };
	}

	/**
	 * Throws FileNotFoundException when there is no such asset.
	 */
	public static InputStream openStream(String name) throws IOException {
		return IApplication.getInstance().getAssets().open(name);
	}

	public static boolean exists(String name) {
		try {
			openStream(name).close();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
