package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

import ralrarex.common.PathUtil;

/** Title menu: the cursor, "正式版へ" and the R soft key open pages, "スタート" opens the slot screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TitleMenuTest
{
	final Launcher device = new Launcher();
	final PrintStream out = System.out;
	final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@After
	public void end() throws Exception
	{
		System.setOut(out);
		device.stop();
	}

	@Test
	public void menu() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		StartTest.waitFor(device, () -> StartTest.top() instanceof TitleForm);
		TitleForm title = (TitleForm) StartTest.top();
		int start = device.screen().getPixel(300, 369);
		device.command("key", "down");
		assertEquals(1, title.getValue(0x30000, 0));
		// the highlighted entry is drawn in another colour
		assertNotEquals(start, device.screen().getPixel(300, 369));
		System.setOut(new PrintStream(log, true));
		device.command("key", "ok");
		device.command("key", "soft");
		System.setOut(out);
		assertTrue(log.toString(), log.toString().contains("[start] intent: android.intent.action.VIEW market://details?id=net.pelratra.android.animestudio_en&"));
		assertTrue(log.toString().contains("[start] intent: android.intent.action.VIEW " + PathUtil.homeUrl));
		device.command("key", "down");
		assertEquals(0, title.getValue(0x30000, 0));
		device.command("key", "ok");
		assertEquals("TitleForm:2", title.toString());
	}
}
