/*
 * Draws the game's touch panel (background art, step and page keys, back/input and title buttons,
 * clock, battery gauge and orientation toggles) and turns touches on it into input calls. onFrame
 * lays out one of three modes each frame. Each drawItem* call both draws an item and registers its
 * touch region with this controller. onGesture then receives events for those regions by item ID
 * and forwards each region's flags to the GameView, or switches mode. Sprites come from frameTable
 * rows in images, which loadImages must fill first, and itemTable links each item to its frames
 * and hit-area padding. One shared instance is reached through getInstance.
 */
package app.screen;

import android.os.Build;
import android.provider.Settings;

import java.util.Calendar;

import app.game.FrameTimer;
import app.game.GameScreen2;
import app.game.LineupForm;
import app.main.Game;
import ralrarex.android.ads.AdBannerView;
import ralrarex.android.frame.GestureEvent;
import ralrarex.android.frame.GestureRegion;
import ralrarex.android.frame.RegionConfig;
import ralrarex.android.frame.TouchGestureController;
import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawState;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.ResourceArchive;

/**
 * ステータスバー
 */
public final class StatusBar extends TouchGestureController
{
	//定数
	private static final int BACK         = 0;
	/**
	 * Item IDs index rows of itemTable, and onGesture switches on them as region IDs.
	 */
	private static final int TITLE        = 1;
	private static final int INPUT        = 2;
	private static final int PREV	      = 3;
	private static final int NEXT	      = 4;
	private static final int PREV_PAGE    = 5;
	private static final int NEXT_PAGE    = 6;
	private static final int REDO		  = 7;
	private static final int DEBUG		  = 8;
	private static final int SKIP		  = 9;
	private static final int DIALOG		  = 10;
	private static final int HITTEST      = 11;
	private static final int PORTRAIT	  = 12;
	private static final int LANDSCAPE    = 13;

	/**
	 * Pack indices select the entry in images, imageFiles and imageSizes; column 0 of each
	 * frameTable row holds one.
	 */
	private static final int PACK_BACK    = 0;
	private static final int PACK_KEYPAD  = 1;
	private static final int PACK_EXT     = 2;

	/**
	 * Layout modes read by onFrame: NORMAL is the portrait panel, LANDSCAPTOP the landscape panel,
	 * PROMPT the bottom-right popup.
	 */
	private static final int NORMAL       = 0;
	private static final int LANDSCAPTOP  = 1;
	private static final int PROMPT       = 2;

	//タッチ動作
	private static final int ACTION_PRESS   = 0;
	/**
	 * Gesture types compared against GestureEvent.type in onGesture; HOVER is combined with
	 * hasActivePointer checks there.
	 */
	private static final int ACTION_CLICK   = 5;
	private static final int ACTION_RELEASE = 6;
	private static final int ACTION_LEAVE   = 10;
	private static final int ACTION_HOVER   = 13;
	
	//画像ファイル
	protected static final String[] imageFiles = {
		"keypad01.png",
		"keypad02.png", 
		"battery.png"
	};

	//画像サイズ
	protected static final int[] imageSizes = {
		512,
		512,
		128
	};

