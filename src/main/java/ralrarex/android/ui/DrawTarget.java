/*
 * Keeps the colour, blend alpha, origin, scale, viewport and matrix in fields. apply() rebuilds
 * the Canvas matrix from these fields after each change. The clip uses at most one outstanding
 * Canvas save level. One shared Paint is set up per draw by prepare(), and many public methods are
 * plain aliases of a few core ones.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Graphics in the feature-phone style, drawing into a Bitmap through a Canvas and one Paint.
 * Coordinates go through the origin (setOrigin/translate, absolute), then the scale in percent,
 * then the viewport offset in pixels, then the matrix set by setMatrix.
 * Text anchors: 2 centres and 1 or 4 right-aligns x (2 wins, so -1 centres); 32 centres y,
 * otherwise y is the top of the text.
 */
public class DrawTarget {

	public static final int HCENTER = 2;
	public static final int RIGHT = 4;
	public static final int VCENTER = 32;

	public static int rgb(int r, int g, int b) {
		return Color.rgb(r, g, b);
	}

	private final Bitmap bitmap;
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private final Matrix matrix = new Matrix();
	private final Rect src = new Rect();
	private final RectF dst = new RectF();
	private Viewport viewport = new Viewport();
	private final Font font = new Font(0, 0, 0);
	private int color, alpha, originX, originY, scale;
	/**
	 * True while one save() level is open for the clip; nested clipRect calls intersect inside it,
	 * and one restore() drops them all.
	 */
	private boolean clipped;
	/** setBounds の矩形（x, y, w, h）。fillRect() が塗る */
	private final float[] bounds = new float[4];
	private DrawState saved;

	public DrawTarget(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.canvas = new Canvas(bitmap);
		this.reset();
	}

	public Canvas getCanvas() {
		return this.canvas;
	}

	/** 色・半透明・拡大率・原点・クリップ・行列・文字サイズを初期状態に戻す */
	public void reset() {
		// The clip is dropped first because restore() brings back the matrix from save time; the
		// apply() at the end then rebuilds it from the fields.
		this.resetClip();
		this.color = Color.BLACK;
		this.alpha = 255;
		this.originX = this.originY = 0;
		this.scale = 100;
		this.matrix.reset();
		this.paint.setFilterBitmap(false);
		this.font.setSize(0);
		this.apply();
	}

	public void resetState() {
		this.reset();
	}

	/** 座標変換を Canvas に反映する */
	private void apply() {
		// setMatrix replaces the Canvas matrix, so transforms never stack across calls. For
		// example, origin (10, 0), scale 200 and offset (5, 0) map x = 3 to (3 + 10) * 2 + 5 = 31
		// before the matrix.
		this.canvas.setMatrix(this.matrix);
		this.canvas.translate(this.viewport.offset[0], this.viewport.offset[1]);
		this.canvas.scale(this.scale / 100f, this.scale / 100f);
		this.canvas.translate(this.originX, this.originY);
	}

	private Paint prepare() {
		this.paint.setColor(this.color);
		// The colour's own alpha is multiplied by the blend alpha. For example, colour alpha 255
		// with blend 128 gives 128, and colour alpha 128 with blend 128 gives 64.
		this.paint.setAlpha(Color.alpha(this.color) * this.alpha / 255);
		return this.paint;
	}

	// ---- 色と半透明 ----

	public void setColor(int r, int g, int b) {
		this.color = Color.rgb(r, g, b);
	}

	public void setColor(int argb) {
		this.color = argb;
	}

	public int getColor() {
		return this.color;
	}

	public void setRgb(int r, int g, int b) {
		this.setColor(r, g, b);
	}

	public void setColorValue(int argb) {
		this.setColor(argb);
	}

	public void setPaint(int argb) {
		this.setColor(argb);
	}

	/** mode 0 で不透明、それ以外は src の不透明度(0-255)で重ねる。dst は 255 - src として渡される */
	public void setBlend(int mode, int src, int dst) {
		this.alpha = mode == 0 ? 255 : src;
	}

	public void setBlend(int mode, int src) {
		this.setBlend(mode, src, 255 - src);
	}

	public void resetBlend() {
		this.setBlend(0, 255, 0);
	}

	public void setTint(int mode, int src, int dst) {
		this.setBlend(mode, src, dst);
	}

	public void resetTint() {
		this.resetBlend();
	}

	public void setFilter(boolean filter) {
		this.paint.setFilterBitmap(filter);
	}

	public boolean isFiltered() {
		return this.paint.isFilterBitmap();
	}

	// ---- 座標系 ----

