/*
 * Shared static state and scoring rules for a studio simulation. calcStat turns member stats, role
 * bonuses and part upgrades into capped values, and calcQuality averages four of them into a 20–80
 * mark. moveActor steps one actor per call along its waypoint table, steering its heading and
 * picking animation frames, and changes the actor's state when a leg ends. findPath builds node
 * lists from the shared graph arrays. startNextWork and checkEvents update work and event slots
 * and emit localized messages. Every method reads and writes the same static arrays, so those
 * arrays must be allocated and sized consistently before any call.
 */
package app.game;
import ralrarex.android.task.Job;
import ralrarex.android.util.Localizer;

public class BaseForm extends Job {

	static int actionFlag;
	public static int step;
	static int costCount;
	static int castIndex;
	static int eventCount;
	static int showCount;
	static int fameLevel;
	public static int budget;
	static int lockFlag;
	static int activeCount;
	static int extraValue;
	static int difficulty;
	static int opponentIndex;
	static int comboKind;
	static int alertLevel;
	static int horseIndex;
	static int gameMode;
	static int capacity;
	static int idleCounter;
	static int candidateCount;
	static int roundCounter;
	static int choiceMode;
	static int choiceExtra;
	static int resetCounterB;
	static int resetCounterC;
	/**
	 * Indexed by stat kind 0–3; startNextWork names the highest stat kind with it.
	 */
	static String[] elementNames = {localize("ストーリー"), localize("キャラクター"),
			localize("映像"), localize("音楽")};
	/**
	 * Walk cycle; animIndex/4%4 picks frame offsets 0,1,0,2, so each pose lasts four ticks.
	 */
	static int[] walkFrames = {0, 1, 0, 2};
	/**
	 * Slot 0 tracks the best activeTime among active works and slot 1 the best budget, as filled
	 * in by updateBest.
	 */
	static String[] bestTitles = {localize("なし"), localize("なし")};
	static int[] bestScores = new int[2];
	static int[] bestAges = new int[2];
	/**
	 * The length of this array fixes the node count that findPath scans (512).
	 */
	static int[] nodeX2 = new int[512];
	/**
	 * Number of valid entries per node in cellTypes (neighbour ids) and cellCounts (edge costs).
	 */
	static byte[] nodeEdgeCount = new byte[512];
	static short[][] cellTypes;
	static int[][] cellCounts;
	static int[] myPartPlus;
	static int[][] dialogRects;
	static short[][] baseStats;
	static int[][] dLvGroupNo;
	static short[] hp;
	static byte[] lastKind;
	static byte[] roleIndex;
	static byte[][] requirements;
	static int[] channelStateA;
	static String[] channelNamesA;
	static int[] channelStateH;
	static int[] channelStateI;
	static int[] showIds;
	static byte[][] flagBits;
	public static String bestTitle;
	static int[] initialUnits;
	static int[] activeIds;
	static int[] activeFlag;
	static String[] itemNames;
	static int[] baseValues;
	static int[] activeTime;
	static int[] comboLevels;
	static int[] baseStats2;
	static short[] headingAngles;
	static short[] moveTicks;
	static int[] idleTime;
	static int[] arrivedFlags;
	static short[] delayTimer;
	public static short[] frameIds;
	static byte[] animIndex;
	static byte[] loopByteF;
	static short[] posX;
	static short[] posY;
	static byte[] actorState;
	static byte[] actorSubState;
	public static short[] loopShortL;
	static short[] actorSlot;
	static byte[][] actorFlags;
	static byte[] actorRole;
	static int[] currentPoint;
	static int[] loopIntJ;
	static int[] loopIntL;
	static int[][] loopIntTable;
	static int[] loopIntM;
	static int[] drawX;
	static int[] drawY;
	static int[] homePoint;
	static short[] cellMarks;
	static byte[] entityKind;
	static int[] candidateList;
	static byte[] savedMoods;
	static byte[] savedPoses;
	static byte[] savedGrades;
	static byte[] savedEffects;
	static byte[] savedFocuses;
	/**
	 * Read by moveActor with indexes 0–239, where each entry spans 1.5 degrees of heading.
	 */
	static final int[] cosTable;
	static final int[] sinTable;

