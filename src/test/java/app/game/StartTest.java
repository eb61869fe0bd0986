package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.GameView;

/** Launch → boot screen → title screen, as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartTest
{
	final Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	static Object top()
	{
		return FrameTimer.acquireLock().current();
	}

	/** Runs the game until the condition holds or twenty seconds pass. */
	static void waitFor(Launcher device, java.util.function.BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			if (condition.getAsBoolean())
			{
				return;
			}
			device.waitMs(100);
		}
		fail();
	}

	@Test
	public void bootShowsLoadingThenTitle() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		assertTrue(top() instanceof BootForm);
		device.waitMs(100);
		Bitmap loading = device.screen();
		waitFor(device, () -> top() instanceof TitleForm);
		device.waitMs(500);
		Bitmap title = device.screen();
		assertNotEquals(pixel(loading, 180, 200), pixel(title, 180, 200));
		// the first launch wrote the system record
		assertTrue(new File(device.activity().getFilesDir(), "rms").list().length > 0);
	}

	static int pixel(Bitmap b, int x, int y)
	{
		return b.getPixel(x, y);
	}
}