	public void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
		this.apply();
	}

	public void translate(int x, int y) {
		this.setOrigin(x, y);
	}

	public int getTranslateX() {
		return this.originX;
	}

	public int getTranslateY() {
		return this.originY;
	}

	public int getOffsetX() {
		return this.originX;
	}

	public int getOffsetY() {
		return this.originY;
	}

	public int getOffset() {
		return this.originX;
	}

	/** 拡大率（パーセント、100 で等倍） */
	public void setScale(int percent) {
		this.scale = percent;
		this.apply();
	}

	public int getScale() {
		return this.scale;
	}

	public void setViewport(Viewport viewport) {
		this.viewport = viewport;
		this.apply();
	}

	/** ビューポートのずらし量（ピクセル） */
	public int[] getScrollOffset() {
		// Returns the viewport's own array, so writing to it changes the offset used at the next
		// apply().
		return this.viewport.offset;
	}

	public void setMatrix(Matrix m) {
		// The matrix is copied in and getMatrix copies it out, so later changes to either Matrix
		// object do not reach the canvas.
		this.matrix.set(m);
		this.apply();
	}

	public Matrix getMatrix() {
		return new Matrix(this.matrix);
	}

	// ---- クリップ ----

	/** クリップを置き換える */
	public void setClip(float x, float y, float w, float h) {
		// Resetting first stops the new rectangle from being intersected with the old clip.
		// Coordinates are taken through the current transform.
		this.resetClip();
		this.clipRect(x, y, w, h);
	}

	/** 今のクリップと重ねる */
	public void clipRect(float x, float y, float w, float h) {
		if (!this.clipped) {
			this.canvas.save();
			this.clipped = true;
		}
		this.canvas.clipRect(x, y, x + w, y + h);
	}

	public void resetClip() {
		if (this.clipped) {
			this.canvas.restore();
			this.clipped = false;
			// A setOrigin or setScale made while clipped was lost by restore(), so the transform
			// is reapplied from the fields.
			this.apply();
		}
	}

	public void setClipRect(int x, int y, int w, int h) {
		this.setClip(x, y, w, h);
	}

	public void setCrop(int x, int y, int w, int h) {
		this.setClip(x, y, w, h);
	}

	public void clearClip() {
		this.resetClip();
	}

	/** 描画の区切り。掛けてあるクリップを外す */
	public void commit() {
		this.resetClip();
	}

	public void flush() {
		this.resetClip();
	}

	// ---- 図形 ----

	public void fillRect(float x, float y, float w, float h) {
		this.canvas.drawRect(x, y, x + w, y + h, this.prepare());
	}

	/** 矩形を覚えて塗る */
	public void setBounds(float x, float y, int w, int h) {
		this.bounds[0] = x;
		this.bounds[1] = y;
		this.bounds[2] = w;
		this.bounds[3] = h;
		// The rectangle is painted at once; the no-argument fillRect repaints the same stored
		// rectangle later.
		this.fillRect();
	}

	public void fillRect() {
		this.fillRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
	}

	public void drawRect(int x, int y, int w, int h) {
		Paint p = this.prepare();
		p.setStyle(Paint.Style.STROKE);
		this.canvas.drawRect(x, y, x + w, y + h, p);
		// The Paint is shared, so it goes back to FILL, which the other shape and text calls rely
		// on.
		p.setStyle(Paint.Style.FILL);
	}

	public void strokeRect(int x, int y, int w, int h) {
		this.drawRect(x, y, w, h);
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		this.canvas.drawLine(x1, y1, x2, y2, this.prepare());
	}

	/** クリップ内を一色で塗りつぶす */
	public void clear(int r, int g, int b) {
		// Ignores the current colour and blend alpha.
		this.canvas.drawColor(Color.rgb(r, g, b));
	}

	// ---- 画像 ----

	/** 転送元 (sx, sy, sw, sh) を転送先 (dx, dy, dw, dh) へ拡大縮小して描く */
	public void drawImage(ImageBuffer image, float dx, float dy, float dw, float dh, int sx, int sy,
			int sw, int sh) {
		this.src.set(sx, sy, sx + sw, sy + sh);
		this.dst.set(dx, dy, dx + dw, dy + dh);
		Paint p = this.prepare();
		// Bitmaps use only the blend alpha; this replaces the colour-scaled alpha that prepare()
		// set.
		p.setAlpha(this.alpha);
		this.canvas.drawBitmap(image.getBitmap(), this.src, this.dst, p);
	}

	/** 転送元 (sx, sy, w, h) を (dx, dy) へ等倍で描く */
	public void drawImage(ImageBuffer image, float dx, float dy, int sx, int sy, int w, int h) {
		this.drawImage(image, dx, dy, w, h, sx, sy, w, h);
	}

	public void drawImage(ImageBuffer image, float dx, float dy) {
		this.drawImage(image, dx, dy, 0, 0, image.getWidth(), image.getHeight());
	}

	public void drawRegion(ImageBuffer image, float dx, float dy, int sx, int sy, int w, int h) {
		this.drawImage(image, dx, dy, sx, sy, w, h);
	}

	public void drawRegion(ImageBuffer image, float dx, float dy, float dw, float dh, int sx, int sy,
			int sw, int sh) {
		this.drawImage(image, dx, dy, dw, dh, sx, sy, sw, sh);
	}

	public void drawScaledRegion(ImageBuffer image, float dx, float dy, float dw, float dh, int sx,
			int sy, int sw, int sh) {
		this.drawImage(image, dx, dy, dw, dh, sx, sy, sw, sh);
	}

	public void drawTexture(ImageBuffer image, float dx, float dy, float dw, float dh, int sx, int sy,
			int sw, int sh) {
		this.drawImage(image, dx, dy, dw, dh, sx, sy, sw, sh);
	}

	public void drawSprite(ImageBuffer image, float dx, float dy, float dw, float dh, int sx, int sy,
			int sw, int sh) {
		this.drawImage(image, dx, dy, dw, dh, sx, sy, sw, sh);
	}

	// ---- 文字 ----

	public Font getFont() {
		return this.font;
	}

	/** font の大きさとずらし量で描く。anchor はクラス説明の通り */
	public void drawString(Font f, String s, float x, float y, int anchor) {
		Paint p = this.prepare();
		// Antialiasing is on only for text and is turned off again, so shapes stay aliased.
		p.setAntiAlias(true);
		p.setTextSize(f.px());
		x += f.dx;
		y += f.dy;
		if ((anchor & HCENTER) != 0) {
			x -= p.measureText(s) / 2;
		} else if ((anchor & (RIGHT | 1)) != 0) {
			x -= p.measureText(s);
		}
		Paint.FontMetrics fm = p.getFontMetrics();
		// Ascent is negative, so with an ascent of -11 the top anchor puts the baseline at y + 11.
		// With an ascent of -11 and a descent of 3, VCENTER puts the baseline at y + 4.
		y -= (anchor & VCENTER) != 0 ? (fm.ascent + fm.descent) / 2 : fm.ascent;
		this.canvas.drawText(s, x, y, p);
		p.setAntiAlias(false);
	}

	public void drawString(Font f, String s, float x, float y) {
		this.drawString(f, s, x, y, 0);
	}

	public void drawString(String s, float x, float y, int anchor) {
		this.drawString(this.font, s, x, y, anchor);
	}

	public void drawString(String s, float x, float y) {
		this.drawString(this.font, s, x, y, 0);
	}

	public void drawText(String s, int x, int y, int anchor) {
		this.drawString(s, x, y, anchor);
	}

	public void drawText(String s, int x, int y) {
		this.drawString(s, x, y, 0);
	}

	public void drawTextAt(String s, int x, int y, int anchor) {
		this.drawString(s, x, y, anchor);
	}

	public void drawFontText(Font f, String s, int x, int y) {
		this.drawString(f, s, x, y, 0);
	}

	public void drawFontTextAt(Font f, String s, int x, int y, int anchor) {
		this.drawString(f, s, x, y, anchor);
	}

	/** 下端に沿って x から、1 ドット右下に shadow 色の影を付けて描く */
	public void drawLabel(String s, int x, int shadow) {
		// Converts the bitmap height into unscaled units above the origin, then steps up one text
		// height and one dot; the viewport and matrix are not counted. For example, height 480,
		// scale 200, originY 0 and size 12 give 240 - 12 - 1 = 227.
		float y = this.bitmap.getHeight() * 100f / this.scale - this.originY - this.font.px() - 1;
		int c = this.color;
		// The colour is swapped in and out directly, so the shadow uses the same blend alpha as
		// the text.
		this.color = shadow;
		this.drawString(s, x + 1, y + 1);
		this.color = c;
		this.drawString(s, x, y);
	}

	// ---- 状態 ----

	/** 色・半透明・文字サイズを取り出す */
	public DrawState getState() {
		// Only colour, blend alpha and text size are captured; origin, scale, clip and matrix are
		// not.
		DrawState state = new DrawState();
		state.color = this.color;
		state.alpha = this.alpha;
		state.textSize = this.font.size;
		return state;
	}

	public void setState(DrawState state) {
		this.color = state.color;
		this.alpha = state.alpha;
		this.font.setSize(state.textSize);
	}

	public void save() {
		this.saved = this.getState();
	}

	public void restore() {
		// Needs an earlier save(), since saved starts out null.
		this.setState(this.saved);
	}

	/** Bitmap から切り離す（Bitmap は ImageBuffer 側で解放する） */
	public void release() {
		this.resetClip();
		this.canvas.setBitmap(null);
	}

	public void recycle() {
		this.release();
	}
}
