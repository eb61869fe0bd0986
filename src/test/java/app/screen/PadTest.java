package app.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.game.TitleForm;

/** The status bar's pad: its arrows move the title cursor and OK opens the slot screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PadTest extends TitleDevice
{
	@Test
	public void arrowsAndOk() throws Exception
	{
		TitleForm title = title();
		tap(179, 561); // ↓
		assertEquals(1, title.getValue(0x30000, 0));
		tap(179, 442); // ↑
		assertEquals(0, title.getValue(0x30000, 0));
		tap(179, 500); // OK
		assertEquals("TitleForm:2", title.toString());
	}
}
