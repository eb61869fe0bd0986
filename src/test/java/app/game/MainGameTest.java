package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
import ralrarex.android.io.RecordStore;
import ralrarex.android.util.SerialBlock;

/** New game in slot 1 → greeting → weeks pass → save → the program again → the slot shows the save → load. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainGameTest
{
	Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	/** As a new process: a new game object and job queue (the last run's loop thread has ended). */
	@org.junit.Before
	public void newProcess() throws Exception
	{
		for (Class<?> c : new Class<?>[] { Game.class, FrameTimer.class })
		{
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** The studio waits for the user: no window, scene, follow-up or queued event. */
	static boolean idle()
	{
		return java.util.Arrays.stream(BaseForm.eventQueue).allMatch(e -> e == 0) && TitleDevice.top() instanceof MainForm && BaseForm.choiceMode == 0 && BaseForm.pendingScene == 0 && BaseForm.pendingAction == 0 && BaseForm.nextScene == 0;
	}

	/** The condition holds, and still holds after the game's next frame: the game's thread may be between two steps of a change (a scene, then the text that comes before it). */
	static boolean holds(Launcher device, java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		if (!condition.getAsBoolean())
		{
			return false;
		}
		device.frames(1);
		return condition.getAsBoolean();
	}

	/** Presses down until the open dialog's focus stands on row n. */
	static void focus(Launcher device, int row) throws Exception
	{
		GameScreen2 dialog = (GameScreen2) TitleDevice.top();
		for (int i = 0; i < 10 && dialog.focus != row; i++)
		{
			device.command("key", "down");
		}
		assertEquals(row, dialog.focus);
	}

	/** Title → slot screen → OK on the first slot; then the greeting is paged away. */
	static void newGame(Launcher device) throws Exception
	{
		TitleDevice.waitFor(device, () -> TitleDevice.top() instanceof TitleForm);
		device.waitMs(500);
		device.command("key", "ok");
		device.command("key", "ok");
		TitleDevice.waitFor(device, () -> TitleDevice.top() instanceof MainForm && BaseForm.choiceMode == 14);
		assertTrue(BaseForm.textLines[0].startsWith("はじめまして"));
		for (int i = 0; i < 20 && BaseForm.choiceMode == 14; i++)
		{
			device.command("key", "ok");
		}
		assertEquals(0, BaseForm.choiceMode);
	}

	@Test
	public void newGameSaveAndLoad() throws Exception
	{
		File data = Files.createTempDirectory("data").toFile();
		device.data = data;
		device.start();
		newGame(device);
		TitleDevice.waitFor(device, () -> BaseForm.baseValue >= 1);
		// menu → セーブ → the notice
		device.command("key", "soft");
		device.command("key", "ok");
		// the notice is open, the studio stands still
		int week = BaseForm.baseValue, money = BaseForm.budget;
		device.command("key", "ok");
		SerialBlock summary = new SerialBlock(null, new int[16], null, new String[11], null);
		summary.load(RecordStore.read(0, 0));
		assertEquals(10000 + 100 + week + 1, summary.ints[6]);
		assertEquals(BaseForm.bestTitle, summary.strings[2]);
		assertEquals(String.valueOf(money), summary.strings[4]);
		device.stop();

		// the program again: a new process has a new game object and job queue, and no studio
		newProcess();
		BaseForm.baseValue = 0;
		BaseForm.budget = 0;
		device = new Launcher();
		device.data = data;
		device.start();
		TitleDevice.waitFor(device, () -> TitleDevice.top() instanceof TitleForm);
		// title → slots → OK on the save opens its popup (ロード / はじめから / 削除); a screen that is still
		// opening drops the keys, so OK is pressed until the popup is there
		for (int i = 0; i < 6 && !(TitleDevice.top() instanceof GameScreen2); i++)
		{
			device.waitMs(300);
			device.command("key", "ok");
		}
		Game game = Game.getInstance();
		assertEquals(summary.ints[6], game.settings.values[6]);
		assertEquals(summary.strings[2], game.settings.strings[2]);
		assertEquals(summary.strings[4], game.settings.strings[4]);
		for (int i = 0; i < 6 && TitleDevice.top() instanceof GameScreen2 && !((GameScreen2) TitleDevice.top()).isTerminal(); i++)
		{
			device.waitMs(300);
			device.command("key", "ok");
		}
		TitleDevice.waitFor(device, () -> !(TitleDevice.top() instanceof TitleForm || TitleDevice.top() instanceof GameScreen2));
		assertTrue(TitleDevice.top() + " " + Game.getInstance().lastError, TitleDevice.top() instanceof MainForm);
		device.waitMs(300);
		assertEquals(week, BaseForm.baseValue);
		assertEquals(money, BaseForm.budget);
	}

	/** A hired staff member proposes during production; the proposal is answered with yes. */
	@Test
	public void staffProposal() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		newGame(device);
		// no recruiting yet: hire the first applicant while the game stands still
		device.command("pause");
		BaseForm.handleTrigger(1, 0);
		BaseForm.refreshCounts();
		device.command("resume");
		for (int i = 0; i < 10 && BaseForm.choiceMode == 14; i++)
		{
			device.command("key", "ok");
		}
		// 制作開始 → はい
		device.command("key", "ok");
		device.command("key", "ok");
		assertEquals(1, BaseForm.alertLevel);
		// the proposal timer (15 weeks of frames) is run out at once, again if the staff member only idled
		for (int i = 0; i < 600 && BaseForm.pendingAction != 6; i++)
		{
			if (BaseForm.dayLog[2] < 15 * 140)
			{
				BaseForm.dayLog[2] = 15 * 140;
			}
			// other news of the production (the hero scene) is closed
			if (BaseForm.choiceMode != 0)
			{
				device.command("key", "ok");
			}
			device.waitMs(100);
		}
		assertEquals(6, BaseForm.pendingAction);
		assertEquals(BaseForm.staffNames[0] + "さん", BaseForm.textSpeaker);
		for (int i = 0; i < 10 && BaseForm.choiceMode == 14; i++)
		{
			device.command("key", "ok");
		}
		int budget = BaseForm.budget;
		// 挑戦させますか? → はい: paid, and the result is told
		device.command("key", "ok");
		assertEquals(budget - BaseForm.priceCap, BaseForm.budget);
		assertEquals(14, BaseForm.choiceMode);
	}
}
