package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import app.screen.TitleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/** The notice list opened over the title: scroll with keys, each kind's answer to OK, back to the title. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LineupTest extends TitleDevice
{
	final ByteArrayOutputStream log = new ByteArrayOutputStream();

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
		title();
		LineupForm form = new LineupForm();
		// pushed from the game thread, as the soft key's long press does
		onGameThread(() -> FrameTimer.acquireLock().push(form));
		waitFor(() -> top() == form);
		device.waitMs(300);
		// entries: 0 kind 1, 1 kind 2, 2 kind 0, 3 kind 3; selection starts at 1
		assertEquals(1, form.getValue(0x20000, -1));
		// a drag on the scroll bar scrolls the window, and back; it opens nothing
		device.command("drag", "332", "130", "332", "320");
		assertEquals(1, form.getValue(0x40000, -1));
		device.command("drag", "332", "320", "332", "130");
		assertEquals(0, form.getValue(0x40000, -1));
		assertFalse(log.toString().contains("intent:"));
		// the app page and the portal ask first
		assertFalse(key("ok").contains("intent:"));
		assertEquals("LineupForm:1", form.toString());
		assertTrue(key("ok").contains("intent: android.intent.action.VIEW https://example.com/apps"));
		back();
		assertEquals("LineupForm:0", form.toString());
		key("down");
		assertFalse(key("ok").contains("intent:"));
		assertEquals("LineupForm:0", form.toString());
		key("down");
		// the fourth row scrolls the three-row window down by one
		assertEquals(1, form.getValue(0x40000, -1));
		assertTrue(key("ok").contains("intent: android.intent.action.VIEW https://example.com/new?pid=75"));
		assertEquals("LineupForm:0", form.toString());
		key("down");
		assertEquals(0, form.getValue(0x20000, -1));
		assertFalse(key("ok").contains("intent:"));
		assertTrue(key("ok").contains("https://example.com/portal"));
		back();
		back();
		waitFor(() -> top() instanceof TitleForm);
		// a push from another thread than the game's takes the queue's lock once
		LineupForm again = new LineupForm();
		new Thread(() -> FrameTimer.acquireLock().push(again)).start();
		waitFor(() -> top() == again);
	}
}
