/*
 * Runs a three-row list of linked entries (the おしらせ screen) and a confirm dialog, all read from
 * one resource archive. init loads the sheets, the entry list and the icons once into static
 * fields, and resets the per-form state. update moves the selection, keeps the three-row window
 * around it, and switches between list mode 0 and confirm mode 1. draw renders from the same
 * selected, scroll, phase and tick fields, and getValue and setValue expose selected and scroll to
 * the shared item drawing under the keys 0x20000 and 0x40000.
 */
package app.game;

import java.io.IOException;

import app.main.Game;
import app.screen.GameScreen;
import ralrarex.android.frame.RegionConfig;
import ralrarex.android.io.ResourceCache;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.TextUtil;

public final class LineupForm extends BaseForm
{
	/**
	 * One entry per tab-separated line: icon index, kind and extra are required integers, and a
	 * missing title or url becomes an empty string.
	 */
	private static final class LineupEntry
	{
		public int iconIndex, kind, extra;
		public String title, url;

		public LineupEntry(final String s)
		{
			final String[] fields = TextUtil.split(s, "\t");
			iconIndex = Integer.parseInt(fields[0]);
			kind = Integer.parseInt(fields[1]);
			extra = Integer.parseInt(fields[2]);
			title = fields.length > 3 ? fields[3] : "";
			url = fields.length > 4 ? TextUtil.replaceAll(fields[4], "<pid>", String.valueOf(75)) : "";
		}
	}

	protected static ImageBuffer[] sheets;
	protected static ImageBuffer[] icons;
	protected static LineupEntry[] entries;

	protected static final String[] sheetFiles = { "lineup_window.png", "lineup_parts.png" };

	protected static final int[] sheetSizes = { 320, 512 };

	private static final int[][] softKeyIndices = { { 0, 3 }, { 0, 3 } };

	private static int[] scrollBarBounds = new int[2];

	private static void drawSheetPart(final DrawTarget g, final int sheet, final int x, final int y, final int sx,
			final int sy, final int sw, final int sh)
	{
		// Source coordinates are given in the sheet's nominal width, so a sheet decoded at 640 px
		// with a nominal 320 gets scale 2.0, and sx 143 reads from 286; the +0.1 keeps values like
		// 2.9999 from truncating down.
		final double scale = (double) (sheets[sheet].getWidth()) / sheetSizes[sheet];
		g.drawRegion(sheets[sheet], x, y, sw, sh, (int) (sx * scale + 0.1), (int) (sy * scale + 0.1),
				(int) (sw * scale + 0.1), (int) (sh * scale + 0.1));
	}

	/**
	 * Like drawSheetPart but always on sheet 1, stretching the sw×sh source into a w×h target.
	 */
	private static void drawWindowPart(final DrawTarget g, final int x, final int y, final int w, final int h,
			final int sx, final int sy, final int sw, final int sh)
	{
		final double scale = (double) (sheets[1].getWidth()) / sheetSizes[1];
		g.drawRegion(sheets[1], x, y, w, h, (int) (sx * scale + 0.1), (int) (sy * scale + 0.1),
				(int) (sw * scale + 0.1), (int) (sh * scale + 0.1));
	}

	// Returns a shared buffer { barY, barH }; its values change on the next call.
	public static int[] drawScrollBar(final DrawTarget g, final int x, final int y, final int h, int scroll, int max,
			final int visibleRows, final boolean focused)
	{
		// max is raised to at least visibleRows-1 and at least 0, so the divisor max+1 is never
		// zero. For example, h=218, max=9, scroll=2 and 3 rows give barY=y+43 and barH=65.
		if (max < visibleRows - 1)
		{
			max = visibleRows - 1;
		}
		if (max < 0)
		{
			max = 0;
		}

		int barY = y + scroll * h / (max + 1);
		int barH = visibleRows * h / (max + 1);

		if (barY + barH > y + h)
		{
			barH = y + h - barY;
		}
		// When clipping to y+h leaves no height, nothing is drawn and null is returned, so callers
		// must check for it.
		if (barH <= 0)
		{
			return null;
		}

		// The focused bar comes from the set of cap and body tiles 46 px lower on the sheet. A 2
		// px top cap, a stretched body and a 2 px bottom cap are drawn.
		final int row = focused ? 46 : 0;
		drawSheetPart(g, 1, x - 2, barY, 1, 143 + 2 + row, 12, 2);
		drawWindowPart(g, x - 2, barY + 1, 12, barH - 2, 1, 143 + 3 + row, 12, 43);
		drawSheetPart(g, 1, x - 2, barY + barH - 2, 1, 143 + 45 + row, 12, 2);

		scrollBarBounds[0] = barY;
		scrollBarBounds[1] = barH;
		return scrollBarBounds;
	}

