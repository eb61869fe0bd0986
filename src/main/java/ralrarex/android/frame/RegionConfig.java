/*
 * Parameter record for a gesture region, drawn from a shared static pool. obtain scans for the
 * first entry not in use, resets it, and allocates and appends a new one only when every entry is
 * taken. Entries stay in use until FrameCallbacks.drawBackground clears every flag before the
 * regions are rebuilt.
 */
package ralrarex.android.frame;

import ralrarex.android.util.GrowableList;

public final class RegionConfig {
	public int flags;

	public int dx;

	public int dy;

	public int[] counts;

	public int[] layout;

	public int[] rect;

	public int mask;

	public int[] ids;

	/**
	 * Shared by all callers and never shrinks; its size is the largest number of configs in use at
	 * once.
	 */
	public static GrowableList<RegionConfig> pool = new GrowableList<RegionConfig>();

	protected boolean inUse;

	public static RegionConfig obtain() {

		RegionConfig result = null;

		int i;
		for (i = 0; i < pool.size; i++) {
			if (!((RegionConfig) pool.elements[i]).inUse) {
				result = (RegionConfig) pool.elements[i];
				result.reset();
				break;
			}
		}

		if (result == null) {
			result = new RegionConfig();
			pool.add(result);
		}

		result.inUse = true;

		return result;
	}

	public RegionConfig() {
		reset();
	}

	/**
	 * Also clears inUse; obtain sets it again after reset returns.
	 */
	private void reset() {
		flags = 0;
		dx = 0;
		dy = 0;
		counts = null;
		layout = null;
		rect = null;
		mask = 0;
		ids = null;

		inUse = false;
	}

	/**
	 * Allocates a new array on every call.
	 */
	public final RegionConfig setRect(int x, int y, int w, int h) {
		rect = new int[] { x, y, w, h };
		return this;
	}

	public static RegionConfig obtainType(int type) {
		RegionConfig p = RegionConfig.obtain();
		p.flags = type;
		return p;
	}

	public static RegionConfig obtainWithValues(int zI, int dx, int dy) {
		RegionConfig p = RegionConfig.obtain();
		p.counts = new int[] { zI, dx, dy, 0, 6, 0 };
		p.flags = 0;
		return p;
	}

	public final RegionConfig setType(int type) {
		this.flags = type;
		return this;
	}

	public static RegionConfig obtainWithPath(int[] path) {
		RegionConfig p = RegionConfig.obtain();
		p.layout = path;
		return p;
	}

	/**
	 * counts is { item count, page size, key of a linked cursor (optional) }; the array is kept,
	 * not copied.
	 */
	public static RegionConfig fromValues(int[] counts) {
		RegionConfig p = RegionConfig.obtain();
		p.counts = counts;
		return p;
	}

	public final RegionConfig setIds(int offset) {
		ids = new int[] { offset };
		return this;
	}

	/**
	 * A point config has dx and dy both set to 1 and type 0.
	 */
	public static RegionConfig obtainPoint() {
		RegionConfig p = RegionConfig.obtain();

		p.dx = 1;
		p.dy = 1;

		p.flags = 0;
		return p;
	}

}
