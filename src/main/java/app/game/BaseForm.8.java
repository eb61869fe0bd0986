/*
 * Base job for game forms. initialize looks up the application, game data, view and form manager
 * singletons, resets the view and pushes the base layer, and process only advances a frame
 * counter. Settings arrive as keys whose upper 16 bits pick a slot: applySetting writes game
 * option or setting arrays and pushes the change to the sound player or view, and readSetting
 * returns the same slots. wrapText, updateStage and drawFrame work on static fields shared by
 * every instance, so the sheets and arrays drawFrame indexes must be filled before it draws.
 */
package app.game;

import java.io.IOException;

import ralrarex.android.frame.GestureEvent;
import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.Localizer;
import app.main.Game;
import screen.Layer;
import screen.LayerManager;
import screen.Layers;
import screen.Overlay;

public class BaseForm extends Job {

	protected IApplication app;

	/**
	 * Sheet 0 holds the frame and panel pieces drawFrame cuts out; sheet 1 holds the 2-column grid
	 * of 90x61 cells picked by cursorIndex.
	 */
	static ImageBuffer[] backgroundSheets;

	static ImageBuffer[] spriteSheets;

	public static int baseValue;

	protected Dialog dialog;

	protected final boolean showDialog(String s1, String s2) {
		// The dialog is kept in the field so later calls on this form can reach it after
		// openDialog returns.
		dialog = Dialog.create(s1, s2);
		return openDialog(dialog);
	}

	public boolean canHandle(GestureEvent event) {
		return true;
	}

	@Override
	public boolean initialize() throws IOException {
		app = IApplication.getInstance();
		gameData = Game.getInstance();
		uiManager = GameView.getInstance();
		formManager = FormManager.getInstance();
		layer = Layers.BASE_LAYER;
		overlay = Layers.BASE_OVERLAY;
		selectedIndex = -1;
		// The singletons and layer fields are assigned first because reset and push use the view
		// and layer set just above.
		uiManager.reset();
		LayerManager.getInstance().push(layer);
		return false;
	}

	@Override
	public boolean process() throws IOException, InterruptedException {
		// The modulo wraps the counter to 0 instead of overflowing: at MAX_VALUE - 1 the next
		// value is MAX_VALUE % MAX_VALUE = 0.
		frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;
		return false;
	}

	// The setting id sits in the upper 16 bits of the key.
	@Override
	public void applySetting(int key, int value) {
		SoundPlayer sound = SoundPlayer.getInstance();
		// Example: key 0x00080005 masks to 0x00080000 = 524288, the channel-0 volume case; the low
		// 16 bits are ignored.
		switch (key & 0xFFFF0000) {
		case 65536:
			// Sends a one-bit mask, e.g. value 2 sends 4.
			uiManager.setFlags(1 << value);
			break;
		case 393216:
			// Besides storing the value, this case clears the screen focus, resets the world and
			// refreshes forms.
			gameData.options.values[3] = value;
			uiManager.setAutoMode(value == 1);
			GameScreen.focusIndex = -1;
			gameData.world.reset();
			formManager.refresh();
			break;
		case 458752:
			gameData.options.values[1] = value;
			break;
		case 524288:
			// An unchanged level skips the sound refresh. Volume is level * 51, so level 3 gives
			// 153 and level 5 gives 255; level 0 also mutes the channel.
			if (gameData.settings.values[2] != value) {
				gameData.settings.values[2] = value;
				sound.setVolume(0, gameData.settings.values[2] * 51);
				sound.setMute(0, gameData.settings.values[2] == 0);
				sound.refresh();
			}
			break;
		case 589824:
			if (gameData.settings.values[3] != value) {
				gameData.settings.values[3] = value;
				sound.setVolume(1, gameData.settings.values[3] * 51);
				sound.setMute(1, gameData.settings.values[3] == 0);
				sound.refresh();
				// Channel 1 also re-applies its settings to sound id 13.
				sound.applyTo(gameData.sounds.ids[13]);
			}
			break;
		case 655360:
			gameData.settings.values[13] = value;
			formManager.refresh();
			break;
		default:
			break;
		}
	}

