/*
 * Describes one touch area of a controller: its rectangle, owner, id and flags (the key), the point
 * the item was drawn at (Integer.MAX_VALUE until placed), plus a priority read from config.flags
 * that dispatchEvents sorts on.
 */
package ralrarex.android.frame;

import ralrarex.android.util.BitUtil;

public final class GestureRegion {
	public int x;
	public int y;
	public int w;
	public int h;
	public RegionConfig config;
	public TouchGestureController owner;
	public int placeX;
	public int placeY;
	public int placeKind;
	public int flags;
	public int id;

	protected boolean inUse;

	public GestureRegion() {
		reset();
	}

	/**
	 * The placement goes back to Integer.MAX_VALUE and id to -1.
	 */
	public final void reset() {
		placeY = Integer.MAX_VALUE;
		placeX = Integer.MAX_VALUE;

		owner = null;
		id = -1;
		flags = 0;
		x = 0;
		y = 0;
		w = 0;
		h = 0;
		config = null;
		placeX = Integer.MAX_VALUE;
		placeY = Integer.MAX_VALUE;
		placeKind = 0;
		inUse = false;
	}

	public final void setOffset(int placeX, int placeY) {
		this.placeX = placeX;
		this.placeY = placeY;
	}

	public final void setPlacement(int placeX, int placeY, int placeKind) {
		this.placeX = placeX;
		this.placeY = placeY;
		this.placeKind = placeKind;
	}

	public final boolean hasFlag(int flagMask) {
		int flags = config != null ? config.flags : 0;
		return (flags & flagMask) != 0;
	}

	public final long key() {
		return BitUtil.joinInts(id, flags);
	}

	/**
	 * The default is 1, and later bits win over earlier ones: bit 2 gives 0, bit 4 gives 2, bit 8
	 * gives 3. A type of 10, with bits 2 and 8 set, gives 3.
	 */
	public final int getPriority() {
		int priority = 1;

		if (config != null) {
			if ((config.flags & 2) != 0)
				priority = 0;
			if ((config.flags & 4) != 0)
				priority = 2;
			if ((config.flags & 8) != 0)
				priority = 3;
		}

		return priority;
	}
}
