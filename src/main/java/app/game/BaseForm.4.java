/*
 * Records a finished product into a numbered slot and scores it, keeping all state in static
 * arrays that callers must allocate before use; only nodeX2 and nodeY2 are allocated here.
 * computeResults copies the current stats and selections into the slot's tables and derives an
 * ability score from weighted stats. It then builds a popularity value in outputStateK through
 * additive stages followed by percentage multipliers, and finally turns the ability score into the
 * outputStateO, outputStateQ and outputStateP values. step is set to 9000, 9010, 9020, 9030 and
 * 9040 as each stage of computeResults begins, so its value shows which stage was last reached.
 */
package app.game;

import ralrarex.android.task.Job;

public class BaseForm extends Job {
	static int		currentSlot;
	/**
	 * Stage marker written by computeResults and readable from outside the class.
	 */
	public static int	step;
	/**
	 * Source coordinates that setSprite copies into posX/posY and drawX/drawY, so srcIndex must
	 * stay below 512.
	 */
	static int	nodeX2[]	= new int[512];
	static int	nodeY2[]	= new int[512];
	static int	comboLevels[];
	static int	baseSpeeds[];
	static int	baseStamina[];
	static int baseStats2[];
	static String		partnerNames[];
	static int	partnerCounts[];
	static int	partnerLevels[];
	static int	abilityRangeA[][];
	static int	abilityRangeB[][];
	static int	channelStateD[];
	static int	entryCondition[];
	static String[]			entryNames;
	static int[] cellXs;
	static int[] cellYs;
	static int[]			entrySpeed;
	static int[]			entryRange;
	static int[]			entryGroup;
	static int[]			entryCooldown;
	static int[]			entryLevel;
	static byte[][]			flagBits;
	static int[]			horseWeight;
	static byte[]			horseCondition;
	static int[]		dayLog;
	/**
	 * Holds the highest value seen so far for each of the five stats, raised by computeResults and
	 * never lowered there.
	 */
	static int[]	instrumentStateC;

	public static int baseValue;
	
	static int difficulty;
	
	static int[]	initialSpeeds[];
	static int[]	initialStamina[];

	static short[]	posX;
	static short[]	posY;
	static int[]	drawX;
	static int[]	drawY;
	
	static String[]	horseNameSlots;
	static int[][]	outputParamTable;

	static int[]		outputStateE;
	static int[]		heroSlots;
	static int[][]		outputParamTableB;
	static int[]		baseValues;
	static int			horseIndex;
	static int[]		difficultySlots;
	static int[]		outputStateI;
	static int[]		outputStateJ;
	static int[]		outputStateK;
	static int			levelIndex;
	
	static int[]		activeTime;
	static int[]		auxValues;
	static int[]		counterSlots[];

	static short[]		outputShortA;
	static short[][]	outputShortTable;

	static int	extraPoints;
	static byte	abilityScores[];

	static int[]		outputStateV;
	static int[]		outputStateW;
	static int[]		outputStateX;
	static int[]		outputStateN;
	static int[]		outputStateO;
	static int[]		outputStateP;
	static int[]		outputStateQ;
	static int[]		outputStateR;
	static int[]		outputStateT;

	static int			weatherPenaltyLevel;
	static int			trackPenaltyLevel;
	static int			opponentIndex;
	static int			comboKind;

	static int			trainerLevel;
	static int[][]		outputIntTableB;

