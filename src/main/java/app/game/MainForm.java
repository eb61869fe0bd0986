/*
 * The studio game screen: init restores the block in Game.loadedData or starts a new game, and
 * each update handles the scene chosen by choiceMode, then, when checkReady allows, advances the
 * 140-frame week clock, runs events, applies money changes and starts a pending scene or follow-up
 * action. Dialogs open through open, which records a kind code; answer passes that kind and the
 * chosen row to its own branches and to answerStaff, answerOffer and answerOffice, each acting
 * only on its codes. onWeek and runFollowUp fan out to the section handlers the same way, and draw
 * renders office, header, side menu and scene.
 */
package app.game;

import java.io.IOException;

import app.main.Game;
import app.screen.GameScreen;
import ralrarex.android.dialog.ButtonLabel;
import ralrarex.android.dialog.Caption;
import ralrarex.android.dialog.InputSpec;
import ralrarex.android.dialog.Prompt;
import ralrarex.android.dialog.Setting;
import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.SerialBlock;

//--------------------------------------------------------------------------------
// 本編(スタジオ)のフォーム: 週の時計、イベントの後始末、文章窓、メニュー、セーブと中断
//--------------------------------------------------------------------------------
public final class MainForm extends BaseForm {

	/** 1週のフレーム数(20fps で 7 秒) */
	static final int WEEK_FRAMES = 140;
	/** 1 = Game.loadedData から再開する(タイトルのロードが立てる)、0 = ニューゲーム */
	static int loaderState;
	/**
	 * Counts update frames toward WEEK_FRAMES; reset to 0 in init and at each week change.
	 */
	static int weekFrame;

	/**
	 * Frame lock taken in init, used to enqueue dialogs and push the next form.
	 */
	private FrameTimer loader;
	/** 開いている確認窓と、その用件(1 = コマンド、3 = 制作開始、6 = 社員の提案) */
	private GameScreen2 confirm;
	private int confirmKind;
	/**
	 * Set by a tap on the menu button (key group 0x30000) and cleared at the end of each update,
	 * so a tap counts for one frame only.
	 */
	private boolean menuTapped;
	/** 事務所の見えている左上(ワールド座標) */
	private int camX, camY;

	public MainForm() {
		super(2);
	}

	@Override
	public boolean init() throws IOException {
		super.init();
		loader = FrameTimer.acquireLock();
		if (loaderState == 1) {
			// Clearing loadedData and loaderState means a later MainForm starts a new game unless
			// the title sets them again.
			restoreGame((SerialBlock) gameData.loadedData);
			gameData.loadedData = null;
			loaderState = 0;
		} else {
			newGame(Localizer.convertForDisplay("アニメスタジオ"));
		}
		weekFrame = 0;
		// Clamped to at least 0; with boardWidth 400 and panelWidth 480 the view starts at
		// min(280, 240) = 240.
		camX = Math.max(0, Math.min(boardWidth - 120, panelWidth - 240));
		return true;
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		super.update();
		// While a dialog is recorded, answer runs and the rest of this frame's input handling is
		// skipped.
		if (confirm != null) {
			answer();
		} else if (choiceMode == 14) {
			// 文章窓: 決定(タップ)で4行ずつめくり、終わったら次の場面へ
			if (uiManager.isPressed(0x100000)) {
				// With textCount 6, the first press moves textPos from 0 to 4 and the second to 8,
				// which ends the window and starts the scene in textAlign.
				textPos += 4;
				if (textPos >= textCount) {
					resetState(textAlign);
				}
			}
		} else if (choiceMode == 20 || choiceMode == 48 || choiceMode == 29 || choiceMode == 51) {
			updateWork();
		} else if (choiceMode == 10 || choiceMode == 15 || choiceMode == 54) {
			updateStaff();
		} else if (choiceMode == 11 || choiceMode == 12) {
			updateAwards();
		} else if (choiceMode != 0) {
			// 後の作業の場面: 決定か戻るで閉じる
			if (uiManager.isPressed(0x100000) || Game.isCancelPressed()) {
				closeScene();
			}
		} else if (uiManager.isPressed(0x200000) || menuTapped) {
			// The row order fixes the focus codes: 0 save, 1 suspend and 2 settings in answer, 3
			// recruit in answerStaff, 4 offers in answerOffer and 5 tenants in answerOffice.
			open(GameScreen2.create(Localizer.convertForDisplay("メニュー"), "セーブ\t中断\t設定\t募集\tｵﾌｧｰ\tテナント"), 1);
		} else {
			if (uiManager.isRepeated(0x20000) && cursorIndex2 > 0) {
				cursorIndex2--;
			}
			if (uiManager.isRepeated(0x80000) && cursorIndex2 < itemCount - 1) {
				cursorIndex2++;
			}
			if (uiManager.isRepeated(0x10000)) {
				// The camera moves 8 pixels per repeat, between 0 and panelWidth - 240.
				camX = Math.max(0, camX - 8);
			}
			if (uiManager.isRepeated(0x40000)) {
				camX = Math.min(panelWidth - 240, camX + 8);
			}
			// With two or more stations the first confirm only opens the station dialog;
			// answerOffer then sets stationChosen, and on the next update pickStation clears it
			// and returns false, so the start dialog opens. With fewer stations it opens at once.
			if ((uiManager.isPressed(0x100000) || stationChosen) && menuKinds[cursorIndex2] == 3 && !pickStation()) {
				comboKind = 0;
				// Scanning downward leaves comboKind at the lowest index whose channelStateA is 2,
				// or 0 when none is.
				for (int i = eventCount - 1; i >= 0; i--) {
					if (channelStateA[i] == 2) {
						comboKind = i;
					}
				}
				comboLevels[0] = 1;
				comboLevels[1] = 2;
				levelIndex = station;
				// Answered under kind 3 in answer, which charges the same getCost(0).
				open(GameScreen2.create(formatLabel("アニメの制作を始めますか?\n費用 <0>", formatYenValue(getCost(0))), "はい\tいいえ"), 3);
			}
		}
		menuTapped = false;

		if (checkReady()) {
			if (choiceMode == 0) {
				// The clock stops during any scene or while events are pending; baseValue counts
				// weeks, 48 to a year.
				if (pendingEvents == 0 && ++weekFrame >= WEEK_FRAMES) {
					weekFrame = 0;
					baseValue++;
					onWeek();
				}
				// 社員の提案の待ち時間
				if (alertLevel > 0) {
					dayLog[2]++;
				}
				updateUnits();
			}
			// New events are processed only when no scene, follow-up or queued scene is waiting.
			if (choiceMode == 0 && pendingScene == 0 && pendingAction == 0 && nextScene == 0) {
				processEvents();
			}
			if (money != 0) {
				shiftOffset(money, showTextType);
				// Both deltas are zeroed after being applied, so each amount is booked once; money
				// passes showTextType as the second argument, debt always 1.
				money = 0;
			}
			if (debtAmount != 0) {
				shiftOffset(debtAmount, 1);
				debtAmount = 0;
			}
			if (choiceMode == 0) {
				if (pendingScene != 0) {
					// A pending scene takes precedence; the follow-up action waits for a later
					// frame with no pending scene.
					resetState(pendingScene);
				} else if (pendingAction != 0) {
					runFollowUp();
				}
			}
			updateMenu();
		}
		animTick++;
		bonusPhase++;
		textCursor++;
		// Notification timers count down to 0; draw lists each label while its timer is above 0.
		for (int i = 0; i < effectActive.length; i++) {
			if (effectActive[i] > 0) {
				effectActive[i]--;
			}
		}
		return true;
	}

