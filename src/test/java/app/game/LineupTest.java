package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;

/** The notice list opened over the title: scroll with keys, each kind's answer to OK, back to the title. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LineupTest
{
	final Launcher device = new Launcher();
	final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	static Job top()
	{
		return FrameTimer.acquireLock().current();
	}

	/**
	 * Pushes a job from the game thread, as the soft key's long press does: a short job queued from
	 * another thread (the queue's lock waits for the game thread's frame) does the push.
	 */
	static void pushOnGameThread(Job job)
	{
		new Thread(() -> FrameTimer.acquireLock().enqueue(new Job(3)
		{
			public boolean init()
			{
				return true;
			}

			public boolean update()
			{
				return queue.push(job);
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

	/** Presses a key and returns what the log gained meanwhile. */
	String key(String name) throws Exception
	{
		log.reset();
		device.command("key", name);
		return log.toString();
	}

	/** The right soft key: the status bar's label under the game screen. */
	void back() throws Exception
	{
		device.command("tap", "311", "436");
	}

	@Test
	public void noticeList() throws Exception
	{
		PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			@Override
			public void write(int b)
			{
				out.write(b);
				log.write(b);
			}
		}, true));
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		StartTest.waitFor(device, () -> top() instanceof TitleForm);
		LineupForm form = new LineupForm();
		pushOnGameThread(form);
		StartTest.waitFor(device, () -> top() == form);
		device.waitMs(300);
		// entries: 0 kind 1, 1 kind 2, 2 kind 0, 3 kind 3; selection starts at 1
		assertEquals(1, form.getValue(0x20000, -1));
		assertTrue(key("ok").contains("intent: android.intent.action.VIEW https://example.com/apps"));
		key("down");
		assertFalse(key("ok").contains("intent:"));
		assertEquals("LineupForm:0", form.toString());
		key("down");
		// the fourth row scrolls the three-row window down by one
		assertEquals(1, form.getValue(0x40000, -1));
		assertFalse(key("ok").contains("intent:"));
		assertEquals("LineupForm:1", form.toString());
		assertTrue(key("ok").contains("intent: android.intent.action.VIEW https://example.com/new?pid=75"));
		back();
		assertEquals("LineupForm:0", form.toString());
		key("down");
		assertEquals(0, form.getValue(0x20000, -1));
		assertTrue(key("ok").contains("https://example.com/portal"));
		back();
		StartTest.waitFor(device, () -> top() instanceof TitleForm);
	}
}
