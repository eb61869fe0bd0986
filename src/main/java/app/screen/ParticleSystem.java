/*
 * Lazily creates one shared set of particles: an active list and a pool of every particle ever
 * created. spawn reuses a pooled particle that is not active, or makes and pools a new one.
 * BannerLayer removes finished particles from active, which frees them for reuse.
 */
package app.screen;

import ralrarex.android.frame.GestureRegion;
import ralrarex.android.frame.TouchGestureController;
import ralrarex.android.util.GrowableList;

public final class ParticleSystem {
	protected static ParticleSystem instance;
	private ParticleSystem() {}
	
	public static ParticleSystem getInstance() {
		if(instance != null) return instance;
		instance = new ParticleSystem();
		return instance;
	}
/////////////////////////////////////////////////////////////////////
	public GrowableList<Particle> active = new GrowableList<Particle>();
	private GrowableList<Particle> pool = new GrowableList<Particle>();
	
	public final Particle spawn(TouchGestureController sprite, int kind, float x, float y, GestureRegion region, Object data) {
		Particle particle = null;
		// The pool scan calls contains on the active list for each candidate, so the cost grows
		// with pool size times active count.
		for(int i = 0; i < pool.size; i++) {
			particle = (Particle)pool.elements[i];
			if(!active.contains(particle)) break;
			particle = null;
		}
		if(particle == null) {
			particle = new Particle();
			pool.add(particle);
		}
		particle.reset(sprite, kind, x, y, region, data);
		active.add(particle);
		return particle;
	}
	
	public final void removeBySprite(TouchGestureController sprite) {
		// The scan runs backwards so that removeAt does not skip the next element.
		for(int i = active.size - 1; i >= 0; i--) {
			Particle particle = (Particle)active.elements[i];
			if(particle.sprite == sprite) active.removeAt(i);
		}
	}
}
