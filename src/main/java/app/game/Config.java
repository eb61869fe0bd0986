/*
 * Keeps three integer settings in a shared array indexed by key; setting key 0 also resets
 * BaseForm.panStateA to the staggered offsets {0, -3, -6} and toastType to 0.
 */
package app.game;

//--------------------------------------------------------------------------------
// 表示設定: 0 = ポップアップ枠の状態(drawFrame の state)、2 = 事務所(gameMode)
//--------------------------------------------------------------------------------
public final class Config {

	static int[] values = new int[3];

	public static void applyConfig(int key, int value) {
		values[key] = value;
		if (key == 0) {
			// 枠の演出をやり直す: パネルは少しずつ遅れてせり上がり、マスコットは状態ごとに選び直す
			BaseForm.panStateA = new int[] {0, -3, -6};
			BaseForm.toastType = 0;
		}
	}
}