	/**
	 * The four stats each add 25% after separate integer division, so a stat of 3 adds 0. Example:
	 * all four at 40 gives hyoka 40, which falls in the 30–60 band: 10*15/30+20 = 25 plus
	 * fameLevel. Above 150 the mark is 50 + 5*fameLevel. The result is always clamped to 20..80.
	 */
	public static int calcQuality() {
		int nowYear = fameLevel / 1;
		int hyoka =
				calcStat(castIndex, 0) * 25 / 100 + calcStat(castIndex, 1) * 25
						/ 100 + calcStat(castIndex, 2) * 25 / 100
						+ calcStat(castIndex, 3) * 25 / 100;
		int rate = 1;
		// A zero or negative hyoka is treated as rate 1.
		if (hyoka > 0)
			rate = hyoka;
		int mark = 0;
		if (rate < 15) {
			mark = rate + nowYear;
		} else if (rate < 30) {
			rate -= 15;
			mark = rate * 10 / 15 + 10 + nowYear;
		} else if (rate < 60) {
			rate -= 30;
			mark = rate * 15 / 30 + 20 + nowYear;
		} else if (rate < 100) {
			rate -= 60;
			mark = rate * 10 / 40 + 35 + nowYear * 1;
		} else if (rate < 150) {
			rate -= 100;
			mark = rate * 10 / 50 + 45 + nowYear * 2;
		} else {

			mark = 50 + nowYear * 5;
		}
		int result = 80;
		if (mark < 80)
			result = mark;
		return result > 20 ? result : 20;
	}


	public static int calcLevel(int member) {

		// Capped at 5 with no lower bound; moveActor turns it into a return delay.
		int level = baseStats[member][4] + myPartPlus[12];
		return (level < 5) ? level : 5;

	}

	// 実値を計算する
	public static int calcStat(int member, int kind) {

		int num = 1;
		int[] wmem = new int[4];
		int[] plus = new int[4];

		int myVal = 0;
		// Kinds 0–3 are scaled and boosted; any other kind returns the raw base value, clamped
		// only to 1..999.
		if (kind < 4) {
			myVal = baseStats[member][kind] * dialogRects[roleIndex[member]][kind] / 100;


			// The role bonus applies only while the current role equals lastKind. Role 5 places
			// 30% of stat 3 into slot 2, role 6 boosts slots 0 and 1, and role 7 adds 10% to all
			// four.
			if (roleIndex[member] == lastKind[member]) {
				if (roleIndex[member] == 1)
					wmem[0] = baseStats[member][0] * 20 / 100;
				if (roleIndex[member] == 2)
					wmem[1] = baseStats[member][1] * 20 / 100;
				if (roleIndex[member] == 3)
					wmem[2] = baseStats[member][2] * 20 / 100;
				if (roleIndex[member] == 4)
					wmem[3] = baseStats[member][3] * 20 / 100;

				if (roleIndex[member] == 5)
					wmem[2] = baseStats[member][3] * 30 / 100;

				if (roleIndex[member] == 6) {
					wmem[0] = baseStats[member][0] * 20 / 100;
					wmem[1] = baseStats[member][1] * 20 / 100;
				}
				if (roleIndex[member] == 7) {
					wmem[0] = baseStats[member][0] * 10 / 100;
					wmem[1] = baseStats[member][1] * 10 / 100;
					wmem[2] = baseStats[member][2] * 10 / 100;
					wmem[3] = baseStats[member][3] * 10 / 100;
				}
			}

			// Example for kind 0, role 1, base 50, rate 100, bonus 10: 50+10+dLv, then plus
			// myPartPlus[0]*10, then plus the same bonus 10 again.
			myVal += wmem[kind] + dLvGroupNo[member][kind];
			plus[0] += myPartPlus[0] * 10;
			plus[1] += myPartPlus[1] * 10;
			plus[2] += myPartPlus[2] * 10;
			plus[3] += myPartPlus[3] * 10;
			myVal += plus[kind];
			myVal += wmem[kind];
		} else {
			myVal = baseStats[member][kind];
		}
		// Zero or negative totals become 1 and large ones are capped at 999.
		if (myVal > 0)
			num = myVal;
		return num >= 999 ? 999 : num;
	}


