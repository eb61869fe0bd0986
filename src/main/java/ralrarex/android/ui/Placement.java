package ralrarex.android.ui;

/**
 * An animated icon on an image: frames[i] = { sx, sy, w, h } are shown in turn, and
 * offsets[kind] = { dx, dy, w, h } is the touch box of a button placed with it.
 */
public class Placement {

	private final ImageBuffer image;
	private final short[][] frames;
	private final short[][] offsets;
	private int step;

	public Placement(ImageBuffer image, short[][] frames, short[][] offsets) {
		this.image = image;
		this.frames = frames;
		this.offsets = offsets;
	}

	public short[] getOffsets(int kind) {
		return this.offsets[kind];
	}

	/** 自分のコマを 1 進める */
	public void advance() {
		this.step++;
	}

	/** コマを最初に戻す */
	public void clear() {
		this.step = 0;
	}

	/** counter（全体の経過コマ）と自分のコマを足したコマを (x, y) に描く */
	public void draw(DrawTarget g, float x, int y, int counter) {
		short[] f = this.frames[(this.step + counter) % this.frames.length];
		g.drawImage(this.image, x, y, f[0], f[1], f[2], f[3]);
	}
}
