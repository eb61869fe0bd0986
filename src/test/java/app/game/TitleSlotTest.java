package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;


import app.main.Game;
import app.screen.TitleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.io.RecordStore;
import ralrarex.android.util.SerialBlock;

/** Save-slot screen: pages and rows, the popup deletes a slot into the record, the right soft key goes back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TitleSlotTest extends TitleDevice
{

	@Test
	public void slots() throws Exception
	{
		TitleForm title = title();
		// slot 1 holds a save and a suspend save, slot 2 nothing
		Game.Record r = Game.getInstance().settings;
		r.values[6] = 20304;
		r.values[8] = 10101;
		r.strings[2] = r.strings[6] = "Studio";
		r.strings[4] = r.strings[8] = "500";
		device.command("key", "ok");
		assertEquals("TitleForm:2", title.toString());
		assertEquals(1, title.getValue(0x20000, 0));
		device.command("key", "up");
		assertEquals(0, title.getValue(0x20000, 0));
		device.command("key", "right");
		assertEquals(1, TitleForm.saveSlot);
		// no suspend save in slot 2: the cursor goes back to the save row
		assertEquals(1, title.getValue(0x20000, 0));
		device.command("key", "left");
		assertEquals(0, TitleForm.saveSlot);

		// popup on the used save: ロード / はじめから / 削除
		device.command("key", "ok");
		assertTrue(top() instanceof GameScreen2);
		device.command("key", "down", "2");
		device.command("key", "ok");
		assertEquals(title, top());
		SerialBlock saved = new SerialBlock(null, new int[16], null, new String[11], null);
		saved.load(RecordStore.read(0, 0));
		assertEquals(-1, saved.ints[6]);
		assertEquals(10101, saved.ints[8]);

		// the right soft key returns to the menu
		device.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_RIGHT));
		device.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SOFT_RIGHT));
		device.waitMs(300);
		assertEquals("TitleForm:0", title.toString());

		// loading an empty slot only shows a message
		title.setValue(0x30000, 3);
		device.command("key", "ok");
		assertTrue(((GameScreen2) top()).isTerminal());
	}
}
