package net.pelratra.android.animestudio_enL;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import app.main.Game;
import ralrarex.android.ui.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Robolectric plays the host. It creates Main as a launcher would, then does the
 * device's part from a script (-Dscript=FILE, one command a line, # starts a comment):
 * <pre>
 *   wait MS            let the game run MS milliseconds
 *   key NAME [N]       press and release a key N times: up down left right ok soft back pound
 *   hold NAME MS       hold a key down MS milliseconds
 *   press / release NAME  put a key down / lift it; it stays down meanwhile
 *   tap X Y            touch the screen at a point (window pixels)
 *   hold-tap X Y MS    touch a point and keep the finger there MS milliseconds
 *   drag X1 Y1 X2 Y2   drag a finger between two points
 *   button yes|no      press a button of the open dialog
 *   type [TEXT]        type TEXT (or nothing) into the open dialog's text field
 *   shot NAME          save what the screen shows as NAME.png under -Dout (default shots)
 *   pause / resume     send the app to the background and back
 *   rotate landscape|portrait  turn the device
 * </pre>
 * The app's files are kept in -Ddata (default data) from one run to the next, as a device keeps them.
 * Opened pages (Intents) and the end of the program are written to the log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launcher
{
	ActivityController<Main> controller;
	File out = new File(System.getProperty("out", "shots"));
	int intents;

	@Test
	public void run() throws Exception
	{
		String script = System.getProperty("script");
		List<String> lines = script == null ? List.of("wait 3000", "shot title") : Files.readAllLines(new File(script).toPath());
		start();
		for (String line : lines)
		{
			line = line.replaceAll("#.*", "").trim();
			if (!line.isEmpty())
			{
				log("> " + line);
				command(line.split("\\s+"));
			}
		}
		stop();
	}

	public File data = new File(System.getProperty("data", "data"));

	public void start() throws Exception
	{
		copy(data, RuntimeEnvironment.getApplication().getFilesDir());
		// the host plays no audio: every sound is taken as one second long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
	}

	public void stop() throws Exception
	{
		Field owner = ralrarex.android.task.JobQueue.class.getDeclaredField("ownerThread");
		owner.setAccessible(true);
		Thread loop = (Thread) owner.get(app.game.FrameTimer.acquireLock());
		if (controller != null && !isEnded())
		{
			controller.pause().stop().destroy();
		}
		// the game's thread ends at its next frame; a program started after this one in the same process must not meet it
		for (int i = 0; i < 1000 && loop != null && loop.isAlive(); i++)
		{
			waitMs(10);
		}
		idle();
		copy(RuntimeEnvironment.getApplication().getFilesDir(), data);
	}

	static void copy(File from, File to) throws Exception
	{
		if (from.isDirectory())
		{
			for (File f : from.listFiles())
			{
				copy(f, new File(to, f.getName()));
			}
		}
		else if (from.isFile())
		{
			to.getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public Main activity()
	{
		return controller.get();
	}

	public boolean isEnded()
	{
		return activity().isFinishing() || activity().isDestroyed();
	}

	public void command(String... a) throws Exception
	{
		switch (a[0])
		{
		case "wait":
			waitMs(Integer.parseInt(a[1]));
			break;
		case "key":
			for (int i = a.length > 2 ? Integer.parseInt(a[2]) : 1; i > 0; i--)
			{
				key(a[1], KeyEvent.ACTION_DOWN);
				frames(2);
				key(a[1], KeyEvent.ACTION_UP);
				frames(3);
			}
			break;
		case "hold":
			key(a[1], KeyEvent.ACTION_DOWN);
			waitMs(Integer.parseInt(a[2]));
			key(a[1], KeyEvent.ACTION_UP);
			waitMs(200);
			break;
		case "press":
		case "release":
			// a key stays down from press to release while the next commands run
			key(a[1], a[0].equals("press") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP);
			waitMs(200);
			break;
		case "tap":
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			frames(2);
			touch(MotionEvent.ACTION_UP, a[1], a[2]);
			frames(3);
			break;
		case "hold-tap":
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			waitMs(Integer.parseInt(a[3]));
			touch(MotionEvent.ACTION_UP, a[1], a[2]);
			waitMs(200);
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, a[1], a[2]);
			for (int i = 1; i <= 5; i++)
			{
				waitMs(50);
				float x = Float.parseFloat(a[1]) + (Float.parseFloat(a[3]) - Float.parseFloat(a[1])) * i / 5;
				float y = Float.parseFloat(a[2]) + (Float.parseFloat(a[4]) - Float.parseFloat(a[2])) * i / 5;
				touch(MotionEvent.ACTION_MOVE, "" + x, "" + y);
			}
			// the finger rests a frame on the end point before it lifts, or the last move and the lift fall in one frame
			frames(2);
			touch(MotionEvent.ACTION_UP, a[3], a[4]);
			waitMs(200);
			break;
		case "button":
			button(a[1].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
			waitMs(300);
			break;
		case "type":
			// the keyboard: the open dialog's text field gets the rest of the line (nothing: empty)
			((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length)));
			idle();
			break;
		case "shot":
			shot(a[1]);
			break;
		case "pause":
			controller.pause().stop();
			waitMs(500);
			break;
		case "resume":
			controller.restart().resume();
			waitMs(500);
			break;
		case "rotate":
			RuntimeEnvironment.setQualifiers(a[1].equals("landscape") ? "+land" : "+port");
			controller.configurationChange();
			waitMs(1000);
			break;
		default:
			throw new IllegalArgumentException("unknown command: " + a[0]);
		}
	}

	/** Waits until the game has drawn n more frames (a slow machine takes longer), ten seconds at most. */
	public void frames(int n) throws InterruptedException
	{
		app.game.FrameTimer timer = app.game.FrameTimer.acquireLock();
		int end = timer.frameIndex + n;
		for (int i = 0; i < 1000 && timer.frameIndex < end && !isEnded(); i++)
		{
			waitMs(10);
		}
	}

	/** Runs the host's UI thread while the game's own thread plays on in real time. */
	public void waitMs(int ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			idle();
			Thread.sleep(10);
		}
		while (System.currentTimeMillis() < end);
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(activity()).getNextStartedActivity()) != null)
		{
			intents++;
			log("intent: " + intent.getAction() + " " + intent.getData());
		}
		if (controller != null && isEnded() && !ended)
		{
			ended = true;
			log("the program has ended");
		}
	}

	boolean ended;

	static int keyCode(String name)
	{
		switch (name)
		{
		case "up": return KeyEvent.KEYCODE_DPAD_UP;
		case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
		case "soft": return KeyEvent.KEYCODE_MENU;
		case "back": return KeyEvent.KEYCODE_BACK;
		case "pound": return KeyEvent.KEYCODE_POUND;
		default: throw new IllegalArgumentException("unknown key: " + name);
		}
	}

	void key(String name, int action)
	{
		activity().runOnUiThread(() -> activity().dispatchKeyEvent(new KeyEvent(action, keyCode(name))));
		idle();
	}

	void touch(int action, String x, String y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		activity().dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	void button(int which)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing())
		{
			((AlertDialog) d).getButton(which).performClick();
		}
		else
		{
			log("no dialog is open");
		}
		idle();
	}

	/** What the window shows. */
	public Bitmap screen()
	{
		View root = activity().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Dialog d = ShadowDialog.getLatestDialog();
		activity().runOnUiThread(() -> {
			Canvas c = new Canvas(b);
			root.draw(c);
			if (d != null && d.isShowing())
			{
				// an open dialog is a window of its own over the activity's
				View dv = d.getWindow().getDecorView();
				dv.measure(View.MeasureSpec.makeMeasureSpec(b.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(b.getHeight(), View.MeasureSpec.AT_MOST));
				dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
				c.drawARGB(0x80, 0, 0, 0);
				c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
				dv.draw(c);
			}
		});
		idle();
		return b;
	}

	void shot(String name) throws Exception
	{
		out.mkdirs();
		File f = new File(out, name + ".png");
		try (FileOutputStream os = new FileOutputStream(f))
		{
			screen().compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		log("saved " + f);
		log("sound:" + sounds());
	}

	/** the sounds that play now, as " ID vol VOLUME" each (the host has no speaker) */
	public String sounds() throws Exception
	{
		Field player = Channel.class.getDeclaredField("player");
		player.setAccessible(true);
		StringBuilder s = new StringBuilder();
		Channel[] ids = Game.getInstance().sounds.ids;
		for (int i = 0; i < ids.length; i++)
		{
			MediaPlayer p = ids[i] == null ? null : (MediaPlayer) player.get(ids[i]);
			if (p != null && p.isPlaying())
			{
				s.append(" " + i + " vol " + shadowOf(p).getLeftVolume());
			}
		}
		return s.toString();
	}

	static void log(String s)
	{
		System.out.println("[start] " + s);
	}
}