	protected int selected, scroll, phase, tick;
	protected boolean started;
	private int mode;

	public LineupForm()
	{
		super(0);
	}

	private void setMode(final int mode)
	{
		// Both modes use soft-key labels 0 and 3, so a switch of mode keeps the same labels.
		final int[] keys = softKeyIndices[mode];
		if (keys != null)
		{
			this.setSoftKeys(Game.softKeyLabels[keys[0]], Game.softKeyLabels[keys[1]]);
		}
		this.mode = mode;
	}

	@Override
	public final boolean finishStop()
	{
		return true;
	}

	@Override
	public final boolean isDead()
	{
		super.isDead();
		return true;
	}

	@Override
	public final int getValue(final int key, final int defaultValue)
	{
		// Only the high 16 bits pick the field; other keys go to the base form with their low bits
		// cleared.
		switch (key & 0xffff0000)
		{
		case 0x00020000:
			return selected;

		case 0x00040000:
			return scroll;

		default:
			return super.getValue(key & 0xffff0000, defaultValue);
		}
	}

	@Override
	public final boolean init() throws IOException
	{
		super.init();

		selected = 1;
		scroll = 0;
		phase = 0;
		tick = 0;
		started = true;
		setMode(0);
		// The sheets, icons and entries are static and are read only once; if reading fails, the
		// error goes on to the caller, and entries left null is read again on the next load.
		if (entries == null)
		{
			ResourceArchive res = null;
			try
			{
				res = new ResourceArchive(ResourceCache.loadCached("lineup.dat"));

				sheets = new ImageBuffer[sheetFiles.length];
				for (int i = 0; i < sheets.length; ++i)
				{
					sheets[i] = ImageBuffer.decode(res.readBytes(sheetFiles[i]));
				}

				final byte[] buf = res.readBytes("lineup_lite.txt");
				final String[] lines = TextUtil.split(new String(buf).trim(), "\n");
				entries = new LineupEntry[lines.length];
				for (int i = 0; i < lines.length; ++i)
				{
					entries[i] = new LineupEntry(lines[i]);
				}

				// The icon array is sized to the largest index plus one. Indices 0, 2, 2 give
				// length 3, read 0.png and 2.png once each, and leave slot 1 null.
				int maxIcon = 0;
				for (int i = 0; i < entries.length; ++i)
				{
					if (entries[i].iconIndex >= maxIcon)
					{
						maxIcon = entries[i].iconIndex;
					}
				}
				++maxIcon;
				icons = new ImageBuffer[maxIcon];
				for (int i = 0; i < entries.length; ++i)
				{
					final LineupEntry e = entries[i];
					if (icons[e.iconIndex] == null)
					{
						icons[e.iconIndex] = ImageBuffer.decode(res.readBytes(e.iconIndex + ".png"));
					}
				}
			}
			catch (final Exception e)
			{
				entries = null;
				throw e;
			}
			finally
			{
				if (res != null)
				{
					res.release();
				}
			}
		}
		return true;
	}

