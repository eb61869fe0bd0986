package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

/** A work with a hero on air: its part reaches Lv.1, a face design is found; a fan letter, then the chart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DesignTest
{
	final Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	String text()
	{
		return String.join("", java.util.Arrays.copyOf(BaseForm.textLines, BaseForm.textCount));
	}

	/** Runs the game until the condition holds; other news of the work on air is closed on the way. */
	void until(java.util.function.BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			if (BaseForm.choiceMode != 0 && BaseForm.bonusPhase > 20)
			{
				device.command("key", "ok");
			}
			device.waitMs(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void partLevelUnlocksDesign() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		MainGameTest.newGame(device);
		// work 0 is on air with ハルカ as its hero and part row 1; the part is one short of Lv.1
		BaseForm.activeFlag[0] = 1;
		BaseForm.itemNames[0] = "はるかな空";
		BaseForm.itemLevels2[0] = 2;
		BaseForm.heroSlots[0] = BaseForm.entryGroup[0];
		BaseForm.outputParamTableB[0][0] = 1;
		BaseForm.partExp[1] = 9;
		MainForm.weekFrame = MainForm.WEEK_FRAMES - 5;
		BaseForm.outputIntTableB[0][1] = -1;
		until(() -> BaseForm.choiceMode == 29 && text().contains("Lv.1"));
		device.waitMs(1500);
		device.command("key", "ok");
		// face design 2 (part row 1, Lv.1) is found
		until(() -> BaseForm.choiceMode == 29 && BaseForm.faceDesignId == 2);
		assertEquals(1, BaseForm.faceUnlocked[2]);
		assertEquals(0, BaseForm.faceUnlocked[3]);
		device.waitMs(1500);
		device.command("key", "ok");
		assertEquals(-1, BaseForm.faceDesignId);
		// a fan letter about the work, page by page, then the chart
		BaseForm.activeFlag[0] = 0;
		BaseForm.letterWorkIndex = 0;
		BaseForm.addHitEffect(19, 0, 0);
		until(() -> BaseForm.choiceMode == 15);
		for (int i = 0; i < 10 && BaseForm.choiceMode == 15; i++)
		{
			device.command("key", "ok");
		}
		assertEquals(51, BaseForm.choiceMode);
		device.waitMs(3500);
		int[] h = BaseForm.instrumentStateH.clone(), g = BaseForm.instrumentStateG.clone();
		device.command("key", "ok");
		assertNotEquals(51, BaseForm.choiceMode);
		// the changes are added in (news that comes next may bring new ones)
		for (int i = 0; i < 5; i++)
		{
			assertEquals(Math.max(0, Math.min(999, g[i] + h[i])), BaseForm.instrumentStateG[i]);
		}
	}
}
