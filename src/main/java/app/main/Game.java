/*
 * Holds process-wide game state behind a lazily created singleton: the settings record with its
 * options child, sound channels, archives, icons and save-slot buffers. Construction fills default
 * settings, then overlays record 0 of store 0 when present, and sets the initialized flag only on
 * a successful read. The save method writes the block shape that toBlock builds, so the
 * constructor's read and save must agree on that shape. Save slots are read separately by load
 * into loadedData.
 */
package app.main;

import java.io.IOException;

import android.provider.Settings.Secure;

import app.game.FrameTimer;
import app.game.TitleForm;
import ralrarex.android.io.HttpClient;
import ralrarex.android.io.RecordStore;
import ralrarex.android.task.Job;
import ralrarex.android.task.JobQueue;
import ralrarex.android.ui.Channel;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.ui.Placement;
import ralrarex.android.ui.ResourceArchive;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.SerialBlock;
import ralrarex.common.PathUtil;

//--------------------------------------------------------------------------------
// ゲーム全体で共有する状態: 本体記録、画像アーカイブ、アイコン、音
// 記録は RecordStore 0 番: 記録 0 が本体記録、1,2 が通常セーブ、3,4 が中断セーブ
//--------------------------------------------------------------------------------
public final class Game {

	private static Game instance;

	/**
	 * Created on first call; later calls return the same object, so the constructor reads the
	 * stored record once.
	 */
	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	/**
	 * 本体記録. values: [0] データ版, [2]/[3] BGM/SE 音量 0-5, [4] サーバ確認までの起動回数,
	 * [6]/[7] セーブ 1/2 の日付 (年*10000+月*100+週、-1 = なし), [8]/[9] 中断セーブの日付,
	 * [10] 最後のスロット, [12] 画面の回転, [13] 言語 (0 = 日本語), [14] ステータスバーの表示.
	 * strings: [2]/[3] セーブの名前, [4]/[5] その所持金, [6]-[9] 中断セーブの同じもの, [10] エラーログ.
	 */
	public Record settings;

	/** 本体記録に子として入る設定 ([1], [3] = 自動モード) */
	public final Record options = new Record(4, 0);

	public final Sounds sounds = new Sounds();
	public final World world = new World();
	public final AppState app = new AppState();
	public final game.GameScreen screen = new game.GameScreen();

	/** 起動画面の次に出すフォーム */
	public Job nextForm = new TitleForm();

	public int frameLimit = 20;
	public String lastError;
	public String deviceId;

	/** 読み込んだセーブ (load が作る SerialBlock) */
	public Object loadedData;
	public static int selectedSaveSlot;

	/** セーブ 1 件の形: 子, ints ([7] 年 [8] 月 [9] 週), longs ([0] 所持金), strings ([0] 名前), blobs */
	public SerialBlock[] blockA; // BaseForm.storeGame: その他の値、社員2つ、表(読むときは記録にある数だけ)
	public int[] blockB = new int[10];
	public long[] blockC = new long[1];
	public String[] blockD = { "" };
	public byte[][] blockE = new byte[0][];

	/** ソフトキーの表示名 (softkey.txt の 1 列目、行番号で引く) */
	public static String[] softKeyLabels;

	/** extra.dat の各項目の初期状態: 待機 (0) と動作 (1) */
	public static int[] idleEntryIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
	public static int[] activeEntryIndices = {};

	public Icons icons;

	public ResourceArchive comArchive, comTouchArchive, billArchive, unitEduArchive, unitArchive, bodyArchive,
			effectArchive, eventArchive, floorArchive, itemArchive, interfaceArchive, numArchive, otherArchive,
			titleArchive, extraArchive;

	private boolean initialized;

	private Game() {
		deviceId = Secure.getString(IApplication.getInstance().getContentResolver(), Secure.ANDROID_ID);
		// Defaults come first, so a missing or unreadable record still leaves a complete settings
		// table.
		initializeData();
		// 本体記録があれば既定値の上に読み込む. 読めなければ初回起動と同じく作り直す
		try {
			RecordStore store = RecordStore.open(0);
			// Loads only when the store has a record and record 0 is non-empty; otherwise
			// initialized stays false.
			if (store.size() > 0 && store.length(0) > 0) {
				// The block takes its shape from the default arrays via toBlock. Its loaded ints,
				// strings and first child's ints then replace settings and options.
				SerialBlock block = toBlock();
				block.load(store.read(0));
				settings.values = block.ints;
				settings.strings = block.strings;
				options.values = block.children[0].ints;
				initialized = true;
			}
		} catch (IOException e) {
		} finally {
			// Closes the store on every path, including after a swallowed IOException.
			RecordStore.close();
		}
	}

