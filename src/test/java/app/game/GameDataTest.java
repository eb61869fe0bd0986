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
import ralrarex.android.util.Localizer;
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
		// the role bonus counts once
		BaseForm.roleIndex[0] = 1;
		BaseForm.favoriteJobs[0] = 2;
		int plain = BaseForm.calcStat(0, 0);
		BaseForm.favoriteJobs[0] = 1;
		assertEquals(Math.min(999, plain + BaseForm.baseStats[0][0] * 20 / 100), BaseForm.calcStat(0, 0));
		// a visit whose partner has left ends and frees the partner
		int partner = BaseForm.partnerIndex[0];
		int visitor = BaseForm.spawnEntry(-1, 0);
		BaseForm.actorState[visitor] = 12;
		BaseForm.targetUnit[visitor] = 0;
		BaseForm.assistCount[partner] = 1;
		BaseForm.delayTimer[partner] = 5;
		BaseForm.actorState[partner] = 1;
		f.updateUnits();
		assertEquals(0, BaseForm.actorState[visitor]);
		assertEquals(0, BaseForm.assistCount[partner]);
		// no free actor slot: no actor
		java.util.Arrays.fill(BaseForm.alive, (byte) 1);
		assertEquals(-1, BaseForm.spawnEntry(-1, 1));
		// the list of active staff is packed to the front
		java.util.Arrays.fill(BaseForm.activeList, -1);
		BaseForm.activeList[2] = 0;
		BaseForm.refreshCounts();
		assertEquals(0, BaseForm.activeList[0]);
		// outside Japanese a line breaks at a space inside it, after a forced break too
		boolean japanese = Localizer.isJapanese();
		Localizer.setLanguage(1);
		f.wrapText("a b|" + "x".repeat(80), 5, 1);
		Localizer.setLanguage(japanese ? 0 : 1);
		assertTrue(BaseForm.lineCount > 2);
	}
}
