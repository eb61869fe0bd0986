/*
 * Lazily wraps the system Vibrator. onEvent cancels vibration and clears active, and update(),
 * called each frame, keeps cancelling until setActive(true) allows vibration again.
 */
package ralrarex.android.ui;

import android.content.Context;
import android.os.Vibrator;

/**
 * 振動. 振動機能の無い端末では getInstance() が null.
 * バックグラウンド・ロック・終了のイベントで振動を止める.
 */
public final class Haptics {

	public static Haptics getInstance() {
		if (Haptics.instance == null) {
			Vibrator vibrator = (Vibrator) IApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			// Nothing is cached when there is no vibrator, so each call repeats the lookup.
			if (vibrator == null || !vibrator.hasVibrator()) {
				return null;
			}
			Haptics.instance = new Haptics(vibrator);
		}
		return Haptics.instance;
	}

	private static Haptics instance = null;

	private final Vibrator vibrator;

	private boolean active = true;

	private Haptics(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

	/** 1=バックグラウンド, 2=ロック, 8=終了 */
	public void onEvent(int event) {
		// Every event code has the same effect.
		this.active = false;
		this.vibrator.cancel();
	}

	/** 毎フレーム: 止めている間は振動させない */
	public void update() {
		if (!this.active) {
			this.vibrator.cancel();
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
