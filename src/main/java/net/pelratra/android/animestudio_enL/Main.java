/*
 * Runs the game's main loop as the application's entry point. onCreate makes this the active
 * screen, which mutes channel 0. runMainLoop then loads tab-separated tables from a resource
 * archive into Localizer and drives the shared FrameTimer until its queue empties, restoring the
 * channel 0 volume once the active screen has settled. A throwable escaping the loop shows a
 * dialog, may log a trace into the settings and save it, and may rerun the scheduler with an
 * SpForm.
 */
package net.pelratra.android.animestudio_enL;

import app.game.FrameTimer;
import app.game.SpForm;
import app.main.Game;

import android.os.Bundle;

import ralrarex.android.io.ResourceLoader;
import ralrarex.android.task.JobQueue;
import ralrarex.android.ui.AbortException;
import ralrarex.android.ui.ConfirmDialog;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.TextUtil;

public class Main extends IApplication {

	/**
	 * Shared with setScreen; the loop counts idleCounter down before clearing activeScreen.
	 */
	public static IApplication activeScreen = null;
	public static int idleCounter = 0;

	public static void setScreen(IApplication screen) {
		Game app = Game.getInstance();
		SoundPlayer pSound = SoundPlayer.getInstance();

		activeScreen = screen;
		idleCounter = 20;

		if (activeScreen == null) {
			// Integer 255 / 5 is 51, so a settings value of 5 gives 255 and 3 gives 153.
			pSound.setVolume(0, app.settings.values[2] * (255 / 5));
		} else {
			pSound.setVolume(0, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so activeScreen is already set when the base class's
		// creation code runs.
		setScreen(Main.this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void runMainLoop() {
		Game app = Game.getInstance();
		GameView pView = GameView.getInstance();

		pView.setBackground(DrawTarget.rgb(0xf4, 0xfd, 0xff));

		FrameTimer pMainScheduler = FrameTimer.acquireLock();

		pView.setApp(this);
		pMainScheduler.setFrameLimit(app.frameLimit);

		ResourceArchive pArchive = null;

		// Any exception while loading is swallowed, leaving the tables unset, and finally still
		// releases the archive.
		try {
			pArchive = new ResourceArchive(ResourceLoader.openResource(1, 0));

			{
				String[] lines = TextUtil.readLines(pArchive, "softkey.txt");

				if (lines != null) {
					String[][] Table = new String[lines.length][];

					for (int i = 0; i < Table.length; ++i) {
						System.out.println(i);

						Table[i] = TextUtil.split(lines[i], "\t", false);
					}

					Localizer.setTable(Table);
					Game.setSoftKeyLabels(Table);
				}
			}

			{
				String[] lines = TextUtil.readLines(pArchive, "text.txt");

				if (lines != null) {
					String[][] Index = new String[lines.length][];

					for (int i = 0; i < Index.length; ++i) {
						// Turns each literal backslash-n pair into a real newline before splitting
						// on tabs.
						lines[i] = TextUtil.replaceAll(lines[i], "\\n", "\n");

						Index[i] = TextUtil.split(lines[i], "\t", false);
					}

					// With fewer than two lines, these prints throw, the empty catch absorbs it,
					// and buildIndex is skipped.
					System.out.println(Index[0][0]);
					System.out.println(Index[1][0]);
					System.out.println(Index[0][1]);

					Localizer.buildIndex(Index);
				}
			}
		} catch (Exception e) {

		} finally {
			if (pArchive != null) {
				pArchive.release();
			}
		}

		boolean retry = false;

		try {
			while (pMainScheduler.size() > 0) {
				try {
					// The frame limit is restored after each runLoop, and an AbortException ends
					// only that pass.
					int frameLimit = pMainScheduler.getFrameLimit();
					pMainScheduler.runLoop();
					pMainScheduler.setFrameLimit(frameLimit);
				} catch (AbortException ae) {}

				// The decrement happens only when the status is 3 or 0, and the check comes before
				// it: from 20, the 21st such pass calls setScreen(null).
				if (activeScreen != null
						&& (activeScreen.getStatus() == 3 || activeScreen.getStatus() == 0)
						&& idleCounter-- <= 0) {
					setScreen(null);
				}
			}
		} catch (Throwable e) {
			System.out.println("\u30a8\u30e9\u30fc\u306f\u767a\u751f\u3057\u307e\u3057\u305f\u3002 Main.main() \n "
					+ app.lastError + "\n");

			if (app.lastError == null) {
				ConfirmDialog pDialog = new ConfirmDialog(0, "\uff74\uff97\uff701");

				pDialog.setMessage("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
				pDialog.show();

				// the error form is only shown when view state flag 0x800 is set
				if ((pView.getState() & 0x800) != 0) {
					retry = true;
				}
			} else {
				String strTrace = "";

				for (int i = 0; i < pMainScheduler.size(); ++i) {
					strTrace += pMainScheduler.taskAt(i) + "\n";
				}

				// Appends the throwable and each queued task, one per line, then keeps only the
				// last 1024 characters.
				app.settings.strings[10] = app.settings.strings[10] + e.toString() + ":" + strTrace;

				if (app.settings.strings[10].length() > 1024) {
					app.settings.strings[10] = app.settings.strings[10].substring(app.settings.strings[10].length() - 1024);
				}

				try {
					app.save();
				} catch (Exception ie) {}

				ConfirmDialog pDialog = new ConfirmDialog(0, "\uff74\uff97\uff702");

				pDialog.setMessage("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
				pDialog.show();

				if ((pView.getState() & 0x800) != 0) {
					retry = true;
				}
			}

			// Clears every queued task, queues an SpForm holding the throwable, and runs until
			// empty, ignoring exceptions.
			if (retry) {
				pMainScheduler.cancelAll();
				pMainScheduler.insertAfter(null, new SpForm(e));

				while (pMainScheduler.size() > 0) {
					try {
						pMainScheduler.runLoop();
					} catch (Exception ie) {}
				}
			}
		}

		// Reached after a normal drain or after error handling.
		terminate();
	}

	@Override
	public final JobQueue getJobQueue() {
		return FrameTimer.acquireLock();
	}

	@Override
	public final void stopApplication() {
		FrameTimer.acquireLock().requestStop();
	}

}
