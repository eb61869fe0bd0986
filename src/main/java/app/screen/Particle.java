/*
 * Holds one pooled effect: the sprite it belongs to, a kind selector, a position in that sprite's
 * units, a payload whose type depends on the kind, and simple velocity and acceleration. reset
 * reinitialises a reused instance, and advance ages and moves it.
 */
package app.screen;

import ralrarex.android.frame.GestureRegion;
import ralrarex.android.frame.TouchGestureController;

public final class Particle {
	public TouchGestureController sprite;
	public int kind;
	public float x, y;
	public long startTime;
	public Object data;
	public long delay;
	public float velocityX, velocityY;
	public float accelX, accelY;
	
	public final void reset(TouchGestureController sprite_, int kind_, float x_, float y_, GestureRegion region, Object data_) {
		sprite = sprite_;
		kind = kind_;
		x = x_;
		y = y_;
		// lastUpdate starts equal to startTime, so the first advance measures its time step from
		// the spawn time.
		startTime = lastUpdate = System.currentTimeMillis();
		data = data_;
		delay = 0;
		if(region != null)
			delay = region.key();
		velocityX = velocityY = 0;
		accelX = accelY = 0;
	}
	
	protected long lastUpdate;

	// returns true once the particle has lived 8 steps of 50 ms; otherwise moves it
	public final boolean advance() {
		int timeStart = (int)(System.currentTimeMillis() - startTime) / 50;
		if(timeStart >= 8) return true;
		
		float oldVelocityX = velocityX;
		float oldVelocityY = velocityY;
		double delta = (System.currentTimeMillis() - lastUpdate) / 1000.0;
		// Position moves with the old velocity before the acceleration is applied.
		x += velocityX * delta;
		y += velocityY * delta;
		velocityX += accelX * delta;
		velocityY += accelY * delta;
		
		// A velocity that crosses zero is set to 0, so acceleration only slows the particle and
		// never reverses it: vx 10 with ax -50 over 0.5 s gives -15, which becomes 0.
		if(oldVelocityX >= 0 && velocityX < 0
		|| velocityX >= 0 && oldVelocityX < 0)
			velocityX = 0;
		if(oldVelocityY >= 0 && velocityY < 0
		|| velocityY >= 0 && oldVelocityY < 0)
			velocityY = 0;
		
		lastUpdate = System.currentTimeMillis();
		return false;
	}
}