	// 週が変わったとき: 季節、制作の段階、暦のイベント、舞台の解放
	private void onWeek() {
		updateStage();
		if (alertLevel > 0 && eventStage != 5) {
			alertLevel++;
			// With alertLimit 12 as set at production start, stage 0 fires at alertLevel 4, stage
			// 1 at 8, stage 2 at 12, and stage 3 when stock[4] is 0 or alertLevel reaches 16;
			// stage 5, the ordered job, is excluded.
			if (eventStage == 0 && alertLevel >= alertLimit / 3) {
				addHitEffect(3, 0, 0);
			} else if (eventStage == 1 && alertLevel >= alertLimit * 2 / 3) {
				addHitEffect(3, 1, 0);
			} else if (eventStage == 2 && alertLevel >= alertLimit) {
				addHitEffect(1, 0, 0);
			} else if (eventStage == 3 && (stock[4] == 0 || alertLevel >= alertLimit + 4)) {
				addHitEffect(1, 0, 0);
			}
		}
		// 3月1週に年俸の予告、3月4週に支払い(2年目から)
		if (baseValue >= 48 && baseValue % 48 == 8) {
			addHitEffect(9, 1, 0);
		}
		if (baseValue >= 48 && baseValue % 48 == 11) {
			addHitEffect(9, 0, 0);
		}
		// Raised again every week once baseValue passes liteLimit.
		if (baseValue > liteLimit) {
			addHitEffect(99, 0, 0);
		}
		// These run in a fixed order after the stage checks, with checkEvents last.
		weekYear();
		onAir();
		weekStaff();
		weekOffer();
		weekOffice();
		checkEvents();
	}

	// 文章窓が閉じたあとの続き(pendingAction)
	private void runFollowUp() {
		int action = pendingAction;
		// Cleared before dispatch, so a handler below may set a new follow-up without it being
		// lost.
		pendingAction = 0;
		if (action == 6) {
			open(GameScreen2.create(formatLabel("挑戦させますか?\n費用 <0>\n成功率 <1>%",
					formatYenValue(priceCap) + "\t" + calcQuality()), "はい\tいいえ"), 6);
		} else if (action == 7) {
			// 試写会: 見つかった点を足し、NG を数える
			for (int j = 0; j < 4; j++) {
				// The preview adds rentalFees to the four work points and staffApplicants to
				// stock[4], the NG count shown by drawWorkRow.
				stock[j] += rentalFees[j];
			}
			stock[4] += staffApplicants;
			showText(formatLabel("試写会の結果|<0>+<1> <2>+<3>|<4>+<5> <6>+<7>|NGが<8>個見つかりました。", elementNames[0] + "\t" + rentalFees[0] + "\t"
					+ elementNames[1] + "\t" + rentalFees[1] + "\t" + elementNames[2] + "\t" + rentalFees[2] + "\t" + elementNames[3] + "\t" + rentalFees[3] + "\t" + staffApplicants), 0);
		} else if (action == 99) {
			TitleForm.openFullVersion();
			loader.push(new TitleForm());
		}
		// Every action reaches these three as well; each reacts only to its own codes: 10 for the
		// awards, 5 and 8 for offers, 9 for the office move.
		followUpYear(action);
		followOffer(action);
		runOffice(action);
	}

	private void open(GameScreen2 dialog, int kind) {
		// Only one dialog is tracked; opening another replaces the recorded dialog and its kind.
		confirm = dialog;
		confirmKind = kind;
		loader.enqueue(dialog);
	}

	// 確認窓が閉じたあと: focus 0 が最初の項目、-1 は取り消し
	private void answer() throws IOException {
		int focus = confirm.focus;
		int kind = confirmKind;
		// Cleared before dispatch so the branches below can open a follow-on dialog through open.
		confirm = null;
		if (kind == 1 && focus == 0) {
			save(false);
			// No branch handles kind 0, so closing this notice does nothing further.
			open(GameScreen2.create(Localizer.convertForDisplay("セーブしました")), 0);
		} else if (kind == 1 && focus == 1) {
			// Suspend writes to separate records and then returns to the title.
			save(true);
			loader.push(new TitleForm());
		} else if (kind == 1 && focus == 2) {
			loader.enqueue(new SettingsForm());
		} else if (kind == 3 && focus == 0) {
			// Starting production charges the cost, begins stage 0 with alertLevel 1 of 12 and
			// clears every stock value, the NG count included.
			shiftOffset(-getCost(0), 2);
			eventStage = 0;
			alertLevel = 1;
			alertLimit = 12;
			for (int i = 0; i < stock.length; i++) {
				stock[i] = 0;
			}
			heroIndex = -1;
			cursorRequest = 1;
		} else if (kind == 6 && focus == 0) {
			shiftOffset(-priceCap, 2);
			// Succeeds when randomInt(100) falls below calcQuality(), the value shown as the
			// success rate; each of the four points then gains one tenth of the cast member's
			// stat.
			if (randomInt(100) < calcQuality()) {
				for (int j = 0; j < 4; j++) {
					stock[j] += calcStat(castIndex, j) / 10;
				}
				showText(localize("挑戦は成功しました!!|作品ポイントが上がりました。"), 0);
			} else {
				showText(localize("残念ながら挑戦は失敗しました…"), 0);
			}
		}
		// Each handler filters by kind itself, so all three are called after every answer.
		answerStaff(kind, focus);
		answerOffer(kind, focus);
		answerOffice(kind, focus);
	}

	// 場面を閉じて、後に控えた場面(nextScene)へ
	private static void closeScene() {
		// nextScene is read and cleared before resetState so the scene it starts does not chain
		// into itself again; pendingScene is dropped as well.
		int n = nextScene;
		nextScene = 0;
		pendingScene = 0;
		resetState(n);
	}

	// セーブ(suspend で中断): スロットの記録と、タイトルが見る本体記録の要約
	private void save(boolean suspend) throws IOException {
		int slot = Game.selectedSaveSlot;
		storeGame(gameData);
		try {
			// A save of slot 0 goes to record 1 and a suspend to record 3, slot 1 to records 2 and
			// 4; the store is closed even when writing fails.
			RecordStore.open(0).write((suspend ? 3 : 1) + slot,
					new SerialBlock(gameData.blockA, gameData.blockB, gameData.blockC, gameData.blockD, gameData.blockE).toBytes());
		} finally {
			RecordStore.close();
		}
		int[] date = gameData.blockB;
		// The date is packed as date[7]*10000 + date[8]*100 + date[9], so 3, 5, 2 become 30502;
		// saves use indexes 6+slot, 2+slot and 4+slot, suspends 8+slot, 6+slot and 8+slot.
		gameData.settings.values[(suspend ? 8 : 6) + slot] = date[7] * 10000 + date[8] * 100 + date[9];
		gameData.settings.strings[(suspend ? 6 : 2) + slot] = gameData.blockD[0];
		gameData.settings.strings[(suspend ? 8 : 4) + slot] = String.valueOf(gameData.blockC[0]);
		// values[10] remembers the slot last written.
		gameData.settings.values[10] = slot;
		gameData.save();
	}

