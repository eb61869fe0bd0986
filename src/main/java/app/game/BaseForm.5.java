/*
 * Holds the game's shared state in static fields and arrays, and rebuilds, updates and queries it
 * through static methods. initStage clears the previous map's cells and point tables. It then lays
 * out the points, links, fixed entities and hire slots for gameMode 0, 1 or 2, re-creates tiles
 * for placed entries through placeTilesAt, and on stage 1 sends every living unit back to point
 * 200. handleTrigger handles a hire (id 1), which takes a free slot and removes the hire from the
 * applicant list, and a ranking (id 2) of active items by baseValues. refreshCounts rebuilds
 * equipFlags, so capScore only reflects the placements counted by the last refreshCounts call.
 */
package app.game;

import ralrarex.android.task.Job;
import ralrarex.android.util.Localizer;

/**
 * Every member is static, so all callers share one copy of this state, whatever the Job instance.
 */
public class BaseForm extends Job {
/**
 * Set to 1 by handleTrigger after a successful hire; nothing in this class clears it.
 */
static int actionFlag;
public static int baseValue;
static int boardWidth;
static int boardHeight;
static int entryCount;
public static int startStamina;
public static int startSpeed;
static int particleCount;
static int castIndex;
static int eventCount;
static int flagCount;
static int gridCount2;
static int gauge;
static int activeCount;
static int difficulty;
static int selectedCount;
static int freeSlot;
static int gameMode;
static int capacity;
static int offsetX2;
static int offsetY2;
static int panelWidth;
static int panelHeight;
static int freeSlot2;
static int cellCount;
static int dirty;
static int candidateCount;
static int applicantCount;
static int roundCounter;
static int choiceMode;
static int choiceExtra;
/**
 * Point tables indexed by point id: hire slots 0 to capacity-1 and ids such as 40-42, 100-115 and
 * 200. initStage zeroes all 512 entries on every build and reads element 200 as the unit start.
 */
static int[] nodeX2 = new int[512];
static int[] nodeY2 = new int[512];
static byte[] nodeEdgeCount = new byte[512];
/**
 * initStage clears the first 512 rows of both tables, across the width of row 0.
 */
static short[][] cellTypes;
static int[][] cellCounts;
static int[] nodeX;
static int[] nodeY;
static int[] entryKind;
static int[] entryTarget;
static int[] entryCell;
/**
 * Modes 1 and 2 set chosen entries to 2, reached through cellIndex.
 */
static int[] cellLock;
/**
 * Count of placed kind-0 entries per target cell type, rebuilt by refreshCounts; capScore reads
 * element 5.
 */
static int[] equipFlags;
static int[] cellType;
static int[] cellIndex;
static int[] bandGainA;
static int[] bandGainB;
static int[] bandGainC;
static int[] bandGainD;
static int[] bandGainE;
  static int[] bandGainF;
  static int[] bandGainG;
  static int[] bandGainH;
  static int[] bandGainI;
  public static int[] staffPortraitA;
  public static int[] staffPortraitB;
/**
 * Indexed by cast index: the name, the value negated for shiftOffset on hire, and the base for
 * capScore.
 */
static String[] slotNamesD;
static int[] symbolCodeD;
static short[] symbolWeightD;

/**
 * Counter and done-flag pairs; refreshCounts sets a flag once its counter reaches 2.
 */
static int[] channelStateA;
static byte[] channelFlagsA;
static int[] flagHits;
static byte[] flagDone;
static int[] gridHits;
static byte[] gridDone;
public static String bestTitle;
static int[] initialUnits;
/**
 * A value of -1 marks an empty place; refreshCounts moves these toward the end.
 */
static int[] activeIds;
static int[] buffKind;
static int[] buffIndexById;
/**
 * handleTrigger(2) fills the first selectedCount elements with item indexes, highest baseValues
 * first.
 */
static int[] outputLevelA;
static int[] activeFlag;
static String[] itemNames;
static int[] baseValues;
static int unitCount;
/**
 * Only units with a value above 0 are reset by initStage on stage 1.
 */
static byte[] alive;
static int[] idleTime;
static int[] actionTimer;
static int[] attackTimer;
static short[] delayTimer;
static byte[] loopByteF;
static short[] posX;
static short[] posY;
static byte[] actorState;
static short[][] loopShortPairA;
static short[][] loopShortPairB;
static byte[] actorSubState;
static short[] actorSlot;
static byte[] actorRole;
static int[] currentPoint;
static int[] loopIntK;
static short[] loopShortN;
static short[] loopShortO;
/**
 * Hire slot assigned on hire; units other than roles 1 and 2 use it to stagger their start delay.
 */
static int[] homePoint;
static int[] nodeScreenX;
static int[] nodeScreenY;
/**
 * Maps a hire slot to its actor; a negative value marks the slot as free.
 */
static int[] slotOwner;
/**
 * Entity index of each slot's main and alt button; initStage zeroes their cellValue before the
 * next build.
 */
static int[] nodeButton;
static int[] nodeButtonAlt;
static byte[] cellValue;
static byte[] tileVariant;
static int[] cellKind;
/**
 * For tiles this holds the owning entry; for node buttons it holds the slot.
 */
public static int[] cellOwner;
static byte[] entityKind;
static short[][] lockState;
/**
 * candidateList is scratch space; candidateList2 with applicantCount holds the remaining
 * applicants.
 */
static int[] candidateList;
static int[] candidateList2;

// Builds the map of the current game mode; stage 1 also resets every living unit.
public static void initStage(int stage) {
    // These clears read entryCount and capacity left by the previous build, so they must run
    // before entryCount is zeroed and before the mode branch assigns a new capacity.
    for (int m = 0; m < BaseForm.entryCount; ++m) {
        BaseForm.cellValue[BaseForm.entryCell[m]] = 0;
    }
    // Clears every kind-3 cell, the same kind placeTilesAt removes per entry, so the tile pass
    // after the layout starts from none.
    for (int m = 0; m < BaseForm.cellCount; ++m) {
        if (BaseForm.cellKind[m] == 3 && BaseForm.cellValue[m] > 0) {
            BaseForm.cellValue[m] = 0;
        }
    }
    int id;
	for (int m = 0; m < BaseForm.capacity; ++m) {
		id = BaseForm.nodeButton[m];
	   	BaseForm.cellValue[id] = 0;
		id = BaseForm.nodeButtonAlt[m];
		BaseForm.cellValue[id] = 0;
	}
    for (int m = 0; m < BaseForm.cellCount; ++m) {
        if (BaseForm.cellValue[m] > 0 && BaseForm.cellKind[m] == 5) {
            BaseForm.cellValue[m] = 0;
        }
    }
    BaseForm.entryCount = 0;
    // Wipes all 512 point positions and edge counts and the matching rows of cellTypes and
    // cellCounts; those two tables need at least 512 rows, each as wide as row 0.
    for (int m = 0; m < BaseForm.nodeX2.length; ++m) {
        BaseForm.nodeX2[m] = 0;
        BaseForm.nodeY2[m] = 0;
        BaseForm.nodeEdgeCount[m] = 0;
        for (int j = 0; j < BaseForm.cellTypes[0].length; ++j) {
            BaseForm.cellTypes[m][j] = 0;
            BaseForm.cellCounts[m][j] = 0;
        }
    }

    // Each mode sets its own board and point layout. Ids 0 to capacity-1 in the linkNodes calls
    // are the hire slots, which only get their positions in the loop after the branch. Any other
    // gameMode keeps the previous board values and capacity.
    if (BaseForm.gameMode == 0) {
        BaseForm.boardWidth = 266;
        BaseForm.boardHeight = 123;
        BaseForm.startStamina = 100;
        BaseForm.startSpeed = 10;
        BaseForm.offsetX2 = -25;
        BaseForm.offsetY2 = 0;
        BaseForm.panelWidth = 405;
        BaseForm.panelHeight = 370;
        setScaledOffset(40, 170, 149);
        setScaledOffset(41, 142, 137);
        setScaledOffset(42, 181, 118);
        setScaledOffset(200, 306, 87);
        setScaledOffset(100, 270, 105);
        setScaledOffset(101, 230, 125);
        setScaledOffset(108, 202, 108);
        setScaledOffset(109, 242, 119);
        setScaledOffset(102, 181, 104);
        setScaledOffset(103, 157, 119);
        setScaledOffset(104, 184, 148);
        setScaledOffset(110, 208, 158);
        setScaledOffset(111, 202, 139);
        setScaledOffset(105, 233, 177);
        setScaledOffset(106, 124, 178);
        setScaledOffset(112, 148, 188);
        setScaledOffset(107, 173, 211);
        linkNodes(200, 100);
        linkNodes(100, 109);
        linkNodes(109, 101);
        linkNodes(101, 108);
        linkNodes(108, 102);
        linkNodes(108, 109);
        linkNodes(102, 103);
        linkNodes(101, 111);
        linkNodes(104, 111);
        linkNodes(110, 111);
        linkNodes(104, 105);
        linkNodes(104, 106);
        linkNodes(104, 110);
        linkNodes(106, 107);
        linkNodes(106, 112);
        linkNodes(0, 110);
        linkNodes(0, 105);
        linkNodes(1, 105);
        linkNodes(2, 112);
        linkNodes(2, 107);
        linkNodes(3, 107);
        linkNodes(40, 104);
        linkNodes(40, 106);
        linkNodes(41, 103);
        linkNodes(42, 102);
        linkNodes(42, 103);
        linkNodes(42, 108);
        allocEntity(130, 117, 18, 0, 57, 40, 24, 5, 1);
        allocEntity(131, 119, 0, 0, 18, 25, 18, 5, 1);
        allocEntity(178, 105, 75, 0, 28, 29, 18, 5, 1);
        allocEntity(172, 102, 0, 25, 15, 24, 18, 5, 1);
        // initialUnits keeps the indexes returned for the last two entities; these same two calls
        // appear in every mode.
        BaseForm.initialUnits[0] = allocEntity(287, 52, 0, 0, 13, 49, 0, 6, 1);
        BaseForm.initialUnits[1] = allocEntity(300, 52, 13, 0, 15, 49, 43, 6, 1);
        BaseForm.capacity = 4;
        // Mode 0 stores positions that are already shifted, e.g. slot 0 becomes (220, 120), and
        // the loop after the branch adds its own offset on top.
        BaseForm.nodeScreenX[0] = 208 + 12 ;
        BaseForm.nodeScreenY[0] = 82  + 38;
        BaseForm.nodeScreenX[1] = 240+ 12;
        BaseForm.nodeScreenY[1] = 98 + 38;
        BaseForm.nodeScreenX[2] = 144 + 12;
        BaseForm.nodeScreenY[2] = 114 + 38;
        BaseForm.nodeScreenX[3] = 176 + 12;
        BaseForm.nodeScreenY[3] = 130 + 38;
        registerUnit(0, 188, 66);
        registerUnit(1, 268, 106);
    }
    else if (BaseForm.gameMode == 1) {
        BaseForm.boardWidth = 110;
        BaseForm.boardHeight = 113;
        BaseForm.startStamina = 100;
        BaseForm.startSpeed = 10;
        BaseForm.offsetX2 = -25;
        BaseForm.offsetY2 = 0;
        BaseForm.panelWidth = 405;
        BaseForm.panelHeight = 370;
        setScaledOffset(40, 106, 111);
        setScaledOffset(41, 78, 95);
        setScaledOffset(42, 117, 76);
        setScaledOffset(200, 306, 88);
        setScaledOffset(100, 270, 105);
        setScaledOffset(101, 245, 125);
        setScaledOffset(102, 163, 85);
        setScaledOffset(103, 123, 105);
        setScaledOffset(104, 55, 139);
        setScaledOffset(105, 85, 167);
        setScaledOffset(106, 145, 187);
        setScaledOffset(107, 198, 159);
        setScaledOffset(108, 154, 134);
        setScaledOffset(109, 239, 179);
        setScaledOffset(110, 283, 197);
        setScaledOffset(111, 329, 171);
        setScaledOffset(112, 138, 68);
        setScaledOffset(113, 99, 80);
        setScaledOffset(114, 58, 105);
        linkNodes(200, 100);
        linkNodes(100, 101);
        linkNodes(101, 102);
        linkNodes(102, 103);
        linkNodes(103, 40);
        linkNodes(40, 0);
        linkNodes(40, 108);
        linkNodes(40, 104);
        linkNodes(41, 114);
        linkNodes(41, 113);
        linkNodes(42, 112);
        linkNodes(42, 113);
        linkNodes(102, 112);
        linkNodes(112, 113);
        linkNodes(113, 114);
        linkNodes(114, 104);
        linkNodes(103, 108);
        linkNodes(108, 107);
        linkNodes(107, 101);
        linkNodes(106, 107);
        linkNodes(104, 105);
        linkNodes(105, 106);
        linkNodes(107, 109);
        linkNodes(109, 110);
        linkNodes(110, 111);
        linkNodes(111, 101);
        linkNodes(0, 103);
        linkNodes(0, 108);
        linkNodes(1, 107);
        linkNodes(1, 108);
        linkNodes(2, 107);
        linkNodes(2, 109);
        linkNodes(3, 109);
        linkNodes(3, 110);
        linkNodes(4, 104);
        linkNodes(4, 105);
        linkNodes(5, 105);
        linkNodes(5, 106);
        allocEntity(66, 75, 18, 0, 57, 40, 24, 5, 1);
        allocEntity(67, 77, 0, 0, 18, 25, 18, 5, 1);
        allocEntity(114, 63, 75, 0, 28, 29, 18, 5, 1);
        allocEntity(108, 60, 0, 25, 15, 24, 18, 5, 1);
        BaseForm.initialUnits[0] = allocEntity(287, 52, 0, 0, 13, 49, 0, 6, 1);
        BaseForm.initialUnits[1] = allocEntity(300, 52, 13, 0, 15, 49, 43, 6, 1);
        BaseForm.capacity = 6;
        BaseForm.nodeScreenX[0] = 140;
        BaseForm.nodeScreenY[0] = 80;
        BaseForm.nodeScreenX[1] = 172;
        BaseForm.nodeScreenY[1] = 96;
        BaseForm.nodeScreenX[2] = 224;
        BaseForm.nodeScreenY[2] = 122;
        BaseForm.nodeScreenX[3] = 256;
        BaseForm.nodeScreenY[3] = 138;
        BaseForm.nodeScreenX[4] = 76;
        BaseForm.nodeScreenY[4] = 112;
        BaseForm.nodeScreenX[5] = 108;
        BaseForm.nodeScreenY[5] = 128;
        registerUnit(0, 132, 38);
        registerUnit(1, 178, 61);
        registerUnit(2, 288, 116);
        registerUnit(3, 160, 180);
        // Mode 1 writes 2 into buffKind for ids 3 and 4 and into cellLock for cell ids 3 and 5 to
        // 9, each reached through its index table.
        BaseForm.buffKind[BaseForm.buffIndexById[3]] = 2;
        BaseForm.buffKind[BaseForm.buffIndexById[4]] = 2;
        BaseForm.cellLock[BaseForm.cellIndex[3]] = 2;
        BaseForm.cellLock[BaseForm.cellIndex[5]] = 2;
        BaseForm.cellLock[BaseForm.cellIndex[6]] = 2;
        BaseForm.cellLock[BaseForm.cellIndex[7]] = 2;
        BaseForm.cellLock[BaseForm.cellIndex[8]] = 2;
        BaseForm.cellLock[BaseForm.cellIndex[9]] = 2;
    }
    else if (BaseForm.gameMode == 2) {
        BaseForm.boardWidth = 110;
        BaseForm.boardHeight = 133;
        BaseForm.startStamina = 100;
        BaseForm.startSpeed = 10;
        BaseForm.offsetX2 = -25;
        BaseForm.offsetY2 = 0;
        BaseForm.panelWidth = 405;
        BaseForm.panelHeight = 370;
        setScaledOffset(40, 58, 108);
        setScaledOffset(41, 20, 97);
        setScaledOffset(42, 85, 62);
        setScaledOffset(200, 306, 88);
        setScaledOffset(100, 270, 105);
        setScaledOffset(101, 240, 125);
        setScaledOffset(102, 129, 80);
        setScaledOffset(103, 78, 91);
        setScaledOffset(104, 57, 76);
        setScaledOffset(105, 79, 111);
        setScaledOffset(106, 111, 136);
        setScaledOffset(107, 29, 145);
        setScaledOffset(108, 71, 169);
        setScaledOffset(109, 116, 188);
        setScaledOffset(110, 163, 216);
        setScaledOffset(111, 214, 234);
        setScaledOffset(112, 257, 210);
        setScaledOffset(113, 306, 172);
        setScaledOffset(114, 162, 161);
        setScaledOffset(115, 214, 189);
        linkNodes(200, 100);
        linkNodes(100, 101);
        linkNodes(101, 102);
        linkNodes(102, 103);
        linkNodes(103, 104);
        linkNodes(103, 105);
        linkNodes(105, 107);
        linkNodes(105, 106);
        linkNodes(107, 108);
        linkNodes(108, 109);
        linkNodes(106, 114);
        linkNodes(109, 114);
        linkNodes(101, 114);
        linkNodes(109, 110);
        linkNodes(110, 111);
        linkNodes(111, 112);
        linkNodes(115, 112);
        linkNodes(115, 114);
        linkNodes(112, 113);
        linkNodes(113, 101);
        linkNodes(0, 105);
        linkNodes(0, 106);
        linkNodes(1, 106);
        linkNodes(1, 114);
        linkNodes(2, 114);
        linkNodes(2, 115);
        linkNodes(3, 115);
        linkNodes(3, 112);
        linkNodes(4, 107);
        linkNodes(4, 108);
        linkNodes(5, 108);
        linkNodes(5, 109);
        linkNodes(6, 109);
        linkNodes(6, 110);
        linkNodes(7, 110);
        linkNodes(7, 111);
        linkNodes(40, 103);
        linkNodes(40, 105);
        linkNodes(40, 107);
        linkNodes(41, 104);
        linkNodes(42, 104);
        allocEntity(7, 78, 18, 0, 57, 40, 24, 5, 1);
        allocEntity(8, 80, 0, 0, 18, 25, 18, 5, 1);
        allocEntity(74, 35, 23, 40, 52, 47, 35, 5, 1);
        allocEntity(73, 45, 0, 25, 15, 24, 18, 5, 1);
        BaseForm.initialUnits[0] = allocEntity(287, 52, 0, 0, 13, 49, 0, 6, 1);
        BaseForm.initialUnits[1] = allocEntity(300, 52, 13, 0, 15, 49, 43, 6, 1);
        BaseForm.capacity = 8;
        BaseForm.nodeScreenX[0] = 106;
        BaseForm.nodeScreenY[0] = 85;
        BaseForm.nodeScreenX[1] = 138;
        BaseForm.nodeScreenY[1] = 101;
        BaseForm.nodeScreenX[2] = 198;
        BaseForm.nodeScreenY[2] = 131;
        BaseForm.nodeScreenX[3] = 230;
        BaseForm.nodeScreenY[3] = 147;
        BaseForm.nodeScreenX[4] = 54;
        BaseForm.nodeScreenY[4] = 111;
        BaseForm.nodeScreenX[5] = 86;
        BaseForm.nodeScreenY[5] = 127;
        BaseForm.nodeScreenX[6] = 146;
        BaseForm.nodeScreenY[6] = 157;
        BaseForm.nodeScreenX[7] = 178;
        BaseForm.nodeScreenY[7] = 173;
        registerUnit(0, 132, 38);
        registerUnit(1, 178, 61);
        registerUnit(2, 268, 106);
        registerUnit(3, 314, 129);
        registerUnit(4, 268, 210);
        registerUnit(5, 222, 233);
        registerUnit(6, 176, 256);
        registerUnit(7, 101, 218);
        registerUnit(8, 55, 195);
        registerUnit(9, 9, 172);
        // Mode 2 does the same for buff ids 3 to 5 and cell ids 10 and 12 to 18.
        buffKind[buffIndexById[3]] = 2;
        buffKind[buffIndexById[4]] = 2;
        buffKind[buffIndexById[5]] = 2;
        cellLock[cellIndex[10]] = 2;
        cellLock[cellIndex[12]] = 2;
        cellLock[cellIndex[13]] = 2;
        cellLock[cellIndex[14]] = 2;
        cellLock[cellIndex[15]] = 2;
        cellLock[cellIndex[16]] = 2;
        cellLock[cellIndex[17]] = 2;
        cellLock[cellIndex[18]] = 2;
    }
    int i; 
	// For each hire slot, the point is offset by (12, 38), the main button by (-5, -2) and the alt
	// button by (1, 25). In mode 0, slot 0 at (220, 120) gives point (232, 158), button (215, 118)
	// and alt (221, 145).
	for (int m = 0; m < BaseForm.capacity; ++m) {
        setScaledOffset(m, BaseForm.nodeScreenX[m] + 12, BaseForm.nodeScreenY[m] + 38);
        // The returned entity index is kept per slot so the next build can zero its cell, and
        // cellOwner maps the button back to its slot.
        i = allocEntity(BaseForm.nodeScreenX[m] - 5, BaseForm.nodeScreenY[m] - 2, 0, 0, 54, 48, 36, 1, 1);
        BaseForm.nodeButton[m] = i;
        BaseForm.cellOwner[i] = m;
        i = allocEntity(BaseForm.nodeScreenX[m] + 1, BaseForm.nodeScreenY[m] + 25, 0, 0, 19, 20, 19, 4, 1);
        BaseForm.nodeButtonAlt[m] = i;
    }
    // Re-creates tiles only for kind-0 entries that have a target; an entry with a negative target
    // gets none.
    for (int m = 0; m < BaseForm.entryCount; ++m) {
        if (BaseForm.entryKind[m] == 0 && BaseForm.entryTarget[m] >= 0) {
            placeTilesAt(m, BaseForm.entryTarget[m]);
        }
    }
    int n;
    // Stage 1 resets only units with alive above 0, and every layout places point 200, their
    // start; other stages leave units as they are.
    if (stage == 1) {
        int j2 = BaseForm.unitCount;
        for (i = 0; i < j2; ++i) {
            if (BaseForm.alive[i] > 0) {
                BaseForm.actorState[i] = 0;
                BaseForm.idleTime[i] = 0;
                BaseForm.currentPoint[i] = 200;
                BaseForm.loopIntK[i] = -1;
                BaseForm.attackTimer[i] = 0;
                BaseForm.actionTimer[i] = 0;
                BaseForm.actorSubState[i] = 0;
                BaseForm.loopByteF[i] = 0;
                // The start position is read through currentPoint, so point 200 must already be
                // set by the layout above.
                BaseForm.posX[i] = (short)BaseForm.nodeX2[BaseForm.currentPoint[i]];
                BaseForm.posY[i] = (short)BaseForm.nodeY2[BaseForm.currentPoint[i]];
                int k2 = BaseForm.lockState[i].length;
                for (n = 0; n < k2; ++n) {
                    (BaseForm.lockState[BaseForm.actorSlot[i]])[n] = 0;
                }
                // Row 0's length bounds every row, so all rows of loopShortPairA and
                // loopShortPairB must be at least that long.
                k2 = BaseForm.loopShortPairA[0].length;
                for (n = 0; n < k2; ++n) {
                    (BaseForm.loopShortPairA[i])[n] = 0;
                    (BaseForm.loopShortPairB[i])[n] = 0;
                }
                BaseForm.loopShortN[i] = 0;
                BaseForm.loopShortO[i] = 0;
                BaseForm.entityKind[BaseForm.actorSlot[i]] = 0;
                // Role 1 starts at once and role 2 after 8. Other roles wait 16 + 8 * homePoint,
                // e.g. home slot 2 waits 32.
                if (BaseForm.actorRole[i] == 1) {
                    BaseForm.delayTimer[i] = 0;
                }
                else if (BaseForm.actorRole[i] == 2) {
                    BaseForm.delayTimer[i] = 8;
                }
                else {
                    BaseForm.delayTimer[i] = (short)(16 + 8 * BaseForm.homePoint[i]);
                }
            }
        }
    }
    // Raised only after the whole map and the units are in place.
    BaseForm.dirty = 1;
    Config.applyConfig(2, BaseForm.gameMode);
}

/**
 * Treats id 1 as hiring cast index tag and id 2 as rebuilding the ranking of active items; other
 * ids change nothing.
 */
public static void handleTrigger(int id, int tag) {
	int x = 0;
	if (id == 1) {
		// Takes the lowest slot with a negative slotOwner; freeSlot2 stays -1 when every slot
		// below capacity is taken.
		freeSlot2 = -1;
		for (int m = 0; m < capacity; ++m) {
			if (slotOwner[m] < 0) {
				freeSlot2 = m;
				break;
			}
		}
		castIndex = tag;
		// A negative result from spawnEntry means nothing is hired and none of the state below
		// changes.
		freeSlot = spawnEntry(tag, 0);
		if (freeSlot >= 0) {
			// shiftOffset receives the hired cast's symbolCodeD value, negated and widened to
			// long, together with 3.
			shiftOffset((long) -symbolCodeD[castIndex], 3);
			// Links actor and slot both ways and delays the actor by 10 per slot index, e.g. slot
			// 2 waits 20.
			homePoint[freeSlot] = freeSlot2;
			slotOwner[homePoint[freeSlot]] = freeSlot;
			delayTimer[freeSlot] = (short)(freeSlot2 * 10);
			actorState[freeSlot] = 0;
			actionFlag = 1;
			initEntry(41, 60, actorSlot[freeSlot]);
			// Removes every copy of the hired cast from candidateList2 by filtering into
			// candidateList and copying back, e.g. [4, 7, 4, 9] with cast 4 leaves [7, 9] and
			// applicantCount 2.
			candidateCount = 0;
			for (int m = 0; m < applicantCount; ++m) {
				if (castIndex != candidateList2[m]) {
					candidateList[candidateCount++] = candidateList2[m];
				}
			}
			applicantCount = 0;
			for (int m = 0; m < candidateCount; ++m) {
				candidateList2[applicantCount++] = candidateList[m];
			}
			roundCounter = 0;
			// choiceMode is 0 when no applicants remain and 10 otherwise; it is passed on to
			// layoutMessage.
			if (applicantCount == 0) {
				choiceMode = 0;
			}
			else {
				choiceMode = 10;
				choiceExtra = 0;
			}
			// the hired staff member answers with a randomly chosen line
			int d = randomInt(100);
			// The line is picked by bucket: d up to 20, up to 50, up to 60, then the rest split by
			// gauge below 20. The third bucket names the oldest active item only when baseValue /
			// 48 + 1 >= 3, which means baseValue is at least 96, and difficulty is at least 3.
			String s = d <= 20 ? formatLabel("ありがとうございます!!|<0>で名作を生み出せるよう頑張ります。", bestTitle) : d <= 50 ? formatLabel("とっても嬉しいです。早く<0>の仕事に慣れて活躍したいと思います。", bestTitle) : d <= 60 ? baseValue / 48 + 1 >= 3 && difficulty >= 3 ? Localizer.convertForDisplay("採用ありがとうございます。") + formatLabel("<0>のような人気作をめざして頑張ります!!", itemNames[findOldestActive()]) : Localizer.convertForDisplay("あ、これは友達が勝手に応募したんですよね。/まあ決まったからには頑張りますからよろしくね。") : gauge < 20 ? formatLabel("あら、受かりましたか。|<0>なんて聞いたことなかったのですが…/早く有名になるよう私が頑張るのでよろしくね!!", bestTitle) : formatLabel("わぁ!!本当ですか。|<0>で働けるなんて夢のようです。/これからの活躍に期待して下さい。", bestTitle);
			// The size argument is 14 for Japanese display and 15 otherwise; the speaker label and
			// both portraits come from the hired cast index.
			layoutMessage(s, choiceMode, 1, Localizer.isJapanese() ? 14 : 15, 4, formatLabel("<0>さん", slotNamesD[castIndex]), staffPortraitA[castIndex], staffPortraitB[castIndex]);
		}
	}
	else if (id == 2) {
		// Collects indexes with activeFlag 1 in ascending order, then insertion-sorts them by
		// descending baseValues. The strict > keeps equal values in collection order, e.g.
		// baseValues 5, 9, 7, all active, give 1, 2, 0.
		selectedCount = 0;
		for (int m = 0; m < activeFlag.length; ++m) {
			if (activeFlag[m] == 1) {
				outputLevelA[selectedCount++] = m;
			}
		}
		for (int m = x; m < selectedCount; ++m) {
			for (int j = m; j > 0 && baseValues[outputLevelA[j]] > baseValues[outputLevelA[j - 1]]; --j) {
				int n3 = outputLevelA[j - 1];
				outputLevelA[j - 1] = outputLevelA[j];
				outputLevelA[j] = n3;
			}
		}
	}
}

/**
 * Adds 150 for each placed entry whose target cell type is 5 to the cast's symbolWeightD and caps
 * the sum at 999, e.g. 700 + 2 * 150 = 1000 returns 999. There is no lower bound.
 */
public static int capScore(int i) {
    int n = BaseForm.symbolWeightD[i] + BaseForm.equipFlags[5] * 150;
    return (n <= 999) ? n : 999;
}

/**
 * Compacts activeIds, counts the live ids, sets the done flags and recounts equipFlags from the
 * placed entries.
 */
public static void refreshCounts() {
	int x = 0;
    // Each -1 found shifts the rest left by one and refills the last element with -1; the outer
    // loop never tests the last element itself.
    for (int m = 0; m < BaseForm.activeIds.length - 1; ++m) {
        if (BaseForm.activeIds[m] == -1) {
            for (int j = m; j < BaseForm.activeIds.length - 1; ++j) {
                BaseForm.activeIds[j] = BaseForm.activeIds[j + 1];
            }
            BaseForm.activeIds[BaseForm.activeIds.length - 1] = -1;
        }
    }
    // activeCount counts every non-negative id wherever it sits, so it does not depend on the
    // compaction.
    BaseForm.activeCount = 0;
    for (int m = 0; m < BaseForm.activeIds.length; ++m) {
        if (BaseForm.activeIds[m] >= 0) {
            ++BaseForm.activeCount;
        }
    }
    // A done flag is set once its counter reaches 2 and is never cleared here.
    for (int m = 0; m < BaseForm.eventCount; ++m) {
        if (BaseForm.channelStateA[m] >= 2) {
            BaseForm.channelFlagsA[m] = 1;
        }
    }
    for (int m = 0; m < BaseForm.gridCount2; ++m) {
        if (BaseForm.gridHits[m] >= 2) {
            BaseForm.gridDone[m] = 1;
        }
    }
    for (int m = 0; m < BaseForm.flagCount; ++m) {
        if (BaseForm.flagHits[m] >= 2) {
            BaseForm.flagDone[m] = 1;
        }
    }
    // equipFlags is zeroed, then recounted by target cell type for kind-0 entries that have a
    // target, so every cellType value must be below equipFlags.length.
    for (int m = 0; m < BaseForm.equipFlags.length; ++m) {
        BaseForm.equipFlags[m] = 0;
    }
    for (int m = x; m < BaseForm.entryCount; ++m) {
        if (BaseForm.entryTarget[m] >= 0 && BaseForm.entryKind[m] == 0) {
            int[] equipFlags = BaseForm.equipFlags;
            int cellType = BaseForm.cellType[BaseForm.entryTarget[m]];
            ++equipFlags[cellType];
        }
    }
}

/**
 * Removes the tiles this entry owns; unless target is -1, it then creates one tile per band row
 * whose bandGainA equals the target's cell type.
 */
public static void placeTilesAt(int entry, int target) {
    // Old tiles are found by cellValue above 0, kind 3 and cellOwner equal to entry, the owner
    // written on each tile created below.
    for (int m = 0; m < cellCount; ++m) {
        if (cellValue[m] > 0 && cellKind[m] == 3 && cellOwner[m] == entry) {
            cellValue[m] = 0;
        }
    }
    if (target != -1) {
        for (int m = 0; m < particleCount; ++m) {
            if (bandGainA[m] == cellType[target]) {
                // Each tile sits at the entry's nodeX/nodeY plus the row's bandGainC/bandGainD
                // offset, e.g. node (100, 50) with offset (4, -6) gives (104, 44).
                int n = allocEntity(nodeX[entry] + bandGainC[m], nodeY[entry] + bandGainD[m], bandGainE[m], bandGainF[m], bandGainG[m], bandGainH[m], bandGainI[m], 3, 1);
		        tileVariant[n] = (byte)bandGainB[m];
		        cellOwner[n] = entry;
            }
        }
    }
}
}
