package app.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.game.TitleForm;

/** A tap on a title menu entry (a region the form registered while drawing) chooses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MenuTapTest extends TitleDevice
{
	@Test
	public void tapStart() throws Exception
	{
		TitleForm title = title();
		tap(290, 321); // "Start"
		assertEquals("TitleForm:2", title.toString());
	}
}
