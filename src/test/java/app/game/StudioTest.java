package app.game;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Before;

import app.screen.TitleDevice;

/** A new game in a new process, with frames that run without the 20 fps wait while until() waits. */
public abstract class StudioTest
{
	final Launcher device = new Launcher();
	volatile boolean running = true, fast;
	/** The speakers and first lines of the texts paged so far */
	String texts = "";

	@After
	public void end() throws Exception
	{
		running = false;
		device.stop();
	}

	/** Each test as a new process (a new game object and job queue). */
	@Before
	public void newProcess() throws Exception
	{
		new MainGameTest().newProcess();
	}

	/** New game, then fast frames on demand. */
	void begin() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		MainGameTest.newGame(device);
		new Thread(() -> {
			// the loop keeps the limit it finds before a frame: set 20 fps back too
			while (running)
			{
				FrameTimer.acquireLock().setFrameLimit(fast ? 1000 : 20);
				Thread.yield();
			}
		}).start();
	}

	/** Hires the staff given while the game stands still. */
	void hire(int... staff) throws Exception
	{
		device.command("pause");
		for (int s : staff)
		{
			BaseForm.handleTrigger(1, s);
		}
		BaseForm.refreshCounts();
		device.command("resume");
	}

	/** Runs the game, paging texts, popups and notices, until the condition holds; then the week clock starts over. */
	void until(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 150000;
		fast = true;
		while (!MainGameTest.holds(device, condition) && System.currentTimeMillis() < end)
		{
			int scene = BaseForm.choiceMode;
			if (TitleDevice.top() instanceof GameScreen2 || scene == 14 || scene == 15 || scene == 54 || scene == 29 && BaseForm.bonusPhase > 20 || scene == 51 && BaseForm.bonusPhase >= 61)
			{
				texts += scene == 14 ? BaseForm.textSpeaker + BaseForm.textLines[0] : "";
				device.command("key", "ok");
			}
			else
			{
				device.waitMs(20);
			}
		}
		fast = false;
		assertTrue(texts + " week " + BaseForm.baseValue + " scene " + BaseForm.choiceMode + " top " + TitleDevice.top(), condition.getAsBoolean());
		MainForm.weekFrame = 0;
		device.waitMs(100);
	}

	/** Presses a key and waits for the next dialog (dialog) or for the studio; the week clock starts over. */
	void key(String name, boolean dialog) throws Exception
	{
		MainForm.weekFrame = 0;
		Object old = TitleDevice.top();
		device.command("key", name);
		TitleDevice.waitFor(device, () -> dialog ? TitleDevice.top() != old && TitleDevice.top() instanceof GameScreen2 : TitleDevice.top() instanceof MainForm);
		device.frames(3);
	}

	/** メニュー → the given row (4 ｵﾌｧｰ, 5 テナント), once the studio waits for the user. */
	void menu(int row) throws Exception
	{
		until(MainGameTest::idle);
		key("soft", true);
		MainGameTest.focus(device, row);
		key("ok", true);
	}
}