	/**
	 * Keeps only column 0 of each row, so every row needs at least one element; row i's label
	 * becomes softKeyLabels[i].
	 */
	public static void setSoftKeyLabels(String[][] rows) {
		softKeyLabels = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			softKeyLabels[i] = rows[i][0];
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/** 本体記録を初期値にする */
	public void initializeData() {
		// 16 ints and 11 strings; string indexes 0-10 match the layout documented on settings.
		settings = new Record(16, 11);
		settings.values[2] = 3;
		settings.values[3] = 3;
		// Index 4 starts at 8, and indexes 6-9 start at -1, meaning no save date.
		settings.values[4] = 8;
		for (int i = 6; i <= 9; i++) {
			settings.values[i] = -1;
		}
		// Sets every string to empty so none stays null.
		for (int i = 0; i < settings.strings.length; i++) {
			settings.strings[i] = "";
		}
	}

	private SerialBlock toBlock() {
		// Options travel as the single child block and settings as its ints and strings; the
		// constructor reads children[0], relying on this order.
		return new SerialBlock(new SerialBlock[] { new SerialBlock(null, options.values, null, null, null) },
				settings.values, null, settings.strings, null);
	}

	/** 本体記録を書き出す */
	public void save() throws IOException {
		try {
			// Overwrites record 0 with the whole settings block; close runs even if the write
			// throws.
			RecordStore.open(0).write(0, toBlock().toBytes());
		} finally {
			RecordStore.close();
		}
	}

	/**
	 * Writes only the settings record, the same as reload.
	 */
	public void saveGame() throws IOException {
		save();
	}

	public void reload() throws IOException {
		save();
	}

	/** 試用期間の終わり: 記録を残す */
	public void onGameEnd() {
		// A failed write is ignored, leaving the previously stored record.
		try {
			save();
		} catch (IOException e) {
		}
	}

	/** タイトルに入るとき: まだどのセーブも読んでいない */
	public void prepare(int slot) {
		// Clearing loadedData marks that no save has been read for the chosen slot yet.
		selectedSaveSlot = slot;
		loadedData = null;
	}

	/** セーブ (suspend なら中断セーブ) を読む. 読めなければ例外 */
	public void load(int slot, boolean suspend) throws IOException {
		// Reuses blockA through blockE as the shape the read data fills.
		SerialBlock block = new SerialBlock(blockA, blockB, blockC, blockD, blockE);
		try {
			// Reads record 1 + slot for normal saves and 3 + slot for suspend saves: slot 1 with
			// suspend reads record 4.
			block.load(RecordStore.read(0, (suspend ? 3 : 1) + slot));
		} finally {
			RecordStore.close();
		}
		// Set only after a successful read; on an exception loadedData keeps its earlier value.
		loadedData = block;
	}

	/** 読み込み失敗時: アーカイブをすべて手放す */
	public void releaseResources() {
		ResourceArchive[] all = { comArchive, comTouchArchive, billArchive, unitEduArchive, unitArchive, bodyArchive,
				effectArchive, eventArchive, floorArchive, itemArchive, interfaceArchive, numArchive, otherArchive,
				titleArchive, extraArchive };
		// Skips null archives.
		for (int i = 0; i < all.length; i++) {
			if (all[i] != null) {
				all[i].dispose();
			}
		}
	}

	public static byte[] requestServerInfo(String id, String score) throws IOException {
		// Appends id and score as query parameters to PathUtil.registUrl and returns the bytes
		// from HttpClient.request.
		return HttpClient.request(PathUtil.registUrl + "&id=" + id + "&score=" + score, null, false);
	}

	public static String getErrorMessage() {
		return "通信エラー " + HttpClient.getErrorCode();
	}

	// ---- 音 ----

	/** BGM (0-6) は1曲だけ: 前の曲を止めてから鳴らす */
	public void playSound(int id) {
		// For ids 0-6 the channel in sounds.bgm is stopped first; since bgm starts at 0, the first
		// BGM call stops channel 0. Effect ids leave the current BGM playing.
		if (id < 7) {
			stopSound(sounds.bgm);
			sounds.bgm = id;
		}
		// Only Sounds.load sets the ids entries, so it must run before any play or stop call.
		SoundPlayer.getInstance().applyTo(sounds.ids[id]);
	}

	public void playSoundOnce(int id) {
		playSound(id);
	}

	public void stopSound(int id) {
		sounds.ids[id].stop();
	}

	// ---- 入力とフォーカス ----

	/** 右ソフトキー (戻る) */
	public static boolean isCancelPressed() {
		return GameView.getInstance().isPressed(0x400000);
	}

	/** job がいちばん上 (ダイアログに覆われていない) ならカーソルを出す */
	public static boolean isCursorShown(Job job) {
		return FrameTimer.acquireLock().current() == job;
	}

	public boolean checkTask(Job job) {
		return isCursorShown(job);
	}

	public boolean isSending(Job job) {
		return JobQueue.isActive(job);
	}

	//--------------------------------------------------------------------------------
	// 記録の中身: 整数と文字列の表
	public static final class Record {
		public int[] values;
		public String[] strings;

		Record(int ints, int texts) {
			values = new int[ints];
			strings = new String[texts];
		}
	}

	/** 音 id ごとのチャンネル: 0-6 は BGM (音量グループ 0、ループ、効果音に枠を譲らない優先度 1)、applyChoice の効果音は 7-16 (グループ 1、優先度 0) */
	public static final class Sounds {
		/**
		 * Seventeen channels, ids 0-16.
		 */
		public final Channel[] ids = new Channel[17];
		/** 鳴っている BGM */
		int bgm;

		/** sound.dat の "<id>.wav" を読む */
		public void load(byte[] data) throws IOException {
			ralrarex.android.util.ResourceArchive archive = new ralrarex.android.util.ResourceArchive(data);
			for (int i = 0; i < ids.length; i++) {
				// Id i reads entry i + ".wav", and ids below 7 take the BGM arguments.
				ids[i] = new Channel(archive.readBytes(i + ".wav"), i < 7 ? 0 : 1, i < 7 ? 1 : 0, i < 7);
			}
			// Released only after all 17 entries have been read.
			archive.release();
		}
	}

	/** 画面のタッチ領域 (自動モードの切り替えで作り直す) */
	public static final class World {
		public void reset() {
			GameView.getInstance().getFrameCallbacks().reset();
		}
	}

	/** 端末側のフラグ ([11] = 試用の終わり) */
	public static final class AppState {
		public final int[] flags = new int[12];
	}

	/**
	 * アイコンとカーソル: extra.dat の画像 1 枚が 1 つのアニメで、横に並んだ正方形のコマを持つ.
	 * ボタンに添えるときの当たりは 1 コマ分.
	 */
	public static final class Icons {
		public final Placement[] animations;
		/** 全体の経過コマ */
		public int counter;

		public Icons(ImageBuffer[] images) {
			animations = new Placement[images.length];
			for (int i = 0; i < images.length; i++) {
				short h = (short) images[i].getHeight();
				// Frame count is width / height, rounded down: a 96x32 strip gives 3 frames at x
				// 0, 32 and 64.
				short[][] frames = new short[images[i].getWidth() / h][];
				for (int k = 0; k < frames.length; k++) {
					frames[k] = new short[] { (short) (k * h), 0, h, h };
				}
				short[] box = { 0, 0, h, h };
				// All four box entries use the same one-frame square.
				animations[i] = new Placement(images[i], frames, new short[][] { box, box, box, box });
			}
		}

		/** icon 番のアニメの frame コマ目を描く */
		public void draw(DrawTarget g, float x, int y, int icon, int frame) {
			animations[icon].draw(g, x, y, frame);
		}

		public void drawIcon(DrawTarget g, int x, int y, int icon, int frame) {
			// Widens int x to float and delegates to draw.
			draw(g, x, y, icon, frame);
		}
	}
}
