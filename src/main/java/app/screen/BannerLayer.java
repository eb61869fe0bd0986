/*
 * Lays out two child layers, a top screen and a bottom status bar, inside the game view on every
 * frame, and paints short-lived particle effects over them. initialize builds the singleton once,
 * attaches it to the view, loads the children's graphics from an archive and then adds both
 * children. update picks a status-bar mode (full, compact or title only), switches fullscreen,
 * sizes and places both children, and drops particles tied to a child whose size changed.
 * drawBelow clears, draws the children, then draws and ages the active particles. drawForeground
 * draws the children only when the status bar is toggled and at least one child has height.
 */
package app.screen;

import android.graphics.Matrix;

import app.game.BaseForm;
import app.game.FrameTimer;
import app.main.Game;
import ralrarex.android.ads.AdBannerView;
import ralrarex.android.frame.FrameCallbacks;
import ralrarex.android.io.ResourceCache;
import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.util.ResourceArchive;

public final class BannerLayer extends FrameCallbacks {
	protected static BannerLayer instance;
	private BannerLayer() {}
	public static void initialize() {
		if(instance == null) {
			instance = new BannerLayer();
			IApplication app = IApplication.getInstance();
			// reversed records whether the reported size disagrees with the rotation flag:
			// unrotated yet wider than tall, or rotated yet taller than wide.
			if(!app.isRotated()) {
				instance.reversed = (app.getDisplayWidth() > app.getDisplayHeight()) ? true : false;
			}
			else {
				instance.reversed = (app.getDisplayWidth() < app.getDisplayHeight()) ? true : false;
			}
			GameView.getInstance().attach(instance);
			
			ResourceArchive system = null;
			// Any exception while loading is swallowed, so the children are still added, possibly
			// without graphics; the finally block releases the archive whether or not loading
			// worked.
			try {
				system = new ResourceArchive(
				   ResourceCache.loadCached("system.dat"));
				GameScreen.loadTextures(system);
				StatusBar.loadImages(system);
			}
			catch(Exception e) {}
			finally {
				if(system != null) system.release();
			}
			// The static topBar and bottomBar are assigned here, and update and drawForeground
			// dereference them, so initialize must run before the first frame.
			instance.children.add(topBar = GameScreen.getInstance());
			instance.children.add(bottomBar = StatusBar.getInstance());
		}
	}
// main //////////////////////////////////////////////////////////////
	public static StatusBar bottomBar;
	public static GameScreen topBar;
	protected boolean reversed;
	