	public static void checkEvents() {
		// nowTime[j] ends up as the largest positive requirement in column j across all active
		// works.
		int[] nowTime = new int[costCount];

		for (int i = 0; i < activeCount; i++) {
			for (int j = 0; j < costCount; j++) {
				if (requirements[activeIds[i]][j] > 0) {
					if (nowTime[j] < requirements[activeIds[i]][j]) {
						nowTime[j] = requirements[activeIds[i]][j];
					}
				}
			}
		}

		int i = 0;
		while (i < eventCount) {
			int chk = 1;
			if (channelStateH[i] != 0 || channelStateI[i] != 0) {
				if (nowTime[channelStateH[i]] < channelStateI[i]) {
					chk = 0;
				}
			}
			if (channelStateA[i] <= 1 && chk > 0) {
				channelStateA[i] = 2;
				addEffect(formatLabel("舞台『<0>』増加", channelNamesA[i]));
				// Only the first qualifying event is raised per call; it is then marked 2 so it is
				// not raised again.
				break;
			}
			i++;
		}

	}

	// Walks an actor toward its next waypoint, then updates its heading and animation frame
	private static void moveActor(int member) {

		int tMove = 0;

		step = 20;
		// && binds tighter than ||, so this is point 200, or point 100 with loopIntJ at 200.
		if (currentPoint[member] == 200 || currentPoint[member] == 100 && loopIntJ[member] == 200) {

			cellMarks[initialUnits[0]] = 28;
		}

		int sX = drawX[member] - posX[member];
		int sY = drawY[member] - posY[member];
		int target = (int) (sqrtLong(sX * sX + sY * sY));

		// Within 100 units on the final leg, the actor is flagged as arrived once if the last
		// waypoint is its home and home is below capacity.
		if (target <= 100 && loopIntL[member] + 1 == loopIntM[member]) {
			if (loopIntTable[member][loopIntM[member] - 1] == homePoint[member]
					&& homePoint[member] < capacity && arrivedFlags[member] == 0) {
				arrivedFlags[member] = 1;
			}
		}
		// On the final leg with loopByteF set, the actor stops early within 180 units and goes to
		// state 12 without snapping.
		if (target <= 180 && loopByteF[member] == 1 && loopIntL[member] + 1 == loopIntM[member]) {
			actorState[member] = 12;
			idleTime[member] = 0;
			currentPoint[member] = loopIntTable[member][loopIntL[member]];
		} else if (target <= 10) {

			posX[member] = (short) drawX[member];
			posY[member] = (short) drawY[member];

			currentPoint[member] = loopIntTable[member][loopIntL[member]];

			loopIntL[member]++;

			if (currentPoint[member] == 101 && loopIntJ[member] == homePoint[member]
					&& actorRole[member] != 2 && randomInt(100) <= 60) {
				actionFlag = 1;
				initEntry(28, 30, actorSlot[member]);
			}

			if (currentPoint[member] == 101 && loopIntJ[member] == 200 && randomInt(100) <= 60) {
				if (actorFlags[member][0] == 1) {
					actionFlag = 1;
					initEntry(33, 30, actorSlot[member]);
				} else {
					actionFlag = 1;
					initEntry(29, 30, actorSlot[member]);
				}
			}

			// Past the last leg the reached point decides the new state: home leads to a
			// role-based state, 200 clears the entity and sets a return delay, and 40 leads to
			// state 10. Any other point sets state 7 after a short delay.
			if (loopIntL[member] >= loopIntM[member]) {
				if (currentPoint[member] == homePoint[member]) {
					if (actorRole[member] == 0 && randomInt(100) <= 22) {
						if (alertLevel > 0) {
							if (randomInt(10) <= 7) {

								initEntry(31, 40, actorSlot[member]);
							} else {

								initEntry(9, 40, actorSlot[member]);
							}
						} else {
							initEntry(9, 40, actorSlot[member]);
						}
					}

					if (actorRole[member] == 1) {

						initEntry(9, 40, actorSlot[member]);
						actorState[member] = 8;
					} else if (actorRole[member] == 2) {

						actorState[member] = 8;

					} else {
						actorState[member] = 11;
						idleTime[member] = 0;
					}
				} else if (currentPoint[member] == 200) {
					hp[loopShortL[member]] = (short) capScore(loopShortL[member]);
					entityKind[actorSlot[member]] = 0;

					if (actorFlags[member][0] == 1) {
						actorFlags[member][0] = 0;
						delayTimer[member] = 300;
					} else {
						// Level 5 gives 10 ticks and level 0 gives 260 ticks.
						delayTimer[member] = (short) ((5 - calcLevel(loopShortL[member])) * 50 + 10);
						if (delayTimer[member] < 0)
							delayTimer[member] = 0;

					}
					actorState[member] = 0;
					actorSubState[member] = 0;
				} else if (currentPoint[member] == 40) {

					actorState[member] = 10;
					idleTime[member] = 0;
				} else {
					hp[loopShortL[member]] = (short) capScore(loopShortL[member]);
					delayTimer[member] = 10;
					actorState[member] = 7;

				}
			} else {
				// Otherwise the sprite is prepared for the next waypoint.
				setSprite(loopIntTable[member][loopIntL[member]], member, 1);

			}


		}


		if (posX[member] == drawX[member] && posY[member] == drawY[member])
			tMove = 0;
		else {
			tMove = 1;
			int pRad =
					calcAngle(posX[member], posY[member], drawX[member], drawY[member]);
			moveTicks[member]++;
			// On the first moving tick the heading jumps straight to the target angle, so there is
			// no initial turn.
			if (moveTicks[member] == 1)
				headingAngles[member] = (short) pRad;
			int mStart = (headingAngles[member] + 360) % 360;
			int mEnd = (pRad + 360) % 360;
			int mAng = 0;
			// When mStart is below mEnd it is raised by 360, so the next test also runs and sets
			// mAng to the counter-direction gap. Example: heading 10 and target 50 gives mAng 40,
			// so the heading becomes 50. Heading 50 and target 10 gives mAng 320, so it turns by
			// (360-320)/3 = 13 to 37.
			if (mStart < mEnd) {
				mStart += 360;
				mAng = mStart - mEnd;
			}
			if (mStart > mEnd)
				mAng = 360 - mStart + mEnd;
			int mDash = 0;
			int mSpeed = headingAngles[member];
			// Turns toward larger angles are taken in full and turns toward smaller angles at a
			// third of the gap, both capped at 65 degrees per tick.
			if (mAng < 180) {
				mDash = mAng / 1;
				if (mDash >= 65)
					mDash = 65;
				mSpeed += mDash;
			} else {
				mDash = (360 - mAng) / 3;
				if (mDash >= 65)
					mDash = 65;
				mSpeed -= mDash;
			}
			// The heading is wrapped into -90..269 so that the table index and facing math below
			// stay non-negative.
			if (mSpeed < -90)
				mSpeed += 360;
			else if (mSpeed >= 270)
				mSpeed -= 360;


			headingAngles[member] = (short) mSpeed;
			headingAngles[member] %= 360;

			// The heading is shifted by 90 and converted to the 240-entry table index. The table
			// value times 7/100 is this tick's step.
			int cX =
					cosTable[((headingAngles[member] + 90 + 360) * 2 / 3) % ((360 * 2) / 3)] * 7
							/ 100;
			int cY =
					sinTable[((headingAngles[member] + 90 + 360) * 2 / 3) % ((360 * 2) / 3)] * 7
							/ 100;
			posX[member] += cX;
			posY[member] += cY;

		}

		if (tMove == 1) {
			animIndex[member]++;
			if (animIndex[member] >= 48)
				animIndex[member] = 0;
			// (360-heading+90)%360/90 selects one of four facings (0–3), each owning three frames.
			// animIndex wraps at 48.
			frameIds[member] =
					(short) (walkFrames[animIndex[member] / 4 % 4] + 0 + ((360
							- headingAngles[member] + 90) % 360 / 90 * 3));
		} else {
			frameIds[member] = (short) (((360 - headingAngles[member] + 90) % 360 / 90 * 3));
		}


	}

