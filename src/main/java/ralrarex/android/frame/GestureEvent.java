/*
 * Carries one touch event, reused through reset: its type code, current position, drag offset or
 * grid cell, pinch delta, region, and the pinch start and end coordinate arrays.
 */
package ralrarex.android.frame;

public final class GestureEvent {

	public int[][] startCoords;
	public int[][] endCoords;
	public int type;
	public int x;
	public int y;
	public GestureRegion region;
	public int offsetX;
	public int offsetY;
	public int pinchDelta;

	public GestureEvent() {
		reset();
	}

	/**
	 * The grid arrays are zeroed in place and keep their size, so a reused event keeps the grids
	 * it already has.
	 */
	public final void reset() {
		region = null;
		type = 0;
		x = 0;
		y = 0;
		offsetX = 0;
		offsetY = 0;
		pinchDelta = 0;

		if (startCoords != null) {
			for (int i = 0; i < startCoords.length; i++) {
				for (int j = 0; j < startCoords[i].length; j++) {
					startCoords[i][j] = 0;
				}
			}
		}
		if (endCoords != null) {
			for (int i = 0; i < endCoords.length; i++) {
				for (int j = 0; j < endCoords[i].length; j++) {
					endCoords[i][j] = 0;
				}
			}
		}
	}

	/**
	 * Types 0, 2, 4, 7, 8 and 9 count as active; every other code, including up, leave, click,
	 * lost and cancel, does not.
	 */
	public final boolean isActive() {
		boolean result;
		// down, enter, move and the drag types
		switch (type) {
		case 0:
		case 2:
		case 4:
		case 7:
		case 8:
		case 9:
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

	@Override
	public final String toString() {
		String result;
		// With no region, only the default object text is printed. Otherwise the type code is
		// named, with unknown codes shown as NONE[code], followed by the region's id and flags.
		if (region == null) {
			result = super.toString() + ":component=" + region;
		} else {
			result = "TouchEvent:"
					+ (type == 0 ? "TYPE_DOWN"
							: type == 1 ? "TYPE_UP" : type == 2 ? "TYPE_ENTER"
									: type == 3 ? "TYPE_LEAVE"
											: type == 4 ? "TYPE_MOVE"
													: type == 5 ? "TYPE_CLICK"
															: type == 6 ? "TYPE_LOST"
																	: type == 7 ? "TYPE_DRAG"
																			: type == 8 ? "TYPE_GRID_DRAG"
																					: type == 9 ? "TYPE_CELL_DRAG"
																							: type == 10 ? "TYPE_CANCEL"
																									: type == 13 ? "TYPE_ON"
																											: "NONE["
																													+ type
																													+ "]")
					+ " (" + region.id + "," + region.flags + ")";
		}
		return result;
	}
}
