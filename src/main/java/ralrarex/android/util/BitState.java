/*
 * Holds a mask and flags whose exclusive OR toString returns as decimal text; when that value
 * differs from this instance's previous one, a counter shared by every instance is incremented.
 */
package ralrarex.android.util;

/**
 * ビット状態。
 *
 */
public abstract class BitState {

	protected long mask;
	protected long flags;

	protected long lastValue;

	protected static long changeCount;

	//----------------------------------------

	public static long getChangeCount() {
		return changeCount;
	}

	//----------------------------------------

	@Override
	public String toString() {
		// mask と flags の排他的論理和
		long value =
				((this.flags & ~this.mask)
				| (this.mask & ~this.flags));

		if(value != this.lastValue) {
			changeCount ++;
			this.lastValue = value;
		}

		return "" + value;
	}
}
