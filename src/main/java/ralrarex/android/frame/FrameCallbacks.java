/*
 * Holds an ordered list of touch controllers and passes each lifecycle, drawing and touch step on
 * to them. When the screen rotates, it plays a short animation that spins a snapshot of the screen
 * into the new orientation. Touch dispatch runs in dispatchEvents: it gathers every child's regions
 * into one shared array, sorts them by priority and offers them from the top until one child
 * accepts. The rotation uses two square image buffers, one for each orientation parity. rotateTo
 * fills each buffer by calling drawBelow, then draws it through a matrix on every frame. Subclasses
 * supply update, which rotateTo calls before it snapshots the new orientation.
 */
package ralrarex.android.frame;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;

import java.util.Vector;

import ralrarex.android.math.Interpolator;
import ralrarex.android.task.JobQueue;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.ImageBuffer;

/**
 * Base for a screen made of touch controllers. Forwards the lifecycle,
 * drawing and touch region dispatch to its children and animates screen
 * rotation through two cached image buffers.
 */
public abstract class FrameCallbacks {
	/**
	 * The easing curve (an angle in degrees) passed to Interpolator.interpolate for the width and
	 * height, negated in the first half of the animation and positive in the second; the angle uses
	 * minus or plus 90 in the same places.
	 */
	private static final int EASE_CURVE = 90;
	protected Vector<TouchGestureController> children = new Vector<TouchGestureController>();

	/**
	 * Regions gathered from all children, reused across calls to dispatchEvents; the array only
	 * grows, so entries past the current count can be left over from an earlier frame.
	 */
	private GestureRegion[] cells = new GestureRegion[0];
	/**
	 * Rotation recorded at the last change; it is -1 until the first change, so the first change
	 * is only recorded and never animated.
	 */
	protected int lastRotation = -1;
	/**
	 * Scratch rectangle that computeBounds fills and returns, so its contents change on the next
	 * call.
	 */
	private int[] bounds = new int[4];
	private ImageBuffer[] buffers;
	private DrawTarget[] drawTargets;

	/**
	 * Width and height last drawn into each buffer; a width of zero or less marks that buffer as
	 * empty.
	 */
	private int[][] sizes;

	/**
	 * Set per buffer once that buffer has been handled during the current animation.
	 */
	private boolean[] ready;

	/**
	 * True while rotateTo runs its animation; the finally block resets it however the animation
	 * ends.
	 */
	private boolean animating;

	/**
	 * Buffer indexes are the rotation modulo 2, so rotations 0 and 2 share buffer 0, and rotations
	 * 1 and 3 share buffer 1.
	 */
	private int nextIndex;
	private int currentIndex;

