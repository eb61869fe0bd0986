/*
 * A single touch controller draws buttons, arrows, sliders and scroll bars during each frame and
 * registers a hit region for each one. It then turns gestures on those regions into values on the
 * current job or into key presses. The static helpers near the end all pass through the shared
 * instance into layoutCell. layoutCell draws the widget, pads and clamps its hit rectangle, scales
 * it to the draw target, registers it and splits any overlap with regions of the same priority.
 * doDetach adds the scroll-step regions, then draws and clears the selection highlights that
 * layoutCell queued in pendingSprites. onFrame renders the job tasks into an off-screen buffer,
 * shows that buffer and writes a capture file when one is pending. The static helpers read
 * instance directly, so getInstance must run first, and loadTextures must run before any sprite is
 * drawn.
 */
package app.screen;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;

import app.game.BaseForm;
import app.game.FrameTimer;
import app.game.GameScreen2;
import app.game.LineupForm;
import ralrarex.android.frame.GestureEvent;
import ralrarex.android.frame.GestureRegion;
import ralrarex.android.frame.RegionConfig;
import ralrarex.android.frame.Steppable;
import ralrarex.android.frame.TouchGestureController;
import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Placement;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.ui.Viewport;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.ResourceArchive;

/**
 * クリック/タッチイベントのハンドリングを行うコントローラ
 *
 */
public final class GameScreen extends TouchGestureController {
	/** 共有状態 */
	protected static GameScreen instance;

	/** テクスチャ定義 */
	protected static ImageBuffer textures[];

	/**
	 * Texture files read by loadTextures; the position in this array is the texture number held in
	 * column 0 of spriteTable.
	 */
	protected static final String textureFiles[] = { "buttoneffect.png", };

	/**
	 * Width in pixels that spriteTable coordinates assume for each texture; drawSprite scales
	 * source rectangles by actual width divided by this, so a 256-wide load gives a rate of 2.
	 */
	protected static final int[] textureSizes = { 128 };

	/** スプライト定義 { テクスチャ番号, x補正, y補正, 元x, 元y, 元幅, 元高さ } */
	public static final int spriteTable[][] = {
			{ 0, -5, -8, 0, 57, 15, 20 },
			{ 0, -4, -8, 15, 57, 15, 20 },
			{ 0, -9, -12, 31, 57, 20, 26 },
			{ 0, -6, -12, 52, 57, 20, 26 },
			{ 0, -11, -11, 1, 85, 22, 21 },
			{ 0, -11, -11, 24, 85, 22, 21 },
			{ 0, -14, -14, 47, 85, 28, 28 },
			{ 0, -14, -14, 76, 85, 28, 28 },
			{ 0, 0, 0, 70, 1, 7, 26 },
			{ 0, 0, 0, 78, 1, 8, 26 },
			{ 0, 0, 0, 87, 1, 7, 26 },
			{ 0, -2, -13, 73, 57, 9, 23 }, };

	/** 当たり判定補正値 { left, right, top, bottom, 重なり調整, 画面内制限 } */
	protected static final int hitPadding[][] = new int[][] {
			new int[] { 10, 10, 10, 10, 1, 1 },
			new int[] { 120, 120, 120, 20, 1, 1 },
			new int[] { 31, 31, 18, 18, 1, 1 },
			new int[] { 16, 16, 8, 8, 1, 1 },
			new int[] { 0, 0, 0, 0, 0, 1 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 40, 40, 10, 10, 1, 1 },
			new int[] { 40, 40, 10, 10, 1, 1 },
			new int[] { 240, 240, 10, 10, 1, 1 },
			new int[] { 0, -10, 3, 3, 1, 1 },
			new int[] { 20, 40, 0, 0, 0, 1 },
			new int[] { 0, 0, 0, 0, 0, 0 },
			new int[] { 20, 40, 0, 0, 0, 1 },
			new int[] { 20, 40, 0, 0, 0, 1 },
			new int[] { 0, 0, 0, 0, 0, 1 },
			new int[] { 0, 0, 0, 0, 0, 1 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 0, 0, 0, 0, 0, 0 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 0, 0, 0, 0, 1, 1 },
			new int[] { 0, 0, 11, 10, 1, 1 },
			new int[] { 0, 0, 0, 0, 0, 0 } };

	/**
	 * Off-screen image that onFrame renders the job tasks into, sized to the anchor area in
	 * unscaled units and recreated whenever that size changes.
	 */
	protected ImageBuffer screenBuffer;

	/**
	 * Drawing surface of screenBuffer; onFrame passes it through flagSet.borrowCanvas and
	 * returnCanvas around each frame's task drawing.
	 */
	protected DrawTarget canvas;

	/**
	 * When set, the next onFrame writes a capture file; every path through that code clears it
	 * again.
	 */
	private boolean savePending;

	/**
	 * Capture file name; when null a timestamp name is built, and a .jpg or .jpeg ending selects
	 * JPEG instead of PNG.
	 */
	private String fileName;

	/**
	 * Capture mode: 0 composes the whole view on black with the status bar drawn over it, any
	 * other value saves the buffer scaled by this percent (50 gives half size).
	 */
	private int scalePercent2;

	/**
	 * Text shown by the toast runnables that onFrame posts after a capture attempt.
	 */
	String statusMessage;

	/**
	 * Highlight rectangles {type, x, y, w, h} queued by layoutCell for the selected region;
	 * doDetach draws entries of type 0 and then empties the queue every frame.
	 */
	protected Vector<int[]> pendingSprites = new Vector<int[]>();

	/**
	 * Advanced once per doDetach; drives the sine pulse and the blinking outline in layoutCell.
	 */
	private int animTick = 0;

	/** 描画時補正の計算結果を一時格納しておく配列 */
	private int[] layoutResult = new int[2];

	/** アプリケーション */
	protected IApplication app = IApplication.getInstance();

	/**
	 * Receives key presses, releases and taps from onGesture and lends the canvas used in onFrame.
	 */
	protected GameView flagSet = GameView.getInstance();

	/** エフェクト生成 */
	protected ParticleSystem spriteFactory = ParticleSystem.getInstance();

	/**
	 * Job holder whose current() job stores the values read by getItemLevel and written by
	 * applyItemFlags.
	 */
	protected FrameTimer gameState = FrameTimer.acquireLock();

	/**
	 * Viewport set on the buffer canvas before each frame's tasks are drawn.
	 */
	protected Viewport viewport;

	/**
	 * Key of the region picked by the first tap on a selectable region, or -1 for none; a second
	 * tap on the same key taps 0x100000.
	 */
	private long selectedId;

	/**
	 * Drives the fade of the selection highlight; resetTouch and a touch-down on the modal region
	 * set it back to 0.
	 */
	private int frameCounter;

	/**
	 * Private, so getInstance is the only way to create the controller; no region is selected at
	 * start.
	 */
	private GameScreen() {
		setScalePercent(IApplication.getInstance().getScale());
		this.viewport = new Viewport();
		this.selectedId = -1;
		this.frameCounter = 0;
	}

