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

public class BaseForm extends Job {
	/**
	 * Number of points appended by addPoint; it is also the next free slot in barU, barV and barW.
	 */
	static int pointCount;
	static int terrainCount;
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
	static String[] slotNameA;
	static String[] slotNameB;
	static int[] slotRateA;
	static int[] slotRateB;
	static int[][][] presetBankTable;
	static int[] kindOf;
	static int[] staffIdByIndex;
	static int[] staffIndexById;
	public static int[] staffPortraitA;
	public static int[] staffPortraitB;
	static byte[] staffLevels;
	static String[] slotNames;
	static String[] symbolLabelsB;
	static int[] symbolCodeD;
	static int[] itemPrice;
	static short[][] baseStats;
	static byte[][] symbolBitsA;
	static byte[][] symbolBitsB;
	static short[] hp;
	static short[] symbolWeightD;
	static byte[] lastKind;
	static byte[] symbolFlagsC;
	static byte[] unitKind;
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
	static String[] abilityName;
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
	static String[] channelNamesA;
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
	static String[] filmNames;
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
	static int[] cellXs;
	static int[] cellYs;
	static int[] entryDefense;
	static int[] entrySpeed;
	static int[] entryRange;
	static int[] entryGroup;
	static int[] entryCost;
	static int[] entryCooldown;
	static int[] entryLevel;
	static int[] entryKind2;
	static int[] entryFlags;
	static int[][] entryExtra;
	static int[] gridHits;
	static int[][] questValues;
	static int[] questIdByIndex;
	static int[] partIndexes;
	static String[] partNames;
	static int[] horseWeight;
	static int[] questB;
	static int[] questC;
	static int[] questD;
	static short[][] gridData;
	static String[] awardNames;
	static int[][][] instrumentTable;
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
		channelNamesA[eventCount] = c;
		channelStateF[eventCount] = d;
		channelStateD[eventCount] = e;
		channelStateH[eventCount] = f;
		channelStateI[eventCount] = g;
		channelStateE[eventCount] = h;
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
	public static void addUnit(int index, int typeId, String name, int a, int b, int c, int d, int e, int f, int g, int h, int baseHp, int i, int j, int k, int initOrder, int l, int m, int n, int p, int q, int r, int s, int t, int u, String desc) {
		int dataIndex = staffTotal;
		staffIndexById[index] = dataIndex;
		staffIdByIndex[dataIndex] = index;
		kindOf[dataIndex] = (byte)typeId;
		slotNames[dataIndex] = name;
		staffPortraitA[dataIndex] = a;
		staffPortraitB[dataIndex] = b;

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
		symbolWeightD[dataIndex] = (short)(baseHp * 10);

		itemPrice[dataIndex] = i;
		symbolCodeD[dataIndex] = j;

		unitKind[dataIndex] = (byte)k;
		lastKind[dataIndex] = (byte)initOrder;
		symbolFlagsC[dataIndex] = (byte)l;

		requirements[dataIndex][0] = (byte)m;
		requirements[dataIndex][1] = (byte)n;
		requirements[dataIndex][2] = (byte)p;
		requirements[dataIndex][3] = (byte)q;
		requirements[dataIndex][4] = (byte)r;
		requirements[dataIndex][5] = (byte)s;
		requirements[dataIndex][6] = (byte)t;
		requirements[dataIndex][7] = (byte)u;

		symbolLabelsB[dataIndex] = desc;

		// the unit's own kind always counts as met
		if (requirements[dataIndex][unitKind[dataIndex]] == 0) {
			requirements[dataIndex][unitKind[dataIndex]] = 1;
		}
		staffTotal += 1;
	}

