package app.game;

import java.io.IOException;
import java.util.Random;

import app.main.Game;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.ui.ResourceArchive;
import ralrarex.android.util.TextUtil;

//--------------------------------------------------------------------------------
// 起動ローディングフォーム
public final class BootForm extends BaseForm implements Runnable {
	/**
	 * Deadline in frames for the server info request; run() sets it to 180 * 30 = 5400 before
	 * calling Game.requestServerInfo.
	 */
	public static int timeout = 0;

	// フェーズごとの遷移設定
	private static final int[][] stepTable =
	{
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 },
		{ 0, 0 }
	};

	/**
	 * Shared game state; the archives loaded below are stored on it so they outlive this form, and
	 * each is disposed before being replaced.
	 */
	private Game save;
	private ralrarex.android.ui.GameView uiManager;
	private FrameTimer frameTimer;

	private int loadPhase;
	private int loadCount;
	private int loadStep;
	private byte[] response;

	private int phase;
	private int animFrame;
	private String errorMessage;
	private ResourceArchive archive;
	private Exception loadError;
	private Thread loadThread;
	// 読み込み済みリソース数(ローディングバー表示用)
	private int progress;

	int frameCount = 0;

	// load.dat: 0 = 敷き詰める背景、1 = ロゴと文字帯
	private ImageBuffer loadBackImage, loadLogoImage;

	// 読み込んだ画像(本編が使う)
	static ImageBuffer comPanelImage, comSubImage, floorOverlay, floorBorder;
	static ImageBuffer otherBackground, otherFrame, otherWindow;
	static ImageBuffer[] billImages = new ImageBuffer[14], unitEduImages = new ImageBuffer[12],
			hoshiaiImages = new ImageBuffer[2], ekuboImages = new ImageBuffer[1], haituImages = new ImageBuffer[3],
			floorImages = new ImageBuffer[1];

	/**
	 * The 0 passed to the base form matches the single load.dat screen; nothing else is set until
	 * init().
	 */
	public BootForm() {
		super(0);
	}

	@Override
	public final boolean init()
			throws IOException {
		// Order matters: the base init runs first, first-launch storage setup and save come next,
		// then UI resources, and the loader thread starts last so it never sees a half-built form.
		super.init();
		save = Game.getInstance();
		uiManager = ralrarex.android.ui.GameView.getInstance();
		frameTimer = FrameTimer.acquireLock();

		random = new Random();

		// 描画情報初期化
		GameScreen.initGameData();
		uiManager.reset();

		// First launch only: the storage session is advanced five times and closed in finally even
		// if an advance throws, then default data is created and saved.
		if (!save.isInitialized()) {
			int diffReadMode = 0;
			ralrarex.android.io.StorageSession.prepare();
			ralrarex.android.io.StorageSession session = null;
			try {
				System.out.println("初回起動時の初期化");
				session = ralrarex.android.io.StorageSession.open(diffReadMode);
				session.advance();
				session.advance();
				session.advance();
				session.advance();
				session.advance();
			} finally {
				if (session != null) {
					ralrarex.android.io.StorageSession.close();
				}
			}
			save.initializeData();

			// Settings slot 13 holds the language choice: 0 when the device locale is Japanese, 1
			// otherwise.
			save.settings.values[13] = ralrarex.android.util.Localizer
					.isJapanese() ? 0 : 1;
			save.save();
		}
		// 以後の起動では、設定で選んだ言語で表示する
		ralrarex.android.util.Localizer.setLanguage(save.settings.values[13]);

		uiManager.prepare();

		uiManager.loadResources();
		// 各種リソース読み込み

		archive = new ResourceArchive();
		archive.load(ralrarex.android.io.ResourceCache
				.loadCached("load.dat"));
		ImageBuffer[] resources = archive.images;

		// load.dat must hold at least two images: index 0 is the tiled background and index 1 is
		// the logo sheet.
		loadBackImage = resources[0];
		loadLogoImage = resources[1];

		loadCount = 0;
		loadStep = 0;

		// Phase 0 is set before the thread starts, because run() branches on phase as soon as it
		// begins.
		setPhase( 0);
		errorMessage = null;

		response = null;

		// スレッド生成
		loadThread = new Thread(this);
		// The loader runs on its own thread while update() and draw() keep polling phase and
		// progress on the frame loop.
		loadThread.start();

		return true;
	}

	@Override
	public final boolean update()
			throws IOException, InterruptedException {

		// animFrame cycles 0..15; draw() turns it into 0 to 3 trailing dots.
		animFrame = (animFrame + 1) % 16;
		boolean frameSkip = true;
		// Phase 4 is the error state: a dialog is shown and the frame loop is told to quit
		// afterwards.
		if (phase == 4) {

			// HTTP error code -1 gets a dialog whose result 4 opens the update URL; any other
			// error shows a plain dialog.
			if(ralrarex.android.io.HttpClient.getErrorCode() == -1) {
				ralrarex.android.ui.ConfirmDialog err = new ralrarex.android.ui.ConfirmDialog(3, ralrarex.android.util.Localizer.convertForDisplay("\uff74\uff97\uff70"));
				err.setMessage(errorMessage);

				// 即アップデートさせる場合
				int ret = err.show();
				if (ret == 4) {
					ralrarex.android.ui.GameView.openUrl(ralrarex.common.PathUtil.jarUrl);
				}
			}else{
				ralrarex.android.ui.ConfirmDialog err = new ralrarex.android.ui.ConfirmDialog(0, ralrarex.android.util.Localizer.convertForDisplay("\uff74\uff97\uff70"));
				err.setMessage(errorMessage);
				err.show();
			}
			frameSkip = frameTimer.cancelAll();
		} else if (phase == 6) {
			String url = ralrarex.common.PathUtil.jarUrl;
			ralrarex.android.ui.GameView.openUrl(url);
			frameSkip = frameTimer.cancelAll();
		} else {
			if (phase == 5) {

				// A null response means the server step was skipped, so the saved next form
				// follows directly.
				if(response == null ) {
					frameTimer.push(save.nextForm);
				}else {
					// The response is read as newline-separated text; line 1 must be an integer
					// version, and a short or non-numeric response throws here.
					String[] info = TextUtil.split(new String(response), "\n");
					int serverVer = Integer.parseInt(info[1]);
					// Versions above 106 force the counter in slot 4 to 1 so the next boot checks
					// again, then the notice form is queued and phase 6 entered.
					if (serverVer > 106) {
						save.settings.values[4] = 1;
						save.save();
						frameTimer.insertAfter(null, GameScreen2.create(ralrarex.android.util.Localizer
								.convertForDisplay("\uff71\uff8c\uff9f\uff98\u306e\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u3092\u884c\u3044\u307e\u3059")));
						setPhase(6);
					}else {
						frameTimer.push(save.nextForm);

					}
				}
			}

			// Sleeps 50 ms each frame while loading to leave CPU time for the loader thread.
			Thread.sleep(50);

		}

		return frameSkip;
	}

	/**
	 * Every phase change looks up its transition pair in stepTable and restarts the dot animation;
	 * phase must be 0..6 or the lookup throws.
	 */
	private void setPhase(int phase) {
		//phaseに合わせた処理
		int[] speednext = stepTable[phase];
		setSoftKeys(Game.softKeyLabels[speednext[0]], Game.softKeyLabels[speednext[1]]);
		this.phase = phase;
		animFrame = 0;
	}

	@Override
	public final boolean finishStop() {
		return super.finishStop();
	}

	@Override
	public final boolean isDead() {
		// Only load.dat and its background are released here; the shared archives on save are
		// kept.
		super.isDead();
		if (archive != null) {
			archive.dispose();
		}

		archive = null;

		if (loadBackImage != null)
			loadBackImage.dispose();

		loadBackImage = null;
		return true;
	}

	@Override
	public final void draw(DrawTarget paint) {

		// 背景描画
		super.draw(paint);

		paint.resetState();

		// 描画原点位置を画面中央になるようセット
		paint.setColor(222, 255, 255);
		paint.fillRect(0, 0, paint.getCanvas().getWidth(), paint.getCanvas().getHeight());
		// Centres a 240x240 drawing area; on a 480x800 screen the origin becomes (120, 280).
		paint.setOrigin((paint.getCanvas().getWidth() - 240) / 2,
				(paint.getCanvas().getHeight() - 240) / 2);

		frameCount++;


		// 背景
		int width = 34;
		int height = 240;
		// Eight strips 34 px wide tile 272 px, covering the 240 px area.
		for (int i = 0; i < 8; i++) {
			paint.drawImage(loadBackImage, (float) i * width, 0.0f, 0, 0, width, height);
		}

		// ロゴ
		paint.drawImage(loadLogoImage, 53, 42, 0, 0, 140, 116);
		paint.drawImage(loadLogoImage, 97, 223, 0, 116, 50, 9);

		// ローディングバー
		int measuredWidth = progress;
		paint.setColor(64, 40, 50);
		// The bar scales progress from 168 to 60 px: 84 loaded entries give 84 * 60 / 168 = 30 px.
		paint.fillRect(80, 120, measuredWidth * 60 / 168, 4);
		paint.setColor(234, 63, 60);
		paint.fillRect(80, 119, measuredWidth * 60 / 168, 1);
		paint.setColor(235, 82, 80);
		paint.fillRect(80, 120, measuredWidth * 60 / 168, 1);
		paint.setColor(235, 110, 107);
		paint.fillRect(80, 121, measuredWidth * 60 / 168, 1);
		paint.setColor(237, 139, 138);
		paint.fillRect(80, 122, measuredWidth * 60 / 168, 1);
		// 状態名

		String append = "";
		// animFrame 0..4 adds no dot, 5..8 one, 9..12 two, 13..15 three.
		for (int i = 4; i < animFrame; i += 4) {
			append += ".";
		}
		// Each label is drawn twice, one pixel apart, in a dark and a light colour to give a
		// shadow.
		if (phase == 1) {
			paint.setColor(20, 60, 120);
			paint.drawString(
					ralrarex.android.util.Localizer
							.convertForDisplay("\uff83\uff9e\uff70\uff80\u53d6\u5f97\u4e2d")
							+ append, 74, 97);
			paint.setColor(240, 240, 240);
			paint.drawString(
					ralrarex.android.util.Localizer
							.convertForDisplay("\uff83\uff9e\uff70\uff80\u53d6\u5f97\u4e2d")
							+ append, 74, 98);
		} else if (phase == 2) {
			paint.setColor(20, 60, 120);
			paint.drawString(ralrarex.android.util.Localizer
					.convertForDisplay("\uff71\uff8c\uff9f\uff98\u8d77\u52d5\u4e2d")
					+ append, 74, 97);
			paint.setColor(240, 240, 240);
			paint.drawString(ralrarex.android.util.Localizer
					.convertForDisplay("\uff71\uff8c\uff9f\uff98\u8d77\u52d5\u4e2d")
					+ append, 74, 98);
		} else if (phase == 3) {
			paint.setColor(20, 60, 120);
			paint.drawString(
					ralrarex.android.util.Localizer
							.convertForDisplay("\u8a8d\u8a3c\u4e2d")
							+ append, 74, 97);
			paint.setColor(240, 240, 240);
			paint.drawString(
					ralrarex.android.util.Localizer
							.convertForDisplay("\u8a8d\u8a3c\u4e2d")
							+ append, 74, 98);
		}

	}

	@Override
	public final void run() {
		// Runs on the loader thread; phases go 0 to 2, then to 3 and back to 2 when a server check
		// is due, and end at 5 or at 4 on error.
		loadPhase = 1;
		progress = 0;
		try {
			System.out.println("run()_000");
			if (phase == 0) {
				try {
					// Stored version is raised to at least 106, then the boot counter in slot 4 is
					// decremented and saved.
					if(save.settings.values[0] < 106)
					{
						save.settings.values[0] = 106;
						save.save();
					}
					save.settings.values[4]--;
					save.save();

					int[] values = save.settings.values;
					setPhase( 2);
				} catch (Exception e) {
                    loadError = e;
					errorMessage = ralrarex.android.util.Localizer
							.convertForDisplay("読み込みに失敗しました。");
					setPhase( 4);
					// ジョブ終了
					return;
				}
			}
			System.out.println("run()_010");
			if (phase == 3) {

				// 180 * 30 = 5400 frames for the request.
				timeout = 180 * 30;
				try {
					response = Game.requestServerInfo("-1", "0");

					// After a successful check the counter is reset to 8, so the next check comes
					// after eight more boots.
					save.settings.values[4] = 8;
					save.save();

					setPhase( 2);
				} catch (Exception e) {
					loadError = e;
					errorMessage = Game.getErrorMessage();
					setPhase( 4);
					// ジョブ終了
					return;
				}
			}
			// データロード
			if (phase == 2) {
				try {
					// The loop body always ends in break, so it runs once; the break lets a step
					// leave early.
					for(;;) {
						loadPhase = 4;
						// progress restarts at 0 here and climbs toward the 168 used as the bar's
						// full width.
						progress = 0;
						if(save.comArchive != null){
							save.comArchive.dispose();}
						save.comArchive = new ResourceArchive();

						save.comArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("com.dat"));
						comPanelImage = save.comArchive.images[88];
						comSubImage = save.comArchive.images[89];
						progress++;
						if(save.comTouchArchive != null){
							save.comTouchArchive.dispose();}
						save.comTouchArchive = new ResourceArchive();	//タッチコマンド
						save.comTouchArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("comtouch.dat"));
						ImageBuffer[] comSet = save.comTouchArchive.images;

						GameScreen.display = comSet[61];
						progress++;
						progress++;
						if(save.billArchive != null){
							save.billArchive.dispose();}
						save.billArchive = new ResourceArchive();
						save.billArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("bill.dat"));
						ImageBuffer[] bill = save.billArchive.images;

						for (int i = 0; i < 14; i++) {
							billImages[i] = bill[i];
							progress++;
						}
						if(save.unitEduArchive != null){
							save.unitEduArchive.dispose();}
						save.unitEduArchive = new ResourceArchive();
						save.unitEduArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("butai_edu.dat"));
						ImageBuffer[] edu = save.unitEduArchive.images;

						for (int i = 0; i < 12; i++) {
							unitEduImages[i] = edu[i];
							progress++;
						}
						if(save.unitArchive != null){
							save.unitArchive.dispose();}
						save.unitArchive = new ResourceArchive();
						save.unitArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("butai.dat"));

						ImageBuffer[] buta = save.unitArchive.images;

						unitImages = new ImageBuffer[11];
						for (int i = 0; i < 11; i++) {
							unitImages[i] = buta[i];
							progress++;
						}
						if(save.bodyArchive != null){
							save.bodyArchive.dispose();}
						save.bodyArchive = new ResourceArchive();	//人体図
						save.bodyArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("body.dat"));

						ImageBuffer[] body = save.bodyArchive.images;

						for(int i=0; i<25; ++i)
						{
							bodySheets[i] = body[i];
							progress++;
						}
						for(int i=0; i<2; ++i)
						{
							hoshiaiImages[i] = body[i + 107];
							progress++;
						}
						ekuboImages[0] = body[101];
						for(int i=0; i<3; ++i)
						{
							haituImages[i] = body[i + 102];
							progress++;
						}
						for(int i=0; i<2; ++i)
						{
							faceSheets[i] = body[i + 105];
							progress++;
						}
						if(save.effectArchive != null){
							save.effectArchive.dispose();}
						save.effectArchive = new ResourceArchive();	//エフェクト
						save.effectArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("effect.dat"));

						ImageBuffer[] effect = save.effectArchive.images;

						for (int i = 0; i < 11; i++) {
							backgroundSheets[i] = effect[i];
							progress++;
						}
						if(save.eventArchive != null){
							save.eventArchive.dispose();}
						save.eventArchive = new ResourceArchive();

						save.eventArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("event.dat"));

						ImageBuffer[] screen = save.eventArchive.images;

						enemyImages[0] = screen[0];
						enemyImages[1] = screen[1];
						progress++;
						if(save.floorArchive != null){
							save.floorArchive.dispose();}
						save.floorArchive = new ResourceArchive();	//床
						save.floorArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("floor.dat"));
						ImageBuffer[] floor = save.floorArchive.images;

						floorImages[0] = floor[0];
						progress++;
						floorOverlay = save.floorArchive.images[20];
						floorBorder = save.floorArchive.images[21];
						progress++;
						if(save.itemArchive != null){
							save.itemArchive.dispose();}
						save.itemArchive = new ResourceArchive();	//アイテム
						save.itemArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("item.dat"));

						ImageBuffer[] item = save.itemArchive.images;

						// テナントの絵と、人のコマ46/47に添える小物(spriteSheets)
						spriteSheets = new ImageBuffer[27];
						for (int i = 0; i < 27; i++) {
							spriteSheets[i] = item[i];
							progress++;
						}
						if(save.interfaceArchive != null){
							save.interfaceArchive.dispose();}
						save.interfaceArchive = new ResourceArchive();	//インターフェース
						save.interfaceArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("interface.dat"));

						ImageBuffer[] interfaceDat = save.interfaceArchive.images;

						backgroundSheet = new ImageBuffer[21];
						for (int i = 0; i < 21; i++) {
							backgroundSheet[i] = interfaceDat[i];
							progress++;
						}
						if(save.numArchive != null){
							save.numArchive.dispose();}
						save.numArchive = new ResourceArchive();	// 数字
						save.numArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("num.dat"));

						images = new ImageBuffer[7];
						for(int i=0; i<7; ++i)
						{
							images[i] = save.numArchive.images[i];
							progress++;
						}
						if(save.otherArchive != null){
							save.otherArchive.dispose();}
						save.otherArchive = new ResourceArchive();	// その他素材
						save.otherArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("other.dat"));
						progress++;
						
						otherBackground = save.otherArchive.images[0];
						otherFrame = save.otherArchive.images[1];
						arrowSheet = save.otherArchive.images[2];
						otherWindow = save.otherArchive.images[3];
						iconSheet = save.otherArchive.images[4];
						buttonSheet = save.otherArchive.images[5];
						barSheet2 = save.otherArchive.images[6];
						barSheet = save.otherArchive.images[7];
						progress++;
						if(save.titleArchive != null){
							save.titleArchive.dispose();}
						save.titleArchive = new ResourceArchive();	// タイトル
						save.titleArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("title.dat"));
						progress++;
						titleImages[0] = save.titleArchive.images[0];
						titleImages[1] = save.titleArchive.images[1];
						titleImages[2] = save.titleArchive.images[2];
						progress++;

						if(save.extraArchive != null){
							save.extraArchive.dispose();}
						save.extraArchive = null;
						save.extraArchive = new ResourceArchive();
						save.extraArchive.load(ralrarex.android.io.ResourceCache
								.loadCached("extra.dat"));

						for (int i = 0; i < Game.idleEntryIndices.length; i++) {
							save.extraArchive.entries[Game.idleEntryIndices[i]].reset();
							save.extraArchive.entries[Game.idleEntryIndices[i]].setMode(0);
							progress++;
						}
						for (int i = 0; i < Game.activeEntryIndices.length; i++) {
							save.extraArchive.entries[Game.activeEntryIndices[i]].setMode( 1);
							progress++;
						}
						save.icons = new Game.Icons(save.extraArchive.images);
						// 音
						save.sounds.load(ralrarex.android.io.ResourceCache.loadCached("sound.dat"));
						break;
					}

					// A counter at or below 0 sends the thread to phase 3 for the server request;
					// that block appears earlier in run(), so it is not reached in this pass.
					if (save.settings.values[4] <= 0) {

						setPhase( 3);
					}
				} catch (Exception e) {
					loadError = e;
					errorMessage = ralrarex.android.util.Localizer
							.convertForDisplay("読み込みに失敗しました。");
					// Failures while releasing resources are swallowed so the error phase is still
					// reached.
					try {
						save.releaseResources();
					} catch (Exception e2) {
					}
					setPhase( 4);
					return;
				}
			}
			System.out.println("run()_020");
			System.out.println("run()_030");
			setPhase(5);
		} finally
		{
			// Cleared on every exit path, including the early returns in catch blocks.
			loadThread = null;
		}
	}

	@Override
	public final String toString() {
		return "BootForm:" + phase;
	}
}
