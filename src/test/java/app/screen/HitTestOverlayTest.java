package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The status bar's HITTEST button toggles the drawing of the touch regions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class HitTestOverlayTest extends TitleDevice
{
	@Test
	public void toggle() throws Exception
	{
		title();
		int plain = device.screen().getPixel(100, 580); // status bar, inside the ↓ region
		tap(275, 541);
		assertNotEquals(plain, device.screen().getPixel(100, 580));
		tap(275, 541);
		assertEquals(plain, device.screen().getPixel(100, 580));
	}
}
