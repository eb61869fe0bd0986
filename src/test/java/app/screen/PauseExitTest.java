/*
 * Compares two screen bitmaps taken half a second apart: they match while the activity is paused
 * and differ after resume. Then it presses BACK twice, answering the confirmation first with no,
 * which keeps the activity alive, and then with yes, which ends it.
 */
package app.screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The loop stops in the background and goes on after; BACK asks before the program ends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PauseExitTest extends TitleDevice
{
	@Test
	public void pauseAndExit() throws Exception
	{
		title();
		device.command("pause");
		android.graphics.Bitmap still = device.screen();
		device.waitMs(500);
		// sameAs compares pixel contents, so any frame drawn while paused would fail here.
		assertTrue(still.sameAs(device.screen()));
		device.command("resume");
		still = device.screen();
		device.waitMs(500);
		// This relies on the title drawing something new within 500 ms once the loop runs again.
		assertFalse(still.sameAs(device.screen()));
		device.command("key", "back");
		device.command("button", "no");
		assertFalse(device.isEnded());
		device.command("key", "back");
		device.command("button", "yes");
		// Finishing takes some UI-thread idling, which waitMs provides before isEnded is read.
		device.waitMs(500);
		assertTrue(device.isEnded());
	}
}