	public static int packPair(int a, int b) {
		// Returns the low 16 bits of b ORed with a, with a used exactly as passed.
		return (int) ((short) b & 0xffff | (a));
	}

	public static void updateBest() {
		for (int i = 0; i < activeFlag.length; i++) {
			if (activeFlag[i] > 0) {
				// Only a strictly greater value replaces the record, so ties keep the earlier
				// title. The age restarts at 0 whenever a record changes.
				if (bestScores[0] < activeTime[i]) {
					bestTitles[0] = itemNames[i];
					bestScores[0] = activeTime[i];
					bestAges[0] = 0;
				}
			}
		}
		if (lockFlag == 0 && bestScores[1] < budget) {
			bestTitles[1] = bestTitle;
			bestScores[1] = budget;
			bestAges[1] = 0;
		}
	}

	private static void setFlagBit(int n, int f) {
		// Bit f is stored in byte f/8 at position f%8; for example, f=10 sets bit 2 of byte 1.
		flagBits[n][f / 8] |= 1 << f % 8;
	}

	public static int getRankBonusHigh() {
		int ran = 0;
		if (gameMode == 0) {
		}
		// Mode 1 gives 3, mode 2 gives 4, and any other mode gives 0.
		if (gameMode == 1) {
			ran = 3;
		}
		if (gameMode == 2) {
			ran = 4;
		}
		return ran;
	}