	/**
	 * Creates the instance lazily on first call and returns the same one afterwards.
	 */
	public static GameScreen getInstance() {
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	/**
	 * Anchor width in unscaled units; integer division, so an anchor of 960 at scale 300 gives
	 * 320.
	 */
	public final int getPercentX() {
		return getAnchorX() * 100 / getScalePercent();
	}

	public final int getPercentY() {
		return getAnchorY() * 100 / getScalePercent();
	}

	/**
	 * Nonzero only when the status bar is in mode 2: its anchor Y times 82 over the scale, so 100
	 * at scale 200 gives 41.
	 */
	public final int getBadgeOffset() {
		final StatusBar status = StatusBar.getInstance();
		if (status.getMode() == 2) {
			return (status.getAnchorY() * 82) / getScalePercent();
		} else {
			return 0;
		}
	}

	/** 描画先の拡大率をこの画面の拡大率で表す (フォームはテクスチャへ等倍 100% で描く) */
	private int depthOf(DrawTarget target) {
		// Example: target scale 100 with screen scale 200 gives 200, equal to the screen scale, so
		// no rescale; target scale 50 gives 100, so regions are shrunk by 0.5.
		return target.getScale() * getScalePercent() / 100;
	}

	/**
	 * Draws the widget of the given kind when target is non-null, then builds and registers its
	 * hit region. Returns null without registering when another job is in front, when val has bit
	 * 0x40, or when active is false. Otherwise returns the region after overlap trimming.
	 */
	private GestureRegion layoutCell(DrawTarget target, int kind, int x, int y,
			int w, int h, int flags, RegionConfig val) {
		if (target != null) {
			// Arrow kinds 20, 21, 23 and 24 pick the hovered sprite variant; 21 anchors 15 in from
			// the right edge, 20 anchors 15 in from the left edge, and 23 and 24 centre the
			// sprite.
			if (kind == 21) {
				if (hasHoveredPoint(kind, flags)) {
					drawSpriteAt(target, x + w - 15, h / 2 + y, 6);
				} else {
					drawSpriteAt(target, x + w - 15, h / 2 + y, 4);
				}
			} else if (kind == 20) {
				if (hasHoveredPoint(kind, flags)) {
					drawSpriteAt(target, x + 15, h / 2 + y, 7);
				} else {
					drawSpriteAt(target, x + 15, h / 2 + y, 5);
				}
			} else if (kind == 23) {
				if (hasHoveredPoint(kind, flags)) {
					drawSpriteAt(target, (w / 2) + x + 1, h / 2 + y, 3);
				} else {
					drawSpriteAt(target, (w / 2) + x + 1, h / 2 + y, 1);
				}
			} else if (kind == 24) {
				if (hasHoveredPoint(kind, flags)) {
					drawSpriteAt(target, (w / 2) + x, h / 2 + y, 2);
				} else {
					drawSpriteAt(target, (w / 2) + x, h / 2 + y, 0);
				}
			} else if (kind == 19) {
				// Slider track: two fills give a 4-pixel bar with cut corners centred vertically;
				// with h 20 the track starts at y + 8.
				int yy = (h - 4) / 2 + y;
				target.setRgb(30, 30, 30);
				target.fillRect(x + 1, yy, w - 2, 4.0F);
				target.fillRect(x, yy + 1, w, 2.0F);
				// Pixels per step on the slider; val.layout[4] holds the step count and must be at
				// least 2, or this divides by zero. The hit area then becomes a 32-wide box
				// centred on the knob.
				int ppp = (w - 2) / (val.layout[4] - 1);

				// Knob at level times step width: w 102 with 6 steps gives 20 per step, so level 3
				// sits at x + 60. The hit box then starts 15 to the left of that point.
				drawSpriteAt(target, getItemLevel(flags) * ppp + x, yy + 2, 11);
				x = getItemLevel(flags) * ppp + x - 15;
				w = 32;
			} else if (kind == 12 || kind == 14 || kind == 15) {
				// Scroll bars: counts[0] is the item total and counts[1] the visible page size.
				// Dragging is forced off when everything fits on one page.
				int maxVal = val.counts[0];
				int pageSize = val.counts[1];

				boolean flag = hasActivePoint(kind, flags);
				if (maxVal <= pageSize)
					flag = false;

				// Starting a drag clears any tap selection and the highlight fade.
				if (flag == true) {
					resetTouch();
				}

				int[] result;
				if (kind == 12 || kind == 14) {
					int curVal = getItemLevel(flags);
					int last = maxVal - 1;
					// Kind 14 uses the brown palette and kind 12 the blue one; raising last to
					// pageSize - 1 keeps the bar from being longer than the track when there are
					// fewer items than a page.
					boolean reverse = (kind == 12) ? false : true;
					if (last < pageSize - 1) {
						last = pageSize - 1;
					}
					int startX;
					int startY = y;
					// The bar is vertical, so the track length comes from h.
					int bWidth = h;
					int dispWidth;

					if (reverse == false) {
						dispWidth = w + 2;
						startX = x + 0;
					} else {
						dispWidth = w;
						startX = x;
					}

					// 背景を描く
					if (reverse == false) {
						target.setRgb(0xd8, 0xe6, 0xff);
						target.fillRect(startX, startY, dispWidth, bWidth - 1);
					} else {
						target.setRgb(0x53, 0x45, 0x1a);
						target.fillRect(startX, startY, dispWidth, bWidth - 1);
					}

					// Example: h 100, 20 items, page 5, level 3. The bar starts 3*100/20 = 15
					// below startY, and its height is 5*100/20 = 25, clipped at the track end.
					if (last < 0) {
						last = 0;
					}

					// スクロールバーの位置と高さ
					int scrollYPosition = startY + curVal * bWidth / (last + 1);
					last++;
					int scrollHeight = pageSize * bWidth / last;

					if (scrollYPosition + scrollHeight > startY + bWidth) {
						scrollHeight = startY + bWidth - scrollYPosition;
					}
					// A zero or negative height leaves result null, so the hit region below keeps
					// the cell's own rectangle.
					if (scrollHeight <= 0) {
						result = null;
					} else {
						// スクロールバーの中身を描画
						if (reverse == false) {
							if (flag == true) {
								DrawTarget.rgb(0xff, 0xdf, 0xa1);
							} else {
								DrawTarget.rgb(0xf0, 0x82, 0x00);
							}

							int barColor, barColor2;
							if (flag == true) {
								barColor = DrawTarget.rgb(0x3f, 0xc4, 0xfd);
								barColor2 = DrawTarget.rgb(0x78, 0xdc, 0xff);
							} else {
								barColor = DrawTarget.rgb(0xc2, 0x4e, 0x80);
								barColor2 = DrawTarget.rgb(0xd6, 0x62, 0x94);
							}

							// Outer fill in the bar colour, then an inner fill inset by one pixel
							// on each side (width reduced by 2, height by 2) in the lighter
							// colour.
							target.setColor(barColor);
							target.fillRect(startX, scrollYPosition,
									dispWidth, scrollHeight);
							target.setColor(barColor2);
							dispWidth--;
							target.fillRect(startX + 1, scrollYPosition + 1,
									dispWidth - 1, scrollHeight - 1 - 1);
						} else if (reverse == true) {
							if (flag == true) {
								DrawTarget.rgb(0xff, 0xdf, 0xa1);
							} else {
								DrawTarget.rgb(0xf0, 0x82, 0x00);
							}

							int barColor, barColor2;
							if (flag == true) {
								barColor = DrawTarget.rgb(0xff, 0x5e, 0x0c);
								barColor2 = DrawTarget.rgb(0xff, 0xb9, 0x96);
							} else {
								barColor = DrawTarget.rgb(0x94, 0x44, 0x00);
								barColor2 = DrawTarget.rgb(0xd5, 0x54, 0x00);
							}

							target.setColor(barColor);
							target.fillRect(startX, scrollYPosition,
									dispWidth, scrollHeight);
							target.setColor(barColor2);
							dispWidth--;
							target.fillRect(startX + 1, scrollYPosition + 1,
									dispWidth - 1, scrollHeight - 1 - 1);
						}
						// layoutResult is one array per instance reused on every call, so the pair
						// is valid only until the next layoutCell.
						layoutResult[0] = scrollYPosition;
						layoutResult[1] = scrollHeight;
						result = layoutResult;
					}
				} else {
					// Kind 15 is drawn by LineupForm, whose returned pair is used like
					// layoutResult.
					result = LineupForm.drawScrollBar(target, x, y, h,
							getItemLevel(flags), maxVal - 1, pageSize, flag);
				}

				if (result != null) {
					// Bit 0x20 makes the on-screen clamp below skip this region, so the oversized
					// drag area set at the end of this block is kept whole.
					if (flag == true && maxVal - pageSize > 0) {
						val.flags |= 0x24;

						// Kind 15 stores absolute geometry {x, y, w, h, 0, total, level, page} in
						// val.layout, rescaled when the target's depth differs from the screen
						// scale.
						if (kind == 15) {
							int tx;
							int ty;
							int nx;
							if (target != null) {
								tx = target.getTranslateX();
								ty = target.getTranslateY();
								nx = x + tx;
								y += ty;
							} else {
								ty = 0;
								tx = 0;
								nx = x;
							}

							// 画面の大きさにあわせて書き替え
							if (target != null
									&& depthOf(target) != getScalePercent()) {
								// Positions are scaled about the translation and the scroll offset
								// is added in unscaled units; a depth of 100 against a scale of
								// 200 gives a factor of 0.5.
								double scaleTmp = (double) depthOf(target)
										/ (double) getScalePercent();
								w *= scaleTmp;
								h *= scaleTmp;
								nx = (int) ((nx - tx) * scaleTmp) + tx
										+ target.getScrollOffset()[0] * 100
										/ getScalePercent();
								y = (int) ((y - ty) * scaleTmp) + ty
										+ target.getScrollOffset()[1] * 100
										/ getScalePercent();
							}

							val.layout = new int[] { nx, y, w, h, 0, maxVal,
									getItemLevel(flags), pageSize };
						} else {
							int nx;
							if (target != null) {
								nx = target.getTranslateX() + x;
								y += target.getTranslateY();
							} else {
								nx = x;
							}
							// A one-item page stores layout; otherwise val.dy is pixels moved per
							// item. For example h 100, bar 25, 20 items, page 5 gives 75/15 = 5,
							// with a floor of 1.
							if (pageSize == 1) {
								val.layout = new int[] { nx, y, w, h, 0, maxVal };
							} else {
								// 1スクロール分の動き量
								val.dy = (h - result[1])
										/ (maxVal - pageSize);
								if (val.dy <= 0) {
									val.dy = 1;
								}
							}
						}

						// While dragging, the hit area becomes 125 wide from 30 left of x and 2000
						// tall from -1000, so the drag keeps its region when the finger leaves the
						// bar.
						x -= 30;
						y = -1000;
						w = 125;
						h = 2000;
					} else {
						// When not dragging, the hit area is a 5-wide strip over the bar's drawn
						// position and height.
						y = result[0];
						w = 5;
						h = result[1];
					}
				}
			}
		}

		// Only the front job's widgets get regions; the one exception is when both the current and
		// the active job have priority 4 and both report isTerminal.
		if (gameState.getActiveTask() != gameState.current()) {
			Job current = gameState.current();
			Job active = gameState.getActiveTask();
			if (current.getPriority() != active.getPriority()
					|| current.getPriority() != 4
					|| !((GameScreen2) current).isTerminal()
					|| !((GameScreen2) active).isTerminal()) {
				return null;
			}
		}

		// Bit 0x40 marks a draw-only cell.
		if (val != null && (val.flags & 0x40) != 0) {
			return null;
		}

		// スプライトの描画と登録
		int ox = 0;
		int oy = 0;
		// Coordinates become absolute, and the origin is zeroed for the drawing below; the finally
		// block restores it on every exit from the try, including the early return.
		if (target != null) {
			ox = target.getTranslateX();
			oy = target.getTranslateY();
			x += ox;
			y += oy;

			target.setOrigin(0, 0);
		}

		try {
			if (target != null && val != null) {
				// Queues a highlight for the cell whose key matches selectedId while not settled;
				// doDetach draws it after all cells are laid out.
				if ((val.flags & 0x10) != 0
						&& (instance != null && instance.selectedId == BitUtil
								.joinInts(kind, flags)) && !isSettled()) {
					pendingSprites.add(new int[] { 0,
							target.getTranslateX() + x,
							target.getTranslateY() + y, w, h });
				}
				int color = target.getColor();
				int color2 = DrawTarget.rgb(156, 216, 255);
				// Bit 0x100 pulses a tinted fill while the stored level differs from the cell's
				// own low half. (animTick % 45) * 4 runs 0 to 176 degrees, so the tint goes from 0
				// up to 96; tick 22 gives about 95.
				if ((val.flags & 0x100) != 0
						&& getItemLevel(flags) != (flags & 0xffff)) {
					target.setColor(color2);
					int percentage = (int) (96 * Math.sin(Math
							.toRadians((animTick % 45) * 4)));
					target.setTint(1, percentage, 255 - percentage);

					// val.counts, when present, gives the fill rectangle relative to the saved
					// origin instead of the cell.
					if (val.counts != null) {
						target.fillRect(val.counts[0] + ox, val.counts[1] + oy,
								val.counts[2], val.counts[3]);
					} else {
						target.fillRect(x, y, w, h);
					}

					target.resetTint();
				}
				if ((val.flags & 0x80) != 0) {
					target.setColor(color2);
					// Bit 0x80 draws an outline whose inset toggles between 0 and 1 every 12
					// ticks.
					int inset = (animTick / 12) % 2;
					target.strokeRect(x + inset, y + inset, w - inset * 2, h - inset * 2);
				}

				target.setColor(color);
			}

			if (!active) {
				return null;
			}

			// Padding per kind comes from hitPadding, so every kind used must have a row;
			// val.rect replaces the row's padding, but columns 4 and 5 are still read from
			// hitPadding.
			int paddingSize[] = hitPadding[kind];

			// Example: x 50, w 40 with row {10, 10, 10, 10} gives left 40 and right 100.
			if (val != null && val.rect != null) {
				paddingSize = val.rect;
			}

			int left = x - paddingSize[0];
			int right = x + w + paddingSize[1];
			int top = y - paddingSize[2];
			int bottom = y + h + paddingSize[3];

			switch (kind) {
			// Kind 8 drops its right padding when the job in front is not the current one; kind 9
			// keeps its left edge at x once a kind-8 region exists.
			case 8:
				if (gameState.getActiveTask() != gameState.current()) {
					right = x + w;
				}
				break;
			case 9:
				if (findRegionById(8) != null) {
					left = x;
				}
				break;
			case 12:
			case 14:
			case 15:
				// A dragged bar gets bit 8 in its config, creating one if needed; otherwise its
				// thin strip is widened 20 above and below.
				if (hasActivePoint(kind, flags)) {
					if (val == null) {
						val = new RegionConfig();
					}
					val.flags |= 8;
				} else {
					top -= 20;
					bottom += 20;
				}
				break;
			// Step regions from doDetach are trimmed against overlapping kind 2 and 3 regions:
			// part 0 starts below such a region, part 1 ends at its top.
			case 13: {
				int count = getRegionCount();
				for (int i = 0; i < count; i++) {
					GestureRegion region = getRegionAt(i);
					if (region.id != 2 && region.id != 3) {
						continue;
					}
					int part = flags & 0xffff;
					if (part == 0
							&& rectsOverlap(left, top, right - left, bottom - top,
									region.x, region.y, region.w, region.h)) {
						top = region.y + region.h;
					}
					if (part == 1
							&& rectsOverlap(left, top, right - left, bottom - top,
									region.x, region.y, region.w, region.h)) {
						bottom = region.y;
					}
				}
				break;
			}
			case 19:
				// While the slider is held, its region covers the whole screen in unscaled units.
				if (hasActivePoint(kind, flags)) {
					val.flags |= 8;
					left = 0;
					top = 0;
					right = getPercentX();
					bottom = getPercentY();
				}
				break;
			case 26:
				// Kind 26 covers 240 by 240 while held; otherwise a left edge under 120 takes the
				// span 0 to 125 and any other takes 125 to 240.
				if (hasActivePointer(kind)) {
					left = 0;
					right = 240;
					top = 0;
					bottom = 240;
				} else if (left < 120) {
					right = 125;
					left = 0;
				} else {
					right = 240;
					left = 125;
				}
				break;
			}

			if (kind == 27 && hasActivePointer(kind)) {
				top = 0;
				bottom += 240;
			}

			// Scroll offset is converted to unscaled units and scaled by screen scale over target
			// scale: offset 30, scale 200, target 100 gives 15 * 2 = 30.
			if (target != null) {
				int offset[] = target.getScrollOffset();
				double scale = (double) getScalePercent()
						/ target.getScale();

				int dx = (int) (offset[0] * 100 / getScalePercent() * scale);
				int dy = (int) (scale * (offset[1] * 100 / getScalePercent()));

				left += dx;
				right += dx;
				top += dy;
				bottom += dy;
			}

			// 画面内に収める
			if (hitPadding[kind][5] == 1) {
				if (val == null || (val.flags & 0x20) == 0) {
					int sw = target == null ? getScalePercent() : depthOf(target);
					int anchorX = getAnchorX() * 100 / sw;
					int anchorY = getAnchorY() * 100 / sw;

					if (left < 0) {
						left = 0;
					}
					if (top < 0) {
						top = 0;
					}
					if (right > anchorX) {
						right = anchorX;
					}
					if (bottom > anchorY) {
						bottom = anchorY;
					}
				}
			}

			// Width and height are taken before rescaling; left and top are rescaled about the
			// saved origin so translation is not scaled.
			int rw = right - left;
			int rh = bottom - top;

			if (target != null && depthOf(target) != getScalePercent()) {
				double scaleToApply = (double) depthOf(target)
						/ getScalePercent();
				left = (int) ((left - ox) * scaleToApply) + ox;
				top = (int) ((top - oy) * scaleToApply) + oy;
				rw *= scaleToApply;
				rh *= scaleToApply;
			}

			// The region keeps the padded rectangle, while setOffset records the unpadded draw
			// position.
			GestureRegion curReg = addRegion(kind, left, top, rw, rh, flags,
					val);
			curReg.setOffset(x, y);

			// eventMask lists the kinds this region shares space with: its own kind when column 4
			// is 1, plus val.mask. Another region of the same priority is split against it when
			// either mask names the other's kind.
			int eventMask = 0;
			if (hitPadding[kind][4] == 1) {
				eventMask = 1 << kind | 0;
			}
			if (val != null) {
				eventMask |= val.mask;
			}

			int count = getRegionCount();
			for (int i = 0; i < count; i++) {
				GestureRegion region = getRegionAt(i);
				if (region == curReg) {
					continue;
				}

				int geometry = 0;
				if (hitPadding[region.id][4] == 1) {
					geometry = 1 << region.id | 0;
				}
				if (region.config != null) {
					geometry |= region.config.mask;
				}

				if ((((geometry & 1 << curReg.id) == 0)
						&& ((1 << region.id & eventMask) == 0))
						|| curReg.getPriority() != region.getPriority()) {
					continue;
				}

				if (rectsOverlap(curReg.x, curReg.y, curReg.w, curReg.h,
						region.x, region.y, region.w, region.h)) {
					/** 重なった二つのリージョンを分割して配置する */
					boolean verticalCut = true;
					// Overlaps are cut along the smaller overlap. Example: cur x 0 w 100 and
					// region x 80 w 100 give rightCut 20, so the left region loses 10 and the
					// right one moves 10 and narrows by 10. Touching edges give a cut of 0 and
					// change nothing.
					int rightCut = curReg.w - (region.x - curReg.x);
					if (region.x < curReg.x) {
						rightCut = region.w - (curReg.x - region.x);
					}

					int bottomCut = curReg.h - (region.y - curReg.y);
					if (region.y < curReg.y) {
						bottomCut = region.h - (curReg.y - region.y);
					}

					verticalCut = rightCut < bottomCut;

					// Regions in the same column always split top/bottom and regions in the same
					// row split left/right, whatever the overlap sizes.
					if ((curReg.x == region.x && curReg.w == region.w)) {
						verticalCut = false;
					}
					if ((curReg.y == region.y && curReg.h == region.h)) {
						verticalCut = true;
					}

					if (verticalCut) {
						GestureRegion leftReg, rightReg;

						if (region.x < curReg.x) {
							leftReg = region;
							rightReg = curReg;
						} else {
							leftReg = curReg;
							rightReg = region;
						}

						leftReg.w -= rightCut / 2;
						int shift = rightCut - rightCut / 2;
						rightReg.x += shift;
						rightReg.w -= shift;
					} else {
						GestureRegion topReg, bottomReg;

						if (region.y < curReg.y) {
							topReg = region;
							bottomReg = curReg;
						} else {
							topReg = curReg;
							bottomReg = region;
						}

						topReg.h -= bottomCut / 2;
						int shift = bottomCut - bottomCut / 2;
						bottomReg.y += shift;
						bottomReg.h -= shift;
					}
				}
			}

			return curReg;
		} finally {
			if (target != null) {
				target.setOrigin(ox, oy);
			}
		}
	}

	/**
	 * Reads the current job's value keyed by the upper 16 bits of flags, with 0 as the default.
	 */
	private int getItemLevel(int flags) {
		Job currentJob = gameState.current();
		return currentJob.getValue(flags & ~0xffff, 0);
	}

	@Override
	public final void doAttach(DrawTarget target) {
		super.doAttach(target);
	}

	/**
	 * スクロール補助領域を追加し、選択中のハイライトを描画する
	 */
	@Override
	public final void doDetach(DrawTarget target) {
		// minReg and maxReg are the kind-11 rows with the smallest and largest second half from
		// splitInt; the first kind-11 region sets both, so maxReg is never null when minReg is
		// set.
		GestureRegion minReg = null;
		GestureRegion maxReg = null;
		GestureRegion textareaReg = null;
		GestureRegion modalReg = null;
		for (int i = 0, count = getRegionCount(); i < count; i++) {
			GestureRegion region = getRegionAt(i);
			if (region.id == 12 || region.id == 15) {
				textareaReg = region;
			} else if (region.id == 11) {
				short level = BitUtil.splitInt(region.flags)[1];
				if (minReg == null
						|| BitUtil.splitInt(minReg.flags)[1] > level) {
					minReg = region;
				}
				if (maxReg == null
						|| BitUtil.splitInt(maxReg.flags)[1] < level) {
					maxReg = region;
				}
			}

			// The last region with flag 16 wins; any such region adds a full-screen kind-16 region
			// below.
			if (region.hasFlag(16)) {
				modalReg = region;
			}
		}

		if (minReg != null) {
			minReg.y -= 10;
			minReg.h += 10;
		}

		if (maxReg != null) {
			maxReg.h += 10;
		}

		// The counts are copied so the step regions' config does not share the bar's array. A step
		// region is added above the top row (part 0) and below the bottom row (part 1) only while
		// it or its row is hovered.
		if (minReg != null && textareaReg != null) {
			int newCounts[] = new int[textareaReg.config.counts.length];
			System.arraycopy(textareaReg.config.counts, 0, newCounts, 0,
					newCounts.length);
			RegionConfig modalConfig = RegionConfig.fromValues(
					newCounts);

			if (hasHoveredPoint(11, minReg.flags)
					|| hasHoveredPoint(13, textareaReg.flags | 0)) {
				addRegion(13, minReg.x, 0, minReg.w, minReg.y, textareaReg.flags | 0,
						modalConfig);
			}

			if (hasHoveredPoint(11, maxReg.flags)
					|| hasHoveredPoint(13, textareaReg.flags | 1)) {
				addRegion(13, maxReg.x, maxReg.h + maxReg.y, maxReg.w, 240,
						textareaReg.flags | 1, modalConfig);
			}
		}

		if (modalReg != null) {
			addRegion(16, 0, 0, getPercentX(), getPercentY(), 0,
					RegionConfig.obtainType(1));
		}

		// The origin and scale are saved, and the highlights are drawn in screen space; both are
		// restored before the superclass call.
		int origin[] = new int[2];
		origin[0] = target.getTranslateX();
		origin[1] = target.getTranslateY();
		int depth = target.getScale();
		target.setOrigin(getOriginX() * 100 / app.getScale(), getOriginY()
				* 100 / app.getScale());
		target.setScale(getScalePercent() + 1);

		for (int i = 0; i < pendingSprites.size(); i++) {
			int[] draw = pendingSprites.elementAt(i);
			if (draw[0] == 0) {
				int px = draw[1];
				int py = draw[2];
				int pw = draw[3];
				int ph = draw[4];
				int tick = 2;
				// Highlights larger than 30 by 30 are inset 4 and 3 on each side and fade at a
				// slower tick.
				if (draw[3] > 30 && draw[4] > 30) {
					px += 4;
					py += 3;
					pw -= 8;
					ph -= 6;
					tick = 3;
				}
				int alpha;
				// Alpha steps from 255 down to 96 over six phases: frameCounter 7 with tick 2
				// gives phase 3, alpha 160.
				int adjustedTick = (frameCounter / tick) % 6;
				if (adjustedTick == 0) {
					alpha = 255;
				} else if (adjustedTick == 1) {
					alpha = 224;
				} else if (adjustedTick == 2) {
					alpha = 192;
				} else if (adjustedTick == 3) {
					alpha = 160;
				} else if (adjustedTick == 4) {
					alpha = 128;
				} else {
					alpha = 96;
				}
				// Sprites 8, 9 and 10 form a left cap, stretched middle and right cap; after phase
				// 0 a second copy is drawn grown by the phase on each side.
				px += 2;
				py -= 3;
				pw -= 4;
				ph += 6;
				target.setTint(1, alpha, 255 - alpha);
				drawSprite(target, px - 5, py, 5, ph, 8);
				drawSprite(target, px, py, pw, ph, 9);
				drawSprite(target, px + pw, py, 5, ph, 10);
				if (adjustedTick > 0) {
					drawSprite(target, px - 5 - adjustedTick, py - adjustedTick, 5,
							adjustedTick*2 + ph, 8);
					drawSprite(target, px - adjustedTick, py - adjustedTick, adjustedTick*2 + pw,
							adjustedTick*2 + ph, 9);
					drawSprite(target, px + pw + adjustedTick, py - adjustedTick, 5,
							adjustedTick*2 + ph, 10);
				}
				target.setTint(0, 255, 0);
				// Advanced once per drawn highlight, so two highlights advance it twice per frame;
				// the modulo wraps it to 0 before overflow.
				frameCounter = (++frameCounter) % Integer.MAX_VALUE;
			}
		}
		pendingSprites.removeAllElements();
		animTick = (++animTick) % Integer.MAX_VALUE;

		target.setScale(depth);
		target.setOrigin(origin[0], origin[1]);
		super.doDetach(target);
	}

	@Override
	protected final void endFrame() {
		super.endFrame();
	}

	/**
	 * UIの表示を更新する
	 */
	@Override
	public final void onFrame(DrawTarget target) {
		// The capture runs before this frame's redraw, so it holds the previous frame's buffer.
		if (savePending && screenBuffer != null) {
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				statusMessage = "SDカードがありません";
				app.getHandler().post(new LongToastRunnable(this));
				savePending = false;
			} else {
				// The directory is taken from EXTERNAL_STORAGE2, then EXTERNAL_STORAGE, then the
				// platform's storage directory.
				String external = System.getenv("EXTERNAL_STORAGE2");
				if (external == null) {
					external = System.getenv("EXTERNAL_STORAGE");
				}
				if (external == null) {
					external = Environment.getExternalStorageDirectory()
							.getPath();
				}

				String fullPath = external + "/sample_captures/";
				File dirFile = new File(fullPath);
				dirFile.mkdirs();

				Date now = new Date();
				String name = fileName;
				// Date getters give years since 1900 and zero-based months, hence the two
				// adjustments.
				if (name == null) {
					name = String.format("%4d%02d%02d-%02d%02d%02d.png",
							1900 + now.getYear(), now.getMonth() + 1,
							now.getDate(), now.getHours(), now.getMinutes(),
							now.getSeconds());
				}

				String path = dirFile.getAbsolutePath() + "/" + name;
				Bitmap saveBitmap = null;
				FileOutputStream outputStream = null;
				try {
					Bitmap bmp = (Bitmap) screenBuffer.getBitmap();
					// Mode 0 composes the full view: a black background, the buffer at its
					// on-screen placement and the status bar drawn on top.
					if (scalePercent2 == 0) {
						ImageBuffer tex = ImageBuffer.create(flagSet.getWidth(),
								flagSet.getHeight(), false,
								Bitmap.Config.ARGB_8888);
						DrawTarget cv = tex.getCanvas();
						cv.setRgb(0, 0, 0);
						cv.fillRect(0.0F, 0.0F, tex.getWidth(), tex.getHeight());
						cv.drawTexture(screenBuffer, getOriginX(),
								getOriginY(), getAnchorX(), getAnchorY(), 0, 0,
								screenBuffer.getWidth(),
								screenBuffer.getHeight());
						StatusBar.getInstance().onFrame(cv);
						saveBitmap = (Bitmap) tex.getBitmap();
					} else {
						saveBitmap = Bitmap.createScaledBitmap(bmp, bmp.getWidth()
								* scalePercent2 / 100, bmp.getHeight() * scalePercent2
								/ 100, true);
					}

					outputStream = new FileOutputStream(path);

					Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
					String lower = name.toLowerCase();
					if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
						format = Bitmap.CompressFormat.JPEG;
					}
					// Quality 100 is passed for both formats; a false result is raised as an
					// exception so the failure toast path handles it.
					boolean ok = saveBitmap.compress(format, 100, outputStream);
					if (!ok) {
						throw new Exception("compress result=" + ok);
					}
					outputStream.flush();
					statusMessage = dirFile.getAbsolutePath() + "/\n" + name;
					app.getHandler().post(new ShortToastRunnable(this));
				} catch (Exception e) {
					e.printStackTrace();
					statusMessage = "キャプチャに失敗しました\n" + e;
					app.getHandler().post(new LongToastTask(this));
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {
						}
					}

					if (saveBitmap != null) {
						saveBitmap.recycle();
					}
					savePending = false;
				}
			}
		}

		// The buffer is sized in unscaled units; after resizing, the old canvas and buffer are
		// released and a full repaint is requested because the new buffer starts blank.
		int scale = app.getScale();
		int texW = getAnchorX() * 100 / scale;
		int texH = getAnchorY() * 100 / scale;

		if (screenBuffer == null || screenBuffer.getWidth() != texW
				|| screenBuffer.getHeight() != texH) {
			if (screenBuffer != null) {
				canvas.release();
				screenBuffer.release();
			}
			screenBuffer = ImageBuffer.create(texW, texH);
			canvas = screenBuffer.getCanvas();

			gameState.markDirty();
			gameState.requestRedraw();
		}

		canvas = flagSet.borrowCanvas(canvas);
		canvas.setViewport(viewport);

		gameState.drawTasks(canvas);
		flagSet.returnCanvas(canvas);

		// The buffer is stretched over the anchor area of the target.
		target.drawTexture(screenBuffer, getOriginX(), getOriginY(),
				getAnchorX(), getAnchorY(), 0, 0, screenBuffer.getWidth(),
				screenBuffer.getHeight());

		// When the status bar's toggle is set, red lines are drawn at contentX and contentY scaled
		// to screen pixels.
		if (StatusBar.getInstance().toggled == true) {
			target.setRgb(255, 0, 0);
			target.drawLine(getOriginX(),
					getOriginY() + contentY * getScalePercent() / 100.0F,
					getOriginX() + getAnchorX(), getOriginY() + contentY
							* getScalePercent() / 100.0F);
			target.drawLine(getOriginX()
					+ contentX * getScalePercent() / 100.0F, getOriginY(),
					getOriginX() + contentX * getScalePercent() / 100.0F,
					getOriginY() + getAnchorY());
		}
	}

	/**
	 * When the current job is a BaseForm, its canHandle can veto the event; otherwise the event is
	 * dispatched by region id and then by event type.
	 */
	@Override
	protected final void onGesture(GestureEvent event) {
		final int kind = event.type;
		final GestureRegion region = event.region;
		int next = 0;
		if (!(gameState.current() instanceof BaseForm)
				|| ((BaseForm) gameState.current()).canHandle(event)) {
			int flag;
			boolean global;
			switch (region.id) {
			case 0:
				flag = region.flags;
				switch (kind) {
				case 1:
					flagSet.tapKeys(0x100000);
					break;
				case 2:
					applyItemFlags(0x00030000, flag, event.region);
					break;
				}
				break;
			case 1:
			case 18:
				flag = region.flags;
				switch (kind) {
				case 5: {
					// Taps the key bit named by the region's flags and spawns a particle at the
					// placement point moving right at 10, or left when the flag is 16.
					flagSet.tapKeys(1 << flag);
					Particle sprite = this.createSprite(0, region.placeX,
							region.placeY, region.placeKind != 3 ? 3 : 2, region);
					sprite.velocityX = 10.0F;
					if (flag == 16) {
						sprite.velocityX *= -1.0F;
					}
					break;
				}
				}
				break;
			case 2:
				flag = region.flags;
				switch (kind) {
				case 1:
				case 2:
					// Writes the region's value; on type 1 with flag 16 the first tap selects and
					// a second tap on the same key taps 0x100000.
					this.obtainEvent(flag, event.region);
					if (kind == 1) {
						if (event.region.hasFlag(16)) {
							if (this.selectedId == event.region.key()) {
								flagSet.tapKeys(0x100000);
							} else {
								this.selectedId = event.region.key();
							}
						} else {
							flagSet.tapKeys(0x100000);
						}
					}
					break;
				}
				break;
			case 3:
				flag = region.flags;
				switch (kind) {
				case 1:
				case 2:
					this.obtainEvent(flag, event.region);
					if (kind == 1) {
						if (event.region.hasFlag(16)) {
							if (this.selectedId == event.region.key()) {
								flagSet.tapKeys(0x100000);
							} else {
								this.selectedId = event.region.key();
							}
						} else {
							flagSet.tapKeys(0x100000);
						}
					}
					break;
				}
				break;
			case 4:
				this.applyTimedEffect(kind, region.flags, event);
				break;
			case 5:
				flag = region.flags;
				// A zero flag defaults to 0x14, that is key bit 1 << 20 = 0x100000; a zero first
				// half from splitInt means the flag is a key bit index, otherwise it is written as
				// a value.
				if (flag == 0) {
					flag = 0x14;
				}
				global = (BitUtil.splitInt(flag))[0] == 0;
				switch (kind) {
				case 0:
					if (global) {
						flagSet.pressKeys(1 << flag);
					} else {
						this.obtainEvent(flag, event.region);
					}
					break;
				case 6:
				case 10:
					if (global) {
						flagSet.releaseKeys(1 << flag);
					}
					break;
				}
				break;
			case 6:
				flag = region.flags;
				if (flag == 0) {
					flag = 0x14;
				}
				global = (BitUtil.splitInt(flag))[0] == 0;
				switch (kind) {
				case 0:
					if (global) {
						flagSet.pressKeys(1 << flag);
					} else {
						this.obtainEvent(flag, event.region);
					}
					break;
				}
				break;
			case 7:
				flag = region.flags;
				if (flag == 0) {
					flag = 0x14;
				}
				global = (BitUtil.splitInt(flag))[0] == 0;
				switch (kind) {
				case 1:
					if (global) {
						flagSet.pressKeys(1 << flag);
					} else {
						this.obtainEvent(flag, event.region);
					}
					break;
				}
				break;
			case 8:
				flag = region.flags;
				switch (kind) {
				case 1:
				case 2:
					// Without a kind-9 region this acts as a button; with one, it writes only when
					// the value changes and taps 0x10000 first.
					if (findRegionById(9) == null) {
						this.obtainEvent(flag, event.region);
						if (kind == 1) {
							flagSet.tapKeys(0x100000);
						}
						break;
					}
					if (this.getItemLevel(flag) != (0xffff & flag)) {
						flagSet.tapKeys(0x10000);
						this.obtainEvent(flag, event.region);
					}
					break;
				}
				break;
			case 9:
				flag = region.flags;
				switch (kind) {
				case 1:
				case 2:
					this.obtainEvent(flag, event.region);
					if (kind == 1) {
						flagSet.tapKeys(0x100000);
					}
					break;
				}
				break;
			case 10:
				flag = region.flags;
				switch (kind) {
				case 1:
				case 2:
					this.obtainEvent(flag, event.region);
					if (kind == 1) {
						if (event.region.hasFlag(16)) {
							if (this.selectedId == event.region.key()) {
								flagSet.tapKeys(0x100000);
							} else {
								this.selectedId = event.region.key();
							}
						} else {
							flagSet.tapKeys(0x100000);
						}
					}
					break;
				}
				break;
			case 11:
				flag = region.flags;
				switch (kind) {
				case 1:
				case 2:
					this.obtainEvent(flag, event.region);
					if (kind == 1) {
						if (event.region.hasFlag(16)) {
							if (this.selectedId == event.region.key()) {
								flagSet.tapKeys(0x100000);
							} else {
								this.selectedId = event.region.key();
							}
						} else {
							flagSet.tapKeys(0x100000);
						}
					}
					break;
				}
				break;
			case 12:
			case 14:
			case 15: {
				flag = region.flags;
				GestureRegion linked = event.region;
				int cnt[] = event.region.config.counts;
				int visCount = cnt[0];
				int pageSize = cnt[1];
				int offset = -1;
				if (2 < cnt.length) {
					offset = cnt[2];
				}

				// MAX_VALUE marks that the event type does not move the bar: type 8 moves relative
				// by offsetY and type 9 sets an absolute position.
				int newLevel = Integer.MAX_VALUE;
				switch (kind) {
				case 8:
					newLevel = this.getItemLevel(flag) + event.offsetY;
					break;
				case 9:
					newLevel = event.offsetY;
					break;
				}
				if (newLevel != Integer.MAX_VALUE) {
					// Clamped to 0 through total minus page, so 20 items with page 5 allow 0 to
					// 15.
					if (newLevel > visCount - pageSize) {
						newLevel = visCount - pageSize;
					}
					if (newLevel < 0) {
						newLevel = 0;
					}
					if (this.getItemLevel(flag) != newLevel) {
						int offs = newLevel - this.getItemLevel(flag);
						this.applyItemFlags(flag, newLevel, event.region);
						// counts[2], when present, keys a linked value moved by the same delta,
						// doubled for kind 14. A negative result leaves it at 0, and only kinds
						// other than 14 cap it at total - 1.
						if (offset != -1) {
							int linkedLevel = this.getItemLevel(offset);
							if (linked.id == 14) {
								int moved = linkedLevel + offs * 2;
								if (moved >= 0) {
									next = moved;
								}
							} else {
								int moved = linkedLevel + offs;
								if (moved >= 0) {
									next = moved;
								}
								if (next >= visCount) {
									next = visCount - 1;
								}
							}
							this.applyItemFlags(offset, next, event.region);
						}
					}
				}
				break;
			}
			case 13: {
				flag = region.flags;
				RegionConfig cfg = event.region.config;
				int visCount = cfg.counts[0];
				int pageSize = cfg.counts[1];
				int offset = -1;
				if (2 < cfg.counts.length) {
					offset = cfg.counts[2];
				}

				if (offset != -1) {
					// Part 0 steps the linked cursor down and part 1 up, within 0 to total - 1.
					// The scroll position then follows so the cursor stays visible: page 5,
					// position 0 and cursor 5 give position 1.
					int subItem = flag & 0xffff;
					switch (kind) {
					case 13:
						System.out.println(flag + " "
								+ this.getItemLevel(offset)+ " "
								+offset);
						if (subItem == 0 && this.getItemLevel(offset) > 0) {
							this.applyItemFlags(
									offset,
									this.getItemLevel(offset) - 1,
									event.region);
						}
						if (subItem == 1
								&& this.getItemLevel(offset) < visCount - 1) {
							this.applyItemFlags(
									offset,
									this.getItemLevel(offset) + 1,
									event.region);
						}

						if (this.getItemLevel(offset) >= this
								.getItemLevel(flag) + pageSize) {
							this.applyItemFlags(
									flag,
									this.getItemLevel(offset)
									- (pageSize - 1), event.region);
						}
						if (this.getItemLevel(offset) < this.getItemLevel(flag)) {
							this.applyItemFlags(flag,
									this.getItemLevel(offset), event.region);
						}

						// Pulls the scroll position back while the page would run past the last
						// item.
						while (this.getItemLevel(flag) > 0
								&& visCount < this.getItemLevel(flag) + pageSize) {
							this.applyItemFlags(flag,
									this.getItemLevel(flag) - 1, event.region);
						}

						break;
					}
				}
				break;
			}
			case 16:
				switch (kind) {
				case 0:
					// Clears the selection on touch-down unless a scroll bar, or the selected
					// region, reports the same event type.
					this.frameCounter = 0;
					if (this.findEventForRegion(12, 0) == null
							&& this.findEventForRegion(14, 0) == null
							&& this.findEventForRegion(15, 0) == null
							&& (this.selectedId == -1L
									|| this.findEvent(this.selectedId, 0) == null)) {
						resetTouch();
					}
					break;
				case 1:
					if (this.selectedId != -1L
							&& this.findEventForRegion(12, 1) == null
							&& this.findEventForRegion(14, 1) == null
							&& this.findEventForRegion(15, 1) == null
							&& this.findEvent(this.selectedId, 1) == null) {
						resetTouch();
					}
					break;
				case 7:
					if (this.selectedId != -1L
							&& this.findEvent(this.selectedId, 7) == null) {
						resetTouch();
					}
					break;
				}
				break;
			case 17:
				break;
			case 19:
				flag = region.flags;
				switch (kind) {
				case 9:
					// The slider's position comes straight from offsetX, unclamped here.
					this.applyItemFlags(flag, event.offsetX, event.region);
					break;
				}
				break;
			case 20:
				this.applyTimedEffect(kind, region.flags, event);
				break;
			case 21:
				this.applyTimedEffect(kind, region.flags, event);
				break;
			case 22:
				flag = region.flags;
				switch (kind) {
				case 13:
					this.obtainEvent(flag, event.region);
					break;
				}
				break;
			case 23:
				this.applyActionEffect(kind, region.flags, event);
				break;
			case 24:
				this.applyActionEffect(kind, region.flags, event);
				break;
			case 25:
				flag = region.flags;
				switch (kind) {
				case 2:
					this.obtainEvent(flag, event.region);
					break;
				}
				break;
			case 26:
				flag = region.flags;
				switch (kind) {
				case 0:
					this.obtainEvent(flag, event.region);
					break;
				case 8:
					// A horizontal swipe taps 0x40000 for a positive offset and 0x10000 for a
					// negative one.
					if (event.offsetX > 0) {
						flagSet.tapKeys(0x40000);
					}
					if (event.offsetX < 0) {
						flagSet.tapKeys(0x10000);
					}
					break;
				}
				break;
			case 27:
				switch (kind) {
				case 3:
				case 10:
					// Types 3 and 10 write 0 and type 8 writes 1 to key 0x00120000. Type 5 taps
					// 0x800 only while that key is 0, and type 8 taps by vertical direction.
					this.applyItemFlags(0x00120000, 0, event.region);
					break;
				case 5:
					if (this.getItemLevel(0x00120000) == 0) {
						flagSet.tapKeys(0x800);
					}
					break;
				case 8:
					this.applyItemFlags(0x00120000, 1, event.region);
					if (event.offsetY < 0) {
						flagSet.tapKeys(0x20000);
					} else if (event.offsetY > 0) {
						flagSet.tapKeys(0x80000);
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * The key is the upper 16 bits and the value is the second element that splitInt returns.
	 */
	private void obtainEvent(int flag, GestureRegion region) {
		int big = flag & ~0xffff;
		short[] info = BitUtil.splitInt(flag);
		this.applyItemFlags(big, info[1], region);
	}

	/**
	 * フラグの値を現在のジョブに設定し、リージョンに付随するフラグも設定する
	 */
	private void applyItemFlags(int srcFlag, int value, GestureRegion region) {
		// The key write is skipped when the upper 16 bits are zero; then each entry of config.ids
		// is written as its own key and value pair, split the same way.
		final Steppable stepper = gameState.current();
		if ((srcFlag & (~0xffff)) != 0) {
			stepper.setValue(srcFlag & (~0xffff), value);
		}
		if (region != null && region.config != null
				&& region.config.ids != null) {
			int tmp[] = region.config.ids;
			for (int i = 0; i < tmp.length; i++) {
				stepper.setValue(tmp[i] & (~0xffff),
						(BitUtil.splitInt(tmp[i]))[1]);
			}
		}
	}

	/**
	 * 押下/解放のキー入力、またはフラグ設定を行う
	 */
	private void applyActionEffect(int downFlag, int upFlag,
			GestureEvent event) {
		// downFlag is the event type: 13 presses and 6 or 10 release; a zero upFlag defaults to
		// 0x14 as in onGesture.
		if (upFlag == 0) {
			upFlag = 0x14;
		}
		boolean global = (BitUtil.splitInt(upFlag))[0] == 0;
		switch (downFlag) {
		case 6:
		case 10:
			if (global) {
				flagSet.releaseKeys(1 << upFlag);
			}
			break;
		case 13:
			if (global) {
				flagSet.pressKeys(1 << upFlag);
			} else {
				this.obtainEvent(upFlag, event.region);
			}
			break;
		}
	}

	/**
	 * タップのキー入力、またはフラグ設定を行う
	 */
	private void applyTimedEffect(int downFlag, int upFlag, GestureEvent event) {
		// Only type 5 acts: a tap of the key bit, or a value write when splitInt's first half is
		// nonzero.
		if (upFlag == 0) {
			upFlag = 0x14;
		}
		boolean global = (BitUtil.splitInt(upFlag))[0] == 0;
		switch (downFlag) {
		case 5:
			if (global) {
				flagSet.tapKeys(1 << upFlag);
			} else {
				this.obtainEvent(upFlag, event.region);
			}
			break;
		}
	}

	@Override
	public final boolean needsReset() {
		return true;
	}

	@Override
	public final void onCancel() {
		resetTouch();
	}

	@Override
	public final void onBegin() {
		resetTouch();
	}

	@Override
	public final void onResume() {
	}

	@Override
	public final void onEnd() {
	}

	/**
	 * Offsets are scaled by 3/4, so sprite 6's -14 becomes -10.5; the source rectangle is scaled
	 * by the texture rate and rounded to the nearest pixel.
	 */
	private static void drawSprite(DrawTarget target, float x, float y, float width,
			float height, int kind) {
		int[] sprite = spriteTable[kind];
		ImageBuffer texture = textures[sprite[0]];
		float rate = (float) texture.getWidth() / textureSizes[sprite[0]];

		target.drawTexture(texture, x + sprite[1] * 3 / 4.0f, y + sprite[2]
				* 3 / 4.0f, width, height,
				((int) (sprite[3] * rate + .5f)),
				((int) (sprite[4] * rate + .5f)),
				((int) (sprite[5] * rate + .5f)),
				((int) (sprite[6] * rate + .5f)));
	}

	/**
	 * Draws at 3/4 of the natural size: sprite 6 at 28 by 28 becomes 21 by 21.
	 */
	private static void drawSpriteAt(DrawTarget target, float x, float y, int kind) {
		int sprite[] = spriteTable[kind];
		drawSprite(target, x, y, sprite[5] * 3 / 4.0f, sprite[6] * 3 / 4.0f, kind);
	}

	/**
	 * リソースファイルからテクスチャを読み込む
	 *
	 * @param archive
	 *            リソースファイルを内包したアーカイブ
	 */
	public static void loadTextures(final ResourceArchive archive) {
		// An exception stops loading and is ignored; entries after the failing one stay null.
		try {
			textures = new ImageBuffer[textureFiles.length];
			for (int i = 0; i < textures.length; i++) {
				textures[i] = ImageBuffer.load(archive.readBytes(textureFiles[i]));
			}
		} catch (Exception mio) {

		}
	}

	/**
	 * 二つ矩形が重なるかを調べる
	 */
	private static boolean rectsOverlap(int x1, int y1, int w, int h, int x2,
			int y2, int w2, int h2) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		return x1 <= (x2 + w2) && y1 <= (y2 + h2) && (x1 + w) >= x2
				&& (y1 + h) >= y2;
	}

	/**
	 * Registers a full-screen kind-4 region with flags 22 and draws nothing.
	 */
	public static GestureRegion createItem(RegionConfig val) {
		GameScreen that = GameScreen.instance;
		return that.layoutCell(null, 4, 0, 0, that.getPercentX(),
				that.getPercentY(), 22, val);
	}

	public static GestureRegion drawItem(DrawTarget target, int kind, int x,
			int y, int w, int h, int flags) {
		GameScreen that = GameScreen.instance;
		return that.layoutCell(target, kind, x, y, w, h, flags, null);
	}

	/** 配置情報に沿ってボタンを描画し、リージョンを登録する */
	public static GestureRegion placeItem(DrawTarget target, int x, int y,
			Placement placement, int kind, int flags) {
		// Draws the button sprite at x, y and registers a kind-1 region from the placement's
		// offsets; the recorded placement point is where onGesture spawns its particle.
		int param = kind;
		int level = flags;
		short[] info = placement.getOffsets(param);
		GameScreen that = GameScreen.instance;
		GestureRegion result = null;
		if (target != null) {
			placement.clear();

			if (that.hasHoveredPoint(1, level)) {
				drawSpriteAt(target, x, y, param == 3 ? 2 : 3);
			} else {
				drawSpriteAt(target, x, y, param == 3 ? 0 : 1);
			}
		}

		GestureRegion region = that.layoutCell(target, 1,
				info[0] + x, info[1] + y, info[2], info[3], level, null);

		if (region != null) {
			if (target == null) {
				region.setPlacement(x, y, param);
			} else {
				region.setPlacement(target.getTranslateX() + x,
						target.getTranslateY() + y, param);
			}
			result = region;
		}

		return result;
	}

	/**
	 * Registers a full-screen kind-2 region with flags 0 and draws nothing.
	 */
	public static GestureRegion createHud() {
		GameScreen that = instance;
		return that.layoutCell(null, 2, 0, 0, that.getPercentX(),
				that.getPercentY(), 0, null);
	}

	public static GestureRegion drawFrame(DrawTarget target) {
		GameScreen that = GameScreen.instance;
		// A kind-2 cell at the fixed rectangle 96, 193, 127 by 28.
		return that.layoutCell(target, 2, 96, 193, 127, 28, 0,
				null);
	}

	public static GestureRegion drawItemWithState(DrawTarget target, int kind,
			int x, int y, int w, int h, int flags, RegionConfig val) {
		GameScreen that = GameScreen.instance;
		return that.layoutCell(target, kind, x, y, w, h, flags, val);
	}

	private static void resetTouch() {
		// Clears the selection and restarts the highlight fade.
		if (instance != null) {
			instance.selectedId = -1;
			instance.frameCounter = 0;
		}
	}

	/** エフェクトを生成する */
	public final Particle createSprite(int kind, int x, int y, int skip,
			GestureRegion region) {

		// A skip of -1 spawns without texture data. Otherwise it passes the texture with {draw w,
		// draw h, src x, src y, src w, src h}, draw sizes at 3/4 and source values scaled by the
		// texture rate.
		if (skip == -1) {
			return spriteFactory.spawn(this, kind, x, y, region, null);
		} else {
			int confs[] = spriteTable[skip];
			float rate = (float) textures[confs[0]].getWidth()
					/ textureSizes[confs[0]];
			Object[] texData = new Object[] {
					textures[confs[0]],
					new float[] { confs[5] * 3 / 4.0f, confs[6] * 3 / 4.0f,
							confs[3] * rate, confs[4] * rate, confs[5] * rate,
							confs[6] * rate } };

			return spriteFactory.spawn(this, kind, confs[1] * 3 / 4.0f + x, y
					+ confs[2] * 3 / 4.0f, region, texData);
		}
	}
}