	@Override
	public void draw(DrawTarget g) {
		super.draw(g);
		int w = g.getCanvas().getWidth(), h = g.getCanvas().getHeight();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
		// Everything below is drawn in a centred 240-pixel square.
		g.setOrigin((w - 240) / 2, (h - 240) / 2);
		// 事務所: 床、家具、人
		int ox = offsetX2 - camX, oy = 20 + offsetY2 - camY;
		g.setClip(0, 20, 240, 220);
		for (int y = 0; y < panelHeight; y += 240) {
			for (int x = 0; x < panelWidth; x += 240) {
				// The floor is tiled in 240-pixel pieces, the last ones cut to the remainder:
				// panelWidth 400 gives a 240-wide tile at 0 and a 160-wide tile at 240.
				g.drawRegion(BootForm.floorImages[0], ox + x, oy + y, 0, 0, Math.min(240, panelWidth - x), Math.min(240, panelHeight - y));
			}
		}
		for (int s = 0; s < cellCount; s++) {
			// Layers go furniture (kinds other than 0 and 3), then tenants (kind 3), then people
			// (kind 0) on top; people with x at -999 or below are skipped.
			if (entityUsed[s] != 0 && cellKind[s] != 0 && cellKind[s] != 3) {
				g.drawRegion(BootForm.billImages[cellKind[s]], ox + entityX[s], oy + entityY[s], cellMarks[s], entityH[s], entityLeft[s], entityTop[s]);
			}
		}
		drawTenants(g, ox, oy);
		for (int s = 0; s < cellCount; s++) {
			if (entityUsed[s] != 0 && cellKind[s] == 0 && entityX[s] > -999) {
				drawUnit(g, ox + entityX[s], oy + entityY[s], 0, 0, frameIds[entityActor[s]]);
			}
		}
		g.resetClip();
		// 日付と所持金
		drawFrame(g, 0, -16, 240, 36);
		g.setColor(30, 30, 30);
		// baseValue 59 reads as year 2, month 3, week 4.
		g.drawText(formatLabel("<0>年<1>月<2>週", (baseValue / 48 + 1) + "\t" + (baseValue / 4 % 12 + 1) + "\t" + (baseValue % 4 + 1)), 6, -2);
		g.drawTextAt(formatYenValue(budget), 234, -2, DrawTarget.RIGHT);
		g.drawText(formatLabel("資料pt <0>", String.valueOf(coins)), 6, 12);
		// 通知
		for (int i = 0, y = 30; i < effectActive.length; i++) {
			if (effectActive[i] > 0) {
				g.setColor(255, 255, 255);
				g.drawText(effectLabels[i], 6, y);
				y += 14;
			}
		}
		// 横のメニュー(updateMenu が作る)
		int mx = 135 + slideOffset;
		for (int i = 0; i < itemCount; i++) {
			// Rows are 24 pixels apart from y 40, shifted sideways by slideOffset.
			int my = 40 + i * 24;
			drawFrame(g, mx, my, 100, 22);
			g.setColor(i == cursorIndex2 ? 200 : 30, 30, 30);
			String label = menuKinds[i] == 3 ? "制作開始" : menuKinds[i] == 1 ? "制作中" : menuKinds[i] == 5 ? "受注制作中"
					: menuKinds[i] == 2 ? itemNames[menuArgs[i]] : "放送中の作品なし";
			g.drawText(Localizer.convertForDisplay(label), mx + 6, my + 4);
			if (menuKinds[i] == 1) {
				drawGauge(g, mx + 90, my + 3, 16, Math.min(alertLevel, alertLimit), alertLimit);
				drawWorkRow(g, mx, my);
			}
			drawOfferRow(g, i, mx, my);
			// A tap on a row reaches setValue under group 0x20000 and moves cursorIndex2.
			GameScreen.drawItem(g, 3, mx, my, 100, 22, (2 << 16) | i);
		}
		// コマンド(メニュー)
		drawFrame(g, 186, 222, 50, 20);
		g.setColor(30, 30, 30);
		g.drawTextAt(Localizer.convertForDisplay("メニュー"), 211, 232, DrawTarget.HCENTER | DrawTarget.VCENTER);
		if (choiceMode == 0) {
			// The menu button only responds while no scene is open.
			GameScreen.drawItem(g, 3, 186, 222, 50, 20, 3 << 16);
		}
		// 文章窓
		if (choiceMode == 14) {
			drawDialogBox(g, 224, 84, 76, textSpeaker);
			// 話し手が社員やキャラクターなら、その顔と体(layoutMessage の size/spacing)
			if (textSize >= 0) {
				drawUnitIcon(g, 12, 122, textSize, textSpacing);
			}
			g.setColor(30, 30, 30);
			for (int i = 0; i < 4; i++) {
				// Shows four lines from textPos, the same step update uses to page.
				g.drawText(textLines[textPos + i], 14, 175 + i * 15);
			}
			GameScreen.drawItem(g, 3, -1000, -1000, 2000, 2000, 0);
		} else if (choiceMode == 20 || choiceMode == 48 || choiceMode == 29 || choiceMode == 51) {
			drawWork(g);
		} else if (choiceMode == 10 || choiceMode == 15 || choiceMode == 54) {
			drawStaff(g);
		} else if (choiceMode == 11 || choiceMode == 12) {
			drawAwards(g);
		} else if (choiceMode != 0) {
			drawDialogBox(g, 160, 40, 0, "");
			g.drawTextAt(Localizer.convertForDisplay("決定で閉じる"), 120, 126, DrawTarget.HCENTER | DrawTarget.VCENTER);
			GameScreen.drawItem(g, 3, -1000, -1000, 2000, 2000, 0);
		}
	}

	@Override
	public void setValue(int key, int value) {
		// Key groups: 0x20000 side-menu row, 0x30000 menu button, 0x60000 hero row (which also
		// counts as confirm), 0xa0000 applicant row; anything else goes to BaseForm.
		if ((key & ~0xffff) == 0x20000) {
			cursorIndex2 = value;
		} else if ((key & ~0xffff) == 0x30000) {
			menuTapped = true;
		} else if ((key & ~0xffff) == 0x60000) {
			heroCursor = value;
			heroTapped = true;
		} else if ((key & ~0xffff) == 0xa0000) {
			slotIndex = value;
		} else {
			super.setValue(key, value);
		}
	}

