/*
 * Runs a stack of Job objects on one owner thread. Each runLoop call does at most one piece of job
 * work and returns false when it did. That work is a pending stop, one stopped-job cleanup, one
 * job start, or one update of the topmost job. Once update returns true, a later call finishes and
 * draws a frame and puts the job back to state 1. Other threads that change the stack go through
 * acquireLock, which waits until the owner thread is parked in runLoop. Frame timings and free
 * memory trigger GC and drawing-cache refreshes.
 */
package ralrarex.android.task;

import android.app.KeyguardManager;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.frame.FrameCallbacks;
import ralrarex.android.frame.TouchGestureController;
import ralrarex.android.guard.CheatDetector;
import ralrarex.android.ui.ConfirmDialog;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Haptics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.GrowableList;

/**
 * タスクエンジン本体.
 * Job をスタックとして保持し、フレームごとに状態遷移・処理・描画を行う.
 */
public class JobQueue implements Runnable
{
	/** 既存のタスクをすべて停止し、Job を追加する */
	public final boolean push(Job obj)
	{
		// After exit is confirmed, stopped is set and every add is ignored, though it still
		// reports true.
		if (!this.stopped)
		{
			// Calls from the owner thread, or calls made before runLoop has ever run, change the
			// list directly; other threads first wait in acquireLock.
			boolean bgThread = this.ownerThread != null && this.ownerThread != Thread.currentThread();

			if (bgThread)
			{
				acquireLock();
			}

			try
			{
				int idx = this.tasks.indexOf(obj);

				if (idx != -1)
				{
					this.tasks.removeAt(idx);
				}

				// Every other job is only marked stopped; runLoop removes them one per call as
				// their isDead returns true.
				for (int i = 0; i < this.tasks.size; i++)
				{
					Job tmp = (Job) this.tasks.elements[i];
					tmp.state = 4;
				}

				// A new job goes through insertAfter, which sets state 0 and the back-reference;
				// that call sees this thread as lock holder and does not lock again. A job already
				// listed keeps its state and is moved back on top.
				if (idx == -1)
				{
					insertAfter(null, obj);
				}
				else
				{
					this.tasks.add(obj);
					GameView gameView = GameView.getInstance();
					gameView.setCaption(obj.title, obj.subtitle);
				}
			}
			finally
			{
				// Clearing the flag releases the owner thread waiting in runLoop.
				if (bgThread)
				{
					this.lockHeld = false;
				}
			}
		}

		return true;
	}

