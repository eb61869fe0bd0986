package app.screen;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;

import app.game.FrameTimer;
import app.game.TitleForm;

/** Starts the program as the start command does and waits for the title screen. */
abstract class TitleDevice
{
	final Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	static Object top()
	{
		return FrameTimer.acquireLock().current();
	}

	void waitFor(java.util.function.BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			device.waitMs(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	TitleForm title() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		waitFor(() -> top() instanceof TitleForm);
		device.waitMs(500);
		return (TitleForm) top();
	}

	void tap(int x, int y) throws Exception
	{
		device.command("tap", "" + x, "" + y);
	}
}
