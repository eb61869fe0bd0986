package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * Text size in pixels (0 = default) plus an x/y offset applied when drawn. Uses the default
 * typeface, so Japanese text renders through the system fallback fonts.
 */
public class Font {

	/** 大きさ 0 のときの文字サイズ */
	static final int DEFAULT_SIZE = 12;

	int size, dx, dy;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Font(int size, int dx, int dy) {
		this.size = size;
		this.dx = dx;
		this.dy = dy;
	}

	/**
	 * "size,dx,dy" from the layout data, e.g. "11,,+2" or "10,-5,+2"; an empty field is 0.
	 */
	public static Font of(String spec) {
		String[] f = spec.split(",", -1);
		int[] v = new int[3];
		for (int i = 0; i < v.length && i < f.length; i++) {
			v[i] = f[i].trim().length() == 0 ? 0 : Integer.parseInt(f[i].trim());
		}
		return new Font(v[0], v[1], v[2]);
	}

	public int getSize() {
		return this.size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/** 実際に使う文字サイズ */
	float px() {
		return this.size > 0 ? this.size : DEFAULT_SIZE;
	}

	public int stringWidth(String s) {
		this.paint.setTextSize(this.px());
		return (int) Math.ceil(this.paint.measureText(s));
	}
}
