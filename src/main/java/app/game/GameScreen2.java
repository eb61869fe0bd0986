/*
 * A modal dialog job drawn in the middle of a 240-pixel square, with message lines on top and
 * optional selectable rows below. Each update moves focus with wrapping up and down keys, closes
 * on the confirm key keeping focus, or on cancel after setting focus to -1. Taps reach focus
 * through setValue under key group 0x20000, which draw registers for each row. Kind 9 instead
 * pushes a new MainForm from update.
 */
package app.game;

import app.main.Game;
import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.GameView;
import ralrarex.android.util.Localizer;

//--------------------------------------------------------------------------------
// 小窓(ダイアログ)のジョブ. 項目を選ぶと focus にその番号が入って閉じる(取り消しは -1)
// 種類 0 = セーブデータの操作(ロード / はじめから / 削除)、1 = はい / いいえ、9 = ニューゲーム(タイトルを終えて本編へ)、
// ほかは項目なし
// create(文) は文を見せるだけの小窓で決定で閉じる. create(文, 項目) は文の下にタブ区切りの項目を並べる
//--------------------------------------------------------------------------------
public final class GameScreen2 extends Job {

	private static final String[][] ITEMS = { { "ロード", "はじめから", "削除" }, { "はい", "いいえ" } };

	/** 選んでいる項目 */
	public int focus;
	/** 開いた側が持たせる値(タイトルではスロット番号) */
	public int slot;

	/** 窓の上端(240 四方の座標)、-1 で中央 */
	private final int top;
	private final int kind;
	private String[] items;
	private String[] lines = {};

	public GameScreen2(int kind) {
		// The byte cast routes to the two-argument constructor with top -1, which centres the
		// window.
		this(-1, (byte) kind);
	}

	public GameScreen2(int top, byte kind) {
		super(4);
		this.top = top;
		this.kind = kind;
		// Kinds at or beyond ITEMS.length get no rows.
		this.items = kind < ITEMS.length ? ITEMS[kind] : new String[0];
	}

	public static GameScreen2 create(String message) {
		// Kind ITEMS.length has no built-in rows and is not 9, so the dialog only shows the
		// message until create(message, choices) adds rows.
		GameScreen2 dialog = new GameScreen2(-1, (byte) ITEMS.length);
		dialog.lines = Localizer.convertForDisplay(message).split("\n");
		return dialog;
	}

	public static GameScreen2 create(String message, String choices) {
		GameScreen2 dialog = create(message);
		dialog.items = choices.split("\t");
		return dialog;
	}

	/** 選ぶ項目の無い、知らせるだけの小窓か */
	public boolean isTerminal() {
		return items.length == 0;
	}

	// 開いた側と閉じたあとの側に、同じキー押下を渡さない
	@Override
	public boolean init() {
		GameView.getInstance().reset();
		return true;
	}

	@Override
	public boolean update() {
		if (kind == 9) {
			FrameTimer.acquireLock().push(new MainForm());
			return true;
		}
		GameView keys = GameView.getInstance();
		if (items.length > 0) {
			if (keys.isRepeated(0x20000)) {
				// Adding items.length before the remainder keeps focus non-negative: with 3 rows,
				// up from 0 gives (0 - 1 + 3) % 3 = 2.
				focus = (focus - 1 + items.length) % items.length;
			}
			if (keys.isRepeated(0x80000)) {
				focus = (focus + 1) % items.length;
			}
		}
		// Confirm is checked before cancel, so pressing both in one frame keeps the focus.
		if (keys.isPressed(0x100000)) {
			cancel();
		} else if (Game.isCancelPressed()) {
			focus = -1;
			cancel();
		}
		return true;
	}

	@Override
	public void draw(DrawTarget g) {
		g.setOrigin((g.getCanvas().getWidth() - 240) / 2, (g.getCanvas().getHeight() - 240) / 2);
		int w = lines.length > 0 ? 200 : 100;
		// Two message lines and three rows give 2*16 + 3*20 + 10 = 102 pixels.
		int h = lines.length * 16 + items.length * 20 + 10;
		int x = 120 - w / 2;
		int y = top < 0 ? 120 - h / 2 : top;
		BaseForm.drawFrame(g, x, y, w, h);
		g.setColor(30, 30, 30);
		for (int i = 0; i < lines.length; i++) {
			g.drawTextAt(lines[i], 120, y + 13 + i * 16, DrawTarget.HCENTER | DrawTarget.VCENTER);
		}
		if (items.length == 0) {
			// どこを触っても決定
			app.screen.GameScreen.drawItem(g, 3, x, y, w, h, 0);
		}
		for (int i = 0; i < items.length; i++) {
			int iy = y + 5 + lines.length * 16 + i * 20;
			if (i == focus) {
				g.setColor(200, 200, 255);
				g.fillRect(x + 4, iy, w - 8, 20);
				g.setColor(30, 30, 30);
			}
			g.drawTextAt(Localizer.convertForDisplay(items[i]), 120, iy + 10, DrawTarget.HCENTER | DrawTarget.VCENTER);
			// 触った項目が focus になって決定される
			app.screen.GameScreen.drawItem(g, 3, x, iy, w, 20, (2 << 16) | i);
		}
	}

	@Override
	public int getValue(int key, int index) {
		// Masking off the low 16 bits compares only the key group, so any index under 0x20000
		// reads focus.
		return (key & ~0xffff) == 0x20000 ? focus : 0;
	}

	@Override
	public void setValue(int key, int value) {
		if ((key & ~0xffff) == 0x20000) {
			focus = value;
		}
	}

	@Override
	public boolean finishStop() {
		return true;
	}

	@Override
	public boolean isDead() {
		GameView.getInstance().reset();
		return true;
	}
}
