package app.screen;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;

import app.game.FrameTimer;
import app.game.TitleForm;
import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;

/** Starts the program as the start command does (with fresh files) and waits for the title screen. */
public abstract class TitleDevice
{
	protected final Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	public static Job top()
	{
		return FrameTimer.acquireLock().current();
	}

	/** Runs the game until the condition holds, twenty seconds at most. */
	protected void waitFor(java.util.function.BooleanSupplier condition) throws Exception
	{
		waitFor(device, condition);
	}

	public static void waitFor(Launcher device, java.util.function.BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			device.waitMs(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	protected void start() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
	}

	protected TitleForm title() throws Exception
	{
		start();
		return titleRuns();
	}

	/** The title once it runs: a form's init() drops the keys pressed before it, so wait for its first frames. */
	protected TitleForm titleRuns() throws Exception
	{
		waitFor(() -> top() instanceof TitleForm);
		device.frames(2);
		return (TitleForm) top();
	}

	protected void tap(int x, int y) throws Exception
	{
		device.command("tap", "" + x, "" + y);
	}

	/** Runs update in a job queued from another thread (the queue's lock waits for the game thread's frame). */
	protected static void onGameThread(java.util.function.BooleanSupplier update)
	{
		new Thread(() -> FrameTimer.acquireLock().enqueue(new Job(3)
		{
			public boolean init()
			{
				return true;
			}

			public boolean update()
			{
				return update.getAsBoolean();
			}

			public void draw(DrawTarget g)
			{
			}

			public boolean finishStop()
			{
				return true;
			}

			public boolean isDead()
			{
				return true;
			}

			public int getValue(int key, int index)
			{
				return 0;
			}

			public void setValue(int key, int value)
			{
			}
		})).start();
	}
}
