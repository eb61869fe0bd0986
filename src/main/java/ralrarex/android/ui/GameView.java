/*
 * Shows the game's frames and keeps key state for a single view instance. The game thread draws
 * into frame through beginDraw. endDraw copies the finished frame into shown under this object's
 * lock, and onDraw scales shown to the view on the UI thread. Input calls change held and tapped,
 * and advanceFrame fixes them once per frame into the down, pressed and repeated states that the
 * queries read. A target set by borrowCanvas takes the place of the frame target in getGraphics.
 */
package ralrarex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import ralrarex.android.frame.FrameCallbacks;

/**
 * ゲーム画面. メインループが描いたフレーム Bitmap を表示し、キー入力の状態を持つ.
 * キーはビットで表す: 0x10000 左, 0x20000 上, 0x40000 右, 0x80000 下, 0x100000 決定,
 * 0x200000 ソフトキー1, 0x400000 ソフトキー2, 0x800 #.
 */
public class GameView extends View {

	public static GameView getInstance() {
		if (GameView.instance == null) {
			GameView.instance = new GameView(IApplication.getInstance());
		}
		return GameView.instance;
	}

	// ** static field

	private static GameView instance = null;

	// ** constructor

	private GameView(IApplication app) {
		super(app);
		this.app = app;
	}

	// ** private field

	private IApplication app;

	private FrameCallbacks callbacks;

	/** 描いているフレーム */
	private Bitmap frame;

	/** 表示中のフレーム */
	private Bitmap shown;

	private DrawTarget target;

	/** borrowCanvas で差し替えた描画先 */
	private DrawTarget current;

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private int background;

	private String title = "";

	private String label = "";

	private int flags;

	private boolean autoMode;

	private boolean blinking;

	private boolean fullscreen;

	// ** キー入力
	/** 押されているキー */
	private int held;
	/** 次のフレームで一度だけ押されたことにするキー */
	private int tapped;
	/** フレームごとに確定した状態 */
	private int down, pressed, repeated;
	/** down が変わらずに続いているフレーム数 */
	private int holdFrames;

	// ** frame

	public void setApp(IApplication app) {
		this.app = app;
	}

