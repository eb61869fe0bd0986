package ralrarex.android.ui;

import java.io.IOException;

/**
 * An image bundle: a util.ResourceArchive index whose entries "0.png", "1.png", ... become
 * images[0], images[1], ... with one entry state each.
 */
public final class ResourceArchive {

	public ImageBuffer[] images;

	public Entry[] entries;

	public void load(byte[] data) throws IOException {
		ralrarex.android.util.ResourceArchive archive = new ralrarex.android.util.ResourceArchive(data);
		int count = 0;
		while (archive.contains(count + ".png")) {
			count++;
		}
		this.images = new ImageBuffer[count];
		this.entries = new Entry[count];
		for (int i = 0; i < count; i++) {
			this.images[i] = ImageBuffer.load(archive.readBytes(i + ".png"));
			this.entries[i] = new Entry();
		}
		archive.release();
	}

	/**
	 * Drops the bundle; images already handed out stay usable and are disposed by their holders.
	 */
	public void dispose() {
		this.images = null;
		this.entries = null;
	}

	/**
	 * Playback state of one entry: mode 0 idle, 1 active; frame counts from 0.
	 */
	public static final class Entry {

		public int mode;

		public int frame;

		public void reset() {
			this.frame = 0;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}
	}
}
