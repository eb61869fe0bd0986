/*
 * Checks the title menu through the launcher device that TitleDevice starts. It moves the cursor,
 * which it reads back as value 0x30000 and as the colour of one pixel of an entry. It then presses
 * OK and the soft key with System.out sent to log, so the pages opened show up as the launcher's
 * "[start] intent:" lines. A second down brings the cursor back to entry 0, and OK there leaves
 * the form in state 2.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import app.screen.TitleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.common.PathUtil;

/** Title menu: the cursor, "正式版へ" and the R soft key open pages, "スタート" opens the slot screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TitleMenuTest extends TitleDevice
{
	/**
	 * The real console, kept so that end() can put it back after a test that fails while output is
	 * redirected.
	 */
	final PrintStream out = System.out;
	final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@After
	public void end() throws Exception
	{
		System.setOut(out);
		super.end();
	}

	@Test
	public void menu() throws Exception
	{
		TitleForm title = title();
		int start = device.screen().getPixel(300, 369);
		device.command("key", "down");
		assertEquals(1, title.getValue(0x30000, 0));
		// the highlighted entry is drawn in another colour
		assertNotEquals(start, device.screen().getPixel(300, 369));
		// Autoflush is on so that each logged line reaches the buffer at once.
		System.setOut(new PrintStream(log, true));
		device.command("key", "ok");
		// Each key opens one page, and the launcher logs each started Intent while it idles.
		device.command("key", "soft");
		System.setOut(out);
		assertTrue(log.toString(), log.toString().contains("[start] intent: android.intent.action.VIEW market://details?id=net.pelratra.android.animestudio_en&"));
		assertTrue(log.toString().contains("[start] intent: android.intent.action.VIEW " + PathUtil.homeUrl));
		device.command("key", "down");
		// From entry 1, a second down returns the cursor to entry 0.
		assertEquals(0, title.getValue(0x30000, 0));
		device.command("key", "ok");
		assertEquals("TitleForm:2", title.toString());
	}
}
