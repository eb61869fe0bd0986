/*
 * Holds the shared static tables for a game and the routines that fill and use them. A loader
 * calls the add methods one record at a time: each one appends a row at its own counter and, for
 * most kinds, records both the id-to-row and the row-to-id mapping, so later code can look up
 * either way. The arrays are never allocated here, so they must be sized before any add call, and
 * every counter must stay below its array's length. The remaining helpers draw numbers as digit
 * sprites from the images array, format grouped numbers, keep income and expense totals in step
 * with budget, and link map nodes into a distance-weighted graph.
 */
package app.game;
import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.util.Localizer;
import java.util.Random;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GameView;
import ralrarex.android.util.TextUtil;
import ralrarex.android.util.SerialBlock;
import java.io.IOException;
import ralrarex.android.frame.GestureEvent;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.ConfirmDialog;
import app.main.Game;
import screen.Layer;
import screen.LayerManager;
import screen.Layers;
import screen.Overlay;
// 基本フォームクラス

/**
 * Every member is static, so all callers share one copy of this state, whatever the Job instance.
 */

/**
 * Apart from draw, which advances frameCounter2, all the logic is static and works on the
 * class-level fields below.
 */

/**
 * Job subclass whose static fields carry the whole game state that the event handlers read and
 * change; the instance fields give access to the platform and the game object.
 */

/**
 * ユニット管理
 */
public class BaseForm extends Job {
	/**
	 * Number of points appended by addPoint; it is also the next free slot in barU, barV and barW.
	 */
	static int pointCount;
	static int tenantCount;
	static int facilityCount;
	static int recordCount;
	static int staffTotal;
	static int eventCount;
	static int titleCount;
	static int abilityCount;
	static int flagCount;
	static int spellCount;
	/**
	 * Stamp that addEntry gives each new entry and then advances, wrapping back to 0 at
	 * 10,000,000.
	 */
	static int tickCounter;
	static int gridCount;
	static int gridCount2;
	/**
	 * Running balance that shiftOffset moves by each signed offset.
	 */
	public static int budget;
	static int activeIndex;
	static int effectCount2;
	static int buffCount;
	/**
	 * High-water mark of used entity slots: allocEntity raises it to slot + 1 whenever it hands
	 * out a slot at or beyond it.
	 */
	static int cellCount;
	/**
	 * Set to 1 whenever allocEntity fills a slot.
	 */
	static int dirty;
	/**
	 * Parallel point columns filled by addPoint; they hold at most 96 points, and a 97th call
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static int[] barU = new int[96];
	static int[] barV = new int[96];
	static int[] barW = new int[96];
	/**
	 * Node coordinates for up to 512 nodes; linkNodes reads them to get edge lengths.
	 */
	static int[] nodeX2 = new int[512];
	static int[] nodeY2 = new int[512];
	/**
	 * Per-node count of edges stored so far, which is also the next free column in that node's
	 * cellTypes and cellCounts rows; as a byte it wraps past 127.
	 */
	static byte[] nodeEdgeCount = new byte[512];
	/**
	 * Adjacency rows: cellTypes[n][k] is the k-th neighbour of node n and cellCounts[n][k] the
	 * length linkNodes computed for that edge.
	 */
	static short[][] cellTypes;
	static int[][] cellCounts;
	static int[] cellLock;
	static int[] cellType;
	static int[] cellIndex;
	static String[] slotNameB;
	static int[] slotRateA;
	static int[] slotRateB;
	static int[][][] presetBankTable;
	static int[] staffIdByIndex;
	static int[] staffIndexById;
	static byte[] staffLevels;
	static String[] staffDescs;
	static int[] staffPrices;
	static short[][] baseStats;
	static byte[][] symbolBitsA;
	static byte[][] symbolBitsB;
	static short[] hp;
	static short[] staffMaxHp;
	static byte[] favoriteJobs;
	static byte[] staffFlags;
	static int[] staffJobs;
	static byte[][] requirements;
	static int[] facilityKind;
	static int[] facilityIdByIndex;
	static int[] facilityIndexById;
	static String[] facilityName;
	static int[] facilityIncome;
	static int[] facilitySize;
	static int[] facilityUpkeep;
	static int[] facilityCost;
	static int[][] facilityStats;
	static int[][] facilityBonus;
	static int[] noteStateA;
	static int[] noteStateB;
	static int[] noteStateC;
	static String[] noteNamesA;
	static String[] noteNamesB;
	static int[] noteValueA;
	static int[] noteValueB;
	static int[] noteValueC;
	static int[] noteValueD;
	static int[][] noteRangeTable;
	static int[] abilityKind;
	static int[] abilityIdByIndex;
	static int[] abilityIndexById;
	static String[] abilityDesc;
	static int[] abilityA;
	static int[] abilityC;
	static int[] abilityD;
	static int[] abilityF;
	static int[] abilityCost;
	static int[] abilityB;
	static int[] abilityE;
	static int[] abilityFlag;
	static int[] abilityG;
	static int[] abilityH;
	static int[][] abilityRangeA;
	static int[][] abilityRangeB;
	static int[] channelStateA;
	static int[] channelStateB;
	static int[] channelStateC;
	static int[] channelStateD;
	static int[] channelStateE;
	static int[] channelStateF;
	static int[] channelStateH;
	static int[] channelStateI;
	static int[] effectStateB;
	static int[] effectStateA;
	static int[] effectStateC;
	static String[] effectNamesA;
	static int[] effectStateD;
	static int[] effectStateE;
	static byte[] faceUnlocked;
	static byte[] bodyUnlocked;
	static int[] flagHits;
	static int[] itemIdByIndex;
	static int[] itemIndexById;
	static String[] itemDesc;
	static String[] itemIcon;
	static int[] itemA;
	static int[] guestIdTable;
	static int[] itemF;
	static int[] itemG;
	static int[] itemC;
	static int[] itemD;
	static int[] itemI;
	static int[] itemH;
	static int[] itemB;
	static int[][] itemValues;
	static int[][] itemLevels;
	static String[] entryNames;
	static int[] entryDefense;
	static int[] entrySpeed;
	static int[] entryRange;
	static int[] entryGroup;
	static int[] entryCost;
	static int[] entryKind2;
	static int[] entryFlags;
	static int[] gridHits;
	static int[][] questValues;
	static int[] questIdByIndex;
	static int[] partIndexes;
	static String[] partNames;
	static int[] partWeights;
	static int[] questB;
	static int[] questC;
	static int[] questD;
	static short[][] gridData;
	static String[] logNames;
	static int[][][] ledger;
	static int[] buffKind;
	static int[] buffIdByIndex;
	static int[] buffIndexById;
	static String[] buffName;
	static String[] buffDesc;
	static int[] buffB;
	static int[] buffA;
	static int[] buffC;
	static int[] buffD;
	static int[] effectKind;
	static int[] effectIdByIndex;
	static int[] effectIndexById;
	static String[] effectName;
	static String[] effectDesc;
	static int[] effectA;
	static int[] effectB;
	static int[][] effectValues2;
	static int[] effectC;
	static byte[] entityUsed;
	static byte[] cellValue;
	static int[] cellKind;
	public static int[] cellOwner;
	public static int[] entityX;
	public static int[] entityY;
	static short[] cellMarks;
	static short[] entityH;
	static short[] entityC;
	static short[] entityD;
	static short[] entityLeft;
	static short[] entityTop;
	static short[] entityE;
	static short[] entityF;
	static short[] entityRight;
	static byte[] entityKind;
	/**
	 * Sprite sheets; the number drawers read digit glyphs from images[3] and images[0].
	 */
	static ImageBuffer[] images;

	protected BaseForm(int mode) {
		super(mode);
	}

	/**
	 * Returns whatever Localizer.isJapanese reports; no load state is checked.
	 */
	protected static boolean isLoaded() {
		return Localizer.isJapanese();
	}

	/**
	 * Claims a slot from findFreeSlot and resets every per-entity column in it, so stale values
	 * from an earlier user of the slot never survive. A negative slot is returned unchanged and
	 * touches no state, so callers must test for it. The coordinates and extents are cast to
	 * short, so only their low 16 bits are kept.
	 */
	private static int allocEntity(int x, int y, int marks, int h, int left, int top, int right, int kind, int type) {
		int slot = findFreeSlot();
		if (slot >= 0) {
			entityUsed[slot] = 1;
			entityKind[slot] = (byte)type;
			cellKind[slot] = kind;
			cellOwner[slot] = 0;
			cellValue[slot] = 0;
			entityX[slot] = (short)x;
			entityY[slot] = (short)y;
			entityC[slot] = 0;
			entityD[slot] = 0;
			entityLeft[slot] = (short)left;
			entityTop[slot] = (short)top;
			entityE[slot] = 0;
			entityF[slot] = 0;
			entityRight[slot] = (short)right;
			cellMarks[slot] = (short)marks;
			entityH[slot] = (short)h;
			if (cellCount <= slot)
				cellCount = slot + 1;
			dirty = 1;
		}

		return slot;
	}

	/**
	 * Draws a right-aligned number that ends at x, one 10x12 glyph per digit, and returns
	 * s.length() * 8. Style 1 or 2 picks another glyph row (source y 12 or 24) for positive
	 * values, while negative values always use row 0 and draw no sign. For Integer.MIN_VALUE the
	 * negation stays negative, so nothing is drawn and -1 is returned.
	 */
	public static int drawNumber(DrawTarget g, int x, int y, int value, int style) {
		boolean isPositive = true;
		int width = -1;
		if (value < 0) {
			isPositive = false;
			value = -value;
		}
		if (value >= 0) {
			String s = Integer.toString(value);

			int colorIndex = 0;
			if (isPositive) {
				if (style == 0)
					colorIndex = 0;
				else if (style == 1)
					colorIndex = 12;
				else if (style == 2)
					colorIndex = 24;
			}

			int sx = 0, sy = 0, sw = 10, sh = 12;

			// dx is x minus the total digit width; adding that width back in the loop puts digit i
			// (counted from the right) at x - (i + 1) * 10. For 42, the 2 goes at x - 10 and the 4
			// at x - 20.
			int dx = x + sx + (s.length() * sw + sy) * -1;

			// digits are drawn right to left, ending at x
			for (int i = 0; i < s.length(); ++i) {
				// Takes one character at a time from the end of the string; its digit value picks
				// the source column ch * 10 + 80.
				int ch = Integer.parseInt(s.substring(s.length() - i - 1, s.length() - i));
				g.drawRegion(images[3], dx + (s.length() * sw + sy) - i * sw - sw, y, ch * sw + 80, colorIndex, sw, sh);
			}

			// This width uses 8 px per digit rather than the 10 px step used when drawing, so a
			// 3-digit value reports 24.
			width = s.length() * (sw - 2) + sy;
		}
		return width;
	}

	/**
	 * Same as drawNumberStyled with glyph row 0.
	 */
	public static int drawNumberAligned(DrawTarget g, int x, int y, int value, int style, int align) {
		return drawNumberStyled(g, x, y, value, style, align, 0);
	}

	/**
	 * Draws a number from images[0] with 8x10 digits, an optional leading mark and a thousands
	 * mark, and returns the width of the digits plus bit0. The width does not count bit1.
	 */
	public static int drawNumberStyled(DrawTarget g, int x, int y, int value, int style, int align, int color) {
		boolean isPositive = true;
		int width = -1;
		if (value < 0) {
			isPositive = false;
			value = -value;
		}
		if (value >= 0) {
			String s = Integer.toString(value);

			// bit0 and bit1 reserve room for the marks: style 1 reserves 10 for the 9-wide mark,
			// style 2 reserves 9 for the sign glyph, and style 3 reserves both.
			int bit0 = 0;
			int bit1 = 0;
			if (style == 1) {
				bit1 = 10;
			}
			if (style == 2) {
				bit0 = 9;
			}
			if (style == 3) {
				bit1 = 10;
				bit0 = 9;
			}

			// Picks the source row: negative values always use row 20, whatever color is given;
			// for positive values, colors 0 to 3 map to rows 0, 10, 20 and 30.
			int sy = 0;
			if (!isPositive)
				sy = 20;
			else if (color == 0 && isPositive)
				sy = 0;
			else if (color == 1 && isPositive)
				sy = 10;
			else if (color == 2 && isPositive)
				sy = 20;
			else if (color == 3 && isPositive)
				sy = 30;

			int sw = 8, sh = 10;

			// align 1: right-aligned at x, align -1: centred on x
			int dx = 0;
			// Any other align leaves dx at 0, so the number starts at x. For style 0 and 123,
			// align 1 gives dx = -24, so the last digit ends exactly at x; align -1 gives dx =
			// -(24 / 2 + 2) = -14.
			if (align == 1)
				dx = -(s.length() * sw + bit0 + bit1);
			if (align == -1)
				dx = -((bit1 + (s.length() * sw + bit0)) / 2 + 2);

			if (style == 1 || style == 3) {
				// With style 3, bit0 is 9, so this mark sits right after the 8-wide sign glyph
				// drawn at x + dx.
				g.drawRegion(images[0], x + dx + bit0, y, 0, sy, 9, 10);
			}

			if (style == 2 || style == 3) {
				// Negative values take the glyph at source x 100 and positive ones the glyph at
				// 92.
				if (isPositive)
					g.drawRegion(images[0], x + dx, y, 92, sy, 8, sh);
				else
					g.drawRegion(images[0], x + dx, y, 100, sy, 8, sh);
			}

			if (style == 1 || style == 3) {
				// Shifts the digits past the 9-wide mark just drawn.
				dx += 9;
			}

			for (int i = 0; i < s.length(); ++i) {
				int ch = Integer.parseInt(s.substring(s.length() - i - 1, s.length() - i));
				// Digit i from the right starts at x + dx + bit0 + (s.length() - i - 1) * 8, so
				// the digits run left to right across the reserved width.
				g.drawRegion(images[0], x + dx + (s.length() * sw + bit0) - i * sw - sw, y, ch * sw + 9, sy, sw, sh);

				// thousands separator
				if (i > 0 && i % 3 == 0)
					g.drawRegion(images[0], x + dx + (s.length() * sw + bit0) - i * sw - sw + 6, y + 5, 89, sy + 6, 3, 4);
			}

			width = s.length() * sw + bit0;
		}
		return width;
	}

	/**
	 * Inserts a comma every three digits from the right. The loop bound reads s.length() again on
	 * each pass, so it grows as commas are added: 1234567 gets a comma at index 4 ("1234,567"),
	 * then at 8 - 6 - 1 = 1 ("1,234,567"), and stops when 2 < 9 / 4 fails.
	 */
	public static String formatWithCommas(long value) {
		String result = "";
		if (value >= 0L) {
			StringBuffer s = new StringBuffer(String.valueOf(value));
			for (int i = 0; i < s.length() / 4; ++i) {
				s.insert(s.length() - (i + 1) * 3 - i, ",");
			}
			result = s.toString();
		} else {
			// Negative values are grouped on their magnitude, and the minus sign is added
			// afterwards so the first comma is never placed next to it.
			StringBuffer s = new StringBuffer(String.valueOf(-value));
			for (int i = 0; i < s.length() / 4; ++i) {
				s.insert(s.length() - (i + 1) * 3 - i, ",");
			}
			result = "-" + s.toString();
		}
		return result;
	}

	public static String formatLabel(String prefix, long value) {
		// Passes both arguments straight to formatCurrency.
		return formatCurrency(prefix, value);
	}

	/**
	 * Only a 0 entry becomes 1, so the value 2 that addEntry writes is never lowered.
	 */
	public static void markVisited(int idx) {
		if (faceUnlocked[idx] == 0) {
			faceUnlocked[idx] = 1;
		}
	}

	// connects two nodes in both directions, storing the distance between them
	private static void linkNodes(int a, int b) {
		// d is the squared distance; for nodes at (0,0) and (3,4) it is 25, and both directions
		// store the same sqrtLong(d). Linking a node to itself adds two entries to its own row.
		int dx = nodeX2[b] - nodeX2[a];
		int dy = nodeY2[b] - nodeY2[a];
		int d = dx * dx + dy * dy;

		cellCounts[a][nodeEdgeCount[a]] = (int)sqrtLong(d);
		cellTypes[a][nodeEdgeCount[a]] = (short)b;
		nodeEdgeCount[a] += 1;

		cellCounts[b][nodeEdgeCount[b]] = (int)sqrtLong(d);
		cellTypes[b][nodeEdgeCount[b]] = (short)a;
		nodeEdgeCount[b] += 1;
	}

	public static void addPoint(int x, int y, int id) {
		barU[pointCount] = x;
		barV[pointCount] = y;
		barW[pointCount] = id;
		pointCount += 1;
	}

	public static void addRecord(int a, int b, int c, int d) {
		// Records are packed four per outer row: record 5 goes to presetBankTable[1][1].
		presetBankTable[recordCount / 4][recordCount % 4][0] = a;
		presetBankTable[recordCount / 4][recordCount % 4][1] = b;
		presetBankTable[recordCount / 4][recordCount % 4][2] = c;
		presetBankTable[recordCount / 4][recordCount % 4][3] = d;
		recordCount += 1;
	}

	public static void addGridCell(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l) {
		// Each row needs at least 15 columns. Columns 9 and 12 always start at 0 and column 14 at
		// -1, whatever the arguments are.
		gridData[gridCount][0] = (short)a;
		gridData[gridCount][1] = (short)b;
		gridData[gridCount][2] = (short)c;
		gridData[gridCount][3] = (short)d;
		gridData[gridCount][4] = (short)e;
		gridData[gridCount][5] = (short)f;
		gridData[gridCount][6] = (short)g;
		gridData[gridCount][7] = (short)h;
		gridData[gridCount][8] = (short)i;
		gridData[gridCount][9] = 0;
		gridData[gridCount][10] = (short)j;
		gridData[gridCount][11] = (short)k;
		gridData[gridCount][12] = 0;
		gridData[gridCount][13] = (short)l;
		gridData[gridCount][14] = -1;
		gridCount += 1;
	}

	public static void addTypeEntry(int a, int b, String c, int d, int e, int f, int g, int h) {
		// Maps the external id a to the new row and the row back to a; b is narrowed to a byte
		// before it is stored.
		channelStateC[a] = eventCount;
		channelStateB[eventCount] = a;
		channelStateA[eventCount] = (byte)b;
		stageNames[eventCount] = c;
		channelStateF[eventCount] = d;
		channelStateD[eventCount] = e;
		channelStateH[eventCount] = f;
		channelStateI[eventCount] = g;
		extraCosts[eventCount] = h;
		eventCount += 1;
	}

	public static void addFacility(int index, int typeId, String name, int cost, int income, int upkeep, int size, int statA, int statB, int statC, int statD, int bonusA, int bonusB, int bonusC, int bonusD) {
		// Registering an id twice appends a second row and repoints facilityIndexById to it, but
		// the older row stays in facilityIdByIndex. typeId is cut to a byte, so only values from
		// -128 to 127 survive.
		facilityIndexById[index] = facilityCount;
		facilityIdByIndex[facilityCount] = index;
		facilityKind[facilityCount] = (byte)typeId;
		facilityName[facilityCount] = name;
		facilityCost[facilityCount] = cost;
		facilityIncome[facilityCount] = income;
		facilityUpkeep[facilityCount] = upkeep;
		facilitySize[facilityCount] = size;
		facilityStats[facilityCount][0] = statA;
		facilityStats[facilityCount][1] = statB;
		facilityStats[facilityCount][2] = statC;
		facilityStats[facilityCount][3] = statD;
		facilityBonus[facilityCount][0] = bonusA;
		facilityBonus[facilityCount][1] = bonusB;
		facilityBonus[facilityCount][2] = bonusC;
		facilityBonus[facilityCount][3] = bonusD;
		facilityCount += 1;
	}

	/**
	 * Appends one unit row at staffTotal; the parameters are stored as given except where narrowed
	 * to short or byte.
	 */
	public static void addUnit(int index, int typeId, String name, int a, int b, int c, int d, int e, int f, int g, int h, int baseHp, int i, int j, int k, int favoriteJob, int l, int m, int n, int p, int q, int r, int s, int t, int u, String desc) {
		int dataIndex = staffTotal;
		staffIndexById[index] = dataIndex;
		staffIdByIndex[dataIndex] = index;
		staffTypes[dataIndex] = (byte)typeId;
		staffNames[dataIndex] = name;
		staffFaceIds[dataIndex] = a;
		staffBodyIds[dataIndex] = b;

		baseStats[dataIndex][0] = (short)c;
		baseStats[dataIndex][1] = (short)d;
		baseStats[dataIndex][2] = (short)e;
		baseStats[dataIndex][3] = (short)f;
		baseStats[dataIndex][4] = (short)g;
		// The sixth base stat comes from randomInt(5) + 1 on every call rather than from an
		// argument, so loading the same data twice can give different values.
		baseStats[dataIndex][5] = (short)(randomInt(5) + 1);

		symbolBitsA[dataIndex][0] = 1;
		symbolBitsB[dataIndex][0] = 1;

		staffLevels[dataIndex] = (byte)h;
		// Health is stored at ten times the given value, and both columns start equal: a baseHp of
		// 12 gives 120.
		hp[dataIndex] = (short)(baseHp * 10);
		staffMaxHp[dataIndex] = (short)(baseHp * 10);

		staffPrices[dataIndex] = i;
		staffSalaries[dataIndex] = j;

		staffJobs[dataIndex] = (byte)k;
		favoriteJobs[dataIndex] = (byte)favoriteJob;
		staffFlags[dataIndex] = (byte)l;

		requirements[dataIndex][0] = (byte)m;
		requirements[dataIndex][1] = (byte)n;
		requirements[dataIndex][2] = (byte)p;
		requirements[dataIndex][3] = (byte)q;
		requirements[dataIndex][4] = (byte)r;
		requirements[dataIndex][5] = (byte)s;
		requirements[dataIndex][6] = (byte)t;
		requirements[dataIndex][7] = (byte)u;

		staffDescs[dataIndex] = desc;

		// the unit's own kind always counts as met
		if (requirements[dataIndex][staffJobs[dataIndex]] == 0) {
			requirements[dataIndex][staffJobs[dataIndex]] = 1;
		}
		staffTotal += 1;
	}

	public static void addItem(int index, int typeId, String name, int favoriteTypeA, int favoriteTypeB, int attr3, int attr4, int priceId, int b, int c, int aAttr, int bAttr, int cAttr, int dAttr, int aLevel, int bLevel, int cLevel, int dLevel, int eLevel, int fieldE, int fieldF, String desc, String imgName) {
		itemIndexById[index] = flagCount;
		itemIdByIndex[flagCount] = index;
		flagHits[flagCount] = (byte)typeId;
		offerNames[flagCount] = name;
		itemA[flagCount] = favoriteTypeA;
		itemB[flagCount] = favoriteTypeB;
		itemC[flagCount] = attr3;
		itemD[flagCount] = attr4;
		guestIdTable[flagCount] = priceId;
		itemF[flagCount] = b;
		itemG[flagCount] = c;
		itemValues[flagCount][0] = aAttr;
		itemValues[flagCount][1] = bAttr;
		itemValues[flagCount][2] = cAttr;
		itemValues[flagCount][3] = dAttr;
		itemLevels[flagCount][0] = aLevel;
		itemLevels[flagCount][1] = bLevel;
		itemLevels[flagCount][2] = cLevel;
		itemLevels[flagCount][3] = dLevel;
		itemLevels[flagCount][4] = eLevel;
		itemH[flagCount] = fieldE;
		itemI[flagCount] = fieldF;
		itemDesc[flagCount] = desc;
		itemIcon[flagCount] = imgName;
		flagCount += 1;
	}

	public static void addAbility(int a, int b, String c, int d, int e, int f, int g, int h, int i, int j, int k, int l, int m, int n, int p, int q, String r) {
		abilityIndexById[a] = abilityCount;
		abilityIdByIndex[abilityCount] = a;
		abilityKind[abilityCount] = (byte)b;
		abilityRangeA[abilityCount][0] = (byte)d;
		abilityRangeA[abilityCount][1] = (byte)e;
		abilityRangeB[abilityCount][0] = (byte)f;
		abilityRangeB[abilityCount][1] = (byte)g;
		// Every new ability row starts with its flag set to 1.
		abilityFlag[abilityCount] = 1;
		stationNames[abilityCount] = c;
		// The stored cost is scaled by 10000, so h = 3 gives 30000, and an h above 214748
		// overflows int.
		baseCosts[abilityCount] = h * 10000;
		abilityA[abilityCount] = i;
		costRates[abilityCount] = j;
		abilityC[abilityCount] = k;
		abilityD[abilityCount] = l;
		abilityE[abilityCount] = m;
		abilityF[abilityCount] = n;
		abilityG[abilityCount] = p;
		abilityH[abilityCount] = q;
		abilityDesc[abilityCount] = r;
		abilityCount += 1;
	}

	public static void addEffect(int index, int typeId, String name, int durationMin, int durationMax, int d, int e, int f, int g, int h, int i, String desc) {
		effectIndexById[index] = effectCount2;
		effectIdByIndex[effectCount2] = index;

		effectKind[effectCount2] = (byte)typeId;
		effectName[effectCount2] = name;
		effectA[effectCount2] = durationMin;
		effectB[effectCount2] = durationMax;
		effectValues2[effectCount2][0] = d;
		effectValues2[effectCount2][1] = e;
		effectValues2[effectCount2][2] = f;
		effectValues2[effectCount2][3] = g;
		effectValues2[effectCount2][4] = h;
		effectC[effectCount2] = i;
		effectDesc[effectCount2] = desc;
		effectCount2 += 1;
	}

	public static void addBuff(int index, int typeId, String name, int priceA, int priceB, int originalCount, int multiplier, String desc) {
		buffKind[buffCount] = (byte)typeId;
		buffIdByIndex[buffCount] = index;
		buffIndexById[index] = buffCount;
		buffName[buffCount] = name;
		buffA[buffCount] = priceA;
		buffB[buffCount] = priceB;
		buffC[buffCount] = originalCount;
		buffD[buffCount] = multiplier;
		buffDesc[buffCount] = desc;
		buffCount += 1;
	}

	public static void addCategory(int index, int typeId, String name, int attack, int defense, String desc) {
		cellIndex[index] = tenantCount;
		cellType[tenantCount] = index;
		cellLock[tenantCount] = (byte)typeId;
		tenantNames[tenantCount] = name;
		slotRateA[tenantCount] = attack;
		slotRateB[tenantCount] = defense;
		slotNameB[tenantCount] = desc;
		tenantCount += 1;
	}

	public static void addSpell(int index, String name, int durationMin, int durationMax) {
		effectStateC[index] = spellCount;
		effectStateA[spellCount] = index;
		// New spell rows always start with state 2.
		effectStateB[spellCount] = 2;
		effectNamesA[spellCount] = name;
		effectStateD[spellCount] = durationMin;
		effectStateE[spellCount] = durationMax;
		spellCount += 1;
	}

	public static void addQuest(int index, String name, int weight, int hpMin, int hpMax, int hpPer, int rewardMin, int rewardMax) {
		partIndexes[index] = gridCount2;
		questIdByIndex[gridCount2] = index;
		// Every new quest row starts with a hit count of 1.
		gridHits[gridCount2] = 1;

		partNames[gridCount2] = name;
		partWeights[gridCount2] = weight;
		questB[gridCount2] = hpMin;
		questC[gridCount2] = hpMax;
		questD[gridCount2] = hpPer;
		questValues[gridCount2][0] = rewardMin;
		questValues[gridCount2][1] = rewardMax;

		gridCount2 += 1;
	}

	/**
	 * Places a named entry at a 1-based column and row and stamps it with tickCounter. A slot
	 * counts as empty only while characterBodyIds[cell] is negative, so callers must reset characterBodyIds to a
	 * negative value before cells can be filled.
	 */
	public static void addEntry(int cell, String name, int col, int row, int field0, int field1, int field2, int field3, int field4) {
		// only fills an empty slot
		if (characterBodyIds[cell] >= 0) {
			return;
		}
		entryNames[cell] = name;
		// Stored 0-based: col 3, row 5 becomes 2, 4, and a row of 0 would give -1 and leave the
		// slot still looking empty.
		characterFaceIds[cell] = col - 1;
		characterBodyIds[cell] = row - 1;

		entrySpeed[cell] = 0;
		entryDefense[cell] = 0;
		entryRange[cell] = 0;
		entryCost[cell] = -1;

		characterAppearances[cell] = 0;
		characterDebut[cell] = 0;
		entryFlags[cell] = 0;
		entryKind2[cell] = 0;

		entryGroup[cell] = tickCounter;

		// Clears every extra column using the length of row 0, so all rows must be at least that
		// long and at least 5 wide.
		for (int i = 0; i < characterTraits[0].length; ++i) {
			characterTraits[cell][i] = 0;
		}
		characterTraits[cell][0] = field0;
		characterTraits[cell][1] = field1;
		characterTraits[cell][2] = field2;
		characterTraits[cell][3] = field3;
		characterTraits[cell][4] = field4;

		// From row index 112 up, the entry marks its row and sets the flag bit for all 150
		// columns; below it, only its own column and row are marked.
		if (characterBodyIds[cell] >= 112) {
			bodyUnlocked[characterBodyIds[cell]] = 2;

			for (int i = 0; i < 150; ++i)
				setFlagBit(i, characterBodyIds[cell]);
		} else {
			faceUnlocked[characterFaceIds[cell]] = 2;
			bodyUnlocked[characterBodyIds[cell]] = 2;

			setFlagBit(characterFaceIds[cell], characterBodyIds[cell]);
		}
		// Pre-increments, then wraps, so 9999999 becomes 0 rather than 10000000.
		tickCounter = ++tickCounter % 10000000;
	}

	public static void addTitle(int index, String name, int coinMin, int coinMax, int expressionMinA, int expressionMaxA, int expressionMinB, int expressionMaxB, String desc) {
		noteStateC[index] = titleCount;
		noteStateB[titleCount] = index;
		noteStateA[titleCount] = 2;
		noteNamesA[titleCount] = name;
		noteRangeTable[titleCount][0] = coinMin;
		noteRangeTable[titleCount][1] = coinMax;
		noteValueD[titleCount] = expressionMaxB;
		noteValueA[titleCount] = expressionMinA;
		noteValueB[titleCount] = expressionMaxA;
		noteValueC[titleCount] = expressionMinB;
		noteNamesB[titleCount] = desc;
		titleCount += 1;
	}