	@Override
	public int getValue(int key, int index) {
		return (key & ~0xffff) == 0x20000 ? cursorIndex2 : super.getValue(key, index);
	}

	@Override
	public boolean isDead() {
		return true;
	}

	@Override
	public String toString() {
		return "MainForm";
	}

	//--------------------------------------------------------------------------------
	// 作品づくり: 主人公(場面48)、タイトル(20)、ポップアップ(29)、人気の発表(51)、放送
	//--------------------------------------------------------------------------------

	/** 放送する週数(2クール) */
	static final int BROADCAST_WEEKS = 24;
	private NamePrompt prompt;
	private int heroCursor, heroLook;
	private boolean heroTapped;

	// 名前の入力窓: 決定なら打った文字、取り消しなら初めの文字を text に置く
	static final class NamePrompt extends Prompt {
		final InputSpec spec;
		final ButtonLabel ok = new ButtonLabel("決定");
		final String first;
		String text;

		NamePrompt(String caption, String first) {
			this.first = first;
			spec = new InputSpec(first);
			addSetting(new Caption(caption));
			addSetting(spec);
			addSetting(ok);
			addSetting(new ButtonLabel("キャンセル"));
		}

		@Override
		public void onResult(Setting setting, int exitMode) {
			// Only the OK button keeps the typed text; any other button returns the starting text.
			// text stays null until a result arrives, which updateWork checks after
			// deliverPending.
			text = setting == ok ? spec.text : first;
		}
	}

	// 主人公にできるキャラクター(いる順)と、最後の「新しく作る」(-1)
	private static int[] heroRows() {
		// With slots 0 and 2 of 4 occupied the result is {0, 2, -1}; -1 is always last.
		int[] rows = new int[characterCount + 1];
		int n = 0;
		for (int i = 0; i < characterCount; i++) {
			if (characterBodyIds[i] >= 0) {
				rows[n++] = i;
			}
		}
		rows[n++] = -1;
		return java.util.Arrays.copyOf(rows, n);
	}

	// 新しいキャラクターの顔と体: 使える顔 × 使える体 の heroLook 番目
	private static int[] heroDesign(int look) {
		int faces = 0, bodies = 0;
		for (int i = 0; i < faceUnlocked.length; i++) {
			faces += faceUnlocked[i] != 0 ? 1 : 0;
		}
		for (int i = 0; i < bodyUnlocked.length; i++) {
			bodies += bodyUnlocked[i] != 0 ? 1 : 0;
		}
		// floorMod keeps negative heroLook values in range: with 3 faces and 2 bodies, -1 becomes
		// 5, giving unlocked face 5 % 3 = 2 and body 5 / 3 = 1. At least one face and one body
		// must be unlocked, or the modulus is zero.
		look = Math.floorMod(look, faces * bodies);
		return new int[] { nthUnlocked(faceUnlocked, look % faces), nthUnlocked(bodyUnlocked, look / faces) };
	}

	private static int nthUnlocked(byte[] unlocked, int n) {
		// Returns the position of the n-th non-zero entry counting from 0: for {1, 0, 1, 1} and n
		// = 1 it returns 2. n must be below the number of unlocked entries, which heroDesign
		// guarantees with its modulus.
		for (int i = 0;; i++) {
			if (unlocked[i] != 0 && n-- == 0) {
				return i;
			}
		}
	}

	private void updateWork() {
		// A hero-row tap counts as confirm for this frame only.
		boolean ok = uiManager.isPressed(0x100000) || heroTapped;
		heroTapped = false;
		if (choiceMode == 20) {
			// タイトル: 空のままなら聞き直す
			if (prompt == null) {
				// The prompt starts with the work's current name.
				prompt = new NamePrompt("アニメのタイトル", itemNames[opponentIndex]);
			}
			prompt.deliverPending();
			if (prompt.text != null) {
				String title = prompt.text;
				prompt = null;
				// An empty title drops the prompt, and a new one is created on the next frame.
				if (title.length() > 0) {
					finishWork(opponentIndex, title);
				}
			}
		} else if (choiceMode == 48) {
			int[] rows = heroRows();
			if (prompt != null) {
				// 新しいキャラクターの名前: 空なら作らずに一覧へ戻る
				prompt.deliverPending();
				if (prompt.text != null) {
					String name = prompt.text;
					prompt = null;
					if (name.length() > 0) {
						int cell = 0;
						// A free slot exists here, because the name prompt only opens while the
						// last slot is free.
						while (characterBodyIds[cell] >= 0) {
							cell++;
						}
						int[] d = heroDesign(heroLook);
						// Face and body ids go in one higher than the positions heroDesign
						// returns.
						addEntry(cell, name, d[0] + 1, d[1] + 1, 0, 0, 0, 0, 0);
						heroIndex = cell;
						closeScene();
					}
				}
			} else if (Game.isCancelPressed()) {
				closeScene();
			} else {
				if (uiManager.isRepeated(0x20000) && heroCursor > 0) {
					heroCursor--;
				}
				if (uiManager.isRepeated(0x80000) && heroCursor < rows.length - 1) {
					heroCursor++;
				}
				// Clamps the cursor after the list gets shorter.
				heroCursor = Math.min(heroCursor, rows.length - 1);
				if (rows[heroCursor] < 0) {
					// Left and right change the look only while the create row is selected.
					heroLook += (uiManager.isRepeated(0x40000) ? 1 : 0) - (uiManager.isRepeated(0x10000) ? 1 : 0);
				}
				if (ok && rows[heroCursor] >= 0) {
					heroIndex = rows[heroCursor];
					closeScene();
				} else if (ok && characterBodyIds[characterCount - 1] < 0) {
					prompt = new NamePrompt("キャラクターの名前", "");
				}
			}
		} else if (choiceMode == 29) {
			// ポップアップ: 閉じると重ね絵を消し、人気が動いたなら発表(51)へ
			if (ok && bonusPhase > 20) {
				hatIndex = newTenantId = cellIndex2 = faceDesignId = bodyDesignId = guestId = guestPortrait = -1;
				applyChoice(0, -1);
				for (int j = 0; j < 5; j++) {
					if (instrumentStateH[j] != 0) {
						// Any pending popularity change sends the closing scene on to the
						// announcement.
						nextScene = 51;
					}
				}
				closeScene();
			}
		} else if (ok && bonusPhase >= 61) {
			// 人気の発表: 変化を足し込んで閉じる
			for (int j = 0; j < 5; j++) {
				instrumentStateG[j] += instrumentStateH[j];
				instrumentStateH[j] = 0;
			}
			closeScene();
		}
	}

