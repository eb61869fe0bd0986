package app.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.main.Game;

/** The status bar's portrait/landscape switch writes system slot 14; a turned device gets the title-only bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LayoutSwitchTest extends TitleDevice
{
	@Test
	public void switchAndRotate() throws Exception
	{
		title();
		StatusBar bar = StatusBar.getInstance();
		tap(47, 568); // landscape layout
		assertEquals(1, Game.getInstance().settings.values[14]);
		assertEquals(1, bar.getMode());
		tap(182, 568); // portrait layout
		assertEquals(0, Game.getInstance().settings.values[14]);
		assertEquals(0, bar.getMode());
		device.command("rotate", "landscape"); // no room under the game screen: title bar only
		assertEquals(2, bar.getMode());
		device.command("rotate", "portrait");
		assertEquals(0, bar.getMode());
	}
}
