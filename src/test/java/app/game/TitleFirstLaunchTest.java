package app.game;

import static org.junit.Assert.assertEquals;


import app.screen.TitleDevice;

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
public class TitleFirstLaunchTest extends TitleDevice
{

	@Test
	public void firstLaunchWritesDefaults() throws Exception
	{
		title();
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