	//スプライト定義
	protected static final int[][] frameTable = {
		{PACK_BACK, 0, 0, 0, 0, 320, 160},							//0:背景
		{PACK_KEYPAD, 0, 0, 0, 0, 320, 65},
		{PACK_KEYPAD, 0, 0, 0, 67, 320, 50},						//2:上余白
		{PACK_KEYPAD, 0, 0, 0, 117, 320, 90},						//3:下余白
		{PACK_BACK, 0, 0, 1, 161, 73, 37},
		{PACK_BACK, -5, -7, 75, 161, 81, 47},
		{PACK_BACK, -1, 1, 237, 161, 73, 34},
		{PACK_BACK, 0, 0, 0, 198, 75, 20},
		{PACK_BACK, -5, -2, 320, 230, 82, 22},
		{PACK_BACK, -1, 0, 237, 196, 73, 17},
		{PACK_BACK, 0, 0, 322, 1, 109, 57},
		{PACK_BACK, 0, 0, 322, 59, 109, 57},
		{PACK_BACK, 0, 0, 322, 117, 56, 109},
		{PACK_BACK, 0, 0, 379, 117, 56, 109},
		{PACK_BACK, 0, 0, 157, 161, 78, 78},
		{PACK_BACK, 0, 0, 432, 13, 21, 19},							//15:カーソル(1/2)
		{PACK_BACK, 0, 0, 454, 13, 20, 19},							//16:カーソル(2/2)
		{PACK_BACK, 0, 0, 432, 0, 52, 12},							//17:ラベル(日本語)
		{PACK_BACK, 0, 0, 432, 53, 52, 12},							//18:ラベル(日本語以外)
		{PACK_BACK, 0, 0, 432, 65, 22, 12},
		{PACK_BACK, 0, 0, 453, 65, 22, 12},
		{PACK_KEYPAD, -1, 0, 320, 0, 85, 46},						//21:ポップアップ背景(左)
		{PACK_KEYPAD, 1, 0, 320, 46, 85, 46},						//22:ポップアップ背景(右)
		{PACK_EXT, 0, 0, 106, 1, 10, 5},							//23:AM
		{PACK_EXT, 0, 0, 106, 7, 10, 5},							//24:PM
		{PACK_EXT, 0, 0, 2, 1, 8, 10},								//25:数字0
		{PACK_EXT, 0, 0, 12, 1, 8, 10},								//26:数字1
		{PACK_EXT, 0, 0, 22, 1, 8, 10},								//27:数字2
		{PACK_EXT, 0, 0, 32, 1, 8, 10},								//28:数字3
		{PACK_EXT, 0, 0, 42, 1, 8, 10},								//29:数字4
		{PACK_EXT, 0, 0, 52, 1, 8, 10},								//30:数字5
		{PACK_EXT, 0, 0, 62, 1, 8, 10},								//31:数字6
		{PACK_EXT, 0, 0, 72, 1, 8, 10},								//32:数字7
		{PACK_EXT, 0, 0, 82, 1, 8, 10},								//33:数字8
		{PACK_EXT, 0, 0, 92, 1, 8, 10},								//34:数字9
		{PACK_EXT, 0, 0, 102, 1, 3, 10},							//35:':'
		{PACK_EXT, 0, 0, 0, 15, 21, 11},							//36:バッテリー残量0
		{PACK_EXT, 0, 0, 21, 15, 21, 11},							//37:バッテリー残量1
		{PACK_EXT, 0, 0, 42, 15, 21, 11},							//38:バッテリー残量2
		{PACK_EXT, 0, 0, 63, 15, 21, 11},							//39:バッテリー残量3
		{PACK_EXT, 0, 0, 84, 15, 21, 11},							//40:バッテリー残量4
		{PACK_EXT, 0, 0, 0, 27, 21, 11},							//41:バッテリー残量5
		{PACK_EXT, 0, 0, 21, 27, 21, 11},							//42:バッテリー残量6
		{PACK_EXT, 0, 0, 42, 27, 21, 11},							//43:バッテリー残量7
		{PACK_EXT, 0, 0, 63, 27, 21, 11},							//44:バッテリー残量8
		{PACK_EXT, 0, 0, 84, 27, 21, 11},							//45:バッテリー残量9
		{PACK_EXT, 0, 0, 0, 39, 21, 11},							//46:バッテリー残量10
		{PACK_EXT, 0, 0, 21, 39, 21, 11},							//47:バッテリー残量11
		{PACK_EXT, 0, 0, 42, 39, 21, 11},							//48:バッテリー残量12
		{PACK_EXT, 0, 0, 63, 39, 21, 11},							//49:バッテリー残量13
		{PACK_EXT, 0, 0, 84, 39, 21, 11},							//50:バッテリー残量14
	};

	//アイテム定義
	protected static final int[][] itemTable = {
		{10, -7, 10, 10,  4,  5,  6},
		{-6, 10, 10, 10,  4,  5,  6},
		{10, -7, 10, 10,  4,  5,  6},
		{25, 29,  0, -9, 10, 10, -1},
		{27, 27, -5, 20, 11, 11, -1},
		{30, -8, 27, 27, 12, 12, -1},
		{-7, 30, 25, 26, 13, 13, -1},
		{-16, -15, -16, -15, 14, 14, -1},
		{ 2,  2,  5,  5,  7,  8,  9},
		{ 2,  2,  5,  5,  7,  8,  9},
		{ 2,  2,  5,  5,  7,  8,  9},
		{ 2,  2,  5,  5,  7,  8,  9},
		{10, 10, 10, 10,  7,  8,  9},
		{10, -7, 10, 10,  7,  8,  9}
	};

	//利用項目定義
	private static final int TOUCH_REDO 	 = 0x00100000;
	/**
	 * Values passed as the offset argument when regions are registered; onGesture hands
	 * region.flags on to the GameView.
	 */
	private static final int TOUCH_BEFORE    = 0x00020000;
	private static final int TOUCH_AFTER     = 0x00080000;
	private static final int TOUCH_PREV_PAGE = 0x00010000;
	private static final int TOUCH_NEXT_PAGE = 0x00040000;
	private static final int TOUCH_INPUT     = 0x00200000;
	private static final int TOUCH_HISTORY   = 0x00400000;

	//入力ラベルの比較対象
	protected static String[] navTargets = {"ｻｲﾄ", "site", "web"};

	//画像ソース
	protected static ImageBuffer[] images;