	@Override
	public final void update() {
		Game game = Game.getInstance();
		GameView view = GameView.getInstance();
		ParticleSystem particles = ParticleSystem.getInstance();
		FrameTimer ft = FrameTimer.acquireLock();
		Job job = ft.taskAt(0);
		
		if(!view.isLaidOut()) view.getTitleHeight();
		if(!view.isReady())   view.getFooterHeight();
		
		IApplication app = IApplication.getInstance();
		int screenWidth = app.getDisplayWidth();
		int screenHeight = app.getDisplayHeight();
		int containerWidth = GameView.getScreenWidth();
		int containerHeight = view.getViewHeight();
		// When the current orientation differs from the one seen at initialize, width and height
		// are swapped and the container width stands in for its height. For example, with reversed
		// false, unrotated and 800x480, the layout works on 480x800.
		if(!reversed && (!app.isRotated() ? screenWidth > screenHeight : screenWidth < screenHeight)
		|| reversed && (!app.isRotated() ? screenWidth < screenHeight : screenWidth > screenHeight)) {
			int swap = screenWidth;
			screenWidth = screenHeight;
			screenHeight = swap;
			containerHeight = containerWidth;
		}
		// In portrait the ad banner's height comes off both the screen height and the container
		// height.
		if(screenHeight > screenWidth) {
			screenHeight -= AdBannerView.getBannerHeight();
			containerHeight -= AdBannerView.getBannerHeight();
		}
		
		// scale
		int scale = app.getScale();
		// Integer math: at scale 100, scale1 is 240 and scale2 is 100*240/320 = 75. scale1 is used
		// only to derive scale2.
		int scale1 = 240 * scale / 100, scale2 = 100 * scale1 / 320;
		topBar.setScalePercent(scale);
		bottomBar.setScalePercent(scale2);
		// The old anchors are saved before anything is resized; the checks at the end of update
		// compare against them to decide which particles to drop.
		int origTopWidth = topBar.getAnchorX(), origTopHeight = topBar.getAnchorY();
		int origStatWidth = bottomBar.getAnchorX(), origStatHeight = bottomBar.getAnchorY();
		int baseTopScr = topBar.getScalePercent(), baseStatScr = bottomBar.getScalePercent();
		// The top layer starts as a square 240 units on a side at its scale, e.g. 240x240 at 100%.
		topBar.setAnchor(baseTopScr * 240 / 100, baseTopScr * 240 / 100);
		bottomBar.setAnchor(topBar.getAnchorX(), containerHeight);
		// coordinates
		// 160%: full status bar, 65%: compact status bar, 40%: below this only the title bar is shown
		int statMaxHeight = baseStatScr * 160 / 100;
		int statMinHeight = baseStatScr * 65 / 100;
		int statTitleHeight = baseStatScr * 40 / 100;
		// This is the height left below the 240-unit top layer: e.g. 800 - 240 = 560, which is at
		// least 120, so the mode comes from the settings or defaults to full.
		int topAvailHeight = screenHeight - topBar.getAnchorY();
		int showStats = bottomBar.getMode(), statHeight = statMaxHeight;
		// modes: 2 = title bar only, 1 = compact, 0 = full
		if(topAvailHeight < statTitleHeight) {
			showStats = 2;
		}
		else if(topAvailHeight < statMaxHeight) {
			showStats = 1;
		}
		else if(game.settings != null && game.settings.values != null) {
			// This settings value is used as the mode directly. Any value other than 0 or 1 gets a
			// zero status height below, but only 2 forces fullscreen.
			showStats = game.settings.values[14];
		}
		else {
			showStats = 0;
		}
		if(showStats != bottomBar.getMode()) {
			bottomBar.setMode(showStats);
		}
		if(showStats != 0) {
			if(showStats == 1) {
				// Compact height is the room left after the title bar, capped at statMinHeight, so
				// it only shrinks when less room remains.
				statHeight = topAvailHeight - view.getTitleHeight();
				if(statHeight >= statMinHeight) {
					statHeight = statMinHeight;
				}
			}
			else {
				statHeight = 0;
			}
		}
		
		bottomBar.setAnchorY(statHeight);
		// Fullscreen is forced in title-only mode, when the top layer, status bar and title bar
		// together overflow the screen, or while the frame timer is paused. The view is touched
		// only when the state changes.
		boolean fullscreen = false;
		if(showStats == 2)
			fullscreen = true;
		else if(topBar.getAnchorY() + statHeight + view.getTitleHeight() > screenHeight)
			fullscreen = true;
		if(ft.isPaused())
			fullscreen = true;
		if(fullscreen != view.isFullscreen())
			view.setFullscreen(fullscreen);
		
		
		// The container size is read again so that the placement below uses the view's size after
		// any fullscreen switch.
		containerWidth = GameView.getScreenWidth();
		containerHeight = view.getViewHeight();
		if(screenHeight > screenWidth) {
			containerHeight -= AdBannerView.getBannerHeight();
		}
		if(showStats == 2) {
			topBar.setAnchor(containerWidth, containerHeight);
			topBar.setOrigin(0, 0);
		}
		else {
			// The top layer takes the height above the status bar, capped at 310% of its scale
			// (310 at 100%) unless the first job's priority is 2. Its origin centres it
			// horizontally and ends it where the status bar begins. For example, with a 480x752
			// container, stat 120 and a cap of 310, the origin is (120, 322).
			int maxHeight = baseTopScr * 310 / 100;
			topBar.setAnchorY(containerHeight - statHeight);
			if(job.getPriority() != 2
				&& topBar.getAnchorY() > maxHeight) {
				topBar.setAnchorY(maxHeight);
			}
			topBar.setOrigin((containerWidth - topBar.getAnchorX()) / 2,
			                   containerHeight - (statHeight + topBar.getAnchorY()));
		}
		bottomBar.setAnchor(containerWidth, containerHeight);
		bottomBar.setOrigin((containerWidth - bottomBar.getAnchorX()) / 2, 0);
		
		// If the top layer and status bar together are taller than the container, the top is
		// pinned at y 0 instead of going off-screen.
		if(topBar.getOriginY() < 0) {
			topBar.setOrigin(topBar.getOriginX(), 0);
		}

		// A particle's x and y are offsets scaled into its sprite's area, so particles of a child
		// whose size changed would be misplaced and are dropped.
		if(origStatWidth != bottomBar.getAnchorX() || origStatHeight != bottomBar.getAnchorY()) {
			particles.removeBySprite(bottomBar);
		}
		if(origTopWidth != topBar.getAnchorX() || origTopHeight != topBar.getAnchorY()) {
			particles.removeBySprite(topBar);
		}
	}
	
