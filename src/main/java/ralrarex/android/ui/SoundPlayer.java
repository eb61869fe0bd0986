/*
 * Manages sound output through a lazily built singleton. It holds two volume and mute groups
 * (index 0 and 1, starting at 127 and unmuted), four playback slots filled by priority, and a list
 * of registered channels. setVolume and setMute store the new value and push the group's current
 * pair to every listener whose slot field equals the group. suspend snapshots the listeners and
 * stops every channel in Channel.all. flushPending later reapplies settings to that snapshot, but
 * only once the keyguard is not restricting input and the application reports active. The
 * constructor registers the instance for ringer-mode broadcasts, and onReceive has an empty body.
 */
package ralrarex.android.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ralrarex.android.util.GrowableList;

public class SoundPlayer extends BroadcastReceiver {

	public static SoundPlayer getInstance() {
		if (SoundPlayer.instance == null) {
			SoundPlayer.instance = new SoundPlayer();
		}
		return SoundPlayer.instance;
	}

	/**
	 * Returns the index of the first empty slot; if none is empty, the first slot of the lowest
	 * priority up to the given one, or -1.
	 */
	protected final int findFreeSlot(int priority) {
		// Take slots holding priorities [2, 0, 1, 0] and a priority argument of 1. No slot is
		// null, and the j=0 pass finds index 1. If every slot has priority 2 or more and the
		// argument is 1, the result is -1. The second pass reads slots[i].priority without a null
		// check, and it is reached only when no slot is null.
		int slot = -1;
		// ** 空きを探す
		for (int i = 0; i < this.slots.length; i++) {
			if (this.slots[i] == null) {
				slot = i;
				break;
			}
		}
		// ** 空きが無い場合、優先度が低いものを探す
		if (slot == -1) {
			for (int j = 0; slot == -1 && j <= priority; j++) {
				for (int i = 0; i < this.slots.length; i++) {
					if (this.slots[i].priority == j) {
						slot = i;
						break;
					}
				}
			}
		}
		return slot;
	}

	protected final void attach(int slot, Channel channel) {
		// An occupied slot is released first, so the channel it held is stopped before it is
		// replaced.
		if (this.slots[slot] != null) {
			this.release(slot);
		}
		this.slots[slot] = channel;
	}

	protected final void detach(Channel channel) {
		// This scans every slot rather than stopping at the first match, so a channel attached to
		// several slots is released from all of them. The comparison is by reference.
		for (int i = 0; i < this.slots.length; i++) {
			if (this.slots[i] == channel) {
				this.release(i);
			}
		}
	}

	protected final void release(int slot) {
		if (this.slots[slot] == null) {
			return;
		}
		// The slot is cleared before stop is called, so it ends up empty even if stop throws. That
		// exception is discarded.
		try {
			Channel ch = this.slots[slot];
			this.slots[slot] = null;
			ch.stop();
		} catch (Exception ex) {
		}
	}

	protected final void register(Channel c) {
		// contains compares with equals, so register never adds a channel equal to one already
		// listed.
		if (!this.listeners.contains(c)) {
			this.listeners.add(c);
		}
	}

	protected final void unregister(Channel c) {
		this.listeners.remove(c);
	}

	/**
	 * channel.slot is used as the group index here, so it must be 0 or 1. A sound id with no
	 * channel loaded (null) plays nothing.
	 */
	public final void applyTo(Channel channel) {
		if (this.bypass || channel == null) {
			return;
		}
		channel.apply(this.volumes[channel.slot], this.mutes[channel.slot]);
	}

	public final void refresh() {
		// The stored values are re-sent through the setters so every listener in both groups gets
		// its group's current pair. Each setter notifies its listeners, so each listener is
		// updated twice.
		this.setVolume(0, this.volumes[0]);
		this.setMute(0, this.mutes[0]);
		this.setVolume(1, this.volumes[1]);
		this.setMute(1, this.mutes[1]);
	}

	public final void setVolume(int slot, int volume) {
		this.volumes[slot] = volume;
		Channel ch;
		// The loop runs to size, not elements.length, because the backing array can have unused
		// trailing entries.
		for (int i = 0; i < this.listeners.size; i++) {
			ch = (Channel) this.listeners.elements[i];
			if (slot == ch.slot) {
				ch.update(this.volumes[slot], this.mutes[slot]);
			}
		}
	}

	public final void setMute(int slot, boolean mute) {
		this.mutes[slot] = mute;
		Channel ch;
		for (int i = 0; i < this.listeners.size; i++) {
			ch = (Channel) this.listeners.elements[i];
			if (slot == ch.slot) {
				ch.update(this.volumes[slot], this.mutes[slot]);
			}
		}
	}

	public final void suspend() {
		// Calls made while already suspended do nothing, so the first snapshot is kept until
		// flushPending runs.
		if (!this.suspended) {
			this.suspended = true;
			this.pending = new Channel[0];
			if (this.listeners != null) {
				// The listeners are copied into a fresh array, so later register or unregister
				// calls do not change what flushPending restores.
				this.pending = new Channel[this.listeners.size];
				for (int i = 0; i < this.pending.length; i++) {
					this.pending[i] = (Channel) this.listeners.elements[i];
				}
			}
			Channel ch;
			// This stops every channel in Channel.all, not only the listeners. A failure in one
			// stop is swallowed so the rest still stop.
			for (int i = 0; i < Channel.all.size; i++) {
				ch = (Channel) Channel.all.elements[i];
				try {
					ch.stop();
				} catch (Exception ex) {
				}
			}
		}
	}

	public final void flushPending() {
		IApplication ma = IApplication.getInstance();
		boolean locked =
				((KeyguardManager) ma.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
		// Each of the three early returns leaves suspended true, so a later call can retry. A
		// locked screen returns first, even when nothing is suspended.
		if (locked) {
			return;
		}
		if (!ma.isActive()) {
			return;
		}
		if (!this.suspended) {
			return;
		}
		// suspended is cleared before replaying, and pending is set to null afterwards, so the
		// same snapshot is never applied twice.
		this.suspended = false;
		if (this.pending != null) {
			for (int i = 0; i < this.pending.length; i++) {
				Channel ch = this.pending[i];
				ch.apply(this.volumes[ch.slot], this.mutes[ch.slot]);
			}
			this.pending = null;
		}
	}

	// ========================================================================
	// static field
	// ========================================================================

	private static SoundPlayer instance = null;

	// ========================================================================
	// constructor
	// ========================================================================

	private SoundPlayer() {
		this.listeners = new GrowableList();
		this.volumes[0] = 127;
		this.volumes[1] = 127;
		this.mutes[0] = false;
		this.mutes[1] = false;
		// The array length of four bounds findFreeSlot's search.
		this.slots = new Channel[4];
		IApplication ma = IApplication.getInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.RINGER_MODE_CHANGED");
		ma.registerReceiver(this, filter);
		this.bypass = false;
	}

	// ========================================================================
	// private field
	// ========================================================================

	private int[] volumes = new int[2];

	private boolean[] mutes = new boolean[2];

	private GrowableList listeners = null;

	private boolean bypass = false;

	private Channel[] slots;

	private boolean suspended;

	private Channel[] pending;

	// ========================================================================
	// public method
	// ========================================================================

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
