package app.game;

import app.main.Game;
import ralrarex.android.ui.GameView;
import ralrarex.android.task.JobQueue;

//--------------------------------------------------------------------------------
// ゲームの時間を管理するためのクラス
//--------------------------------------------------------------------------------
public final class FrameTimer extends JobQueue {

	public long lastDelta; // フレーム間隔(ミリ秒)
	/** フレームカウンタ */
	public int frameIndex;

	public int gcCounter;

	/*---------------------------------------------------------------------------
	 * 内部変数
	 ---------------------------------------------------------------------------*/
	/** 前回更新フレームの時間 */
	private long lastTick = System.currentTimeMillis();
	private long frameTime; // 1ゲームフレーム時間(ミリ秒)
	private int framesThisSecond;
	private int fps = 1;
	protected long startTime;
	protected long endTime;
	private long fpsWindowStart;
	private int refreshRate = -1;

	private int pendingState; // 画面再描画の状態
	private int countdown; // 再描画までの残り時間(ミリ秒)
	/**
	 * Stored one above the frame limit in use; getFrameLimit() subtracts the 1 again.
	 */
	private int frameLimit = 21;
	private boolean stopped2;
	private int lastIndex = -1;
	private static FrameTimer instance = null;

	/**
	 * シングルトンのためprotectedコンストラクタ
	 */
	protected FrameTimer() {
		super();
	}

	/**
	 * Lazy singleton without locking, so first use must come from one thread.
	 */
	public static FrameTimer acquireLock() {
		if (instance == null) {
			instance = new FrameTimer();
		}
		return instance;
	}

	public final void setFrameLimit(int frameLimit1) {
		frameLimit = frameLimit1 + 1;
	}

	@Override
	public final void requestStop() {
		super.requestStop();
	}

	/**
	 * フレーム開始時の処理を行う。
	 */
	@Override
	protected final void onStart() {
		super.onStart();
		refreshRate = GameView.getInstance().getRefreshRate();
		startTime = System.currentTimeMillis();
	}

	/**
	 * フレーム終了時の処理を行う。
	 * 
	 * <pre>
	 *  ・ フレームレート調整 ・ FPS計測 ・ 画面再描画の状態更新 ・ 定期的なGC
	 * </pre>
	 */
	@Override
	protected final void endFrame() {
		Game save = Game.getInstance();
		int targetFrameLimit1 = frameLimit;
		GameView.getInstance();

		// Any limit other than 20 is returned to the default after one frame, so setFrameLimit
		// affects only the next frame.
		if (20 != frameLimit - 1) {
			frameLimit = 21;
		}

		long diff = System.currentTimeMillis() - lastTick;
		// Frame budget in ms: a stored 21 gives 1000 / 21 = 47 ms.
		int diffTime = (1000 / targetFrameLimit1);

		while (true) {
			// フレームレート分の時間が経過し終わっていたらループを抜ける
			if (diff >= diffTime) {
				break;
			}
			// 処理終了を要求されていたらループを抜ける
			if (stopped2) {
				break;
			}
			try {
				Thread.sleep(diffTime - diff);
			} catch (Exception e) {
				// 割り込みで例外が来ても無視
			}
			diff = System.currentTimeMillis() - lastTick;
			// A negative delta means the wall clock went back; the base is reset and the wait
			// stops.
			if (diff < 0) {
				lastTick = System.currentTimeMillis();
				diff = diffTime;
			}
		}

		lastDelta = System.currentTimeMillis() - lastTick; // 前回更新からの経過時間(ミリ秒)
		lastTick = System.currentTimeMillis();

		int targetFrame;
		// diff is kept at least 1 because later steps use it as an elapsed time.
		if (diff == 0) { // 0除算対策
			diff = 1;
		}
		targetFrame = (int) diff;

		frameTime = targetFrame; // 現在のフレーム時間を保存

		// フレームレートカウント
		
			framesThisSecond++;
			if ((System.currentTimeMillis() - fpsWindowStart) >= 1000L) {
				fps = framesThisSecond;
				// fps が 0になったときの対策。
				if (fps <= 0) {
					fps = 1;
				}
				framesThisSecond = 0;
				fpsWindowStart = System.currentTimeMillis();
			}

			// 画面再描画の状態をチェック
			int state = pendingState;
			// Redraw states: 1 refreshes now and moves to 2; 2 counts countdown down by elapsed ms
			// and refreshes once more at zero.
			if (state == 1) {
				ralrarex.android.ui.GameView.refreshScreen();
				pendingState = 2;
			} else if (state == 2) {
				countdown = (int) (countdown - diff); // 経過時間の減算
				if (countdown <= 0) {
					ralrarex.android.ui.GameView.refreshScreen();
					pendingState = 0;
					countdown = 0;
				}
			}
			frameIndex = (frameIndex + 1) % Integer.MAX_VALUE;

			// Forces a GC every 3600 * 2 / 6 = 1200 frames, about 57 s at 21 fps.
			if (++gcCounter >= (3600 * 2 / 6))
			{
				gcCounter = 0;
				System.gc();
			}
		
		super.endFrame();
	}

	@Override
	protected final void onUpdate() {
		super.onUpdate();
		endTime = System.currentTimeMillis();
	}

	public final int getFrameLimit() {
		return frameLimit - 1;
	}
}
