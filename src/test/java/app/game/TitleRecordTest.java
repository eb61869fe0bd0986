/*
 * Writes a system record into rms file 0_0 of a fresh data directory, as an earlier launch would
 * leave it, then starts the program and waits for the title. It checks that the slot comes from
 * ints[10], that the value 5 in ints[4] is written back as 4, and that strings[10] is kept.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import app.screen.TitleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.io.RecordStore;
import ralrarex.android.util.SerialBlock;

/** A later launch reads the system record an earlier one left: the last slot and the boot counter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TitleRecordTest extends TitleDevice
{

	/**
	 * A record has sixteen ints and eleven strings, and its other parts are null.
	 */
	static SerialBlock record(int[] ints)
	{
		return new SerialBlock(null, ints, null, new String[11], null);
	}

	@Test
	public void secondLaunchReadsTheRecord() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		int[] earlier = new int[16];
		earlier[0] = 106;
		earlier[4] = 5;
		earlier[10] = 1;
		for (int i = 6; i <= 9; i++)
		{
			earlier[i] = -1;
		}
		SerialBlock block = record(earlier);
		java.util.Arrays.fill(block.strings, "");
		block.strings[10] = "earlier";
		File rms = new File(device.data, "rms");
		rms.mkdirs();
		// Only 0_0 gets the record; files 0_1 to 0_4 exist but are empty.
		for (int i = 0; i < 5; i++)
		{
			Files.write(new File(rms, "0_" + i).toPath(), i == 0 ? block.toBytes() : new byte[0]);
		}
		// start() copies device.data into the app's files directory before Main is created, so the
		// record is there for the first read.
		device.start();
		titleRuns();
		assertEquals(1, TitleForm.saveSlot);
		SerialBlock now = record(new int[16]);
		// Reads back what this launch wrote to record 0.
		now.load(RecordStore.read(0, 0));
		assertEquals(4, now.ints[4]);
		assertEquals("earlier", now.strings[10]);
	}
}
