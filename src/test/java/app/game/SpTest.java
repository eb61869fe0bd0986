package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.screen.TitleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.main.Game;
import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.GameView;
import server.SaveServer;

/** A form throws with # held: the error dialog, then the send form: the error details, a save sent to the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SpTest extends TitleDevice
{
	HttpServer server;

	@After
	public void end() throws Exception
	{
		super.end();
		server.stop(0);
	}

	/** The message of the open dialog, or null. */
	static String dialog()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	@Test
	public void errorDetailsAndSend() throws Exception
	{
		File received = Files.createTempDirectory("received").toFile();
		server = SaveServer.start(0, received);
		int port = server.getAddress().getPort();
		System.setProperty("MIDlet-Jar-URL", "http://127.0.0.1:" + port + "/gm75/game.jar");
		server.stop(0);
		title();
		// a save in slot 1
		RecordStore.open(0).write(1, "save-one".getBytes());
		RecordStore.close();
		Game.getInstance().settings.values[6] = 20240105;
		Game.getInstance().settings.strings[2] = "Studio";
		Game.getInstance().settings.strings[4] = "120";

		// a job that throws once # is held, as a form reading a damaged file does
		onGameThread(() -> {
			if (GameView.getInstance().isDown(0x800))
			{
				throw new IllegalStateException("damaged data");
			}
			return true;
		});
		device.waitMs(500);
		device.command("hold", "pound", "1000");
		assertEquals("エラーが発生しました。", dialog());
		device.command("button", "yes");
		waitFor(() -> top() instanceof SpForm);
		// the last entry: the error details, shown and copied
		device.command("key", "up");
		device.command("key", "ok");
		assertEquals("IllegalStateException: damaged data", dialog());
		ClipboardManager clip = (ClipboardManager) device.activity().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(dialog(), clip.getPrimaryClip().getItemAt(0).getText().toString());
		device.command("button", "yes");
		// save 1, confirmed; the server is down: the retry question
		device.command("key", "down", "2");
		device.command("key", "ok");
		device.command("key", "ok");
		waitFor(() -> top() instanceof GameScreen2);
		// retried with the server up
		server = SaveServer.start(port, received);
		device.command("key", "ok");
		waitFor(() -> dialog() != null);
		assertTrue(dialog().startsWith("送信を完了しました。"));
		String[] files = received.list();
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertTrue(new String(Files.readAllBytes(new File(received, files[0]).toPath())).endsWith("\nsave1"));
		assertTrue(new String(Files.readAllBytes(new File(received, files[1]).toPath())).contains("save-one"));
		device.command("button", "yes");
		waitFor(device::isEnded);
	}
}