	@Override
	public int readSetting(int key, int alt) {
		// Uses the same slots as applySetting, plus 720896, which can be read here but not
		// written. Unknown keys and 65536 return 0, and alt is never used.
		switch (key & 0xFFFF0000) {
		case 393216:
			return gameData.options.values[3];
		case 458752:
			return gameData.options.values[1];
		case 524288:
			return gameData.settings.values[2];
		case 589824:
			return gameData.settings.values[3];
		case 655360:
			return gameData.settings.values[13];
		case 720896:
			return gameData.settings.values[12];
		}
		return 0;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean finishStop() {
		return true;
	}

	public final void applyChoice(int i, int value) {
		// With i 0 and value -1, the speed level is used unless lastValues[0] already equals it.
		// Any other call stops the active sound first. For i 1, values 0, 2, 3, 4, 5, 8 and 9 go
		// through playSoundOnce and the rest through playSound, always with id value + 7, e.g.
		// value 1 plays 8. Exceptions are swallowed.
		try {
			if (i == 0 && value == -1) {
				if (lastValues[i] == getSpeedLevel()) {
					return;
				}
				value = getSpeedLevel();
				currentValue = value;
			} else {
				gameData.stopSound(GameScreen.activeSound);
			}
			if (i == 1) {
				if (value != 0 && value != 2 && value != 3 && value != 4 && value != 5
						&& value != 8 && value != 9) {
					gameData.playSound(value + 7);
				} else {
					gameData.playSoundOnce(value + 7);
				}
			}
		} catch (Exception e) {
		}
	}

	protected int selectedIndex;

	/**
	 * Output of wrapText, read by callers together with lineCount.
	 */
	static String[] wrappedLines = new String[80];

	static int lineCount;

	// '|' ends a line, '/' ends a line and pads with empty lines up to the next multiple of repeat.
	public final synchronized void wrapText(String s, int len, int repeat) {
		Font font = GameView.getInstance().getGraphics().getFont();
		lineCount = 0;
		// A new 80-slot array on each call, so a reference taken earlier keeps the earlier lines.
		wrappedLines = new String[80];
		boolean flag = false;
		// k marks the start of the current line, j is the scan index, and i is the last space seen
		// (non-Japanese text only), used as a break point.
		int i = 0, l = 0, k = 0, j = 0;
		while (!flag) {
			if (j >= s.length()) {
				wrappedLines[lineCount++] = s.substring(k, j);
				flag = true;
			} else {
				if (!Localizer.isJapanese()) {
					if (s.substring(j, j + 1).equals(" ")) {
						i = j;
					}
				}
				if (s.substring(j, j + 1).equals("|")) {
					wrappedLines[lineCount++] = s.substring(k, j);
					k = j + 1;
				} else if (s.substring(j, j + 1).equals("/")) {
					wrappedLines[lineCount++] = s.substring(k, j);
					if (lineCount % repeat != 0) {
						// Example: with repeat 4 and lineCount 5, 3 empty lines are added,
						// bringing lineCount to 8.
						l = repeat - lineCount % repeat;
						for (int i1 = 0; i1 < l; i1++) {
							wrappedLines[lineCount++] = "";
						}
					}
					k = j + 1;
				} else if (font.stringWidth(s.substring(k, j)) >= len * 12) {
					if (font.stringWidth(s.substring(k, j)) > len * 12) {
						if (!Localizer.isJapanese() && i > 0) {
							wrappedLines[lineCount++] = s.substring(k, i);
							k = i + 1;
							i = 0;
						} else {
							wrappedLines[lineCount++] = s.substring(k, j - 1);
							k = j - 1;
						}
					} else {
						if (!Localizer.isJapanese() && i > 0) {
							wrappedLines[lineCount++] = s.substring(k, i);
							k = i + 1;
							i = 0;
						} else {
							wrappedLines[lineCount++] = s.substring(k, j);
							k = j;
						}
					}
				}
				j++;
			}
		}
		// Adds repeat empty strings after the last line without counting them in lineCount.
		for (int i2 = 0; i2 < repeat; i2++) {
			wrappedLines[lineCount + i2] = "";
		}
	}

	static int animTick;

	static int stageIndex;

	public final synchronized void updateStage() {
		// For a non-negative baseValue this equals (baseValue / 4) % 12 + 1, giving 1..12. E.g. 20
		// gives 6, so stageIndex 1. Levels 1, 2 and 12 map to 3, and a negative baseValue also
		// gives 3.
		int level = (baseValue / 4) - ((baseValue / 48) * 12) + 1;
		if (level <= 2 || level >= 12) {
			stageIndex = 3;
		} else {
			if (level >= 3 && level <= 5) {
				stageIndex = 0;
			} else if (level >= 6 && level <= 8) {
				stageIndex = 1;
			} else if (level >= 9 && level <= 11) {
				stageIndex = 2;
			}
		}
	}

	static int bonusPhase;

	static int particleCount;

	/**
	 * bandGainA..H are parallel arrays indexed by particle, read up to particleCount: A is the
	 * match key compared with cellType, B the sprite sheet, C and D the offsets, E to H the source
	 * rectangle.
	 */
	static int[] bandGainA;

	static int[] bandGainB;

	static int[] bandGainC;

	static int[] bandGainD;

	static int[] bandGainE;

	static int[] bandGainF;

	static int[] bandGainG;

	static int[] bandGainH;

	static int[] cellType;

	static int[] channelStateF;

	/**
	 * Per-piece progress counters, raised on each drawFrame call in states 1 and 9.
	 */
	static int[] panStateA;

	static int cellIndex2;

	static int[] cellXs;

	static int[] cellYs;

	static int currentValue;

	static int[] lastValues;

	/**
	 * Static, so it keeps the last pair of mode icons when state is none of 1, 9 or 4.
	 */
	static int toastType;

	static int drawTick;

	static int hatIndex;

	static int newTenantId;

	static int faceDesignId;

	static int bodyDesignId;

	static int guestId;

	static int guestPortrait;

	static ImageBuffer[] hatSheets;

	static ImageBuffer[] bodySheets;

	static ImageBuffer[] faceSheets;

	protected Game gameData;

	protected GameView uiManager;

	protected FormManager formManager;

	protected Layer layer;

	protected Overlay overlay;

	protected int frameCounter;

	static ImageBuffer arrowSheet;

	static ImageBuffer buttonSheet;

	/**
	 * Clears the area with a fill one pixel wider than the 180x80 background and clips to the
	 * inside before the state-specific layers. The clip is cleared at the end.
	 */
	public final void drawFrame(DrawTarget g, int y, int state) {
		g.setColor(197, 208, 211);
		g.fillRect(29.0F, y - 1, 182.0F, 82.0F);
		g.drawImage(backgroundSheets[0], 30.0F, y, 0, 0, 180, 80);
		g.setClip(31.0F, y + 1, 198.0F, 78.0F);

		drawTick++;
		blinkTimer++;
		if (state == 1) {
			if (blinkTimer >= 25) {
				blinkTimer = 0;
				// Flips between 0 and 1 every 25 calls.
				blinkFrame = ++blinkFrame % 2;
			}

			for (int ri = 0; ri < 3; ri++) {
				int offsetY;
				if (panStateA[ri] >= 0) {
					// The panel offset comes from panelHeights[0] at index panStateA * 30 / 100,
					// e.g. 10 gives index 3. It is clamped to the last entry, and a negative
					// counter uses the first.
					if (panelHeights[0].length > ((panStateA[ri] * 30) / 100)) {
						offsetY = panelHeights[0][((panStateA[ri] * 30) / 100)];
					} else {
						offsetY = panelHeights[0][panelHeights[0].length - 1];
					}
				} else {
					offsetY = panelHeights[0][0];
				}

				if (ri == 0) {
					// The top moves down by offsetY while the height shrinks by the same amount,
					// so the bottom edge stays at y + 79.
					g.drawImage(backgroundSheets[0], 58.0F, y + 80 - 54 + offsetY, 0, 80, 38, 53 - offsetY);
				}
				if (ri == 1) {
					g.drawImage(backgroundSheets[0], 96.0F, y + 80 - 54 + offsetY, 38, 80, 51, 53 - offsetY);
				}
				if (ri == 2) {
					g.drawImage(backgroundSheets[0], 147.0F, y + 80 - 54 + offsetY, 89, 80, 30, 53 - offsetY);
				}
				panStateA[ri]++;
			}
			toastType = 1;
		} else if (state == 9) {
			for (int ri = 0; ri < 3; ri++) {
				int offsetY;
				if (panStateA[ri] >= 0) {
					if (panelHeights[0].length > ((panStateA[ri] * 30) / 100)) {
						offsetY = panelHeights[0][((panStateA[ri] * 30) / 100)];
					} else {
						offsetY = panelHeights[0][panelHeights[0].length - 1];
					}
				} else {
					offsetY = panelHeights[0][0];
				}

				if (ri == 0) {
					g.drawImage(backgroundSheets[0], 67.0F, y + 80 - 51 + offsetY, 0, 80, 32, 51 - offsetY);
				}
				if (ri == 1) {
					g.drawImage(backgroundSheets[0], 97.0F, y + 80 - 51 + offsetY, 32, 80, 42, 51 - offsetY);
				}
				if (ri == 2) {
					g.drawImage(backgroundSheets[0], 137.0F, y + 80 - 51 + offsetY, 74, 80, 36, 51 - offsetY);
				}
				panStateA[ri]++;
			}
			toastType = 2;
		} else if (state == 4) {
			// Example: cursorIndex 3 cuts the cell at (90, 61).
			g.drawImage(backgroundSheets[1], 76.0F, y + 9, ((cursorIndex % 2) * 90), ((cursorIndex / 2) * 61), 90, 61);
			if (cursorIndex == 0) {
				toastType = 3;
			} else if (cursorIndex == 1) {
				toastType = 1;
			} else if (cursorIndex == 2) {
				toastType = 2;
			} else if (cursorIndex == 3) {
				toastType = 4;
			}
		}
		if (toastType == 1) {
			drawModeIcon(g, 40, y + 80 - 33, 0, 1);
			drawModeIcon(g, 183, y + 80 - 33, 1, 2);
		} else if (toastType == 2) {
			drawModeIcon(g, 40, y + 80 - 33, 0, 3);
			drawModeIcon(g, 183, y + 80 - 33, 1, 4);
		} else if (toastType == 3) {
			drawModeIcon(g, 40, y + 80 - 33, 0, 5);
			drawModeIcon(g, 183, y + 80 - 33, 1, 6);
		} else if (toastType == 4) {
			drawModeIcon(g, 40, y + 80 - 33, 0, 7);
			drawModeIcon(g, 183, y + 80 - 33, 1, 8);
		}
		if (hatIndex >= 0) {
			g.drawImage(hatSheets[channelStateF[hatIndex]], 84.0F, 99.0F, 0, 0, 72, 42);
			g.drawImage(arrowSheet, 109.0F, 85.0F, ((animTick / 10) % 2) * 23 + 0, 49, 23, 12);
		}
		if (newTenantId >= 0) {
			g.setClip(74.0F, 83.0F, 94.0F, 64.0F);

			for (int ti = 0; ti < particleCount; ti++) {
				// Only particles whose key matches the new tenant's cellType are drawn, offset by
				// (74, 106) and clipped to the box.
				if (bandGainA[ti] == cellType[newTenantId]) {
					g.drawImage(spriteSheets[bandGainB[ti]], bandGainC[ti] + 74,
							bandGainD[ti] + 106, bandGainE[ti], bandGainF[ti], bandGainG[ti], bandGainH[ti]);
				}
			}
			g.clearClip();
		}
		if (cellIndex2 >= 0) {
			drawHeroCard(g, 120, 87, 1);
			drawUnitIcon(g, 105, 108, cellXs[cellIndex2], cellYs[cellIndex2]);
		}
		if (faceDesignId >= 0) {
			drawLabelBox(g, 83, 88, 77, 22);

			g.setColor(30, 30, 30);

			g.drawString(TextStyle.parse("10,-5,+2"), Localizer.convertForDisplay("顔 No."), 92.0F, 93.0F);

			drawNumberStyled(g, 140, 95, faceDesignId + 1, 0, -1);

			// 84 faces per sheet, 12 per row of 20px cells. E.g. id 100 is sheet 1, index 16, cell
			// (80, 20), shown as number 101.
			g.drawImage(faceSheets[faceDesignId / 84], 110.0F, 110.0F,
					((faceDesignId % 84) % 12) * 20, ((faceDesignId % 84) / 12) * 20, 20, 20);

			g.drawImage(arrowSheet, 113.0F, 135.0F, 0, 61, 16, 7);
		}

		if (bodyDesignId >= 0) {
			drawLabelBox(g, 83, 88, 77, 22);

			g.setColor(30, 30, 30);

			g.drawString(TextStyle.parse("10,-5,+2"), Localizer.convertForDisplay("体 No."), 92.0F, 93.0F);

			drawNumberStyled(g, 140, 95, bodyDesignId + 1, 0, -1);

			// 56 bodies per sheet, 8 per row of 30x21 cells.
			g.drawImage(bodySheets[bodyDesignId / 56], 106.0F, 112.0F,
					((bodyDesignId % 56) % 8) * 30, ((bodyDesignId % 56) / 8) * 21, 30, 21);

			g.drawImage(arrowSheet, 114.0F, 136.0F, 0, 61, 16, 7);
		}
		if (state == 10) {
			if (guestId >= 0) {
				// Guests sit 12 per row in 20x28 cells.
				g.drawImage(buttonSheet, 125.0F, y + 25, ((guestId % 12) * 20), ((guestId / 12) * 28), 20, 28);
				if (guestPortrait >= 0 && bonusPhase >= 10) {
					drawHeroCard(g, 135, y + 25 - 21, guestPortrait);
				}
			}

			g.drawImage(backgroundSheets[0], 103.0F, y + 40, 43, 80, 34, 27);

			drawPanel(g, 90, y + 35 + 0, 0, 100, (animTick / 10) % 2 * 20 + 0);
			// The +5 offset makes the second panel switch frames half a period after the first.
			drawPanel(g, 108, y + 35 + 9, 0, 101, ((animTick + 5) / 10) % 2 * 20 + 0);
			g.drawImage(backgroundSheets[0], 70.0F, y + 53, 0, 80, 43, 32);
		}
		g.clearClip();
	}

	/**
	 * Picks the sheet-1 cell and icon pair in state 4.
	 */
	static int cursorIndex;

	static int blinkFrame;

	static int blinkTimer;

}