	/** 全タスクを描画する（再描画不要なら最上位のみ） */
	public final void drawTasks(DrawTarget g)
	{
		// Any exception ends the whole pass silently, and dirty is cleared afterwards all the
		// same.
		try
		{
			for (int i = 0; i < this.tasks.size; i++)
			{
				Job obj = (Job) this.tasks.elements[i];

				// Without dirty only the topmost job is redrawn, and jobs in state 0 or 4 are
				// never drawn. currentTask names the drawing job so getActiveTask returns it.
				if (this.dirty || i == this.tasks.size - 1)
				{
					try
					{
						this.currentTask = obj;

						if (obj.state != 0 && obj.state != 4)
						{
							obj.draw(g);
						}
					}
					finally
					{
						this.currentTask = null;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		this.dirty = false;
	}

	public final boolean addAfter(Job base, Job obj)
	{
		return insertAfter(base, obj);
	}

	/**
	 * インデックスから Job を取得する.
	 */
	public final Job taskAt(int idx)
	{
		return (Job) this.tasks.elements[idx];
	}

	public final boolean enqueue(Job obj)
	{
		return insertAfter(null, obj);
	}

	/** base の直後（無効なら末尾）に Job を追加する */
	public final boolean insertAfter(Job base, Job obj)
	{
		if (!this.stopped)
		{
			// A background thread that already holds the lock (push) does not take it again.
			boolean bgThread = this.ownerThread != null && this.ownerThread != Thread.currentThread()
					&& !(this.lockHeld && this.lockThread == Thread.currentThread());

			if (bgThread)
			{
				acquireLock();
			}

			try
			{
				// A listed job is taken out first so it appears once and keeps its state; only a
				// new job is reset to state 0.
				int idx = this.tasks.indexOf(obj);

				if (idx != -1)
				{
					this.tasks.removeAt(idx);
				}

				int baseIdx;

				// base counts only while it is running (state not 0 or 4) and listed; otherwise
				// obj is appended on top. With [A, B] and a running base A, obj lands between A
				// and B.
				if (base != null && base.state != 0 && base.state != 4)
				{
					baseIdx = this.tasks.indexOf(base);
				}
				else
				{
					baseIdx = -1;
				}

				if (idx == -1)
				{
					obj.state = 0;
				}

				if (baseIdx != -1)
				{
					this.tasks.insert(obj, baseIdx + 1);
				}
				else
				{
					this.tasks.add(obj);
				}

				this.dirty = true;

				// When the list holds only obj, or its bottom job is stopped, the caption is
				// cleared before the top job's caption is set.
				if (this.tasks.size == 1 || ((Job) this.tasks.elements[0]).state == 4)
				{
					GameView.getInstance().setCaption("", "");
				}

				// The caption follows the topmost job, which is not obj when obj went below the
				// top.
				Job top = current();
				GameView.getInstance().setCaption(top.title, top.subtitle);

				// The back-reference comes last, so the job's own cancel and setStatus stay inert
				// until here.
				obj.queue = this;
			}
			finally
			{
				if (bgThread)
				{
					this.lockHeld = false;
				}
			}
		}

		return true;
	}

	/** 指定タスク（null なら最上位）を停止する */
	public final boolean cancel(Job obj)
	{
		// On an empty list nothing happens, even when a job is given.
		if (this.tasks.size != 0)
		{
			boolean bgThread = this.ownerThread != null && this.ownerThread != Thread.currentThread();

			if (bgThread)
			{
				acquireLock();
			}

			try
			{
				// A null argument targets the topmost job; the target stays listed in state 4
				// until runLoop removes it.
				Job target = obj != null ? obj : (Job) this.tasks.last();
				target.state = 4;
				this.dirty = true;

				// 停止していない最上位タスクの表示に戻す
				if (this.tasks.size > 1)
				{
					GameView gameView = GameView.getInstance();
					for (int i = this.tasks.size - 1; i >= 0; i--)
					{
						Job tmp = (Job) this.tasks.elements[i];
						if (tmp.state != 4)
						{
							gameView.setCaption(tmp.title, tmp.subtitle);
							// A job that had finished its update (state 3) goes back to 1, so it
							// passes through onStart and update again.
							if (tmp.state == 3)
							{
								tmp.state = 1;
							}
							break;
						}
					}
				}
			}
			finally
			{
				if (bgThread)
				{
					this.lockHeld = false;
				}
			}
		}

		return true;
	}

	/**
	 * 停止を要求する。以後の runLoop で最上位タスクの finishStop が呼ばれる.
	 */
	public void requestStop()
	{
		// Only the flag is set here; until the top job's finishStop returns true, no other job
		// work happens in runLoop.
		this.stopPending = true;
		GameView gameView = GameView.getInstance();

		FrameCallbacks callbacks = gameView.getFrameCallbacks();
		if (callbacks != null)
		{
			callbacks.reset();
		}

		gameView.requestRefresh();
	}

	protected JobQueue()
	{
		super();
	}

	/**
	 * 1フレーム分の処理を行う.
	 * @return タスクの開始・処理・後処理を行った場合は false
	 */
	public final boolean runLoop() throws IOException, InterruptedException
	{
		CheatDetector detector;
		detector = CheatDetector.getInstance();

		try
		{
			// Recording the caller defines the owner thread; from now on calls from any other
			// thread take the lock.
			this.ownerThread = Thread.currentThread();

			GameView gameView = GameView.getInstance();
			IApplication app = IApplication.getInstance();

			if (this.tasks.size == 0)
			{
				return true;
			}

			// アプリ終了中ならタスクをクリア
			if (app.isTerminating())
			{
				this.tasks.clear();
				return true;
			}

			// ロック・フォアグラウンド状態のチェック
			SoundPlayer soundPlayer = SoundPlayer.getInstance();
			Haptics haptics = Haptics.getInstance();
			KeyguardManager km = (KeyguardManager) app.getSystemService(IApplication.KEYGUARD_SERVICE);
			boolean locked = km.inKeyguardRestrictedInputMode();
			boolean isForeground = app.isInForeground();

			// Haptics events fire only on a change: 2 when the device becomes locked, 1 when the
			// app leaves the foreground.
			if (haptics != null)
			{
				if (locked != this.wasLocked && locked == true)
				{
					haptics.onEvent(2);
				}

				if (isForeground != this.wasFocused && isForeground == false)
				{
					haptics.onEvent(1);
				}
			}

			this.wasLocked = locked;
			this.wasFocused = isForeground;

			boolean shouldPause = (locked == true) || (isForeground == false);

			// While paused, sound is suspended and each call sleeps 100 ms, so a caller looping on
			// runLoop polls about ten times a second.
			if (shouldPause)
			{
				soundPlayer.suspend();
				IApplication.sleep(100);
				return true;
			}

			// ウィンドウが完全にアクティブになるまで待機
			if (!app.hasWindowFocus())
			{
				IApplication.sleep(100);
				return true;
			}

			soundPlayer.flushPending();

			FrameCallbacks callbacks = gameView.getFrameCallbacks();

			if (haptics != null)
			{
				haptics.update();
			}

			// Each call invokes finishStop on the topmost job and returns false until finishStop
			// returns true; nothing else runs meanwhile.
			if (this.stopPending)
			{
				Job top = (Job) this.tasks.last();

				try
				{
					this.currentTask = top;

					if (top.finishStop())
					{
						this.stopPending = false;
					}

					return false;
				}
				finally
				{
					this.currentTask = null;
				}
			}

			// 停止したタスクの後処理（スタック全体を走査）
			for (int i = this.tasks.size - 1; i >= 0; i--)
			{
				Job obj = (Job) this.tasks.elements[i];

				if (obj.state == 4)
				{
					try
					{
						this.currentTask = obj;

						if (obj.isDead())
						{
							if (obj.state == 4)
							{
								this.tasks.removeAt(i);
							}
						}
					}
					finally
					{
						this.currentTask = null;
					}

					// ジェスチャ状態をリセット
					if (callbacks != null)
					{
						// Controllers reporting needsReset have their regions cleared after every
						// cleanup or start step.
						Vector<TouchGestureController> controllers = callbacks.getControllers();
						for (int j = 0; j < controllers.size(); j++)
						{
							TouchGestureController controller = controllers.elementAt(j);
							if (controller.needsReset())
							{
								controller.clearRegions();
							}
						}
					}

					gameView.requestRefresh();
					return false;
				}
			}

			// 未開始のタスクを開始
			for (int i = 0; i < this.tasks.size; i++)
			{
				Job task = (Job)this.tasks.elements[i];

				if (task.state == 0)
				{
					app.setInputEnabled(false);

					try
					{
						this.currentTask = task;
						if (task.init() && task.state == 0)
						{
							task.state = 1;
						}
					}
					finally
					{
						app.setInputEnabled(true);
						this.currentTask = null;
					}

					// ジェスチャ状態をリセット
					if (callbacks != null)
					{
						Vector<TouchGestureController> controllers = callbacks.getControllers();
						for (int j = 0; j < controllers.size(); j++)
						{
							TouchGestureController controller = controllers.elementAt(j);
							if (controller.needsReset())
							{
								controller.clearRegions();
							}
						}
					}

					gameView.requestRefresh();
					return false;
				}
			}

			// activeTask が設定されていれば isDead/update を実行
			if (this.activeTask != null)
			{
				// isDead is called here only when no worker thread is running; with a worker,
				// run() calls it after its loop.
				if (this.workerThread == null && this.activeTask != null)
				{
					try
					{
						this.activeTask.isDead();
					}
					catch (Exception e)
					{
					}
				}

				// Clearing activeTask also ends the drawing loop in run().
				this.activeTask = null;

				if (this.activeTask != null)
				{
					try
					{
						this.activeTask.init();
					}
					catch (Exception e)
					{
					}
				}
			}

			// アプリ終了中ならタスクをクリア
			if (app.isTerminating())
			{
				this.tasks.clear();
				return true;
			}

			// 終了確認ダイアログを表示し、了承されたら終了
			if (this.exitRequested)
			{
				this.exitRequested = false;

				ConfirmDialog dialog = new ConfirmDialog(3, "確認");
				dialog.setMessage("ゲームを終了します");
				// Only a result of 4 stops the queue: stopped blocks further adds and cancelAll
				// marks every job; any other result just drops the request.
				if (dialog.show() == 4)
				{
					if (haptics != null)
					{
						haptics.onEvent(8);
					}

					this.stopped = true;
					cancelAll();
					return true;
				}
			}

			if (callbacks != null)
			{
				callbacks.dispatchEvents();
			}

			if (callbacks != null)
			{
				callbacks.update();
			}

			if (callbacks != null)
			{
				callbacks.dispatchEvents();
			}

			if (!this.paused)
			{
				// フレーム開始時の処理
				if (this.busy == false)
				{
					this.busy = true;
					Job current = current();

					if (detector != null)
					{
						detector.start();
					}

					// If starting the detector changed the topmost job, the call ends before any
					// update.
					if (current != current())
					{
						return true;
					}
				}

				// 最上位以外のステップ数をリセット
				for (int i = 0; i < this.tasks.size - 1; i++)
				{
					Job tmp = (Job) this.tasks.elements[i];
					tmp.stepCount = 0;
				}

				// 最上位スタックの状態遷移と処理
				Job current = (Job) this.tasks.last();

				// State 1 becomes 2 through onStart, then update() runs once per frame until it
				// returns true; the job then goes to state 3.
				if (current.state == 1)
				{
					onStart();

					current.state = 2; // 処理中
				}

				if (current.state == 2)
				{
					try
					{
						this.currentTask = current;
						if (current.update() == true && current.state == 2)
						{
							current.state = 3; // 処理完了
						}
					}
					finally
					{
						this.currentTask = null;
					}

					// While the top job is in state 2 the call ends here, so no frame is finished
					// or drawn until update returns true. The job then turns state 3, and the next
					// call falls through to drawing.
					current.stepCount++;

					return false;
				}
			}

			if (haptics != null)
			{
				haptics.setActive(true);
			}

			endFrame();

			this.busy = false;

			if (callbacks != null)
			{
				callbacks.dispatchEvents();
			}

			// 他スレッドがロック中なら解放まで待つ
			while (this.lockHeld == true)
			{
				// Raising waitingAck tells the thread in acquireLock that the owner is parked.
				// After the holder clears lockHeld, the owner yields and sleeps 10 ms, then checks
				// again in case another thread took the lock.
				this.waitingAck = true;

				while (this.lockHeld == true)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (Exception e)
					{
					}
				}

				this.waitingAck = false;

				try
				{
					Thread.yield();
					Thread.sleep(10);
				}
				catch (Exception e)
				{
				}
			}

			// 未開始のタスクがあれば描画しない
			for (int i = 0; i < this.tasks.size; i++)
			{
				Job tmp = (Job) this.tasks.elements[i];

				if (tmp.state == 0)
				{
					return true;
				}
			}

			onUpdate();

			if (callbacks != null)
			{
				callbacks.reset();
			}

			// skipFrame suppresses drawing for one call only; every call that gets this far clears
			// it at the end.
			if (this.skipFrame == false)
			{
				if (callbacks != null)
				{
					callbacks.beforeDraw();
				}

				long frameStart = System.currentTimeMillis();

				DrawTarget g;
				g = gameView.beginDraw();

				if (g != null)
				{
					// A pending redraw becomes dirty, which makes drawTasks redraw every job
					// rather than only the top.
					if (this.redrawRequested)
					{
						this.dirty = true;
						this.redrawRequested = false;
					}

					if (callbacks != null)
					{
						callbacks.drawBackground(g);
					}

					if (callbacks != null)
					{
						callbacks.drawBelow(g);
					}

					// オーバーレイを描画
					if (this.overlay != null)
					{
						drawOverlay(g);
					}

					if (callbacks != null)
					{
						callbacks.drawAbove(g);
					}

					if (callbacks != null)
					{
						callbacks.drawForeground(g);
					}

					gameView.endDraw();

					// 遅いフレームが続いたら描画キャッシュを更新してGC
					{
						long frameEnd = System.currentTimeMillis();
						// elapsed spans beginDraw through endDraw.
						long elapsed = frameEnd - frameStart;

						long threshold;

						// 正常なフレームが続いたらリセット
						if (elapsed < 100)
						{
							this.gcLevel = 0;
						}

						if (this.gcLevel >= 2)
						{
							// 60秒間隔の低頻度GC
							threshold = 60000;
						}
						else
						{
							threshold = 4000;
						}

						// Slow frames count only once more than threshold ms have passed since the
						// last refresh. With gcLevel 0, three frames of 120 ms after lastGcFrame +
						// 4000 trigger a refresh and raise gcLevel to 1. Any frame under 100 ms
						// resets gcLevel, and past the threshold it also resets slowFrames.
						if (frameEnd - this.lastGcFrame > threshold)
						{
							if (elapsed >= 100)
							{
								this.slowFrames++;
								if (this.slowFrames >= 3)
								{
									try
									{
										// 描画キャッシュをリフレッシュ
										gameView.setDrawingCacheEnabled(false);
										gameView.setDrawingCacheEnabled(true);
										gameView.buildDrawingCache();
										gameView.destroyDrawingCache();
										gameView.setDrawingCacheEnabled(false);
										// GC後に50ms待機
										System.gc();
										Thread.sleep(50);
										Thread.yield();
									}
									catch (Exception e)
									{
									}
									// The timestamp and counters advance even if the refresh
									// threw.
									this.lastGcFrame = frameEnd;
									this.gcLevel++;
									this.slowFrames = 0;
								}
							}
							else
							{
								this.slowFrames = 0;
							}
						}
					}
				}
			}

			Job top = (Job) this.tasks.last();

			// 最上位タスクを開始済みに戻す
			if (top.state != 0 && top.state != 4)
			{
				// Returning the top job to 1 after a drawn frame makes the next call run onStart
				// and a new update cycle.
				top.state = 1;
			}

			this.skipFrame = false;

			// アプリ終了中ならタスクをクリア
			if (app.isTerminating())
			{
				this.tasks.clear();
			}

			if (callbacks != null)
			{
				callbacks.dispatchEvents();
			}

			return true;
		}
		catch (Exception e)
		{
			// Any exception or error flags the detector and is then rethrown unchanged.
			if (detector != null && detector.flagged == false)
			{
				detector.flagged = true;
			}

			throw e;
		}
		catch (Error e)
		{
			if (detector != null && detector.flagged == false)
			{
				detector.flagged = true;
			}

			throw e;
		}
		finally
		{
			// A flagged detector has its mode reset to 0 on every exit from the call, normal or
			// not.
			if (detector != null && detector.flagged && detector.mode != 0)
			{
				int mode = detector.mode;
				detector.mode = 0;
			}
		}
	}

	protected void onStart()
	{
	}

	protected void onUpdate()
	{
	}

	/** 指定タスクが停止していないか */
	public static boolean isActive(Job obj)
	{
		// Only state 4 counts as inactive, so a queued but unstarted job is active.
		return obj.state != 4;
	}

	/** タスク表示の更新を要求する */
	public final void markDirty()
	{
		this.dirty = true;
	}

	/** タスク数 */
	public final int size()
	{
		return this.tasks.size;
	}

	/** 最上位のタスクを取得する */
	public final Job current()
	{
		// Null on an empty list; insertAfter calls this only after adding, so it always gets a job
		// there.
		return this.tasks.size == 0 ? null : (Job) this.tasks.last();
	}

	/**
	 * activeTask が設定されている間、50ms ごとに描画を繰り返す.
	 * 終了後はそのタスクの isDead を呼ぶ.
	 */
	@Override
	public void run()
	{
		// タスクのオブジェクトを保持
		Job task = this.activeTask;

		// The loop ends when runLoop clears activeTask; a drawing error only adds a 50 ms pause
		// and the loop continues.
		while (this.activeTask != null)
		{
			try
			{
				GameView gameView = GameView.getInstance();
				DrawTarget g;
				g = gameView.beginDraw();

				// タスクを描画
				this.activeTask.draw(g);

				// オーバーレイを描画
				if (this.overlay != null)
				{
					drawOverlay(g);
				}

				gameView.endDraw();

				// 50ms間隔で描画
				Thread.sleep(50);
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (Exception e2)
				{
				}
			}
		}

		// isDead goes to the job captured at the start, because activeTask is null by now.
		if (task != null)
		{
			try
			{
				task.isDead();
			}
			catch (Exception e)
			{
			}
		}

		// With workerThread cleared, runLoop calls isDead itself for a later activeTask.
		this.workerThread = null;
	}

    private void drawOverlay(DrawTarget g)
    {
        // Origin and target state are reset first so the overlay does not inherit what the
        // previous drawing left; an overlay exception is dropped.
        g.setOrigin(0, 0);

        g.reset();

        try
        {
            this.overlay.draw(g);
        }
        catch (Exception e)
        {
        }
    }

	/**
	 * synchronized makes background threads enter one at a time. The caller waits until no lock or
	 * handshake is open, raises lockHeld, then waits for the owner thread to set waitingAck in
	 * runLoop's wait loop. It returns only while the owner keeps calling runLoop, and the caller
	 * must clear lockHeld itself when done.
	 */
	private synchronized void acquireLock()
	{
		while (this.lockHeld == true || this.waitingAck == true)
		{
			try
			{
				Thread.sleep(1);
			}
			catch (Exception e)
			{
			}
		}

		this.waitingAck = false;
		// The holder is named before the flag is raised, so a thread that held the lock before
		// never reads the flag together with its own stale name.
		this.lockThread = Thread.currentThread();
		this.lockHeld = true;

		while (this.waitingAck == false)
		{
			try
			{
				Thread.sleep(1);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * すべてのタスクを停止する.
	 */
	public final boolean cancelAll()
	{
		// Jobs are only marked; runLoop removes them one per call once isDead agrees, so the list
		// is not empty right after this returns.
		for (int i = 0; i < this.tasks.size; i++)
		{
			Job obj = (Job) this.tasks.elements[i];
			obj.state = 4;
		}

		Haptics haptics = Haptics.getInstance();

		if (haptics != null)
		{
			haptics.onEvent(8);
		}

		return true;
	}

	/**
	 * 現在処理中のタスクを取得する.
	 */
	public final Job getActiveTask()
	{
		// currentTask is non-null only while the queue is inside a job's draw, init, update,
		// finishStop or isDead, so a job calling this there gets itself. Elsewhere this returns
		// the topmost job, or null on an empty list.
		return this.currentTask != null ? this.currentTask : current();
	}

	protected void endFrame() {
		GameView gameView = GameView.getInstance();
		// flushFrame runs on every call unless a subclass clears needsFlush; it is set back to
		// true here, so clearing it skips one flush.
		if (this.needsFlush) {
			gameView.flushFrame();
		}
		this.needsFlush = true;
		GameView.advanceFrame();
		gameView.commitFrame();

		// 前回のGCからの経過時間とGC所要時間に応じてGC
		long now = System.currentTimeMillis();
		// gcElapsed is in seconds; gcMax is the last GC's duration in ms divided by ten. A 50 ms
		// GC gives gcMax 5, so the next GC comes after more than 25 s, or after more than 7 s (5/2
		// + 5 in integer math) when free heap is under 2 MiB. A negative elapsed time forces a GC,
		// and lastGcTime starting at 0 makes the first call collect.
		long gcElapsed = (now - this.lastGcTime) / 1000;
		long gcMax = this.gcDuration * 100 / 1000;

		boolean needsGc = false;
		if (gcElapsed < 0 || gcElapsed > gcMax + 20) {
			needsGc = true;
		} else if (gcElapsed > gcMax / 2 + 5 && Runtime.getRuntime().freeMemory() < (1024 * 1024 * 2)) {
			needsGc = true;
		}

		if (needsGc) {
			long gcStart = System.currentTimeMillis();
			System.gc();
			// The measured duration sets the length of the next interval.
			this.gcDuration = System.currentTimeMillis() - gcStart;
			this.lastGcTime = now;
		}
	}

	public final void requestExit()
	{
		this.exitRequested = true;
	}

	public final boolean isExitRequested()
	{
		return this.exitRequested;
	}

	public final boolean isPaused()
	{
		return this.paused;
	}

	public final void requestRedraw()
	{
		this.redrawRequested = true;
	}

	protected boolean needsFlush = true;
	protected boolean skipFrame = false;
	/**
	 * Set once exit is confirmed; push and insertAfter then do nothing.
	 */
	protected boolean stopped;
	protected boolean exitRequested;
	protected boolean paused;
	protected boolean wasLocked;
	/**
	 * Starts true so losing the foreground on the first call counts as a change.
	 */
	protected boolean wasFocused = true;
	protected boolean redrawRequested;
	/** フレーム開始時の処理を済ませたか */
	protected boolean busy;
	/** 停止要求フラグ（finishStop が true を返すまで保持） */
	protected boolean stopPending = false;

	/**
	 * Starts true so the first drawTasks pass draws every job.
	 */
	protected boolean dirty = true;

	/** run() を実行するスレッド */
	protected Thread workerThread;
	/**
	 * Drawn between the below and above callbacks in runLoop, and on every pass of run().
	 */
	protected Job overlay;

	/** タスクのスタック */
	protected GrowableList tasks = new GrowableList<>();

	/** 最後に描画キャッシュ更新とGCを行った時刻 */
	protected long lastGcFrame;
	/** 最後にGCを実行した時刻 (System.currentTimeMillis) */
	protected long lastGcTime;
	/**
	 * Duration of the last GC in ms, starting at 0.
	 */
	protected long gcDuration;
	/** 遅いフレームの回数（3回で対策を実行） */
	protected int slowFrames;
	/** 遅延対策の実行回数. 2以上で間隔を60秒にする */
	protected int gcLevel;

	/**
	 * Set only around calls into a job, and read by getActiveTask.
	 */
	protected Job currentTask;

	/**
	 * While non-null, run() keeps drawing this job.
	 */
	protected Job activeTask;

	/**
	 * Raised in acquireLock by a background thread and cleared by that thread when done; the owner
	 * thread waits in runLoop while it is set.
	 */
	protected volatile boolean lockHeld;

	/**
	 * Names the holder, so insertAfter called from push does not lock again.
	 */
	protected volatile Thread lockThread;

	/**
	 * Set by the owner thread when parked for a lock holder; acquireLock waits for it before
	 * returning.
	 */
	protected volatile boolean waitingAck;

	/**
	 * Set to the caller of runLoop; it stays null until the first call, so earlier calls from any
	 * thread skip locking.
	 */
	protected Thread ownerThread;
}