	//押下したときの時刻
	protected long pressTime;

	//トグル状態
	public boolean toggled;

	//システムへの参照
	protected IApplication app;
	/**
	 * input receives presses, releases and selections and supplies the label and title text;
	 * renderer spawns the touch effect on clicks.
	 */
	protected GameView input;
	protected ParticleSystem renderer;

	//内部データ
	protected DrawState buffer;
	/**
	 * Current layout mode, one of NORMAL, LANDSCAPTOP or PROMPT; it also picks region configs and
	 * which persistent frames drawItemFull draws.
	 */
	protected int mode;

	//シングルトン
	protected static StatusBar instance;

	/**
	 * インスタンスを取得する。
	 * @return インスタンス
	 */
	public static StatusBar getInstance()
	{
		// Created lazily on the first call, so the constructor and its change to the static
		// itemTable run once per instance created here.
		if (instance == null)
		{
			instance = new StatusBar();
		}
		return instance;
	}
	
	/**
	 * コンストラクタ
	 */
	private StatusBar()
	{
		// The scale maps the 320-unit-wide artwork onto 240*scale% pixels: app scale 200 gives
		// 200*240/100=480, 480*100/320=150 percent; the integer steps truncate, so scale 150 gives
		// 112.
		app = IApplication.getInstance();
		input = GameView.getInstance();
		renderer = ParticleSystem.getInstance();

		//サイズ
		setScalePercent(app.getScale() * 240 / 100 * 100 / 320);

		//内部情報
		buffer = new DrawState();
		// Private draw state swapped into the target during onFrame, so text size 14 applies only
		// while this bar draws.
		buffer.setTextSize(14);
		mode = NORMAL;

		//Android 3.x (API 11-13) 向け
		int rule = 0;
		// On API 11 through 13, the left padding of PREV_PAGE and the right padding of NEXT_PAGE
		// (30 each) are zeroed. itemTable is static, so every later region of those items is 30
		// units narrower on that side.
		if (11 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= 13)
			rule = 3;
		switch (rule)
		{
		case 3:	
			itemTable[5][0] = 0;
			itemTable[6][1] = 0;
			break;
		}
	}

	/**
	 * 該当アイテムを描画する。
	 * @param g 描画ターゲット
	 * @param x X座標
	 * @param y Y座標
	 * @param id アイテムID
	 */
	private void drawItem(DrawTarget g, int x, int y, int id)
	{
		// Offset 0 with full drawing; used for the orientation and hit-test buttons, which
		// onGesture handles by ID rather than by flags.
		drawItemFull(g, x, y, id, 0, true);
	}
	
	/**
	 * 該当アイテムを描画する。
	 * @param g 描画ターゲット
	 * @param x X座標
	 * @param y Y座標
	 * @param id アイテムID
	 * @param offset 領域登録時の値
	 */
	private void drawItemWithOffset(DrawTarget g, int x, int y, int id, int offset)
	{
		drawItemFull(g, x, y, id, offset, true);
	}
	
