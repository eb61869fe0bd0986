package ralrarex.android.ui;

import java.util.ArrayList;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image: a Bitmap decoded from PNG data or an off-screen buffer to draw into. Buffers made by
 * create go back to a pool on dispose while pooling is on, and create takes one of the same size
 * and config from there before allocating.
 */
public class ImageBuffer implements Resource {

	private static final ArrayList<Bitmap> pool = new ArrayList<Bitmap>();
	private static boolean pooling = true;

	private Bitmap bitmap;

	private ImageBuffer(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static void setPooling(boolean on) {
		pooling = on;
	}

	public static ImageBuffer create(int w, int h) {
		return create(w, h, true, Bitmap.Config.ARGB_8888);
	}

	public static ImageBuffer create(int w, int h, boolean hasAlpha, Bitmap.Config config) {
		synchronized (pool) {
			for (int i = 0; pooling && i < pool.size(); i++) {
				Bitmap b = pool.get(i);
				if (b.getWidth() == w && b.getHeight() == h && b.getConfig() == config) {
					pool.remove(i);
					b.setHasAlpha(hasAlpha);
					b.eraseColor(0);
					return new ImageBuffer(b);
				}
			}
		}
		return new ImageBuffer(Bitmap.createBitmap(w, h, config, hasAlpha));
	}

	/** PNG などのデータから読み込む */
	public static ImageBuffer load(byte[] data) {
		return new ImageBuffer(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	public static ImageBuffer decode(byte[] data) {
		return load(data);
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public int getWidth() {
		return this.bitmap.getWidth();
	}

	public int getHeight() {
		return this.bitmap.getHeight();
	}

	/** この画像に描く DrawTarget（呼ぶたびに新しく作る） */
	public DrawTarget getDrawTarget() {
		return new DrawTarget(this.bitmap);
	}

	public DrawTarget getCanvas() {
		return this.getDrawTarget();
	}

	public void dispose() {
		synchronized (pool) {
			if (pooling && this.bitmap.isMutable()) {
				pool.add(this.bitmap);
			} else {
				this.bitmap.recycle();
			}
		}
		this.bitmap = null;
	}

	public void release() {
		this.dispose();
	}
}
