/*
 * Shows a settings panel of four rows of selectable steps and edits their values through
 * BaseForm's getValue/setValue. Each update moves the row cursor, then steps the selected row's
 * value, then checks whether to close. Drawing registers each step cell as a touch item keyed by
 * the row key ORed with the step index, and registers the close button under 0x30000. The override
 * of setValue turns that key into the closing flag, so the next update saves the record and calls
 * cancel().
 */
package app.game;

import java.io.IOException;

import app.main.Game;
import app.screen.GameScreen;
import ralrarex.android.frame.RegionConfig;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.util.Localizer;

//--------------------------------------------------------------------------------
// 設定(メニューの「設定」): 値は BaseForm.setValue/getValue が本体記録に持つ
// ↑↓で行、←→で値、触ると値が変わる。戻る・メニュー・「閉じる」で本体記録を書いて閉じる
//--------------------------------------------------------------------------------
public final class SettingsForm extends BaseForm {

	/** 行ごとの値のキーと段階の数 */
	private static final int[] KEYS = { 0x80000, 0x90000, 0xA0000, 0x60000 };
	/**
	 * KEYS, STEPS, NAMES and LABELS are indexed together by row. STEPS[r] bounds row r's value to
	 * 0..STEPS[r]-1 and sets its cell width.
	 */
	private static final int[] STEPS = { 6, 6, 2, 2 };
	private static final String[] NAMES = { "BGM", "効果音", "言語", "オートモード" };
	/**
	 * A null entry makes draw show the step number instead of a label.
	 */
	private static final String[][] LABELS = { null, null, { "日本語", "English" }, { "オフ", "オン" } };

	private int row;
	private boolean closing;

	public SettingsForm() {
		super(4);
	}

	@Override
	public boolean init() throws IOException {
		super.init();
		return true;
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		super.update();
		if (uiManager.isRepeated(0x20000) && row > 0) {
			row--;
		}
		if (uiManager.isRepeated(0x80000) && row < KEYS.length - 1) {
			row++;
		}
		// 段階の外へは動かさない
		int v = getValue(KEYS[row], 0);
		if (uiManager.isRepeated(0x10000) && v > 0) {
			setValue(KEYS[row], v - 1);
		}
		if (uiManager.isRepeated(0x40000) && v < STEPS[row] - 1) {
			setValue(KEYS[row], v + 1);
		}
		if (closing || Game.isCancelPressed() || uiManager.isPressed(0x200000)) {
			gameData.save();
			cancel();
		}
		return true;
	}

	@Override
	public void draw(DrawTarget g) {
		// Centers a 240 by 240 panel on the canvas.
		g.setOrigin((g.getCanvas().getWidth() - 240) / 2, (g.getCanvas().getHeight() - 240) / 2);
		drawFrame(g, 10, 20, 220, 200);
		g.setColor(30, 30, 30);
		g.drawTextAt(Localizer.convertForDisplay("設定"), 120, 36, DrawTarget.HCENTER | DrawTarget.VCENTER);
		for (int r = 0; r < KEYS.length; r++) {
			// Every row shares 120 px: 6 steps give w = 20 (x = 100, 120 … 200), and 2 steps give
			// w = 60 (x = 100, 160).
			int y = 56 + r * 32, w = 120 / STEPS[r];
			g.setColor(r == row ? 200 : 30, 30, 30);
			g.drawText(Localizer.convertForDisplay(NAMES[r]), 20, y + 5);
			for (int v = 0; v < STEPS[r]; v++) {
				int x = 100 + v * w;
				if (v == getValue(KEYS[r], 0)) {
					g.setColor(200, 200, 255);
					g.fillRect(x, y, w - 2, 24);
				}
				g.setColor(30, 30, 30);
				g.drawTextAt(LABELS[r] == null ? String.valueOf(v) : Localizer.convertForDisplay(LABELS[r][v]), x + w / 2 - 1, y + 12,
						DrawTarget.HCENTER | DrawTarget.VCENTER);
				// 触った段階がそのまま値になる
				GameScreen.drawItemWithState(g, 8, x, y, w - 2, 24, KEYS[r] | v, RegionConfig.obtain().setRect(1, 1, 4, 4));
			}
		}
		drawFrame(g, 85, 190, 70, 22);
		g.setColor(30, 30, 30);
		g.drawTextAt(Localizer.convertForDisplay("閉じる"), 120, 201, DrawTarget.HCENTER | DrawTarget.VCENTER);
		GameScreen.drawItem(g, 3, 85, 190, 70, 22, 0x30000);
	}

	@Override
	public void setValue(int key, int value) {
		// Only the high bits are compared, so any key 0x3xxxx sets closing and nothing is stored;
		// every other key keeps its value through BaseForm.
		if ((key & ~0xffff) == 0x30000) {
			closing = true;
		} else {
			super.setValue(key, value);
		}
	}

	// 閉じたあとのフォームに同じキー押下を渡さない
	@Override
	public boolean isDead() {
		uiManager.reset();
		return true;
	}
}