	/**
	 * 該当アイテムを描画する。
	 * @param g 描画ターゲット
	 * @param x X座標
	 * @param y Y座標
	 * @param id アイテムID
	 * @param offset 領域登録時の値
	 * @param full 全描画と領域登録を行うか
	 */
	private void drawItemFull(DrawTarget g, int x, int y, int id, int offset, boolean full)
	{
		//アイテムを取得
		int[] item = itemTable[id];
		// itemTable columns: 0-3 pad the hit area left, right, top and bottom; 4 is the base
		// frame; 5 is the pressed frame, which also sets the hit area; 6 is a frame drawn when
		// full is false (-1 for none).
		int[] base = frameTable[item[4]];
		int baseFrame = item[4];

		//バックアップ
		int offsetX = 0;
		int offsetY = 0;
		// The target's translation is folded into x and y and then reset, so the sprites and the
		// registered region both use absolute coordinates. The finally block restores it even on
		// exceptions, and a null g only registers the region.
		if (g != null)
		{
			offsetX = g.getOffsetX();
			offsetY = g.getOffsetY();
			x += offsetX;
			y += offsetY;
			g.translate(0, 0);
		}

		try
		{
			//背景
			if (g != null)
			{
				//ID別描画
				switch (id)
				{
				// These keys are already part of background frame 0, so only their pressed
				// highlight is drawn here.
				case PREV:
				case NEXT:
				case PREV_PAGE:
				case NEXT_PAGE:
				case REDO:
					if (full && hasActivePointer(id) && item[5] != -1)
					{
						drawSpriteById(g, x, y, item[5]);
					}
					break;

				default:
					// With full false, only the persistent frame in column 6 is drawn and no
					// region is registered; INPUT and the debug items skip even that in NORMAL
					// mode.
					if (full)
					{
						//背景描画
						drawSpriteById(g, x, y, baseFrame);

						//選択時の描画
						if (hasActivePointer(id) && item[5] != -1)
						{
							drawSpriteById(g, x, y, item[5]);
						}

						//テキスト描画
						String label;
						// BACK and INPUT show the GameView label, TITLE shows its title, the four
						// debug items show fixed words, and any other ID shows no text.
						if (id != BACK && id != INPUT)
						{
							//ラベル描画
							switch (id)
							{
							case TITLE:
								label = input.getTitle();
								break;
							case DEBUG:
								label = "debug";
								break;
							case SKIP:
								label = "skip";
								break;
							case DIALOG:
								label = "dialog";
								break;
							case HITTEST:
								label = "hittest";
								break;
							default:
								label = null;
								break;
							}
						}
						else
						{
							//入力ラベル
							label = input.getLabel();
						}
						// The orientation buttons overlay icon frame 19 or 20, placed 26 right and
						// 4 down from the base frame.
						if (id == PORTRAIT)
							drawSpriteById(g, x + 26, y + 4, 19);
						else if (id == LANDSCAPE)
							drawSpriteById(g, x + 26, y + 4, 20);
						if (label != null)
						{
							// The text centre is the middle of the base frame: for BACK (frame 4,
							// 73x37 at offset 0,0) drawn at x,y it is 73/2+x-1=x+35 and
							// 37/2+y-1=y+17.
							int textX = (base[5] + base[1]) / 2 + x - 1;
							int textY = (base[6] + base[2]) / 2 + y - 1;
							// INPUT draws a two-frame cursor left of the text and moves the text
							// 12 units right to clear it.
							if (id == INPUT)
							{
								//カーソル描画
								boolean b = input.isBlinking();
								// The blink flag is forced on only while the cursor sprite is
								// drawn, then set back to the saved value.
								input.setBlinking(true);
								int f;
								// 800 ms cycle: frame 15 for the first 400 ms, frame 16 for the
								// rest; e.g. 1250%800=450 selects frame 16.
								long u = System.currentTimeMillis() % 800;
								if (u < 400)
									f = 15;
								else
									f = 16;
								drawSpriteById(g, textX - 27, textY - 10, f);
								input.setBlinking(b);
								textX += 12;
							}
							g.setColor(0xff, 0xff, 0xff);
							g.drawText(Localizer.translate(label), textX, textY, 34);
						}
						break;
					}
					else
					{
						//常時表示となる背景
						if ((id == INPUT || id == DEBUG || id == SKIP || id == DIALOG || id == HITTEST) && mode == NORMAL)
							;
						else if (item[6] != -1)
							drawSpriteById(g, x, y, item[6]);
					}
					break;
				}
			}

			// The hit area is the pressed frame's rectangle padded by columns 0-3. For BACK at
			// (x,y), frame 5 is 81x47 at offset -5,-7 with padding 10,-7,10,10, so w=81+10-7+5=89,
			// h=47+10+10+7=74, and the origin is (x-15, y-17).
			if (full && item[5] != -1)
			{
				//領域生成
				int[] event = frameTable[item[5]];
				int w = event[5] + item[0] + item[1] - event[1];
				int h = event[6] + item[2] + item[3] - event[2];
				int dx = (event[1] ) + (x ) - item[0];
				int dy = -item[2] + event[2] + y;
				RegionConfig config = null;
				// Config type 1 goes to the four step keys, to DIALOG, and to SKIP in portrait;
				// every other region is registered with a null config.
				if (id == PREV || id == NEXT || id == PREV_PAGE || id == NEXT_PAGE || id == DIALOG)
					config = RegionConfig.obtainType(1);

				//スキップ(縦画面時)
			    if (id == SKIP && mode == NORMAL)
					config = RegionConfig.obtainType(1);
				
				//タイトル領域の補正
				String name = input.getTitle();
				FrameTimer frameTimer = FrameTimer.acquireLock();
				Job job = frameTimer.current();
				// In PROMPT mode, when the title equals soft-key label 3 and the current job's
				// priority is 3 or 4, the title area grows 10 left and 30 up while keeping its
				// right and bottom edges.
				if (mode == PROMPT && id == TITLE && name.equals(Game.softKeyLabels[3]) && (job.getPriority() == 4 || job.getPriority() == 3))
				{
					dx -= 10;
					h  += 30;
					dy -= 30;
					w  += 10;
				}

				//タイトル領域の補正
				if (id == TITLE && name.equals(Game.softKeyLabels[3]) && job.getPriority() == 5)
				{
					// With priority 5, in any mode, the left edge moves 30 right while the right
					// edge stays put.
					dx += 30;
					w  -= 30;
				}

				//登録
				GestureRegion region = addRegion(id, dx, dy, w, h, offset, config);
	
				//位置を設定
				if (region != null)
				{
					region.setOffset(x, y);
				}
			}

		}
		finally
		{
			//復旧
			if (g != null)
			{
				g.translate(offsetX, offsetY);
			}
		}
	}

