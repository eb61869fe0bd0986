/*
 * Launches the game and checks that the boot form is on top first, that the title form then
 * replaces it with a different pixel at (180, 200), and that the launch left files under the rms
 * directory.
 */
package app.game;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;

import app.screen.TitleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Launch → boot screen → title screen, as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartTest extends TitleDevice
{
	@Test
	public void bootShowsLoadingThenTitle() throws Exception
	{
		start();
		assertTrue(top() instanceof BootForm);
		// A short wait so the screenshot holds a drawn loading frame.
		device.waitMs(100);
		Bitmap loading = device.screen();
		waitFor(() -> top() instanceof TitleForm);
		// Lets the title screen draw before it is captured.
		device.waitMs(500);
		Bitmap title = device.screen();
		assertNotEquals(loading.getPixel(180, 200), title.getPixel(180, 200));
		// the first launch wrote the system record
		assertTrue(new File(device.activity().getFilesDir(), "rms").list().length > 0);
	}
}
