/*
 * Hosts the game as an Activity. onCreate puts the shared GameView full screen with an ad banner
 * over its bottom edge, runs the setup calls, queues a BootForm and starts runMainLoop on its own
 * thread. Lifecycle callbacks keep volatile foreground and terminating flags that other threads
 * read. Key events become key bits passed to GameView, and the back key asks the job queue to
 * exit. Screen, rotation, battery and property queries are provided for game code.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.game.BootForm;
import app.main.Game;
import app.screen.BannerLayer;
import ralrarex.android.ads.AdBannerView;
import ralrarex.android.task.JobQueue;
import ralrarex.common.PathUtil;

/**
 * アプリケーション本体の Activity. ゲーム画面と広告を置き、メインループを専用スレッドで回す.
 */
public abstract class IApplication extends Activity {

	/**
	 * Returns the instance built last, or null before any subclass is constructed.
	 */
	public static IApplication getInstance() {
		return IApplication.instance;
	}

	/**
	 * An interrupt is swallowed, which clears the thread's interrupt flag, so the call may return
	 * early without notice.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// ** static field

	private static IApplication instance = null;

	// ** constructor

	protected IApplication() {
		// Each construction overwrites the shared instance, so after a restart in the same process
		// getInstance returns the newest Activity.
		IApplication.instance = this;
	}

	// ** field

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile because onResume and onPause write it on the UI thread, while isInForeground and
	 * getStatus may be called from other threads.
	 */
	private volatile boolean foreground;

	/**
	 * Set by onDestroy and by terminate, and never set back to false here.
	 */
	private volatile boolean terminating;

	/** false の間はタッチを捨てる (JobQueue がタスク開始中に切り替える) */
	volatile boolean inputEnabled = true;

	/** hasRotationChanged が最後に見た回転 */
	private int checkedRotation = -1;

	// ** abstract method

	/** メインループ. onCreate が専用スレッドで呼ぶ */
	protected abstract void runMainLoop();

	public abstract JobQueue getJobQueue();

	public abstract void stopApplication();

	// ** lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Game.getInstance();
		// ** ゲーム画面の下端に広告を重ねる
		FrameLayout root = new FrameLayout(this);
		GameView view = GameView.getInstance();
		// GameView is one shared object, so it is pointed at this Activity on every create.
		view.setApp(this);
		// 同じプロセスで起動し直したときは前の画面から外して使う
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		root.addView(view);
		AdBannerView banner = new AdBannerView(this);
		// The banner fills the width at a fixed height and sits at the bottom; it is added after
		// the view, so FrameLayout draws it on top.
		root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				AdBannerView.getBannerHeight(), Gravity.BOTTOM));
		setContentView(root);
		banner.requestAd();
		BannerLayer.initialize();
		PathUtil.init();
		// Queued before the loop thread starts, so BootForm is already waiting when runMainLoop
		// begins.
		getJobQueue().enqueue(new BootForm());
		new Thread(this::runMainLoop).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.foreground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.foreground = false;
	}

	@Override
	protected void onDestroy() {
		// The flag is raised before super.onDestroy, so it is already true during teardown.
		this.terminating = true;
		super.onDestroy();
	}

	/** メインループの終わりに呼ばれ、Activity を閉じる */
	public void terminate() {
		this.terminating = true;
		// finish runs on the UI thread, even when terminate is called from the loop thread.
		runOnUiThread(this::finish);
	}

	// ** input

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int key = toKey(keyCode);
		// Unmapped keys keep the Activity's default handling, which lets BACK reach onBackPressed.
		if (key == 0) {
			return super.onKeyDown(keyCode, event);
		}
		// 次のフレームまでに離されても一度は押されたことにする
		if (event.getRepeatCount() == 0) {
			// Auto-repeat events are ignored, so a held key stays pressed until onKeyUp.
			GameView.getInstance().tapKeys(key);
			GameView.getInstance().pressKeys(key);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int key = toKey(keyCode);
		if (key == 0) {
			return super.onKeyUp(keyCode, event);
		}
		// Release happens on every key-up, including after repeats.
		GameView.getInstance().releaseKeys(key);
		return true;
	}

	/** 戻るキーは終了確認 */
	@Override
	public void onBackPressed() {
		getJobQueue().requestExit();
	}

	/** Android のキーコードをゲームのキービットにする. 対応しないキーは 0 */
	private static int toKey(int keyCode) {
		// Example: KEYCODE_DPAD_UP gives 0x20000. DPAD_CENTER and ENTER share one bit, and so do
		// SOFT_LEFT and MENU.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 0x10000;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 0x20000;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 0x40000;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 0x80000;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 0x100000;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU:
			return 0x200000;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return 0x400000;
		case KeyEvent.KEYCODE_POUND:
			return 0x800;
		}
		return 0;
	}

	public void setInputEnabled(boolean enabled) {
		this.inputEnabled = enabled;
	}

	// ** state

	public boolean isTerminating() {
		return this.terminating;
	}

	/** onResume から onPause まで true */
	public boolean isInForeground() {
		return this.foreground;
	}

	public boolean isActive() {
		return isInForeground();
	}

	public boolean isFinished() {
		return isFinishing();
	}

	/** 画面としての状態: 0=終了, 1=停止中, 3=表示中 */
	public int getStatus() {
		// For example, a paused Activity that is not finishing gives 1. isFinishing is checked
		// first, so it gives 0 even while in the foreground. The value 2 is never returned.
		return isFinishing() ? 0 : this.foreground ? 3 : 1;
	}

	public Handler getHandler() {
		return this.handler;
	}

	/** 設定値. Java のシステムプロパティ、なければ AndroidManifest の meta-data */
	public String getProperty(String key) {
		// A system property wins over manifest meta-data with the same key.
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		try {
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// Bundle.getString gives null for a missing key or a value that is not a String.
			return meta != null ? meta.getString(key) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** 電池残量 (0-100) */
	public int getBatteryLevel() {
		// With a null receiver, registerReceiver only returns the last sticky battery intent and
		// registers nothing.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Integer math, for example level 45 on scale 50 gives 4500 / 50 = 90.
		return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
				/ battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	/** 電池残量が取れないとき true */
	public boolean isBatteryUnknown() {
		return registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null;
	}

	// ** screen

	public int getDisplayWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * These size aliases all return the current display metrics.
	 */
	public int getWidth() {
		return getDisplayWidth();
	}

	public int getHeight() {
		return getDisplayHeight();
	}

	public int getFullHeight() {
		return getDisplayHeight();
	}

	/** 広告は縦長の間だけ出す (AdBannerView は landscape > portrait で表示) */
	public int getPortraitSize() {
		return getDisplayWidth();
	}

	public int getLandscapeSize() {
		return getDisplayHeight();
	}

	/** 240 四方のゲーム画面を画面の短辺に合わせる拡大率 (%) */
	public int getScale() {
		// Example: a 360x640 display gives 360 * 100 / 240 = 150.
		return Math.min(getDisplayWidth(), getDisplayHeight()) * 100 / 240;
	}

	/** 画面の回転 (0-3, 90 度単位) */
	public int getRotation() {
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	public boolean isRotated() {
		// Odd values 1 and 3 are the 90 and 270 degree rotations.
		return getRotation() % 2 == 1;
	}

	public boolean isOrientationReady() {
		return GameView.getInstance().isLaidOut();
	}

	/** 前回の呼び出しから回転が変わったか */
	public boolean hasRotationChanged() {
		// The first call returns true, since -1 never equals a rotation of 0-3. After that it
		// returns true only when the rotation differs from the last call.
		int rotation = getRotation();
		boolean changed = rotation != this.checkedRotation;
		this.checkedRotation = rotation;
		return changed;
	}

}
