package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.main.Game;
import app.screen.TitleDevice;
import ralrarex.android.util.SerialBlock;

/** New game from the master data, the studio running for some weeks, and a save packed and unpacked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GameDataTest
{
	final Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	/** The simulation core in the order of one frame: week clock, actors, events, money. */
	static void run(BaseForm f, int frames, int[] handled)
	{
		for (int i = 0; i < frames; i++)
		{
			if (BaseForm.choiceMode == 0)
			{
				if (++BaseForm.animTick % 140 == 0)
				{
					BaseForm.baseValue++;
					BaseForm.updateStage();
					BaseForm.checkEvents();
				}
				if (BaseForm.alertLevel > 0)
				{
					BaseForm.dayLog[2]++;
				}
				f.updateUnits();
			}
			if (BaseForm.choiceMode == 0 && BaseForm.pendingScene == 0)
			{
				int before = BaseForm.eventQueue[0];
				f.processEvents();
				if (before != 0 && BaseForm.eventQueue[0] != before)
				{
					handled[0]++;
				}
			}
			if (BaseForm.money != 0)
			{
				BaseForm.shiftOffset(BaseForm.money, BaseForm.showTextType);
				BaseForm.money = 0;
			}
			// every window and scene is closed at once
			if (BaseForm.choiceMode != 0)
			{
				BaseForm.resetState(0);
			}
			BaseForm.pendingScene = BaseForm.pendingAction = BaseForm.nextScene = 0;
		}
	}

	@Test
	public void newGameRunsAndSaves() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		TitleDevice.waitFor(device, () -> TitleDevice.top() instanceof TitleForm);
		BaseForm f = new BaseForm(2);
		BaseForm.newGame("x");
		assertEquals(2, BaseForm.eventQueue[0]);
		assertTrue(BaseForm.staffTotal > 1 && BaseForm.costCount > 1 && BaseForm.eventCount > 1 && BaseForm.abilityCount > 1);
		// hire one applicant and start a production
		BaseForm.handleTrigger(1, 0);
		BaseForm.refreshCounts();
		BaseForm.resetState(0);
		assertEquals(1, BaseForm.activeCount);
		BaseForm.alertLevel = 1;
		BaseForm.alertLimit = 12;
		int actor = BaseForm.partnerIndex[0];
		int slot = BaseForm.actorSlot[actor];
		int[] handled = new int[1];
		int x = BaseForm.entityX[slot], y = BaseForm.entityY[slot];
		boolean moved = false;
		for (int k = 0; k < 30; k++)
		{
			run(f, 100, handled);
			moved |= BaseForm.entityX[slot] != x || BaseForm.entityY[slot] != y;
		}
		assertTrue(moved);
		assertTrue(handled[0] > 0);
		System.out.println("weeks " + BaseForm.baseValue + " handled " + handled[0] + " stock " + java.util.Arrays.toString(BaseForm.stock)
				+ " budget " + BaseForm.budget + " queue " + java.util.Arrays.toString(BaseForm.eventQueue));
		// save, load
		Game g = Game.getInstance();
		// read back as Game.load does: into the templates, which keep their lengths
		SerialBlock saved = new SerialBlock(g.blockA, g.blockB, g.blockC, g.blockD, g.blockE);
		int weeks = BaseForm.baseValue, budget = BaseForm.budget;
		BaseForm.storeGame(g);
		saved.load(new SerialBlock(g.blockA, g.blockB, g.blockC, g.blockD, g.blockE).toBytes());
		BaseForm.newGame("y");
		BaseForm.restoreGame(saved);
		assertEquals(weeks, BaseForm.baseValue);
		assertEquals(budget, BaseForm.budget);
		assertEquals("x", BaseForm.bestTitle);
		assertEquals(weeks / 48 + 1, saved.ints[7]);
		assertEquals(1, BaseForm.activeCount);
		assertEquals(3, BaseForm.staffTypes[0]);
		assertNotEquals(-1, BaseForm.homePoint[BaseForm.partnerIndex[0]]);
		run(f, 500, handled);
	}
}