	@Override
	public final void draw(final DrawTarget g)
	{
		super.draw(g);

	    Font	    gd;

		final int		oldSize = g.getFont().getSize();
		final int		oldScale = g.getScale();

		g.save();
		// Scales the drawing to 3/4 of its current scale, so the layout below is written in a
		// 320-wide coordinate space.
		g.setScale(g.getScale() * 240 / 320);
		try
		{
			gd = g.getFont();

			drawSheetPart(g, 0, 0, 0, 0, 0, 320, 320);

			// タイトル
			gd.setSize(16);
			g.setColor(0x1b, 0x9e, 0xfa);
			g.drawString("おしらせ", 160.0F, 14.0F, 2);

			/**************************************************
			* リスト
			**************************************************/
			gd.setSize(0);
			g.setColor(0xff, 0xff, 0xff);
			// Draws at most three rows 73 px apart from scroll onward; rows past the end are left
			// blank.
			for (int i = 0, index = scroll; i < 3; ++i, ++index)
			{
				if (index >= entries.length)
				{
					continue;
				}

				final LineupEntry e = entries[index];

				// The selected row uses the background at source y 1 instead of 74, plus two
				// arrows whose frame, phase/10, flips between 0 and 1 every ten updates.
				if (index == selected)
				{
					drawSheetPart(g, 1, 31 + 2, i * 73 + 123 - 70, 1, 1, 254, 70);

					drawSheetPart(g, 1, 110, i * 73 + 170 - 70, 21 * (phase / 10) + 299, 26, 20, 22);
					drawSheetPart(g, 1, 250 + 2, i * 73 + 168 - 70, 30 * (phase / 10) + 280, 1, 29, 24);
				}
				else
				{
					drawSheetPart(g, 1, 31 + 2, i * 73 + 123 - 70, 1, 74, 254, 70);
				}

				RegionConfig	conf;

				conf = RegionConfig.obtain().setRect(120, -10, 3, 3);

				if (mode != 0)
					conf.setType(64);

				// The item key 0x20000|index matches the selected key in getValue, and a nonzero
				// mode sets type 64 on the region.
				GameScreen.drawItemWithState(g,
						11,
						31 + 2,
						i * 73 + 123 - 70,
						254,
						70,
						0x20000 | index,
						conf);

				final int iconIndex = e.iconIndex;

				g.drawImage(icons[iconIndex], 31 + 2 + 8, i * 73 + 123 + 8 - 70);

				TextBox.drawWrapped(g, e.title, 117.0F, (int) ((i * 55 + 123 + 12 - 80) * 1.34), 156.0F, 30.0F,
						DrawTarget.rgb(0xff, 0xff, 0xff), 6, 34);
			}

			{
				// The values are the entry count, the three visible rows and 0x20000. The item key
				// 262144 is 0x40000, the scroll key of getValue.
				RegionConfig conf = RegionConfig.fromValues(new int[]
						{
						        entries.length,
								3,
								131072
						});

				if (this.mode != 0) {
					conf.setType(64);
				}

				GameScreen.drawItemWithState(
						g,
						15,
						127 + 36 + 130,
						50 + 2,
						8,
						218,
						262144, conf);
			}

			/**************************************************
			* 選択項目説明
			**************************************************/
			final LineupEntry e = entries[selected];

			g.setColor(0xFF,0xFF,0xFF);
			gd.setSize(14);

			if (e.kind == 1)
			{
				g.drawString("ポータルに飛びます", 160.0F, 291.0F, 2);
			}
			else if (e.kind == 2)
			{
				g.drawString("アプリ紹介ページに飛びます", 160.0F, 291.0F, 2);
			}

			drawSheetPart(g, 1, 8 + 4 + 1, 280 + 10, 341 + 40 * (phase / 10), 1, 38, 30);
			drawSheetPart(g, 1, 268 + 4, 280 + 10, 420 + 36 * (phase / 10), 1, 35, 30);

			/**************************************************
			 * 確認ウィンドウ
			 **************************************************/
			if (mode == 1)
			{
				drawWindowPart(g, 0, 103, 320, 128, 160+48+50, 2, 20, 128);
				drawSheetPart(g, 1, 96,  70 + 123, 147, 131+44, 127, 28);

				GameScreen.drawFrame(g);

				// 簡易表示 (タイトルが低画質にする小さい画面) では光る枠を省く
				if (app.getDisplayWidth() * app.getDisplayHeight() > 854 * 480)
				{
					final int		FACTOR0 = 16;

					final int		mainPos;
					int				mainAlpha;

					// tick/2 % 16 runs from 0 to 15, so the glow grows by up to 30 px wide and 15
					// px high, centered on the button. Alpha falls from 192 to 12; at tick 10, pos
					// is 10 and alpha is 132.
					mainPos = 2 * (tick/2 % FACTOR0);
					mainAlpha = 192 - 12 * (tick/2 % FACTOR0);
					if (mainAlpha < 0)
					{
						mainAlpha = 0;
					}

					g.setBlend(1, mainAlpha, 0xff - mainAlpha);

					drawWindowPart(g, 96 - mainPos/2, 193 - mainPos/4, 127 + mainPos, 28 + mainPos/2,
							147, 131+44, 127, 28);
					// Resets the blend to plain opaque drawing before the dialog text.
					g.setBlend(0, 0xff, 0x0);
				}

				gd.setSize(16);
				g.setColor(0xff, 0xff, 0xff);
				if (e.kind == 1)
				{
					g.drawString("ポータルへ接続します", 160.0F, 142.0F, 2);
				}
				else
				{
					g.drawString("アプリ紹介ページへ接続します", 160.0F, 142.0F, 2);
				}

				g.drawString("サイトへ行く", 160.0F, 199.0F, 2);

				drawSheetPart(g, 1, 8 + 0, 64 + 130, 280 + 32 * (phase / 10), 49, 31, 32);
				drawSheetPart(g, 1, 272 + 8, 64 + 130, 408 - 32 - 32 * (phase / 10), 49, 31, 32);
			}
		}
		finally
		{
			// Runs even if drawing throws, so the font size, scale and saved state are restored
			// for the next form.
			g.getFont().setSize(oldSize);
			g.setScale(oldScale);
			g.restore();
		}

	}

