/*
 * Keeps a single shared detector with two tally lists keyed by name. start reads BitState's change
 * count and records it as the start value the first time that count is nonzero, then bumps the
 * "cheat" tally in both lists. A tally is found by a linear search on its name and is created at
 * zero on first use, so tally never adds the same name to one list twice.
 */
package ralrarex.android.guard;

import java.util.Vector;

import ralrarex.android.util.BitState;

public abstract class CheatDetector {

	public static CheatDetector getInstance() {
		return CheatDetector.instance;
	}

	public final void start() {
		// This runs at most once. After startTime is set from a positive count it is nonzero, so
		// later calls skip. Nothing happens while the change count is still zero.
		if (this.startTime == 0 && BitState.getChangeCount() > 0) {
			this.startTime = BitState.getChangeCount();
			this.tally(0, "cheat");
			this.tally(1, "cheat");
		}
	}

	public final void resume() {
		this.active = true;
	}

	/**
	 * A listid of 0 selects primaryTallies and any other value selects secondaryTallies. The
	 * chosen list must already be non-null.
	 */
	private void tally(int listid, String id) {
		Vector list;
		if (listid == 0) {
			list = this.primaryTallies;
		} else {
			list = this.secondaryTallies;
		}
		CheatDetector.Tally found = null;
		int i = 0;
		while (i < list.size() && found == null) {
			CheatDetector.Tally target = (CheatDetector.Tally) list.elementAt(i);
			if (id.equals(target.name)) {
				found = target;
			}
			i++;
		}
		if (found == null) {
			found = new CheatDetector.Tally(id);
			list.addElement(found);
		}
		found.count++;
	}

	// ========================================================================
	// public field
	// ========================================================================

	public int mode;

	public boolean flagged;

	// ========================================================================
	// protected field
	// ========================================================================

	protected static CheatDetector instance;

	protected long startTime;

	protected boolean active;

	protected Vector primaryTallies;

	protected Vector secondaryTallies;

	// ========================================================================
	// inner
	// ========================================================================

	protected static final class Tally {

		public Tally() {
		}

		public Tally(String name) {
			this.name = name;
			this.count = 0;
		}

		@Override
		public final String toString() {
			// The plus sign is added only for nonnegative counts. For example, a name "cheat" with
			// count 2 gives "cheat+2", and count -1 gives "cheat-1".
			return this.name + (this.count >= 0 ? "+" : "") + this.count; //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String name;

		public long count;
	}
}