	// Dijkstra search from the goal; returns the nodes after pStart up to pGoal, or null
	private static int[] findPath(int pStart, int pGoal) {
		// Costs grow outward from pGoal, and nod2 stores each node's next step toward the goal, so
		// following nod2 from pStart walks the route. Each round scans all 512 nodes to pick the
		// cheapest unfinished one.
		int[] cost = new int[nodeX2.length];
		int[] done = new int[nodeX2.length];
		int[] nod2 = new int[nodeX2.length];
		int[] res2 = new int[nodeX2.length];


		if (nodeEdgeCount[pStart] == 0 || pStart == pGoal)
			return null;

		for (int i = 0; i < nodeX2.length; i++) {

			done[i] = 0;
			cost[i] = 100000000;
		}
		cost[pGoal] = 0;
		int node = pStart;

		int sFlag = 0;
		while (true) {

			int temporaryMax = 100000000;
			for (int j = 0; j < nodeX2.length; j++) {
				if (done[j] == 0 && temporaryMax > cost[j]) {
					temporaryMax = cost[j];
					node = j;
				}
			}


			if (temporaryMax == 100000000) {
				break;
			}
			done[node] = 1;

			for (int j = 0; j < nodeEdgeCount[node]; j++) {
				// Neighbours numbered above 200 are never entered unless they are the goal.
				if (cellTypes[node][j] == pGoal
						|| cellTypes[node][j] <= 200) {

					if (cost[cellTypes[node][j]] > cost[node] + cellCounts[node][j]) {

						cost[cellTypes[node][j]] = cost[node] + cellCounts[node][j];


						nod2[cellTypes[node][j]] = node;

						if (cellTypes[node][j] == pStart) {
							sFlag = 1;
						}

					}
				}
			}

		}


		// Example: edges S–A cost 5 and A–G cost 3 give cost A=3 with nod2[A]=G, and S=8 with
		// nod2[S]=A. The result is [A, G]: pStart is excluded and pGoal is last.
		if (sFlag == 1) {
			int k = 0;
			int ed = 0;


			while (ed == 0) {
				k++;
				res2[k - 1] = nod2[pStart];
				pStart = nod2[pStart];
				if (pStart == pGoal) {
					ed = 1;
				}
			}
			int[] nodeList = new int[k];
			for (int i3 = 0; i3 < k; i3++) {
				nodeList[i3] = res2[i3];
			}

			return nodeList;
		}
		// Null when pStart was never reached.
		return null;
	}

	/**
	 * Mode 1 gives 2, mode 2 gives 3, and any other mode gives 0.
	 */
	public static int getRankBonusLow() {
		int ran = 0;
		if (gameMode == 0) {
		}
		if (gameMode == 1) {
			ran = 2;
		}
		if (gameMode == 2) {
			ran = 3;
		}
		return ran;
	}

	public static void saveSlot() {
		// The values are stored as bytes, so anything outside -128..127 wraps. choiceMode selects
		// the slot and must index all five arrays.
		savedEffects[choiceMode] = (byte) resetCounterB;
		savedFocuses[choiceMode] = (byte) resetCounterC;
		savedMoods[choiceMode] = (byte) roundCounter;
		savedPoses[choiceMode] = (byte) idleCounter;
		savedGrades[choiceMode] = (byte) choiceExtra;

	}

