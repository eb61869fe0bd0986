package ralrarex.android.ui;

import java.util.ArrayList;

/**
 * Text laid out in a box (x, y, w, h) in one colour: lines are gap pixels apart, the block is
 * placed by the DrawTarget anchor bits (2/4 horizontally, 32 centres it vertically).
 */
public final class TextBox {

	/** 一行で幅 w に収まるまで文字を小さくして描く */
	public static void drawFitted(Font font, DrawTarget g, String s, int x, int y, int w, int h,
			int color, int gap, int anchor) {
		Font f = new Font(font.size, font.dx, font.dy);
		while (f.px() > 1 && f.stringWidth(s) > w) {
			f.setSize((int) f.px() - 1);
		}
		draw(g, f, new String[] { s }, x, y, w, h, color, gap, anchor);
	}

	/** 今の文字で幅 w ごとに折り返して描く（空白があればそこで、無ければ文字単位） */
	public static void drawWrapped(DrawTarget g, String s, float x, float y, float w, float h,
			int color, int gap, int anchor) {
		Font f = g.getFont();
		ArrayList<String> lines = new ArrayList<String>();
		for (String para : s.split("\n")) {
			while (f.stringWidth(para) > w) {
				int n = 1;
				while (n < para.length() && f.stringWidth(para.substring(0, n + 1)) <= w) {
					n++;
				}
				int sp = para.lastIndexOf(' ', n);
				if (sp > 0) {
					n = sp;
				}
				lines.add(para.substring(0, n));
				para = para.substring(n).trim();
			}
			lines.add(para);
		}
		draw(g, f, lines.toArray(new String[lines.size()]), x, y, w, h, color, gap, anchor);
	}

	private static void draw(DrawTarget g, Font f, String[] lines, float x, float y, float w, float h,
			int color, int gap, int anchor) {
		float lh = f.px() + gap;
		if ((anchor & DrawTarget.VCENTER) != 0) {
			y += (h - (lines.length * lh - gap)) / 2;
		}
		if ((anchor & DrawTarget.HCENTER) != 0) {
			x += w / 2;
		} else if ((anchor & DrawTarget.RIGHT) != 0) {
			x += w;
		}
		int old = g.getColor();
		g.setColor(color);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(f, lines[i], x, y + i * lh, anchor & ~DrawTarget.VCENTER);
		}
		g.setColor(old);
	}
}