	// positive amounts go to the income row, negative ones to the expense row
	public static void shiftOffset(long offset, int idx) {
		if (offset >= 0L) {
			ledger[idx][0][0] += offset;

			ledger[idx][0][1] += offset;

			ledger[idx][0][2] += offset;
		} else {
			ledger[idx][1][0] += -offset;

			ledger[idx][1][1] += -offset;

			ledger[idx][1][2] += -offset;
		}
		// The compound assignment narrows the long sum back to int implicitly.
		budget += offset;
	}

	public static void addString(String label) {
		// Appends at activeIndex; nothing here resets that index.
		logNames[activeIndex] = label;
		activeIndex += 1;
	}

	public static void showText(String message, int style) {
		// Only the fourth argument depends on the locale, 14 when Japanese and 15 otherwise; the
		// other layout arguments are fixed.
		layoutMessage(message, style, 1, Localizer.isJapanese() ? 14 : 15, 4, "-2", -2, -2);
	}

    static int bonusPhase;
    static int textCount;
    static int textPos;
    static int textSize;
    static int textSpacing;
    static int textAlign;
    static String textSpeaker;
    static int animTick;
    static String pendingMessage;
    static int messageTimer;
    static int messageActive;
    static int particleCount;
    static int costCount;
    static int blinkTimer;
    static int specialFlag;
    static int gameState;
    static int logPos;
    static int logCount;
    static int noticeCount;
    static int gameMode;
    static ImageBuffer barSheet;
    static int choiceMode;
    static ImageBuffer arrowSheet;
    static Random random;
    /**
     * Six grade labels, localized once when the class loads; getAffinity returns an index in 0..5
     * into this array.
     */
    static String[] gradeNames = {localize("普通"), localize("良い"), localize("傑作"), localize("微妙"), localize("悪い"),
            localize("絶妙")};
    static int textCursor = -1;
    /**
     * Holds 80 lines; layoutMessage replaces this array on every call, and the wrapped lines plus
     * their trailing blank lines must fit in it.
     */
    static String[] textLines = new String[80];
    /**
     * The effect tables have 16 slots; a slot is free while its effectActive entry is 0.
     */
    static String[] effectLabels = new String[16];
    static int[] effectValues = new int[16];
    static int[] effectActive = new int[16];
    static int[] effectState = new int[16];
    /**
     * The bandGain arrays run parallel and are indexed by particleCount; addParticle stores a
     * position in A and B and fixed starting values in the rest.
     */
    static int[] bandGainA;
    static int[] bandGainB;
    static int[] bandGainC;
    static int[] bandGainD;
    static int[] bandGainE;
    static int[] bandGainF;
    static int[] bandGainG;
    static int[] bandGainH;
    static int[] bandGainI;
    static int[][] dialogFlags;
    static String[] jobNames;
    static String[] jobDescs;
    static int[][] jobRates;
    /**
     * Type codes per cell and part; getAffinity uses them as indexes into a six-slot tally, so
     * stored values must stay within 0..5.
     */
    static byte[][] stagePartAffinity;
    static byte[][] pairType;
    /**
     * A zero entry marks a free slot for addHitEffect.
     */
    static int[] eventQueue;
    static int[] eventArgs;
    static int[] eventArgs2;
    static String[] rankingNames;
    static int[][] rankingPopularity;
    static int[] commandStateA;
    static int[] rankingFaceIds;
    static int[] rankingBodyIds;
    static int[] logKind;
    static String[] instrumentNamesB;
    static int[] instrumentStateK;
    static int[] instrumentStateL;
    static int[] instrumentStateM;
    static String[] instrumentNamesC;
    static int[] instrumentStateN;
    static int[] instrumentStateO;
    static int[] heroSlots;
    static ImageBuffer[] backgroundSheet;
    static ImageBuffer[] charSheet;
    static ImageBuffer[] bodySheets = new ImageBuffer[25];
    static ImageBuffer[] faceSheets = new ImageBuffer[2];
    static int[][] atanTable;

    /**
     * Appends at logCount with kind 2 and does not check bounds, so a full table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void addLogEntry(String description, int stateK, int stateL) {
        logKind[logCount] = 2;
        instrumentNamesB[logCount] = description;
        instrumentStateK[logCount] = stateK;
        instrumentStateL[logCount] = stateL;
        logCount++;
    }

    /**
     * Takes col and row as 1-based and stores them 0-based, so col 1, row 3 is saved as 0, 2;
     * commandStateA starts at -1, and each rankingPopularity row needs at least five columns.
     */
    public static void addUnitEntry(String name, int col, int row, int popularity0, int popularity1, int popularity2, int popularity3, int popularity4) {
        rankingNames[rankingCount] = name;
        rankingFaceIds[rankingCount] = col - 1;
        rankingBodyIds[rankingCount] = row - 1;
        commandStateA[rankingCount] = -1;
        rankingPopularity[rankingCount][0] = popularity0;
        rankingPopularity[rankingCount][1] = popularity1;
        rankingPopularity[rankingCount][2] = popularity2;
        rankingPopularity[rankingCount][3] = popularity3;
        rankingPopularity[rankingCount][4] = popularity4;
        rankingCount++;
    }

    /**
     * Appends at costCount; the first flag column always starts at 0, and the rest store the given
     * attributes and the four ability rates.
     */
    public static void addDialogEntry(String name, int kindAttr, int attrA, int attrB, int attrC,
                               int storyRate, int characterRate, int visualRate, int musicRate, String text) {
        jobNames[costCount] = name;
        dialogFlags[costCount][0] = 0;
        dialogFlags[costCount][1] = kindAttr;
        dialogFlags[costCount][2] = attrA;
        dialogFlags[costCount][3] = attrB;
        dialogFlags[costCount][4] = attrC;
        jobRates[costCount][0] = storyRate;
        jobRates[costCount][1] = characterRate;
        jobRates[costCount][2] = visualRate;
        jobRates[costCount][3] = musicRate;
        jobDescs[costCount] = text;
        costCount++;
    }

    /**
     * Splits text into textLines, where width is counted in units of 12 pixels and lineHeight is
     * the number of lines per page. A '|' forces a line break. A '/' ends the line and pads with
     * blanks to the next page boundary. Otherwise a line breaks once its measured width reaches
     * the limit.
     */
    public static void layoutMessage(String text, int align, int resetFlag, int width, int lineHeight, String speaker, int size, int spacing) {
        Font toolkit = GameView.getInstance().getCanvas().getFont();
        boolean done = false;
        textCount = 0;
        textCursor = -1;
        textSpeaker = speaker;
        // The speaker code "-2" is replaced by a fixed localized name; any other speaker string is
        // stored unchanged.
        if (speaker.equals("-2")) {
            textSpeaker = Localizer.convertForDisplay("秘山ひしょ子");
        }

        textSize = size;
        textSpacing = spacing;
        textLines = new String[80];
        int pos = 0;
        int lineStart = 0;
        int prevSpace = 0;

        do {
            // Reaching the end flushes whatever remains, even an empty string, so a message always
            // has at least one line.
            if (pos >= text.length()) {
                textLines[textCount++] = text.substring(lineStart, pos);
                done = true;
            } else {
                // Outside Japanese, the index of the latest space is remembered as a word-break
                // point; only a space after the line start is used.
                if (!Localizer.isJapanese() && text.substring(pos, pos + 1).equals(" ")) {
                    prevSpace = pos;
                }

                if (text.substring(pos, pos + 1).equals("|")) {
                    textLines[textCount++] = text.substring(lineStart, pos);
                    lineStart = pos + 1;
                } else if (text.substring(pos, pos + 1).equals("/")) {
                    textLines[textCount++] = text.substring(lineStart, pos);
                    // pad the current page with empty lines
                    if (textCount % lineHeight != 0) {
                        int padCount = lineHeight - textCount % lineHeight;

                        for (int j = 0; j < padCount; j++) {
                            textLines[textCount++] = "";
                        }
                    }

                    lineStart = pos + 1;
                } else if (toolkit.stringWidth(text.substring(lineStart, pos)) >= width * 12) {
                    // When the text has passed the limit, it breaks at the last space if there is
                    // one. Otherwise the character at pos - 1 is cut off and starts the next line.
                    if (toolkit.stringWidth(text.substring(lineStart, pos)) > width * 12) {
                        if (!Localizer.isJapanese() && prevSpace > lineStart) {
                            textLines[textCount++] = text.substring(lineStart, prevSpace);
                            lineStart = prevSpace + 1;
                            prevSpace = 0;
                        } else {
                            textLines[textCount++] = text.substring(lineStart, pos - 1);
                            lineStart = pos - 1;
                        }
                    } else if (!Localizer.isJapanese() && prevSpace > lineStart) {
                        textLines[textCount++] = text.substring(lineStart, prevSpace);
                        lineStart = prevSpace + 1;
                        prevSpace = 0;
                    } else {
                        textLines[textCount++] = text.substring(lineStart, pos);
                        lineStart = pos;
                    }
                }
            }

            ++pos;
        } while (!done);

        // Writes lineHeight blank lines after the last line, so a page that reads past the end
        // gets empty strings; this needs textCount + lineHeight <= 80.
        for (int j = 0; j < lineHeight; ++j) {
            textLines[textCount + j] = "";
        }

        textPos = 0;
        textAlign = align;
        // Only resetFlag 1 rewinds logPos and sets choiceMode to 14; addDialog passes 0, which
        // leaves both untouched.
        if (resetFlag == 1) {
            logPos = 0;
            choiceMode = 14;
        }

    }