	// タイトルが決まった作品: 評価を出し、局の感想を待たせ、放送を始めて制作を終える
	private static void finishWork(int w, String title) {
		itemNames[w] = title;
		computeResults(w);
		// The work's station gives a liked and a disliked pair; the liked pair is checked first,
		// and event 30 carries 0 for a liked match and 1 for a disliked one.
		int[] like = abilityRangeA[outputStateX[w]], dislike = abilityRangeB[outputStateX[w]];
		if (like[0] == outputStateE[w] || like[1] == outputStateE[w]) {
			addHitEffect(30, w, 0);
		} else if (dislike[0] == outputStateE[w] || dislike[1] == outputStateE[w]) {
			addHitEffect(30, w, 1);
		}
		// Level 1 marks the first broadcast week for onAir.
		itemLevels2[w] = 1;
		alertLevel = 0;
		cursorRequest = 2;
		closeScene();
	}

	// 放送(毎週): 視聴者、視聴率、収入。1週目は速報、節目の視聴者数、取材、事故、内容のレベル
	private static void onAir() {
		for (int w = 0; w < activeFlag.length; w++) {
			// Only works at levels 1 to 3 are on air; a work at level 3 moves to 4 and earns
			// nothing more.
			if (activeFlag[w] != 1 || itemLevels2[w] < 1 || itemLevels2[w] > 3) {
				continue;
			}
			if (itemLevels2[w] == 3) {
				itemLevels2[w] = 4;
				continue;
			}
			int before = viewerCounts[w][0];
			// With outputStateK 50 and outputStateQ 20, viewers rise by 10000 and income is 10
			// that week.
			viewerCounts[w][0] += outputStateK[w] * outputStateQ[w] * 10;
			// outputStateK 50 and outputStateO 300 give 15.
			outputShortTable[w][0] = (short) (outputStateK[w] * outputStateO[w] / 1000);
			int income = outputStateK[w] * outputStateQ[w] / 100;
			activeTime[w] += income;
			shiftOffset(income, 1);
			totalRevenue += income;
			entryScores[w] = outputStateK[w];
			if (viewerCounts[w][0] > totalViewers) {
				totalViewers = viewerCounts[w][0];
				bestWorkTitle = itemNames[w];
			}
			if (itemLevels2[w] == 1) {
				addHitEffect(7, 1, w);
			}
			int[] tiers = { 10, 25, 50, 100, 200, 500, 1000, 2000 };
			for (int t = tiers.length - 1; t >= 0; t--) {
				// Tiers are in units of 10000 viewers: going from 240000 to 260000 crosses 25
				// (index 1), so event 17 gets 5. Scanning from the top with break raises only the
				// highest tier crossed.
				if (before < tiers[t] * 10000 && viewerCounts[w][0] >= tiers[t] * 10000) {
					addHitEffect(17, w, t + 4);
					break;
				}
			}
			if (outputIntTableB[w][1] >= 0 && randomInt(4) == 0) {
				addHitEffect(23, outputIntTableB[w][1], w);
				// Set to -1 after use so the interview happens once per work.
				outputIntTableB[w][1] = -1;
			}
			if (randomInt(6) == 0) {
				// Math.min caps the argument at 4; a larger outputStateK widens the random range.
				addHitEffect(29, Math.min(4, randomInt(1 + outputStateK[w] / 100)), w);
			}
			int hero = findHeroIndex(w);
			for (int k = 0; k < 2; k++) {
				int p = outputParamTableB[w][k];
				// Each of the two contents with a positive id gains one point per week up to 120,
				// only while the work has a hero; every 10th point raises event 26 and checks
				// design unlocks for the new level.
				if (p > 0 && hero >= 0 && partExp[p] < 120) {
					partExp[p]++;
					if (partExp[p] % 10 == 0) {
						addHitEffect(26, hero, p);
						unlockDesigns(p);
					}
				}
			}
			// Level 3 once 24 weeks have passed since baseValues[w], otherwise 2; the next week's
			// pass turns 3 into 4.
			itemLevels2[w] = baseValue - baseValues[w] >= BROADCAST_WEEKS ? 3 : 2;
		}
	}

	// 制作中の行: 仕上げ(段階3)の間は残りのNG
	private static void drawWorkRow(DrawTarget g, int x, int y) {
		if (eventStage == 3) {
			g.drawText(formatLabel("NG <0>", String.valueOf(stock[4])), x + 48, y + 4);
		}
	}

	private void drawWork(DrawTarget g) {
		if (choiceMode != 48) {
			// Outside the hero list, one screen-wide touch area is registered.
			GameScreen.drawItem(g, 3, -1000, -1000, 2000, 2000, 0);
		}
		if (choiceMode == 48 && prompt == null) {
			int[] rows = heroRows();
			// Five rows are visible; top keeps the cursor on the bottom visible row once it passes
			// row 4.
			int top = Math.max(0, heroCursor - 4);
			drawDialogBox(g, 224, 200, 14, Localizer.convertForDisplay("主人公の設定"));
			for (int r = top; r < Math.min(rows.length, top + 5); r++) {
				int y = 56 + (r - top) * 32;
				drawFrame(g, 14, y, 212, 30);
				g.setColor(r == heroCursor ? 200 : 30, 30, 30);
				g.drawText(rows[r] >= 0 ? entryNames[rows[r]] : Localizer.convertForDisplay("新しく作る ←→"), 54, y + 8);
				// Taps reach setValue under group 0x60000, which sets heroCursor and confirms.
				GameScreen.drawItem(g, 3, 14, y, 212, 30, (6 << 16) | r);
			}
			for (int r = top; r < Math.min(rows.length, top + 5); r++) {
				// Icons are drawn in a second pass, over the row frames.
				int[] d = rows[r] >= 0 ? new int[] { characterFaceIds[rows[r]], characterBodyIds[rows[r]] } : heroDesign(heroLook);
				drawUnitIcon(g, 18, 55 + (r - top) * 32, d[0], d[1]);
			}
		} else if (choiceMode == 29) {
			drawBevelFrame(g, 20, 164, 200, 54);
			g.setColor(30, 30, 30);
			for (int i = 0; i < 3; i++) {
				g.drawText(textLines[i], 28, 168 + i * 15);
			}
			// Config.values[0] selects the frame state.
			drawFrame(g, 80, Config.values[0]);
		} else if (choiceMode == 51) {
			drawScoreChart(g, 1);
		}
	}

	//--------------------------------------------------------------------------------
	// 社員: 募集と採用(イベント5、場面10)、キャラクターランキング(イベント25、場面54)
	//--------------------------------------------------------------------------------
	private int rankingPage;

	// 週の変わり目: 募集の結果(1週後)、12週ごとのランキング
	private void weekStaff() {
		// recruitWeek is set to the week after the recruitment choice, so the result arrives one
		// week later.
		if (baseValue == recruitWeek) {
			addHitEffect(5, 0, 0);
		}
		// The loop condition includes baseValue % 12 == 0, so the check runs only every 12th week
		// and raises event 25 at most once.
		for (int k = 0; k < characterCount && baseValue % 12 == 0; k++) {
			if (characterBodyIds[k] >= 0 && characterAppearances[k] > 0) {
				addHitEffect(25, 0, 0);
				break;
			}
		}
		// 放送中で主人公のいる作品: 内容が1ずつ育ち(10ごとにLv)、ときどきファンレター
		for (int w = 0; w < activeFlag.length; w++) {
			if (activeFlag[w] == 1 && itemLevels2[w] >= 1 && itemLevels2[w] <= 3 && findHeroIndex(w) >= 0) {
				if (randomInt(8) == 0) {
					// Each work on air with a hero gets a chance; when several succeed in one
					// week, letterWorkIndex keeps the last.
					letterWorkIndex = w;
					addHitEffect(19, 0, 0);
				}
			}
		}
	}

