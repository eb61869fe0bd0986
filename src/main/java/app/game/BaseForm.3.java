/*
 * Holds the game's shared state as static parallel arrays, indexed by actor slot, entity slot,
 * entry index or grid group, along with helpers that draw from that state and change it. Actor
 * slots and entity slots point at each other through actorSlot, entityActor and cellOwner, so
 * spawnEntry and addNode fill both sides of each link together. The drawing helpers render units
 * and tiles from gridData rows and paint framed boxes. The price helpers derive costs from
 * per-level rate tables, and two capped queues collect pending effects and marks. Every array
 * except nodeX2 and nodeY2 starts null, so it must be assigned before any method that reads it
 * runs.
 */
package app.game;

import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.ImageBuffer;
import app.game.WorkEntry;

// 基本フォームクラス
public class BaseForm extends Job
{
	/**
	 * Added to every unit draw position in drawUnit, but not to the tile layer or to the
	 * spriteSheets extras.
	 */
	static int offsetX;
	static int offsetY;
	/**
	 * When this is 1, it makes the next initEntry call check live locked actors; initEntry always
	 * clears it back to 0.
	 */
	static int actionFlag;
	static int debugMode;
	static int bonusPhase;
	static int choiceExtra;
	static int nodeCount;
	static int selectedIndex;
	static int castIndex;
	static int effectCount;
	static int markCount;
	static int freeSlot;
	static int levelIndex;
	static int comboKind;
	static int gameMode;
	/**
	 * Grows as a high-water mark to one past the highest entity slot spawnEntry has used; it never
	 * shrinks here.
	 */
	static int cellCount;
	/**
	 * Set to 1 whenever spawnEntry adds an actor.
	 */
	static int dirty;
	static int entitySlot;
	static int waitCounter;
	static int stepCounter;
	static int choiceMode;
	static int comboTimer;
	static int idleCounter;
	static int roundCounter;
	static ImageBuffer arrowSheet;
	/**
	 * These two are the only arrays allocated at declaration, with 512 entries each, and
	 * setScaledOffset writes into them.
	 */
	static int[] nodeX2 = new int[512];
	static int[] nodeY2 = new int[512];
	static int[] nodeX;
	static int[] nodeY;
	static int[] nodeEntity;
	static int[] slotCounts;
	static int[] cellType;
	static int[] slotValues;
	static int[] unitKind;
	static String[] slotNames;
	static short[] partnerIndex;
	static int[] itemPrice;
	static int[] baseCosts;
	static int[] costRates;
	static int[] extraCosts;
	/**
	 * The effect coordinates are stored as bytes, so values outside -128..127 wrap when queued.
	 */
	static byte[] effectX;
	static byte[] effectY;
	static byte[] markX;
	static byte[] markY;
	static String[] entryNames;
	static int[] cellXs;
	static int[] cellYs;
	static int[] entryDefense;
	static int[] entrySpeed;
	static int[] entryRange;
	static int[] entryGroup;
	static int[] entryCost;
	static int[] entryCooldown;
	static int[] entryLevel;
	static int[] entrySubKind;
	static int[] entryFlags;
	static int[][] entryExtra;
	static int[] comboGrades;
	/**
	 * Each row describes one draw group. Columns 0–5 place the unit image, columns 6–11 place the
	 * tile image, and column 12 chooses whether the unit is drawn before the tile (0) or after it
	 * (1).
	 */
	static short[][] gridData;
	static int[] activeIds;
	static int[] entryActive;
	static int[] entryScores;
	static int[] comboLevels;
	/**
	 * A high-water mark, one past the highest actor slot spawnEntry has filled; loops such as
	 * initEntry scan only this far.
	 */
	static int unitCount;
	static byte[] alive;
	static short[] headingAngles;
	static short[] headingTurns;
	static short[] actorHitCount;
	static int[] idleTime;
	static int[] arrivedFlags;
	static int[] actorTargetX;
	static int[] actionType;
	static int[] actionTimer;
	static int[] attackTimer;
	static int[] actorTargetY;
	static byte[] attackClass;
	static byte[] actorSubFlag;
	static byte[] dropIndex;
	static byte[] dropAmount;
	static int[] amount;
	static short[] actorWaitTime;
	static byte[] animIndex;
	static byte[] animFrame;
	static byte[] assistCount;
	static short[] actorMoveTimer;
	static byte[] actorDirection;
	static short[] actorStepCount;
	static byte[] actorSubState;
	public static short[] actorUnit;
	static short[] actorSlot;
	static byte[][] actorFlags;
	static short[][] actorCounters;
	static byte[] actorPhase;
	static byte[] actorRole;
	static int[] currentPoint;
	static int[] maxPoint;
	static int[] targetIndex;
	static short[] actorOffsetX;
	static short[] actorOffsetY;
	static short[] actorMoveX;
	static short[] actorMoveY;
	static int[] homePoint;
	static byte[] actorEmotion;
	static byte[] actorMood;
	static byte[] cellOccupied;
	static short[] entityActor;
	static byte[] cellValue;
	static int[] cellKind;
	public static int[] cellOwner;
	public static int[] entityX;
	static short[] entityRight;
	static byte[] entityKind;
	static short[] slotPenalty;
	static short[][] queueX;
	static short[][] lockState;
	static short[][] queueY;
	static int[][] queueState;
	static ImageBuffer[] backgroundSheet;
	static ImageBuffer[] tileImages;
	static ImageBuffer[] unitImages;
	static ImageBuffer[] enemyImages;
	static ImageBuffer[] spriteSheets;

