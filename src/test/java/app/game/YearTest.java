/*
 * Plays a new game from MainGameTest's helper. The clock is forced near chosen weeks by writing
 * BaseForm.baseValue and MainForm.weekFrame while the activity is paused. until() pages every text
 * window the events open and keeps its lines in texts. The tests check the year-end salaries
 * through the ledger, the steps and messages of the award ceremony for two works written straight
 * into the tables, and the Lite end. That end returns to the title and logs an opened page.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.screen.TitleDevice;

/** The year: salaries in March, the awards in December, the end of the Lite version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class YearTest
{
	/**
	 * One launcher per test; end() stops it so its game thread is gone before the next test starts
	 * another.
	 */
	Launcher device = new Launcher();
	/**
	 * Every text window seen by until(), one line each; it is also the message of until()'s
	 * assertion.
	 */
	String texts = "";

	@Before
	public void newProcess() throws Exception
	{
		// Runs MainGameTest's own set-up on a throwaway instance.
		new MainGameTest().newProcess();
	}

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	/** A new game with one hired staff member; the clock is set to the end of week `week` - 1. */
	void studio(int week) throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		MainGameTest.newGame(device);
		// The statics are changed between pause and resume, because the loop stands still in the
		// background and then sees all the changes at once.
		device.command("pause");
		BaseForm.handleTrigger(1, 0);
		BaseForm.refreshCounts();
		device.command("resume");
		// Pages the windows that follow the hire until no choice is open.
		until(() -> BaseForm.choiceMode == 0);
		jump(week);
	}

	void jump(int week) throws Exception
	{
		device.command("pause");
		// The clock is put two frames before the end of week - 1, so the next frames roll it over.
		// For example, jump(59) sets 58 and waits for 59.
		BaseForm.baseValue = week - 1;
		MainForm.weekFrame = MainForm.WEEK_FRAMES - 2;
		device.command("resume");
		until(() -> BaseForm.baseValue == week);
	}

	/** Pages text windows (kept in texts) until the condition holds. */
	void until(BooleanSupplier condition) throws Exception
	{
		// At most 300 rounds of 50 ms plus the paging time, then the assertion below fails with
		// texts as its message.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
		{
			if (BaseForm.choiceMode == 14)
			{
				// The window is recorded only when it is on its first page, so one window paged
				// with several OKs is added once.
				if (BaseForm.textPos == 0)
				{
					texts += String.join("", java.util.Arrays.copyOf(BaseForm.textLines, BaseForm.textCount)) + "\n";
				}
				device.command("key", "ok");
			}
			device.waitMs(50);
		}
		assertTrue(texts, condition.getAsBoolean());
	}

	@Test
	public void salariesOfYearTwo() throws Exception
	{
		studio(56);
		until(() -> texts.contains("年度末が近づいて"));
		jump(59);
		until(() -> texts.contains("特例法"));
		// The year-end window states the total salary, which equals the single hire's salary.
		assertTrue(texts.contains("合計年俸" + BaseForm.formatYenValue(BaseForm.staffSalaries[0])));
		// only the hire was paid
		assertEquals(BaseForm.staffSalaries[0], BaseForm.ledger[3][1][0]);
	}

	/** Two works of year 2: one wins the picture award, the other the worst-anime award. */
	@Test
	public void awardCeremony() throws Exception
	{
		studio(90);
		int[] good = null, bad = null;
		// Tries each pair of e and p. A later match overwrites an earlier one, so the last pair
		// with affinity 4 becomes bad and the last with 0, 1 or 2 becomes good.
		for (int e = 0; e < BaseForm.channelStateD.length; e++)
		{
			for (int p = 1; p < BaseForm.partWeights.length; p++)
			{
				int r = BaseForm.getAffinity(e, p, 0, 0);
				if (r == 4)
				{
					bad = new int[] { e, p };
				}
				else if (r == 1 || r == 2 || r == 0)
				{
					good = new int[] { e, p };
				}
			}
		}
		device.command("pause");
		work(0, "ひかりの海", good, 50, 45, 60, 20);
		work(1, "やみの沼", bad, 10, 10, 10, 10);
		// The balance before the rollover, so that only the change made by the ceremony is
		// compared.
		long fines = BaseForm.ledger[0][1][0];
		// Week 94 near its end rolls to 95, which opens the ceremony (choice mode 12).
		BaseForm.baseValue = 94;
		MainForm.weekFrame = MainForm.WEEK_FRAMES - 2;
		device.command("resume");
		until(() -> BaseForm.choiceMode == 12);
		assertTrue(texts.contains("『ひかりの海』と"));
		assertEquals(2000, BaseForm.ledger[0][1][0] - fines);
		assertEquals(1, BaseForm.awardStep);
		device.command("shot", "ceremony1");
		// Each OK moves awardStep on by one, from 2 to 20. Pages 4 and 11 announce the winners,
		// first the good work and then the bad one.
		for (int page = 2; page <= 20; page++)
		{
			device.command("key", "ok");
			assertEquals(page, BaseForm.awardStep);
			if (page == 4 || page == 11)
			{
				device.command("shot", "ceremony" + page);
				assertEquals((page == 4 ? "ひかりの海" : "やみの沼") + "が受賞しました!!", BaseForm.message);
			}
		}
		device.command("key", "ok");
		until(() -> BaseForm.choiceMode == 29);
		device.command("shot", "award0");
		assertEquals(1, app.game.Config.values[0]);
		// Waits on the first award screen before OK moves on to the next one, where
		// Config.values[0] becomes 9.
		device.waitMs(1500);
		device.command("key", "ok");
		until(() -> BaseForm.choiceMode == 29);
		device.command("shot", "award2");
		assertEquals(9, app.game.Config.values[0]);
		assertTrue(BaseForm.textLines[0].startsWith("ﾀﾞﾒｱﾆｰ賞"));
	}

	/**
	 * Fills slot w as a finished work. combo[0] and combo[1] are the pair found above, and the
	 * first four params are copied into outputParamTable.
	 */
	static void work(int w, String title, int[] combo, int... params)
	{
		BaseForm.activeFlag[w] = 1;
		BaseForm.itemLevels2[w] = 4;
		BaseForm.itemNames[w] = title;
		BaseForm.baseValues[w] = 60;
		BaseForm.activeTime[w] = 100;
		BaseForm.outputStateE[w] = combo[0];
		BaseForm.outputParamTableB[w][0] = combo[1];
		BaseForm.outputParamTableB[w][1] = 0;
		System.arraycopy(params, 0, BaseForm.outputParamTable[w], 0, 4);
	}

	/** Past the limit (a year-3 March, which the Lite version never reaches in play): salaries paid, the end, the full version's page. */
	@Test
	public void liteEnd() throws Exception
	{
		// The console is put back in finally, so a failing step does not leave output redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try
		{
			studio(107);
			until(() -> texts.contains("Lite版は終了"));
			// the hire and the year's salary
			assertEquals(2 * BaseForm.staffSalaries[0], BaseForm.ledger[3][1][0]);
			until(() -> TitleDevice.top() instanceof TitleForm);
		}
		finally
		{
			System.setOut(out);
		}
		// Checked after the console is back, so the log holds every line written during the run.
		assertTrue(log.toString(), log.toString().contains("[start] intent: android.intent.action.VIEW market://details?id=net.pelratra.android.animestudio_en&"));
	}
}