	// 内容 p のLvがちょうど届いた顔と体のデザインを発見(イベント27/28)
	private static void unlockDesigns(int p) {
		for (int d = 0; d < effectCount; d++) {
			// partExp 20 means level 2; only designs tied to p at exactly that level and not yet
			// unlocked raise an event.
			if (effectX[d] == p && effectY[d] == partExp[p] / 10 && faceUnlocked[d] == 0) {
				addHitEffect(27, d, 0);
			}
		}
		for (int d = 0; d < markCount; d++) {
			if (markX[d] == p && markY[d] == partExp[p] / 10 && bodyUnlocked[d] == 0) {
				addHitEffect(28, d, 0);
			}
		}
	}

	// メニューの「募集」→ 方法を選ぶ → 1週後に結果
	private void answerStaff(int kind, int focus) {
		if (kind == 1 && focus == 3) {
			// recruitMethodNames needs at least one entry; the names become dialog rows, so focus
			// is the method index.
			String methods = recruitMethodNames[0];
			for (int i = 1; i < recruitMethodNames.length; i++) {
				methods += "\t" + recruitMethodNames[i];
			}
			open(GameScreen2.create(Localizer.convertForDisplay("募集の方法"), methods), 5);
		} else if (kind == 5 && focus >= 0) {
			genreIndex = focus;
			// weekStaff reports the result when baseValue reaches this week.
			recruitWeek = baseValue + 1;
			addEffect(formatLabel("『<0>』で募集中", recruitMethodNames[focus]));
		}
	}

	private void updateStaff() {
		// 右ソフトキー「戻る」は一覧とランキングの間だけ
		setSoftKeys("", choiceMode == 10 || choiceMode == 54 ? Game.softKeyLabels[3] : "");
		if (choiceMode == 15 && uiManager.isPressed(0x100000)) {
			// 手紙: 6行ずつめくり、終わったら人気のグラフ(nextScene 51)へ
			textPos += 6;
			if (textPos >= textCount) {
				closeScene();
			}
		} else if (choiceMode == 54) {
			// ランキング: 左右で4つを切り替え、決定で閉じる
			if (uiManager.isRepeated(0x10000)) {
				// Adding 3 modulo 4 steps back one page with wrap: page 0 goes to 3.
				rankingPage = (rankingPage + 3) % 4;
			}
			if (uiManager.isRepeated(0x40000)) {
				rankingPage = (rankingPage + 1) % 4;
			}
			if (uiManager.isPressed(0x100000) || Game.isCancelPressed()) {
				rankingPage = 0;
				setSoftKeys("", "");
				closeScene();
			}
		} else if (choiceMode != 10) {
			// 手紙は決定を待つ
		} else if (Game.isCancelPressed()) {
			setSoftKeys("", "");
			closeScene();
		} else if (uiManager.isRepeated(0x20000) && slotIndex > 0) {
			slotIndex--;
		} else if (uiManager.isRepeated(0x80000) && slotIndex < applicantCount - 1) {
			slotIndex++;
		} else if (uiManager.isPressed(0x100000)) {
			// 空いた席がなければ雇えない(handleTrigger は席を探さずに置くので、ここで止める)
			if (activeCount >= capacity) {
				showText(localize("席が空いていないので、これ以上は採用できません。"), 10);
			} else {
				handleTrigger(1, applicantList[slotIndex]);
				refreshCounts();
				// Selection returns to the first applicant after each hire.
				slotIndex = 0;
				// 最後の応募者を採ったら一覧は閉じたまま(handleTrigger が 0 へ戻す)
				if (applicantCount == 0) {
					pendingScene = 0;
					setSoftKeys("", "");
				}
			}
		}
	}

	private void drawStaff(DrawTarget g) {
		if (choiceMode == 15) {
			// 手紙: 紙の枠に差出人と6行
			drawWindowFrame(g, 10, 10, 230, 230);
			g.setColor(30, 30, 30);
			g.drawTextAt(letterSource, 120, 16, DrawTarget.HCENTER);
			for (int i = 0; i < 6; i++) {
				g.drawText(textLines[textPos + i], 18, 40 + i * 26);
			}
			GameScreen.drawItem(g, 3, -1000, -1000, 2000, 2000, 0);
			return;
		}
		if (choiceMode == 54) {
			drawDialogBox(g, 232, 236, 0, formatLabel("好きなアニメキャラTOP5 (<0>/4)", String.valueOf(rankingPage + 1)));
			for (int k = 0; k < Math.min(commandTableA.length, rankingCount); k++) {
				// commandTableA gives the ranking row at place k on this page and commandTableB
				// its votes; at most five places are shown.
				int r = commandTableA[k][rankingPage], y = 26 + k * 36;
				drawUnitIcon(g, 36, y, rankingFaceIds[r], rankingBodyIds[r]);
				g.setColor(30, 30, 30);
				g.drawText(formatLabel("<0>位", String.valueOf(k + 1)), 8, y + 10);
				g.drawText(rankingNames[r], 72, y + 10);
				g.drawTextAt(formatLabel("<0>票", String.valueOf(commandTableB[k][rankingPage])), 226, y + 10, DrawTarget.RIGHT);
			}
			g.drawTextAt(Localizer.convertForDisplay("←→で切り替え 決定で閉じる"), 120, 216, DrawTarget.HCENTER);
			GameScreen.drawItem(g, 3, -1000, -1000, 2000, 2000, 0);
			return;
		}
		// 応募者の一覧: 3人ずつ、顔と体、名前、レベル、年俸、選んだ人の説明
		drawDialogBox(g, 232, 236, 0, formatLabel("応募者 <0>名", String.valueOf(applicantCount)));
		// Three applicants per page: slotIndex 4 shows entries 3 to 5.
		int top = slotIndex / 3 * 3;
		for (int i = top; i < Math.min(top + 3, applicantCount); i++) {
			int id = applicantList[i], y = 24 + (i - top) * 44;
			if (i == slotIndex) {
				g.setColor(200, 200, 255);
				g.fillRect(8, y, 216, 42);
			}
			drawUnitIcon(g, 12, y + 5, staffFaceIds[id], staffBodyIds[id]);
			g.setColor(30, 30, 30);
			g.drawText(staffNames[id], 50, y + 4);
			g.drawText(formatLabel("Lv.<0>  年俸 <1>", staffLevels[id] + "\t" + formatYenValue(staffSalaries[id])), 50, y + 22);
			// Taps reach setValue under group 0xa0000 and select that applicant.
			GameScreen.drawItem(g, 3, 8, y, 216, 42, (0xa << 16) | i);
		}
		drawGauge(g, 226, 24, 132, slotIndex, applicantCount);
		// The selected applicant's description is wrapped and at most two lines are shown.
		wrapText(staffDescs[applicantList[slotIndex]], 18, 1);
		g.setColor(30, 30, 30);
		for (int i = 0; i < Math.min(2, lineCount); i++) {
			g.drawText(wrappedLines[i], 12, 162 + i * 16);
		}
		g.drawTextAt(Localizer.convertForDisplay("決定で採用 戻るで閉じる"), 120, 212, DrawTarget.HCENTER);
	}

