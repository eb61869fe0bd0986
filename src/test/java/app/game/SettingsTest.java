package app.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Test;
import app.screen.TitleDevice;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.main.Game;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.SerialBlock;

/** Menu → 設定: BGM 0 mutes, sound volume 3, language switches the texts, auto mode; the values are in the system record. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SettingsTest
{
	final Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	@Test
	public void changeAndKeep() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		TitleDevice.waitFor(device, () -> TitleDevice.top() instanceof TitleForm);
		device.waitMs(500);
		device.command("key", "ok");
		device.waitMs(1000);
		device.command("key", "ok");
		TitleDevice.waitFor(device, () -> TitleDevice.top() instanceof MainForm);
		while (BaseForm.choiceMode != 0)
		{
			device.command("key", "ok");
		}
		device.command("key", "soft");
		device.command("key", "down", "2");
		device.command("key", "ok");
		TitleDevice.waitFor(device, () -> TitleDevice.top() instanceof SettingsForm);
		assertEquals("Start", Localizer.convertForDisplay("スタート"));
		// BGM 3 → 0 (one press too many stays at 0): the office BGM plays on, muted
		assertEquals(" 1 vol 0.6", device.sounds());
		device.command("key", "left", "4");
		assertEquals(0, Game.getInstance().settings.values[2]);
		assertEquals(" 1 vol 0.0", device.sounds());
		// sound volume: 5 by keys, then a tap on the cell 3
		device.command("key", "down");
		device.command("key", "right", "2");
		assertEquals(5, Game.getInstance().settings.values[3]);
		device.command("tap", "253", "174");
		assertEquals(3, Game.getInstance().settings.values[3]);
		// language English → 日本語: the texts are no longer translated
		device.command("key", "down");
		device.command("key", "left");
		assertEquals(0, Game.getInstance().settings.values[13]);
		assertEquals("スタート", Localizer.convertForDisplay("スタート"));
		// auto mode on
		device.command("key", "down");
		device.command("key", "right");
		// 閉じる
		device.command("tap", "180", "326");
		TitleDevice.waitFor(device, () -> TitleDevice.top() instanceof MainForm);
		device.stop();
		// the system record that the next launch reads (Game(), BootForm, TitleForm.onEnter)
		SerialBlock record = new SerialBlock(new SerialBlock[] { new SerialBlock(null, new int[4], null, null, null) },
				new int[16], null, new String[11], null);
		record.load(Files.readAllBytes(new File(device.data, "rms/0_0").toPath()));
		assertEquals(0, record.ints[2]);
		assertEquals(3, record.ints[3]);
		assertEquals(0, record.ints[13]);
		assertEquals(1, record.children[0].ints[3]);
	}
}
