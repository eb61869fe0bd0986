package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Test;
import app.screen.TitleDevice;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A character has appeared: at week 12 the rankings come, ←/→ turn them, OK closes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RankingTest
{
	final Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	@Test
	public void quarterlyRanking() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		MainGameTest.newGame(device);
		// ハルカ has been in a work; the twelfth week begins
		BaseForm.characterAppearances[0] = 1;
		BaseForm.baseValue = 11;
		MainForm.weekFrame = MainForm.WEEK_FRAMES - 5;
		TitleDevice.waitFor(device, () -> BaseForm.choiceMode == 14);
		assertEquals(12, BaseForm.baseValue);
		assertTrue(BaseForm.textLines[1].contains("TOP5"));
		device.command("key", "ok");
		assertEquals(54, BaseForm.choiceMode);
		// the two rival characters and ハルカ, each ranking sorted by its score
		assertEquals(BaseForm.rankingStart + 1, BaseForm.rankingCount);
		for (int j = 0; j < 4; j++)
		{
			assertTrue(BaseForm.commandTableB[0][j] >= BaseForm.commandTableB[1][j]);
			assertTrue(BaseForm.commandTableB[1][j] >= BaseForm.commandTableB[2][j]);
		}
		device.command("key", "right");
		device.command("key", "ok");
		assertEquals(0, BaseForm.choiceMode);
		assertEquals(0, BaseForm.pendingScene);
	}
}