	//--------------------------------------------------------------------------------
	// 1年: アニメデミー賞(イベント10、授賞式の場面12、終わりの11)と受賞のポップアップ(32)
	//--------------------------------------------------------------------------------

	// 週の変わり目: 12月4週に賞の発表(今年の作品がまだ今年のうち)
	private static void weekYear() {
		// Week 47 of 48 is month 12, week 4.
		if (baseValue % 48 == 47) {
			addHitEffect(10, 0, 0);
		}
	}

	// 自社のエントリーがあれば授賞式へ: 最初のページから
	private static void followUpYear(int action) {
		if (action == 10) {
			resetState(12);
			runBonus();
		}
	}

	// 授賞式: 決定で1ページ。終わり(runBonus の pendingScene 11)で受賞した賞のポップアップを並べる
	private void updateAwards() {
		for (int k = 0; k < awardCounts.length; k++) {
			// Counters fall to 0; while above 0, drawAwards shows that figure with frame
			// mixStateB[k], otherwise frame 0.
			awardCounts[k] = Math.max(0, awardCounts[k] - 1);
		}
		if (choiceMode == 11) {
			for (int j = 0; j < 5; j++) {
				// A popup is queued for every award with a winner (index 0 or more) before the
				// scene closes.
				if (awardWinners[j] >= 0) {
					addHitEffect(32, j, 0);
				}
			}
			closeScene();
		} else if (uiManager.isPressed(0x100000)) {
			runBonus();
		}
	}

	// 会場: 舞台の3人(動いている間は mixStateB のコマ)と、司会の言葉
	private void drawAwards(DrawTarget g) {
		drawDialogBox(g, 232, 236, 0, localize("アニメデミー賞"));
		g.setColor(90, 30, 40);
		g.fillRect(12, 26, 216, 118);
		for (int k = 0; k < 3; k++) {
			drawUnit(g, 56 + k * 56, 100, 0, 0, awardCounts[k] > 0 ? mixStateB[k] : 0);
		}
		drawBevelFrame(g, 12, 150, 216, 60);
		wrapText(message, 17, 1);
		g.setColor(30, 30, 30);
		for (int i = 0; i < Math.min(3, lineCount); i++) {
			g.drawText(wrappedLines[i], 20, 156 + i * 16);
		}
		GameScreen.drawItem(g, 3, -1000, -1000, 2000, 2000, 0);
	}

	//--------------------------------------------------------------------------------
	// 仕事の受注(オファーが来る18、受ける、段階5、完了13、報酬)とテレビ局(12、使える局を選ぶ)
	//--------------------------------------------------------------------------------
	/** 一覧に並べたオファー、選んだオファー */
	private int[] offerRows;
	private int offerPick;
	/** 制作に使うテレビ局(levelIndex)、選び終えたら stationChosen */
	private int[] stationRows;
	private int station;
	private boolean stationChosen;

	// 週の変わり目: 受注の完了、放送中の作品を見てオファー(初回は説明も)、新しいテレビ局
	private static void weekOffer() {
		boolean done = eventStage == 5 && alertLevel > 0;
		// Completion needs all four points at or above the offer's requirements, and only during
		// an ordered job.
		for (int i = 0; i < 4 && done; i++) {
			done = stock[i] >= itemValues[filmIndex][i];
		}
		if (done) {
			addHitEffect(13, 0, 0);
		}
		for (int w = 0; w < activeFlag.length; w++) {
			// The first work passing the one-in-eight roll ends the search even when the drawn
			// offer is unavailable, so at most one offer arrives per week.
			if (activeFlag[w] == 1 && itemLevels2[w] >= 1 && itemLevels2[w] <= 3 && randomInt(8) == 0) {
				int o = randomInt(flagCount);
				// Offers in state 1 or 3 can arrive; 3 is what completing an order leaves.
				if (flagHits[o] == 1 || flagHits[o] == 3) {
					addHitEffect(18, w, o);
					if (envelopeShortA[8] == 0) {
						// While envelopeShortA[8] is 0, the first-time explanation (event 24) is
						// raised too.
						addHitEffect(24, 8, 0);
					}
				}
				break;
			}
		}
		// 局 k は k 本目の作品ができたあとに枠を売り込みに来る
		for (int k = 0; k < abilityCount; k++) {
			// Scans in order and raises event 12 for at most one station per week.
			if (abilityKind[k] == 0 && difficulty >= k) {
				addHitEffect(12, k, 0);
				break;
			}
		}
	}

	// 文章窓のあと: 5 = 受注の報酬(オファーはまた来ることがある)、8 = テレビ局が使えるようになる
	private static void followOffer(int action) {
		if (action == 5) {
			shiftOffset(itemF[filmIndex], 4);
			addEffect(formatLabel("報酬 <0>GET!!", formatYenValue(itemF[filmIndex])));
			// State 3 lets weekOffer offer this job again.
			flagHits[filmIndex] = 3;
			// Clears the order so production can start again.
			eventStage = alertLevel = 0;
		} else if (action == 8) {
			abilityKind[editorIndex] = 1;
		}
	}

	// メニューの「ｵﾌｧｰ」→ 来ているオファー → 内容を見て受けるか断る。局の選択
	private void answerOffer(int kind, int focus) {
		if (kind == 1 && focus == 4) {
			String names = "";
			offerRows = new int[flagCount];
			int n = 0;
			for (int o = 0; o < flagCount; o++) {
				// Only offers in state 2 are listed; offerRows maps each dialog row back to its
				// offer.
				if (flagHits[o] == 2) {
					names += (n > 0 ? "\t" : "") + offerNames[o];
					offerRows[n++] = o;
				}
			}
			if (n == 0) {
				open(GameScreen2.create("オファーはまだありません"), 0);
			} else {
				open(GameScreen2.create("ｵﾌｧｰ", names), 70);
			}
		} else if (kind == 70 && focus >= 0) {
			int o = offerPick = offerRows[focus];
			String text = formatLabel("『<0>』\n<1>\n報酬 <2>\n<3> <4>  <5> <6>\n<7> <8>  <9> <10>", offerNames[o] + "\t" + itemDesc[o] + "\t"
					+ formatYenValue(itemF[o]) + "\t" + elementNames[0] + "\t" + itemValues[o][0] + "\t" + elementNames[1] + "\t" + itemValues[o][1]
					+ "\t" + elementNames[2] + "\t" + itemValues[o][2] + "\t" + elementNames[3] + "\t" + itemValues[o][3]);
			// 制作中(受注も)は受けられない: 制作開始と同じく alertLevel が 0 のときだけ
			if (alertLevel > 0) {
				// Kind 0 closes without further action.
				open(GameScreen2.create(text + "\n制作中は受けられません"), 0);
			} else {
				open(GameScreen2.create(text + "\n受けますか?", "はい\tいいえ"), 71);
			}
		} else if (kind == 71 && focus == 0) {
			// Accepting sets alertLevel 1 of 12 and empty stock as own production does, but at
			// stage 5.
			filmIndex = offerPick;
			eventStage = 5;
			alertLevel = 1;
			alertLimit = 12;
			for (int i = 0; i < stock.length; i++) {
				stock[i] = 0;
			}
			cursorRequest = 1;
		} else if (kind == 72 && focus >= 0) {
			station = stationRows[focus];
			// The flag is used at the next confirm check in update, which then opens the start
			// dialog with this station.
			stationChosen = true;
		}
	}