	public void attach(FrameCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public FrameCallbacks getFrameCallbacks() {
		return this.callbacks;
	}

	/** フレームの描画先. ビューの大きさが変わったら作り直す */
	public synchronized DrawTarget beginDraw() {
		int w = getScreenWidth();
		int h = getViewHeight();
		// A new bitmap and target are made only when the size changes, such as on the first call
		// or after layout.
		if (this.frame == null || this.frame.getWidth() != w || this.frame.getHeight() != h) {
			this.frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			this.target = new DrawTarget(this.frame);
		}
		// 各フレームは既定の状態 (原点・拡大率・クリップ) から描く
		this.target.reset();
		return this.target;
	}

	/** 描き終えたフレームを表示用に写す (描きかけのフレームは見せない) */
	public void endDraw() {
		// This uses the same lock as beginDraw and onDraw, so the UI thread never scales a
		// half-copied frame. postInvalidate runs outside the lock.
		synchronized (this) {
			if (this.shown == null || this.shown.getWidth() != this.frame.getWidth() || this.shown.getHeight() != this.frame.getHeight()) {
				this.shown = Bitmap.createBitmap(this.frame.getWidth(), this.frame.getHeight(), Bitmap.Config.ARGB_8888);
			}
			// drawBitmap with a null paint blends over what is there, so erasing first makes
			// translucent pixels copy exactly.
			this.shown.eraseColor(0);
			new Canvas(this.shown).drawBitmap(this.frame, 0, 0, null);
		}
		postInvalidate();
	}

	/** 最後に描いたフレーム */
	public Bitmap getFrame() {
		return this.frame;
	}

	public DrawTarget obtainTarget() {
		return beginDraw();
	}

	public void releaseTarget() {
		endDraw();
	}

	public void prepare() {
		beginDraw();
	}

	public void loadResources() {
		prepare();
	}

	/** 描画先を一時的に差し替える (getGraphics が返す先になる) */
	public DrawTarget borrowCanvas(DrawTarget target) {
		this.current = target;
		return target;
	}

	public void returnCanvas(DrawTarget target) {
		this.current = null;
	}

	public DrawTarget acquireTarget(DrawTarget target) {
		return borrowCanvas(target);
	}

	public void presentTarget(DrawTarget target) {
		returnCanvas(target);
	}

	public DrawTarget getGraphics() {
		// Without a borrowed target each call goes through beginDraw, which resets origin, scale
		// and clip. A second call in the same frame therefore drops that state.
		return this.current != null ? this.current : beginDraw();
	}

	public DrawTarget getCanvas() {
		return getGraphics();
	}

	public void requestRefresh() {
		postInvalidate();
	}

	public static void refreshScreen() {
		getInstance().requestRefresh();
	}

	public void flushFrame() {
		requestRefresh();
	}

	public void commitFrame() {
		requestRefresh();
	}

	/** フレームを進め、このフレームのキー状態を確定する */
	public static void advanceFrame() {
		getInstance().latchKeys();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		Bitmap bitmap = this.shown;
		if (bitmap != null) {
			// After layout the frame matches the view, so the scale is 1:1; before layout the
			// frame is display-sized and gets stretched.
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), this.paint);
		}
	}

	/** タッチは BannerLayer の各コントローラへ */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored until callbacks are attached and input is enabled. Returning true
		// keeps the rest of each gesture coming to this view.
		if (this.callbacks != null && this.app.inputEnabled) {
			for (int i = 0; i < this.callbacks.getControllers().size(); i++) {
				this.callbacks.getControllers().elementAt(i).onTouchEvent(event);
			}
		}
		return true;
	}

	// ** appearance

	/** どのスレッドからでも呼べる. clear() はこの色で塗る */
	@Override
	public void setBackgroundColor(int color) {
		this.background = color;
		// The field changes at once on the caller's thread; the View call is posted because views
		// must be changed on the UI thread.
		post(() -> super.setBackgroundColor(color));
	}

	public void setBackground(int color) {
		setBackgroundColor(color);
	}

	public void clear() {
		beginDraw();
		// beginDraw makes sure the frame exists at the right size; the erase covers the whole
		// bitmap whatever the clip.
		this.frame.eraseColor(this.background);
		endDraw();
	}

	/** 低画質ではフレームを補間せずに拡大する */
	public void setLowQuality(boolean low) {
		this.paint.setFilterBitmap(!low);
	}

	public boolean isFullscreen() {
		return this.fullscreen;
	}

	/** ステータスバーを隠す/出す */
	public void setFullscreen(boolean on) {
		this.fullscreen = on;
		post(() -> {
			if (on) {
				this.app.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				this.app.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}

	/** ビューより上の高さ (ステータスバー) */
	public int getTitleHeight() {
		int[] pos = new int[2];
		getLocationOnScreen(pos);
		return pos[1];
	}

	/** ビューより下の高さ */
	public int getFooterHeight() {
		// For example, a display 1920 high with the view at 72 and 1800 high gives 48.
		return this.app.getDisplayHeight() - getTitleHeight() - getHeight();
	}

	public boolean isReady() {
		return isLaidOut();
	}

	/** 描画の幅. レイアウト前は画面の幅 */
	public static int getScreenWidth() {
		GameView view = getInstance();
		// getWidth() is 0 until layout, hence the display width.
		return view.getWidth() > 0 ? view.getWidth() : view.app.getDisplayWidth();
	}

	public int getViewHeight() {
		return getHeight() > 0 ? getHeight() : this.app.getDisplayHeight();
	}

	public int getDefaultWidth() {
		return getScreenWidth();
	}

	public static int getDefaultHeight() {
		return getInstance().getViewHeight();
	}

	public int getRefreshRate() {
		return (int) ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRefreshRate();
	}

	// ** caption

	public void setCaption(String title, String label) {
		this.title = title;
		this.label = label;
		postInvalidate();
	}

	public void setTitle(String title, String label) {
		setCaption(title, label);
	}

	public String getTitle() {
		return this.title;
	}

	public String getLabel() {
		return this.label;
	}

	public boolean isBlinking() {
		return this.blinking;
	}

	public void setBlinking(boolean blinking) {
		this.blinking = blinking;
	}

	// ** settings

	/** 表示設定のフラグ. getState() で読む */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/** 表示設定のフラグと、このフレームで押されているキー (0x800 でエラー画面を出す) */
	public int getState() {
		// Flags and keys share one int, so a flag bit equal to a key bit cannot be told apart from
		// that key.
		return this.flags | this.down;
	}

	public void setAutoMode(boolean auto) {
		this.autoMode = auto;
	}

	// ** keys

	public synchronized void pressKeys(int keys) {
		this.held |= keys;
	}

	public synchronized void releaseKeys(int keys) {
		this.held &= ~keys;
	}

	/** 次のフレームで一度だけ押す */
	public synchronized void tapKeys(int keys) {
		this.tapped |= keys;
	}

	public void press(int key) {
		pressKeys(key);
	}

	public void release(int key) {
		releaseKeys(key);
	}

	public void select(int key) {
		tapKeys(key);
	}

	/** このフレームで押された */
	public boolean isPressed(int key) {
		return (this.pressed & key) != 0;
	}

	/** 押された、または押し続けによるリピート */
	public boolean isRepeated(int key) {
		return (this.repeated & key) != 0;
	}

	/** 押されている */
	public boolean isDown(int key) {
		return (this.down & key) != 0;
	}

	public synchronized void reset() {
		this.held = 0;
		this.tapped = 0;
		this.down = 0;
		this.pressed = 0;
		this.repeated = 0;
	}

	/** リピートは押し続けて 8 フレーム目から 2 フレームごと */
	private synchronized void latchKeys() {
		int now = this.held | this.tapped;
		// Counts frames in which the whole key set stays unchanged, so pressing or releasing any
		// other key restarts the repeat.
		this.holdFrames = (now == this.down) ? this.holdFrames + 1 : 0;
		// A tap counts as newly pressed even when its key is already held.
		this.pressed = (now & ~this.down) | this.tapped;
		// With a key held from the frame it was pressed, holdFrames reaches 8, 10, 12 and so on,
		// and each of those frames repeats it.
		this.repeated = this.pressed | (this.holdFrames >= 8 && this.holdFrames % 2 == 0 ? now : 0);
		this.down = now;
		this.tapped = 0;
	}

	// ** external

	/** URL をブラウザ等で開く */
	public static void openUrl(String url) {
		Log.i("GameView", "openUrl " + url);
		IApplication app = getInstance().app;
		app.runOnUiThread(() -> app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
	}

}