	public static void restoreSlot() {
		// This reads the same choiceMode slot that saveSlot filled, so the slot must have been
		// saved first.
		resetCounterB = savedEffects[choiceMode];

		resetCounterC = savedFocuses[choiceMode];

		roundCounter = savedMoods[choiceMode];

		idleCounter = savedPoses[choiceMode];

		choiceExtra = savedGrades[choiceMode];
	}

	public static void resetCounters() {
		handleTrigger(2, 0);

	}

	public static int startNextWork() {
		opponentIndex = -1;
		for (int i = 0; i < activeFlag.length; i++) {
			if (activeFlag[i] == 0) {
				opponentIndex = i;
				break;
			}
		}
		// With no free slot, the slots are insertion-sorted by baseValues ascending and the lowest
		// is reused. The sort is stable, so ties favour the lower index.
		if (opponentIndex == -1) {
			candidateCount = 0;
			for (int i = 0; i < activeFlag.length; i++) {
				candidateList[candidateCount++] = i;
			}

			for (int i = 0; i < candidateCount; i++) {
				int swap = i;
				while (swap > 0
						&& baseValues[candidateList[swap]] < baseValues[candidateList[swap - 1]]) {
					int temp = candidateList[swap - 1];
					candidateList[swap - 1] = candidateList[swap];
					candidateList[swap] = temp;
					swap--;
				}
			}
			opponentIndex = candidateList[0];
			activeFlag[opponentIndex] = 0;
		}
		// This is false only when activeFlag is empty, in which case -1 is returned and nothing
		// else happens.
		if (opponentIndex >= 0) {
			difficulty++;
			activeFlag[opponentIndex] = 1;
			itemNames[opponentIndex] = formatWithUnit("アニメ作品<0>", difficulty);
			if (horseIndex == -1) {
				// There is no break, so horseIndex becomes the last show with a non-negative id.
				for (int i = 0; i < showCount; i++) {
					if (showIds[i] >= 0) {
						horseIndex = i;
					}
				}
			}
			choiceMode = 20;
			resetState(20);
			roundCounter = 1;
			String text =
					difficulty == 1 ? Localizer
							.convertForDisplay("ついにスタジオのデビュー作品が完成しました!!")
									+ Localizer.convertForDisplay("アニメのタイトルを決めましょう。")
							: formatWithUnit("<0>作品目のアニメが完成しました!!", difficulty);
			int bestStatType = 0;
			// A strict comparison keeps the first stat kind when several share the highest value.
			for (int i = 0; i < 4; i++)
				if (baseStats2[i] > baseStats2[bestStatType])
					bestStatType = i;
			text += Localizer.convertForDisplay("/今回は");
			// Thresholds 30, 60 and 100 choose among four comments on the highest stat.
			if (baseStats2[bestStatType] <= 30)
				text +=
						formatLabel("<0>が高いものの、全体は低調です…",
								elementNames[bestStatType]);
			else if (baseStats2[bestStatType] <= 60)
				text += formatLabel("<0>が高くて良い傾向です。", elementNames[bestStatType]);
			else if (baseStats2[bestStatType] <= 100)
				text +=
						formatLabel("<0>が高く期待が持てるんじゃないでしょうか。",
								elementNames[bestStatType]);
			else
				text += formatLabel("<0>が高く、高得点が期待できます!!", elementNames[bestStatType]);
			// Affinity results 2, 4 and 5 append a remark; 3 and any other value add nothing.
			switch (getAffinity(comboKind, comboLevels[0], comboLevels[1], 0)) {
				case 2:
					text += Localizer.convertForDisplay("/組み合わせの良さは売上にも大きくプラスしそうですよ!!");
					break;
				case 3:
					break;
				case 4:
					text += Localizer.convertForDisplay("/組み合わせの悪さは売上げに影響が出てしまうかもしれません…");
					break;
				case 5:
					text += Localizer.convertForDisplay("/組み合わせの絶妙さはどこまで受け入れられるか不安ですね…");
					break;
			}
			showText(text, choiceMode);
		}
		return opponentIndex;
	}


}
