/*
 * The game thread posts the dialog's construction to the app's handler, then waits on this
 * object's monitor. onClick runs on the handler's thread, stores a nonzero result and calls
 * notifyAll. If show() is called on that handler's thread, the posted dialog never runs and the
 * wait never ends.
 */
package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ralrarex.android.util.Localizer;

/**
 * ゲームスレッドから使うモーダルダイアログ. show() は答えが出るまで待つ.
 * type 3 は「はい/いいえ」で 4=はい, 8=いいえ を返す. それ以外は OK だけで 1 を返す.
 */
public final class ConfirmDialog implements DialogInterface.OnClickListener {

	private final int type;

	private final String title;

	private String message = "";

	/** 押されたボタン. 0 は未回答 */
	private int result;

	public ConfirmDialog(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int show() {
		final IApplication app = IApplication.getInstance();
		app.getHandler().post(() -> {
			// The dialog is not cancelable, so only a button press can end the wait in show().
			AlertDialog.Builder builder = new AlertDialog.Builder(app)
					.setTitle(Localizer.convertForDisplay(this.title))
					.setMessage(Localizer.convertForDisplay(this.message))
					.setCancelable(false);
			if (this.type == 3) {
				builder.setPositiveButton(label("はい"), this);
				builder.setNegativeButton(label("いいえ"), this);
			} else {
				builder.setPositiveButton(label("OK"), this);
			}
			builder.show();
		});
		synchronized (this) {
			// Looping on result keeps a wakeup that comes before any answer from returning 0.
			while (this.result == 0) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return this.result;
	}

	@Override
	public synchronized void onClick(DialogInterface dialog, int which) {
		if (which != DialogInterface.BUTTON_POSITIVE) {
			this.result = 8;
		} else {
			this.result = this.type == 3 ? 4 : 1;
		}
		notifyAll();
	}

	private static String label(String text) {
		return Localizer.translate(Localizer.convertForDisplay(text));
	}

}