	// STATIC共通メソッド

	// グリッド描画
	public static void drawUnit(DrawTarget target,int scroX,int scroY,
	    int sel,int styleNo,int groupNo) {
		// Styles 100 and 101 move the group down by 450 rows into the enemy part of gridData, and
		// enemyImages is then indexed by style minus 100.
		if ((styleNo==0x64)||(styleNo==0x65)) groupNo += 0x1C2;
		if(groupNo == 46){
    		// Groups 46 and 47 first draw a small fixed piece from spriteSheets[5] at a hard-coded
    		// offset.
    		target.drawImage(spriteSheets[5],gridData[groupNo][0] + scroX + offsetX+0+13 , gridData[groupNo][1] + scroY + offsetY+0+5	,1,1,5,7);
    	}
		if(groupNo == 47){
    		target.drawImage(spriteSheets[5],gridData[groupNo][0] + scroX + offsetX+0+12 , gridData[groupNo][1] + scroY + offsetY+0+2	,7,1,8,7);
    	}
		if (groupNo >= 0x1C2) {
			// Groups 470–473 are drawn as two strips. The lower 6 rows come from source y+20 and
			// land 20 pixels further down; the upper 20 rows are shifted down by 1 pixel.
			if ((groupNo >= 0x1D6) && (groupNo < 0x1DA)) {
				target.drawImage(enemyImages[styleNo - 100],
			    gridData[groupNo][0] + scroX + offsetX-1 , gridData[groupNo][1] + scroY + offsetY+3 + 20	,gridData[groupNo][2],gridData[groupNo][3]+20,gridData[groupNo][4],6);
				target.drawImage(enemyImages[styleNo - 100],
			    gridData[groupNo][0] + scroX + offsetX-1 , gridData[groupNo][1] + scroY + offsetY+3 + 1	,gridData[groupNo][2],gridData[groupNo][3],gridData[groupNo][4],20);
			} else {
				target.drawImage(enemyImages[styleNo - 100],
			    gridData[groupNo][0] + scroX + offsetX-1 , gridData[groupNo][1] + scroY + offsetY+3	,gridData[groupNo][2],gridData[groupNo][3],gridData[groupNo][4],gridData[groupNo][5]);
			}
		} else{
			 // When column 12 is 0, the unit is drawn here before the tile, and a zero width or
			 // height skips it.
			 if (gridData[groupNo][12]==0) {
				if (gridData[groupNo][4]>0 && gridData[groupNo][5]>0) {
					// Groups 20–23 split the same way: the lower 6 rows from source y+10 are drawn
					// 10 pixels down, and the top 10 rows are drawn 1 pixel down.
					if((groupNo >= 20) && (groupNo < 24)) {
						target.drawImage(unitImages[styleNo],
					    gridData[groupNo][0] + scroX + offsetX , gridData[groupNo][1] + scroY + offsetY+10	,gridData[groupNo][2],gridData[groupNo][3]+10,gridData[groupNo][4],6);
						target.drawImage(unitImages[styleNo	],
					    gridData[groupNo][0] + scroX + offsetX , gridData[groupNo][1] + scroY + offsetY+1	,gridData[groupNo][2],gridData[groupNo][3]+0,gridData[groupNo][4],10);
					} else {
						target.drawImage(unitImages[styleNo],
					    gridData[groupNo][0] + scroX + offsetX , gridData[groupNo][1] + scroY + offsetY	,gridData[groupNo][2],gridData[groupNo][3],gridData[groupNo][4],gridData[groupNo][5]);
					}
				}
			}
			if (gridData[groupNo][10] > 0 && gridData[groupNo][11] > 0) {
				// sel chooses a sheet in steps of 45, a column in steps of 15 (64 px each) and a
				// row (16 px each). For example, sel=62 gives sheet 1 and remainder 17, which is
				// column 1 (+64) and row 2 (+32).
				target.drawImage(tileImages[sel / 0x2D] , (float)(gridData[groupNo][6]+scroX+0+0) , (float)(gridData[groupNo][7] + scroY+0+0)	,gridData[groupNo][8]+((sel % 0x2D) / 15) * 0x40,gridData[groupNo][9]+(((sel % 0x2D) % 15) * 0x10),gridData[groupNo][10],gridData[groupNo][11]);
			}
			if (gridData[groupNo][12] == 1 && gridData[groupNo][4] > 0 && gridData[groupNo][5] > 0) {
				target.drawImage(unitImages[styleNo],
			    gridData[groupNo][0] + scroX + offsetX , gridData[groupNo][1] + scroY + offsetY	,gridData[groupNo][2],gridData[groupNo][3],gridData[groupNo][4],gridData[groupNo][5]);
			}
		}

		if (debugMode == 1) {
			// The group number modulo 450 shows the row before the enemy shift.
			drawNumberAligned(target, scroX + 10, scroY + 22, groupNo % 450, 0, -1);
		}
	}
	// 空きスロット検索
	private static int findFreeSlot(){
		int ret = -1;
		for (int idx = 0; idx < cellOccupied.length; idx++) {
			if (cellOccupied[idx] == 0) {
				ret = idx;
				break;
			}
		}
		return ret;
	}
	// 数字フォーマット
	private static String formatNumber(long num) {
		// Inserts a comma before each group of three digits counted from the right, so 1234567
		// becomes "1,234,567" and -1000 becomes "-1,000".
		boolean neg = num < 0L;
		String s = String.valueOf(Math.abs(num));
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = s.length() - 1; i >= 0; i--) {
			if (count > 0 && count % 3 == 0) sb.insert(0, ',');
			sb.insert(0, s.charAt(i));
			count++;
		}
		return neg ? "-" + sb.toString() : sb.toString();
	}
	// フォントロード
	public static WorkEntry lookupFont(String fontName) {
		WorkEntry result = WorkEntry.get(fontName);
		return result;
	}
	/**
	 * Zeroes the round, combo, step and wait counters and sets choiceMode to the given value.
	 */
	public static void resetState(int value){
		idleCounter = 0;
		roundCounter = 0;
		comboTimer = 0;
		bonusPhase = 0;
		choiceExtra = 0;
		stepCounter = 0;
		waitCounter = 0;
		choiceMode = value;
	}
	// 溜まり処理、最大150まで
	public static void addPendingEffect(int unitNo,int scroY){
		// At most 150 pending effects are kept; any further calls are dropped without notice until
		// effectCount is reset.
		if(effectCount<150){
			effectX[effectCount] = (byte) unitNo;
			effectY[effectCount] = (byte) scroY;
			effectCount++;
		}
	}
	public static void initEntry(int scroX,int scroY,int selO){
		// 該当ユニットが2体以上、または1体で乱数条件を満たす場合は設定しない
		boolean reset=true;
		// Counts live actors whose entity slot has lockState[..][0] above 0. With two or more of
		// them the queue is left alone, and with exactly one the randomInt check may also leave it
		// alone.
		if(actionFlag==1){
			int count=0;
			for(int i=0;i<unitCount;i++){
				if(alive[i]>0&&lockState[actorSlot[i]][0]>0) count++;
			}
			if(count>=2) reset=false;
			else if(count==1){
				if(randomInt(3)<=1) reset=false;
			}
		}
		
		if(reset==true){
			// Setting the lock flag and clearing queueState restarts queue selO at the given
			// position.
			queueX[selO][0] = (short) scroX;
			lockState[selO][0] = 1;
			queueY[selO][0] = (short) scroY;
			queueState[selO][0] = 0;
		}
		actionFlag=0;
	}
	// ダイアログ描画(一般)
	public static void drawBevelFrame(DrawTarget target ,int startX,int startY,int width,int height){
		// Paints four nested rectangles, each inset further, so the last one drawn stays on top.
		// With width 100, the shadow and border are 99 wide, the light-blue band is 97 wide and
		// the white face is 95 wide at inset 2.
		target.setColor(189, 196, 196);
		target.fillRect(startX + 1, startY + 1, width - 1, height - 1);
		target.setColor(137, 149, 149);
		target.fillRect(startX + 0, startY + 0, width - 1, height - 1);
		target.setColor(191, 207, 224);
		target.fillRect(startX + 1, startY + 1, width - 3, height - 3);
		target.setColor(255, 255, 255);
		target.fillRect(startX + 2, startY + 2, width - 5, height - 5);
	}
	// 有効なエントリのうち値が最大のものを検索
	private static int findTopEntry(){
		// Starts from index 0 and moves only to an active entry with a strictly higher score, so
		// ties keep the earlier index.
		int top = 0;
		for (int idx = 0; idx < entryActive.length; idx++) {
			if (entryActive[idx] == 1 && entryScores[top] < entryScores[idx]) {
				top = idx;
			}
		}
		return top;
	}
	// コンボ段階に応じた金額
	public static int computePrice(int combo){
		// The grade is rounded down to an even number before being scaled, and grades of 4 or more
		// add 100; the result is then scaled by the level's percentage. For grade 5 at rate 100,
		// that is 4*50+200+100 = 500.
		int price = comboGrades[combo] / 2 * 2 * 50 + 200;
		return (comboGrades[combo] >= 4 ? price + 100 : price) * costRates[levelIndex] / 100;
	}
	// 溜まり処理、最大136まで
	public static void addPendingMark(int markPosX,int markPosY){
		// At most 136 pending marks are kept, and the coordinates are stored as bytes.
		if(markCount<136){
			markX[markCount] = (byte) markPosX;
			markY[markCount] = (byte) markPosY;
			markCount++;
		}
	}
	private static void addNode(int groupNo,int scroX,int scroY) {
		nodeX[groupNo] = scroX;
		nodeY[groupNo] = scroY;
		// Ties the new entity back to this node through nodeEntity and cellOwner, so each side can
		// find the other.
		entitySlot = allocEntity(nodeX[groupNo], nodeY[groupNo], 0, 0, 92, 45, 0, 2, 1);
		nodeEntity[groupNo] = entitySlot;
		cellOwner[entitySlot] = groupNo;
		nodeCount++;
	}
	// 枠描画
	public static void drawRaisedBorder(DrawTarget target ,int startX,int startY,int width,int height){
		// The full-size light-blue fill peeks out one pixel on the right and bottom edges past the
		// green layer.
		target.setColor(191, 207, 224);
		target.fillRect(startX + 0, startY + 0, width + 0, height + 0);
		target.setColor(180, 206, 183);
		target.fillRect(startX + 0, startY + 0, width - 1, height - 1);
		target.setColor(255, 255, 255);
		target.fillRect(startX + 1, startY + 1, width - 3, height - 3);
	}
	// 速度煥算
	private static int getSpeedLevel(){
		// Modes 0 and 1 give speed level 1, and every other mode gives 2.
		return (gameMode == 0 || gameMode == 1) ? 1 : 2;
	}
	// 金額煥算
	public static int getCost(int selSignX){
		
		int make=0;
		int mx=5000;
		// Mode 0 adds the level's base cost, the combo-kind extra scaled by the level rate, and
		// the price of each nonzero combo level. Mode 1 is twice the item price. Any other mode
		// returns 0.
		if(selSignX==0){
			make += baseCosts[levelIndex] + (costRates[levelIndex] * extraCosts[comboKind]) / 100;
			if(comboLevels[0]>0) make+=computePrice(comboLevels[0]);
			if(comboLevels[1]>0) make+=computePrice(comboLevels[1]);
		} else if(selSignX==1){
			make += (200 * itemPrice[castIndex])/100;
		} else if(selSignX==2){
			// Cell types 4 and 11 add 200 per slot count to a quarter of the slot value, capped at
			// 5000; for example, 8000 and 3 give 2000+600 = 2600. Other types return only the
			// quarter.
			if(cellType[selectedIndex]==4){
				make = slotValues[selectedIndex] * 25/100 + slotCounts[selectedIndex]*200;
				if(make > mx) return mx;
			} else if(cellType[selectedIndex]==11){
				make = slotValues[selectedIndex] * 25/100 + slotCounts[selectedIndex]*200;
				if(make > mx) return mx;
			} else {
				return slotValues[selectedIndex] * 25/100;
			}
		}
		return make;
	}
	public static void swapEntries(int from , int to){
		// Swaps every per-entry array at the two indices so the entry's data moves as a unit;
		// entryActive and entryScores are not swapped and stay with their index.
		String tmp_name = entryNames[from];
		entryNames[from] = entryNames[to];
		entryNames[to] = tmp_name;
		int tmp_x = cellXs[from];
		cellXs[from] = cellXs[to];
		cellXs[to] = tmp_x;
		int tmp_y = cellYs[from];
		cellYs[from] = cellYs[to];
		cellYs[to] = tmp_y;
		int tmp_defense = entryDefense[from];
		entryDefense[from] = entryDefense[to];
		entryDefense[to] = tmp_defense;
		int tmp_speed = entrySpeed[from];
		entrySpeed[from] = entrySpeed[to];
		entrySpeed[to] = tmp_speed;
		int tmp_range = entryRange[from];
		entryRange[from] = entryRange[to];
		entryRange[to] = tmp_range;
		int tmp_cost = entryCost[from];
		entryCost[from] = entryCost[to];
		entryCost[to] = tmp_cost;
		int tmp_cooldown = entryCooldown[from];
		entryCooldown[from] = entryCooldown[to];
		entryCooldown[to] = tmp_cooldown;
		int tmp_level = entryLevel[from];
		entryLevel[from] = entryLevel[to];
		entryLevel[to] = tmp_level;
		int tmp_kind2 = entrySubKind[from];
		entrySubKind[from] = entrySubKind[to];
		entrySubKind[to] = tmp_kind2;
		int tmp_flags = entryFlags[from];
		entryFlags[from] = entryFlags[to];
		entryFlags[to] = tmp_flags;
		int tmp_group = entryGroup[from];
		entryGroup[from] = entryGroup[to];
		entryGroup[to] = tmp_group;
		// The loop length comes from row from, so both rows of entryExtra need the same length.
		for(int i=0;i<entryExtra[from].length;i++){
			int tmp = entryExtra[from][i];
			entryExtra[from][i] = entryExtra[to][i];
			entryExtra[to][i] = tmp;
		}
	}
	private static void setScaledOffset(int groupNo,int scroX,int scroY) {
		// Stores the position scaled by 10.
		nodeX2[groupNo] = scroX*10;
		nodeY2[groupNo] = scroY*10;
	}
	// ボックス描画
	public static void drawWindowFrame(DrawTarget target ,int startX,int startY,int dstX,int dstY){
		// Tiles 20-pixel-wide background strips inside a clip. The count is width/20+1, so a
		// 50-pixel-wide box gets 3 strips covering 60 pixels, and the clip trims the overrun.
		target.setClip((float) startX, (float) startY, (float) (dstX - startX), (float) (dstY - startY));
		int i = 0;
		while (i < ((dstX - startX) / 20) + 1) {
			target.drawImage(backgroundSheet[6], startX + (i * 20), startY, 0, 0,20, 240);
			i++;
		}
    	target.setColor(255, 255, 255);
    	target.clearClip();						
        target.setColor(167, 175, 181);
        target.drawRect(startX + 1, startY + 1, (dstX - startX) - 3 , (dstY - startY) - 3);
        target.setColor(240, 242, 250);
        // Each 4x4 corner is filled first and then overdrawn with its corner piece from
        // arrowSheet, taken from source x 8 or 12 and y 0 or 4.
        target.fillRect(startX, startY, 4.0F, 4.0F);
		target.fillRect(dstX - 4, startY, 4.0F, 4.0F);
		target.fillRect(dstX - 4, dstY - 4, 4.0F, 4.0F);
		target.fillRect(startX, dstY - 4, 4.0F, 4.0F);
		target.drawImage(arrowSheet, startX, startY, 8, 0, 4, 4);
		target.drawImage(arrowSheet, dstX - 4, startY, 12, 0, 4, 4);
		target.drawImage(arrowSheet, dstX - 4, dstY - 4, 12, 4, 4, 4);
		target.drawImage(arrowSheet, startX, dstY - 4, 8, 4, 4, 4);
	}
	// エントリ追加
	public static int spawnEntry(int unitSlot,int unitType){
    	// A negative unitSlot means the actor is spawned with no linked unit. Otherwise the unit's
    	// kind must be 1 or 2, and a free entity slot and a non-alive actor slot must both exist.
    	int ret=-1;
    	int unitNo=unitSlot;
    	if(unitSlot>=0) unitNo=unitSlot;
    	else unitNo=-1;
        entitySlot=findFreeSlot();
    	freeSlot=-1;
        for(int i=0;i<idleTime.length;i++){
    		if((alive[i])==0){
    			freeSlot=i;
        		break;
    		}
    	}
        if(((unitNo >= 0 && (unitKind[unitNo] == 1 || unitKind[unitNo] == 2)) || unitNo == -1)
        		&& entitySlot >= 0 && freeSlot >= 0){
    		if(unitNo>=0){
    			// Kind 3 marks the unit as placed, and actorUnit and partnerIndex link unit and
    			// actor in both directions. Role 0 also records the unit in the first activeIds
    			// entry holding -1.
    			unitKind[unitNo] = 3;
        		actorUnit[freeSlot] = (byte)unitNo;
        		partnerIndex[unitNo] = (byte)freeSlot;
        		if(unitType==0){
        			for(int i=0;i<activeIds.length;i++){
	            		if(activeIds[i]==-1){
	                        activeIds[i] = unitNo;
	                        break;
	                    }
	            	}
        		}
    		}
    		alive[freeSlot] = 1;
    		actorRole[freeSlot] = (byte)unitType;
    		actorWaitTime[freeSlot] = 0;
    		actorStepCount[freeSlot] = 0;
    		actorPhase[freeSlot] = 0;
    		animIndex[freeSlot] = 0;
    		animFrame[freeSlot] = 0;
    		assistCount[freeSlot] = 0;
    		actorMoveTimer[freeSlot] = 0;
    		actorDirection[freeSlot] = 0;
    		idleTime[freeSlot] = 0;
    		arrivedFlags[freeSlot] = 0;
    		actorTargetX[freeSlot] = 0;
    		actionType[freeSlot] = 0;
    		actionTimer[freeSlot] = 0;
    		attackTimer[freeSlot] = 0;
    		actorTargetY[freeSlot] = 0;
    		attackClass[freeSlot] = 0;
    		actorSubFlag[freeSlot] = 0;
    		dropIndex[freeSlot] = -1;
    		dropAmount[freeSlot] = 0;
    		amount[freeSlot] = 0;
    		actorHitCount[freeSlot] = 0;
    		actorSubState[freeSlot] = 0;
    		homePoint[freeSlot] = 0;
    		actorEmotion[freeSlot] = 0;
    		actorMood[freeSlot] = 0;
    		actorMoveX[freeSlot] = 0;
    		actorMoveY[freeSlot] = 0;
    		headingAngles[freeSlot] = 0;
    		headingTurns[freeSlot] = 0;
    		// New actors start with 200 current and max points, and with -1 for both target and
    		// drop to mean none.
    		currentPoint[freeSlot] = 200;
    		maxPoint[freeSlot] = currentPoint[freeSlot];
    		targetIndex[freeSlot] = -1;
    		setSprite(currentPoint[freeSlot],freeSlot,0);
    		actorOffsetX[freeSlot] = 0;
    		actorOffsetY[freeSlot] = 0;
            // The entity slot is taken from allocEntity, not from the findFreeSlot result that the
            // guard checked.
            entitySlot = allocEntity(0, 0, 0, 0, 0, 0, 0, 0, 0);
            actorSlot[freeSlot] = (short)entitySlot;
            entityActor[entitySlot] = (short)freeSlot;
            cellKind[entitySlot] = 0;
            cellValue[entitySlot] = 0;
            cellOwner[entitySlot] = (short)freeSlot;
            for(int i=0;i<actorFlags[0].length;i++) actorFlags[freeSlot][i] = 0;
        	for(int i=0;i<actorCounters[0].length;i++) actorCounters[freeSlot][i] = 0;
            slotPenalty[entitySlot]=0;
            entityRight[entitySlot]=30;
            // entityX starts at -999 until the actor is positioned.
            entityX[entitySlot]=-999;
            entityKind[entitySlot]=1;
            if(entitySlot+1>cellCount) cellCount=entitySlot+1;
            dirty=1;
            ret=freeSlot;
            if(freeSlot+1>unitCount) unitCount=freeSlot+1;
    	} else{
    		String logstr = (slotNames[unitNo]+" \u8ffd\u52a0\u5931\u6557 TZyuminPoint="+unitSlot);
    	}
        // Returns the new actor slot, or -1 when any precondition fails.
        return ret;
    }
}