	/**
	 * 絵を描画。ID指定
	 */
	private static void drawSprite(DrawTarget g, float x, float y, float w, float h, int frame)
	{
		// frameTable columns are the pack, the draw offset x and y, the source x and y, and the
		// width and height, all in nominal image units. The source rectangle is scaled by actual
		// width over imageSizes and rounded: a 768-wide pack 0 gives zoom 1.5, so source x 75
		// becomes 112.5+0.5, truncated to 113.
		int[] data = frameTable[frame];
		ImageBuffer image = images[data[0]];
		float zoom = (float)image.getWidth() / imageSizes[data[0]];
		g.drawImage(image, data[1] + x, data[2] + y, w, h, (int)(data[3] * zoom + 0.5f), (int)(data[4] * zoom + 0.5f), (int)(data[5] * zoom + 0.5f), (int)(data[6] * zoom + 0.5f));
	}

	/**
	 * 絵を描画。フレームサイズそのまま。ID指定
	 */
	private static void drawSpriteById(DrawTarget g, float x, float y, int frame)
	{
		// The destination keeps the frame's nominal size; onFrame's setScale converts it to screen
		// pixels.
		int[] data = frameTable[frame];
		drawSprite(g, x, y, data[5], data[6], frame);
	}

	/**
	 * 画像の読み込み。
	 * @param archive イメージの展開されたリソースアーカイブ
	 */
	public static void loadImages(ResourceArchive archive)
	{
		// Must run before any drawing, since drawSprite reads images. Any exception ends loading
		// silently, and entries not yet reached stay null.
		try
		{
			//画像を読み込み
			images = new ImageBuffer[imageFiles.length];
			for (int i = 0; i < images.length; i++)
			{
				images[i] = ImageBuffer.load(archive.readBytes(imageFiles[i]));
			}

			//画面への合わせ込み
			int width = images[0].getWidth();
			// Widths 384, 512 and 768 keep the nominal sizes, giving zooms 0.75, 1 and 1.5. Any
			// other width replaces the nominal sizes of packs 0 and 1, and the static array keeps
			// the change for every later zoom.
			if (width != 384 && width != 512 && width != 768)
			{
				//特例処理
				imageSizes[0] = 484;
				imageSizes[1] = 405;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 時計を表示
	 * @param g 描画先
	 * @param x X座標
	 * @param y Y座標
	 */
	private static Calendar calendar;
	/**
	 * These bound the minute the cached calendar was last set in; it is reset only when the time
	 * falls outside [minuteStart, minuteEnd).
	 */
	private static long minuteStart;
	private static long minuteEnd;
	private void drawClock(DrawTarget g, float x, float y)
	{
		if (calendar == null)
		{
			calendar = Calendar.getInstance();
		}

		//時刻を取得
		Calendar c = calendar;
		long current = System.currentTimeMillis();
		// Example: at 10:15:42.300, minuteStart becomes 10:15:00.000 and minuteEnd 10:16:00.000,
		// so calls until then reuse the calendar's fields. A clock moved backwards also triggers a
		// reset.
		if (current < minuteStart || minuteEnd <= current)
		{
			//更新(分未満切り捨て)
			c.setTimeInMillis(current);
			minuteStart = current - c.get(Calendar.SECOND) * 1000 - c.get(Calendar.MILLISECOND);
			minuteEnd = minuteStart + 60 * 1000;
		}
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		//未設定時は12時間表記
		String format = Settings.System.getString(app.getContentResolver(), Settings.System.TIME_12_24);
		// A null setting counts as 12-hour; the AM and PM sprites sit 81 left of x, with PM 5
		// units lower.
		if (format == null || format.equals("12"))
		{
			//AM/PM
			if (hour < 12)
			{
				drawSpriteById(g, x - 81, y, 23);
			}
			else
			{
				drawSpriteById(g, x - 81, y + 5, 24);
			}

			//12時間表記
			hour = hour % 12;
		}

		//時
		for (int i = 0; i < 2; i++)
		{
			// Digit frames are 25-34, so digit d is frame d+25. The ones digit goes at x-61 and
			// the tens 9 further left, only when nonzero: 9 draws one digit, while 21 draws 1 and
			// then 2.
			drawSpriteById(g, x - 63 + 2 - i * 9, y, hour % 10 + 25);
			hour /= 10;
			if (hour <= 0)
			{
				break;
			}
		}

		//コロン
		drawSpriteById(g, x - 54 + 2, y, 35);

		//分
		for (int i = 0; i < 2; i++)
		{
			// Minutes always draw two digits, so 5 shows as 0 at x-47 and 5 at x-38.
			drawSpriteById(g, x - 40 + 2 - i * 9, y, minute % 10 + 25);
			minute /= 10;
		}
	}

	/**
	 * バッテリーを表示
	 */
	private void drawBattery(DrawTarget g, float x, float y)
	{
		//残量取得
		if (app.isBatteryUnknown())
		{
			// An unknown level shows frame 50, the same frame as a full gauge.
			drawSpriteById(g, x, y, 50);
		}
		else
		{
			// Frames 36-50 are 15 gauge steps. Level L maps to L*14/100+36: 100 gives 50, 50 gives
			// 43, 0 gives 36.
			drawSpriteById(g, x, y, app.getBatteryLevel() * 14 / 100 + 36);
		}
	}

	//================================
	//	実装
	//================================

	/**
	 * リスナー
	 */
	@Override
	protected final void onGesture(GestureEvent event)
	{
		GestureRegion region = event.region;

		// id is used below as an itemTable row index, so it must be one of the item IDs.
		int id = region.id;
		int action = event.type;

		switch (id)
		{
		// INPUT selects on click and opens LineupForm after a press held longer than 5 s.
		case INPUT:
		{
			//クリック
			if (action == ACTION_CLICK)
			{
				input.select(region.flags);
			}

			FrameTimer frameTimer = FrameTimer.acquireLock();
			Job job = frameTimer.current();

			//押下時刻を記録
			if (action == ACTION_PRESS)
			{
				pressTime = System.currentTimeMillis();
			}

			//5秒を超える長押し
			if (action == ACTION_HOVER && pressTime > 0 && hasActivePointer(id) && job.getPriority() == 1 && System.currentTimeMillis() - pressTime > 5000)
			{
				// This fires only when the current job has priority 1. Zeroing pressTime makes one
				// hold push one form: a press at t and a hover at t+5001 ms push it, and later
				// hovers do not.
				pressTime = 0;
				frameTimer.push(new LineupForm());
			}

			//解除
			if (action == ACTION_LEAVE || action == ACTION_RELEASE)
			{
				// Releasing or leaving the region cancels the pending long press.
				pressTime = 0;
			}
			break;
		}

		// Step and page keys act as held buttons, pressed on PRESS and released on RELEASE or
		// LEAVE. REDO is not listed and selects on click through the default case.
		case PREV:
		case NEXT:
		case PREV_PAGE:
		case NEXT_PAGE:
		{
			//押下
			if (action == ACTION_PRESS)
			{
				input.press(region.flags);
			}
			
			//解除
			if (action == ACTION_RELEASE || action == ACTION_LEAVE)
			{
				input.release(region.flags);
			}
			break;
		}

		case SKIP:
		case DIALOG:
		{
			//押下
			if (action == ACTION_PRESS || (action == ACTION_HOVER && !input.isPressed(region.flags) && hasActivePointer(id)))
			{
				// Also presses again on HOVER while a pointer is still active on the item but its
				// flags are not pressed.
				input.press(region.flags);
			}

			//解除
			if (action == ACTION_RELEASE || action == ACTION_LEAVE)
			{
				input.release(region.flags);
			}
			break;
		}

		case HITTEST:
		{
			if (action == ACTION_CLICK)
			{
				// toggled is public state flipped on each click; HITTEST has no press or release
				// handling.
				toggled = !toggled;
			}
			break;
		}

		case PORTRAIT:
		case LANDSCAPE:
		{
			if (action == ACTION_CLICK)
			{
				//モード切替(別処理)
				Game game = Game.getInstance();

				//モード変更
				mode = (id == PORTRAIT) ? NORMAL : LANDSCAPTOP;
				// The chosen mode is stored as settings value 14 before the game reloads;
				// exceptions from reload are discarded and the new mode stays set.
				game.settings.values[14] = mode;
				try
				{
					game.reload();
				}
				catch (Exception e)
				{
					;
				}
			}
			break;
		}

		default:
		{
			//クリック
			if (action == ACTION_CLICK)
			{
				//選択機能
				input.select(region.flags);
			}
			break;
		}
		}

		//タッチエフェクト
		if (action == ACTION_CLICK && region.placeX != Integer.MAX_VALUE && itemTable[id][5] != -1 && id != PORTRAIT && id != LANDSCAPE)
		{
			// The touch effect applies to clicks on any item except the orientation buttons whose
			// region has a position (placeX not Integer.MAX_VALUE). Its data is the image plus the
			// nominal width and height followed by the zoomed source rectangle, placed at the
			// region position plus the frame's draw offset.
			int[] touch = frameTable[itemTable[id][5]];
			ImageBuffer image = images[touch[0]];
			float zoom = (float)image.getWidth() / imageSizes[touch[0]];
			Object[] data = { image, new float[] {touch[5],touch[6],touch[3]*zoom,touch[4]*zoom,touch[5]*zoom,touch[6]*zoom} };
			renderer.spawn(this, 0, region.placeX + touch[1], region.placeY + touch[2], region, data);
		}
	}

	/**
	 * 描画
	 */
	@Override
	public final void onFrame(DrawTarget g)
	{
		//メニューバー
		TouchGestureController bannerLayer = BannerLayer.topBar;
			
		//フレームタイマー
		FrameTimer frameTimer = FrameTimer.acquireLock();
			
		//バッファを退避
		DrawState state = g.getState();
		// The target's state is swapped for buffer and the clip and scale are set. finally always
		// restores scale 100 and the saved state and flushes, and exceptions inside are caught,
		// ending the frame's drawing early.
		try
		{
			//背景
			g.setClip(getOriginX(), getOriginY(), getAnchorX(), getAnchorY());
			g.setScale(getScalePercent());
			g.setState(buffer);
		
			//高さ制限あり
			GameView.getInstance();
			IApplication application = IApplication.getInstance();
			// full is true when the screen height, minus the ad banner and the bar's base height
			// (scale*240/100), still holds the 160-unit background at this scale; e.g. scale
			// percent 150 needs 240 pixels.
			boolean full = (application.getFullHeight() - AdBannerView.getBannerHeight() - application.getScale() * 240 / 100 >= getScalePercent() * 160 / 100);
			String input = this.input.getLabel();
			boolean using = false;
			// using is true when the label matches a navTargets entry ignoring case; it selects
			// the INPUT item with cursor instead of the plain BACK item.
			for (int i = 0; i < navTargets.length; i++)
			{
				if (navTargets[i].equalsIgnoreCase(input))
				{
					//検索成功
					using = true;
					break;
				}
			}
		
			//基準座標
			int realX = getAnchorX() * 100 / getScalePercent();
			// Dividing by the scale percent converts pixels to nominal units: anchor 480 at 150
			// percent gives 320.
			int realY = getAnchorY() * 100 / getScalePercent();
			// bannerHeight is the gap between the banner layer's originY and this bar's originY.
			// maxHeight is this bar's originY+anchorY minus the banner layer's. Both are in
			// nominal units.
			int bannerHeight = (bannerLayer.getOriginY() - getOriginY()) * 100 / getScalePercent();
			int maxHeight    = (getOriginY() + getAnchorY() - (bannerLayer.getOriginY() + bannerLayer.getAnchorY())) * 100 / getScalePercent();
		
			//余白枠拡大処理
			if (0 < bannerHeight)
			{
				// The top margin frame 2 (50 high) is stretched to fill bannerHeight when that is
				// at least 50. A smaller gap draws it at full height shifted up so its bottom
				// meets the gap: gap 30 draws it at y=-20.
				int h = frameTable[2][6];
				if (h <= bannerHeight)
				{
					drawSprite(g, 0, 0, frameTable[2][5], bannerHeight, 2);
				}
				else
				{
					drawSprite(g, 0, bannerHeight - h, frameTable[2][5], h, 2);
				}
			}
		
			//縦画面
			if (mode == NORMAL)
			{
				//オフセットを補正
				g.translate(0, realY - maxHeight);
	
				//--- 背景 ---
				drawSpriteById(g, 0, 0, 0);	
				// After the translation by realY-maxHeight, the five keys register regions with
				// their flag values but draw only a pressed highlight over frame 0.
				drawItemWithOffset(g, 0 + 104, 0, PREV, TOUCH_BEFORE);
				drawItemWithOffset(g, 106, 107, NEXT, TOUCH_AFTER);
				drawItemWithOffset(g, 79, 27, PREV_PAGE, TOUCH_PREV_PAGE);
				drawItemWithOffset(g, 186, 25, NEXT_PAGE, TOUCH_NEXT_PAGE);
				drawItemWithOffset(g, 121, 41, REDO, TOUCH_REDO);
			
				//アイコン
				if (using)
				{
					drawItemWithOffset(g, 5, 7, INPUT, TOUCH_INPUT);
					// TITLE registers a region and draws its base frame only while the title is
					// non-empty; otherwise only its persistent frame is drawn.
					drawItemFull(g, 243, 7, TITLE, TOUCH_HISTORY, this.input.getTitle().length() > 0);
					if (Localizer.isJapanese())
						drawSpriteById(g, 15, 48, 17);
					else
						drawSpriteById(g, 15, 48, 18);
				}
				else
				{
					// BACK likewise depends on a non-empty label and is registered with
					// TOUCH_INPUT, the same value as INPUT.
					drawItemFull(g, 5, 7, BACK, TOUCH_INPUT, this.input.getLabel().length() > 0);
					drawItemFull(g, 243, 7, TITLE, TOUCH_HISTORY, this.input.getTitle().length() > 0);
				}
	
				//時計とバッテリー
				drawClock(g, 320, 143);
				drawBattery(g, 292, 142);

				//画面切替(高さが足りている場合のみ)
				if (full)
				{
					// LANDSCAPE needs the full-height check, while HITTEST is always drawn; both
					// are placed relative to maxHeight.
					drawItem(g, 5, maxHeight - 28, LANDSCAPE);
				}
				drawItem(g, 243, maxHeight - 52, HITTEST);
			}

			//横画面
			else if (mode == LANDSCAPTOP)
			{
				//オフセットを補正
				g.translate(0, realY - maxHeight);

				//--- 背景 ---
				if (0 < maxHeight)
				{
					// The landscape panel fills maxHeight with the bottom margin frame 3,
					// stretched when maxHeight is at least its 90-unit height and drawn at 90
					// otherwise.
					int h = frameTable[3][6];
					if (h <= maxHeight)
					{
						drawSprite(g, 0, 0, frameTable[3][5], maxHeight, 3);
					}
					else
					{
						drawSprite(g, 0, 0, frameTable[3][5], h, 3);
					}
				}
	
				//アイコン
				if (using)
				{
					drawItemWithOffset(g, 5, 7, INPUT, TOUCH_INPUT);
					drawItemFull(g, 243, 7, TITLE, TOUCH_HISTORY, this.input.getTitle().length() > 0);
					if (Localizer.isJapanese())
						drawSpriteById(g, 15, 48, 17);
					else
						drawSpriteById(g, 15, 48, 18);
				}
				else
				{
					drawItemFull(g, 5, 7, BACK, TOUCH_INPUT, this.input.getLabel().length() > 0);
					drawItemFull(g, 243, 7, TITLE, TOUCH_HISTORY, this.input.getTitle().length() > 0);
				}
	
				//画面切替(高さが足りている場合のみ)
				if (full && app.getFullHeight() - bannerLayer.getScalePercent() * 240 / 100 >= getScalePercent() * 160 / 100)
				{
					// PORTRAIT also requires the full height minus the banner layer's base height
					// at its own scale to hold the 160-unit panel.
					drawItem(g, 122, maxHeight - 28, PORTRAIT);
				}
			}

			//ポップアップ
			else if (mode == PROMPT)
			{
				//右下を基準に表示
				int originX = realX - 85;
				// The popup sits at the bottom: frame 21 at the left edge, and frame 22, 85 units
				// wide, ending at realX, both starting 46 units above realY.
				int originY = realY - 46;
				final int X_ADJ = 9;
				final int Y_ADJ = 7;

				//--- 背景 ---
				drawSpriteById(g, 0, originY, 21);
				drawSpriteById(g, originX, originY, 22);
				
				//アイコン
				if (using)
				{
					drawItemWithOffset(g, 3, originY + Y_ADJ, INPUT, TOUCH_INPUT);
					drawItemFull(g, originX + X_ADJ, originY + Y_ADJ, TITLE, TOUCH_HISTORY, this.input.getTitle().length() > 0);
					if (Localizer.isJapanese())
						drawSpriteById(g, 13, originY - 20 + Y_ADJ, 17);
					else
						drawSpriteById(g, 13, originY - 20 + Y_ADJ, 18);
				}
				else
				{
					drawItemFull(g, 3, originY + Y_ADJ, BACK, TOUCH_INPUT, this.input.getLabel().length() > 0);
					drawItemFull(g, originX + X_ADJ, originY + Y_ADJ, TITLE, TOUCH_HISTORY, this.input.getTitle().length() > 0);
				}
				
				//時計とバッテリー
				Job job = frameTimer.current();
				// Clock and battery appear only when the current job has priority 4 and reports
				// isTerminal; the cast requires every priority-4 job to be a GameScreen2.
				if (job.getPriority() == 4 && ((GameScreen2)job).isTerminal()) {
				drawClock(g, realX + 2,
				originY - 20 + Y_ADJ + 1);
				drawBattery(g, realX + 2 - 28, originY - 20 + Y_ADJ);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			//復旧
			g.setScale(100);
			g.flush();
			g.setState(state);
		}
	}

	/**
	 * 有効かどうか
	 */
	@Override
	public final boolean needsReset()
	{
		return false;
	}

	/**
	 * 選択解除
	 */
	@Override
	public final void onCancel()
	{
	}

	/**
	 * モードを設定。
	 * @param mode モード
	 */
	public final void setMode(int mode)
	{
		// The new mode applies from the next onFrame and to regions registered after it; a value
		// other than the three modes draws only the top margin.
		this.mode = mode;
	}

	/**
	 * モードを取得。
	 * @return モード
	 */
	public final int getMode()
	{
		return mode;
	}
}