	protected FrameCallbacks() {
		IApplication app = IApplication.getInstance();

		// Each buffer is a square whose side is the larger screen dimension, so a snapshot in
		// either orientation fits; a 480 by 800 screen gives two 800 by 800 buffers.
		int w = (app.getWidth() > app.getHeight() ? app.getWidth() : app
				.getHeight());
		int h = w;

		buffers = new ImageBuffer[2];
		drawTargets = new DrawTarget[2];
		sizes = new int[buffers.length][2];
		ready = new boolean[2];

		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = ImageBuffer.create(w, h);
			drawTargets[i] = buffers[i].getDrawTarget();
		}

	}

	/**
	 * Bounding box of all children, from the smallest origin to the largest origin plus anchor,
	 * stored as x, y, width, height; with no children it is all zeros.
	 */
	private int[] computeBounds() {
		int minx = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxy = Integer.MIN_VALUE;

		int[] rect = bounds;
		if (children.size() == 0) {
			rect[3] = 0;
			rect[2] = 0;
			rect[1] = 0;
			rect[0] = 0;
		} else {

			for (int i = 0; i < children.size(); i++) {

				TouchGestureController child = children.elementAt(i);

				if (child.getOriginX() < minx)
					minx = child.getOriginX();
				if (child.getOriginY() < miny)
					miny = child.getOriginY();

				if (child.getOriginX() + child.getAnchorX() > maxx)
					maxx = child.getOriginX() + child.getAnchorX();
				if (child.getOriginY() + child.getAnchorY() > maxy)
					maxy = child.getOriginY() + child.getAnchorY();
			}
			rect[0] = minx;
			rect[1] = miny;
			rect[2] = maxx - minx;
			rect[3] = maxy - miny;
		}
		return rect;
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes affect every later dispatch
	 * and draw.
	 */
	public final Vector<TouchGestureController> getControllers() {
		return children;
	}

	public final void drawBackground(DrawTarget dt) {

		int i;
		// Every pooled RegionConfig is marked free before the children rebuild their regions, so
		// RegionConfig.obtain can hand the same objects out again; a config kept from the previous
		// frame may be reset and reused.
		for (i = 0; i < RegionConfig.pool.size; i++) {
			((RegionConfig) RegionConfig.pool.elements[i]).inUse = false;
		}

		i = this.children.size() - 1;
		while (i >= 0) {
			this.children.elementAt(i)
					.doAttach(dt);
			i--;
		}
	}

	public final void rotateTo(boolean immediate) {

		// Rotate canvases appropriately before we allow rendering.
		IApplication app = IApplication.getInstance();
		GameView view = GameView.getInstance();
		FrameCallbacks active = view.getFrameCallbacks();

		// Nothing happens until the application reports that orientation is ready and that the
		// rotation changed; lastRotation is updated only after both checks pass.
		if (!app.isOrientationReady())
			return;

		int prevRotation = lastRotation;
		if (!app.hasRotationChanged())
			return;

		// Mark this rotation so we can detect certain conditions later.
		lastRotation = app.getRotation();

		// The animation is skipped on the first rotation ever seen, when the new rotation equals
		// the previous one, when the view has no active frame, or when the caller asks for an
		// immediate change.
		if (prevRotation == -1 || prevRotation == app.getRotation()
				|| active == null || immediate)
			return;

		animating = true;

		// We cancel all touches since the user is rotating the
		// screen
		int n = 0;
		// Every child's touch is cancelled before the animation starts, so no gesture carries
		// across the change.
		while (n < children.size()) {
			children.elementAt(n).onCancel();
			n++;
		}

		try {
			int nextRot = app.getRotation();
			if (buffers == null)
				return;

			GameView gameView = GameView.getInstance();
			IApplication app2 = IApplication.getInstance();
			JobQueue queue2 = app2.getJobQueue();

			// The animation runs only below API level 11; at 11 or above the buffers are released
			// and the rotation takes effect without animation.
			boolean succeeded = (Build.VERSION.SDK_INT >= 11);
			if (!succeeded) {
				// A null first buffer means releaseBuffers ran earlier. Pooling is turned off
				// while the pair is recreated and turned back on in finally, and a failed
				// allocation releases whatever was already made.
				if (buffers[0] == null) {

					// Recreate the rotation buffers if they were released.

					int w = (app2.getWidth() > app2.getHeight() ? app2
							.getWidth() : app2.getHeight());
					int h = w;

					buffers = new ImageBuffer[2];
					drawTargets = new DrawTarget[2];
					sizes = new int[buffers.length][2];
					ready = new boolean[2];

					ImageBuffer.setPooling(false);
					try {
						int i;
						for (i = 0; i < buffers.length; i++) {
							buffers[i] = ImageBuffer.create(w, h);
							drawTargets[i] = buffers[i].getDrawTarget();
						}
					} catch (Throwable t) {
						// allocation failed, drop what was created
						releaseBuffers();
					} finally {
						ImageBuffer.setPooling(true);
					}
				}
				int i;
				// Both buffers start empty and not ready at the start of each animation.
				for (i = 0; i < sizes.length; i++) {
					sizes[i][0] = sizes[i][1] = 0;
					ready[i] = false;
				}

				// rx and ry hold the drawn width and height at the start. A turn between portrait
				// and landscape starts with the default dimensions swapped. A turn of the same
				// parity, such as 0 to 2, keeps them and first clears the screen to black.
				int rx = GameView.getDefaultHeight();
				int ry = gameView.getDefaultWidth();
				if (prevRotation % 2 == nextRot % 2) {
					ry = GameView.getDefaultHeight();
					rx = gameView.getDefaultWidth();

					DrawTarget dt = gameView.obtainTarget();
					if (dt == null)
						return;
					dt.setColor(0, 0, 0);
					dt.setBounds(0.0F, 0.0F, gameView.getWidth(),
							gameView.getHeight());
					gameView.releaseTarget();
				}

				currentIndex = (prevRotation % 2);
				nextIndex = (nextRot % 2);

				ready[currentIndex] = true;
				ImageBuffer ib = buffers[currentIndex];
				DrawTarget target = drawTargets[currentIndex];
				int[] size = sizes[currentIndex];
				// The current layout is snapshotted into the buffer of the old orientation before
				// anything moves.
				int[] rect = computeBounds();
				size[0] = rect[2];
				size[1] = rect[3];

				DrawTarget dt = gameView.acquireTarget(target);
				if (dt != null) {
					if (queue2 != null)
						queue2.markDirty();
					dt.setColor(0, 0, 0);
					dt.setBounds(0.0F, 0.0F, ib.getWidth(), ib.getHeight());
					dt.setCrop(0, 0, size[0], size[1]);
					drawBelow(dt);
					gameView.presentTarget(dt);
					dt.commit();
				}

				// Angle of the turn, folded into -180 to 180. From rotation 0 to 1, dr is -90 and
				// targetDr is 90. From 1 to 0, dr is 90, so targetDr starts at -90, becomes 270
				// and then -90. From 0 to 2, targetDr is 180. The animation runs from angle dr to
				// dr plus targetDr, which is 0.
				int dr = prevRotation * 90 - nextRot * 90;
				float targetDr = 0 - dr;
				if (targetDr < 0.0F)
					targetDr += 360.0F;
				if (targetDr > 180.0F)
					targetDr -= 360.0F;

				// Duration scales at 1300 ms per 180 degrees and is capped at 650 ms. A quarter
				// turn gives 90 * 1300 / 180 = 650, which already reaches the cap; a half turn
				// gives 1300 and is cut to 650.
				int duration = (int) Math.abs(targetDr) * 1300 / 180;
				if (duration > 650)
					duration = 650;
				int half = duration / 2;

				long startTime = System.currentTimeMillis();
				float angle = dr;
				int startHeight = rx;
				int startWidth = ry;
				// Each pass draws one frame. The loop ends on an exit request, when the
				// application finishes, when no target is available, or once the duration has
				// passed with no further rotation.
				while (true) {
					if (queue2.isExitRequested())
						break;

					// If orientation changed, recompute
					if (nextRot != app2.getRotation()) {
						// A second rotation mid animation restarts the turn from the current angle
						// toward the newest rotation, swaps the start width and height, and resets
						// the timer.
						lastRotation = app2.getRotation();

						if (nextRot % 2 == app2.getRotation() % 2) {
							DrawTarget dt1 = gameView.obtainTarget();
							if (dt1 == null)
								break;
							dt1.setColor(0, 0, 0);
							dt1.setBounds(0.0F, 0.0F, gameView.getWidth(),
									gameView.getHeight());
							gameView.releaseTarget();
						}

						nextIndex = lastRotation % 2;
						dr = (int) angle - (lastRotation - nextRot) * 90;
						targetDr = 0 - dr;
						if (targetDr < 0.0F)
							targetDr += 360.0F;
						if (targetDr > 180.0F)
							targetDr -= 360.0F;

						duration = (int) Math.abs(targetDr) * 1300 / 180;
						if (duration > 650)
							duration = 650;

						half = duration / 2;

						nextRot = lastRotation;
						update();

						startTime = System.currentTimeMillis();
						startHeight = ry;
						startWidth = rx;
					}

					// Query the two cached buffers to see if they need an
					// update.
					if (!ready[nextIndex]) {
						// The target buffer is filled at most once per animation: update runs
						// first, then drawBelow draws the children into the buffer only if it holds
						// no snapshot yet.
						update();

						ready[nextIndex] = true;
						if (sizes[nextIndex][0] <= 0) {
							ImageBuffer ib2 = buffers[nextIndex];
							DrawTarget target2 = drawTargets[nextIndex];
							int[] size2 = sizes[nextIndex];

							int[] cached = computeBounds();
							int w2 = cached[2];
							int h2 = cached[3];

							DrawTarget dt2 = gameView.acquireTarget(target2);
							if (dt2 != null) {
								if (queue2 != null)
									queue2.markDirty();
								dt2.setColor(0, 0, 0);
								dt2.setBounds(0.0F, 0.0F, ib2.getWidth(),
										ib2.getHeight());
								dt2.setCrop(0, 0, w2, h2);
								drawBelow(dt2);
								gameView.presentTarget(dt2);
								dt2.commit();
							}

							size2[0] = w2;
							size2[1] = h2;
						}
					}

					// Render the current animation frame.
					if (app2.isFinished())
						break;

					DrawTarget dt1 = gameView.obtainTarget();
					if (dt1 == null)
						break;
					try {
						// Before half the duration, the current buffer is drawn while the size and
						// angle move to their halfway values. After that, the next buffer is drawn
						// and becomes current while they move to the full view size and the final
						// angle.
						int frameTime = (int) (System.currentTimeMillis() - startTime);

						int localIndex;
						if (frameTime < half) {
							rx = Interpolator.interpolate(startWidth,
									(gameView.getWidth() - startWidth) / 2
											+ startWidth, half, frameTime,
									-EASE_CURVE);

							ry = Interpolator.interpolate(startHeight,
									(gameView.getHeight() - startHeight) / 2
											+ startHeight, half, frameTime,
									-EASE_CURVE);

							angle = Interpolator.interpolate(dr, dr
									+ targetDr / 2.0F, half, frameTime, -90.0F);

							localIndex = currentIndex;
						} else {
							rx = Interpolator.interpolate(
									(gameView.getWidth() - startWidth) / 2
											+ startWidth, gameView.getWidth(),
									half, frameTime - half, EASE_CURVE);

							ry = Interpolator.interpolate(
									(gameView.getHeight() - startHeight) / 2
											+ startHeight,
									gameView.getHeight(), half, frameTime
											- half, EASE_CURVE);

							angle = Interpolator.interpolate(dr + targetDr
									/ 2.0F, dr + targetDr, half, frameTime
									- half, 90.0F);

							localIndex = nextIndex;
							currentIndex = nextIndex;
						}

						// Fall back to the other buffer if this one is empty.
						if (sizes[localIndex][0] <= 0)
							localIndex = (localIndex + 1) % 2;

						int[] size1 = sizes[localIndex];
						ImageBuffer ib1 = buffers[localIndex];

						dt1.setColor(0, 0, 0);
						dt1.setBounds(0.0F, 0.0F, gameView.getWidth(),
								gameView.getHeight());

						Canvas c = dt1.getCanvas();
						// The scale is rx over the snapshot width and ry over its height, so at
						// the end of the second half the snapshot fills the whole view.
						Matrix m = new Matrix();

						// Position the image so we can rotate about the center!
						m.postTranslate(-size1[0] / 2, -size1[1] / 2);

						// Scale first so that the distance is appropriate to
						// the board as it rotates.
						m.postScale(((float) rx / (float) size1[0]),
								((float) ry / (float) size1[1]));

						m.postRotate(angle);

						// Move the rotated image to the screen center.
						m.postTranslate(gameView.getWidth() / 2,
								gameView.getHeight() / 2);

						Paint paint = new Paint();
						paint.setFilterBitmap(true);

						c.drawBitmap(ib1.getBitmap(), m, paint);

						// Detect that orientation has changed, and so we may
						// have to fill back every few frames quickly.
						if (nextRot != app2.getRotation()) {
							if (nextRot % 2 == app2.getRotation() % 2) {
								DrawTarget dt2 = gameView.obtainTarget();
								if (dt2 == null)
									break;
								dt2.setColor(0, 0, 0);
								dt2.setBounds(0.0F, 0.0F, gameView.getWidth(),
										gameView.getHeight());
								gameView.releaseTarget();
							}
						} else if (frameTime >= duration) {
							break;
						}
					} finally {
						// The target obtained for this frame is released even when the loop breaks
						// out or an exception is thrown.
						gameView.releaseTarget();
					}
				}
			} else
				releaseBuffers();

		} catch (Throwable t) {
			// ignored
		} finally {
			animating = false;
		}
	}

	/**
	 * Called by rotateTo before it snapshots a new buffer, and again when the rotation changes mid
	 * animation.
	 */
	public abstract void update();

	/**
	 * Calls doDetach on each child, from last to first.
	 */
	public final void drawAbove(DrawTarget dt) {
		for (int i = children.size() - 1; i >= 0; i--) {
			children.elementAt(i).doDetach(dt);
		}
	}

	public final void reset() {
		for (int i = children.size() - 1; i >= 0; i--) {
			children.elementAt(i).clearRegions();
		}
	}

	/**
	 * Draws the children from first to last; rotateTo also calls it to paint the snapshots into
	 * the rotation buffers.
	 */
	public void drawBelow(DrawTarget dt) {
		for (int i = 0; i < children.size(); i++) {
			children.elementAt(i).onFrame(dt);
		}
	}

	/**
	 * Calls must come in this order: beginFrame on every child, gather and sort the regions,
	 * dispatch, then endFrame on every child in reverse order.
	 */
	public final void dispatchEvents() {
		// build the cell list in priority order
		for (int i = 0; i < children.size(); i++) {
			children.elementAt(i).beginFrame();
		}

		int totalRegions = 0;
		for (int i = 0; i < children.size(); i++) {
			totalRegions += children.elementAt(i).getRegionCount();
		}

		if (cells.length < totalRegions) {
			cells = new GestureRegion[totalRegions];
		}

		int index = 0;
		for (int i = 0; i < children.size(); i++) {
			TouchGestureController child = children.elementAt(i);
			for (int j = 0; j < child.getRegionCount(); j++) {
				GestureRegion region = child.getRegionAt(j);
				cells[index] = region;
				index++;
			}
		}

		// sort the cells, lowest priority first
		sort(totalRegions);

		// the last layer is the top.
		for (int i = totalRegions - 1; i >= 0; i--) {
			// Walking from the end visits the highest priority first. The walk stops at the first
			// controller whose dispatchRegion returns true, so regions below it never see the
			// touch.
			GestureRegion cell = cells[i];
			TouchGestureController comp = cell.owner;
			if (comp.dispatchRegion(cell)) {
				break;
			}
		}

		for (int i = children.size() - 1; i >= 0; i--) {
			children.elementAt(i).endFrame();
		}

	}

	/**
	 * Sorts in ascending priority, swapping only on a strict difference, so regions of equal
	 * priority keep their gathered order. For example, [3,1,0] becomes [3,0,1], then [0,3,1], then
	 * [0,1,3].
	 */
	private void sort(int count) {
		// bubble sort by priority

		for (int i = 0; i < (count - 1); i++) {
			for (int j = (count - 1); j > i; j--) {
				GestureRegion n1 = cells[j - 1];
				GestureRegion n0 = cells[j];

				int delta = n1.getPriority() - n0.getPriority();
				if (delta > 0) {
					// invert
					GestureRegion temp = n0;
					cells[j] = n1;
					cells[j - 1] = temp;
				}
			}
		}
	}

	public void drawForeground(DrawTarget dt) {

		for (int i = 0; i < children.size(); i++) {
			TouchGestureController grid = children
					.elementAt(i);

			// getScalePercent is a percentage, so 150 scales each region's rectangle by 1.5 before
			// it is offset by the child's origin.
			double boardScale = grid.getScalePercent() / 100.0;

			for (int j = grid.getRegionCount() - 1; j >= 0; j--) {
				GestureRegion cell = grid.getRegionAt(j);

				dt.setColor(0, 255, 255);
				dt.setBlend(1, 32, 223);
				dt.setBounds(grid.getOriginX() + (int) (cell.x * boardScale),
						grid.getOriginY() + (int) (cell.y * boardScale),
						(int) (cell.w * boardScale),
						(int) (cell.h * boardScale));
				dt.fillRect();
				dt.setColor(255, 0, 0);
				// The outline is one pixel narrower and shorter than the fill.
				dt.strokeRect(grid.getOriginX() + (int) (cell.x * boardScale),
						grid.getOriginY() + (int) (cell.y * boardScale),
						(int) (cell.w * boardScale) - 1,
						(int) (cell.h * boardScale) - 1);
			}
		}

	}

	public final void beforeDraw() {
		rotateTo(false);
	}

	/**
	 * Like the other lifecycle methods below, this visits the children from last to first.
	 */
	public final void updateChildren() {
		for (int i = this.children.size() - 1; i >= 0; --i) {
			this.children.elementAt(i).onBegin();
		}
	}

	public final void stopChildren() {
		for (int i = this.children.size() - 1; i >= 0; --i) {
			// prepare is static, so it is called once for each child without using that child.
			this.children.elementAt(i);
			TouchGestureController.prepare();
		}
	}

	public final void resumeChildren() {
		for (int i = this.children.size() - 1; i >= 0; --i) {
			this.children.elementAt(i).onResume();
		}
	}

	public final void pauseChildren() {
		for (int i = this.children.size() - 1; i >= 0; --i) {
			this.children.elementAt(i).onEnd();
		}
	}

	/**
	 * Does nothing when the first buffer is already null, so repeated calls change nothing;
	 * rotateTo takes that null as the signal to recreate the pair.
	 */
	public final void releaseBuffers() {
		int i;
		if (buffers != null && buffers[0] != null) {
			for (i = buffers.length - 1; i >= 0; i--) {
				if (drawTargets[i] != null)
					drawTargets[i].recycle();
				drawTargets[i] = null;
				if (buffers[i] != null)
					buffers[i].dispose();
				buffers[i] = null;
			}
		}
	}
}
