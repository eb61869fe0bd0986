/*
 * Holds a touch at (46, 438) first for 3 seconds and then for 5.6 seconds. The two lengths lie on
 * either side of the five-second hold, so only the second one leaves a LineupForm on top.
 */
package app.screen;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.game.LineupForm;

/** Holding the soft-key button five seconds on the title opens the lineup screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LongPressTest extends TitleDevice
{
	@Test
	public void holdSoftKey() throws Exception
	{
		title();
		// 3000 ms is shorter than the hold that is needed, so the title stays.
		device.command("hold-tap", "46", "438", "3000");
		assertTrue(!(top() instanceof LineupForm));
		device.command("hold-tap", "46", "438", "5600");
		// The form may come some frames after the finger lifts, hence the wait and not a single
		// check.
		waitFor(() -> top() instanceof LineupForm);
	}
}