	@Override
	public final void drawBelow(DrawTarget g) {
		GameView view = GameView.getInstance();
		ParticleSystem particles = ParticleSystem.getInstance();
		
		// The screen is cleared to black and clipped to the view before the children draw.
		g.clear(0, 0, 0);
		g.setClipRect(0, 0, view.getWidth(), view.getHeight());
		super.drawBelow(g);
		
		// Each particle is drawn according to its age in 50 ms steps. A failing particle is caught
		// on its own, so the rest still draw.
		for(int i = 0; i < particles.active.size; i++) {
			try {
				Particle particle = (Particle)particles.active.elements[i];
				float scale = particle.sprite.getScalePercent() / 100.0f;
				int timeStart = (int)(System.currentTimeMillis() - particle.startTime) / 50;
				if(particle.kind == 0) {
					Object data[] = (Object[])particle.data;
					ImageBuffer texture = (ImageBuffer)data[0];
					float destCoords[] = (float[])data[1];
					
					// Kind 0 is a texture that fades and grows: alpha 160 at step 0 and 16 at step
					// 8. It widens by 2.5 scaled units per step, and half of that growth is
					// subtracted from x and y so it stays centred. data[1] holds the width, height
					// and a source rectangle rounded to ints.
					int alpha = 160 - timeStart * 18;
					if(alpha > 0) {
						float scaling = 2.5f * timeStart * scale;
						float destX = particle.sprite.getOriginX() + particle.x * scale - scaling / 2;
						float destY = particle.sprite.getOriginY() + particle.y * scale - scaling / 2;
						float destWidth = destCoords[0] * scale;
						float destHeight = destCoords[1] * scale;
						g.setBlend(1, alpha, 255 - alpha);
						g.drawSprite(texture, destX, destY, destWidth + scaling, destHeight + scaling,
								(int)(destCoords[2] + 0.5f), (int)(destCoords[3] + 0.5f),
								(int)(destCoords[4] + 0.5f), (int)(destCoords[5] + 0.5f));
						g.setBlend(0, 255, 0);
					}
				}
				else if(particle.kind == 1) {
				}
				else if(particle.kind == 2) {
					Game game = Game.getInstance();
					int effIcon = ((int[])particle.data)[2];
					// Kind 2 draws an effect icon from the int array's third element. Alpha falls
					// from 170 by 20 per step, and effScale grows from 1.5 by 0.42 per step.
					int alpha = 170 - timeStart * 20;
					if(alpha > 0) {
						Matrix origMatrix = g.getMatrix();
						boolean filter = g.isFiltered();
						float effScale = 1.5f + (4 * timeStart * 0.105f);
						try {
							int offsetY = 24;
							game.GameScreen cityView = game.screen;
							float unit = cityView.scale / 100f;
							int iconSize = 20;
							Matrix transform = new Matrix();
							float origX = particle.sprite.getOriginX();
							float origY = particle.sprite.getOriginY();
							float centerX = particle.sprite.getOriginX() + particle.x;
							float centerY = particle.sprite.getOriginY() + particle.y;
							int destX = (int)(particle.x + 5 * 2);
							int destY = (int)(particle.y + 5);
							// draw the effect icon
							transform.postScale(scale, scale);
							transform.postTranslate(particle.sprite.getOriginX(), particle.sprite.getOriginY());
							transform.postScale(effScale, effScale,
							  particle.sprite.getOriginX() + (int)(destX * scale),
							  particle.sprite.getOriginY() + (int)(destY * scale));
							transform.postScale(unit, unit,
							  particle.sprite.getOriginX(), particle.sprite.getOriginY());
							transform.postTranslate(0, (1.0f - unit) * offsetY * scale);
							g.setMatrix(transform);
							g.setBlend(1, alpha, 255 - alpha);
							g.setFilter(true);
							BaseForm.drawIcon(g, destX - iconSize / 2, destY - 5,
									BaseForm.iconSrcX[BaseForm.iconMap[BaseForm.slotMap[effIcon]]],
									BaseForm.iconSrcY[BaseForm.iconMap[BaseForm.slotMap[effIcon]]],
									BaseForm.iconSize[BaseForm.slotMap[effIcon]]);
							g.setBlend(0, 255, 0);
						}
						finally {
							// The caller's filter and matrix are restored even if icon drawing
							// throws.
							g.setFilter(filter);
							g.setMatrix(origMatrix);
						}
					}
				}
			}
			catch(Exception e) {}
		}
		
		// Aging runs backwards so removeAt does not skip an element. It runs after drawing, so a
		// particle is drawn on the frame it expires.
		for(int i = particles.active.size - 1; i >= 0; i--) {
			Particle particle = (Particle)particles.active.elements[i];
			if(particle.advance()) particles.active.removeAt(i);
		}
	}
	
	@Override
	public final void drawForeground(DrawTarget g) {
		if(!bottomBar.toggled || bottomBar.getAnchorY() <= 0
		&& topBar.getAnchorY() <= 0) return;
		// the status bar leaves its translation on the target; regions are in window pixels
		g.translate(0, 0);
		super.drawForeground(g);
	}
}
