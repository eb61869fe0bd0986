/*
 * Base for the units of work that JobQueue stacks and steps frame by frame, with the queue moving
 * each job through the integer codes held in state. A job affects the queue only after the queue
 * has set its queue field; before that, cancel and queueAfter do nothing and setStatus changes
 * nothing. title and subtitle are kept per job so the queue can restore the caption of whichever
 * job becomes topmost.
 */
package ralrarex.android.task;

import java.io.IOException;

import ralrarex.android.frame.Steppable;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.GameView;

/**
 * タスクエンジンの基本単位となる抽象クラス.
 * 各サブクラスは以下のメソッドを実装する:
 *   init()       — 開始処理（true を返すまで毎フレーム呼ばれる）
 *   update()     — 各フレームの処理
 *   draw()       — 描画
 *   finishStop() — 停止要求中の処理
 *   isDead()     — 停止後の後処理（true を返すまで毎フレーム呼ばれる）
 */
public abstract class Job implements Steppable
{
	public final int getPriority()
	{
		return priority;
	}

	/**
	 * 実行の停止を要求する.
	 */
	public final boolean cancel()
	{
		// Without a queue this still returns true; with one, the job is marked state 4 and is
		// removed later by the queue's runLoop.
		if (queue != null)
		{
			queue.cancel(this);
		}

		return true;
	}

	public abstract void draw(DrawTarget g);

	public final boolean queueAfter(Job subTask)
	{
		// subTask goes directly after this job only while this job has started and not stopped;
		// otherwise the queue appends it on top.
		if (queue != null)
		{
			queue.addAfter(this, subTask);
		}

		return true;
	}

	public abstract boolean init() throws IOException;

	/** タスクの実質処理 */
	public abstract boolean update() throws IOException, InterruptedException;

	/** 停止要求中に呼ばれる. true を返すと要求が解除される */
	public abstract boolean finishStop();

	/** 停止後の後処理. true を返すとキューから除去される */
	public abstract boolean isDead();

	/** ステータス表示を更新 */
	public final void setStatus(String title, String subtitle)
	{
		boolean alive;

		// Only a queued job not in state 4 changes the caption; an unqueued or stopped job keeps
		// its old title and subtitle.
		if (this.queue == null)
		{
			alive = false;
		}
		else
		{
			alive = JobQueue.isActive(this);
		}

		if (alive)
		{
			this.title = title;
			this.subtitle = subtitle;

			GameView gameView = GameView.getInstance();
			gameView.setCaption(title, subtitle);
		}
	}

	public Job(int priority)
	{
		super();

		// Empty strings rather than null, because the queue passes these to setCaption even before
		// any setStatus call.
		this.title = "";
		this.subtitle = "";

		this.priority = priority;
	}

	protected int priority;

	protected String title;
	protected String subtitle;

	/** JobQueue が設定する back-reference */
	protected JobQueue queue;
	/** 0=未開始, 1=開始済み, 2=処理中, 3=処理完了, 4=停止 */
	protected int state;
	/**
	 * Counts update calls while this job is topmost; the queue resets it to 0 whenever another job
	 * is on top.
	 */
	protected int stepCount;
}
