package app.game;

import ralrarex.android.geom.Trig;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.ImageBuffer;

//--------------------------------------------------------------------------------
// 画面まわりの共有値と、起動時に作る描画用テーブル
//--------------------------------------------------------------------------------
public final class GameScreen {

	static int focusIndex = -1; // 画面のフォーカス位置(-1 でなし)
	static int activeSound; // 鳴っている効果音(applyChoice が止める)
	public static ImageBuffer display; // タッチコマンド画像(comtouch.dat の 61 番)

	// 描画情報初期化: データを持たない計算テーブルを作る
	public static void initGameData() {
		// 1.5度刻みの240個、100倍. 添字は向き+90度なので cosTable が x、sinTable が y(下向き)の歩幅
		BaseForm.cosTable = new int[240];
		BaseForm.sinTable = new int[240];
		for (int i = 0; i < 240; i++) {
			BaseForm.cosTable[i] = Math.round(Trig.sinDegrees(i * 1.5F) * 100);
			BaseForm.sinTable[i] = Math.round(Trig.sinDegrees(i * 1.5F + 90) * 100);
		}
		// calcAngle 用: atan2(y, x)、x と y は 0..15、4096 で一周
		BaseForm.atanTable = new int[16][16];
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				BaseForm.atanTable[y][x] = (int) Math.round(Math.atan2(y, x) * 4096 / (2 * Math.PI));
			}
		}
	}

	// 題名つきの窓(中央寄せ)
	public static void drawTitle(DrawTarget g, int width, int height, int dy, String title) {
		BaseForm.drawDialogBox(g, width, height, dy, title);
	}

	// 枠(左上と右下の座標)
	public static void drawBox(DrawTarget g, int x1, int y1, int x2, int y2) {
		BaseForm.drawWindowFrame(g, x1, y1, x2, y2);
	}
}