	static int softwareSkillA;
	static int softwareSkillB;

	
	// 結果の設定
	public static void computeResults(int slot) {
		int hyoka;
		String s;

		step = 9000;
		for (int i = 0; i < 5; i++) {
			// Keeps the running maximum per stat while also storing this product's raw stats in
			// the slot.
			if (instrumentStateC[i] < baseStats2[i]) {
				instrumentStateC[i] = baseStats2[i];
			}
			outputParamTable[slot][i] = baseStats2[i];
		}
		outputStateE[slot] = comboKind;
		outputParamTableB[slot][0] = comboLevels[0];
		outputParamTableB[slot][1] = comboLevels[1];
		baseValues[slot] = baseValue;
		difficultySlots[slot] = difficulty;
        horseNameSlots[slot] = entryNames[horseIndex];
		outputStateI[slot] = cellXs[horseIndex];
		outputStateJ[slot] = cellYs[horseIndex];
		outputStateV[slot] = trainerLevel;
		heroSlots[slot] = entryGroup[horseIndex];
		currentSlot = slot;

		// Increments the selected entry's cooldown counter, stores the current base value as its
		// level, and counts one more use of comboKind.
		entryCooldown[horseIndex]++;
        entryLevel[horseIndex] = baseValue;
		entryCondition[comboKind]++;

		// 評価値の算出
		step = 9010;
		int n;
		// Each pass overwrites abilityScores[slot] at the end of the loop, so the stored score
		// comes from the i == 3 formula and the earlier passes only consume random draws.
		for (int i = 0; i < 4; i++) {
			if (i == 0) {
				n = 0;
				n += baseStats2[0] * 300 / 100;
				n += baseStats2[1] * 200 / 100;
				n += baseStats2[2] * 100 / 100;
				n += baseStats2[3] * 100 / 100;
				n = (n * (90 + randomInt(21))) / 100;
			}
			else if (i == 1) {
				n = 0;
				n += baseStats2[0] * 200 / 100;
				n += baseStats2[1] * 300 / 100;
				n += baseStats2[2] * 100 / 100;
				n += baseStats2[3] * 100 / 100;
				if (randomInt(10) <= 6) {
					n = (n * 112) / 100;
				}
			}
			else if (i == 2) {
				n = 0
				+baseStats2[0] * 100 / 100
				+baseStats2[1] * 100 / 100
				+baseStats2[2] * 250 / 100
				+baseStats2[3] * 250 / 100
				;
			}
			else if (i == 3) {
				n = 0;
				n += baseStats2[0] * 200 / 100;
				n += baseStats2[1] * 170 / 100;
				n += baseStats2[2] * 160 / 100;
				if (randomInt(10) <= 1) {
					n += baseStats2[3] * 170 / 100;
				}
				else {
					n += baseStats2[3] * 250 / 100;
				}
				if (randomInt(10) <= 1) {
					n = (n * 130) / 100;
				}
				else {
					n = (n * 90) / 100;
				}
			}
			else {
				n = 0;
			}

			if (difficulty == 2) {
				n = (n * 110) / 100;
			}
			
	        // Difficulty adds 3 points per level, capped at 30 from level 10 upward.
	        if (difficulty < 10) n += difficulty * 3;
	        else n += (30) ;

	        hyoka = n;
			s = "THyoka:" + hyoka;
		    // Piecewise mapping of the weighted total onto a score band, in which each band starts
		    // at a base and adds a fraction of the overshoot; for hyoka 520 the result is 65 +
		    // (520 - 500) * 5 / 80 = 66.
		    if (hyoka <= 40) {
		    	n = 25 + randomInt(5);
		    } else if (hyoka <= 100) {
		    	 hyoka -= 40;
		        n = 30 + hyoka * 5 / 60;
		    } else if (hyoka <= 250) {
		    	 hyoka -= 100;
		        n = 35 + hyoka * 5 / 150;
		    } else if (hyoka <= 300) {
		    	 hyoka -= 250;
		    	n = 40 + hyoka * 5 / 50;
		    } else if (hyoka <= 350) {
		    	 hyoka -= 300;
		    	n = 45 + hyoka * 5 / 50;
		    } 
		    else if (hyoka <= 400) {
		    	 hyoka -= 350;
		    	n = 50 + hyoka * 5 / 50;
		    } else if (hyoka <= 450) {
		    	 hyoka -= 400;
		    	n = 55 + hyoka * 5 / 50;
		    } else if (hyoka <= 500) {
		    	 hyoka -= 450;
		    	n = 60 + hyoka * 5 / 50;
		    } 
		    else if (hyoka <= 580) {
		    	 hyoka -= 500;
		    	n = 65 + hyoka * 5 / 80;
		    } else if (hyoka <= 650) {
		    	 hyoka -= 580;
		    	n = 70 + hyoka * 5 / 70;
		    } else if (hyoka <= 930) {
		    	 hyoka -= 650;
		    	n = 75 + hyoka * 5 / 280;
		    } else if (hyoka <= 1100) {
		    	 hyoka -= 930;
		    	n = 80 + hyoka * 5 / 170;
		    } 
		    else if (hyoka <= 1200) {
		    	 hyoka -= 1100;
		    	n = 85 + hyoka * 5 / 100;
		    } else if (hyoka <= 1300) {
		    	 hyoka -= 1200;
		    	n = 90 + hyoka * 4 / 100;
		    } 
		    else if (hyoka <= 1350) {
		    	n = 94 + randomInt(2);
		    } 
		    else if (hyoka <= 1400) {
		    	n = 95 + randomInt(3);
		    } 
		    else if (hyoka <= 1500) {
		    	n = 96 + randomInt(4);
		    } 
		    else {
		    	n = 97 +  randomInt(4);
		    }
		    // The byte cast keeps only the low 8 bits, and every branch above yields at most 100.
		    abilityScores[slot] = (byte) n;
		}

		activeTime[slot] = 1;
		auxValues[slot] = 0;
		outputStateO[slot] = 60;
		outputStateQ[slot] = 30; // 販売促進ﾎﾞｰﾅｽ
		outputStateR[slot] = 0;
		outputStateT[slot] = 0;

		outputShortA[slot] = 0;
		// Uses the row length of outputShortTable to clear counterSlots as well, so the
		// counterSlots row must be at least as long.
		for (int i = 0; i < outputShortTable[slot].length; i++) {
			outputShortTable[slot][i] = 0;
			counterSlots[slot][i] = 0;
		}

			outputStateW[slot] = 0;

		outputStateX[slot] = levelIndex;
		outputStateN[slot] = 0;

		// 8 回目で仲の良さが上がる（上限 4）
		partnerCounts[outputStateX[slot]]++;
		if (partnerCounts[outputStateX[slot]] == 8) {
			partnerLevels[outputStateX[slot]]++;
			if (partnerLevels[outputStateX[slot]] > 4) {
				partnerLevels[outputStateX[slot]] = 4;
			}
			showMessage(formatText("<0>と仲の良さｱｯﾌﾟ", partnerNames[outputStateX[slot]]));
		}
		extraPoints += randomInt(2);

		step = 9020;

		// Snapshots the current speed and stamina arrays into the slot, and both slot rows must be
		// as long as baseSpeeds.
		for (int i = 0; i < baseSpeeds.length; i++) {
			initialSpeeds[slot][i] = baseSpeeds[i];
			initialStamina[slot][i] = baseStamina[i];
		}

		// Uses row 0's length as the width for every slot row.
		for (int i = 0; i < outputIntTableB[0].length; i++) {
			outputIntTableB[slot][i] = 0;
		}
        dayLog[19] = baseValue;

		// バグパラメータ設定

		step = 9030;
		int rnd2 = randomInt(100);

		// -1 means no value is reserved. A value of 0 or 1 is drawn only when the slot's fifth
		// stat is above 3 and difficulty is above 1, and higher values of that stat widen both
		// random ranges; for a stat of 10 or less, rnd2 0 to 2 gives 1 and 3 to 12 gives 0.
		outputIntTableB[slot][1] = -1;
		if (outputParamTable[slot][4] > 3) {
			if (difficulty > 1) {
				if (outputParamTable[slot][4] <= 10) {
					if (rnd2 <= 2) {
						outputIntTableB[slot][1] = 1;
					} else if (rnd2 <= 12) {
						outputIntTableB[slot][1] = 0;
					}
				}
				else if (outputParamTable[slot][4] <= 20) {
					if (rnd2 <= 7) {
						outputIntTableB[slot][1] = 1;
					} else if (rnd2 <= 22) {
						outputIntTableB[slot][1] = 0;
					}
				}
				else {
					if (rnd2 <= 40 ) {
						outputIntTableB[slot][1] = 1;
					} else if (rnd2 <= 60) {
						outputIntTableB[slot][1] = 0;
					}
				}
			}
		}
		if (outputIntTableB[slot][1] >= 0) {
			s = "バグ回収予約 " + outputIntTableB[slot][1];
		}

		step = 9040;

		outputStateK[slot] = 0;
		//　人気調整：基礎調整
		int n2 = 0;
		// Base stage, which adds the channel score for comboKind and, for each nonzero combo
		// entry, its weight and condition.
		n2 += channelStateD[comboKind] * 10 * 50 / 50;
		if (comboLevels[0] > 0) {
			n2 += horseWeight[comboLevels[0]] * 10 * 25 / 50;
			n2 += (int) horseCondition[comboLevels[0]] * 8 / 50;
		}
		if (comboLevels[1] > 0) {
			n2 += horseWeight[comboLevels[1]] * 10 * 25 / 50;
			n2 += (int) horseCondition[comboLevels[1]] * 8 / 50;
		}
		outputStateK[slot] += n2;
		s = "TKiso:" + n2 + "/160";

		//　人気調整：会社調整
		n2 = 0;
		n2 += extraPoints;
		outputStateK[slot] += n2;
		s = "TKaisha:" + n2;

		//　人気調整：ソフトウェア調整（加算はしない）
		n2 = 0;
		// This result is not added to outputStateK, as the comment above states.
		n2 += softwareSkillB * 50 / 100;
		n2 += softwareSkillA * 50 / 100;
		
		s = "TGameSoft:" + n2 + "/100";

		//　人気調整：パラメータ調整
		n2 = 0;
		// Each stat contributes on a curve that flattens as it grows; for example, a first stat of
		// 150 adds 45 + 50 / 4 = 57 and one of 300 adds 70 + 100 / 15 = 76.
		if (baseStats2[0] < 100) {
			n2 += baseStats2[0] * 45 / 100;
		}
		else if (baseStats2[0] < 200) {
			n2 += 45 + (baseStats2[0] - 100) / 4;
		}
		else if (baseStats2[0] < 500) {
			n2 += 70 + (baseStats2[0] - 200) / 15;
		}
		else {
			n2 += 90 + (baseStats2[0] - 500) / 50;
		}
		if (baseStats2[1] < 100) {
			n2 += baseStats2[1] * 45 / 100;
		}
		else if (baseStats2[1] < 200) {
			n2 += 45 + (baseStats2[1] - 100) / 4;
		}
		else if (baseStats2[1] < 500) {
			n2 += 70 + (baseStats2[1] - 200) / 15;
		}
		else {
			n2 += 90 + (baseStats2[1] - 500) / 50;
		}
		if (baseStats2[2] < 100) {
			n2 += baseStats2[2] * 25 / 100;
		}
		else if (baseStats2[2] < 200) {
			n2 += 25 + (baseStats2[2] - 100) / 10;
		}
		else if (baseStats2[2] < 500) {
			n2 += 35 + (baseStats2[2] - 200) / 30;
		}
		else {
			n2 += 45 + (baseStats2[2] - 500) / 100;
		}
		if (baseStats2[3] < 100) {
			n2 += baseStats2[3] * 25 / 100;
		}
		else if (baseStats2[3] < 200) {
			n2 += 25 + (baseStats2[3] - 100) / 10;
		}
		else if (baseStats2[3] < 500) {
			n2 += 35 + (baseStats2[3] - 200) / 30;
		}
		else {
			n2 += 45 + (baseStats2[3] - 500) / 100;
		}
		outputStateK[slot] += n2;
		s = "TGPara:" + n2 + "/300";
		// These multipliers apply to the total accumulated so far. The first two stack for a first
		// stat above 100, and the cut to 65% applies when the second stat is above 60 and the
		// first is below 75% of it.
		if (baseStats2[0] > 50) outputStateK[slot] = (outputStateK[slot] * 120) / 100;
		if (baseStats2[0] > 100) outputStateK[slot] = (outputStateK[slot] * 108) / 100;
		if (baseStats2[1] > 60 && baseStats2[0] < baseStats2[1] * 75 / 100) {
			outputStateK[slot] = (outputStateK[slot] * 65) / 100;
		}
		s = "GameNinki " + outputStateK[slot];

		//　人気調整：組み合わせ
        int ninki = getAffinity(comboKind, comboLevels[0], comboLevels[1], 0);
		int per = 0;
		int nval = 0;

		if (ninki != 0) {
			if (ninki == 1) {
				per = 15;
				nval = 25;
			}
			else if (ninki == 2) {
				per = 20;
				nval = 50;
			}
			else if (ninki == 3) {
				rnd2 = randomInt(4);
				if (rnd2 <= 2) nval = -20;
				else nval = 0;
			}
			else if (ninki == 4) {
				rnd2 = randomInt(4);
				if (rnd2 == 0) nval = -60;
				else nval = -40;
			}
			else if (ninki == 5) {
				if (outputParamTable[opponentIndex][1] < 30) {
					per = 10;
					nval = randomInt(3) == 0 ? 25 : -10;
				}
				else if (outputParamTable[opponentIndex][1] < 80) {
					nval = randomInt(3) == 0 ? 30 : -15;
				}
				else {
					rnd2 = randomInt(3);
					nval = rnd2 == 0 ? 35 : (rnd2 == 1 ? 10 : -15);
				}
			}
		}
		s = "TKumiNinki:" + per + " 追加";
		s = "TKumiPoint:" + nval + "%ｱｯﾌﾟ";
		outputStateK[slot] += per;
		outputStateK[slot] += nval * 100 / 100;

		// 全体補正
		if (abilityRangeA[outputStateX[slot]][0] == outputStateE[slot]) outputStateK[slot] = (outputStateK[slot] * 110) / 100;
		if (abilityRangeA[outputStateX[slot]][1] == outputStateE[slot]) outputStateK[slot] = (outputStateK[slot] * 110) / 100;
		if (abilityRangeB[outputStateX[slot]][0] == outputStateE[slot]) outputStateK[slot] = (outputStateK[slot] * 93) / 100;
		if (abilityRangeB[outputStateX[slot]][1] == outputStateE[slot]) outputStateK[slot] = (outputStateK[slot] * 93) / 100;
		if(trackPenaltyLevel >= 2) outputStateK[slot] = (outputStateK[slot] * 93) / 100;
		if(weatherPenaltyLevel >= 2) outputStateK[slot] = (outputStateK[slot] * 95) / 100;
		  n2 = 0;
		// Higher ability scores are weighted more heavily; for example, a score of 92 adds 92 * 3
		// = 276 and one of 85 adds 170.
		if (abilityScores[slot] >= 90) n2 = abilityScores[slot] * 3;
		else if (abilityScores[slot] >= 80) n2 = abilityScores[slot] * 2;
		else n2 = abilityScores[slot] * 1;
		outputStateK[slot] += n2;
		s = "TCross:" + n2;

		// 難易度
		if (difficulty == 0) outputStateK[slot] = (outputStateK[slot] * 70) / 100;
		else if (difficulty == 1) outputStateK[slot] = (outputStateK[slot] * 90) / 100;
		else if (difficulty == 2) outputStateK[slot] = (outputStateK[slot] * 110) / 100;

		// Difficulty first scales the total, then adds a flat 5 per level below 5.
		if (difficulty < 5) outputStateK[slot] += difficulty * 5;

		// ランダム処理
		if (outputStateK[slot] < 300) {
			rnd2 = randomInt(4);
			if (rnd2 == 0) outputStateK[slot] = (outputStateK[slot] * 133) / 100;
		}

		// 人気決定完了
		if (outputStateK[slot] <= 0) outputStateK[slot] = 1;
		s = "最終人気結果 " + difficulty + " " + outputStateK[slot];

		// Maps the ability score to a value from 60 to 120; a score above 100 would keep the 60
		// set earlier. outputStateQ is 70% of that value (105 gives 73), and outputStateP is the
		// value minus 30, floored at 0.
		n2 = abilityScores[slot];
		if (n2 <= 30) outputStateO[slot] = 60;
		else if (n2 <= 35) outputStateO[slot] = 60;
		else if (n2 <= 40) outputStateO[slot] = 65;
		else if (n2 <= 45) outputStateO[slot] = 70;
		else if (n2 <= 50) outputStateO[slot] = 75;
		else if (n2 <= 55) outputStateO[slot] = 80;
		else if (n2 <= 65) outputStateO[slot] = 85;
		else if (n2 <= 75) outputStateO[slot] = 90;
		else if (n2 <= 80) outputStateO[slot] = 100;
		else if (n2 <= 90) outputStateO[slot] = 105;
		else if (n2 <= 93) outputStateO[slot] = 110;
		else if (n2 <= 97) outputStateO[slot] = 115;
		else if (n2 <= 100) outputStateO[slot] = 120;
		// 販売促進ボーナス
		outputStateQ[slot] = outputStateO[slot] * 7 / 10;
		s = "WorkHanbaiBonus = " + outputStateQ[slot];
		n2 = outputStateO[slot] - 30;
		if (n2 < 0) n2 = 0;
		outputStateP[slot] = n2;
	}

