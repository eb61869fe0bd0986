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

/** The notice list opened over the title: scroll with keys and a drag, each kind's answer to OK, back. */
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

	/** Presses a key and returns what the log gained meanwhile. */
	String key(String name) throws Exception
	{
		log.reset();
		device.command("key", name);
		return log.toString();
	}

	@Test
	public void noticeList() throws Exception
	{
		System.setOut(new PrintStream(log, true, "UTF-8"));
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		StartTest.waitFor(device, () -> top() instanceof TitleForm);
		Job title = top();
		LineupForm form = new LineupForm();
		FrameTimer.acquireLock().push(form);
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
		key("back");
		assertEquals("LineupForm:0", form.toString());
		key("down");
		assertEquals(0, form.getValue(0x20000, -1));
		assertTrue(key("ok").contains("https://example.com/portal"));
		device.command("shot", "lineup-top");
		// a drag up the rows scrolls the list
		device.command("drag", "180", "300", "180", "100");
		device.command("shot", "lineup-drag");
		assertEquals(1, form.getValue(0x40000, -1));
		key("back");
		StartTest.waitFor(device, () -> top() instanceof TitleForm);
	}
}