	public static void addItem(int index, int typeId, String name, int favoriteTypeA, int favoriteTypeB, int attr3, int attr4, int priceId, int b, int c, int aAttr, int bAttr, int cAttr, int dAttr, int aLevel, int bLevel, int cLevel, int dLevel, int eLevel, int fieldE, int fieldF, String desc, String imgName) {
		itemIndexById[index] = flagCount;
		itemIdByIndex[flagCount] = index;
		flagHits[flagCount] = (byte)typeId;
		filmNames[flagCount] = name;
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
		abilityName[abilityCount] = c;
		// The stored cost is scaled by 10000, so h = 3 gives 30000, and an h above 214748
		// overflows int.
		abilityCost[abilityCount] = h * 10000;
		abilityA[abilityCount] = i;
		abilityB[abilityCount] = j;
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
		cellIndex[index] = terrainCount;
		cellType[terrainCount] = index;
		cellLock[terrainCount] = (byte)typeId;
		slotNameA[terrainCount] = name;
		slotRateA[terrainCount] = attack;
		slotRateB[terrainCount] = defense;
		slotNameB[terrainCount] = desc;
		terrainCount += 1;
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

	public static void addQuest(int index, String name, int requiredFavor, int hpMin, int hpMax, int hpPer, int rewardMin, int rewardMax) {
		partIndexes[index] = gridCount2;
		questIdByIndex[gridCount2] = index;
		// Every new quest row starts with a hit count of 1.
		gridHits[gridCount2] = 1;

		partNames[gridCount2] = name;
		horseWeight[gridCount2] = requiredFavor;
		questB[gridCount2] = hpMin;
		questC[gridCount2] = hpMax;
		questD[gridCount2] = hpPer;
		questValues[gridCount2][0] = rewardMin;
		questValues[gridCount2][1] = rewardMax;

		gridCount2 += 1;
	}

	/**
	 * Places a named entry at a 1-based column and row and stamps it with tickCounter. A slot
	 * counts as empty only while cellYs[cell] is negative, so callers must reset cellYs to a
	 * negative value before cells can be filled.
	 */
	public static void addEntry(int cell, String name, int col, int row, int field0, int field1, int field2, int field3, int field4) {
		// only fills an empty slot
		if (cellYs[cell] >= 0) {
			return;
		}
		entryNames[cell] = name;
		// Stored 0-based: col 3, row 5 becomes 2, 4, and a row of 0 would give -1 and leave the
		// slot still looking empty.
		cellXs[cell] = col - 1;
		cellYs[cell] = row - 1;

		entrySpeed[cell] = 0;
		entryDefense[cell] = 0;
		entryRange[cell] = 0;
		entryCost[cell] = -1;

		entryCooldown[cell] = 0;
		entryLevel[cell] = 0;
		entryFlags[cell] = 0;
		entryKind2[cell] = 0;

		entryGroup[cell] = tickCounter;

		// Clears every extra column using the length of row 0, so all rows must be at least that
		// long and at least 5 wide.
		for (int i = 0; i < entryExtra[0].length; ++i) {
			entryExtra[cell][i] = 0;
		}
		entryExtra[cell][0] = field0;
		entryExtra[cell][1] = field1;
		entryExtra[cell][2] = field2;
		entryExtra[cell][3] = field3;
		entryExtra[cell][4] = field4;

		// From row index 112 up, the entry marks its row and sets the flag bit for all 150
		// columns; below it, only its own column and row are marked.
		if (cellYs[cell] >= 112) {
			bodyUnlocked[cellYs[cell]] = 2;

			for (int i = 0; i < 150; ++i)
				setFlagBit(i, cellYs[cell]);
		} else {
			faceUnlocked[cellXs[cell]] = 2;
			bodyUnlocked[cellYs[cell]] = 2;

			setFlagBit(cellXs[cell], cellYs[cell]);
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
			instrumentTable[idx][0][0] += offset;

			instrumentTable[idx][0][1] += offset;

			instrumentTable[idx][0][2] += offset;
		} else {
			instrumentTable[idx][1][0] += -offset;

			instrumentTable[idx][1][1] += -offset;

			instrumentTable[idx][1][2] += -offset;
		}
		// The compound assignment narrows the long sum back to int implicitly.
		budget += offset;
	}

	public static void addString(String label) {
		// Appends at activeIndex; nothing here resets that index.
		awardNames[activeIndex] = label;
		activeIndex += 1;
	}

	public static void showText(String message, int style) {
		// Only the fourth argument depends on the locale, 14 when Japanese and 15 otherwise; the
		// other layout arguments are fixed.
		layoutMessage(message, style, 1, Localizer.isJapanese() ? 14 : 15, 4, "-2", -2, -2);
	}

}