    /**
     * Picks one of seven frames from timer / 2 % 7, so each frame lasts two ticks and the cycle
     * repeats every 14 ticks. Each region is offset by about half its size, so it stays centred on
     * (cacheX, cacheY). Frame 5 draws two 38x38 regions on top of each other.
     */
    public static void drawRankIcon(DrawTarget r, int cacheX, int cacheY, int timer) {
        int comboRate = timer / 2 % 7;
        if (comboRate == 0) {
            r.drawRegion(charSheet[5], cacheX - 1, cacheY - 1, 0, 0, 3, 3);
        } else if (comboRate == 1) {
            r.drawRegion(charSheet[5], cacheX - 5, cacheY - 5, 0, 3, 11, 11);
        } else if (comboRate == 2) {
            r.drawRegion(charSheet[5], cacheX - 9, cacheY - 9, 0, 14, 19, 19);
        } else if (comboRate == 3) {
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 19, 0, 38, 38);
        } else if (comboRate == 4) {
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 57, 0, 38, 38);
        } else if (comboRate == 5) {
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 57, 0, 38, 38);
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 95, 0, 38, 38);
        } else if (comboRate == 6) {
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 95, 0, 38, 38);
        }

    }

    /**
     * Draws a box centred on (120, 120) and shifted down by dA. It starts with a 1-pixel border
     * fill and a tiled body, then adds an 18-pixel title band whose pattern scrolls, and finally
     * draws userId in the band with anchor 2.
     */
    public static void drawDialogBox(DrawTarget rec, int width, int height, int dA, String userId) {
        rec.setColor(103, 85, 69);
        rec.fillRect(120 - width / 2 - 1, 120 - height / 2 - 1 + dA, width + 2, height + 2 - 1);
        rec.clipRect((float) (120 - width / 2), (float) (120 - height / 2 + dA), (float) width, (float) (height - 1));

        int i;
        // Draws width / 20 + 1 strips, each 20 pixels wide, so the clip always has the right edge
        // covered; for width 100, six strips span 120 pixels.
        for (i = 0; i < width / 20 + 1; ++i) {
            // 对话框背景
            rec.drawRegion(backgroundSheet[5], 120 - width / 2 + i * 20, 120 - height / 2 + dA, 0, 0, 20, 240);
        }

        rec.resetClip();
        rec.clipRect(120 - width / 2 + 1, 120 - height / 2 + dA + 1, width - 2, 18.0F);
        // The scroll offset animTick / 4 % 9 moves the band 0 to 8 pixels left and repeats every
        // 36 ticks; the second draw fills the 10 pixels beyond the first 240-pixel region.
        rec.drawRegion(backgroundSheet[0], 120 - width / 2 + 1 - animTick / 4 % 9, 120 - height / 2 + dA + 1, 0, 47, 240, 18);
        // 对话框流动底纹
        rec.drawRegion(backgroundSheet[0], 120 - width / 2 + 1 - animTick / 4 % 9 + 240, 120 - height / 2 + dA + 1, 0, 47, 10, 18);
        rec.resetClip();
        rec.setColor(254, 253, 248);
        rec.drawString(userId, 120.0F, 120 - height / 2 - 1 + dA + 15 - 12 + 1, 2);
        // Restores black so later text drawing is not left in the title colour.
        rec.setColor(0, 0, 0);
    }

    /**
     * Builds sum from the channelStateD value of stage and the weights of the chosen parts,
     * then maps sum to a grade. Type codes from stagePartAffinity and pairType can then override that
     * grade.
     */
    public static int getAffinity(int stage, int part1, int part2, int flag) {
        int sum = 0;
        sum += channelStateD[stage];
        if (part1 > 0) {
            sum += partWeights[part1];
        }

        // With no second part, 30% of the first part's weight is added again by integer division;
        // partWeights[part1] is read here even when part1 is 0.
        if (part2 > 0) {
            sum += partWeights[part2];
        } else {
            sum += partWeights[part1] * 30 / 100;
        }

        int result = 0;
        // The ranges map 0-3 to 4, 4-5 to 3, 6 to 5, 7-9 to 0, 10 to 5, 11-12 to 1 and 13 or more
        // to 2; a negative sum keeps 0. Example: a channel value of 2, a weight of 5 and no second
        // part give 2 + 5 + 1 = 8, which is grade 0.
        if (sum >= 0 && sum <= 3) {
            result = 4;
        } else if (sum >= 4 && sum <= 5) {
            result = 3;
        } else if (sum >= 6 && sum <= 6) {
            result = 5;
        } else if (sum >= 7 && sum <= 9) {
            result = 0;
        } else if (sum >= 10 && sum <= 10) {
            result = 5;
        } else if (sum >= 11 && sum <= 12) {
            result = 1;
        } else if (sum >= 13) {
            result = 2;
        }

        if (flag == 1) {
            String str1 = "--組み合わせ 結果" + sum + " " + gradeNames[0];
            String[] channelNames = stageNames;
            if (part1 > 0) {
                String[] names = partNames;
            }

            if (part2 > 0) {
                String[] names = partNames;
            }
        }

        // Tallies three type codes: cell with part 1, cell with part 2, and the pair; index 0 is
        // read when a part is 0.
        int s0 = stagePartAffinity[stage][part1];
        int s1 = stagePartAffinity[stage][part2];
        int side = pairType[part1][part2];
        int[] counts = new int[6];
        counts[s0]++;
        counts[s1]++;
        counts[side]++;
        // The blocks run in order, so a later one overwrites an earlier special, and codes 0 and 3
        // never trigger one. Codes {4,1,0} give 5. Codes {1,1,0} give 2. Codes {2,0,0} give 1.
        // Codes {0,0,3} keep the sum-based grade.
        int special = -1;
        if (counts[4] > 0) {
            if (counts[4] < 2 && counts[1] > 0) {
                special = 5;
            } else {
                special = 4;
            }
        }

        if (counts[1] > 0) {
            if (counts[1] >= 2) {
                if (counts[4] > 0) {
                    special = 5;
                } else {
                    special = 2;
                }
            } else {
                if (counts[4] == 0) {
                    special = 1;
                }
            }
        }

        if (counts[2] > 0) {
            if (counts[4] > 0) {
                special = 5;
            } else if (counts[2] >= 2) {
                special = 2;
            } else if (counts[1] > 0) {
                special = 2;
            } else {
                special = 1;
            }
        }

        if (special >= 0) {
            result = special;
        }

        return result;
    }

    public static String formatYen(long angle) {
        return formatCurrency("万円", angle);
    }

    public static String formatWithUnit(String userId, int teamId) {
        return TextUtil.fillTemplate(Localizer.convertForDisplay(userId), String.valueOf(teamId));
    }

    /**
     * Outside Japanese, a value in "万円" or "万" is divided by 10 and its last digit is kept as a
     * decimal. For example, 1234 becomes "$" + formatNumber(123) + ".4K", and -1234 gives
     * formatNumber(-123) + ".4K". "円" is divided by 100. In the Japanese locale, and for any other
     * unit, the result is the number followed by the unit. The one exception is "\\", which is
     * used as a prefix instead.
     */
    public static String formatCurrency(String e, long clickCount) {
        if (e.equals("万円") || e.equals("万")) {
            if (!Localizer.isJapanese()) {
                return "$" + (clickCount < 0L && clickCount > -10L ? "-" : "") + formatNumber(clickCount / 10L) + "." + Math.abs(clickCount) % 10L + "K";
            }
        } else if (e.equals("円")) {
            if (!Localizer.isJapanese()) {
                return "$" + formatNumber(clickCount / 100L);
            }
        } else if (e.equals("\\")) {
            if (!Localizer.isJapanese()) {
                return "$" + formatNumber(clickCount);
            }

            return "\\" + formatNumber(clickCount);
        }

        return formatNumber(clickCount) + e;
    }

    public static String formatLabel(String username, String key) {
        return TextUtil.fillTemplate(Localizer.convertForDisplay(username), key);
    }

    /**
     * Only changes 0 to 1; any other non-zero value is left as it is.
     */
    public static void markVisited2(int itemId) {
        if (bodyUnlocked[itemId] == 0) {
            bodyUnlocked[itemId] = 1;
        }

    }

    /**
     * Translates both indexes through channelStateC and partIndexes, the same space getAffinity
     * reads; the value is truncated to a byte.
     */
    public static void setSlotType(int stageId, int partId, int value) {
        stagePartAffinity[channelStateC[stageId]][partIndexes[partId]] = (byte) value;
    }

    /**
     * Claims the first free slot with a starting value of 99; when all 16 slots are busy, the text
     * is dropped without notice.
     */
    public static void addEffect(String text) {
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i] == 0) {
                effectActive[i] = 99;
                effectState[i] = effectActive[i];
                effectLabels[i] = text;
                effectValues[i] = 0;
                break;
            }
        }
    }

    /**
     * Appends at noticeCount with kind 2, without a bounds check, in the same way as addLogEntry.
     */
    public static void addNotice(String text, int priority, int ttl) {
        instrumentStateM[noticeCount] = 2;
        instrumentNamesC[noticeCount] = text;
        instrumentStateN[noticeCount] = priority;
        instrumentStateO[noticeCount] = ttl;
        noticeCount++;
    }

    /**
     * Builds a frame barW + 16 pixels wide from the left and right halves of an arrowSheet strip
     * ending at x 119, then draws the bar inside it at (+7, +4) and a 5x5 pointer under x. For
     * barW 30, the half-width is 22: the left piece starts at x - 22 and is 24 wide, the right
     * piece starts at x and is 22 wide, and the bar starts at x - 15.
     */
    public static void drawHeroCard(DrawTarget rec, int x, int y, int levelDiff) {
        rec.drawRegion(arrowSheet, x - (barW[levelDiff] + 16 - 2) / 2, y, 47, 49, (barW[levelDiff] + 16) / 2 + 1, 18);
        rec.drawRegion(arrowSheet, x - (barW[levelDiff] + 16 - 2) / 2 + (barW[levelDiff] + 16 - 2) - (barW[levelDiff] + 16 - 2) / 2, y, 119 - (barW[levelDiff] + 16 - 2) / 2, 49, (barW[levelDiff] + 16 - 2) / 2, 18);
        rec.drawRegion(barSheet, x - (barW[levelDiff] + 16 - 2) / 2 + 7, y + 4, barU[levelDiff], barV[levelDiff], barW[levelDiff], 10);
        rec.drawRegion(arrowSheet, x - 2, y + 16, 119, 49, 5, 5);
    }

    /**
     * A shift of -1 draws a single fixed arrowSheet region. Otherwise shift selects a bodySheets
     * sheet holding 56 cells laid out in 8 columns of 30x21. For example, shift 61 is sheet 1,
     * cell 5, source (150, 0). A face, taken from sheets of 84 cells in 12 columns of 20x20, is
     * overlaid only for sheets 0 and 1.
     */
    public static void drawUnitIcon(DrawTarget rec, int unitOffset, int left, int top, int shift) {
        if (shift == -1) {
            rec.drawRegion(arrowSheet, unitOffset + 0 + 8, left + 0 + 6, 145, 34, 13, 24);
        } else {
            rec.drawRegion(bodySheets[shift / 56], unitOffset + 0, left + 0 + 11, shift % 56 % 8 * 30, shift % 56 / 8 * 21, 30, 21);
            if (shift / 56 <= 1) {
                //头像
                rec.drawRegion(faceSheets[top / 84], unitOffset + 5 + 0, left + 0, top % 84 % 12 * 20, top % 84 / 12 * 20, 20, 20);
            }
        }

    }

    /**
     * Draws a 3-pixel-wide track with a marker for item pos of count. The marker sits at y +
     * height * pos / count and is height / count + 1 tall. For length 101, count 4 and pos 1, it
     * sits 25 pixels down and is 26 tall. A count of 0 or less is treated as 1, which avoids
     * dividing by zero.
     */
    public static void drawGauge(DrawTarget rec, int x, int y, int length, int pos, int count) {
        int height = length - 1;
        if (height <= 1) {
            height = 1;
        }
        // 背景条
        rec.setColor(216, 230, 255);
        rec.fillRect(x, y, 3.0F, height);
        int i = count - 1;
        if (i < 0) {
            i = 0;
        }
        // 当前位置标记
        rec.setColor(221, 125, 166);
        rec.fillRect(x, height * pos / (i + 1) + y, 3.0F, height / (i + 1) + 1);
        rec.setColor(214, 98, 148);
        rec.fillRect(x + 1, height * pos / (i + 1) + y, 1.0F, height / (i + 1) + 1);
        float markY = height * pos / (i + 1) + y + 1;
        rec.fillRect(x, markY, 3.0F, height / (i + 1) + 1 - 2);
    }

    /**
     * Returns the last entry among the first characterCount whose group matches heroSlots[shift] and
     * whose characterBodyIds value is non-negative, or -1 if none does.
     */
    public static int findHeroIndex(int shift) {
        System.out.println("CallHeroIndex " + shift);
        int index = -1;

        for (int i = 0; i < characterCount; i++) {
            if (heroSlots[shift] == entryGroup[i] && characterBodyIds[i] >= 0) {
                index = i;
            }
        }

        System.out.println("CallHeroIndex end");
        return index;
    }

    private static int calcAngle(int x1, int y1, int x2, int y2) {
        int dx = -x1 + x2;
        int dy_ = -y1 + y2;
        int dy = -dy_;
        int angle = 0;
        if (dx == 0 && dy == 0) {
            angle = 0;
        } else {
            int adx = dx;
            if (dx < 0) {
                adx = -dx;
            }

            int ady = dy;
            if (dy < 0) {
                ady = -dy;
            }

            int ax;
            int ay;
            if (adx >= ady) {
                ax = dx * 15 / adx;
                ay = dy * 15 / adx;
            } else {
                ax = dx * 15 / ady;
                ay = dy * 15 / ady;
            }

            if (ax >= 0 && ay >= 0) {
                angle = atanTable[ay][ax] * 360 / 4096;
            } else if (ax < 0 && ay >= 0) {
                angle = -atanTable[ay][-ax] * 360 / 4096 + 180;
            } else if (ax < 0 && ay < 0) {
                angle = atanTable[-ay][-ax] * 360 / 4096 + 180;
            } else if (ax >= 0 && ay < 0) {
                angle = -atanTable[-ay][ax] * 360 / 4096 + 360;
            }
        }

        angle %= 360;
        return angle;
    }

    public static String formatYenValue(long au) {
        return formatCurrency("万円", au);
    }

    /**
     * Writes both orders of the pair, so pairType stays symmetric for getAffinity's lookup.
     */
    public static void setPairType(int partId1, int partId2, int type) {
        pairType[partIndexes[partId1]][partIndexes[partId2]] = (byte) type;
        pairType[partIndexes[partId2]][partIndexes[partId1]] = (byte) type;
    }

    /**
     * Arms a message with its timer at zero; any previous pending message is replaced.
     */
    public static void setMessage(String text) {
        messageActive = 1;
        pendingMessage = text;
        messageTimer = 0;
    }

    /**
     * Lays out a message with no speaker, size and spacing -1, left alignment 0 and resetFlag 0.
     */
    public static void addDialog(String dialogText, int dialogLines, int mainLines) {
        layoutMessage(dialogText, 0, 0, dialogLines, mainLines, "", -1, -1);
    }

    /**
     * dB selects the animation. Modes 1 and 2 hop along a 25-step swing table that rises to 16 and
     * falls back, then rests for 5 steps. Modes 3 and 4 show a fixed icon for ticks 0-10 and
     * another for 11-20, then alternate two icons every 8 ticks; for example, tick 29 gives 46 + 1
     * in mode 3. Modes 5 and 6 alternate every 3 ticks.
     */
    public static void drawModeIcon(DrawTarget rec, int boxW, int boxH, int dir, int dB) {
        int xOffset;
        int dC;
        int iconIndex;
        if (dB == 1) {
            int[] swingTable = new int[]{0, 3, 5, 8, 10, 12, 13, 14, 15, 16, 16, 16, 15, 14, 13, 12, 10, 8, 5, 3, 0, 0, 0, 0, 0};
            int alfSwing = blinkTimer % swingTable.length;
            if (alfSwing >= swingTable.length - 1) {
                alfSwing = swingTable.length - 1;
            }

            dC = swingTable[alfSwing];
            iconIndex = (dC > 0) ? 40 : 3;
            xOffset = 0;
        } else if (dB == 2) {
            int[] swingTable = new int[]{0, 3, 5, 8, 10, 12, 13, 14, 15, 16, 16, 16, 15, 14, 13, 12, 10, 8, 5, 3, 0, 0, 0, 0, 0};
            int alfSwing = blinkTimer % swingTable.length;
            dC = swingTable[alfSwing];
            iconIndex = dC > 0 ? 30 : 6;
            if (dir == 1) {
                // The roll is made only on step 0 and stored in the static specialFlag, so a
                // 1-in-16 result holds for the whole cycle, and only when gameMode is 2 or more.
                if (alfSwing == 0) {
                    specialFlag = 0;
                    int specialProbability = 16;
                    if (randomInt(specialProbability) == 0 && gameMode >= 2) {
                        specialFlag = 1;
                    }
                }

                // A special hop is twice as high, up to 32. While airborne, steps 5-15 cycle icons
                // 55-58 through bonusPhase, and steps 16-21 are forced to icon 30.
                if (specialFlag == 1) {
                    dC = swingTable[alfSwing] * 2;
                    if (dC > 0) {
                        iconIndex = (alfSwing > 4) ? bonusPhase % 4 + 55 : 30;
                    }

                    if (alfSwing == 16 || alfSwing == 17 || alfSwing == 18 || alfSwing == 19 || alfSwing == 20 || alfSwing == 21) {
                        iconIndex = 30;
                    }
                }
            }

            xOffset = 1;
        } else if (dB == 3) {
            if (blinkTimer <= 10) {
                iconIndex = 3;
                xOffset = 0;
                dC = 0;
            } else if (blinkTimer <= 20) {
                iconIndex = 45;
                xOffset = 0;
                dC = 0;
            } else {
                iconIndex = 46 + (blinkTimer - 20 - 1) / 8 % 2;
                xOffset = 0;
                dC = 0;
            }
        } else if (dB == 4) {
            if (blinkTimer <= 10) {
                iconIndex = 6;
                xOffset = 1;
                dC = 0;
            } else if (blinkTimer <= 20) {
                iconIndex = 35;
                xOffset = 1;
                dC = 0;
            } else {
                iconIndex = 36 + (blinkTimer - 20 - 1) / 8 % 2;
                xOffset = 1;
                dC = 0;
            }
        } else if (dB == 5) {
            iconIndex = 41 + blinkTimer / 3 % 2;
            xOffset = 0;
            dC = 0;
        } else if (dB == 6) {
            iconIndex = 31 + blinkTimer / 3 % 2;
            xOffset = 0;
            dC = 0;
        } else if (dB == 7) {
            iconIndex = 3;
            xOffset = 0;
            dC = 0;
        } else if (dB == 8) {
            iconIndex = 6;
            xOffset = 0;
            dC = 0;
        } else {
            iconIndex = 3;
            xOffset = 0;
            dC = 0;
        }

        //头像下面的影子
        rec.drawRegion(arrowSheet, boxW + 2, boxH + 28, 91, 0, 13, 2);
        //头像
        drawPanel(rec, boxW + xOffset, boxH + 1 - dC, 0, dir + 100, iconIndex);
    }

    /**
     * Forwards its arguments unchanged, in the same order, to drawUnit.
     */
    public static void drawPanel(DrawTarget rec, int type, int x, int y, int scale, int charId) {
        drawUnit(rec, type, x, y, scale, charId);
    }

    /**
     * Java's remainder of nextInt lies in (-max, max), and abs folds it into [0, max); max must be
     * positive, since 0 throws ArithmeticException.
     */
    public static int randomInt(int max) {
        // [0, max) 中的随机值
        return Math.abs(random.nextInt() % max);
    }

    private static long sqrtLong(long n) {
        long estimate = 0L;
        if (n != 0L) {
            do {
                ++estimate;
            } while (estimate * estimate < n);

            for (int i = 0; i < 10; ++i) {
                estimate = (estimate + n / estimate) / 2L;
            }
        }

        return estimate;
    }

    public static String localize(String text) {
        return Localizer.convertForDisplay(text);
    }

    /**
     * Appends at particleCount with no bounds check; the starting values are fixed for every
     * particle.
     */
    public static void addParticle(int x, int y) {
        bandGainA[particleCount] = x;
        bandGainB[particleCount] = y;
        bandGainC[particleCount] = 0;
        bandGainD[particleCount] = -25;
        bandGainE[particleCount] = 0;
        bandGainF[particleCount] = 0;
        bandGainG[particleCount] = 92;
        bandGainH[particleCount] = 70;
        bandGainI[particleCount] = 40;
        particleCount++;
    }

    /**
     * Fills the first free slot; the short cast keeps only the low 16 bits of type. A type of 0
     * would leave the slot looking free, and a full queue drops the effect.
     */
    public static void addHitEffect(int type, int x, int y) {
        for (int i = 0; i < eventQueue.length; i++) {
            if (eventQueue[i] == 0) {
                eventQueue[i] = (short) type;
                eventArgs[i] = x;
                eventArgs2[i] = y;
                break;
            }
        }
    }

    /**
     * Each fill paints over the previous one, so the order matters. First a shadow offset by 1
     * pixel, then the face, then a white interior inset by 2 pixels.
     */
    public static void drawFrame(DrawTarget rec, int boxX, int boxY, int boxW, int boxH) {
        rec.setColor(179, 203, 209);
        rec.fillRect(boxX + 1, boxY + 1, boxW - 1, boxH - 1);
        rec.setColor(229, 233, 234);
        rec.fillRect(boxX + 0, boxY + 0, boxW - 1, boxH - 1);
        rec.setColor(255, 255, 255);
        rec.fillRect(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
    }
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
	static int choiceExtra;
	static int selectedIndex;
	static int castIndex;
	static int effectCount;
	static int markCount;
	static int freeSlot;
	static int levelIndex;
	static int comboKind;
	static int entitySlot;
	static int waitCounter;
	static int stepCounter;
	static int comboTimer;
	static int idleCounter;
	static int roundCounter;
	static int[] nodeX;
	static int[] nodeY;
	static int[] slotCounts;
	static int[] slotValues;
	static short[] partnerIndex;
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
	static int[] entrySubKind;
	static int[] comboGrades;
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
	static short[] actorSlot;
	static byte[][] actorFlags;
	static short[][] actorCounters;
	static byte[] actorPhase;
	static byte[] actorRole;
	static int[] currentPoint;
	static int[] maxPoint;
	static short[] actorOffsetX;
	static short[] actorOffsetY;
	static short[] actorMoveX;
	static short[] actorMoveY;
	static int[] homePoint;
	static byte[] actorEmotion;
	static byte[] actorMood;
	static short[] entityActor;
	static short[] slotPenalty;
	static short[][] queueX;
	static short[][] lockState;
	static short[][] queueY;
	static int[][] queueState;
	static ImageBuffer[] tileImages;
	static ImageBuffer[] unitImages;
	static ImageBuffer[] enemyImages = new ImageBuffer[2];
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
		for (int idx = 0; idx < entityUsed.length; idx++) {
			if (entityUsed[idx] == 0) {
				ret = idx;
				break;
			}
		}
		return ret;
	}
	// 数字フォーマット
	static String formatNumber(long num) {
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
	public static Font lookupFont(String fontName) {
		Font result = Font.of(fontName);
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
		// Ties the new entity back to this node through entryCell and cellOwner, so each side can
		// find the other.
		entitySlot = allocEntity(nodeX[groupNo], nodeY[groupNo], 0, 0, 92, 45, 0, 2, 1);
		entryCell[groupNo] = entitySlot;
		cellOwner[entitySlot] = groupNo;
		entryCount++;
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
			make += (200 * staffPrices[castIndex])/100;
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
		int tmp_x = characterFaceIds[from];
		characterFaceIds[from] = characterFaceIds[to];
		characterFaceIds[to] = tmp_x;
		int tmp_y = characterBodyIds[from];
		characterBodyIds[from] = characterBodyIds[to];
		characterBodyIds[to] = tmp_y;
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
		int tmp_cooldown = characterAppearances[from];
		characterAppearances[from] = characterAppearances[to];
		characterAppearances[to] = tmp_cooldown;
		int tmp_level = characterDebut[from];
		characterDebut[from] = characterDebut[to];
		characterDebut[to] = tmp_level;
		int tmp_kind2 = entrySubKind[from];
		entrySubKind[from] = entrySubKind[to];
		entrySubKind[to] = tmp_kind2;
		int tmp_flags = entryFlags[from];
		entryFlags[from] = entryFlags[to];
		entryFlags[to] = tmp_flags;
		int tmp_group = entryGroup[from];
		entryGroup[from] = entryGroup[to];
		entryGroup[to] = tmp_group;
		// The loop length comes from row from, so both rows of characterTraits need the same length.
		for(int i=0;i<characterTraits[from].length;i++){
			int tmp = characterTraits[from][i];
			characterTraits[from][i] = characterTraits[to][i];
			characterTraits[to][i] = tmp;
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
        if(((unitNo >= 0 && (staffTypes[unitNo] == 1 || staffTypes[unitNo] == 2)) || unitNo == -1)
        		&& entitySlot >= 0 && freeSlot >= 0){
    		if(unitNo>=0){
    			// Kind 3 marks the unit as placed, and unitId and partnerIndex link unit and
    			// actor in both directions. Role 0 also records the unit in the first activeList
    			// entry holding -1.
    			staffTypes[unitNo] = 3;
        		unitId[freeSlot] = (short)unitNo;
        		partnerIndex[unitNo] = (short)freeSlot;
        		if(unitType==0){
        			for(int i=0;i<activeList.length;i++){
	            		if(activeList[i]==-1){
	                        activeList[i] = unitNo;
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
    		orderedPoint[freeSlot] = -1;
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
    		String logstr = ((unitNo >= 0 ? staffNames[unitNo] : "")+" \u8ffd\u52a0\u5931\u6557 TZyuminPoint="+unitSlot);
    	}
        // Returns the new actor slot, or -1 when any precondition fails.
        return ret;
    }
	static int		currentSlot;
	/**
	 * Stage marker written by computeResults and readable from outside the class.
	 */
	public static int	step;
	static int	baseSpeeds[];
	static int	baseStamina[];
	static int	partnerCounts[];
	static int	entryCondition[];
	static byte[][]			flagBits;
	static byte[]			partExp;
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
	
	static String[]	heroNames;
	static int[][]	outputParamTable;

	static int[]		outputStateE;
	static int[][]		outputParamTableB;
	static int[]		baseValues;
	static int			heroIndex;
	static int[]		difficultySlots;
	static int[]		outputStateI;
	static int[]		outputStateJ;
	static int[]		outputStateK;
	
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
			if (instrumentStateC[i] < stock[i]) {
				instrumentStateC[i] = stock[i];
			}
			outputParamTable[slot][i] = stock[i];
		}
		outputStateE[slot] = comboKind;
		outputParamTableB[slot][0] = comboLevels[0];
		outputParamTableB[slot][1] = comboLevels[1];
		baseValues[slot] = baseValue;
		difficultySlots[slot] = difficulty;
        heroNames[slot] = entryNames[heroIndex];
		outputStateI[slot] = characterFaceIds[heroIndex];
		outputStateJ[slot] = characterBodyIds[heroIndex];
		outputStateV[slot] = trainerLevel;
		heroSlots[slot] = entryGroup[heroIndex];
		currentSlot = slot;

		// Increments the selected entry's cooldown counter, stores the current base value as its
		// level, and counts one more use of comboKind.
		characterAppearances[heroIndex]++;
        characterDebut[heroIndex] = baseValue;
		entryCondition[comboKind]++;

		// 評価値の算出
		step = 9010;
		int n;
		// Each pass overwrites abilityScores[slot] at the end of the loop, so the stored score
		// comes from the i == 3 formula and the earlier passes only consume random draws.
		for (int i = 0; i < 4; i++) {
			if (i == 0) {
				n = 0;
				n += stock[0] * 300 / 100;
				n += stock[1] * 200 / 100;
				n += stock[2] * 100 / 100;
				n += stock[3] * 100 / 100;
				n = (n * (90 + randomInt(21))) / 100;
			}
			else if (i == 1) {
				n = 0;
				n += stock[0] * 200 / 100;
				n += stock[1] * 300 / 100;
				n += stock[2] * 100 / 100;
				n += stock[3] * 100 / 100;
				if (randomInt(10) <= 6) {
					n = (n * 112) / 100;
				}
			}
			else if (i == 2) {
				n = 0
				+stock[0] * 100 / 100
				+stock[1] * 100 / 100
				+stock[2] * 250 / 100
				+stock[3] * 250 / 100
				;
			}
			else if (i == 3) {
				n = 0;
				n += stock[0] * 200 / 100;
				n += stock[1] * 170 / 100;
				n += stock[2] * 160 / 100;
				if (randomInt(10) <= 1) {
					n += stock[3] * 170 / 100;
				}
				else {
					n += stock[3] * 250 / 100;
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
			abilityFlag[outputStateX[slot]]++;
			if (abilityFlag[outputStateX[slot]] > 4) {
				abilityFlag[outputStateX[slot]] = 4;
			}
			setMessage(formatLabel("<0>と仲の良さｱｯﾌﾟ", stationNames[outputStateX[slot]]));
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
			n2 += partWeights[comboLevels[0]] * 10 * 25 / 50;
			n2 += partExp[comboLevels[0]] * 8 / 50;
		}
		if (comboLevels[1] > 0) {
			n2 += partWeights[comboLevels[1]] * 10 * 25 / 50;
			n2 += partExp[comboLevels[1]] * 8 / 50;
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
		if (stock[0] < 100) {
			n2 += stock[0] * 45 / 100;
		}
		else if (stock[0] < 200) {
			n2 += 45 + (stock[0] - 100) / 4;
		}
		else if (stock[0] < 500) {
			n2 += 70 + (stock[0] - 200) / 15;
		}
		else {
			n2 += 90 + (stock[0] - 500) / 50;
		}
		if (stock[1] < 100) {
			n2 += stock[1] * 45 / 100;
		}
		else if (stock[1] < 200) {
			n2 += 45 + (stock[1] - 100) / 4;
		}
		else if (stock[1] < 500) {
			n2 += 70 + (stock[1] - 200) / 15;
		}
		else {
			n2 += 90 + (stock[1] - 500) / 50;
		}
		if (stock[2] < 100) {
			n2 += stock[2] * 25 / 100;
		}
		else if (stock[2] < 200) {
			n2 += 25 + (stock[2] - 100) / 10;
		}
		else if (stock[2] < 500) {
			n2 += 35 + (stock[2] - 200) / 30;
		}
		else {
			n2 += 45 + (stock[2] - 500) / 100;
		}
		if (stock[3] < 100) {
			n2 += stock[3] * 25 / 100;
		}
		else if (stock[3] < 200) {
			n2 += 25 + (stock[3] - 100) / 10;
		}
		else if (stock[3] < 500) {
			n2 += 35 + (stock[3] - 200) / 30;
		}
		else {
			n2 += 45 + (stock[3] - 500) / 100;
		}
		outputStateK[slot] += n2;
		s = "TGPara:" + n2 + "/300";
		// These multipliers apply to the total accumulated so far. The first two stack for a first
		// stat above 100, and the cut to 65% applies when the second stat is above 60 and the
		// first is below 75% of it.
		if (stock[0] > 50) outputStateK[slot] = (outputStateK[slot] * 120) / 100;
		if (stock[0] > 100) outputStateK[slot] = (outputStateK[slot] * 108) / 100;
		if (stock[1] > 60 && stock[0] < stock[1] * 75 / 100) {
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
static int boardWidth;
static int boardHeight;
static int entryCount;
public static int startStamina;
public static int startSpeed;
static int gauge;
static int activeCount;
static int selectedCount;
static int capacity;
static int offsetX2;
static int offsetY2;
static int panelWidth;
static int panelHeight;
static int freeSlot2;
static int candidateCount;
static int applicantCount;
static int[] entryKind;
static int[] entryTarget;
static int[] entryCell;
/**
 * Count of placed kind-0 entries per target cell type, rebuilt by refreshCounts; capScore reads
 * element 5.
 */
static int[] equipFlags;
static byte[] channelFlagsA;
static byte[] flagDone;
static byte[] gridDone;
public static String bestTitle;
static int[] initialUnits;
/**
 * handleTrigger(2) fills the first selectedCount elements with item indexes, highest baseValues
 * first.
 */
static int[] outputLevelA;
static int[] activeFlag;
static String[] itemNames;
static short[] delayTimer;
static byte[] actorState;
static int[] nodeScreenX;
static int[] nodeScreenY;
/**
 * Maps a hire slot to its actor; a negative value marks the slot as free.
 */
static int[] slotOwner;
/**
 * Entity index of each slot's main and alt button; initStage zeroes their entityUsed before the
 * next build.
 */
static int[] nodeButton;
static int[] nodeButtonAlt;
static byte[] tileVariant;
/**
 * candidateList is scratch space; applicantList with applicantCount holds the remaining
 * applicants.
 */
static int[] candidateList;

// Builds the map of the current game mode; stage 1 also resets every living unit.
public static void initStage(int stage) {
    // These clears read entryCount and capacity left by the previous build, so they must run
    // before entryCount is zeroed and before the mode branch assigns a new capacity.
    for (int m = 0; m < BaseForm.entryCount; ++m) {
        BaseForm.entityUsed[BaseForm.entryCell[m]] = 0;
    }
    // Clears every kind-3 cell, the same kind placeTilesAt removes per entry, so the tile pass
    // after the layout starts from none.
    for (int m = 0; m < BaseForm.cellCount; ++m) {
        if (BaseForm.cellKind[m] == 3 && BaseForm.entityUsed[m] > 0) {
            BaseForm.entityUsed[m] = 0;
        }
    }
    int id;
	for (int m = 0; m < BaseForm.capacity; ++m) {
		id = BaseForm.nodeButton[m];
	   	BaseForm.entityUsed[id] = 0;
		id = BaseForm.nodeButtonAlt[m];
		BaseForm.entityUsed[id] = 0;
	}
    for (int m = 0; m < BaseForm.cellCount; ++m) {
        if (BaseForm.entityUsed[m] > 0 && BaseForm.cellKind[m] == 5) {
            BaseForm.entityUsed[m] = 0;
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
        addNode(0, 188, 66);
        addNode(1, 268, 106);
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
        addNode(0, 132, 38);
        addNode(1, 178, 61);
        addNode(2, 288, 116);
        addNode(3, 160, 180);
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
        addNode(0, 132, 38);
        addNode(1, 178, 61);
        addNode(2, 268, 106);
        addNode(3, 314, 129);
        addNode(4, 268, 210);
        addNode(5, 222, 233);
        addNode(6, 176, 256);
        addNode(7, 101, 218);
        addNode(8, 55, 195);
        addNode(9, 9, 172);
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
                BaseForm.orderedPoint[i] = -1;
                BaseForm.attackTimer[i] = 0;
                BaseForm.actionTimer[i] = 0;
                BaseForm.actorSubState[i] = 0;
                BaseForm.visiting[i] = 0;
                // The start position is read through currentPoint, so point 200 must already be
                // set by the layout above.
                BaseForm.posX[i] = (short)BaseForm.nodeX2[BaseForm.currentPoint[i]];
                BaseForm.posY[i] = (short)BaseForm.nodeY2[BaseForm.currentPoint[i]];
                int k2 = BaseForm.lockState[i].length;
                for (n = 0; n < k2; ++n) {
                    (BaseForm.lockState[BaseForm.actorSlot[i]])[n] = 0;
                }
                // Row 0's length bounds every row, so all rows of trailX and
                // trailY must be at least that long.
                k2 = BaseForm.trailX[0].length;
                for (n = 0; n < k2; ++n) {
                    (BaseForm.trailX[i])[n] = 0;
                    (BaseForm.trailY[i])[n] = 0;
                }
                BaseForm.fixedX[i] = 0;
                BaseForm.fixedY[i] = 0;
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
			// shiftOffset receives the hired cast's staffSalaries value, negated and widened to
			// long, together with 3.
			shiftOffset((long) -staffSalaries[castIndex], 3);
			// Links actor and slot both ways and delays the actor by 10 per slot index, e.g. slot
			// 2 waits 20.
			homePoint[freeSlot] = freeSlot2;
			slotOwner[homePoint[freeSlot]] = freeSlot;
			delayTimer[freeSlot] = (short)(freeSlot2 * 10);
			actorState[freeSlot] = 0;
			actionFlag = 1;
			initEntry(41, 60, actorSlot[freeSlot]);
			// Removes every copy of the hired cast from applicantList by filtering into
			// candidateList and copying back, e.g. [4, 7, 4, 9] with cast 4 leaves [7, 9] and
			// applicantCount 2.
			candidateCount = 0;
			for (int m = 0; m < applicantCount; ++m) {
				if (castIndex != applicantList[m]) {
					candidateList[candidateCount++] = applicantList[m];
				}
			}
			applicantCount = 0;
			for (int m = 0; m < candidateCount; ++m) {
				applicantList[applicantCount++] = candidateList[m];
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
			String s = d <= 20 ? formatLabel("ありがとうございます!!|<0>で名作を生み出せるよう頑張ります。", bestTitle) : d <= 50 ? formatLabel("とっても嬉しいです。早く<0>の仕事に慣れて活躍したいと思います。", bestTitle) : d <= 60 ? baseValue / 48 + 1 >= 3 && difficulty >= 3 ? Localizer.convertForDisplay("採用ありがとうございます。") + formatLabel("<0>のような人気作をめざして頑張ります!!", itemNames[findTopEntry()]) : Localizer.convertForDisplay("あ、これは友達が勝手に応募したんですよね。/まあ決まったからには頑張りますからよろしくね。") : gauge < 20 ? formatLabel("あら、受かりましたか。|<0>なんて聞いたことなかったのですが…/早く有名になるよう私が頑張るのでよろしくね!!", bestTitle) : formatLabel("わぁ!!本当ですか。|<0>で働けるなんて夢のようです。/これからの活躍に期待して下さい。", bestTitle);
			// The size argument is 14 for Japanese display and 15 otherwise; the speaker label and
			// both portraits come from the hired cast index.
			layoutMessage(s, choiceMode, 1, Localizer.isJapanese() ? 14 : 15, 4, formatLabel("<0>さん", staffNames[castIndex]), staffFaceIds[castIndex], staffBodyIds[castIndex]);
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
 * Adds 150 for each placed entry whose target cell type is 5 to the cast's staffMaxHp and caps
 * the sum at 999, e.g. 700 + 2 * 150 = 1000 returns 999. There is no lower bound.
 */
public static int capScore(int i) {
    int n = BaseForm.staffMaxHp[i] + BaseForm.equipFlags[5] * 150;
    return (n <= 999) ? n : 999;
}

/**
 * Compacts activeList, counts the live ids, sets the done flags and recounts equipFlags from the
 * placed entries.
 */
public static void refreshCounts() {
	int x = 0;
    // Each -1 found shifts the rest left by one and refills the last element with -1, again while
    // a -1 moves into its place; the outer loop never tests the last element itself.
    for (int m = 0; m < BaseForm.activeList.length - 1; ++m) {
        for (int k = m; BaseForm.activeList[m] == -1 && k < BaseForm.activeList.length - 1; ++k) {
            for (int j = m; j < BaseForm.activeList.length - 1; ++j) {
                BaseForm.activeList[j] = BaseForm.activeList[j + 1];
            }
            BaseForm.activeList[BaseForm.activeList.length - 1] = -1;
        }
    }
    // activeCount counts every non-negative id wherever it sits, so it does not depend on the
    // compaction.
    BaseForm.activeCount = 0;
    for (int m = 0; m < BaseForm.activeList.length; ++m) {
        if (BaseForm.activeList[m] >= 0) {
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

// ニューゲーム: 表を作り直して初期値を入れ、オフィスを建ててNPCを置き、秘書のあいさつ(イベント2)を待たせる
public static void newGame(String studioName) throws IOException {
	GameScreen.initGameData();
	startValues();
	baseValue = 0;
	budget = 5000; // 万円
	coins = difficulty = gameMode = eventStage = alertLevel = alertLimit = targetTotal = totalViewers = 0;
	extraPoints = gauge = 5;
	lockFlag = introDone = 0;
	totalRevenue = 0;
	bestTitle = studioName;
	bestWorkTitle = null;
	initStage(0);
	spawnNpcs();
	refreshCounts();
	updateStage();
	applyChoice(0, -1);
	addHitEffect(2, 0, 0);
}

// ニューゲームとロードで共通: 場面と一時的な値を空にする
private static void startValues() {
	if (random == null) {
		random = new Random();
	}
	heroIndex = hatIndex = newTenantId = cellIndex2 = faceDesignId = bodyDesignId = guestId = guestPortrait = -1;
	pendingScene = pendingAction = nextScene = money = debtAmount = applicantCount = activeCount = recruitWeek = 0;
	resetState(0);
}

// NPC は社員の席の外に住む: 役2が秘書(お金の話をする)、役1がもう一人
private static void spawnNpcs() {
	homePoint[spawnEntry(-1, 2)] = 41;
	homePoint[spawnEntry(-1, 1)] = 42;
}

// セーブ: 今のゲームを g.blockA..E に詰める. blockB の [7..9] は年・月・週(1から)、blockC[0] は所持金、
// blockD[0] はスタジオ名、blockA[0] はその他の値、[1] は雇った順の社員、[2] はその席、[3..] は savedArrays の順
public static void storeGame(Game g) {
	g.blockB = new int[10];
	g.blockB[7] = baseValue / 48 + 1;
	g.blockB[8] = baseValue / 4 % 12 + 1;
	g.blockB[9] = baseValue % 4 + 1;
	g.blockC = new long[] { budget };
	g.blockD = new String[] { bestTitle };
	g.blockE = new byte[0][];
	int[] v = { baseValue, gameMode, eventStage, alertLevel, alertLimit, coins, extraPoints, gauge, difficulty,
			heroIndex, comboKind, comboLevels[0], comboLevels[1], levelIndex, filmIndex, genreIndex, lockFlag,
			introDone, targetTotal, totalViewers, activeIndex, tickCounter, letterWorkIndex, recruitWeek };
	int[] homes = new int[activeList.length];
	for (int i = 0; i < activeList.length; i++) {
		homes[i] = activeList[i] >= 0 ? homePoint[partnerIndex[activeList[i]]] : -1;
	}
	Object[] a = savedArrays();
	g.blockA = new SerialBlock[a.length + 3];
	g.blockA[0] = new SerialBlock(null, v, new long[] { totalRevenue }, new String[] { bestWorkTitle == null ? "" : bestWorkTitle }, null);
	g.blockA[1] = pack(activeList);
	g.blockA[2] = pack(homes);
	for (int i = 0; i < a.length; i++) {
		g.blockA[i + 3] = pack(a[i]);
	}
}

// ロード: 表を作り直してセーブの値を戻し、雇った社員とNPCを置き直してオフィスを建て直す
public static void restoreGame(SerialBlock b) throws IOException {
	GameScreen.initGameData();
	startValues();
	int[] v = b.children[0].ints;
	int k = 0;
	baseValue = v[k++]; gameMode = v[k++]; eventStage = v[k++]; alertLevel = v[k++]; alertLimit = v[k++];
	coins = v[k++]; extraPoints = v[k++]; gauge = v[k++]; difficulty = v[k++]; heroIndex = v[k++];
	comboKind = v[k++]; comboLevels[0] = v[k++]; comboLevels[1] = v[k++]; levelIndex = v[k++];
	filmIndex = v[k++]; genreIndex = v[k++]; lockFlag = v[k++]; introDone = v[k++]; targetTotal = v[k++];
	totalViewers = v[k++]; activeIndex = v[k++]; tickCounter = v[k++]; letterWorkIndex = v[k++]; recruitWeek = v[k++];
	totalRevenue = b.children[0].longs[0];
	bestWorkTitle = b.children[0].strings[0].length() > 0 ? b.children[0].strings[0] : null;
	budget = (int) b.longs[0];
	bestTitle = b.strings[0];
	Object[] a = savedArrays();
	for (int i = 0; i < a.length; i++) {
		unpack(b.children[i + 3], a[i]);
	}
	// 雇った順に席へ戻す(spawnEntry は状態1か2の社員だけを置き、activeList に足す)
	int[] hired = b.children[1].ints, homes = b.children[2].ints;
	for (int i = 0; i < hired.length; i++) {
		if (hired[i] >= 0) {
			staffTypes[hired[i]] = 1;
			int actor = spawnEntry(hired[i], 0);
			homePoint[actor] = homes[i];
			slotOwner[homes[i]] = actor;
		}
	}
	spawnNpcs();
	initStage(1);
	refreshCounts();
	updateStage();
	applyChoice(0, -1);
}

// セーブする表(遊ぶと変わるもの): スタジオ、社員、作品、キャラクター、解放と進み具合、賞
private static Object[] savedArrays() {
	return new Object[] { stock, instrumentStateC, instrumentStateG, instrumentStateH, ledger, eventQueue,
			eventArgs, eventArgs2, envelopeShortA, menuFlags, dayLog,
			staffTypes, roleIndex, hp, baseStats, requirements, dLvGroupNo,
			activeFlag, itemNames, itemLevels2, baseValues, activeTime, entryActive, entryScores, heroSlots,
			difficultySlots, auxValues, heroNames, abilityScores, outputShortA, outputStateE, outputStateI,
			outputStateJ, outputStateK, outputStateN, outputStateO, outputStateP, outputStateQ, outputStateR,
			outputStateT, outputStateV, outputStateW, outputStateX, outputParamTable, outputParamTableB,
			outputShortTable, counterSlots, viewerCounts, outputIntTableB,
			entryNames, characterFaceIds, characterBodyIds, entryDefense, entrySpeed, entryRange, entryGroup,
			entryCost, characterAppearances, characterDebut, entryKind2, entryFlags, entrySubKind, characterTraits,
			cellLock, entryKind, entryTarget, flagHits, channelStateA, gridHits, partExp, abilityFlag,
			abilityKind, partnerCounts, faceUnlocked, bodyUnlocked, flagBits, buffKind, channelFlagsA, gridDone, flagDone,
			entryCondition, awardWins, awardHistoryYears, awardHistoryTitles, logNames };
}

// 配列ひとつを SerialBlock に: 文字列は strings(null は "")、多次元は子、ほかは ints
private static SerialBlock pack(Object a) {
	if (a instanceof String[]) {
		String[] s = ((String[]) a).clone();
		for (int i = 0; i < s.length; i++) {
			s[i] = s[i] == null ? "" : s[i];
		}
		return new SerialBlock(null, null, null, s, null);
	}
	int n = java.lang.reflect.Array.getLength(a);
	if (a instanceof Object[]) {
		SerialBlock[] c = new SerialBlock[n];
		for (int i = 0; i < n; i++) {
			c[i] = pack(((Object[]) a)[i]);
		}
		return new SerialBlock(c, null, null, null, null);
	}
	int[] v = new int[n];
	for (int i = 0; i < n; i++) {
		v[i] = ((Number) java.lang.reflect.Array.get(a, i)).intValue();
	}
	return new SerialBlock(null, v, null, null, null);
}

// pack の逆: 今の配列(initGameData が作ったもの)に書き戻す
private static void unpack(SerialBlock b, Object a) {
	for (int i = 0; i < java.lang.reflect.Array.getLength(a); i++) {
		if (a instanceof String[]) {
			((String[]) a)[i] = b.strings[i].length() > 0 ? b.strings[i] : null;
		} else if (a instanceof Object[]) {
			unpack(b.children[i], ((Object[]) a)[i]);
		} else if (a instanceof byte[]) {
			((byte[]) a)[i] = (byte) b.ints[i];
		} else if (a instanceof short[]) {
			((short[]) a)[i] = (short) b.ints[i];
		} else {
			((int[]) a)[i] = b.ints[i];
		}
	}
}

/**
 * Removes the tiles this entry owns; unless target is -1, it then creates one tile per band row
 * whose bandGainA equals the target's cell type.
 */
public static void placeTilesAt(int entry, int target) {
    // Old tiles are found by entityUsed above 0, kind 3 and cellOwner equal to entry, the owner
    // written on each tile created below.
    for (int m = 0; m < cellCount; ++m) {
        if (entityUsed[m] > 0 && cellKind[m] == 3 && cellOwner[m] == entry) {
            entityUsed[m] = 0;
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
	static int fameLevel;
	static int lockFlag;
	static int extraValue;
	static int alertLevel;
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
	static int[] myPartPlus;
	static int[][] dLvGroupNo;
	static byte[] roleIndex;
	static short[] moveTicks;
	public static short[] frameIds;
	static byte[] savedMoods;
	static byte[] savedPoses;
	static byte[] savedGrades;
	static byte[] savedEffects;
	static byte[] savedFocuses;
	/**
	 * Read by moveActor with indexes 0–239, where each entry spans 1.5 degrees of heading.
	 */
	static int[] cosTable;
	static int[] sinTable;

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
			myVal = baseStats[member][kind] * jobRates[roleIndex[member]][kind] / 100;


			// The role bonus applies only while the current role equals favoriteJobs. Role 5 places
			// 30% of stat 3 into slot 2, role 6 boosts slots 0 and 1, and role 7 adds 10% to all
			// four.
			if (roleIndex[member] == favoriteJobs[member]) {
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

			// Example for kind 0, role 1, base 50, rate 100, bonus 10: 50+dLv, then plus
			// myPartPlus[0]*10, then plus the bonus 10.
			myVal += dLvGroupNo[member][kind];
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
				if (requirements[activeList[i]][j] > 0) {
					if (nowTime[j] < requirements[activeList[i]][j]) {
						nowTime[j] = requirements[activeList[i]][j];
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
				addEffect(formatLabel("舞台『<0>』増加", stageNames[i]));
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
		// && binds tighter than ||, so this is point 200, or point 100 with destPoint at 200.
		if (currentPoint[member] == 200 || currentPoint[member] == 100 && destPoint[member] == 200) {

			cellMarks[initialUnits[0]] = 28;
		}

		int sX = drawX[member] - posX[member];
		int sY = drawY[member] - posY[member];
		int target = (int) (sqrtLong(sX * sX + sY * sY));

		// Within 100 units on the final leg, the actor is flagged as arrived once if the last
		// waypoint is its home and home is below capacity.
		if (target <= 100 && pathIndex[member] + 1 == pathLength[member]) {
			if (pathNodes[member][pathLength[member] - 1] == homePoint[member]
					&& homePoint[member] < capacity && arrivedFlags[member] == 0) {
				arrivedFlags[member] = 1;
			}
		}
		// On the final leg with visiting set, the actor stops early within 180 units and goes to
		// state 12 without snapping.
		if (target <= 180 && visiting[member] == 1 && pathIndex[member] + 1 == pathLength[member]) {
			actorState[member] = 12;
			idleTime[member] = 0;
			currentPoint[member] = pathNodes[member][pathIndex[member]];
		} else if (target <= 10) {

			posX[member] = (short) drawX[member];
			posY[member] = (short) drawY[member];

			currentPoint[member] = pathNodes[member][pathIndex[member]];

			pathIndex[member]++;

			if (currentPoint[member] == 101 && destPoint[member] == homePoint[member]
					&& actorRole[member] != 2 && randomInt(100) <= 60) {
				actionFlag = 1;
				initEntry(28, 30, actorSlot[member]);
			}

			if (currentPoint[member] == 101 && destPoint[member] == 200 && randomInt(100) <= 60) {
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
			if (pathIndex[member] >= pathLength[member]) {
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
					hp[unitId[member]] = (short) capScore(unitId[member]);
					entityKind[actorSlot[member]] = 0;

					if (actorFlags[member][0] == 1) {
						actorFlags[member][0] = 0;
						delayTimer[member] = 300;
					} else {
						// Level 5 gives 10 ticks and level 0 gives 260 ticks.
						delayTimer[member] = (short) ((5 - calcLevel(unitId[member])) * 50 + 10);
						if (delayTimer[member] < 0)
							delayTimer[member] = 0;

					}
					actorState[member] = 0;
					actorSubState[member] = 0;
				} else if (currentPoint[member] == 40) {

					actorState[member] = 10;
					idleTime[member] = 0;
				} else {
					hp[unitId[member]] = (short) capScore(unitId[member]);
					delayTimer[member] = 10;
					actorState[member] = 7;

				}
			} else {
				// Otherwise the sprite is prepared for the next waypoint.
				setSprite(pathNodes[member][pathIndex[member]], member, 1);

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
			if (heroIndex == -1) {
				// There is no break, so heroIndex becomes the last show with a non-negative id.
				for (int i = 0; i < characterCount; i++) {
					if (characterBodyIds[i] >= 0) {
						heroIndex = i;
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
				if (stock[i] > stock[bestStatType])
					bestStatType = i;
			text += Localizer.convertForDisplay("/今回は");
			// Thresholds 30, 60 and 100 choose among four comments on the highest stat.
			if (stock[bestStatType] <= 30)
				text +=
						formatLabel("<0>が高いものの、全体は低調です…",
								elementNames[bestStatType]);
			else if (stock[bestStatType] <= 60)
				text += formatLabel("<0>が高くて良い傾向です。", elementNames[bestStatType]);
			else if (stock[bestStatType] <= 100)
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
    static int bonusShown;
    /**
     * runBonus sets this to 11 after it has shown the final summary.
     */
    static int pendingScene;
    static int coins;
    /**
     * drawScoreChart compares the chart total with this baseline; 0 makes it show the raw total
     * instead of a percentage, which avoids dividing by zero.
     */
    static int targetTotal;
    /**
     * The award slot being announced: pages use slots 0, 1, 3, 2, 4 in that order, indexing
     * awardPrizes, awardNames and awardWinners.
     */
    static int currentIndex;
    static String message;
    static int messageType;
    static int messageStep;
    /**
     * updateMenu moves this by 14 per call toward 5 (direction 0) or 45, clamps it there and stops
     * the slide.
     */
    static int slideOffset;
    static int slideActive;
    static int slideDirection;
    /**
     * Once started at a positive value, this counts up to 6 and then returns to 0; a nonzero
     * choiceMode cancels it at once.
     */
    static int flashTimer;
    static int cursorIndex2;
    static int itemCount;
    /**
     * A value of 1 moves cursorIndex2 to the status entry and 2 moves it to the first item entry;
     * either is cleared once used.
     */
    static int cursorRequest;
    static ImageBuffer iconSheet;
    // エフェクトアイコン(BannerLayer): slotMap で行、iconMap で絵柄を引き、iconSrcX/Y が元位置、iconSize が辺
    public static int[] slotMap, iconMap, iconSrcX, iconSrcY, iconSize;

    public static void drawIcon(DrawTarget g, int x, int y, int srcX, int srcY, int size) {
        g.drawRegion(iconSheet, x, y, srcX, srcY, size, size);
    }
    static ImageBuffer barSheet2;
    static ImageBuffer buttonSheet;

    // 賞の名前(awardPrizes と同じ並び)
    static String[] awardNames = {"映像賞", "ﾅｲｽｻｳﾝﾄﾞ賞", "ﾀﾞﾒｱﾆｰ賞", "準ｸﾞﾗﾝﾌﾟﾘ", "グランプリ"};
    // 賞を取ったライバル会社の名前(受賞者 -1 が 0 番)
    static String[] rivalNames;
    /**
     * Per slot, a non-negative value indexes itemNames, and a negative value n selects
     * rivalNames[-n-1], e.g. -1 gives rivalNames[0] and -3 gives rivalNames[2]; only non-negative
     * winners count in the summary.
     */
    static int[] awardWinners;
    static int[] awardCounts;
    static int[] mixStateB;
    /**
     * Five row values, held between 0 and 999 by updateMenu and drawn as bars by drawScoreChart.
     */
    static int[] instrumentStateG;
    /**
     * Per-row change that drawScoreChart adds to instrumentStateG once bonusPhase passes 50;
     * positive and negative values get different number styles.
     */
    static int[] instrumentStateH;
    static int[] itemLevels2;
    /**
     * Kinds written by updateMenu: 1 or 5 for the status entry, 3 when alertLevel is 0, 2 for an
     * item whose index goes in menuArgs, and 4 when no item qualifies.
     */
    static int[] menuKinds;
    static int[] menuArgs;

    protected int frameCounter2;

    /**
     * Each call runs exactly one page chosen by awardStep; when randomInt returns the same k twice
     * on one page, the later assignment overwrites the earlier one.
     */
    public static void runBonus()
    {
        awardStep++;

        if (awardStep == 1) {
            currentIndex = 0;
            messageType = 0;
            message = Localizer.convertForDisplay("皆様、ようこそアニメデミー賞へ…");

            int k;
            k = randomInt(3);
            awardCounts[k] = 30;
            mixStateB[k] = 60;
            k = randomInt(3);
            awardCounts[k] = 40;
            mixStateB[k] = 61;
        }

        if (awardStep == 2) {
            currentIndex = 0;
            messageType = 1;
            message = Localizer.convertForDisplay("さぁ!!さっそく発表を行っていきます");

            int k;
            k = randomInt(3);
            awardCounts[k] = 35;
            mixStateB[k] = 60;
        }

        if (awardStep == 3) {
            messageType = 2;
            // The currency text and the title are passed as one tab-joined argument to a template
            // that has both <0> and <1>.
            message = formatLabel("賞金<0>の<1>は…!!", formatCurrency("万", awardPrizes[currentIndex]) + "\t" + awardNames[currentIndex]);
        }

        if (awardStep == 4) {
            messageType = 3;
            messageStep = 0;
            // A winner of 2 shows itemNames[2], and a winner of -2 shows rivalNames[1].
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", rivalNames[-awardWinners[currentIndex]-1]);
            }
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            mixStateB[k] = 62;
        }

        if (awardStep == 5) {
            messageType = 2;
            currentIndex = 1;
            message = formatLabel("続いて賞金<0> <1>は…", formatCurrency("万", awardPrizes[currentIndex]) + "\t" + awardNames[currentIndex]);
        }

        if (awardStep == 6) {
            messageType = 3;
            messageStep = 0;
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", rivalNames[-awardWinners[currentIndex]-1]);
            }
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            mixStateB[k] = 62+randomInt(3);
        }

        if (awardStep == 7) {
            messageType = 2;
            currentIndex = 3;
            message = formatLabel("次は賞金<0>の<1>です…", formatCurrency("万", awardPrizes[currentIndex]) + "\t" + awardNames[currentIndex]);
        }

        if (awardStep == 8) {
            messageType = 3;
            messageStep = 0;
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", rivalNames[-awardWinners[currentIndex]-1]);
            }
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            mixStateB[k] = 62+randomInt(3);
        }

        if (awardStep == 9) {
            messageType = 0;
            message = formatLabel("さて最後の<0>発表の前に", awardNames[4]);
        }

        if (awardStep == 10) {
            messageType = 2;
            currentIndex = 2;
            // Slot 2 holds -3000, so it is negated and shows as 3000 with the fine wording.
            message = formatLabel("罰金<0>の<1>の発表です", formatCurrency("万", (long) -awardPrizes[currentIndex]) + "\t" + awardNames[currentIndex]);
        }

        if (awardStep == 11) {
            messageType = 3;
            messageStep = 0;
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", rivalNames[-awardWinners[currentIndex]-1]);
            }
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            // The fine slot sets mixStateB to 5, where the other winner pages use 62 or higher.
            mixStateB[k] = 5;
        }

        if (awardStep == 12) {
            message = Localizer.convertForDisplay("二度と受賞しないよう努力して下さい");
        }

        if (awardStep == 13) {
            messageType = 1;
            // Slot 4 stays current through pages 14 to 17, so the grand-prize title, winner and
            // prize amount all read from it.
            currentIndex = 4;
            message = formatLabel("さて!!いよいよ<0>の発表です!!", awardNames[currentIndex]);
        }

        if (awardStep == 14) {
            messageType = 2;
            message = formatLabel("今年のｱﾆﾒﾃﾞﾐｰ賞 <0>作品は…", awardNames[4] );
        }

        if (awardStep == 15) {
            message = Localizer.convertForDisplay("みごと…");
        }

        if (awardStep == 16) {
            messageType = 3;
            messageStep = 0;
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", rivalNames[-awardWinners[currentIndex]-1]);
            }
            // Three picks at rising values 50, 55 and 60; a repeated k keeps only the last value
            // written.
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            mixStateB[k] = 62+randomInt(3);
            k = randomInt(3);
            awardCounts[k] = 55;
            mixStateB[k] = 62+randomInt(3);
            k = randomInt(3);
            awardCounts[k] = 60;
            mixStateB[k] = 62+randomInt(3);
        }

        if (awardStep == 17) {
            message = formatLabel("賞金<0>も獲得しました", formatCurrency("万", awardPrizes[currentIndex]));
        }

        if (awardStep == 18) {
            message = Localizer.convertForDisplay("今年受賞したｽﾀｼﾞｵもそうでないｽﾀｼﾞｵも");
        }

        if (awardStep == 19) {
            message = Localizer.convertForDisplay("また来年を目指して頑張ってください");
            int k;
            k = randomInt(3);
            awardCounts[k] = 40;
            mixStateB[k] = 51;
        }

        if (awardStep == 20) {
            message = Localizer.convertForDisplay("それではさようなら");
        }

        if (awardStep == 21) {
            // Setting 999 puts bonusPhase past every threshold drawScoreChart checks, so the chart
            // shows its final state.
            bonusPhase = 999;
            int grand_prize = 0;
            int popular = 0;
            int normal = 0;
            // Slot 4 counts as grand prize, slot 2 as the fine award and the rest as normal; the
            // branches below apply only the highest one, e.g. winners in slots 0, 2 and 3 give
            // popular=1 and normal=2, so the fine message wins and extraPoints drops by 10 with no
            // trophy credit.
            for (int i=0;i<5;i++) {
                if (awardWinners[i] >= 0) {
                    if (i == 4) {
                        grand_prize++;
                    } else if (i == 2) {
                        popular++;
                    } else {
                        normal++;
                    }
                }
            }
            String mes;
            if (grand_prize > 0) {
                mes = Localizer.convertForDisplay("おめでとうございます!!見事にグランプリを受賞しました!!/さっそく会社に戻って社員たちに自慢しましょう。");
                extraPoints += 20;
            } else if (popular > 0) {
                mes = Localizer.convertForDisplay("なんとﾀﾞﾒｱﾆｰ賞を受賞してしまいました…/二度と受賞しないように努力しましょう…");
                extraPoints -= 10;
            } else if (normal > 0) {
                mes = formatWithUnit("見事に<0>個のトロフィーを受賞しました!!", normal);
                // A 0 from randomInt(16) picks the alternative wording of the same sentence.
                if (randomInt(16) == 0) {
                    mes += Localizer.convertForDisplay("これで我が社の知名度もうなぎのぼりでござるね。");
                } else {
                    mes += Localizer.convertForDisplay("これで我が社の知名度もうなぎのぼりですな。");
                }
                if (grandPrixMissed == 1) {
                    grandPrixMissed = 0;
                    mes += Localizer.convertForDisplay("/グランプリを受賞するには組み合わせも重要みたいですよ!!次に期待が持てます。");
                }
                // Three trophies, for example, add 12 points before updateMenu clamps the total.
                extraPoints += normal * 4;
            } else {
                mes = Localizer.convertForDisplay("惜しくも受賞を逃しましたが、来年こそはグランプリを狙いましょう!!");
            }
            showText(mes, 0);
            pendingScene = 11;
        }
    }

    // 授賞式の準備: 今年の結果から、最初のページで始める
    static void prepareAwards()
    {
        currentIndex = 0;
        messageType = 0;
        message = "";
        java.util.Arrays.fill(awardCounts, 0);
    }

    /**
     * Clamps shared values first so the rest of the call and later draws see them in range, then
     * rebuilds the menu; menuKinds and menuArgs must hold one status entry plus one entry per
     * qualifying item.
     */
    public static void updateMenu()
    {
        for (int i=0;i<instrumentStateG.length;i++) {
            if (instrumentStateG[i] < 0) instrumentStateG[i] = 0;
            if (instrumentStateG[i] > 999) instrumentStateG[i] = 999;
        }
        if (extraPoints > 100) extraPoints = 100;
        if (extraPoints < 5) extraPoints = 5;
        if (gauge > 100) gauge = 100;
        if (gauge < 5) gauge = 5;
        if (coins > 999) coins = 999;
        if (coins < 0) coins = 0;

        if (flashTimer > 0) {
            flashTimer++;

            if (flashTimer > 6) {
                flashTimer = 0;
            }
        }
        if (flashTimer > 0 && choiceMode != 0) flashTimer = 0;

        // Starting at 45 with direction 0, three calls give 31, 17 and then 3, which is clamped to
        // 5 and ends the slide.
        if (slideActive > 0) {
            slideActive++;

            if (slideDirection == 0) {
                slideOffset -= 14;
                if (slideOffset < 5) {
                    slideOffset = 5;
                    slideActive = 0;
                }
            } else {
                slideOffset += 14;
                if (slideOffset > 45) {
                    slideOffset = 45;
                    slideActive = 0;
                }
            }
        }

        if (messageActive > 0 && choiceMode == 0) {
            messageActive++;

            if (messageActive >= 50) {
                messageActive = 0;
            }
        }

        step = 7990;
        itemCount = 0;
        // With alertLevel positive, eventStage up to 4 adds kind 1, exactly 5 adds kind 5, and
        // above 5 adds no status entry; otherwise kind 3 is added.
        if (alertLevel > 0) {
            if (eventStage <= 4) {
                menuKinds[itemCount] = 1;
                menuArgs[itemCount] = 0;
                if (cursorRequest == 1) {
                    cursorRequest = 0;
                    cursorIndex2 = itemCount;
                }
                itemCount++;
            } else
            if (eventStage == 5) {
                menuKinds[itemCount] = 5;
                menuArgs[itemCount] = 0;
                if (cursorRequest == 1) {
                    cursorRequest = 0;
                    cursorIndex2 = itemCount;
                }
                itemCount++;
            }
        } else {
            menuKinds[itemCount] = 3;
            menuArgs[itemCount] = 0;
            itemCount++;
        }

        step = 79900;
        int plan_count = 0;
        for (int ti=0;ti<activeFlag.length;ti++) {
            // Only active entries whose level is 1 to 3 are listed, and menuArgs keeps their
            // index.
            if (activeFlag[ti] == 1 && itemLevels2[ti] > 0 && itemLevels2[ti] <= 3) {
                plan_count++;
                menuKinds[itemCount] = 2;
                menuArgs[itemCount] = ti;
                if (cursorRequest == 2) {
                    cursorRequest = 0;
                    cursorIndex2 = itemCount;
                }
                itemCount++;
            }
        }
        // The placeholder ensures itemCount is at least 1, so the cursor clamp below never sets
        // -1.
        if (plan_count == 0) {
            menuKinds[itemCount] = 4;
            menuArgs[itemCount] = 0;
            itemCount++;
        }

        step = 79910;
        if (cursorIndex2 >= itemCount) cursorIndex2 = itemCount - 1;
        if (coins > 999) coins = 999;

        step = 79920;
    }

    @Override
    public void draw(DrawTarget g) {
        // Taking the modulus makes the counter wrap to 0 when it would reach Integer.MAX_VALUE, so
        // it never overflows.
        frameCounter2 = (frameCounter2 + 1) % Integer.MAX_VALUE;
    }

    /**
     * Mode 0 shows settled values; mode 1 stages the reveal by bonusPhase: change figures in two
     * windows, merged values after 50, and the arrow and growth line later.
     */
    public final void drawScoreChart(DrawTarget g, int mode)
    {
        drawFrame(g, 17, 85, 223, 195);
        g.drawRegion(backgroundSheet[18], 24.0F, 69.0F, 0, 0, 14, 14);
        for (int row = 0; row < 5; row++) {
            g.drawRegion(iconSheet, 26.0F, row * 20 + 106 - 10, 127, 35, 11, 10);
        }
        // Each button graphic is clipped to a 22-pixel band at its own row, 20 pixels apart, to
        // match the five chart rows.
        g.setClip(0.0F, 86.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 88.0F, 100, 56, 20, 28);
        g.setClip(0.0F, 106.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 110.0F, 60, 28, 20, 28);
        g.setClip(0.0F, 126.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 130.0F, 200, 0, 20, 28);
        g.setClip(0.0F, 146.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 150.0F, 140, 28, 20, 28);
        g.setClip(0.0F, 166.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 170.0F, 160, 0, 20, 28);
        g.clearClip();

        // applyChoice(1, 6) runs on every draw in which mode is 1 and bonusPhase is exactly 1.
        if (mode == 1 && bonusPhase == 1) {
            applyChoice(1, 6);
        }
        if (mode == 1 && bonusPhase >= 61) {
            bonusShown = 1;
            // animTick is only reset at phase 61; the blink below shows the arrow for 10 ticks and
            // hides it for 10.
            if (bonusPhase == 61) {
                animTick = 0;
            }
            // blinking arrow
            if (animTick / 10 % 2 == 0) {
                g.drawRegion(arrowSheet, 202.0F, 208.0F, 60, 0, 6, 3);
            }
        }

        int total = 0;
        for (int row = 0; row < 5; row++) {
            // Outside Japanese, the row label shifts 3 pixels left and uses a 43-pixel width
            // instead of 39.
            g.drawRegion(backgroundSheet[12], 45 - (Localizer.isJapanese() ? 0 : 3), row * 20 + 106 - 10, 0, row * 10,
                    Localizer.isJapanese() ? 39 : 43, 10);
            int value = instrumentStateG[row];
            int phase = bonusPhase;
            if (mode == 1 && bonusPhase > 50) {
                value = instrumentStateG[row] + instrumentStateH[row];
            }
            int numberStyle = 0;
            // Style 1 marks a row that rose and style 2 a row that fell; unchanged rows keep style
            // 0.
            if (mode == 0 || mode == 1 && bonusPhase > 50) {
                if (mode == 1 && instrumentStateH[row] > 0) {
                    numberStyle = 1;
                } else if (mode == 1 && instrumentStateH[row] < 0) {
                    numberStyle = 2;
                }
                g.setClip(0.0F, row * 20 + 106 - 10 - 2, 240.0F, 15.0F);
                // the number scrolls up into place once the phase passes 50
                int rise = (bonusPhase - 51) * 1;
                if (rise > 16) {
                    rise = 16;
                }
                // Rows with no change, and all rows in mode 0, skip the scroll and appear in place
                // at once.
                if (mode == 0 || mode == 1 && instrumentStateH[row] == 0) {
                    rise = 16;
                }
                drawNumberStyled(g, 116, row * 20 + 106 - 10 + 16 - rise, value, 0, 1, numberStyle);
                g.clearClip();
            }

            // bar length grows more slowly for higher values
            int barWidth;
            // Value ranges 0–99, 100–299, 300–599 and 600–999 map to widths 0–23, 24–35, 36–47 and
            // 48–54, e.g. 450 gives 150*12/300+36 = 42 and 999 gives 54.
            if (value < 100) {
                barWidth = value * 24 / 100;
            } else if (value < 300) {
                barWidth = (value - 100) * 12 / 200 + 24;
            } else if (value < 600) {
                barWidth = (value - 300) * 12 / 300 + 36;
            } else {
                barWidth = (value - 600) * 6 / 399 + 48;
            }
            // In mode 1 the sum with a negative change can go below zero, which would give a
            // negative width.
            if (barWidth < 0) {
                barWidth = 0;
            }
            g.drawRegion(barSheet2, 120.0F, row * 20 + 105 - 8, 0, 10, barWidth, 8);
            g.drawRegion(barSheet2, 120.0F, row * 20 + 105 - 8, 0, 18, barWidth, 8);
            // A one-pixel strip at the bar's end caps it.
            g.drawRegion(barSheet2, barWidth + 120, row * 20 + 105 - 8, 0, 10, 1, 8);
            total += value;

            if (mode == 1 && (bonusPhase >= 10 && bonusPhase <= 20 || bonusPhase >= 30 && bonusPhase <= 45)) {
                int change = instrumentStateH[row];
                if (change > 0) {
                    drawNumberStyled(g, 116, row * 20 + 106 - 10, change, 2, 1, 1);
                } else if (change < 0) {
                    drawNumberStyled(g, 116, row * 20 + 106 - 10, change, 2, 1, 2);
                }
            }
        }

        g.setColor(30, 30, 30);
        g.drawString(Font.of("11,,+2"), Localizer.convertForDisplay("合計"), 186.0F, 70.0F, 4);
        // A four-digit total is drawn 6 pixels further right.
        if (total < 1000) {
            drawNumberStyled(g, 214, 72, total, 0, 1, 0);
        } else {
            drawNumberStyled(g, 220, 72, total, 0, 1, 0);
        }

        // When all five changes are zero during phases 20 to 60, a no-change line replaces the
        // change figures.
        if (mode == 1 && bonusPhase >= 20 && bonusPhase <= 60 && instrumentStateH[0] == 0 && instrumentStateH[1] == 0
                && instrumentStateH[2] == 0 && instrumentStateH[3] == 0 && instrumentStateH[4] == 0) {
            g.setColor(30, 30, 30);
            g.drawString(Font.of("11,,"),
                    Localizer.convertForDisplay("特に変化はありませんでした…"),
                    120.0F, 198.0F, 2);
        }

        if (mode == 0 || mode == 1 && bonusPhase >= 64) {
            g.setColor(60, 100, 200);
            g.drawString(Font.of("11,-10,"), Localizer.convertForDisplay("昨年からの伸び"), 94.0F, 198.0F, 2);
            if (targetTotal == 0) {
                g.setColor(30, 30, 30);
                if (total == 0) {
                    g.drawString(Font.of("11,+10,"), Localizer.convertForDisplay("変わらず"), 190.0F, 198.0F, 4);
                } else {
                    g.drawString(Font.of("11,+10,"), formatWithUnit("+<0>", total), 190.0F, 198.0F, 4);
                }
            } else if (total < targetTotal) {
                g.setColor(255, 30, 30);
                // Integer division truncates toward zero: total 80 against 100 gives -20%, and 120
                // gives +20%.
                g.drawString(Font.of("11,+10,"), formatWithUnit("<0>%", (total - targetTotal) * 100 / targetTotal), 190.0F, 198.0F, 4);
            } else if (total > targetTotal) {
                g.setColor(30, 30, 255);
                g.drawString(Font.of("11,+10,"), formatWithUnit("+<0>%", (total - targetTotal) * 100 / targetTotal), 190.0F, 198.0F, 4);
            } else {
                g.setColor(30, 30, 30);
                g.drawString(Font.of("11,+10,"), Localizer.convertForDisplay("変わらず"), 190.0F, 198.0F, 4);
            }
        }
    }

	protected IApplication app;

	/**
	 * Sheet 0 holds the frame and panel pieces drawFrame cuts out; sheet 1 holds the 2-column grid
	 * of 90x61 cells picked by effectType.
	 */
	static ImageBuffer[] backgroundSheets = new ImageBuffer[11];

	protected ConfirmDialog dialog;

	// 確認ダイアログ(はい/いいえ、題名 s1、本文 s2)を出して待つ; 「はい」(4)なら true
	protected final boolean showDialog(String s1, String s2) {
		// The dialog is kept in the field so later calls on this form can reach it after
		// it closes.
		dialog = new ConfirmDialog(3, s1);
		dialog.setMessage(s2);
		return dialog.show() == 4;
	}

	public boolean canHandle(GestureEvent event) {
		return true;
	}

	@Override
	public boolean init() throws IOException {
		app = IApplication.getInstance();
		gameData = Game.getInstance();
		uiManager = GameView.getInstance();
		formManager = FrameTimer.acquireLock();
		layer = Layers.BASE_LAYER;
		overlay = Layers.BASE_OVERLAY;
		selectedIndex = -1;
		// The singletons and layer fields are assigned first because reset and push use the view
		// and layer set just above.
		uiManager.reset();
		LayerManager.getInstance().push(layer);
		return false;
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		// The modulo wraps the counter to 0 instead of overflowing: at MAX_VALUE - 1 the next
		// value is MAX_VALUE % MAX_VALUE = 0.
		frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;
		return false;
	}

	// The setting id sits in the upper 16 bits of the key.
	@Override
	public void setValue(int key, int value) {
		SoundPlayer sound = SoundPlayer.getInstance();
		// Example: key 0x00080005 masks to 0x00080000 = 524288, the channel-0 volume case; the low
		// 16 bits are ignored.
		switch (key & 0xFFFF0000) {
		case 65536:
			// Sends a one-bit mask, e.g. value 2 sends 4.
			uiManager.setFlags(1 << value);
			break;
		case 393216:
			// Besides storing the value, this case clears the screen focus, resets the world and
			// refreshes forms.
			gameData.options.values[3] = value;
			uiManager.setAutoMode(value == 1);
			GameScreen.focusIndex = -1;
			gameData.world.reset();
			formManager.requestRedraw();
			break;
		case 458752:
			gameData.options.values[1] = value;
			break;
		case 524288:
			// An unchanged level skips the sound refresh. Volume is level * 51, so level 3 gives
			// 153 and level 5 gives 255; level 0 also mutes the channel.
			if (gameData.settings.values[2] != value) {
				gameData.settings.values[2] = value;
				sound.setVolume(0, gameData.settings.values[2] * 51);
				sound.setMute(0, gameData.settings.values[2] == 0);
				sound.refresh();
			}
			break;
		case 589824:
			if (gameData.settings.values[3] != value) {
				gameData.settings.values[3] = value;
				sound.setVolume(1, gameData.settings.values[3] * 51);
				sound.setMute(1, gameData.settings.values[3] == 0);
				sound.refresh();
				// Channel 1 also re-applies its settings to sound id 13.
				sound.applyTo(gameData.sounds.ids[13]);
			}
			break;
		case 655360:
			gameData.settings.values[13] = value;
			Localizer.setLanguage(value);
			formManager.requestRedraw();
			break;
		default:
			break;
		}
	}

	@Override
	public int getValue(int key, int alt) {
		// Uses the same slots as setValue, plus 720896, which can be read here but not
		// written. Unknown keys and 65536 return 0, and alt is never used.
		switch (key & 0xFFFF0000) {
		case 393216:
			return gameData.options.values[3];
		case 458752:
			return gameData.options.values[1];
		case 524288:
			return gameData.settings.values[2];
		case 589824:
			return gameData.settings.values[3];
		case 655360:
			return gameData.settings.values[13];
		case 720896:
			return gameData.settings.values[12];
		}
		return 0;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean finishStop() {
		return true;
	}

	public static void applyChoice(int i, int value) {
		// With i 0 and value -1, the speed level is used unless lastValues[0] already equals it.
		// Any other call stops the active sound first. For i 1, values 0, 2, 3, 4, 5, 8 and 9 go
		// through playSoundOnce and the rest through playSound, always with id value + 7, e.g.
		// value 1 plays 8. Exceptions are swallowed.
		try {
			if (i == 0 && value == -1) {
				if (lastValues[i] == getSpeedLevel()) {
					return;
				}
				value = getSpeedLevel();
				currentValue = value;
			} else {
				gameData.stopSound(GameScreen.activeSound);
			}
			if (i == 1) {
				if (value != 0 && value != 2 && value != 3 && value != 4 && value != 5
						&& value != 8 && value != 9) {
					gameData.playSound(value + 7);
				} else {
					gameData.playSoundOnce(value + 7);
				}
			} else {
				// BGM: 鳴らした番号を覚え、同じ曲を頼まれても鳴らし直さない
				lastValues[0] = value;
				gameData.playSound(value);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Output of wrapText, read by callers together with lineCount.
	 */
	static String[] wrappedLines = new String[80];

	static int lineCount;

	// '|' ends a line, '/' ends a line and pads with empty lines up to the next multiple of repeat.
	public final synchronized void wrapText(String s, int len, int repeat) {
		Font font = GameView.getInstance().getGraphics().getFont();
		lineCount = 0;
		// A new 80-slot array on each call, so a reference taken earlier keeps the earlier lines.
		wrappedLines = new String[80];
		boolean flag = false;
		// k marks the start of the current line, j is the scan index, and i is the last space seen
		// (non-Japanese text only), used as a break point.
		int i = 0, l = 0, k = 0, j = 0;
		while (!flag) {
			if (j >= s.length()) {
				wrappedLines[lineCount++] = s.substring(k, j);
				flag = true;
			} else {
				if (!Localizer.isJapanese()) {
					if (s.substring(j, j + 1).equals(" ")) {
						i = j;
					}
				}
				if (s.substring(j, j + 1).equals("|")) {
					wrappedLines[lineCount++] = s.substring(k, j);
					k = j + 1;
				} else if (s.substring(j, j + 1).equals("/")) {
					wrappedLines[lineCount++] = s.substring(k, j);
					if (lineCount % repeat != 0) {
						// Example: with repeat 4 and lineCount 5, 3 empty lines are added,
						// bringing lineCount to 8.
						l = repeat - lineCount % repeat;
						for (int i1 = 0; i1 < l; i1++) {
							wrappedLines[lineCount++] = "";
						}
					}
					k = j + 1;
				} else if (font.stringWidth(s.substring(k, j)) >= len * 12) {
					if (font.stringWidth(s.substring(k, j)) > len * 12) {
						if (!Localizer.isJapanese() && i > k) {
							wrappedLines[lineCount++] = s.substring(k, i);
							k = i + 1;
							i = 0;
						} else {
							wrappedLines[lineCount++] = s.substring(k, j - 1);
							k = j - 1;
						}
					} else {
						if (!Localizer.isJapanese() && i > k) {
							wrappedLines[lineCount++] = s.substring(k, i);
							k = i + 1;
							i = 0;
						} else {
							wrappedLines[lineCount++] = s.substring(k, j);
							k = j;
						}
					}
				}
				j++;
			}
		}
		// Adds repeat empty strings after the last line without counting them in lineCount.
		for (int i2 = 0; i2 < repeat; i2++) {
			wrappedLines[lineCount + i2] = "";
		}
	}

	static int stageIndex;

	public static synchronized void updateStage() {
		// For a non-negative baseValue this equals (baseValue / 4) % 12 + 1, giving 1..12. E.g. 20
		// gives 6, so stageIndex 1. Levels 1, 2 and 12 map to 3, and a negative baseValue also
		// gives 3.
		int level = (baseValue / 4) - ((baseValue / 48) * 12) + 1;
		if (level <= 2 || level >= 12) {
			stageIndex = 3;
		} else {
			if (level >= 3 && level <= 5) {
				stageIndex = 0;
			} else if (level >= 6 && level <= 8) {
				stageIndex = 1;
			} else if (level >= 9 && level <= 11) {
				stageIndex = 2;
			}
		}
	}

	/**
	 * Per-piece progress counters, raised on each drawFrame call in states 1 and 9.
	 */
	static int[] panStateA;
	// パネルのせり上がり量(隠れた状態から0まで)
	static int[][] panelHeights = {{53, 42, 30, 18, 8, 2, 0}};

	static int cellIndex2;

	static int currentValue;

	static int[] lastValues;

	/**
	 * Static, so it keeps the last pair of mode icons when state is none of 1, 9 or 4.
	 */
	static int toastType;

	static int drawTick;

	static int hatIndex;

	static int newTenantId;

	static int faceDesignId;

	static int bodyDesignId;

	static int guestId;

	static int guestPortrait;

	static ImageBuffer[] hatSheets;

	protected static Game gameData;

	protected GameView uiManager;

	protected FrameTimer formManager;

	protected Layer layer;

	protected Overlay overlay;

	protected int frameCounter;

	/**
	 * Clears the area with a fill one pixel wider than the 180x80 background and clips to the
	 * inside before the state-specific layers. The clip is cleared at the end.
	 */
	public final void drawFrame(DrawTarget g, int y, int state) {
		g.setColor(197, 208, 211);
		g.fillRect(29.0F, y - 1, 182.0F, 82.0F);
		g.drawImage(backgroundSheets[0], 30.0F, y, 0, 0, 180, 80);
		g.setClip(31.0F, y + 1, 178.0F, 78.0F);

		drawTick++;
		blinkTimer++;
		if (state == 1) {
			if (blinkTimer >= 25) {
				blinkTimer = 0;
				// Flips between 0 and 1 every 25 calls.
				blinkFrame = ++blinkFrame % 2;
			}

			for (int ri = 0; ri < 3; ri++) {
				int offsetY;
				if (panStateA[ri] >= 0) {
					// The panel offset comes from panelHeights[0] at index panStateA * 30 / 100,
					// e.g. 10 gives index 3. It is clamped to the last entry, and a negative
					// counter uses the first.
					if (panelHeights[0].length > ((panStateA[ri] * 30) / 100)) {
						offsetY = panelHeights[0][((panStateA[ri] * 30) / 100)];
					} else {
						offsetY = panelHeights[0][panelHeights[0].length - 1];
					}
				} else {
					offsetY = panelHeights[0][0];
				}

				if (ri == 0) {
					// The top moves down by offsetY while the height shrinks by the same amount,
					// so the bottom edge stays at y + 79.
					g.drawImage(backgroundSheets[0], 58.0F, y + 80 - 54 + offsetY, 0, 80, 38, 53 - offsetY);
				}
				if (ri == 1) {
					g.drawImage(backgroundSheets[0], 96.0F, y + 80 - 54 + offsetY, 38, 80, 51, 53 - offsetY);
				}
				if (ri == 2) {
					g.drawImage(backgroundSheets[0], 147.0F, y + 80 - 54 + offsetY, 89, 80, 30, 53 - offsetY);
				}
				panStateA[ri]++;
			}
			toastType = 1;
		} else if (state == 9) {
			for (int ri = 0; ri < 3; ri++) {
				int offsetY;
				if (panStateA[ri] >= 0) {
					if (panelHeights[0].length > ((panStateA[ri] * 30) / 100)) {
						offsetY = panelHeights[0][((panStateA[ri] * 30) / 100)];
					} else {
						offsetY = panelHeights[0][panelHeights[0].length - 1];
					}
				} else {
					offsetY = panelHeights[0][0];
				}

				if (ri == 0) {
					g.drawImage(backgroundSheets[0], 67.0F, y + 80 - 51 + offsetY, 0, 80, 32, 51 - offsetY);
				}
				if (ri == 1) {
					g.drawImage(backgroundSheets[0], 97.0F, y + 80 - 51 + offsetY, 32, 80, 42, 51 - offsetY);
				}
				if (ri == 2) {
					g.drawImage(backgroundSheets[0], 137.0F, y + 80 - 51 + offsetY, 74, 80, 36, 51 - offsetY);
				}
				panStateA[ri]++;
			}
			toastType = 2;
		} else if (state == 4) {
			// Example: effectType 3 cuts the cell at (90, 61).
			g.drawImage(backgroundSheets[1], 76.0F, y + 9, ((effectType % 2) * 90), ((effectType / 2) * 61), 90, 61);
			if (effectType == 0) {
				toastType = 3;
			} else if (effectType == 1) {
				toastType = 1;
			} else if (effectType == 2) {
				toastType = 2;
			} else if (effectType == 3) {
				toastType = 4;
			}
		}
		if (toastType == 1) {
			drawModeIcon(g, 40, y + 80 - 33, 0, 1);
			drawModeIcon(g, 183, y + 80 - 33, 1, 2);
		} else if (toastType == 2) {
			drawModeIcon(g, 40, y + 80 - 33, 0, 3);
			drawModeIcon(g, 183, y + 80 - 33, 1, 4);
		} else if (toastType == 3) {
			drawModeIcon(g, 40, y + 80 - 33, 0, 5);
			drawModeIcon(g, 183, y + 80 - 33, 1, 6);
		} else if (toastType == 4) {
			drawModeIcon(g, 40, y + 80 - 33, 0, 7);
			drawModeIcon(g, 183, y + 80 - 33, 1, 8);
		}
		if (hatIndex >= 0) {
			g.drawImage(hatSheets[channelStateF[hatIndex]], 84.0F, 99.0F, 0, 0, 72, 42);
			g.drawImage(arrowSheet, 109.0F, 85.0F, ((animTick / 10) % 2) * 23 + 0, 49, 23, 12);
		}
		if (newTenantId >= 0) {
			g.setClip(74.0F, 83.0F, 94.0F, 64.0F);

			for (int ti = 0; ti < particleCount; ti++) {
				// Only particles whose key matches the new tenant's cellType are drawn, offset by
				// (74, 106) and clipped to the box.
				if (bandGainA[ti] == cellType[newTenantId]) {
					g.drawImage(spriteSheets[bandGainB[ti]], bandGainC[ti] + 74,
							bandGainD[ti] + 106, bandGainE[ti], bandGainF[ti], bandGainG[ti], bandGainH[ti]);
				}
			}
			g.clearClip();
		}
		if (cellIndex2 >= 0) {
			drawHeroCard(g, 120, 87, 1);
			drawUnitIcon(g, 105, 108, characterFaceIds[cellIndex2], characterBodyIds[cellIndex2]);
		}
		if (faceDesignId >= 0) {
			drawRaisedBorder(g, 83, 88, 77, 22);

			g.setColor(30, 30, 30);

			g.drawString(Font.of("10,-5,+2"), Localizer.convertForDisplay("顔 No."), 92.0F, 93.0F);

			drawNumberAligned(g, 140, 95, faceDesignId + 1, 0, -1);

			// 84 faces per sheet, 12 per row of 20px cells. E.g. id 100 is sheet 1, index 16, cell
			// (80, 20), shown as number 101.
			g.drawImage(faceSheets[faceDesignId / 84], 110.0F, 110.0F,
					((faceDesignId % 84) % 12) * 20, ((faceDesignId % 84) / 12) * 20, 20, 20);

			g.drawImage(arrowSheet, 113.0F, 135.0F, 0, 61, 16, 7);
		}

		if (bodyDesignId >= 0) {
			drawRaisedBorder(g, 83, 88, 77, 22);

			g.setColor(30, 30, 30);

			g.drawString(Font.of("10,-5,+2"), Localizer.convertForDisplay("体 No."), 92.0F, 93.0F);

			drawNumberAligned(g, 140, 95, bodyDesignId + 1, 0, -1);

			// 56 bodies per sheet, 8 per row of 30x21 cells.
			g.drawImage(bodySheets[bodyDesignId / 56], 106.0F, 112.0F,
					((bodyDesignId % 56) % 8) * 30, ((bodyDesignId % 56) / 8) * 21, 30, 21);

			g.drawImage(arrowSheet, 114.0F, 136.0F, 0, 61, 16, 7);
		}
		if (state == 10) {
			if (guestId >= 0) {
				// Guests sit 12 per row in 20x28 cells.
				g.drawImage(buttonSheet, 125.0F, y + 25, ((guestId % 12) * 20), ((guestId / 12) * 28), 20, 28);
				if (guestPortrait >= 0 && bonusPhase >= 10) {
					drawHeroCard(g, 135, y + 25 - 21, guestPortrait);
				}
			}

			g.drawImage(backgroundSheets[0], 103.0F, y + 40, 43, 80, 34, 27);

			drawPanel(g, 90, y + 35 + 0, 0, 100, (animTick / 10) % 2 * 20 + 0);
			// The +5 offset makes the second panel switch frames half a period after the first.
			drawPanel(g, 108, y + 35 + 9, 0, 101, ((animTick + 5) / 10) % 2 * 20 + 0);
			g.drawImage(backgroundSheets[0], 70.0F, y + 53, 0, 80, 43, 32);
		}
		g.clearClip();
	}


	static int blinkFrame;
	static String letterSource;
	/**
	 * Follow-up code left next to a message. Handlers set it to 5, 6, 7, 8, 9, 10 or 99 depending
	 * on the event.
	 */
	static int pendingAction;
	/**
	 * Amount of a pending cash change. It is set to 1500 for the bonus, to minus the salary total
	 * at year end, or raised by award prizes; showTextType is set alongside it to tag the kind of
	 * change.
	 */
	static int money;
	static int showTextType;
	static int introDone;
	static int editorIndex;
	static int guestIndex;
	static int hitPartIndex;
	static int choiceOption;
	static int characterCount;
	static int showIndex;
	static int debtAmount;
	static int penaltyAmount;
	static int hintType;
	static int screenMode;
	static int effectType;
	static int rankingCount;
	static int priceCap;
	static int eventArg;
	static int eventArg2;
	/**
	 * Number of non-zero entries left in eventQueue, recomputed after every handled event.
	 */
	static int pendingEvents;
	static int totalViewers;
	static int letterWorkIndex;
	static long totalRevenue;
	static int needsRefresh;
	static int rankingStart;
	static int awardStep;
	static int[] awardWins; // 賞ごとの受賞回数
	static int stageNo; // 局の感想で話題にする作品の舞台
	static int grandPrixMissed;
	static int rivalCount;
	static int rivalTotal;
	static int genreIndex;
	static int recruitWeek; // 募集の結果が届く週(0 = 募集していない)
	static int filmIndex;
	static int staffApplicants;
	static int nextScene;
	static int slotIndex;
	static int letterType;
	/**
	 * Time limit in baseValue units. With 95 the greeting shows year 95/48+1 = 2 and month
	 * (94/4)%12+1 = 23%12+1 = 12.
	 */
	static int liteLimit = 95;
	/**
	 * Prize added to money for each award index won by an own work. Index 2 is negative, matching
	 * the award whose ranking favours low scores.
	 */
	static int[] awardPrizes = new int[] { 1000, 1000, -3000, 5000, 10000 };
	/**
	 * Labels for the four columns of outputParamTable. The fan letter uses them to name a work's
	 * highest and lowest parameter.
	 */
	static String[] workParamNames = new String[] { 
		localize("ストーリー"), localize("キャラクター"), localize("映像"), localize("音楽")
	};
	/**
	 * Labels for the five trait columns of characterTraits. The fan letter names the hero's
	 * highest trait with one of these.
	 */
	static String[] heroParamNames = new String[] { 
		localize("勇敢"), localize("ギャグ"), localize("親しみ"), localize("可愛さ"), localize("変り者") 
	};
	static String[] tenantNames;
	static int[] staffTypes;
	public static int[] staffFaceIds;
	public static int[] staffBodyIds;
	static String[] staffNames;
	static int[] staffSalaries;
	static String[] stationNames;
	static int[] stationPortraits;
	static String[] stageNames;
	static String[] offerNames;
	static int[] characterFaceIds;
	static int[] characterBodyIds;
	static int[] characterAppearances;
	static int[] characterDebut;
	static int[][] characterTraits;
	/**
	 * One-shot flags. Entries 1, 3, 4 and 8 are set to 1 the first time their explanation is
	 * shown, so the long tutorial text appears only once.
	 */
	static short[] envelopeShortA;
	/**
	 * Ranking tables indexed [rank][ranking j] and filled by event 25. A holds the ranked position
	 * and B its adjusted score.
	 */
	static int[][] commandTableA;
	static int[][] commandTableB;
	static int[] commandStateB;
	static int[] awardFlags;
	static String defaultText;
	static String bestWorkTitle;
	static int[] activeList;
	static String[] recruitMethodNames;
	static int[] recruitLevels;
	static int[] recruitCounts;
	static int[] menuFlags;
	static int[][] viewerCounts;
	static int[] rentalFees;
	/**
	 * The five most recent own wins per award, newest at position 0. awardHistoryYears holds the
	 * matching years.
	 */
	static String[][] awardHistoryTitles;
	static int[][] awardHistoryYears;
	/**
	 * Results of the recruitment draw, and in event 10 the list of this year's eligible works.
	 */
	static int[] applicantList;
	/**
	 * Gate for event handling: no event runs while busyLevel is above 1.
	 */
	static int busyLevel;
	/** Instance of the game */


	/** Handles the first pending event in the event queue. */
	public final void processEvents()
	{
			// Any exception ends the call. The catch builds a message from the exception and the
			// last step value, so the queue entry being handled is not cleared.
			try {
				step = 7800;
				boolean hasMulti = false;
				// only the first queued event of type 1 is kept
				for (int i = 0; i < eventQueue.length; i++)
				{
					// Only code 1 is deduplicated here. Other codes can stay queued several times
					// and are then handled one per call.
					switch (eventQueue[i])
					{
					case 1:
						if (!hasMulti)
						{
							hasMulti = true;
						}
						else {
							eventQueue[i] = 0;
						}
						break;
					}
				}
				// The gate does not depend on i, so either the first non-zero entry is handled or
				// nothing is. Every path below ends at the clear, recount and return.
				for (int i = 0; i < eventQueue.length; i++) {
					if (eventQueue[i] > 0 && pendingScene == 0 && busyLevel <= 1)
					{
						// Handlers below read the arguments from these shared fields instead of
						// the arrays.
						eventArg = eventArgs[i];
						eventArg2 = eventArgs2[i];
						step = 7810;
						// Production finished. From stage 2 it moves to stage 3, where NG scenes
						// are removed, and explains that step; from any other stage it moves to 4
						// and starts the next work.
						if (eventQueue[i] == 1)
						{
							if (eventStage == 2)
							{
								eventStage = 3;
								String s0 = localize("制作していたアニメが完成しました。これから仕上げ作業を行いNGシーンを取り除きます。");
								// The extra explanation is appended only the first time, guarded
								// by envelopeShortA[4].
								if (envelopeShortA[4] == 0)
								{
									envelopeShortA[4] = 1;
									s0 += localize("/NGシーンが残っていると作品に悪影響があり、最悪の場合テレビ放送が打ち切りになってしまいます。/NGは取り除くたびに資料ポイントが増え、社員の能力によっては作品ポイントが入りますよ!!");
								}
								showText(s0, 0);
								
							}
							else {
								eventStage = 4;
								startNextWork();
							}
						}
						step = 7820;
						// Opening greeting followed by the Lite limit. The year and month are
						// computed from liteLimit and joined with a tab for formatLabel: 95 gives
						// "2\t12".
						if (eventQueue[i] == 2)
						{
							showText(localize("はじめまして!!/わたしはスタジオの秘書をつとめる秘山ひしょ子と申します。/今は小さなスタジオですが、いつの日かアニメデミー賞グランプリを獲得するようなステキな作品を目指しましょう。/さっそくスタッフを増やして制作の準備に取り掛かりましょう。")+
							    formatLabel("/なお、このLite版では|<0>年の<1>月まで遊べます。どうぞお楽しみください。",
							    		liteLimit / 48 + 1 + "\t" + ((liteLimit - 1) / 4 % 12 + 1)), 0);
						}
						step = 7830;
						if (eventQueue[i] == 3)
						{
							// eventArg 0 opens scene 48 with slot 3 to set the hero. eventArg 1
							// prepares the staff preview stage; other values do nothing.
							if (eventArg == 0)
							{
								eventStage = 1;
								pendingScene = 48;
								resetState(48);
								slotIndex = 3;
								showText(localize("順調に制作が進みましたね。|主人公を設定しましょう!!"), pendingScene);
							}
							else {
								if (eventArg == 1)
								{
									// All five fees are cleared first, because only indexes 0 to 3
									// are filled below and index 4 must stay 0.
									for (int j = 0; j < 5; j++) {
										rentalFees[j] = 0;
									}
									for (int j = 0; j < 4; j++) {
										// The bound grows with the year and is capped at 20. Year
										// 1 gives (1+0)*2+5 = 7, year 3 gives 11, and year 8 would
										// give 21, so it is held at 20.
										int h = (1+baseValue/48)*2+5;
										if (h > 20)
										{
											h = 20;
										}
										rentalFees[j] = randomInt(h);
										// Indexes 2 and 3 get a flat +10. If equipFlags[8] is set,
										// all four are then raised by half using integer division:
										// a draw of 6 at index 2 becomes 16 and then 24.
										if (j == 2)
										{
											rentalFees[j] += 10;
										}
										if (j == 3)
										{
											rentalFees[j] += 10;
										}
										if (equipFlags[8] > 0)
										{
											rentalFees[j] = rentalFees[j]*150/100;
										}
									}
									// Studios with 30 or fewer coins get the range starting at 14;
									// others get the range starting at 10.
									if (coins <= 30)
									{
										staffApplicants = randomInt(10)+14;
									}
									else {
										staffApplicants = randomInt(8)+10;
									}
									eventStage = 2;
									String s0 = localize("制作が佳境を迎えました。|社内スタッフによる試写会を行いましょう。");
									if (equipFlags[8] > 0)
									{
										s0 += localize("/テナント『試写室』の効果でいつもよりポイントが多く入りそうです。");
									}
									if (envelopeShortA[3] == 0)
									{
										envelopeShortA[3] = 1;
										s0 += localize("/試写会では実際の作品を見ながら、映像と音楽部分を中心にチェックを行います。/スタッフの職業によって制作ポイントを生み出すこともあるので、どこまで数値が伸びるか楽しみです!!");
									}
									showText(s0, pendingScene);
									pendingAction = 7;
								}
							}
						}
						step = 7840;
						if (eventQueue[i] == 4)
						{
							// A staff proposal. The slot in eventArg picks the staff member whose
							// name, face and body are shown in the talk window.
							freeSlot = eventArg;
							castIndex = unitId[freeSlot];
							layoutMessage(localize("社長、/")+
									localize("制作中のアニメについて、私の職業を生かした良い案が浮かんだのですが挑戦の許可を頂けるでしょうか。"),
									0, 1, isLoaded() ? 14 : 15, 4, formatLabel("<0>さん", staffNames[castIndex]),
									staffFaceIds[castIndex], staffBodyIds[castIndex]);
							pendingAction = 6;
							// Budget divided by 20, rounded down to a multiple of 10, and clamped
							// to 500..8000. A budget of 50000 gives 2500; a budget of 5000 gives
							// 250, which is raised to 500.
							priceCap = (budget/20/10)*10;
							if (priceCap < 500)
							{
								priceCap = 500;
							}
							if (priceCap > 8000)
							{
								priceCap = 8000;
							}
							// Takes the smaller of 20 and coins.
							fameLevel = 20;
							if (20 > coins)
							{
								fameLevel = coins;
							}
							// The proposing actor's state is reset and its position returned to
							// its home point.
							actorState[freeSlot] = 0;
							currentPoint[freeSlot] = homePoint[freeSlot];
						}
						step = 7850;
						if (eventQueue[i] == 5)
						{
							// Recruitment result. It draws applicants from staff entries of type 2
							// according to the genre's recruit level.
							applicantCount = 0;
							step = 78500;
							// The draw works on a new array so that marking a chosen member as 3
							// excludes them from later draws without changing staffTypes.
							int[] copy = new int[staffTotal];
							for (int j = 0; j < staffTotal; j++) {
								copy[j] = staffTypes[j];
							}
							step = 78501;
							// The number of draws is the recruit count for the chosen method plus
							// a random extra.
							int addN = recruitCounts[genreIndex]+randomInt(3);
							step = 785010;
							for (int j = 0; j < addN; j++) {
								step = 785012;
								candidateCount = 0;
								step = 785013;
								for (int k = 0; k < staffTotal; k++) {
									step = 785014;
									// Only entries of type 2 with a non-negative level are
									// eligible. Each is added to the pool 2, 4 or 1 times when its
									// level is one below, equal to or one above
									// recruitLevels[genreIndex]. With a target of 3, a level-3
									// member is four times as likely as a level-4 one.
									if (copy[k] == 2 && staffLevels[k] >= 0)
									{
										step = 785015;
										if (staffLevels[k] == recruitLevels[genreIndex]-1)
										{
											step = 785016;
											candidateList[candidateCount++] = k;
                                            candidateList[candidateCount++] = k;
										}
										if (staffLevels[k] == recruitLevels[genreIndex])
										{
											candidateList[candidateCount++] = k;
                                            candidateList[candidateCount++] = k;
                                            candidateList[candidateCount++] = k;
                                            candidateList[candidateCount++] = k;
										}
										if (staffLevels[k] == recruitLevels[genreIndex]+1)
                                        {
                                            candidateList[candidateCount++] = k;
                                        }
									}
								}
								step = 785016;
								// An empty pool skips the draw, so applicantCount can end up
								// smaller than addN.
								if (candidateCount > 0)
								{
                                    // The chosen member is marked 3 in the copy, so the next round
                                    // rebuilds the pool without them.
                                    int mem = candidateList[randomInt(candidateCount)];
                                    applicantList[applicantCount++] = mem;
                                    copy[mem] = 3;
								}
							}
							// Special applicants from staffIndexById are appended only when total
							// viewers, the recruit method, an equipFlags entry and a part level
							// (partExp/10) all reach the listed values. The last two also
							// need a minimum year.
							if (totalViewers >= 3000000 && genreIndex == 3 && equipFlags[2] > 0)
							{
								applicantList[applicantCount++] = staffIndexById[55];
							}
							if (totalViewers >= 5000000 && genreIndex == 2 && equipFlags[2] > 0)
                            {
								applicantList[applicantCount++] = staffIndexById[55];
                            }
							if (totalViewers >= 5000000 && genreIndex == 1 && equipFlags[5] > 0
									&& partExp[partIndexes[78]] / 10 >= 3)
							{
								applicantList[applicantCount++] = staffIndexById[55];
							}
							if (totalViewers >= 7000000 && genreIndex == 0 && equipFlags[10] > 0
									&& partExp[partIndexes[63]] / 10 >= 4)
							{
								applicantList[applicantCount++] = staffIndexById[55];
							}
							if (totalViewers >= 9000000 && genreIndex == 4 && equipFlags[3] > 0
									&& partExp[partIndexes[55]] / 10 >= 4)
							{
								applicantList[applicantCount++] = staffIndexById[55];
							}
							if (totalViewers >= 10000000 && genreIndex == 3 && equipFlags[16] > 0
									&& partExp[partIndexes[70]] / 10 >= 4)
							{
								applicantList[applicantCount++] = staffIndexById[55];
							}
							if (totalViewers >= 12000000 && genreIndex == 2 && equipFlags[9] > 0
									&& partExp[partIndexes[76]] / 10 >= 5)
							{
								applicantList[applicantCount++] = staffIndexById[55];
							}
							if ((1+baseValue/48) >= 18 && totalViewers >= 15000000 && genreIndex == 0 && equipFlags[18] > 0
									&& partExp[partIndexes[87]] / 10 >= 5)
							{
								applicantList[applicantCount++] = staffIndexById[56];
							}
							if ((1+baseValue/48) >= 19 && totalViewers >= 17000000 && genreIndex == 1 && equipFlags[18] == 0
									&& partExp[partIndexes[79]] / 10 >= 5)
							{
								applicantList[applicantCount++] = staffIndexById[57];
							}
							step = 78502;
							// With no applicants, only a message is shown and no scene is opened.
							if (applicantCount == 0)
							{
								showText(localize("社長!!/先日スタッフの募集を行ったのですが…/なんと応募がありませんでした。/他の方法でも募集してみると見つかるかもしれません!!"), 0);
							}
							else {
								pendingScene = 10;
								resetState(10);
								slotIndex = 0;
								String s1;
								// The detailed wording naming the method and the count is used
								// once, guarded by envelopeShortA[1]; later results use the
								// shorter form.
								if (envelopeShortA[1] == 0)
								{
									envelopeShortA[1] = 1;
									s1 = formatLabel("社長、/先日『<0>』でのスタッフ募集を行いましたが…/<1>名も応募が来ています。誰を採用しましょうか。",
											recruitMethodNames[genreIndex]+"\t"+applicantCount);
								}
								else {
									s1 = formatWithUnit("社長、/先日のスタッフ募集に対して|<0>名の応募がありました!!||誰を採用しますか。",
											applicantCount);
								}
								showText(s1, pendingScene);
							}
						}
						step = 78503;
						if (eventQueue[i] == 7)
						{
							// Opening-result report for the work in eventArg2, shown only when
							// eventArg is 1.
							opponentIndex = eventArg2;
							if (eventArg == 1)
							{
								String s0 = formatLabel("『<0>』のオープニングが終了し、集計速報が届きました!!/",
										itemNames[opponentIndex]);
								s0 += formatLabel("現在の視聴者は<0>人で、|視聴率は…/",
										formatWithCommas((long) viewerCounts[opponentIndex][0]));
								// The rating is stored in tenths of a percent: 123 prints as 12.3.
								s0 += formatLabel("<0>.<1>％でした!!/このあと放送中にどこまで視聴者が増えるか楽しみですね。",
										outputShortTable[opponentIndex][0]/10+"\t"+(outputShortTable[opponentIndex][0]%10));
								showText(s0, pendingScene);
							}
							else {
								int arg = eventArg;
							}
						}
						// One-time cash bonus of 1500, shown when eventArg is 0.
						if (eventQueue[i] == 8 && eventArg == 0)
						{
							money = 1500;
							showTextType = 6;
							addEffect(formatLabel("臨時収入 <0>GET!!", formatYenValue(money)));
							showText(localize("ちょっとスタジオの資金が少なくなってきましたね…/しかしご安心ください、実家にあったアニメＤＶＤを売ったら結構な高値になりました。/今後はお金が少なくなったらお仕事を受注して稼いでもいいかもしれませんよ。"), pendingScene);
						}
						// eventArg 0 is year end and deducts salaries; any other value only gives
						// an advance warning.
						if (eventQueue[i] == 9)
						{
							if (eventArg == 0)
							{
								// Total salary of every staff member in activeList.
								int j = 0;
								for (int k = 0; k < activeCount; k++) {
									j = staffSalaries[activeList[k]] + j;
								}
								String s0 = localize("年度末になりました。")+
										formatLabel("来期分のスタッフの合計年俸 <0>が引かれます。",
												formatYenValue((long) j));
								// In year 2 the salaries are shown but money is not set, so
								// nothing is deducted that year.
								if (1+baseValue/48 == 2)
								{
									s0 += localize("/しかし今年はアニメ産業に対する特例法により国が負担してくれました!!/来期からは年度末に社員全員分の年俸が引かれるので、資金難にご注意ください。");
								}
								else {
									money = -j;
									showTextType = 3;
									addEffect(formatLabel("給料支払い -<0>", formatYenValue(j)));
								}
								showText(s0, pendingScene);
							}
							else {
								showText(localize("年度末が近づいてきましたよ。|3月末には社員の年俸が引かれるので今から資金繰りには注意しておきましょう。"), pendingScene);
							}
						}
						// Yearly awards. Rival placeholders are drawn first, then own works may
						// replace them award by award.
						if (eventQueue[i] == 10)
						{
							grandPrixMissed = 0;
							rivalCount = rivalTotal;
							textLines[0] = defaultText;
							for (int j = 0; j < 5; j++) {
								// Every award starts with a random rival number between -1 and
								// -rivalCount.
								awardWinners[j] = -(randomInt(rivalCount)+1);
							}
							// Keeps awards 2 and 4 from naming the same rival. With rivalCount 5
							// and both at -5, index 2 becomes -6, which is below -5, so +2 brings
							// it to -4.
							if (awardWinners[2] == awardWinners[4])
							{
								awardWinners[2]--;
								if (awardWinners[2] < -rivalCount)
								{
									awardWinners[2] += 2;
								}
							}
							for (int j = 0; j < awardFlags.length; j++) {
								awardFlags[j] = 0;
							}
							// works of this year that are eligible for the awards
							applicantCount = 0;
							for (int j = 0; j < activeFlag.length; j++) {
								if (activeFlag[j] > 0 && activeTime[j] > 0 && baseValue/48+1 == baseValues[j]/48+1)
								{
									applicantList[applicantCount++] = j;
								}
							}
							int[] awarded = new int[32];
							for (int j = 0; j < applicantCount; j++) {
								String s0 = itemNames[applicantList[j]]+" "+outputParamTable[applicantList[j]][0]+" "
										+outputParamTable[applicantList[j]][1]+" "+outputParamTable[applicantList[j]][2]
										+" "+outputParamTable[applicantList[j]][3];
								System.out.println(itemNames[applicantList[j]]);
							}
							// Awards are decided from index 4 down to 0, so the top award claims a
							// work first and awarded[] excludes that work from lower awards. A
							// work meeting all four minima for index 4 is still left out, setting
							// grandPrixMissed, when its rating is not 1, 2 or 5.
							for (int j = 4; j >= 0; j--) {
								int count = 0;
								int[] order = new int[32];
								int[] scores = new int[32];
								for (int k = 0; k < applicantCount; k++) {
									int work = applicantList[k];
									if (awarded[work] == 0)
									{
										int rating = getAffinity(outputStateE[work], outputParamTableB[work][0], outputParamTableB[work][1], 0);
										if (j == 4 && outputParamTable[work][0] >= 160 && outputParamTable[work][1] >= 160
												&& outputParamTable[work][2] >= 150 && outputParamTable[work][3] >= 150)
										{
											if (rating != 1 && rating != 2 && rating != 5)
											{
												grandPrixMissed = 1;
											}
											else {
												scores[work] = outputParamTable[work][0]+outputParamTable[work][1];
												order[count] = k;
												count++;
											}
										}
										if (j == 3 && outputParamTable[work][0] >= 100
												&& (outputParamTable[work][1] >= 90 || outputParamTable[work][2] >= 90 || outputParamTable[work][3] >= 90))
										{
											scores[work] = outputParamTable[work][0]+outputParamTable[work][1];
											order[count] = k;
											count++;
										}
										// Index 2 is open only from year 2. It stores negative
										// totals, so after the descending sort the weakest work
										// wins it. A rating-4 work can also enter when
										// randomInt(10) returns 0.
										if (baseValue/48+1 > 1 && j == 2
												&& (rating == 3 && (outputParamTable[work][0] <= 25 || outputParamTable[work][1] <= 25)
												|| rating == 4 && (outputParamTable[work][0] <= 40 || outputParamTable[work][1] <= 40 || randomInt(10) == 0)))
										{
											scores[work] = -(outputParamTable[work][0]+outputParamTable[work][1]);
											order[count] = k;
											count++;
										}
										if (j == 1 && outputParamTable[work][1] >= 30 && outputParamTable[work][3] >= 50)
										{
											scores[work] = outputParamTable[work][1]+outputParamTable[work][3];
											order[count] = k;
											count++;
										}
										if (j == 0 && outputParamTable[work][0] >= 30 && outputParamTable[work][2] >= 50)
										{
											scores[work] = outputParamTable[work][0]+outputParamTable[work][2];
											order[count] = k;
											count++;
										}
									}
								}
								for (int k = 0; k < count; k++) {
									String s0 = itemNames[applicantList[order[k]]]+" "+scores[applicantList[order[k]]];
								}
								if (count > 0)
								{
									// Insertion sort by descending score. Equal scores keep their
									// earlier order, so order[0] is the highest-scoring and
									// earliest entrant.
									for (int k = 0; k < count; k++) {
										for (int l = k; l > 0 && scores[applicantList[order[l]]] > scores[applicantList[order[l - 1]]]; l--) {
											int mem = order[l - 1];
											order[l - 1] = order[l];
											order[l] = mem;
										}
									}
									for (int k = 0; k < count; k++) {
										String s0 = itemNames[applicantList[order[k]]]+" "+scores[applicantList[order[k]]];
									}
									String s0 = awardNames[j]+"を受賞!!";
									// The winner is marked so it cannot take a lower award, and
									// its work index replaces the rival placeholder.
									awarded[applicantList[order[0]]] = 1;
									awardWinners[j] = applicantList[order[0]];
								}
							}
							// For each award an own work won, the prize is added and the five-deep
							// history shifts down. With k from 0 to 3 it copies 3→4, 2→3, 1→2 and
							// 0→1, working from the end so nothing is overwritten before it moves;
							// slot 0 then gets this year.
							for (int j = 0; j < 5; j++) {
								if (awardWinners[j] >= 0)
								{
									String s0 = "賞金とトロフィーを保存 "+j;
									money += awardPrizes[j];
									showTextType = 0;
									for (int k = 0; k < 4; k++) {
										awardHistoryYears[j][5-k-1] = awardHistoryYears[j][5-k-2];
										awardHistoryTitles[j][5-k-1] = awardHistoryTitles[j][5-k-2];
									}
									awardHistoryYears[j][0] = baseValue/48+1;
									awardHistoryTitles[j][0] = itemNames[awardWinners[j]];
									awardWins[j]++;
								}
							}
							// awardStep restarts at 0 before prepareAwards so the award
							// presentation begins from its first step.
							awardStep = 0;
							prepareAwards();
							String s0 = (baseValue/48+1 == 1
									? localize("いよいよアニメデミー賞発表の時期になりました。")
									: localize("今年もついにアニメデミー賞発表の時期になりました。"))
									+ localize("/この1年に放送されたアニメ作品に対して、いくつかの賞が設定されています。");
							String s2;
							// With no entrants, only the empty-year text is shown and
							// pendingAction is left unchanged.
							if (applicantCount == 0)
							{
								s2 = s0+localize("/しかし今年は自社からのエントリーは無かったようです…来年に期待しましょう。");
							}
							else {
								String s3 = s0+formatLabel("/<0>からは|", bestTitle);
								for (int j = 0; j < applicantCount; j++) {
									String s4 = s3+formatLabel("『<0>』", itemNames[applicantList[j]]);
									// Every entrant name is followed by a separator, but the last
									// one gets a different separator.
									if (j == applicantCount-1)
									{
										s3 = s4+localize("|");
									}
									else {
										s3 = s4+localize("と|");
									}
								}
								s2 = s3+localize("がエントリーされたようです!!/受賞できるか楽しみですね。|さあ会場に足を運んでみましょう!!");
								// Code 10 is left as the follow-up only when at least one own work
								// was entered.
								pendingAction = 10;
							}
							showText(s2, pendingScene);
						}
						if (eventQueue[i] == 11)
						{
							showText("", pendingScene);
						}
						// A TV station offers a slot. The station in eventArg is named in the talk
						// window, and a button reports it as added.
						if (eventQueue[i] == 12)
						{
							editorIndex = eventArg;
							String s0 = formatLabel("どうも初めまして、|わたしは <0>というテレビ局で編成局長をしている者です。/この度、私たちの局ではアニメ番組を強化しようと考えています。/番組枠を売り出し中ですので、ぜひ提供をご検討下さい。", stationNames[editorIndex]);
							layoutMessage(s0, pendingScene, 1, isLoaded() ? 14 : 15, 4, formatLabel("<0> 編成局長",stationNames[editorIndex]), -3, stationPortraits[editorIndex]);
							pendingAction = 8;
							addEffect(formatLabel("ﾃﾚﾋﾞ局『<0>』追加", stationNames[editorIndex]));
						}
						step = 7860;
						if (eventQueue[i] == 13)
						{
							step = 78600;
							String s0 = formatLabel("『<0>』の制作が完了しました!!", offerNames[filmIndex]);
							showText(s0, pendingScene);
							step = 78605;
							pendingAction = 5;
						}
						step = 7861;
						// A real-estate offer whose wording depends on gameMode 0 or 1. Other
						// modes show nothing, but the event is still cleared.
						if (eventQueue[i] == 14)
						{
							if (gameMode == 0)
							{
								String s0 = formatLabel("こんにちは。/わたしは近所の不動産屋の者です。<0>さんのアニメも大好きです。/さて、オフィスは手狭じゃないでしょうか？ちょうど空き物件が出たのでよろしければ引っ越しをご検討下さい。", bestTitle);
								layoutMessage(s0, pendingScene, 1, isLoaded() ? 14 : 15, 4, localize("森野不動産 営業部長"), -3, 4);
								pendingAction = 9;
							}
							else if (gameMode == 1)
							{
								String s0 = localize("ごぶさたしています。|順調な活躍を遂げていて嬉しい限りです。わたしの目は確かだった…/さて、今日はとっておきの豪華な物件情報を持ってきました。/管理もうちの業者がやってて安心ですよ。ぜひご検討下さい。");
								layoutMessage(s0, pendingScene, 1, isLoaded() ? 14 : 15, 4, localize("森野不動産 取締役"), -3, 4);
								pendingAction = 9;
							}
						}
						step = 7862;
						int[] queue = eventQueue;
						step = 7863;
						// End of the timed game. The menu flag is cleared and the platform flag
						// set whatever eventArg is.
						if (eventQueue[i] == 16)
						{
							menuFlags[5] = 0;
							gameData.app.flags[11] = 1;
							// eventArg 0 gives the full ending: it locks further play, records the
							// best result, notifies the game and switches to scene 61.
							if (eventArg == 0)
							{
								lockFlag = 1;
								introDone = 1;
								int year = 1+baseValue/48;
								String s0 = formatWithUnit("おつかれさまでした。|<0>年が経過しました。/これにてゲームを一区切りとなります。", year);
								updateBest();
								gameData.onGameEnd();
								// The summary is added only when difficulty is above 0; it is
								// shown as the number of works broadcast.
								if (difficulty > 0)
								{
									s0 += formatLabel("/<0>は<1>作のアニメを放送し、|",
											bestTitle+"\t"+difficulty);
									s0 += formatLabel("累計 <0>人もの視聴者を獲得しました。/",
											formatWithCommas(totalRevenue));
									s0 += formatLabel("最も人気のあった作品は|<0>で|視聴者数 <1>人を記録しました。/",
											bestWorkTitle+"\t"+formatWithCommas((long) totalViewers));
									s0 += localize("この後もまだまだゲームを遊べます。しかしハイスコアの総資産は更新されません。/次回ニューゲームでは内容Lvや発見された顔と体ﾃﾞｻﾞｲﾝが引き継がれてﾊｲｽｺｱ更新がしやすくなります!!");
								}
								pendingScene = 61;
								screenMode = 0;
								Config.applyConfig(0, 1);
								showText(s0, pendingScene);
							}
							else {
								String s0 = formatWithUnit("おつかれさまでした。|<0>年が経過しました。/これにてゲームを一区切りとなります。",
                                        1+baseValue/48);
								showText(s0, 0);
							}
						}
						// Viewer milestone for the work in eventArg. eventArg2 values 4 to 11 map
						// to 10 through 2000, shown in units of ten thousand; other values leave
						// 0.
						if (eventQueue[i] == 17)
						{
							opponentIndex = eventArg;
							int rank = 0;
							if (eventArg2 == 4)
							{
								rank = 10;
							}
							else if (eventArg2 == 5)
							{
								rank = 25;
							}
							else if (eventArg2 == 6)
							{
								rank = 50;
							}
							else if (eventArg2 == 7)
							{
								rank = 100;
							}
							else if (eventArg2 == 8)
							{
								rank = 200;
							}
							else if (eventArg2 == 9)
							{
								rank = 500;
							}
							else if (eventArg2 == 10)
							{
								rank = 1000;
							}
							else if (eventArg2 == 11)
							{
								rank = 2000;
							}
							applyChoice(1, 0);
							Config.applyConfig(0, screenMode=1);
							addDialog(formatLabel("<0>の視聴者が|<1>万人を突破しました!!|おめでとうございます",
									itemNames[opponentIndex]+"\t"+rank),
									15, 3);
							pendingScene = 29;
						}
						step = 7861;
						// An offer arrives. A flagHits state of 1 opens the visitor scene and
						// moves to 2, a state of 3 moves straight to 2, and the offer button is
						// added in every case.
						if (eventQueue[i] == 18)
						{
							opponentIndex = eventArg;
							guestIndex = eventArg2;
							if (envelopeShortA[8] == 0)
							{
								envelopeShortA[8] = 1;
							}
							if (flagHits[guestIndex] == 1)
							{
								choiceOption = 6;
								applyChoice(0, choiceOption);
								screenMode = 10;
								Config.applyConfig(0, screenMode);
								guestId = guestIdTable[guestIndex];
								guestPortrait = 41;
								addDialog(localize("スタジオに来客がありました"), 15, 3);
								pendingScene = 29;
								resetState(29);
								flagHits[guestIndex] = 2;
								hintType = 3;
							}
							else if (flagHits[guestIndex] == 3) {
								flagHits[guestIndex] = 2;
							}
							addEffect(formatLabel("ｵﾌｧｰ追加『<0>』", offerNames[guestIndex]));
						}
						step = 7870;
						// Fan letter about work letterWorkIndex. It is written only when
						// findHeroIndex finds a hero, that is, when the result is not negative.
						if (eventQueue[i] == 19)
						{
							int[] pts = new int[5];
							step = 8000;
							int index = letterWorkIndex;
							int staffId = 0;
							int channel = outputStateE[index];
							int parts[] = new int[2];
							int _man = 0;
							parts[0] = outputParamTableB[index][0];
							parts[1] = outputParamTableB[index][1];
							int rating = getAffinity(channel, parts[0], parts[1], 0);
							int man = findHeroIndex(index);
							if (man >= 0)
							{
								step = 8010;
								step = 8012;
								// Strict comparison keeps the first of equal maxima: traits
								// {3,7,7,2,1} give _man 1.
								for (int j = 0; j < characterTraits[0].length; j++)
								{
									if (characterTraits[man][_man] < characterTraits[man][j])
									{
										_man = j;
									}
								}
								int low_param = 0;
								// staffId ends at the highest of the four work parameters and
								// low_param at the lowest, with ties again keeping the first.
								for (int j = 0; j < 4; j++)
								{
									String text = workParamNames[j]+" "+outputParamTable[index][j];
									if (outputParamTable[index][staffId] < outputParamTable[index][j])
									{
										staffId = j;
									}
									if (outputParamTable[index][low_param] > outputParamTable[index][j])
									{
										low_param = j;
									}
								}
								step = 8020;
								nextScene = 51;
								pendingScene = 15;
								letterType = 6;
								// The thresholds 25, 50, 70 and 90 split the draw into age groups
								// 0 to 4. Groups up to 2 can get the more casual greetings.
								int r = randomInt(100);
								int age = 0;
								if (r < 25)
								{
									letterSource = localize("小学生からの手紙");
									age = 0;
								}
								else if (r < 50)
								{
									letterSource = localize("中高生からの手紙");
									age = 1;
								}
								else if (r < 70)
								{
									letterSource = localize("大学生からの手紙");
									age = 2;
								}
								else if (r < 90)
								{
									letterSource = localize("社会人からの手紙");
									age = 3;
								}
								else {
									letterSource = localize("熟年層からの手紙");
									age = 4;
								}
								final String text1 = "|  ";
								final String text2 = "  ";
								String welcomeCmnt;
								if (randomInt(2) == 0)
								{
									if (age <= 2)
									{
										if (randomInt(2) == 0)
										{
											welcomeCmnt = formatLabel(text2+"こんにちわ!!僕は<0>の作品の大ファンです!!", bestTitle);
										}
										else {
											welcomeCmnt = formatLabel(text2+"はじめまして!!いつも<0>のアニメを楽しんでいます!!", bestTitle);
										}
									}
									else {
										welcomeCmnt = formatLabel(text2+"はじめまして、わたしは昔から<0>のアニメが大好きです。", bestTitle);
									}
								}
								else if (randomInt(2) == 0)
								{
									welcomeCmnt = formatLabel(text2+"こんにちわ!!わたしは<0>のアニメの大ファンです!!", bestTitle);
								}
								else {
									welcomeCmnt = formatLabel(text2+"突然のお手紙で失礼致します。わたくしは<0>のファンの者です。", bestTitle);
								}
								String graphCmnt;
								int r2 = randomInt(100);
								if (r2 < 43)
								{
									graphCmnt = welcomeCmnt+formatLabel(text1+"この前放送された<0>も画面にかじりついて見ました!!", itemNames[index]);
								}
								else if (r2 < 86) {
									graphCmnt = welcomeCmnt+formatLabel(text1+"この前放送された<0>もネットで情報を知ってから放送が楽しみでたまりませんでした。", itemNames[index]);
								}
								else {
									graphCmnt = welcomeCmnt+formatLabel(text1+"この前の<0>は友達にビデオを借りて見たほどでした。", itemNames[index]);
								}
								String topic = "作品は"+itemNames[index];
								String imgCmnt = "舞台は"+stageNames[channel];
								String charaCmnt;
								if (parts[1] > 0)
								{
									charaCmnt = "内容は"+partNames[parts[0]]+"と"+partNames[parts[1]];
								}
								else {
									charaCmnt = "内容は"+partNames[parts[0]];
								}
								charaCmnt = "主人公の"+entryNames[man];
								String topParam = "主人公は"+entryNames[man]+"は"+
									heroParamNames[_man]+"が高く";
								String sceneCmnt = "作品は"+workParamNames[staffId]+"が高い";
								String parameterCmnt = "作品は"+workParamNames[low_param]+"が低い";
								String boaCmnt = "今最も人気のある作品は"+itemNames[findTopEntry()];
								String finalCmnt;
								int flag;
								// Rating 3 triggers this branch when a draw out of 100 is below
								// 25, and rating 4 when it is below 40. Within it, draws below 20
								// give a letter that stays supportive (flag 1); the rest are
								// negative (flag 0).
								if ((rating == 3 && randomInt(100) < 25) || (rating == 4 && randomInt(100) < 40))
								{
									if (randomInt(100) < 20)
									{
										String s2 = graphCmnt+formatLabel(text1+"<0>が舞台で<1>", stageNames[channel]+"\t"+partNames[parts[0]]);
										if (parts[1] > 0)
										{
											s2 += formatLabel("と<0>", partNames[parts[1]]);
										}
										s2 += localize("の組み合わせが一部では評判が悪いようですが、");
										finalCmnt = s2+localize("そんなアニメが大好きな人たちもいるので、今後も頑張ってください!!期待しています。");
										flag = 1;
									}
									else {
										String s2 = graphCmnt+formatLabel(text1+"<0>が舞台で<1>", stageNames[channel]+"\t"+partNames[parts[0]]);
										if (parts[1] > 0)
										{
											s2 += formatLabel("と<0>", partNames[parts[1]]);
										}
										s2 += localize("の組み合わせは、ちょっと熱中できませんでした…");
										// Negative letters for rating 4 may mention losing
										// interest. Otherwise the closing line depends on whether
										// story, column 0, reached 50.
										if (rating == 4 && randomInt(100) <= 30)
										{
											if (randomInt(100) <= 20)
											{
												finalCmnt = s2+localize("|  いままでずっと好きだったのにガッカリしてしまいました。もうファンもやめようと思ってます…でも次も見ちゃうかもしれません。");
												flag = 0;
											}
											else {
												finalCmnt = s2+localize("|  ネットの掲示板でも「微妙だなぁ」と書かれてますから、次アニメこそおもしろい組み合わせをお願いします。応援してます!!");
												flag = 0;
											}
										}
										else if (outputParamTable[index][0] >= 50)
										{
											finalCmnt = s2+localize("|  全体としては楽しめたのですが、もっとステキな内容を研究してみるとグッと面白いアニメになる予感がしました。");
											flag = 0;
										}
										else {
											finalCmnt = s2+localize("|  ストーリーもなんか楽しめず、次は舞台や内容を見直しておもしろいアニメを作って下さい。楽しみにしてますよ!!");
											flag = 0;
										}
									}
								}
								else if (randomInt(100) < 25 && rating != 2 && index != findTopEntry()) {
									String a2 = graphCmnt+formatLabel(text1+"<0>が舞台で<1>", stageNames[channel]+"\t"+partNames[parts[0]]);
									if (parts[1] > 0)
									{
										a2 += formatLabel("と<0>", partNames[parts[1]]);
									}
									a2 += localize("の内容だから楽しみだったのに、見てみたらあんまり面白くなかったです…");
									String a3 = a2;
									if (randomInt(3) == 0) {
										a3 += localize("まわりのアニメ好きの友達も「他の番組を見ようかな」と言ってました…");
									}
									a3 += formatLabel("|  たぶん<0>が低かったのが原因ではないかと分析しています。",
											workParamNames[low_param]);
									a3 += formatLabel("|  <0>みたいなアニメが好きだったので、次の作品にも期待を寄せています!!", itemNames[findTopEntry()]);
									finalCmnt = a3;
									flag = 0;
								}
								else {
									String a1;
									// Rating 5 gets special praise for the combination; other
									// ratings praise the stage and contents separately.
									if (rating == 5)
									{
										String a2 = graphCmnt+formatLabel(text1+"<0>が舞台で<1>", stageNames[channel]+"\t"+partNames[parts[0]]);
										if (parts[1] > 0)
										{
											a2 += formatLabel("と<0>", partNames[parts[1]]);
										}
										a2 += localize("の組み合わせで絶妙だなと思ったのですが、やっぱり最高に面白かったです。");
										a1 = a2;
										if (randomInt(3) == 0)
										{
											a1 += localize("ゴメンなさい(笑)");
										}
									}
									else {
										String a2 = graphCmnt+formatLabel(text1+"舞台の<0>は好きなのですが", stageNames[channel]);
										a2 += formatLabel("内容も<0>", partNames[parts[0]]);
										if (parts[1] > 0)
										{
											a2 += formatLabel("と<0>", partNames[parts[1]]);
										}
										a1 = a2+localize("ということで、とっても楽しめました。");
									}
									// Sometimes adds a remark on the work's strongest parameter,
									// using the index chosen earlier.
									if (randomInt(3) == 0)
									{
										if (staffId == 0)
										{
											a1 += formatLabel("<0>が良くグイグイと画面に引っ張られました!!", workParamNames[staffId]);
										}
										else if (staffId == 1) {
											a1 += formatLabel("<0>が活躍しており、すっかり元気をもらいました!!", workParamNames[staffId]);
										}
										else if (staffId == 2) {
											a1 += formatLabel("<0>がすごくてスッカリ物語の世界にひたってしまいまいた!!", workParamNames[staffId]);
										}
										else if (staffId == 3) {
											a1 += formatLabel("<0>が良くて気分もノリノリになってしまいました!!", workParamNames[staffId]);
										}
									}
									if (randomInt(3) <= 1) {
										finalCmnt = a1+localize("|  今後はファンサイトなどを作って盛り上げていきたいと思いました!!");
										flag = 1;
									}
									else if (randomInt(20) <= 0){
										finalCmnt = a1+localize("|  アニメ制作は大変なお仕事と聞きますが、今後も頑張ってください。さようならモジャ。");
										flag = 1;
									}
									else {
										finalCmnt = a1+localize("|  アニメ制作は大変なお仕事と聞きますが、今後も頑張ってください。さようなら。");
										flag = 1;
									}
								}
								addDialog(finalCmnt, isLoaded() ? 13 : 14, 6);
								// Only letters with flag 1 set needsRefresh and store a boost of
								// randomInt(6)+3 in each of the five instrumentStateH entries.
								if (flag > 0)
								{
									needsRefresh = 1;
									for (int j = 0; j < 5; j++) {
										pts[j] = randomInt(6)+3;
										instrumentStateH[j] = pts[j];
									}
								}
							}
						}
						// Tenant installed. The tenant from eventArg2 is selected and explained
						// only when eventArg is 0.
						if (eventQueue[i] == 20)
						{
							if (eventArg == 0)
							{
								selectedIndex = eventArg2;
								showText(localize("テナントの設置が完了し、社員全員の能力がアップしました!!/テナントは維持費もあるので、資金不足の際は一時的に撤去しても良いかもしれません。"), pendingScene);
							}
						}
						if (eventQueue[i] == 21)
						{
							// Special visitor for eventArg 16, followed by a hit effect on cell
							// 11.
							if (eventArg == 16)
							{
								String s0 = localize("こんにちは、職業を極めた社員が出たとのうわさを聞いてお伺いしました。/")+
										localize("私共は日夜アニメ業界を研究しており、その成果をテナントの研究所にまとめることに成功しました。/");
								layoutMessage(s0+localize("ぜひ職業研究所をご利用して、良い作品の制作に励んで下さい。"),
										pendingScene, 1, isLoaded() ? 14 : 15, 4, localize("ﾊﾟﾝﾌﾟｷﾝ営業所"), -3, 36);
								addHitEffect(22, cellIndex[11], 0);
							}
							int arg = eventArg;
						}
						// New tenant. It is granted only when cellLock is 1 and then moves to 2,
						// so the same cell cannot be granted twice.
						if (eventQueue[i] == 22)
						{
							selectedIndex = eventArg;
							if (cellLock[selectedIndex] == 1)
							{
								cellLock[selectedIndex] = 2;
								Config.applyConfig(0, screenMode=4);
								effectType = 3;
								newTenantId = selectedIndex;
								applyChoice(1, 0);
								addEffect(formatLabel("ﾃﾅﾝﾄ <0> 追加",tenantNames[selectedIndex]));
								addDialog(formatLabel("新しいテナント|『<0>』が|手に入りました!!",
										tenantNames[selectedIndex]), 15, 3);
								pendingScene = 29;
							}
						}
						// Broadcast accident for the work in eventArg2. eventArg 0 costs
						// popularity only, and any other value cancels the broadcast.
						if (eventQueue[i] == 23)
						{
							opponentIndex = eventArg2;
							String s1;
							if (eventArg == 0)
							{
								s1 = formatLabel("た、大変です!!|<0>のNGｼｰﾝにより|放送事故が起きました!!/すぐに放送は復旧しましたが|会社の人気が下がりました…",
										itemNames[opponentIndex]);
								extraPoints -= 5;
								for (int j = 0; j < 5; j++) {
									instrumentStateH[j] = -(randomInt(3)+12);
								}
							}
							else {
								// Compensation is 8% of activeTime with integer division, stored
								// as a negative number. An activeTime of 50000 gives -4000, shown
								// as 4000.
								int pts = -(activeTime[opponentIndex]*800/10000);
								debtAmount = pts;
								penaltyAmount = 0;
								s1 = formatLabel("た、大変です!!|<0>のNGｼｰﾝにより|放送事故が起きました!!/放送は打ち切られ|<1>の賠償金を|支払いました…",
										itemNames[opponentIndex]+"\t"+formatYenValue((long) -pts));
								extraPoints -= 8;
								// A cancelled work gets outputStateO 20 and itemLevels2 3.
								outputStateO[opponentIndex] = 20;
								itemLevels2[opponentIndex] = 3;
								addString(formatLabel("<0> 打ち切り", itemNames[opponentIndex]));
								
								for (int j = 0; j < 5; j++) {
									instrumentStateH[j] = -(randomInt(5)+15);
								}
							}
							Config.applyConfig(0, screenMode=9);
							applyChoice(1, 5);
							addDialog(s1, 15, 3);
							pendingScene = 29;
							resetState(29);
						}
						if (eventQueue[i] == 24)
						{
							if (eventArg == 8)
							{
								String s1 = localize("なんと放送中のアニメを見て商品オファーが飛び込んで起案した!!/メニュー「ｵﾌｧｰ」から内容を確認してみましょう!!");
								showText(s1, pendingScene);
							}
							if (eventArg == 14)
							{
								showText(localize("なかなか順調なスタジオ経営が出来ていますね。/そろそろ自社のオリジナルキャラを制作しても良いかもしれません。/メニュー[制作]-[ｷｬﾗｸﾀｰ図鑑]を選んでみましょう。"), pendingScene);
							}
						}
						// Rebuilds the four character popularity rankings and opens scene 54 to
						// show them.
						if (eventQueue[i] == 25)
						{
							// four rankings, each sorted by its own score
							for (int j = 0; j < 4; j++) {
								// Each ranking restarts from rankingStart and adds characters that
								// have a body and at least one appearance.
								rankingCount = rankingStart;
                                for (int k = 0; k < characterCount; k++) {
                                    if (characterBodyIds[k] >= 0 && characterAppearances[k] > 0) {
                                        addUnitEntry(entryNames[k], characterFaceIds[k] + 1, characterBodyIds[k] + 1, characterTraits[k][0], characterTraits[k][1], characterTraits[k][2], characterTraits[k][3], characterTraits[k][4]);
                                        // Character k is recorded at position rankingCount-1, so
                                        // its debut can be looked up when scores are aged.
                                        commandStateA[rankingCount-1] = k;
                                    }
                                }
								for (int k = 0; k < rankingCount; k++) {
									if (j == 0) {
										// Each ranking weights the five columns of rankingPopularity
										// differently and adds random noise. For {10,20,30,40,50},
										// ranking 0 gives 10+10+60+40+25 = 145, times 4 is 580,
										// plus the draw.
										commandStateB[k] = rankingPopularity[k][0]+rankingPopularity[k][1]/2+rankingPopularity[k][2]*2+rankingPopularity[k][3]+rankingPopularity[k][4]/2;
										commandStateB[k] = commandStateB[k]*4;
										commandStateB[k] += randomInt(22);
									}
									else if (j == 1) {
										commandStateB[k] = rankingPopularity[k][2]+rankingPopularity[k][3]*2;
										commandStateB[k] = commandStateB[k]*2;
										commandStateB[k] += randomInt(15);
									}
									else if (j == 2) {
										commandStateB[k] = rankingPopularity[k][0]*3+rankingPopularity[k][4];
										commandStateB[k] += randomInt(15);
									}
									else if (j == 3) {
										commandStateB[k] = rankingPopularity[k][1]+rankingPopularity[k][2]*2;
										commandStateB[k] = commandStateB[k]*2;
										commandStateB[k] += randomInt(18);
									}
									// Scores fade with age measured from the debut. Above 24 units
									// they are scaled to 90, 80, 70, 60 or 50 percent in steps of
									// 12 units, and to 25 percent past 84. An age of 40 turns 580
									// into 464.
									if (commandStateA[k] >= 0)
									{
										int l = baseValue-characterDebut[commandStateA[k]];
										if (l > 24)
										{
											if (l <= 36) {
												commandStateB[k] = commandStateB[k]*90/100;
											}
											else if (l <= 48) {
                                                commandStateB[k] = commandStateB[k]*80/100;
                                            }
                                            else if (l <= 60) {
                                                commandStateB[k] = commandStateB[k]*70/100;
                                            }
                                            else if (l <= 72) {
                                                commandStateB[k] = commandStateB[k]*60/100;
                                            }
                                            else if (l <= 84) {
                                                commandStateB[k] = commandStateB[k]*50/100;
                                            }
                                            else {
                                                commandStateB[k] = commandStateB[k]*25/100;
                                            }
										}
									}
								}
								// Starts from the identity order, then an insertion sort puts the
								// highest scores first, keeping equal scores in their original
								// order.
								candidateCount = 0;
								for (int k = 0; k < rankingCount; k++) {
									candidateList[candidateCount++] = k;
								}
								
								for (int k = 0; k < candidateCount; k++) {
                                    for (int l = k; l > 0 && commandStateB[candidateList[l]] > commandStateB[candidateList[l - 1]]; l--) {
                                        int mem = candidateList[l - 1];
                                        candidateList[l - 1] = candidateList[l];
                                        candidateList[l] = mem;
                                    }
                                }
								// Writes rank k into column j. Score B adds 10-k, so higher ranks
								// get a larger bonus, and negative totals are clamped to 0.
								for (int k = 0; k < commandTableA.length; k++) {
									commandTableA[k][j] = candidateList[k];
									commandTableB[k][j] = commandStateB[candidateList[k]]+(10-k);
									if (commandTableB[k][j] < 0)
									{
										commandTableB[k][j] = 0;
									}
								}
								
							}
							pendingScene = 54;
							resetState(54);
							showText(""+localize("アニメ雑誌が集計する|『好きなアニメキャラTOP5』が更新されました。"), pendingScene);
						}
						// A character's success raised a content part. The level shown is the
						// part's value divided by 10.
						if (eventQueue[i] == 26)
						{
							applyChoice(1, 4);
							showIndex = eventArg;
							hitPartIndex = eventArg2;
							Config.applyConfig(0, screenMode=1);
							addDialog(formatLabel("『<0>』の活躍で|内容「<1>」が|Lv.<2>になりました!!",
									entryNames[showIndex]+"\t"+partNames[hitPartIndex]+"\t"+partExp[hitPartIndex]/10),
									15, 3);
							pendingScene = 29;
						}
						// A face design is revealed for hero creation. The part and level shown
						// come from effectX and effectY for that design.
						if (eventQueue[i] == 27)
						{
							int index = 0;
							Config.applyConfig(0, screenMode=4);
							effectType = 3;
							applyChoice(1, 6);
							index = eventArg;
							faceDesignId = index;
							faceUnlocked[index] = 1;
							addDialog(formatLabel("<0>がLv.<1>になり|新しく主人公の顔デザインが|発見されました!!",
									partNames[effectX[index]]+"\t"+(int) effectY[index]),
									15, 3);
							pendingScene = 29;
						}
						// Body-design counterpart of event 27, using markX and markY
						// for the part and level.
						if (eventQueue[i] == 28)
						{
							int index = 0;
							Config.applyConfig(0, screenMode=4);
							effectType = 3;
							applyChoice(1, 6);
							index = eventArg;
							bodyDesignId = index;
							bodyUnlocked[index] = 1;
							addDialog(formatLabel("<0>がLv.<1>になり|新しく主人公の体デザインが|発見されました!!",
									partNames[markX[index]]+"\t"+markY[index]),
									15, 3);
							pendingScene = 29;
						}
						// Media coverage for the work in eventArg2. Each eventArg from 0 to 4
						// picks stronger wording, a larger rank boost and a larger itemNo.
						if (eventQueue[i] == 29)
						{
							opponentIndex = eventArg2;
							int rank = 0;
							int itemNo = 0;
							String s0 = "";
							String debug = "紹介イベント "+opponentIndex+" ";
							screenMode = 0;
							applyChoice(1, 1);
							if (eventArg == 0)
							{
								s0 = formatLabel("放送中の<0>が|三流雑誌で紹介されました!!|視聴者増が期待できます。",
										itemNames[opponentIndex]);
								rank = 5;
								itemNo = 3;
							}
							else if (eventArg == 1)
							{
								s0 = formatLabel("放送中の<0>が|二流雑誌で紹介されました!!|視聴者ｱｯﾌﾟが期待できます。",
										itemNames[opponentIndex]);
								rank = 8;
								itemNo = 6;
							}
							else if (eventArg == 2)
							{
								s0 = formatLabel("放送中の<0>が|ネット上で話題になってます!!|視聴者大幅ｱｯﾌﾟが期待できます",
										itemNames[opponentIndex]);
								rank = 10;
								itemNo = 9;
							}
							else if (eventArg == 3)
							{
								s0 = formatLabel("放送中の<0>が|大人気雑誌で紹介されました!!|視聴者大幅ｱｯﾌﾟが期待できます",
										itemNames[opponentIndex]);
								rank = 15;
								itemNo = 15;
							}
							else if (eventArg == 4)
							{
								s0 = formatLabel("放送中の<0>が|テレビ番組で紹介されました!!|視聴者大幅ｱｯﾌﾟが期待できます",
										itemNames[opponentIndex]);
								rank = 17;
								itemNo = 20;
							}
							// Indexes 0 to 3 get rank/2 and index 4 gets rank/4, each plus
							// randomInt(2). Rank 10 gives a base of 5 and 2.
							for (int i2 = 0; i2 < 5; i2++) {
								if (i2 == 4)
								{
									instrumentStateH[i2] = (rank/4+randomInt(2));
								}
								else {
									instrumentStateH[i2] = (rank/2+randomInt(2));
								}
							}
							
							// Both output states of the work are raised by itemNo, for example 9
							// for eventArg 2.
							outputStateQ[opponentIndex] += itemNo;
							outputStateO[opponentIndex] += itemNo;
							
							applyChoice(1, 0);
							Config.applyConfig(0, screenMode=1);
							addDialog(s0, 15, 3);
							pendingScene = 29;
						}
						// Station feedback after a work is completed. eventArg2 0 means the stage
						// was well received and raises that station's abilityFlag.
						if (eventQueue[i] == 30)
						{
							opponentIndex = eventArg;
							editorIndex = outputStateX[opponentIndex];
							stageNo = outputStateE[opponentIndex];
							String s0;
							if (eventArg2 == 0)
							{
								s0 = formatLabel("<0>の完成おめでとうございました。/物語の舞台『<1>』はうちの局でも視聴者の評判が良く、きっと人気も出るに違いありません。/社長も喜んでましたので、今後もぜひうちの局をご利用下さいね。",
										itemNames[opponentIndex]+"\t"+stageNames[stageNo]);
								abilityFlag[editorIndex]++;
								addEffect(formatLabel("<0>の仲良し度ｱｯﾌﾟ", stationNames[editorIndex]));
								// The increment happens first, then the value is capped at 4, so a
								// station already at 4 stays at 4.
								if (abilityFlag[editorIndex] > 4)
								{
									abilityFlag[editorIndex] = 4;
								}
							}
							else {
								s0 = formatLabel("<0>の完成おめでとうございました。/物語の舞台『<1>』ですが…なぜかうちの局では視聴者の評判があまり良くないんですよね…/もしかしたら今後は違う舞台の方が視聴率が良くなるかもしれません…では失礼します。",
										itemNames[opponentIndex]+"\t"+stageNames[stageNo]);
							}
							layoutMessage(s0, pendingScene,
									1, isLoaded() ? 14 : 15, 4, formatLabel("<0> 編成局長", stationNames[editorIndex]), -3, stationPortraits[editorIndex]);
							
						}
						// Special letter shown as a dialog, using the same letter scene as the fan
						// letters but with letterType 5.
						if (eventQueue[i] == 31)
						{
							String s0 = "";
							if (eventArg == 0)
							{
								letterSource = localize("かわら版 創刊号");
								s0 = localize("\u3000みなさん、初めまして。|\u3000このかわら版は、全国に散らばる情報通から最新の大名ニュースをお伝えする新しいタイプの情報誌です。|\u3000さっそく最新のニュースですが、江戸の近くに『』という新しい藩が誕生しました。|  幕府の特例により自由な商業活動が認可されてるとのことで、今後どのような発展をするか楽しみです。|  まだお城は無いようですがいつの日か立派な城下町になると良いですね。");
							}
							addDialog(s0, 13, 6);
							nextScene = 51;
							pendingScene = 15;
							letterType = 5;
						}
						// Award result screen for award index eventArg. Index 2 uses screen mode 9
						// and choice 5, like broadcast accidents; the others use the celebratory
						// mode.
						if (eventQueue[i] == 32)
						{
							formatWithUnit("受賞ｲﾍﾞﾝﾄ<0>", eventArg);
							if (eventArg == 0)
							{
								Config.applyConfig(0, screenMode=1);
								applyChoice(1, 4);
								addDialog(localize("映像賞を受賞しました|おめでとうございます!!"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
							if (eventArg == 1)
							{
								Config.applyConfig(0, screenMode=1);
								applyChoice(1, 4);
								addDialog(localize("ﾅｲｽｻｳﾝﾄﾞ賞を受賞しました|おめでとうございます!!"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
							if (eventArg == 2)
							{
								Config.applyConfig(0, screenMode=9);
								applyChoice(1, 5);
								addDialog(localize("ﾀﾞﾒｱﾆｰ賞を受賞しました…|めげずに頑張りましょう"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
							if (eventArg == 3)
							{
								Config.applyConfig(0, screenMode=1);
								applyChoice(1, 4);
								addDialog(localize("準ｸﾞﾗﾝﾌﾟﾘを獲得しました|おめでとうございます!!"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
							if (eventArg == 4)
							{
								Config.applyConfig(0, screenMode=1);
								applyChoice(1, 4);
								addDialog(localize("遂にグランプリ獲得です|おめでとうございます!!"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
						}
						// End of the Lite period. The follow-up is set to 99.
						if (eventQueue[i] == 99)
						{
							String s0 = localize("おつかれさまでした。|ここでLite版は終了となります。/なお製品版では年数制限なく心ゆくまでゲームが遊べ、スタジオは更なる発展をとげるようです!!/このあと正式版のサイトにアクセスすることが出来ます。/それではまた会いましょう。");
							showText(s0, 0);
							pendingAction = 99;
						}
						// The entry is cleared before the recount, so pendingEvents excludes the
						// event just handled.
						eventQueue[i] = 0;
						
						pendingEvents = 0;
						for (int j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j] > 0)
							{
								pendingEvents++;
							}
						}
						return;
					}
				}
				
				return;
			}
			catch (Exception e) {
				// Combines the exception text with the last step marker, so the failing section
				// can be told apart.
				String YYYY = "Event "+e.toString()+" "+step;
			}
		}
    /**
     * Set to 1 every time coins is raised here; nothing in this file clears it.
     */
    static int coinsDirty;
    static int saveCounter;
    /**
     * Reset at the start of each tick, then incremented once for every actor that reaches the work
     * branch of state 2 during alert time with idleTime at least 10.
     */
    static int actionCount;
    static int eventStage;
    static int alertLimit;
    /**
     * Any nonzero value skips the whole work-progress step for every actor, though running output
     * timers still advance.
     */
    static int workLock;

    /**
     * Offsets 0 to 2 added to frame 43, so every animation built from it cycles frames 43 to 45;
     * an index divided by k steps one entry every k ticks, and the 12 entries repeat after 12*k
     * ticks.
     */
    static int[] walkCycle = new int[]{2, 1, 0, 1, 0, 1, 0, 1, 2, 1, 0, 1};
    /**
     * Holds 140; fifteen times it, 2100, is the count dayLog[2] must exceed before a dispatch can
     * be rolled.
     */
    static int spawnGap = 70 * 2;
    /**
     * Entries 0 to 3 receive work output by kind; entry 4 also receives kind 4 output, is spent by
     * kind 6 and drives the eventStage 3 checks.
     */
    static int[] stock;
    /**
     * Set to 1 for every stock entry changed here; nothing in this file clears it.
     */
    static int[] itemDirty;
    /**
     * Set to 1 for the product kind of any class-2 output whose timer passes 35, for kinds 0 to 4.
     */
    static int[] learnedFlags;
    /**
     * Counts down each tick; while above 0 the attack timer is held and no new work gain accrues.
     */
    static int[] cooldown;
    /**
     * Kinds 0 to 4 add to stock, kind 5 adds to coins, and kind 6 spends stock[4] for coins and
     * may drop stock.
     */
    static byte[] productKind;
    static byte[] visiting;
    /**
     * Holds a unit id rather than an actor index, so partner arrays are reached through
     * partnerIndex.
     */
    static short[] targetUnit;
    /**
     * For a visited partner: 1 means a reward is granted, -1 a refusal, 0 neither; in state 8, 1
     * means the talk sequence is running.
     */
    static byte[] talkResult;
    /**
     * Recent screen positions per actor, oldest first; every row is assumed to be as long as row
     * 0, whose length drives all trail loops.
     */
    static short[][] trailX;
    static short[][] trailY;
    public static short[] unitId;
    static int[] destPoint;
    /**
     * -1 when empty; state 0 consumes a set value as its next destination and clears it at once.
     */
    static int[] orderedPoint;
    static int[] pathIndex;
    /**
     * Each row must hold at least as many nodes as the longest path findPath can return.
     */
    static int[][] pathNodes;
    static int[] pathLength;
    /**
     * When either fixed coordinate is nonzero, the pair replaces the smoothed trail position on
     * screen.
     */
    static short[] fixedX;
    static short[] fixedY;
    /**
     * Work progress toward a product; it is set to -1 when a product starts and back to 1 when an
     * end pose or cooldown finishes.
     */
    static int[] actionCounter;
    /**
     * End-pose clock: while above 0 it plays a short frame sequence and blocks the work branch
     * until it resets at 20.
     */
    static int[] idleTimer; static short[] bounceX, bounceY;

    /**
     * ユーザ更新
     */
    public final void updateUnits() {
        // The reset runs before the loop, so actionCount only ever reflects the current tick.
        step = 700;
        actionCount = 0;
        for (int actor = 0; actor < unitCount; actor++) {
            step = 710;
            if (alive[actor] > 0) {
                step = 711;
                // Both countdowns run even while delayTimer holds the actor, so a delayed actor
                // can still finish its cooldown.
                if (delayTimer[actor] > 0) {
                    delayTimer[actor]--;
                }
                if (cooldown[actor] > 0) {
                    cooldown[actor]--;
                    // When cooldown reaches 0 for anything except type 2, this restarts the end
                    // pose and work progress; type 2 instead waits for attackTimer 130 to do the
                    // same.
                    if (cooldown[actor] == 0 && actionType[actor] != 2) {
                        actionCounter[actor] = 1;
                        idleTimer[actor] = 1;
                    }
                }

                // 各ユニットの行動パターンを更新
                if (delayTimer[actor] == 0) {
                    // -1 means no trip this tick; only state 0 sets it, so path searches start
                    // only from waiting actors.
                    int dest = -1;

                    if (actorState[actor] == 0) { // 0待機
                        // An actor already at home heads for point 200; one elsewhere marks its
                        // entity kind as 1 and returns home. A pending order then overrides either
                        // choice.
                        if (currentPoint[actor] == homePoint[actor]) {
                            dest = 200;
                        } else {
                            entityKind[actorSlot[actor]] = 1;
                            dest = homePoint[actor]; // 帰宅（出発点）
                        }
                        if (orderedPoint[actor] >= 0) {
                            dest = orderedPoint[actor];
                            orderedPoint[actor] = -1;
                        }
                    }
                    if (dest >= 0) {
                        destPoint[actor] = dest;
                        int[] path = findPath(currentPoint[actor], destPoint[actor]);
                        // With no path the actor stays in state 0 and searches again next tick,
                        // but a consumed order is already cleared, so that retry targets home or
                        // 200.
                        if (path == null) {
                            String msg = "たどり着けない " + actor + " " + currentPoint[actor] + "," + destPoint[actor];
                        } else {
                            // パス発見
                            if (currentPoint[actor] == homePoint[actor]) {
                                // A trip that leaves home starts the bounce animation on the home
                                // marker.
                                arrivedFlags[actor] = 1;
                            }
                            pathIndex[actor] = 0;
                            pathLength[actor] = path.length;
                            for (int j = 0; j < pathLength[actor]; j++) {
                                pathNodes[actor][j] = path[j];
                            }
                            // The path is copied into the actor's own row, and the first node is
                            // handed to setSprite; the heading is then taken toward drawX and
                            // drawY as they stand after that call.
                            setSprite(pathNodes[actor][pathIndex[actor]], actor, 1);
                            headingAngles[actor] = (short) calcAngle(posX[actor], posY[actor], drawX[actor], drawY[actor]);
                            actorState[actor] = 1; // 到着待ち
                        }
                    }

                    step = 712;

                    // State 1 is advanced entirely by moveActor, and which state follows arrival
                    // is decided there.
                    if (actorState[actor] == 1) {
                        moveActor(actor);
                    }

                    if (actorState[actor] == 2) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 41;
                        }
                        // Alert time means work mode: the retreat threshold drops to 10, the idle
                        // frame toggle stops and the work branch below becomes reachable.
                        boolean isOpsTime = alertLevel > 0 ? true : false;
                        step = 713;
                        // An action is picked only when the first roll is at most 0, no output or
                        // cooldown is running, and either there is no alert or the unit's hp is at
                        // most 50.
                        if (randomInt(100) <= 0 && attackTimer[actor] == 0 && cooldown[actor] == 0
                                && (alertLevel == 0 || (alertLevel > 0 && hp[unitId[actor]] <= 50))) {
                            step = 714;
                            idleTime[actor] = 0;
                            int roll = randomInt(100);
                            // Rolls 0 to 10 try a visit, 11 to 25 go to state 3, 26 to 45 to state
                            // 4, and anything higher to state 5.
                            if (roll <= 10) {
                                // A visitor must not itself be the target of a visit; candidates
                                // are other live role-0 actors.
                                if (assistCount[actor] == 0) {
                                    // 訪問先の候補を集める
                                    candidateCount = 0;
                                    for (int i = 0; i < unitCount; i++) {
                                        if (alive[i] > 0) {
                                            if (actorRole[i] == 0) {
                                                if (i != actor) {
                                                    candidateList[candidateCount++] = i;
                                                }
                                            }
                                        }
                                    }

                                    if (candidateCount > 0) {
                                        int target = candidateList[randomInt(candidateCount)];
                                        // The chosen target must be free of visitors, not walking
                                        // and at home; otherwise nothing happens and idle
                                        // continues. On success the actor walks to the target's
                                        // home, the target's unit id is stored and the target's
                                        // visitor count is raised, which blocks other visitors.
                                        if (assistCount[target] == 0 && actorState[target] != 1) {
                                            if (currentPoint[target] == homePoint[target]) {
                                                actorState[actor] = 0;
                                                visiting[actor] = (byte) 1;
                                                orderedPoint[actor] = homePoint[target];
                                                targetUnit[actor] = unitId[target];
                                                assistCount[target]++;
                                            }
                                        }
                                    }
                                }

                            } else if (roll <= 25) {
                                actorState[actor] = 3;

                                // State 3 plays its entry immediately only outside alert time; its
                                // own script may add another one later.
                                if (isOpsTime == false) {
                                    initEntry(2, 40, actorSlot[actor]);
                                }

                            } else if (roll <= 45) {
                                actorState[actor] = 4;
                            } else {
                                actorState[actor] = 5;
                            }
                        }

                        step = 715;
                        if (isOpsTime == false) {
                            // Outside alert time the idle frame toggles every 40 ticks: idleTime
                            // 80 shows 41 and 120 shows 40.
                            if (idleTime[actor] % 80 == 0) {
                                frameIds[actor] = 41;
                            } else if (idleTime[actor] % 80 == 40) {
                                frameIds[actor] = 40;
                            }
                        } else if (actorState[actor] == 2) {
                            // 固有動作
                            step = 716;
                            // Work animation starts only after 10 idle ticks, and the running
                            // action animation takes priority over the output and work frames.
                            if (idleTime[actor] >= 10) {
                                if (actionTimer[actor] > 0) {
                                    if (actionType[actor] == 1 || actionType[actor] == 2) {
                                        animIndex[actor]++;
                                        frameIds[actor] = 43;
                                        if (animIndex[actor] > walkCycle.length * 4) {
                                            animIndex[actor] = 0;
                                        }
                                        // Example: animIndex 9 gives 9/4 = 2, walkCycle[2] = 0 and
                                        // frame 43; the wrap above keeps the index in range of the
                                        // byte.
                                        frameIds[actor] = (short) (walkCycle[(animIndex[actor] / 4) % (walkCycle.length)] + 43);

                                        // Type 2 runs its timer to 48, so from 38 through 47 this
                                        // holds the animation on frame 43.
                                        if (actionTimer[actor] / 2 >= 19) {
                                            frameIds[actor] = 43;
                                        }
                                    }
                                } else {
                                    if (attackClass[actor] == 2 && attackTimer[actor] > 0) {
                                        if (cooldown[actor] == 0) {
                                            animIndex[actor]++;

                                            // Before attackTimer 60 the frame advances every 3
                                            // ticks; from 60 onward it advances every tick.
                                            if (attackTimer[actor] < 60) {
                                                if (animIndex[actor] > walkCycle.length * 3) {
                                                    animIndex[actor] = 0;
                                                }
                                                frameIds[actor] = (short) (walkCycle[(animIndex[actor] / 3) % (walkCycle.length)] + 43);
                                            } else {
                                                if (animIndex[actor] > walkCycle.length * 2) {
                                                    animIndex[actor] = 0;
                                                }
                                                frameIds[actor] = (short) (walkCycle[(animIndex[actor] / 1) % (walkCycle.length)] + 43);
                                            }
                                        }

                                    } else {
                                        // Work slowly costs hp, but never drops it below 1 here,
                                        // so work alone cannot bring hp to 0.
                                        if (randomInt(6) == 0) {
                                            hp[unitId[actor]]--;
                                        }
                                        if (hp[unitId[actor]] <= 0) {
                                            hp[unitId[actor]] = 1;
                                        }

                                        // Work progresses only when no end pose is playing and no
                                        // global lock is set.
                                        if (idleTimer[actor] == 0 && workLock == 0) {

                                            // A dispatch needs dayLog[2] above 2100, a roll under
                                            // 3, a budget of at least 1000 and eventStage other
                                            // than 5.
                                            if (dayLog[2] > spawnGap * 15) {
                                                if (randomInt(100) < 3) {
                                                    if (budget >= 1000) {
                                                        if (eventStage != 5) {
                                                            boolean dispatched = false;
                                                            // 出動されたか
                                                            for (int other = 0; other < unitCount; other++) {
                                                                if (alive[other] > 0) {
                                                                    if (orderedPoint[other] == 40
                                                                            || (actorState[other] == 1 && destPoint[other] == 40)
                                                                            || actorState[other] == 14) {
                                                                        dispatched = true;
                                                                    }
                                                                }
                                                            }
                                                            if (dispatched == false) {
                                                                dayLog[2] = 0;
                                                                // The roll picks state 14, which later walks to
                                                                // point 40, or state 15, which plays an in-place
                                                                // sequence; dayLog[2] is reset so the wait starts
                                                                // over.
                                                                if (randomInt(3) <= 1) {
                                                                    actorState[actor] = 14;
                                                                } else {
                                                                    actorState[actor] = 15;
                                                                }
                                                                idleTime[actor] = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            frameIds[actor] = 43;
                                            if (animIndex[actor] > walkCycle.length * 5) {
                                                animIndex[actor] = 0;
                                            }
                                            // The work loop advances one walkCycle entry every 5
                                            // ticks, but the index only grows in the branches
                                            // below, so outside stage 3 and the alert-limit case
                                            // the frame stays put.
                                            frameIds[actor] = (short) (walkCycle[(animIndex[actor] / 5) % (walkCycle.length)] + 43);

                                            if (eventStage == 3) {
                                                animIndex[actor]++;
                                                // More stock[4] raises the chance of a gain: with
                                                // stock[4] at 6 the check passes when randomInt(50)
                                                // returns at most 10, and from 14 upward it always
                                                // passes.
                                                if (stock[4] + 4 >= randomInt(50) || stock[4] >= 14) {
                                                    // Example: stats 60 and 90 give (60 + 30) / 10 = 9,
                                                    // so the gain is 19 to 21 plus whatever randomInt(3)
                                                    // returns.
                                                    int gain = (calcStat(unitId[actor], 0) + calcStat(unitId[actor], 3) / 3) / 10;
                                                    gain = gain + 10 + (randomInt(3));
                                                    actionCounter[actor] += gain;
                                                }
                                                // In stage 3 a filled counter always starts a kind-6
                                                // class-0 output of amount 1, which spends stock[4]
                                                // at attackTimer 20.
                                                if (actionCounter[actor] >= 600) {
                                                    actionCounter[actor] = -1;
                                                    animIndex[actor] = 0;
                                                    actionType[actor] = 0;
                                                    actionTimer[actor] = 0;
                                                    attackClass[actor] = 0;
                                                    amount[actor] = 1;
                                                    idleTimer[actor] = 1;
                                                    attackTimer[actor] = 1;
                                                    productKind[actor] = 6;
                                                }

                                            } else if (alertLevel < alertLimit) {

                                                animIndex[actor]++;

                                                // Gain accrues only between outputs: no output timer
                                                // may be running and no cooldown pending.
                                                if (attackTimer[actor] == 0) {
                                                    if (cooldown[actor] == 0) {
                                                        if (randomInt(10) <= 8) {
                                                            int gain = baseStats[unitId[actor]][0];
                                                            gain += baseStats[unitId[actor]][3] / 3;

                                                            // Same formula as stage 3 but with raw baseStats:
                                                            // stats 60 and 90 give 9 + 10 = 19 plus the roll, so
                                                            // about 37 gains reach 700.
                                                            gain = (gain / 10) + 10 + (randomInt(3));
                                                            actionCounter[actor] += gain;
                                                        }
                                                    }
                                                }
                                                step = 717;

                                                if (actionCounter[actor] >= 700) {
                                                    // Setting the counter to -1 and starting attackTimer
                                                    // means no new gain accrues until this output and
                                                    // its end pose finish.
                                                    actionCounter[actor] = -1;
                                                    attackTimer[actor] = 1;
                                                    productKind[actor] = (byte) (randomInt(4));
                                                    if (eventStage == 5) {
                                                        // 不足品探し
                                                        candidateCount = 0;
                                                        for (int i = 0; i < 4; i++) {
                                                            if (stock[i] < itemValues[filmIndex][i]) {
                                                                candidateList[candidateCount++] = i;
                                                            }
                                                        }
                                                        if (candidateCount > 0) {
                                                            productKind[actor] = (byte) candidateList[randomInt(candidateCount)];
                                                        }
                                                    }

                                                    step = 718;
                                                    // One roll, reused for the tier choice below.
                                                    int roll = randomInt(100);

                                                    short unit = unitId[actor];
                                                    byte index = productKind[actor];

                                                    int skill = 0;

                                                    // 工作種ごとの能力値
                                                    if (index == 0) {
                                                        skill += calcStat(unit, 0) * 80 / 200;
                                                        skill += calcStat(unit, 1) * 20 / 200;

                                                    } else if (index == 1) {
                                                        skill += calcStat(unit, 0) * 20 / 200;
                                                        skill += calcStat(unit, 1) * 80 / 200;

                                                    } else if (index == 2) {
                                                        skill += calcStat(unit, 0) * 20 / 200;
                                                        skill += calcStat(unit, 2) * 80 / 200;

                                                    } else if (index == 3) {
                                                        skill += calcStat(unit, 0) * 20 / 200;
                                                        skill += calcStat(unit, 3) * 80 / 200;

                                                    }

                                                    step = 71800;

                                                    // The action fields are cleared first so that only
                                                    // the tiers with an animation set them again.
                                                    actionType[actor] = 0;
                                                    actionTimer[actor] = 0;

                                                    // Skill 24 lands in the second tier: rolls up to 50
                                                    // give 1 plain item, 51 to 93 an animated 3 to 4,
                                                    // and above 93 the class-2 output.
                                                    if (skill <= 15) {
                                                        step = 71810;
                                                        attackClass[actor] = 0; // 種別
                                                        amount[actor] = 1;
                                                        if (roll <= 20) {
                                                            amount[actor] = 2;
                                                        }

                                                    } else if (skill <= 27) {
                                                        step = 71820;

                                                        if (roll <= 50) {
                                                            attackClass[actor] = 0; // 種別
                                                            amount[actor] = 1;
                                                        } else if (roll <= 93) {
                                                            actionType[actor] = 1;
                                                            attackClass[actor] = 1; // 種別
                                                            amount[actor] = 3 + (randomInt(2));
                                                        } else {
                                                            actionType[actor] = 2;
                                                            attackClass[actor] = 2; // 種別
                                                        }
                                                    } else if (skill <= 70) {
                                                        step = 71830;
                                                        if (roll <= 20) {
                                                            step = 71832;
                                                            attackClass[actor] = 0; // 種別

                                                            amount[actor] = 1 + randomInt(2);

                                                        } else if (roll <= 65) {
                                                            step = 71834;
                                                            System.out.println("TNouryoku = " + skill);
                                                            attackClass[actor] = 1; // 種別
                                                            // Java division truncates toward zero, so skill 28
                                                            // to 34 gives (skill-35)/8 = 0 and a random range of
                                                            // 1; skill 59 gives 24/8 + 1 = 4.
                                                            amount[actor] = 3 + (randomInt(((skill - 35) / 8) + 1));
                                                        } else if (roll <= 85) {
                                                            step = 71836;
                                                            actionType[actor] = 1;
                                                            attackClass[actor] = 1; // 種別
                                                            amount[actor] = 4 + randomInt(6);

                                                        } else {
                                                            step = 71838;
                                                            actionType[actor] = 2;
                                                            attackClass[actor] = 2; // 種別
                                                        }

                                                    } else {
                                                        step = 71840;
                                                        if (roll <= 20) {
                                                            attackClass[actor] = 0; // 種別
                                                            amount[actor] = 1 + randomInt(3);
                                                        } else if (roll <= 65) {
                                                            attackClass[actor] = 1; // 種別
                                                            amount[actor] = 3 + (randomInt(((skill - 35) / 8) + 1));
                                                        } else if (roll <= 80) {
                                                            actionType[actor] = 1;
                                                            attackClass[actor] = 1; // 種別
                                                            amount[actor] = 6 + (randomInt(((skill - 35) / 8) + 1));

                                                        } else {
                                                            actionType[actor] = 2;
                                                            attackClass[actor] = 2; // 種別
                                                        }
                                                    }
                                                    // Class 0 starts the end pose at once; classes 1 and
                                                    // 2 leave it at 0 so it is started later by the
                                                    // cooldown reaching 0 or by attackTimer 130.
                                                    step = 71850;
                                                    animIndex[actor] = 0;
                                                    idleTimer[actor] = 1;
                                                    if (attackClass[actor] != 0) {
                                                        idleTimer[actor] = 0;
                                                    }

                                                    // Type 1 holds the output for 28 cooldown ticks;
                                                    // type 2 holds it for 36 and restarts amount at 0 so
                                                    // the class-2 growth sets the yield.
                                                    if (actionType[actor] == 1) {
                                                        actionTimer[actor] = 1;
                                                        cooldown[actor] = 28;
                                                    }
                                                    if (actionType[actor] == 2) {
                                                        actionTimer[actor] = 1;
                                                        cooldown[actor] = 36;
                                                        amount[actor] = 0;
                                                    }

                                                    // These two overrides come after the stage-5 choice:
                                                    // kind 4 is skipped in stage 5, but kind 5 can still
                                                    // replace any kind, including a stage-5 shortage
                                                    // pick.
                                                    step = 719;
                                                    if (randomInt(100) <= 11) {
                                                        if (eventStage != 5) {
                                                            productKind[actor] = 4;
                                                        }
                                                    }
                                                    if (randomInt(100) <= 10) {
                                                        productKind[actor] = 5;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                                actionCount++;
                            }
                        }

                        // Example: if capScore returned 120, an idle actor retreats to state 9
                        // once hp falls to 40*120/100 = 48, or to 12 during alert time, provided
                        // no end pose is playing and the slot's lockState column 1 is 0.
                        int limit = 40;
                        if (isOpsTime) {
                            limit = 10;
                        }
                        if (hp[unitId[actor]] <= limit * capScore(unitId[actor]) / 100 && lockState[actorSlot[actor]][1] == 0) {

                            if (idleTimer[actor] == 0) {
                                idleTime[actor] = 0;
                                actorState[actor] = 9;
                            }
                        }
                    }

                    step = 720;
                    // The output timer only advances while cooldown is 0, so an animated output is
                    // paid after its cooldown plus the fixed tick counts below.
                    if (cooldown[actor] == 0) {
                        if (attackTimer[actor] > 0) {
                            attackTimer[actor]++;

                        }
                        if (attackClass[actor] == 2) {
                            if (attackTimer[actor] > 0) {

                                // Between ticks 36 and 99 each tick has a one-in-five chance to
                                // add 1, so a class-2 yield grows with luck over about 64 ticks.
                                if (attackTimer[actor] > 35 && attackTimer[actor] < 100) {
                                    if (randomInt(5) == 0) {
                                        amount[actor]++;
                                    }
                                }
                                if (attackTimer[actor] > 35 && productKind[actor] <= 4) {
                                    learnedFlags[productKind[actor]] = 1;
                                }
                            }
                        }
                        if (attackClass[actor] <= 1) {
                            // Classes 0 and 1 pay at tick 10: kind 5 goes to coins, kind 6 waits
                            // for tick 20, and other kinds go to stock and are capped at the
                            // itemValues row in stage 5.
                            if (attackTimer[actor] == 10) {
                                if (productKind[actor] == 5) {
                                    if (coins < (1000 - 1)) {
                                        coinsDirty = 1;
                                        coins += amount[actor];
                                    }
                                } else if (productKind[actor] != 6) {
                                    stock[productKind[actor]] += amount[actor];
                                    if (eventStage == 5) {
                                        if (stock[productKind[actor]] > itemValues[filmIndex][productKind[actor]]) {
                                            stock[productKind[actor]] = itemValues[filmIndex][productKind[actor]];
                                        }
                                    }
                                    itemDirty[productKind[actor]] = 1;
                                }
                            }
                            // Kind 6 spends one stock[4], floored at 0, pays its amount in coins
                            // and may drop 1 or 2 of a random stock kind; the drop is applied only
                            // while dropIndex is not negative.
                            if (attackTimer[actor] == 20) {
                                if (productKind[actor] == 6) {
                                    stock[4]--;
                                    if (stock[4] < 0) {
                                        stock[4] = 0;
                                    }
                                    if (coins < (1000 - 1)) {
                                        coinsDirty = 1;
                                        coins += amount[actor];
                                    }

                                    // ドロップ
                                    if (randomInt(2) == 0) {
                                        dropIndex[actor] = (byte) (randomInt((4)));
                                        dropAmount[actor] = (byte) (1 + (randomInt(3) / 2));
                                    }
                                    if (dropIndex[actor] >= 0) {
                                        stock[dropIndex[actor]] += dropAmount[actor];
                                        itemDirty[dropIndex[actor]] = 1;
                                    }
                                }

                            }

                            // The output ends after tick 40, or after tick 50 for kind 6; clearing
                            // dropIndex to -1 keeps a stale drop from being paid by the next
                            // kind-6 output.
                            if ((productKind[actor] != 6 && attackTimer[actor] > 40)
                                    || (productKind[actor] == 6 && attackTimer[actor] > 50)) {
                                if (eventStage == 3) {
                                    if (stock[4] == 2) {
                                        initEntry(58, 30, actorSlot[actor]);
                                    }
                                }
                                attackTimer[actor] = 0;
                                dropIndex[actor] = -1;
                            }
                            // In stage 3, running out of stock[4] on a kind-6 output plays one of
                            // two entries at tick 40.
                            if (productKind[actor] == 6 && attackTimer[actor] == 40) {
                                if (eventStage == 3) {
                                    if (stock[4] == 0) {
                                        if (randomInt(2) == 0) {
                                            initEntry(50, 30, actorSlot[actor]);
                                        } else {
                                            initEntry(59, 30, actorSlot[actor]);
                                        }
                                    }
                                }
                            }
                        } else if (attackClass[actor] == 2) {
                            // Class 2 clears the sub state from tick 110, restarts the end pose
                            // and pays at 130, and ends at 140.
                            if (attackTimer[actor] >= 110) {
                                actorSubState[actor] = 0;
                            }
                            if (attackTimer[actor] == 130) {
                                idleTimer[actor] = 1;
                                actionCounter[actor] = 1;
                            }
                            if (attackTimer[actor] == 130) {
                                if (productKind[actor] == 5) {
                                    if (coins < (1000 - 1)) {
                                        coinsDirty = 1;
                                        coins += amount[actor];
                                    }

                                } else if (productKind[actor] != 6) {
                                    stock[productKind[actor]] += amount[actor];
                                    if (eventStage == 5) {
                                        if (stock[productKind[actor]] > itemValues[filmIndex][productKind[actor]]) {
                                            stock[productKind[actor]] = itemValues[filmIndex][productKind[actor]];
                                        }
                                    }
                                    itemDirty[productKind[actor]] = 1;
                                }
                            }
                            if (attackTimer[actor] == 140) {
                                attackTimer[actor] = 0;
                            }
                        }

                    }
                    // Any output timer that reaches 1000 is cleared together with the sub state.
                    if (attackTimer[actor] >= 1000) {
                        actorSubState[actor] = 0;
                        attackTimer[actor] = 0;
                    }

                    // Action timers run even during cooldown; type 2 fires applyChoice and sets
                    // the sub state once at tick 43.
                    if (actionTimer[actor] > 0) {
                        actionTimer[actor]++;
                        if (actionType[actor] == 1 && actionTimer[actor] / 2 >= 19) {
                            actionTimer[actor] = 0;
                        }
                        if (actionType[actor] == 2) {
                            if (actionTimer[actor] == 43) {
                                applyChoice(1, 9);
                                actorSubState[actor] = 1;
                            }
                            if (actionTimer[actor] / 2 >= 24) { // 12*2
                                actionTimer[actor] = 0;
                            }
                        }
                        if (actionType[actor] == 3 && ((actionTimer[actor] - 1) / 5) >= 7) {
                            actionTimer[actor] = 0;
                        }
                        if (actionType[actor] == 4 && ((actionTimer[actor] - 1) / 3) >= 5) {
                            actionTimer[actor] = 0;
                        }

                    }

                    // 固有動作終了時
                    if (idleTimer[actor] > 0) {
                        // The counter is raised before it is read, so frames run 44 for ticks 2 to
                        // 3, 43 for 4 to 6 and 44 until 19; at 20 work progress restarts, so the
                        // 70 limit is never reached.
                        idleTimer[actor]++;
                        if (idleTimer[actor] < 4) {
                            frameIds[actor] = 44;
                        } else if (idleTimer[actor] < 7) {
                            frameIds[actor] = 43;
                        } else if (idleTimer[actor] < 70) {
                            frameIds[actor] = 44;
                        }
                        if (idleTimer[actor] >= 20) {
                            actionCounter[actor] = 1;
                            idleTimer[actor] = 0;
                        }
                    }

                    step = 730;
                    // States 3, 4 and 5 are fixed frame scripts of 62, 100 and 90 ticks that
                    // return to idle state 2; state 3 plays entry 3 at tick 27 half the time.
                    if (actorState[actor] == 3) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 40;
                        }

                        if (idleTime[actor] == 12) {
                            frameIds[actor] = 50;
                        }

                        if (idleTime[actor] == 27) {
                            if (randomInt(100) < 50) {
                                initEntry(3, 35, actorSlot[actor]);
                            }
                        }

                        if (idleTime[actor] == 52) {
                            frameIds[actor] = 40;
                        }

                        if (idleTime[actor] == 62) {
                            idleTime[actor] = 0;
                            actorState[actor] = 2;
                        }

                    }

                    if (actorState[actor] == 4) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 40;
                        }
                        if (idleTime[actor] == 10) {
                            frameIds[actor] = 46;
                        }
                        if (idleTime[actor] == 30) {
                            frameIds[actor] = 47;
                        }

                        if (idleTime[actor] == 60) {
                            // At tick 60, rolls up to 30 play entry 10, rolls 31 to 60 play entry
                            // 3, and higher rolls play nothing.
                            int roll = randomInt(100);
                            if (roll <= 30) {
                                initEntry(10, 40, actorSlot[actor]);
                            } else if (roll <= 60) {
                                initEntry(3, 40, actorSlot[actor]);
                            }
                            frameIds[actor] = 46;
                        }

                        if (idleTime[actor] == 95) {
                            frameIds[actor] = 41;
                        }

                        if (idleTime[actor] == 100) {
                            idleTime[actor] = 0;
                            actorState[actor] = 2;
                        }
                    }

                    if (actorState[actor] == 5) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 41;
                        }

                        if (idleTime[actor] == 20) {
                            frameIds[actor] = 48;
                        }

                        if (idleTime[actor] == 40) {
                            frameIds[actor] = 41;
                        }

                        if (idleTime[actor] == 50) {
                            frameIds[actor] = 49;
                        }

                        if (idleTime[actor] == 70) {
                            frameIds[actor] = 41;
                        }

                        if (idleTime[actor] == 90) {
                            idleTime[actor] = 0;
                            actorState[actor] = 2;
                        }

                    }

                    // States 6 and 7 are frame scripts of 100 and 140 ticks that return to state
                    // 0, so the actor chooses a destination again.
                    if (actorState[actor] == 6) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 60;
                        }

                        if (idleTime[actor] == 20) {
                            frameIds[actor] = 61;
                        }

                        if (idleTime[actor] == 50) {
                            frameIds[actor] = 62;
                        }

                        if (idleTime[actor] == 60) {
                            frameIds[actor] = 61;
                        }

                        if (idleTime[actor] == 70) {
                            frameIds[actor] = 62;
                        }

                        if (idleTime[actor] == 80) {
                            frameIds[actor] = 61;
                        }

                        if (idleTime[actor] == 90) {
                            frameIds[actor] = 61;
                        }

                        if (idleTime[actor] == 100) {
                            idleTime[actor] = 0;
                            actorState[actor] = 0;
                        }

                    }

                    if (actorState[actor] == 7) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            frameIds[actor] = 0;
                        }

                        if (idleTime[actor] == 20) {
                            frameIds[actor] = 12;
                        }

                        if (idleTime[actor] == 30) {
                            frameIds[actor] = 0;
                        }

                        if (idleTime[actor] == 40) {
                            frameIds[actor] = 13;
                        }

                        if (idleTime[actor] == 50) {
                            frameIds[actor] = 0;
                        }

                        if (idleTime[actor] == 70) {
                            frameIds[actor] = 30;
                        }

                        if (idleTime[actor] == 80) {
                            frameIds[actor] = 31;
                        }

                        if (idleTime[actor] == 90) {
                            frameIds[actor] = 30;
                        }

                        if (idleTime[actor] == 100) {
                            frameIds[actor] = 31;
                        }

                        if (idleTime[actor] == 120) {
                            frameIds[actor] = 0;
                        }

                        if (idleTime[actor] == 140) {
                            idleTime[actor] = 0;
                            actorState[actor] = 0;
                        }

                    }

                    if (actorState[actor] == 8) {
                        idleTime[actor]++;

                        // 待機
                        if (idleTime[actor] <= 120) {
                            frameIds[actor] = 50;
                        } else if (idleTime[actor] <= 200) {
                            frameIds[actor] = 51;
                        }
                        if (idleTime[actor] == 100) {
                            if (randomInt(3) == 0) {
                                idleTime[actor] = 0;
                            }

                        }
                        if (talkResult[actor] == 0) {
                            // At tick 200 either frame 52 is chosen (any role, no alert, one in
                            // five; or role 1, one in twenty) or a role-2 actor with a budget
                            // below 1000 starts the talk sequence; otherwise frame 51 stays.
                            if (idleTime[actor] == 200) {
                                if ((alertLevel == 0 && randomInt(5) == 0)
                                        || (actorRole[actor] == 1 && randomInt(20) == 0)) {
                                    frameIds[actor] = 52;
                                } else if (actorRole[actor] == 2 && alertLevel == 0 && randomInt(3) == 0) {
                                    if (budget < 1000) {

                                        initEntry(46, 30, actorSlot[actor]);
                                        talkResult[actor] = 1;
                                    }
                                }
                            }
                            if (idleTime[actor] == 200 + 30) {
                                if (frameIds[actor] == 52) {
                                    if (randomInt(2) == 0) {
                                        initEntry(34, 30, actorSlot[actor]);
                                    } else {
                                        initEntry(27, 30, actorSlot[actor]);
                                    }
                                }
                            }

                            // From tick 300 the wait restarts at random: 6 rolls in 100 for frame
                            // 52, which also plays entry 35, or 16 in 100 otherwise.
                            if (idleTime[actor] >= 300) {

                                if (frameIds[actor] == 52) {
                                    if (randomInt(100) <= 5) {
                                        idleTime[actor] = 0;
                                        initEntry(35, 30, actorSlot[actor]);
                                    }
                                } else {
                                    if (randomInt(100) <= 15) {
                                        idleTime[actor] = 0;
                                    }
                                }
                            }
                        } else if (talkResult[actor] == 1) {
                            // The talk sequence plays entries at ticks 220 and 270, then at 300
                            // ends, clears talkResult and calls shiftOffset.
                            if (idleTime[actor] == 200 + 20) {
                                initEntry(3, 30, actorSlot[actor]);
                            }
                            if (idleTime[actor] == 200 + 50) {
                                frameIds[actor] = 50;
                            }
                            if (idleTime[actor] == 200 + 70) {
                                initEntry(47, 30, actorSlot[actor]);
                            }
                            if (idleTime[actor] == 200 + 100) {
                                idleTime[actor] = 0;
                                talkResult[actor] = 0;
                                shiftOffset(3L, 6);
                            }
                        }

                    }

                    if (actorState[actor] == 9) {
                        idleTime[actor]++;

                        if (idleTime[actor] == 10) {
                            frameIds[actor] = 41;
                        }

                        // Retreat state 9 returns to state 0 only after 20 ticks and once any
                        // output and cooldown are finished.
                        if (idleTime[actor] >= 20 && attackTimer[actor] == 0 && cooldown[actor] == 0) {
                            idleTime[actor] = 0;
                            actorState[actor] = 0;
                        }
                    }

                    if (actorState[actor] == 10) {
                        idleTime[actor]++;

                        frameIds[actor] = 9;
                        // Outside stage 5, alert time makes this actor call addHitEffect every 15
                        // ticks; when the alert ends it returns to state 0.
                        if (alertLevel > 0 && eventStage != 5) {
                            if (idleTime[actor] == 15) {
                                idleTime[actor] = 0;
                                addHitEffect(4, actor, 0);
                            }
                        } else {
                            idleTime[actor] = 0;
                            actorState[actor] = 0;
                        }
                    }

                    if (actorState[actor] == 11) {
                        idleTime[actor]++;
                        frameIds[actor] = 40;
                        if (idleTime[actor] == 15) {
                            idleTime[actor] = 0;
                            actorState[actor] = 2;
                        }
                    }

                    if (actorState[actor] == 12) {
                        idleTime[actor]++;
                        frameIds[actor] = 0;
                        // The visit runs only while the target unit's kind is 3 and its actor is
                        // at home and not walking; otherwise the else branch drops the visitor
                        // back to state 0 and frees the partner.
                        if (staffTypes[targetUnit[actor]] == 3
                                && currentPoint[partnerIndex[targetUnit[actor]]] == homePoint[partnerIndex[targetUnit[actor]]]
                                && actorState[partnerIndex[targetUnit[actor]]] != 1) { // 相手が同じ場所にいるか

                            // Tick 1 puts the partner in state 13 facing this actor, stores this
                            // actor's unit id in the partner and clears column 0 of the partner's
                            // slot in lockState.
                            if (idleTime[actor] == 1) {
                                actorState[partnerIndex[targetUnit[actor]]] = 13;
                                targetUnit[partnerIndex[targetUnit[actor]]] = unitId[actor];
                                short slot = actorSlot[partnerIndex[targetUnit[actor]]];
                                lockState[slot][0] = (short) (0);
                                initEntry(6, 20, actorSlot[actor]);
                            }
                            if (idleTime[actor] == 30) {
                                // Rolls up to 15 mean refusal (-1) with a voice entry, 16 to 33 a
                                // plain voice (0), and above 33 success (1).
                                int roll = randomInt(100);
                                if (roll <= 33) {
                                    talkResult[partnerIndex[targetUnit[actor]]] = 0;
                                    int voice = 38;
                                    if (randomInt(100) < 50) {
                                        voice = 39;
                                    }
                                    initEntry(voice, 20, actorSlot[partnerIndex[targetUnit[actor]]]);
                                    if (roll <= 15) {
                                        talkResult[partnerIndex[targetUnit[actor]]] = -1;
                                    }
                                } else {
                                    talkResult[partnerIndex[targetUnit[actor]]] = 1;
                                    initEntry(7, 20, actorSlot[partnerIndex[targetUnit[actor]]]);
                                }
                            }

                            if (idleTime[actor] == 50) {
                                if (talkResult[partnerIndex[targetUnit[actor]]] == 1) {
                                    attackClass[partnerIndex[targetUnit[actor]]] = 0;

                                    // 回収資源計算
                                    int power = calcStat(unitId[actor], 1) / 2;
                                    power += calcStat(unitId[actor], 2) / 2;

                                    power += calcStat(targetUnit[actor], 1) / 2;
                                    power += calcStat(targetUnit[actor], 2) / 2;

                                    int reward;
                                    if (power > 200) {
                                        reward = 8 + (randomInt(8));
                                    } else if (power > 100) {
                                        reward = 5 + (randomInt(4));
                                    } else if (power > 50) {
                                        reward = 4 + (randomInt(4));
                                    } else {
                                        reward = 2 + (randomInt(3));
                                    }

                                    // アイテム有
                                    if (equipFlags[15] > 0) {
                                        reward += 3 + (randomInt(3));
                                    }
                                    // Example: a base of 7 with coins at 80 becomes 7*70/100 = 4;
                                    // the result is never below 1.
                                    if (coins > 100) {
                                        reward = reward * 50 / 100;
                                    } else if (coins > 75) {
                                        reward = reward * 70 / 100;
                                    } else if (coins > 50) {
                                        reward = reward * 85 / 100;
                                    }
                                    if (reward <= 0) {
                                        reward = 1;
                                    }
                                    // The reward is paid through the partner's class-0 output:
                                    // kind 5 with attackTimer 1 adds amount to coins at tick 10.
                                    amount[partnerIndex[targetUnit[actor]]] = reward;
                                    productKind[partnerIndex[targetUnit[actor]]] = 5;
                                    attackTimer[partnerIndex[targetUnit[actor]]] = 1;

                                }
                            }

                            if (idleTime[actor] == 50 + 7) {
                                if (talkResult[partnerIndex[targetUnit[actor]]] == -1) {
                                    // A refusal plays entry 55 when calcLevel gives 1 or less, and
                                    // entry 40 otherwise.
                                    if (calcLevel(unitId[actor]) <= 1) {
                                        initEntry(55, 20, actorSlot[actor]);
                                    } else {
                                        initEntry(40, 20, actorSlot[actor]);
                                    }
                                }
                            }

                            // At tick 75 the visit ends and the partner's visitor count drops,
                            // floored at 0, so it can be visited again.
                            if (idleTime[actor] == 75) {
                                idleTime[actor] = 0;
                                actorState[actor] = 0;
                                visiting[actor] = 0;

                                assistCount[partnerIndex[targetUnit[actor]]]--;
                                if (assistCount[partnerIndex[targetUnit[actor]]] < 0) {
                                    assistCount[partnerIndex[targetUnit[actor]]] = 0;
                                }
                            }
                        } else {
                            visiting[actor] = 0;
                            actorState[actor] = 0;
                            idleTime[actor] = 0;
                            // The partner's visitor count drops as when the visit ends.
                            if (assistCount[partnerIndex[targetUnit[actor]]] > 0) {
                                assistCount[partnerIndex[targetUnit[actor]]]--;
                            }
                        }
                    }

                    if (actorState[actor] == 13) {
                        // The partner faces its visitor, frame 49 for angles from 45 to 225
                        // inclusive and 48 otherwise, and returns to idle once the visitor leaves
                        // state 12.
                        if (staffTypes[targetUnit[actor]] == 3 && actorState[partnerIndex[targetUnit[actor]]] == 12) {
                            int angle = calcAngle(posX[actor], posY[actor],
                                    posX[partnerIndex[targetUnit[actor]]], posY[partnerIndex[targetUnit[actor]]]);
                            if (angle >= 45 && angle <= 225) {
                                frameIds[actor] = 49;
                            } else {
                                frameIds[actor] = 48;
                            }
                        } else {
                            actorState[actor] = 2;
                        }
                    }

                    // 出動
                    if (actorState[actor] == 14 || actorState[actor] == 15) {
                        idleTime[actor]++;

                        frameIds[actor] = 44;
                        // Tick 1 starts the type-3 action animation and plays entry 42; the frame
                        // switches to 41 from tick 26.
                        if (idleTime[actor] == 1) {
                            actionTimer[actor] = 1;
                            actionType[actor] = 3;
                        }
                        if (idleTime[actor] == 1) {
                            initEntry(42, 20, actorSlot[actor]);
                        }
                        if (idleTime[actor] >= 13 * 2) {
                            frameIds[actor] = 41;
                        }
                        // At tick 46, state 14 plays entry 16 and sets an order for point 40 that
                        // state 0 turns into a trip next tick; state 15 moves on to state 16.
                        if (idleTime[actor] >= 23 * 2) {
                            if (actorState[actor] == 14) {
                                initEntry(16, 20, actorSlot[actor]);
                                orderedPoint[actor] = 40;
                                actorState[actor] = 0; // 待機
                                idleTime[actor] = 0;
                            } else if (actorState[actor] == 15) {
                                actorState[actor] = 16;
                                idleTime[actor] = 0;

                            }
                        }
                    }

                    // State 16 plays the type-4 action animation, plays entry 45 at tick 35 and
                    // returns to idle at 55.
                    if (actorState[actor] == 16) {

                        frameIds[actor] = 40;
                        idleTime[actor]++;

                        if (idleTime[actor] == 1) {
                            actionTimer[actor] = 1;
                            actionType[actor] = 4;
                        }
                        if (idleTime[actor] == 35) {
                            initEntry(45, 20, actorSlot[actor]);
                        }
                        if (idleTime[actor] >= 55) {
                            actorState[actor] = 2;
                            idleTime[actor] = 0;
                        }

                    }

                    // The entity box sizes are rewritten every tick, so values set elsewhere for
                    // this slot do not last past the next update.
                    entityLeft[actorSlot[actor]] = (short) 16;
                    entityTop[actorSlot[actor]] = (short) 30;
                    entityRight[actorSlot[actor]] = (short) 30;

                    // 位置履歴をずらし、平均を表示位置にする
                    for (int i = 0; i < trailX[0].length - 1; i++) {
                        trailX[actor][i] = trailX[actor][i + 1];
                        trailY[actor][i] = trailY[actor][i + 1];
                    }
                    // The newest sample divides the position by 10 and shifts it by 8 left and 27
                    // up before it joins the trail.
                    trailX[actor][trailX[0].length - 1] = (short) ((posX[actor] / 10) - 8);
                    trailY[actor][trailX[0].length - 1] = (short) ((posY[actor] / 10) - 27);

                    // 大きく飛んだ場合は履歴をリセット
                    if (trailX[actor][trailX[0].length - 1] - 50 > trailX[actor][trailX[0].length - 2]
                            || trailX[actor][trailX[0].length - 1] + 50 < trailX[actor][trailX[0].length - 2]
                            || trailY[actor][trailX[0].length - 1] - 50 > trailY[actor][trailX[0].length - 2]
                            || trailY[actor][trailX[0].length - 1] + 50 < trailY[actor][trailX[0].length - 2]) {
                        for (int i = 0; i < trailX[0].length - 1; i++) {
                            trailX[actor][i] = trailX[actor][trailX[0].length - 1];
                            trailY[actor][i] = trailY[actor][trailX[0].length - 1];
                        }
                    }

                    int avgX = 0;
                    int avgY = 0;
                    for (int i = 0; i < trailX[0].length; i++) {
                        avgX += trailX[actor][i];
                        avgY += trailY[actor][i];
                    }
                    // Example: with a four-entry trail holding x values 10, 12, 14 and 16, the
                    // shown x is 52/4 = 13.
                    avgX = avgX / trailX[0].length;
                    avgY = avgY / trailY[0].length;

                    if (fixedX[actor] == 0 && fixedY[actor] == 0) {
                        entityX[actorSlot[actor]] = (short) (avgX);
                        entityY[actorSlot[actor]] = (short) (avgY);
                    } else {
                        entityX[actorSlot[actor]] = (short) (fixedX[actor]);
                        entityY[actorSlot[actor]] = (short) (fixedY[actor]);
                    }
                    // Set for every actor that got a position update this tick; nothing in this
                    // file clears it.
                    entityUsed[actorSlot[actor]] = 1;
                }

                // This runs even while delayTimer holds the actor. Mark 19 is written when the
                // frame is at least 40, the state is below 50 and no bounce is playing; otherwise
                // 0.
                if (homePoint[actor] < capacity) {
                    if (frameIds[actor] >= 40 && actorState[actor] < 50 && arrivedFlags[actor] == 0) {
                        cellMarks[nodeButtonAlt[homePoint[actor]]] = 19;
                    } else {
                        cellMarks[nodeButtonAlt[homePoint[actor]]] = 0;
                    }
                }

                // The bounce moves the home marker by offsets of 2, 4, 5, 6, 4 and 2 left with
                // half as much down, then resets to 0 on the eighth tick.
                if (arrivedFlags[actor] > 0) {
                    arrivedFlags[actor]++;
                    if (arrivedFlags[actor] == 2) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -2;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 1;
                    }
                    if (arrivedFlags[actor] == 3) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -4;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 2;
                    }
                    if (arrivedFlags[actor] == 4) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -5;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 2;
                    }
                    if (arrivedFlags[actor] == 5) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -6;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 3;
                    }
                    if (arrivedFlags[actor] == 6) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -4;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 2;
                    }

                    if (arrivedFlags[actor] == 7) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = -2;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 1;

                    }
                    if (arrivedFlags[actor] == 8) {
                        bounceX[nodeButtonAlt[homePoint[actor]]] = 0;
                        bounceY[nodeButtonAlt[homePoint[actor]]] = 0;
                        arrivedFlags[actor] = 0;
                    }
                }
            }
        }
    }

    // タスクの更新ステップチェック
    protected final boolean checkReady() {
        // The result comes directly from gameData.checkTask for this job, so gameData must be set
        // before this is called.
        return gameData.checkTask(this);
    }
	// ソフトキーの表示名: left は左キー(0x200000、GameView の label)、right は右キー(0x400000、title)
	protected final void setSoftKeys(String left, String right) {
		setStatus(right, left);
	}

	// タイトル画像(title.dat): 0 背景、1 部品、2 ロゴ
	static ImageBuffer[] titleImages = new ImageBuffer[3];
	// FORMS-MARKER (members the forms use)
}