	@Override
	public final void setValue(final int key, final int y)
	{
		switch (key & 0xffff0000)
		{
		case 0x00020000:
			selected = y;
			break;

		case 0x00040000:
			scroll = y;
			break;

		default:
			super.setValue(key & 0xffff0000, y);
			break;
		}
	}

	@Override
	public final boolean update() throws IOException, InterruptedException
	{
		super.update();

		// phase cycles 0..19 for the two-frame animations, and tick wraps before it can overflow.
		phase = (phase + 1) % 20;
		tick = (tick + 1) % Integer.MAX_VALUE;
		if (mode == 0)
		{
			final int count = entries.length;

			if (count > 0)
			{
				if (uiManager.isRepeated(131072))
				{
					// Adding count before the modulo wraps the selection from 0 to the last entry
					// instead of going negative.
					selected = (selected - 1 + count) % count;
				}
				else if (uiManager.isRepeated(524288))
				{
					selected = (selected + 1) % count;
				}

				final int index = selected;

				if (count > 0)
				{
					// Keeps the selection inside the three-row window. With count 5, selecting 4
					// from scroll 0 sets scroll to 2.
					if (index >= scroll + 3)
					{
						scroll = index - (3 - 1);
					}
					if (index < scroll)
					{
						scroll = index;
					}
					// Pulls scroll back while the window would run past the end. With count 2 and
					// scroll 1, the window 1..3 exceeds 2, so scroll becomes 0.
					for (; scroll > 0 && count < scroll + 3; --scroll)
					{
					}
				}
			}

			final LineupEntry e = entries[selected];

			// Kinds 1 and 2 (the portal and the app page) ask first in the confirm mode; other
			// kinds but 0 open their link at once.
			if (uiManager.isPressed(1048576) && e.kind != 0)
			{
				if (e.kind == 1 || e.kind == 2)
				{
					setMode(1);
				}
				else
				{
					GameView.openUrl(e.url);
				}
			}
			else if (Game.isCancelPressed())
			{
				// 長押しの push でタイトルは止まったので、新しいタイトルを出して戻る
				return formManager.push(new TitleForm());
			}
		}
		else if (mode == 1)
		{
			if (uiManager.isPressed(1048576))
			{
				// The confirm mode is entered only for kinds 1 and 2: OK opens their link, and update
				// returns early without the screen refresh.
				final LineupEntry e = entries[selected];

				if (e.kind == 1)
				{
					GameView.openUrl(e.url);
					return true;
				}
				else if (e.kind == 2)
				{
					GameView.openUrl(e.url);
					return true;
				}
			}
			else if (Game.isCancelPressed())
			{
				// Cancel in the confirm mode only returns to the list, and the selection is kept.
				setMode(0);
			}
		}

		uiManager.requestRefresh();

		return true;
	}

	@Override
	public final String toString()
	{
		// Shows the current mode, 0 for the list and 1 for the confirm dialog.
		return "LineupForm:" + mode;
	}
}
