package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Test;
import app.screen.TitleDevice;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** New game → start a work → weeks pass → hero → preview → NG → name it (once empty) → results → on air → a second work. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ProductionTest
{
	final Launcher device = new Launcher();
	volatile boolean running = true, fast;
	java.util.Set<String> seen = new java.util.HashSet<>();

	@After
	public void end() throws Exception
	{
		running = false;
		device.stop();
	}

	/** Lets the game run (frames without the 20 fps wait), paging every text window, until the condition holds. */
	void until(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 150000;
		fast = true;
		while (!MainGameTest.holds(device, condition) && !device.isEnded() && System.currentTimeMillis() < end)
		{
			int scene = BaseForm.choiceMode;
			if (TitleDevice.top() instanceof GameScreen2 || scene == 14 || scene == 15 || scene == 54 || scene == 29 && BaseForm.bonusPhase > 20 || scene == 51 && BaseForm.bonusPhase >= 61)
			{
				if (seen.add(scene == 14 ? BaseForm.textLines[0] : "scene " + scene) && scene != 14)
				{
					device.command("shot", "scene" + scene);
				}
				device.command("key", "ok");
			}
			else
			{
				device.waitMs(20);
			}
		}
		fast = false;
		assertTrue(condition.getAsBoolean());
	}

	/** Types into the name dialog and presses its OK button. */
	void type(String text) throws Exception
	{
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		device.command("type", text);
		device.command("shot", "name-" + BaseForm.choiceMode);
		device.command("button", "yes");
	}

	/** Side menu: 制作開始 (the first row) → はい; tried again when a window came between. */
	void startWork() throws Exception
	{
		for (int i = 0; i < 5 && BaseForm.alertLevel == 0; i++)
		{
			until(MainGameTest::idle);
			device.command("key", "up", "3");
			device.command("key", "ok");
			device.command("key", "ok");
		}
		assertTrue(BaseForm.alertLevel > 0);
	}

	@Test
	public void workIsMadeNamedAndAired() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		until(() -> TitleDevice.top() instanceof TitleForm);
		device.waitMs(500);
		device.command("key", "ok");
		device.command("key", "ok");
		until(() -> TitleDevice.top() instanceof MainForm && BaseForm.choiceMode == 14);
		// no recruiting on this branch: two applicants are hired while the game stands still
		device.command("pause");
		BaseForm.handleTrigger(1, 0);
		BaseForm.handleTrigger(1, 1);
		BaseForm.refreshCounts();
		device.command("resume");
		Thread frames = new Thread(() -> {
			while (running)
			{
				if (fast)
				{
					FrameTimer.acquireLock().setFrameLimit(1000);
				}
				Thread.yield();
			}
		});
		frames.start();
		until(() -> BaseForm.baseValue >= 1 && BaseForm.choiceMode == 0);
		startWork();
		until(() -> BaseForm.choiceMode == 48);
		device.command("shot", "hero");
		// the last row makes a new character
		device.command("key", "down", "2");
		device.command("key", "right");
		device.command("key", "ok");
		type("ミナト");
		assertEquals("ミナト", BaseForm.entryNames[BaseForm.heroIndex]);
		// the preview finds NG, the finish removes it for some weeks
		until(() -> BaseForm.eventStage == 3);
		assertTrue(seen.contains("試写会の結果") && BaseForm.stock[4] > 0);
		device.waitMs(300);
		device.command("shot", "ng");
		int ng = BaseForm.stock[4];
		until(() -> BaseForm.choiceMode == 20);
		// the staff removed NG
		assertTrue(BaseForm.stock[4] < ng);
		// an empty title asks again
		type("");
		assertEquals(20, BaseForm.choiceMode);
		type("ミナトの空");
		int w = BaseForm.opponentIndex;
		assertEquals("ミナトの空", BaseForm.itemNames[w]);
		assertTrue(BaseForm.outputStateK[w] > 0);
		// the station's feedback
		until(() -> BaseForm.choiceMode == 14);
		device.command("shot", "station");
		until(() -> BaseForm.viewerCounts[w][0] > 0 && BaseForm.choiceMode == 14);
		device.command("shot", "opening");
		int money = BaseForm.budget;
		// the second week on air passes 100,000 viewers
		until(() -> BaseForm.choiceMode == 29);
		device.command("shot", "popup");
		until(() -> BaseForm.baseValue >= 19 && BaseForm.choiceMode == 0);
		// the office BGM plays on beside four effects, which share the other three slots
		for (int v = 0; v < 4; v++)
		{
			BaseForm.applyChoice(1, v);
		}
		String sounds = device.sounds();
		assertTrue(sounds, sounds.matches(" 1 vol 0.6( 1?\\d vol 0.6){3}"));
		assertTrue(BaseForm.budget > money);
		// broadcast messages: the opening result, then a popup (viewer milestone or coverage)
		assertTrue(seen.contains("『ミナトの空』のオープニングが") && seen.contains("scene 29"));
		device.command("shot", "onair");
		// a second work
		startWork();
		until(() -> BaseForm.choiceMode == 48);
		device.command("key", "ok");
		until(() -> BaseForm.choiceMode == 20);
		type("ハルカの夏");
		until(() -> BaseForm.choiceMode == 0 && BaseForm.itemCount == 3);
		device.command("shot", "two");
		assertEquals(2, BaseForm.menuKinds[1]);
		assertEquals(2, BaseForm.menuKinds[2]);
	}
}
