/*
 * Describes one touch area of a controller: its rectangle, owner, grid cell and sort keys, plus a
 * priority read from params.type that layoutCells sorts on.
 */
package ralrarex.android.frame;

import ralrarex.android.util.BitUtil;

public final class GestureRegion {
	public int x;
	public int y;
	public int width;
	public int height;
	public RegionConfig params;
	public TouchGestureController owner;
	public int order;
	public int depth;
	public int zIndex;
	public int column;
	public int row;

	protected boolean dirty;

	public GestureRegion() {
		reset();
	}

	/**
	 * Sort keys go back to Integer.MAX_VALUE and row to -1.
	 */
	public final void reset() {
		depth = Integer.MAX_VALUE;
		order = Integer.MAX_VALUE;

		owner = null;
		row = -1;
		column = 0;
		x = 0;
		y = 0;
		width = 0;
		height = 0;
		params = null;
		order = Integer.MAX_VALUE;
		depth = Integer.MAX_VALUE;
		zIndex = 0;
		dirty = false;
	}

	public final void setOrder(int order, int depth) {
		this.order = order;
		this.depth = depth;
	}

	public final void setSortKeys(int order, int depth, int zIndex) {
		this.order = order;
		this.depth = depth;
		this.zIndex = zIndex;
	}

	public final boolean hasFlag(int flagMask) {
		int flags = params != null ? params.type : 0;
		return (flags & flagMask) != 0;
	}

	public final long getKey() {
		return BitUtil.joinInts(row, column);
	}

	/**
	 * The default is 1, and later bits win over earlier ones: bit 2 gives 0, bit 4 gives 2, bit 8
	 * gives 3. A type of 10, with bits 2 and 8 set, gives 3.
	 */
	public final int getPriority() {
		int priority = 1;

		if (params != null) {
			if ((params.type & 2) != 0)
				priority = 0;
			if ((params.type & 4) != 0)
				priority = 2;
			if ((params.type & 8) != 0)
				priority = 3;
		}

		return priority;
	}
}
