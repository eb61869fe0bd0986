/*
 * Tracks accumulated elapsed time in one lazily created instance, which advances when the
 * ClockReceiver broadcast arrives. Each tick adds the wall-clock gap since the previous tick. Only
 * gaps from zero up to 45 seconds (or minInterval, if that is larger) are counted, so a backwards
 * clock jump or a long pause adds nothing. cancelAlarm cancels the AlarmManager broadcast and the
 * timer, but only while scheduled is set.
 */
package ralrarex.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;

import ralrarex.android.ui.IApplication;

public final class ClockTime {

	public static void cancelAlarm() {
		ClockTime instance = ClockTime.getInstance();
		if (instance.scheduled) {
			try {
				IApplication ma = IApplication.getInstance();
				AlarmManager alarmman = (AlarmManager) ma.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(ma, ClockTime.ClockReceiver.class);
				// AlarmManager.cancel removes alarms whose PendingIntent matches this one: a
				// broadcast to ClockReceiver with request code 0.
				PendingIntent operation = PendingIntent.getBroadcast(ma, 0, intent, 0);
				alarmman.cancel(operation);
				instance.timer.cancel();
				// If any step above throws, the exception is swallowed before this line runs, and
				// scheduled stays true.
				instance.scheduled = false;
			} catch (Exception ex) {
			}
		}
	}

	private synchronized void accumulate() {
		if (this.updating) {
			return;
		}
		this.updating = true;
		long now = System.currentTimeMillis();
		long delta = now - this.lastTick;
		long delta_increase_threshould = 45 * 1000;
		if (delta_increase_threshould < this.minInterval) {
			delta_increase_threshould = this.minInterval;
		}
		// For example, ticks 30 s apart add 30000. A 60 s gap or a negative gap adds nothing, but
		// lastTick still moves to now.
		if (0 <= delta && delta < delta_increase_threshould) {
			this.elapsedMillis += delta;
			// skipMillis counts down only while positive, and it can go below zero by up to one
			// delta.
			if (this.skipMillis > 0) {
				this.skipMillis -= delta;
			}
		}
		this.lastTick = now;
		this.updating = false;
	}

	// ========================================================================
	// static field
	// ========================================================================

	private static ClockTime instance = null;

	// ========================================================================
	// static method
	// ========================================================================

	protected static ClockTime getInstance() {
		if (ClockTime.instance == null) {
			ClockTime.instance = new ClockTime();
		}
		return ClockTime.instance;
	}

	// ========================================================================
	// constructor
	// ========================================================================

	protected ClockTime() {
		// lastTick starts at 0, so the first tick's gap is far above the threshold and that tick
		// only sets lastTick.
		this.elapsedMillis = -1;
	}

	// ========================================================================
	// private field
	// ========================================================================

	private long elapsedMillis;

	private boolean updating;

	private long lastTick;

	private int skipMillis;

	private long minInterval;

	private Timer timer;

	private boolean scheduled;

	// ========================================================================
	// inner
	// ========================================================================

	public static class ClockReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ClockTime instance = ClockTime.getInstance();
			// The broadcast clears skipMillis before accumulating, so the countdown branch does
			// nothing on a receiver tick.
			instance.skipMillis = 0;
			instance.accumulate();
		}
	}

}
