/*
 * Builds the lookup tables and data arrays held as static fields of BaseForm. initGameData first
 * fills fixed trigonometry tables. It then splits master.tsv into named tables and sizes each
 * array by a table's row count, by its largest id plus one, or by a fixed constant. It fills the
 * arrays by calling each public static BaseForm method whose name matches a table, once per row,
 * and reads the rival and recruit tables directly afterwards. The remaining members are shared
 * screen state and two drawing helpers that forward to BaseForm.
 */
package app.game;

import static app.game.BaseForm.*;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import ralrarex.android.geom.Trig;
import ralrarex.android.io.ResourceCache;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.ImageBuffer;

//--------------------------------------------------------------------------------
// 画面まわりの共有値と、起動時に作る描画用テーブル
//--------------------------------------------------------------------------------
public final class GameScreen {

	static int focusIndex = -1; // 画面のフォーカス位置(-1 でなし)
	static int activeSound; // 鳴っている効果音(applyChoice が止める)
	public static ImageBuffer display; // タッチコマンド画像(comtouch.dat の 61 番)

	// 描画情報初期化: データを持たない計算テーブルを作り、本編の表を確保して master.tsv で埋める.
	// ニューゲームとロードのたびにも呼び、遊んで変わった表を元に戻す
	public static void initGameData() throws IOException {
		// 1.5度刻みの240個、100倍. 添字は向き+90度なので cosTable が x、sinTable が y(下向き)の歩幅
		BaseForm.cosTable = new int[240];
		BaseForm.sinTable = new int[240];
		for (int i = 0; i < 240; i++) {
			// cosTable[i] is the sine of i*1.5 degrees and sinTable[i] the sine of i*1.5+90
			// degrees, both times 100 and rounded: for i = 60 (90 degrees) cosTable gives 100 and
			// sinTable 0, and for i = 0 cosTable gives 0 and sinTable 100.
			BaseForm.cosTable[i] = Math.round(Trig.sinDegrees(i * 1.5F) * 100);
			BaseForm.sinTable[i] = Math.round(Trig.sinDegrees(i * 1.5F + 90) * 100);
		}
		// calcAngle 用: atan2(y, x)、x と y は 0..15、4096 で一周
		BaseForm.atanTable = new int[16][16];
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				// Both arguments are non-negative, so only the first quadrant is covered, 0 to
				// 1024 units: y = 1, x = 1 gives pi/4 * 4096 / (2pi) = 512, y = 15, x = 0 gives
				// 1024, and the (0, 0) entry is 0.
				BaseForm.atanTable[y][x] = (int) Math.round(Math.atan2(y, x) * 4096 / (2 * Math.PI));
			}
		}

		// master.tsv: 「*名前」の行から次の「*」までが表、「#」は注釈
		HashMap<String, ArrayList<String[]>> t = new HashMap<String, ArrayList<String[]>>();
		// rows stays null until the first '*' header, so master.tsv must open with a header before
		// any data line or the add in the next branch cannot run.
		ArrayList<String[]> rows = null;
		// Splitting on \r?\n accepts both CRLF and LF line ends; the bytes are decoded as UTF-8.
		for (String line : new String(ResourceCache.loadCached("master.tsv"), "UTF-8").split("\r?\n")) {
			if (line.startsWith("*")) {
				// A header repeated later replaces the earlier table in the map, so only the last
				// block under one name is loaded.
				t.put(line.substring(1), rows = new ArrayList<String[]>());
			} else if (line.length() > 0 && !line.startsWith("#")) {
				// The limit -1 keeps trailing empty columns, so "a\t\t" yields three fields; the
				// column count must stay exact because rows are matched to loader methods by
				// parameter count.
				rows.add(line.split("\t", -1));
			}
		}
		// Each of these tables must exist in master.tsv, since get returns null for a missing name
		// and size() then throws; the counts size the arrays indexed by row position.
		int S = t.get("addUnit").size(), J = t.get("addDialogEntry").size(), P = t.get("addQuest").size();
		int T = t.get("addTypeEntry").size(), K = t.get("addAbility").size(), O = t.get("addItem").size();
		int N = t.get("addCategory").size(), B = t.get("addBuff").size(), Q = t.get("addParticle").size();
		// 番号で引く表: 番号の最大+1、コードが名指しする番号(社員55、内容55..87、テナント3..18、備品3..5)も入る大きさ
		int SI = idSize(t, "addUnit", 58), PI = idSize(t, "addQuest", 88), NI = idSize(t, "addCategory", 19);
		int C = 32; // キャラクター
		// R covers the addUnitEntry rows plus the 32 character slots.
		int R = t.get("addUnitEntry").size() + C; // ランキングの行: ライバルのキャラクター + 自社のキャラクター
		int W = 32; // 作品(イベント10が作品番号で new int[32] を引く)
		int A = 16; // 動く人(社員とNPC)
		int E = 256; // 画面の物
		int H = 8; // 社員の席(オフィス3段階で 4/6/8)
		int D = 10; // テナントを置く場所

		// 数え直し
		staffTotal = costCount = gridCount2 = eventCount = abilityCount = flagCount = tenantCount = buffCount = 0;
		particleCount = effectCount = pointCount = markCount = rankingCount = cellCount = unitCount = entryCount = activeIndex = gridCount = 0;

		// 社員
		staffIndexById = new int[SI];
		staffIdByIndex = new int[S]; staffPrices = new int[S]; staffJobs = new int[S]; staffTypes = new int[S];
		staffFaceIds = new int[S]; staffBodyIds = new int[S]; staffSalaries = new int[S];
		staffLevels = new byte[S]; favoriteJobs = new byte[S]; staffFlags = new byte[S]; roleIndex = new byte[S];
		hp = new short[S]; staffMaxHp = new short[S]; partnerIndex = new short[S];
		staffNames = new String[S]; staffDescs = new String[S];
		baseStats = new short[S][6]; symbolBitsA = new byte[S][1]; symbolBitsB = new byte[S][1];
		requirements = new byte[S][8]; dLvGroupNo = new int[S][4];
		// 職業
		jobNames = new String[J]; jobDescs = new String[J]; dialogFlags = new int[J][5]; jobRates = new int[J][4];
		// 内容(パーツ)
		partIndexes = new int[PI];
		questIdByIndex = new int[P]; gridHits = new int[P]; partWeights = new int[P]; comboGrades = new int[P];
		questB = new int[P]; questC = new int[P]; questD = new int[P]; questValues = new int[P][2];
		partNames = new String[P]; partExp = new byte[P]; gridDone = new byte[P];
		comboLevels = new int[2]; stagePartAffinity = new byte[T][P]; pairType = new byte[P][P]; // 組み合わせ(内容の行0はなし)
		// 舞台
		channelStateC = new int[idSize(t, "addTypeEntry", 0)];
		channelStateA = new int[T]; channelStateB = new int[T]; channelStateD = new int[T]; channelStateE = new int[T];
		channelStateF = new int[T]; channelStateH = new int[T]; channelStateI = new int[T];
		entryCondition = new int[T]; extraCosts = new int[T]; stageNames = new String[T]; channelFlagsA = new byte[T];
		// テレビ局
		abilityIndexById = new int[idSize(t, "addAbility", 0)];
		abilityIdByIndex = new int[K]; abilityKind = new int[K]; abilityFlag = new int[K]; abilityCost = new int[K];
		abilityA = new int[K]; abilityB = new int[K]; abilityC = new int[K]; abilityD = new int[K];
		abilityE = new int[K]; abilityF = new int[K]; abilityG = new int[K]; abilityH = new int[K];
		abilityRangeA = new int[K][2]; abilityRangeB = new int[K][2]; stationNames = new String[K]; abilityDesc = new String[K];
		stationPortraits = new int[K]; partnerCounts = new int[K]; baseCosts = new int[K]; costRates = new int[K];
		// オファー
		itemIndexById = new int[idSize(t, "addItem", 0)];
		itemIdByIndex = new int[O]; flagHits = new int[O]; guestIdTable = new int[O];
		itemA = new int[O]; itemB = new int[O]; itemC = new int[O]; itemD = new int[O];
		itemF = new int[O]; itemG = new int[O]; itemH = new int[O]; itemI = new int[O];
		itemValues = new int[O][4]; itemLevels = new int[O][5];
		offerNames = new String[O]; itemDesc = new String[O]; itemIcon = new String[O]; flagDone = new byte[O];
		// テナント(equipFlags は種類=番号で数える)
		cellIndex = new int[NI]; equipFlags = new int[NI]; myPartPlus = new int[NI];
		cellLock = new int[N]; cellType = new int[N]; slotRateA = new int[N]; slotRateB = new int[N];
		slotCounts = new int[N]; slotValues = new int[N]; tenantNames = new String[N]; slotNameB = new String[N];
		// 備品
		buffIndexById = new int[idSize(t, "addBuff", 6)];
		buffKind = new int[B]; buffIdByIndex = new int[B]; buffA = new int[B]; buffB = new int[B];
		buffC = new int[B]; buffD = new int[B]; buffName = new String[B]; buffDesc = new String[B];
		// テナントの絵
		bandGainA = new int[Q]; bandGainB = new int[Q]; bandGainC = new int[Q]; bandGainD = new int[Q]; bandGainE = new int[Q];
		bandGainF = new int[Q]; bandGainG = new int[Q]; bandGainH = new int[Q]; bandGainI = new int[Q];
		// 顔と体のデザイン(顔150、体136)
		effectX = new byte[150]; effectY = new byte[150]; faceUnlocked = new byte[150];
		markX = new byte[136]; markY = new byte[136]; bodyUnlocked = new byte[136];
		flagBits = new byte[150][17];
		// キャラクター(characterBodyIds が -1 なら空き)
		characterCount = C;
		entryNames = new String[C]; characterFaceIds = new int[C]; characterBodyIds = new int[C];
		entryDefense = new int[C]; entrySpeed = new int[C]; entryRange = new int[C]; entryGroup = new int[C];
		entryCost = new int[C]; characterAppearances = new int[C]; characterDebut = new int[C];
		entryKind2 = new int[C]; entryFlags = new int[C]; entrySubKind = new int[C]; characterTraits = new int[C][5];
		// -1 marks every character slot as free; MainForm treats a body id of 0 or more as an
		// occupied slot.
		java.util.Arrays.fill(characterBodyIds, -1);
		// キャラクターランキング
		rankingNames = new String[R]; commandStateA = new int[R]; commandStateB = new int[R];
		rankingFaceIds = new int[R]; rankingBodyIds = new int[R]; rankingPopularity = new int[R][5];
		commandTableA = new int[5][4]; commandTableB = new int[5][4];
		// 地図の点と、そのつながり(1点に最大6本)
		cellTypes = new short[512][8]; cellCounts = new int[512][8];
		nodeScreenX = new int[H]; nodeScreenY = new int[H]; nodeButton = new int[H]; nodeButtonAlt = new int[H];
		// Every seat starts with slotOwner -1.
		slotOwner = new int[H]; java.util.Arrays.fill(slotOwner, -1);
		nodeX = new int[D]; nodeY = new int[D]; entryCell = new int[D]; entryKind = new int[D];
		// entryTarget -1 means no tenant is placed at that spot; MainForm's tenant menu lists such
		// spots as empty.
		entryTarget = new int[D]; java.util.Arrays.fill(entryTarget, -1);
		// 人の絵の切り出し(行450からは敵、470..473は名指し)
		gridData = new short[474][15];
		// 画面の物
		entityUsed = new byte[E]; cellValue = new byte[E]; entityKind = new byte[E]; tileVariant = new byte[E];
		cellKind = new int[E]; cellOwner = new int[E]; entityX = new int[E]; entityY = new int[E];
		cellMarks = new short[E]; entityH = new short[E]; entityC = new short[E]; entityD = new short[E];
		entityE = new short[E]; entityF = new short[E]; entityLeft = new short[E]; entityTop = new short[E];
		entityRight = new short[E]; entityActor = new short[E]; slotPenalty = new short[E];
		bounceX = new short[E]; bounceY = new short[E];
		lockState = new short[E][2]; queueX = new short[E][1]; queueY = new short[E][1]; queueState = new int[E][1];
		// 動く人
		alive = new byte[A]; attackClass = new byte[A]; actorSubFlag = new byte[A]; dropIndex = new byte[A];
		dropAmount = new byte[A]; animIndex = new byte[A]; animFrame = new byte[A]; assistCount = new byte[A];
		actorDirection = new byte[A]; actorSubState = new byte[A]; actorPhase = new byte[A]; actorRole = new byte[A];
		actorEmotion = new byte[A]; actorMood = new byte[A]; actorState = new byte[A]; visiting = new byte[A];
		talkResult = new byte[A]; productKind = new byte[A];
		headingAngles = new short[A]; headingTurns = new short[A]; actorHitCount = new short[A]; actorWaitTime = new short[A];
		actorMoveTimer = new short[A]; actorStepCount = new short[A]; actorSlot = new short[A]; delayTimer = new short[A];
		actorOffsetX = new short[A]; actorOffsetY = new short[A]; actorMoveX = new short[A]; actorMoveY = new short[A];
		posX = new short[A]; posY = new short[A]; moveTicks = new short[A]; frameIds = new short[A];
		targetUnit = new short[A]; unitId = new short[A]; fixedX = new short[A]; fixedY = new short[A];
		idleTime = new int[A]; arrivedFlags = new int[A]; actorTargetX = new int[A]; actorTargetY = new int[A];
		actionType = new int[A]; actionTimer = new int[A]; attackTimer = new int[A]; amount = new int[A];
		currentPoint = new int[A]; maxPoint = new int[A]; homePoint = new int[A]; drawX = new int[A]; drawY = new int[A];
		cooldown = new int[A]; destPoint = new int[A]; orderedPoint = new int[A]; pathIndex = new int[A];
		pathLength = new int[A]; actionCounter = new int[A]; idleTimer = new int[A];
		actorFlags = new byte[A][1]; actorCounters = new short[A][1];
		trailX = new short[A][8]; trailY = new short[A][8]; pathNodes = new int[A][64];
		// 場面ごとの退避(saveSlot/restoreSlot が choiceMode で引く)
		savedMoods = new byte[64]; savedPoses = new byte[64]; savedGrades = new byte[64];
		savedEffects = new byte[64]; savedFocuses = new byte[64];
		// 作品
		activeFlag = new int[W]; itemLevels2 = new int[W]; baseValues = new int[W]; activeTime = new int[W];
		entryActive = new int[W]; entryScores = new int[W]; heroSlots = new int[W]; difficultySlots = new int[W];
		auxValues = new int[W]; outputLevelA = new int[W]; outputStateE = new int[W]; outputStateI = new int[W];
		outputStateJ = new int[W]; outputStateK = new int[W]; outputStateN = new int[W]; outputStateO = new int[W];
		outputStateP = new int[W]; outputStateQ = new int[W]; outputStateR = new int[W]; outputStateT = new int[W];
		outputStateV = new int[W]; outputStateW = new int[W]; outputStateX = new int[W];
		itemNames = new String[W]; heroNames = new String[W]; abilityScores = new byte[W]; outputShortA = new short[W];
		outputParamTable = new int[W][5]; outputParamTableB = new int[W][2]; outputShortTable = new short[W][1];
		counterSlots = new int[W][1]; viewerCounts = new int[W][1]; outputIntTableB = new int[W][2];
		// The speed and stamina arrays are created with length zero.
		baseSpeeds = new int[0]; baseStamina = new int[0]; initialSpeeds = new int[W][0]; initialStamina = new int[W][0];
		// スタジオ
		eventQueue = new int[32]; eventArgs = new int[32]; eventArgs2 = new int[32];
		stock = new int[5]; itemDirty = new int[5]; learnedFlags = new int[5]; rentalFees = new int[5];
		instrumentStateC = new int[5]; instrumentStateG = new int[5]; instrumentStateH = new int[5];
		ledger = new int[7][2][3]; dayLog = new int[20]; envelopeShortA = new short[15]; menuFlags = new int[6];
		// menuKinds and menuArgs hold two more entries than there are works.
		menuKinds = new int[W + 2]; menuArgs = new int[W + 2]; initialUnits = new int[2]; panStateA = new int[3];
		lastValues = new int[1]; logNames = new String[64];
		activeList = new int[H]; java.util.Arrays.fill(activeList, -1);
		// candidateList is as long as the largest of 4*S, R, W and A; with S = 20 and R = 60 that
		// is max(80, 60, 32, 16) = 80.
		candidateList = new int[Math.max(Math.max(4 * S, R), Math.max(W, A))];
		// With S = 30, applicantList gets max(32, 41) = 41 entries.
		applicantList = new int[Math.max(W, S + 11)];
		// 賞
		awardWinners = new int[5]; awardWins = new int[5]; awardFlags = new int[5];
		awardHistoryYears = new int[5][5]; awardHistoryTitles = new String[5][5];
		awardCounts = new int[3]; mixStateB = new int[3];

		// 表を埋める: 表の名前が読み込み関数の名前、列がその引数
		for (Method m : BaseForm.class.getMethods()) {
			ArrayList<String[]> r = t.get(m.getName());
			if (r == null || !Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			for (String[] row : r) {
				// Rows whose column count differs from the method's parameter count are skipped
				// without notice; with overloaded loaders of one name, each overload receives only
				// the rows of its own arity.
				if (row.length != types.length) {
					continue;
				}
				Object[] args = new Object[row.length];
				for (int i = 0; i < row.length; i++) {
					// int parameters are parsed with Integer.valueOf, and a malformed number
					// throws NumberFormatException out of this method; every other parameter type
					// receives the raw string, so loaders are expected to take only int and
					// String.
					args[i] = types[i] == int.class ? Integer.valueOf(row[i]) : row[i];
				}
				try {
					m.invoke(null, args);
				} catch (ReflectiveOperationException ex) {
					// ReflectiveOperationException covers both an exception thrown inside the
					// loader and an access failure; either is rethrown as IOException naming the
					// table and the offending row.
					throw new IOException(m.getName() + " " + String.join("\t", row), ex);
				}
			}
		}
		// ランキングはライバルのキャラクターの後ろから
		rankingStart = rankingCount;
		// ライバル会社
		rows = t.get("rival");
		// Only column 0 of each rival row is used.
		rivalTotal = rows.size();
		rivalNames = new String[rivalTotal];
		for (int i = 0; i < rivalTotal; i++) {
			rivalNames[i] = rows.get(i)[0];
		}
		// 募集の方法: 名前、集まる人数、応募者のレベル
		rows = t.get("recruit");
		recruitMethodNames = new String[rows.size()];
		recruitCounts = new int[rows.size()];
		recruitLevels = new int[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			recruitMethodNames[i] = rows.get(i)[0];
			// Each recruit row needs at least three columns, the second and third parsed as
			// integers.
			recruitCounts[i] = Integer.parseInt(rows.get(i)[1]);
			recruitLevels[i] = Integer.parseInt(rows.get(i)[2]);
		}
	}

	// 番号で引く表の大きさ: 列0の番号の最大+1、最低 least
	private static int idSize(HashMap<String, ArrayList<String[]>> t, String name, int least) {
		for (String[] row : t.get(name)) {
			least = Math.max(least, Integer.parseInt(row[0]) + 1);
		}
		return least;
	}

	// 題名つきの窓(中央寄せ)
	public static void drawTitle(DrawTarget g, int width, int height, int dy, String title) {
		// Forwards all arguments unchanged to BaseForm.drawDialogBox.
		BaseForm.drawDialogBox(g, width, height, dy, title);
	}

	// 枠(左上と右下の座標)
	public static void drawBox(DrawTarget g, int x1, int y1, int x2, int y2) {
		// Forwards the two corners to BaseForm.drawWindowFrame.
		BaseForm.drawWindowFrame(g, x1, y1, x2, y2);
	}
}
