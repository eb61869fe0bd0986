package app.game;

import static org.junit.Assert.assertEquals;


import app.screen.TitleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Title idle: the menu hides after about 260 frames without input, a key brings it back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TitleIdleTest extends TitleDevice
{

	@Test
	public void menuHidesWhenIdle() throws Exception
	{
		title();
		device.waitMs(500);
		// the right end of the "正式版へ" entry
		int menu = device.screen().getPixel(350, 375);
		// the first drop at frame 100 counts as input: the menu hides some 360 frames in
		waitFor(() -> {
			try
			{
				device.waitMs(400);
				return menu != device.screen().getPixel(350, 375);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		});
		device.command("key", "down");
		assertEquals(menu, device.screen().getPixel(350, 375));
	}
}
