/*
 * Forwards drawItemWithState unchanged to app.screen.GameScreen and returns its GestureRegion, so
 * callers in this package can reach it under this short name.
 */
package screen;

import ralrarex.android.frame.GestureRegion;
import ralrarex.android.frame.RegionConfig;
import ralrarex.android.ui.DrawTarget;

/**
 * app.screen.GameScreen の別名 (SpForm からは app が BaseForm のフィールドと重なるため)。
 */
public final class GameScreen {
	public static GestureRegion drawItemWithState(DrawTarget target, int kind, int x, int y, int w, int h, int flags, RegionConfig val) {
		return app.screen.GameScreen.drawItemWithState(target, kind, x, y, w, h, flags, val);
	}
}