	// 制作開始の前: 使えるテレビ局が2つ以上なら選ぶ窓を開いて true
	private boolean pickStation() {
		if (stationChosen) {
			// Returning false after a choice lets update go on to the start dialog.
			stationChosen = false;
			return false;
		}
		String names = "";
		stationRows = new int[abilityCount];
		int n = 0;
		for (int k = 0; k < abilityCount; k++) {
			if (abilityKind[k] == 1) {
				names += (n > 0 ? "\t" : "") + stationNames[k];
				stationRows[n++] = k;
			}
		}
		station = stationRows[0];
		// A single station is used without asking.
		if (n > 1) {
			open(GameScreen2.create("放送するテレビ局", names), 72);
		}
		return n > 1;
	}

	// 受注制作中の行: 足りた分のゲージ
	private static void drawOfferRow(DrawTarget g, int i, int x, int y) {
		if (menuKinds[i] == 5) {
			int have = 0, need = 0;
			for (int j = 0; j < 4; j++) {
				// Capping each point at its requirement keeps surplus from filling the gauge:
				// needs of 10 each and stock 15, 0, 0, 0 give 10 of 40.
				have += Math.min(stock[j], itemValues[filmIndex][j]);
				need += itemValues[filmIndex][j];
			}
			drawGauge(g, x + 90, y + 3, 16, have, need);
		}
	}

	//--------------------------------------------------------------------------------
	// 事業: テナント(イベント21/22で手に入れ、メニューで置く、20)、引っ越し(14)、臨時収入(8)
	//--------------------------------------------------------------------------------
	/** 引っ越しの話が次に来てよい週(断ると12週あと) */
	private int moveWeek;
	/** テナントの一覧に並べた番号と、置こうとしているテナント */
	private int[] tenantRows;
	private int tenant;

	// 週の変わり目: 資金が1000万円を切ったら一度だけ臨時収入、席が埋まったら不動産屋、
	// 最上位の職業(監督)の社員がいれば研究所の人(職業研究所がもらえるうちだけ)
	private void weekOffice() {
		// envelopeShortA[2] makes the windfall a one-time event.
		if (budget < 1000 && envelopeShortA[2] == 0) {
			envelopeShortA[2] = 1;
			addHitEffect(8, 0, 0);
		}
		// gameMode below 2 allows at most two moves; after a refusal, moveWeek holds the next
		// offer back 12 weeks.
		if (gameMode < 2 && activeCount >= capacity && baseValue >= moveWeek) {
			addHitEffect(14, 0, 0);
		}
		for (int i = 0; i < activeCount; i++) {
			// costCount - 1 is the last job row; the event is raised at most once per week.
			if (staffJobs[activeList[i]] == costCount - 1 && cellLock[cellIndex[11]] == 1) {
				addHitEffect(21, 16, 0);
				break;
			}
		}
	}

	// 不動産屋の話のあと(pendingAction 9): 引っ越すか聞く
	private void runOffice(int action) {
		if (action == 9) {
			open(GameScreen2.create(Localizer.convertForDisplay("新しいオフィスへ引っ越しますか?"), "はい\tいいえ"), 82);
		}
	}

	// メニューの「テナント」→ 持っていて置いていないテナント → 置く場所 → 設置(イベント20)
	private void answerOffice(int kind, int focus) {
		if (kind == 1 && focus == 5) {
			tenantRows = new int[tenantCount];
			String names = "";
			int n = 0;
			for (int t = 0; t < tenantCount; t++) {
				boolean placed = false;
				for (int m = 0; m < entryCount; m++) {
					// A tenant counts as placed when any spot already holds it.
					placed |= entryTarget[m] == t;
				}
				// Only tenants with cellLock 2 are listed.
				if (cellLock[t] == 2 && !placed) {
					tenantRows[n++] = t;
					names += "\t" + tenantNames[t];
				}
			}
			// Names were built with a leading tab, removed by substring(1).
			open(n == 0 ? GameScreen2.create(Localizer.convertForDisplay("置けるテナントがありません"))
					: GameScreen2.create(Localizer.convertForDisplay("テナント"), names.substring(1)), 80);
		} else if (kind == 80 && focus >= 0) {
			tenant = tenantRows[focus];
			String spots = "";
			for (int m = 0; m < entryCount; m++) {
				spots += "\t" + (entryTarget[m] >= 0 ? tenantNames[entryTarget[m]] : "空き");
			}
			open(GameScreen2.create(formatLabel("『<0>』を置く場所", tenantNames[tenant]), spots.substring(1)), 81);
		} else if (kind == 81 && focus >= 0 && entryTarget[focus] >= 0) {
			open(GameScreen2.create(formatLabel("そこには『<0>』があります", tenantNames[entryTarget[focus]])), 0);
		} else if (kind == 81 && focus >= 0) {
			// Places the tenant, builds its tiles and recounts before raising event 20.
			entryKind[focus] = 0;
			entryTarget[focus] = tenant;
			placeTilesAt(focus, tenant);
			refreshCounts();
			addHitEffect(20, 0, tenant);
		} else if (kind == 82 && focus == 0) {
			// 広いオフィスを建て、社員は入口から新しい席へ歩く
			gameMode++;
			initStage(1);
			refreshCounts();
			applyChoice(0, -1);
			camX = Math.max(0, Math.min(boardWidth - 120, panelWidth - 240));
			addEffect(localize("新しいオフィスへ引っ越しました"));
		} else if (kind == 82) {
			// Any answer other than yes, cancel included, postpones the offer by 12 weeks.
			moveWeek = baseValue + 12;
		}
	}

	// 置いたテナントの絵(placeTilesAt が作る種類3)
	private static void drawTenants(DrawTarget g, int ox, int oy) {
		for (int s = 0; s < cellCount; s++) {
			if (entityUsed[s] != 0 && cellKind[s] == 3) {
				// The image comes from spriteSheets, chosen by each entity's tileVariant.
				g.drawRegion(spriteSheets[tileVariant[s]], ox + entityX[s], oy + entityY[s], cellMarks[s], entityH[s], entityLeft[s], entityTop[s]);
			}
		}
	}
}