	/**
	 * mode 0 updates both the position and the draw coordinates, while any other mode updates only
	 * the draw coordinates; values pass through a short cast, so coordinates outside the short
	 * range wrap.
	 */
	private static void setSprite(int srcIndex, int dstIndex, int mode) {
		if (mode == 0) {
			BaseForm.posX[dstIndex] = (short) BaseForm.nodeX2[srcIndex];
			BaseForm.posY[dstIndex] = (short) BaseForm.nodeY2[srcIndex];
		}
		BaseForm.drawX[dstIndex] = (short) BaseForm.nodeX2[srcIndex];
		BaseForm.drawY[dstIndex] = (short) BaseForm.nodeY2[srcIndex];
	}

	/**
	 * Combines speed and range into one value, where range counts steeply up to 30 and then
	 * flattens. With speed 5 and range 45 the result is 500 + 1000 + 6000 + 15 * 100 / 30 = 7550,
	 * and a total of 0 is replaced by 30.
	 */
	public static int computeHorseValue(int i) {
		int n = 0;
		n += entrySpeed[i] * 100;
		if (entryRange[i] > 0) n += 1000;
		
		if (BaseForm.entryRange[i] < 30) {
			n += BaseForm.entryRange[i] * 200;
		}
		else if (entryRange[i] < 60) {
			n += 6000 + (BaseForm.entryRange[i] - 30) * 100 / 30;
		}
		else if (entryRange[i] < 80) {
			n += 9000 + (BaseForm.entryRange[i] - 60) * 50 / 20;
		}
		else {
			n += 10000 + (BaseForm.entryRange[i] - 80) * 10;
		}
		if (n == 0) n = 30;
		return n;
    }

	// n 行目のビット列の k ビット目
	public static boolean hasFlag(int n, int k) {
		// Bits are numbered from the least significant bit of each byte; for k = 10 the code tests
		// byte 1 with mask 1 << 2 = 4, and the shift binds tighter than &.
		return (flagBits[n][k / 8] & 1 << (k % 8)) != 0;
	}
	
}
