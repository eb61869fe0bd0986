package app.game;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.io.RecordStore;

/** The first launch creates the five records and writes the system record with its defaults. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TitleFirstLaunchTest
{
	final Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	@Test
	public void firstLaunchWritesDefaults() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		StartTest.waitFor(device, () -> StartTest.top() instanceof TitleForm);
		device.waitMs(500);
		assertEquals(5, RecordStore.open(0).size());
		ralrarex.android.util.SerialBlock record = TitleRecordTest.record(new int[16]);
		record.load(RecordStore.read(0, 0));
		assertEquals(106, record.ints[0]);
		// 8 boots until the server check, one gone now
		assertEquals(7, record.ints[4]);
		assertEquals(-1, record.ints[6]);
		assertEquals(-1, record.ints[9]);
		assertEquals(0, record.ints[10]);
		// Robolectric's locale is en-US
		assertEquals(1, record.ints[13]);
	}
}
