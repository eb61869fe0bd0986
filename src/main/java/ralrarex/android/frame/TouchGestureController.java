/*
 * Turns Android touch input into typed gesture events for rectangular regions that are registered
 * again each frame. onTouchEvent records a pointer snapshot and, outside a frame, keeps it as the
 * frame's first (down) and latest state, while following the first two pointers to accumulate a
 * pinch distance; snapshots that arrive during a frame are deferred and replayed once it ends. A
 * frame runs beginFrame, then dispatchRegion for each region, then endFrame. beginFrame drops
 * tracked pointers whose region was not re-added and sorts the regions by priority. dispatchRegion
 * maps the touch into content space and queues events for one region, and endFrame closes stale
 * hovers, rebuilds the hover and down pointer sets and delivers each event through onGesture.
 * Regions, tracked pointers, events and deferred snapshots come from pools that are reused rather
 * than freed.
 */
package ralrarex.android.frame;

import android.os.Build;
import android.view.MotionEvent;

import ralrarex.android.ui.DrawTarget;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.GrowableList;

public abstract class TouchGestureController
{
  /**
   * One snapshot shared by every controller: onTouchEvent captures into it and processState copies
   * it out at once, so its contents are not kept from one event to the next.
   */
  private static PointerState sharedState = new PointerState();
  /**
   * Snapshot of one MotionEvent: the action, the first pointer's position with yOffset added to Y,
   * and per-pointer ids with raw x, y pairs packed as coords[2*i] and coords[2*i+1]. An action of
   * -1 marks an empty snapshot.
   */
  private static final class PointerState
  {
    public int action;
    public float touchX;
    public float touchY;
    public int pointerCount;
    public int[] pointerIds;
    public float[] pointerCoords;

    public PointerState()
    {
      action = -1;
    }

    /**
     * Copies every field; the arrays are reallocated only when their lengths differ and are
     * otherwise overwritten in place, so source must already have been captured and have non-null
     * arrays.
     */
    public final void copyFrom(PointerState source)
    {
      action = source.action;
      touchX = source.touchX;
      touchY = source.touchY;
      pointerCount = source.pointerCount;
      if ((pointerIds == null) || (pointerIds.length != source.pointerIds.length)) {
        pointerIds = new int[source.pointerIds.length];
      }
      System.arraycopy(source.pointerIds, 0, pointerIds, 0, pointerIds.length);
      if ((pointerCoords == null) || (pointerCoords.length != source.pointerCoords.length)) {
        pointerCoords = new float[source.pointerCoords.length];
      }
      System.arraycopy(source.pointerCoords, 0, pointerCoords, 0, pointerCoords.length);
    }

    /**
     * Below SDK level 7 only the first pointer is recorded, as id 0 at the offset touch position;
     * from level 7 each pointer's id and raw coordinates are read through EventWrapper, and
     * processState adds yOffset to those later.
     */
    public final void capture(TouchGestureController controller, MotionEvent event)
    {
      action = event.getAction();
      touchX = event.getX();
      touchY = (event.getY() + controller.yOffset);
      int i;
      if (Build.VERSION.SDK_INT < 7)
      {
        // Single pointer only before multi-touch support
        pointerCount = 1;
        if ((pointerIds == null) || (pointerIds.length != pointerCount))
        {
          pointerIds = new int[pointerCount];
          pointerCoords = new float[pointerCount * 2];
        }
        pointerIds[0] = 0;
        pointerCoords[0] = touchX;
        pointerCoords[1] = touchY;
      }
      else
      {
        // The wrapper is static, so it is created once and shared by all snapshots; it only holds
        // a reference to the event being captured.
        if (eventWrapper == null) {
          eventWrapper = new EventWrapper();
        }
        eventWrapper.setEvent(event);
        pointerCount = eventWrapper.getPointerCount();
        if ((pointerIds == null) || (pointerIds.length != pointerCount))
        {
          pointerIds = new int[pointerCount];
          pointerCoords = new float[(pointerCount * 2)];
        }
        i = 0;
        while (i < pointerCount)
        {
          pointerIds[i] = eventWrapper.getPointerId(i);
          pointerCoords[(i * 2 + 0)] = eventWrapper.getX(i);
          pointerCoords[(i * 2 + 1)] = eventWrapper.getY(i);
          i++;
        }
      }
    }

    public final boolean isUnset()
    {
      return action == -1;
    }

    private final class EventWrapper
    {
      private MotionEvent event;

      private EventWrapper() {}

      public final int getPointerCount()
      {
        return event.getPointerCount();
      }

      public final int getPointerId(int pointerIndex)
      {
        return event.getPointerId(pointerIndex);
      }

      public final void setEvent(MotionEvent motionEvent)
      {
        event = motionEvent;
      }

      /**
       * Any exception while reading a pointer index yields 0 instead of propagating, so a bad
       * index gives a coordinate of zero; getY works the same way.
       */
      public final float getX(int pointerIndex)
      {
        try
        {
          return event.getX(pointerIndex);
        }
        catch (Exception ignored) {}
        return 0.0F;
      }

      public final float getY(int pointerIndex)
      {
        try
        {
          return event.getY(pointerIndex);
        }
        catch (Exception ignored) {}
        return 0.0F;
      }
    }
    private static EventWrapper eventWrapper;
  }
  /**
   * pointerId packs two ints via BitUtil; regionId and regionTag hold the two halves, the same pair a
   * region key and findRegion(id, tag) use.
   */
  private final class TrackedPointer
  {
    public long pointerId;
    public int regionId;
    public int regionTag;
    public float startX;
    public float startY;
    public float currentX;
    public float currentY;
    /**
     * Region the pointer was tracked for; doAttach keeps it marked in use while this reference
     * exists.
     */
    public GestureRegion region;

    private TrackedPointer() {}
  }

  /**
   * Linear search by packed key that returns the first matching index or -1, which containsPointer
   * turns into a boolean.
   */
  private static int indexOfPointer(GrowableList<TrackedPointer> pointers, long pointerId)
  {
    for (int i = 0; i < pointers.size; i++) {
      if (((TrackedPointer)pointers.elements[i]).pointerId == pointerId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns a pooled pointer that neither tracked set holds, or a new one added to the pool, and
   * overwrites all its fields: the current position starts at the start point and regionId and
   * regionTag are split back out of the key. Because endFrame empties hoverPointers before
   * rebuilding it, the old hover objects become free for reuse there while down pointers stay
   * reserved.
   */
  private TrackedPointer obtainPointer(long pointerId, float startX, float startY, GestureRegion region)
  {
    int i = 0;
    TrackedPointer trackedPointer = null;
    // Reuse a pooled pointer that is not currently tracked
    while ((i < pointerPool.size) && (trackedPointer == null))
    {
      if ((downPointers.contains((TrackedPointer)pointerPool.elements[i])) || (hoverPointers.contains((TrackedPointer)pointerPool.elements[i]))) {
        i++;
      } else {
        trackedPointer = (TrackedPointer)pointerPool.elements[i];
      }
    }
    if (trackedPointer == null)
    {
      trackedPointer = new TrackedPointer();
      pointerPool.add(trackedPointer);
    }
    int[] regionCoords = BitUtil.splitLong(pointerId);
    trackedPointer.pointerId = pointerId;
    trackedPointer.startX = startX;
    trackedPointer.startY = startY;
    trackedPointer.regionId = regionCoords[0];
    trackedPointer.regionTag = regionCoords[1];
    trackedPointer.currentX = startX;
    trackedPointer.currentY = startY;
    trackedPointer.region = region;

    return trackedPointer;
  }

  /**
   * Hands out events from two pools by advancing a per-pool cursor: types 11 and 12 use pool 1,
   * whose events carry 2x2 start and end coordinate arrays, and every other type uses pool 0.
   * beginFrame rewinds the cursors, so an event is recycled by the next frame and must not be held
   * across frames. Example: the third pool-0 event of a frame is element 2, created only if the
   * pool holds just two.
   */
  private GestureEvent obtainEvent(int type, GestureRegion region)
  {
    // Pinch events come from a separate pool that carries coordinate arrays
    int queueIndex = 0;
    if ((type == 12) || (type == 11)) {
      queueIndex = 1;
    }
    if (eventCounts[queueIndex] >= eventQueues[queueIndex].size) {
      eventQueues[queueIndex].add(new GestureEvent());
    }
    GestureEvent evt = (GestureEvent)eventQueues[queueIndex].elements[eventCounts[queueIndex]];
    eventCounts[queueIndex] += 1;
    if ((queueIndex == 1) && (evt.startCoords == null))
    {
      evt.startCoords = new int[2][2];
      evt.endCoords = new int[2][2];
    }
    evt.reset();
    evt.type = type;
    evt.region = region;
    return evt;
  }

  /**
   * Between beginFrame and the end of endFrame's dispatch, batching is set and the snapshot is
   * only copied into the deferred list; otherwise the first snapshot since the last frame becomes
   * downState and every snapshot becomes currentState.
   */
  private synchronized void processState(PointerState state)
  {
    if (batching)
    {
      // Defer states that arrive while a frame is being dispatched
      if (pendingCount >= pendingStates.length)
      {
        // The deferred array grows one slot at a time and its slots are reused by later frames,
        // since pendingCount, not the array length, tells how many are live.
        PointerState[] newPending = new PointerState[pendingStates.length + 1];
        System.arraycopy(pendingStates, 0, newPending, 0, pendingStates.length);
        newPending[(newPending.length - 1)] = new PointerState();
        pendingStates = newPending;
      }
      pendingStates[(pendingCount++)].copyFrom(state);
    }
    else
    {
      // downState stays as the frame's first snapshot because endFrame resets its action to -1
      // only after dispatching; dispatchRegion reads downState.action == 0 to tell that a press
      // began within this frame.
      if (downState.isUnset()) {
        downState.copyFrom(state);
      }
      currentState.copyFrom(state);
      // Pinch tracking follows only pointer ids 0 and 1; each pointerCoords slot holds x, y with
      // yOffset added, and the pointer id.
      if (useMultiTouch) {
        switch (state.action)
        {
          // ACTION_CANCEL (3) and ACTION_OUTSIDE (4) empty both slots and drop the accumulated
          // distance.
          case 3:
          case 4:
            pointerCoords[0][2] = (pointerCoords[1][2] = -1);
            pinchDistance = 0;
            break;
          default:
            int dx = 0;
            int dy = 0;
            // The distance between the two slots before this snapshot is measured first, so the
            // change can be taken once the slots are refilled.
            int oldDistance = -1;
            if ((pointerCoords[0][2] != -1) && (pointerCoords[1][2] != -1))
            {
              dx = pointerCoords[1][0] - pointerCoords[0][0];
              dy = pointerCoords[1][1] - pointerCoords[0][1];
              oldDistance = (int)Math.sqrt(dx * dx + dy * dy);
            }
            pointerCoords[0][2] = (pointerCoords[1][2] = -1);
            for (int i = 0; i < state.pointerCount; i++)
            {
              int pointerId = state.pointerIds[i];
              if (pointerId < 2) {
                // A pointer that is lifting is left out: id 0 when the action has both bits of 6
                // set, as ACTION_POINTER_UP does, and id 1 when the action also carries pointer
                // index 1 in bits 8 and up (0x106). Its slot stays empty, so the pair is broken on
                // that snapshot.
                if ((pointerId != 0) || ((state.action & 6) != 6)) {
                  if ((pointerId != 1) || ((state.action & 0x106) != 262))
                  {
                    pointerCoords[i][0] = (int)state.pointerCoords[(i * 2 + 0)];
                    pointerCoords[i][1] = ((int)state.pointerCoords[(i * 2 + 1)] + yOffset);
                    pointerCoords[i][2] = pointerId;
                  }
                }
              }
            }
            int newDistance = -1;
            if ((pointerCoords[0][2] != -1) && (pointerCoords[1][2] != -1))
            {
              dx = pointerCoords[1][0] - pointerCoords[0][0];
              dy = pointerCoords[1][1] - pointerCoords[0][1];
              newDistance = (int)Math.sqrt(dx * dx + dy * dy);
            }
            // A pair that forms on this snapshot records its start points and sets pinching, which
            // dispatchRegion reads to emit a pinch-start event and endFrame clears.
            if ((oldDistance == -1) && (newDistance != -1))
            {
              pinchStart[0][0] = pointerCoords[0][0];
              pinchStart[0][1] = pointerCoords[0][1];
              pinchStart[1][0] = pointerCoords[1][0];
              pinchStart[1][1] = pointerCoords[1][1];
              pinching = true;
            }
            // While the pair persists the change is added on, e.g. an old distance of 100, a new
            // one of 130 and an accumulated 5 give 35; a broken pair zeroes it, and dispatchRegion
            // zeroes it again once it emits a pinch event.
            if ((oldDistance != -1) && (newDistance != -1)) {
              pinchDistance = (newDistance - oldDistance + pinchDistance);
            } else {
              pinchDistance = 0;
            }
            break;
        }
      }
    }
  }

  /**
   * Half-open box: left and top edges are inside, right and bottom are not, so with boxX 10 and
   * boxWidth 20 the x values 10 to 29 match.
   */
  private static boolean containsPoint(int pointX, int pointY, int boxX, int boxY, int boxWidth, int boxHeight)
  {
    return (boxX <= pointX) && (pointX < boxX + boxWidth) && (boxY <= pointY) && (pointY < boxY + boxHeight);
  }

  private static boolean containsPointer(GrowableList<TrackedPointer> pointers, long pointerId)
  {
    return indexOfPointer(pointers, pointerId) != -1;
  }

  /**
   * Pool of every region object ever created; addRegion reuses entries whose inUse is false.
   */
  private GrowableList<GestureRegion> touchRegions = new GrowableList();
  /**
   * Regions added for the current frame, sorted by priority in beginFrame; clearRegions empties it
   * without freeing the entries.
   */
  private GrowableList<GestureRegion> activeRegions = new GrowableList();

  /**
   * First snapshot of the frame, used to decide whether a press started inside a region.
   */
  private PointerState downState = new PointerState();
  /**
   * Latest snapshot of the frame; every delivered event's content position comes from it.
   */
  private PointerState currentState = new PointerState();

  /**
   * Pointers held down on a region, each keyed by the region key.
   */
  private GrowableList<TrackedPointer> downPointers = new GrowableList();
  /**
   * Regions whose pending events in the previous frame included an active one; rebuilt by every
   * endFrame that has a snapshot.
   */
  private GrowableList<TrackedPointer> hoverPointers = new GrowableList();
  /**
   * Owns every TrackedPointer; the two sets above only reference entries of this pool.
   */
  private GrowableList<TrackedPointer> pointerPool = new GrowableList();
  /**
   * Events queued by dispatchRegion for the current frame; created lazily and emptied by
   * beginFrame.
   */
  private GrowableList<GestureEvent> pendingEvents;
  /**
   * Delivery queue: type 10 events from beginFrame first, then the frame's pending events and any
   * type 13 events endFrame inserts.
   */
  private GrowableList<GestureEvent> eventQueue = new GrowableList();
  /**
   * Content origin in screen pixels, subtracted before dividing by the scale.
   */
  private int originX;
  private int originY;
  private int anchorX;
  private int anchorY;
  /**
   * Set by doAttach and cleared by doDetach; addRegion registers nothing while it is false.
   */
  public boolean active;
  /**
   * True after a frame whose latest action was ACTION_DOWN or ACTION_MOVE.
   */
  private boolean settled;
  private boolean useMultiTouch = Build.VERSION.SDK_INT >= 7;
  /**
   * Two pinch slots of {x, y, pointer id}; an id of -1 marks an empty slot.
   */
  private int[][] pointerCoords = { { 0, 0, -1 }, { 0, 0, -1 } };

  /**
   * Screen positions of the two pointers at the moment the current pair formed.
   */
  private int[][] pinchStart = new int[2][2];

  private boolean pinching = false;

  /**
   * Accumulated change in the pair's distance, in screen pixels, until a region consumes it.
   */
  private int pinchDistance;

  /**
   * Touch position in content space, set by beginFrame when a snapshot exists; contentY works the
   * same way.
   */
  public int contentX;

  public int contentY;

  /**
   * Percent zoom; 100 is one to one, and 200 halves every distance converted into content space.
   */
  protected int scalePercent = 100;
  /**
   * Added to every touch Y as it is captured or placed into a pinch slot.
   */
  private int yOffset = -18;

  public static void prepare()
  {
  }

  /**
   * regionIndex must be below getRegionCount; nothing else guards it.
   */
  public final GestureRegion getRegionAt(int regionIndex)
  {
    return (GestureRegion)activeRegions.elements[regionIndex];
  }

  /**
   * Returns the first active region whose id and flags both match, or null; once beginFrame has
   * sorted, the first among duplicates has the lowest priority.
   */
  public final GestureRegion findRegion(int id, int tag)
  {
    GestureRegion region = null;
    for (int i = 0; i < activeRegions.size; i++)
    {
      GestureRegion current = (GestureRegion)activeRegions.elements[i];
      if ((current.id == id) && (current.flags == tag))
      {
        region = current;
        break;
      }
    }
    return region;
  }

  public final GestureRegion findRegionById(int id)
  {
    GestureRegion region = null;
    for (int i = 0; i < activeRegions.size; i++)
    {
      GestureRegion current = (GestureRegion)activeRegions.elements[i];
      if (current.id == id)
      {
        region = current;
        break;
      }
    }
    return region;
  }

  /**
   * Returns null and registers nothing unless doAttach has set active and doDetach has
   * not yet cleared it.
   */
  public final GestureRegion addRegion(int id, int x, int y, int width, int height, int tag, RegionConfig config)
  {
    GestureRegion region = null;
    if (active)
    {
      for (int i = 0; i < touchRegions.size; i++)
      {
        GestureRegion current = (GestureRegion)touchRegions.elements[i];
        // The first pooled region that doAttach did not mark in use is reset and reused; otherwise
        // a new one joins the pool.
        if (!current.inUse)
        {
          region = (GestureRegion)touchRegions.elements[i];
          region.reset();
          break;
        }
      }
      if (region == null)
      {
        region = new GestureRegion();
        touchRegions.add(region);
      }
      region.owner = this;
      region.id = id;
      region.x = x;
      region.y = y;
      region.w = width;
      region.h = height;
      region.flags = tag;
      region.config = config;
      region.inUse = true;
      // There is no duplicate check, so adding the same id and tag twice gives two active entries.
      activeRegions.add(region);
    }
    return region;
  }

  public final boolean hasActivePoint(int id, int tag)
  {
    // The key is packed the same way as a region key, so this is true while region (id, tag) is
    // held down.
    long pointerId = BitUtil.joinInts(id, tag);
    return containsPointer(downPointers, pointerId);
  }

  public final boolean hasActivePointer(int regionId)
  {
    boolean active = false;
    // Matches on the id half only, so a pointer with any tag counts.
    for (int i = 0; i < downPointers.size; i++) {
      if (((TrackedPointer)downPointers.elements[i]).regionId == regionId)
      {
        active = true;
        break;
      }
    }
    return active;
  }

  public final boolean hasHoveredPoint(int id, int tag)
  {
    long pointerId = BitUtil.joinInts(id, tag);
    return containsPointer(hoverPointers, pointerId);
  }

  /**
   * Searches only events still waiting in eventQueue; during dispatch the event being delivered
   * has already been removed, so a handler sees only later events. An eventType of -1 matches any
   * type.
   */
  protected final GestureEvent findEvent(long regionKey, int eventType)
  {
    GestureEvent event = null;
    for (int i = 0; i < eventQueue.size; i++)
    {
      GestureEvent current = (GestureEvent)eventQueue.elements[i];
      if ((current.region.key() == regionKey) && ((eventType == -1) || (current.type == eventType)))
      {
        event = current;
        break;
      }
    }
    return event;
  }

  protected final GestureEvent findEventForRegion(int regionId, int eventType)
  {
    GestureEvent event = null;
    for (int i = 0; i < eventQueue.size; i++)
    {
      GestureEvent current = (GestureEvent)eventQueue.elements[i];
      if ((current.region.id == regionId) && ((eventType == -1) || (current.type == eventType)))
      {
        event = current;
        break;
      }
    }
    return event;
  }

  public final void clearRegions()
  {
    // Only empties the active list; the region objects stay pooled in touchRegions and keep their
    // inUse flag until the next doAttach.
    activeRegions.size = 0;
  }

  public final void setScalePercent(int scalePercent)
  {
    this.scalePercent = scalePercent;
  }

  public final boolean isSettled()
  {
    return settled;
  }

  public final synchronized void onStart()
  {
  }

  public final synchronized void onTouchEvent(MotionEvent event)
  {
    // The snapshot is captured with yOffset applied and consumed at once.
    sharedState.capture(this, event);
    processState(sharedState);
  }

  protected abstract void onGesture(GestureEvent event);

  public void onBegin()
  {
  }

  public abstract void onCancel();

  /**
   * Clears inUse on every pooled region, then sets it again, with its config, for each active
   * region and each region a tracked pointer still refers to, so addRegion recycles only regions
   * nothing points at; finally it enables addRegion.
   */
  public void doAttach(DrawTarget target)
  {
    int i;
    for (i = 0; i < touchRegions.size; i++) {
      ((GestureRegion)touchRegions.elements[i]).inUse = false;
    }
    for (i = 0; i < activeRegions.size; i++)
    {
      GestureRegion current = (GestureRegion)activeRegions.elements[i];
      current.inUse = true;
      if (current.config != null) {
        current.config.inUse = true;
      }
    }
    // Keep regions still referenced by tracked pointers in use
    for (i = 0; i < downPointers.size; i++)
    {
      GestureRegion pointerRegion = ((TrackedPointer)downPointers.elements[i]).region;
      if (pointerRegion != null)
      {
        pointerRegion.inUse = true;
        if (pointerRegion.config != null) {
          pointerRegion.config.inUse = true;
        }
      }
    }
    for (i = 0; i < hoverPointers.size; i++)
    {
      GestureRegion pointerRegion = ((TrackedPointer)hoverPointers.elements[i]).region;
      if (pointerRegion != null)
      {
        pointerRegion.inUse = true;
        if (pointerRegion.config != null) {
          pointerRegion.config.inUse = true;
        }
      }
    }
    active = true;
  }

  public void doDetach(DrawTarget target)
  {
    active = false;
  }

  public abstract boolean needsReset();

  public abstract void onFrame(DrawTarget target);

  public void onResume()
  {
  }

  public void onEnd()
  {
  }

  public final void setOrigin(int x, int y)
  {
    originX = x;
    originY = y;
  }

  public final void setAnchor(int x, int y)
  {
    anchorX = x;
    anchorY = y;
  }

  public final void setAnchorY(int y)
  {
    anchorY = y;
  }

  public final int getRegionCount()
  {
    return activeRegions.size;
  }

  public final int getScalePercent()
  {
    return scalePercent;
  }

  public final int getOriginX()
  {
    return originX;
  }

  public final int getOriginY()
  {
    return originY;
  }

  public final int getAnchorX()
  {
    return anchorX;
  }

  public final int getAnchorY()
  {
    return anchorY;
  }

  /**
   * Needs beginFrame first, which creates pendingEvents. Converts the latest and first snapshots
   * into content space and, if the latest point lies in the region, queues events by action and
   * pinch state. Returns false with no snapshot or outside the region, and true only inside a
   * region lacking flag 1. Example: touchX 250, originX 50, scalePercent 200 gives currentX (250 -
   * 50) / 2.0 = 100.
   */
  protected final boolean dispatchRegion(GestureRegion region)
  {
    boolean containsPoint = false;
    if (!currentState.isUnset())
    {
      double scale = scalePercent / 100.0F;
      int currentX = (int)((currentState.touchX - originX) / scale);
      int currentY = (int)((currentState.touchY - originY) / scale);
      int downX = (int)((downState.touchX - originX) / scale);
      int downY = (int)((downState.touchY - originY) / scale);

      int action = currentState.action;
      RegionConfig regionConfig = region.config;
      containsPoint = containsPoint(currentX, currentY, region.x, region.y, region.w, region.h);
      if (containsPoint)
      {
        // Compared with downState, the frame's first snapshot, not a press from an earlier frame.
        boolean startedInRegion = containsPoint(downX, downY, region.x, region.y, region.w, region.h);

        // alreadyHovered means the region had an active event last frame, since endFrame rebuilds
        // hoverPointers from those.
        boolean alreadyHovered = containsPointer(hoverPointers, region.key());
        int downIndex = indexOfPointer(downPointers, region.key());
        int hoverIndex = indexOfPointer(hoverPointers, region.key());
        // Remembers where this region's events start so pinch events can be inserted after the
        // region's leading active events.
        int poolStartIndex = pendingEvents.size;
        switch (action)
        {
        // ACTION_DOWN: a region not yet hovered gets type 2, then type 0 and a down pointer if it
        // is not already held; a hovered region gets nothing.
        case 0:
          if (!alreadyHovered)
          {
            pendingEvents.add(obtainEvent(2, region));
            if (downIndex == -1)
            {
              pendingEvents.add(obtainEvent(0, region));
              downPointers.add(obtainPointer(region.key(), currentX, currentY, region));
            }
          }
          break;
        case 2:
          if (alreadyHovered)
          {
            if (downIndex != -1)
            {
              TrackedPointer downPointer = (TrackedPointer)downPointers.elements[downIndex];
              int moveStepsX = 0;
              int moveStepsY = 0;

              // Step mode: movement since the last emitted step is divided by the step size and
              // truncated toward zero. Example: dx 10, pointer at 100 and touch at 127 give 2
              // steps.
              if ((regionConfig != null) && ((regionConfig.dx > 0) || (regionConfig.dy > 0)))
              {
                float deltaX = currentX - downPointer.currentX;
                float deltaY = currentY - downPointer.currentY;
                if (regionConfig.dx > 0) moveStepsX = (int)(deltaX / regionConfig.dx);
                if (regionConfig.dy > 0) moveStepsY = (int)(deltaY / regionConfig.dy);
              }
              if ((moveStepsX != 0) || (moveStepsY != 0))
              {
                GestureEvent moveEvent = obtainEvent(8, region);
                moveEvent.offsetX = moveStepsX;
                moveEvent.offsetY = moveStepsY;
                pendingEvents.add(moveEvent);
                // Advancing by whole steps rather than to the touch keeps the remainder, so in the
                // example the pointer moves to 120 and the 7 leftover pixels count toward the next
                // step.
                downPointer.currentX += moveStepsX * regionConfig.dx;
                downPointer.currentY += moveStepsY * regionConfig.dy;
              }
              else if ((regionConfig != null) && (regionConfig.layout != null))
              {
                // Map the touch to a cell of the configured grid layout
                GestureEvent layoutEvent = obtainEvent(9, region);
                // Layout entries: [0] and [1] grid origin, [2] and [3] grid size, [4] and [5]
                // column and row counts; cell size uses integer division. Example: {0, 0, 300,
                // 200, 3, 2} with touch (250, 150) gives cell (2, 1).
                if (regionConfig.layout[4] > 1) {
                  layoutEvent.offsetX = ((currentX - regionConfig.layout[0]) / (regionConfig.layout[2] / regionConfig.layout[4]));
                }
                if (regionConfig.layout[5] > 1) {
                  layoutEvent.offsetY = ((currentY - regionConfig.layout[1]) / (regionConfig.layout[3] / regionConfig.layout[5]));
                }
                // Optional [6] and [7] collapse a run of cells: indices strictly between start and
                // start + length become start, and later ones shift down by length - 1. Example:
                // start 1, length 3 maps 2 and 3 to 1 and 4 to 2.
                if (regionConfig.layout.length > 7)
                {
                  int stretchStart = regionConfig.layout[6];
                  int stretchLength = regionConfig.layout[7];
                  if ((stretchStart < layoutEvent.offsetX) && (layoutEvent.offsetX < stretchStart + stretchLength)) {
                    layoutEvent.offsetX = stretchStart;
                  } else if (stretchStart + stretchLength <= layoutEvent.offsetX) {
                    layoutEvent.offsetX -= stretchLength - 1;
                  }
                  if ((stretchStart < layoutEvent.offsetY) && (layoutEvent.offsetY < stretchStart + stretchLength)) {
                    layoutEvent.offsetY = stretchStart;
                  } else if (stretchStart + stretchLength <= layoutEvent.offsetY) {
                    layoutEvent.offsetY -= stretchLength - 1;
                  }
                }
                // Clamped into 0 to count - 1, so touches beyond the grid pick an edge cell.
                if (layoutEvent.offsetX >= regionConfig.layout[4]) layoutEvent.offsetX = (regionConfig.layout[4] - 1);
                if (layoutEvent.offsetX < 0) layoutEvent.offsetX = 0;
                if (layoutEvent.offsetY >= regionConfig.layout[5]) layoutEvent.offsetY = (regionConfig.layout[5] - 1);
                if (layoutEvent.offsetY < 0) layoutEvent.offsetY = 0;
                pendingEvents.add(layoutEvent);
              }
              else
              {
                // Without steps or a layout, the drag offset is measured from where the pointer
                // was first tracked.
                GestureEvent dragEvent = obtainEvent(7, region);
                dragEvent.offsetX = (int)(currentX - downPointer.startX);
                dragEvent.offsetY = (int)(currentY - downPointer.startY);
                pendingEvents.add(dragEvent);
              }
            }
            else
            {
              // Hovered but not held gives type 4.
              pendingEvents.add(obtainEvent(4, region));
            }
          }
          else
          {
            // Entering a region not hovered last frame queues type 2; if the frame began with a
            // press inside it, type 0 and a drag from the press point follow and the down pointer
            // is replaced at the current point.
            pendingEvents.add(obtainEvent(2, region));
            if ((startedInRegion) && (downState.action == 0))
            {
              pendingEvents.add(obtainEvent(0, region));

              GestureEvent dragEvent = obtainEvent(7, region);
              dragEvent.offsetX = (currentX - downX);
              dragEvent.offsetY = (currentY - downY);
              pendingEvents.add(dragEvent);
              if (downIndex != -1) downPointers.removeAt(downIndex);
              downPointers.add(obtainPointer(region.key(), currentX, currentY, region));
            }
          }
          break;
        case 3:
        case 1:
          if (alreadyHovered)
          {
            // A hovered region gets type 5 only if it is also held, then type 1.
            if (downIndex != -1) {
              pendingEvents.add(obtainEvent(5, region));
            }
            pendingEvents.add(obtainEvent(1, region));
          }
          else if ((startedInRegion) && (downState.action == 0))
          {
            // A press and release both inside the region within one frame queue the whole sequence
            // at once.
            pendingEvents.add(obtainEvent(0, region));
            pendingEvents.add(obtainEvent(5, region));
            pendingEvents.add(obtainEvent(1, region));
            pendingEvents.add(obtainEvent(3, region));
            pendingEvents.add(obtainEvent(6, region));
          }
          else
          {
            // A release inside without a press inside this frame gives an enter, then types 1 and
            // 3.
            pendingEvents.add(obtainEvent(2, region));
            pendingEvents.add(obtainEvent(1, region));
            pendingEvents.add(obtainEvent(3, region));
          }
        }
        if (useMultiTouch)
        {
          // The accumulated distance is converted into content units; zero means no pinch change
          // to report.
          double pinchActualDistance = pinchDistance / scale;
          if (pinchActualDistance != 0.0D) {
            // Both pinch start points must lie inside the region
            if ((containsPoint((int)((pinchStart[0][0] - originX) / scale), (int)((pinchStart[0][1] - originY) / scale), region.x, region.y, region.w, region.h)) && (containsPoint((int)((pinchStart[1][0] - originX) / scale), (int)((pinchStart[1][1] - originY) / scale), region.x, region.y, region.w, region.h)))
            {
              // Pinch events go after any leading active events this region already queued.
              while ((poolStartIndex < pendingEvents.size) && (((GestureEvent)pendingEvents.elements[poolStartIndex]).isActive())) {
                poolStartIndex++;
              }
              // pinching is set when the pair forms and cleared by endFrame, so the pinch-start
              // event goes out only in the frame the pair formed.
              if (pinching)
              {
                GestureEvent pinchStartEvent = obtainEvent(11, region);
                pinchStartEvent.pinchDelta = 0;
                System.arraycopy(pinchStart[0], 0, pinchStartEvent.startCoords[0], 0, 2);
                System.arraycopy(pinchStart[1], 0, pinchStartEvent.startCoords[1], 0, 2);
                System.arraycopy(pointerCoords[0], 0, pinchStartEvent.startCoords[0], 0, 2);
                System.arraycopy(pointerCoords[1], 0, pinchStartEvent.startCoords[1], 0, 2);
                pendingEvents.insert(pinchStartEvent, poolStartIndex);
                poolStartIndex++;
              }
              GestureEvent pinchEvent = obtainEvent(12, region);
              pinchEvent.pinchDelta = ((int)pinchActualDistance);
              System.arraycopy(pinchStart[0], 0, pinchEvent.startCoords[0], 0, 2);
              System.arraycopy(pinchStart[1], 0, pinchEvent.startCoords[1], 0, 2);
              System.arraycopy(pointerCoords[0], 0, pinchEvent.endCoords[0], 0, 2);
              System.arraycopy(pointerCoords[1], 0, pinchEvent.endCoords[1], 0, 2);
              pendingEvents.insert(pinchEvent, poolStartIndex);
              // Zeroing here means regions dispatched later in the same frame see no pinch, so
              // only the first qualifying region receives it.
              pinchDistance = 0;
            }
          }
        }
        // Flag 1 makes the method report false even though the point is inside.
        containsPoint = !region.hasFlag(1);
      }
    }
    return containsPoint;
  }

  protected final void beginFrame()
  {
    // From here until endFrame has finished dispatching, touch snapshots are deferred instead of
    // applied.
    batching = true;

    double scale = scalePercent / 100.0F;
    // Emptying the delivery queue and rewinding both pool cursors recycles every event from the
    // previous frame.
    eventQueue.size = 0;
    for (int i = 0; i < eventCounts.length; i++) eventCounts[i] = 0;
    for (int pointerSetIndex = 0; pointerSetIndex < 2; pointerSetIndex++)
    {
      GrowableList<TrackedPointer> pointerSet;
      if (pointerSetIndex == 0)
        pointerSet = downPointers;
      else {
        pointerSet = hoverPointers;
      }
      // Walking backwards lets removeAt drop an entry without skipping the next one.
      for (int i = pointerSet.size - 1; i >= 0; i--)
      {
        // A pointer whose region is no longer active is removed.
        boolean orphaned = true;
        for (int j = 0; j < activeRegions.size; j++) {
          if (((GestureRegion)activeRegions.elements[j]).key() == ((TrackedPointer)pointerSet.elements[i]).pointerId) {
            orphaned = false;
            break;
          }
        }
        if (orphaned)
        {
          // Each dropped pointer's type 10 event goes straight into eventQueue, ahead of the
          // frame's other events, and endFrame does not overwrite its position.
          eventQueue.add(obtainEvent(10, ((TrackedPointer)pointerSet.elements[i]).region));
          pointerSet.removeAt(i);
        }
      }
    }
    // Sort active regions by order
    for (int i = 0; i < activeRegions.size - 1; i++) {
      // Bubble sort, ascending by getPriority; equal priorities keep their add order because only
      // a strictly greater one is swapped.
      for (int j = activeRegions.size - 1; j > i; j--)
      {
        GestureRegion current = (GestureRegion)activeRegions.elements[(j - 1)];
        GestureRegion next = (GestureRegion)activeRegions.elements[j];
        if (current.getPriority() > next.getPriority())
        {
          activeRegions.elements[j] = current;
          activeRegions.elements[(j - 1)] = next;
        }
      }
    }
    if (!currentState.isUnset())
    {
      contentX = (int)((currentState.touchX - originX) / scale);
      contentY = (int)((currentState.touchY - originY) / scale);
    }
    if (pendingEvents == null) {
      pendingEvents = new GrowableList();
    }
    pendingEvents.size = 0;
  }

  /**
   * Ends a frame: closes hovers that got no active event, rebuilds hover and down sets, and
   * dispatches every queued event before replaying deferred states.
   */
  protected void endFrame()
  {
    double scale = scalePercent / 100.0F;
    // Events already queued are the type 10 ones from beginFrame; this index marks where the
    // frame's own events begin.
    int eventQueueSize = eventQueue.size;
    if (!currentState.isUnset())
    {
      int currentX = (int)((currentState.touchX - originX) / scale);
      int currentY = (int)((currentState.touchY - originY) / scale);
      for (int i = hoverPointers.size - 1; i >= 0; i--)
      {
        TrackedPointer pointer = (TrackedPointer)hoverPointers.elements[i];

        // With no event for the region this frame, the closing events go at the end.
        int eventInsertionIndex = pendingEvents.size;
        for (int j = 0; j < pendingEvents.size; j++)
        {
          GestureEvent pendingEvent = (GestureEvent)pendingEvents.elements[j];
          if (pendingEvent.region.key() == pointer.pointerId) {
            // The last matching event decides: an active event suppresses the closing events,
            // otherwise they go right after it.
            eventInsertionIndex = pendingEvent.isActive() ? -1 : j + 1;
          }
        }
        if (eventInsertionIndex != -1)
        {
          // A region not re-added this frame gets no closing events here.
          GestureRegion pointerRegion = findRegion(pointer.regionId, pointer.regionTag);
          if (pointerRegion != null)
          {
            // Type 3 closes the hover and is followed by type 6 when the region is also held.
            pendingEvents.insert(obtainEvent(3, pointerRegion), eventInsertionIndex);
            if (containsPointer(downPointers, pointerRegion.key())) {
              pendingEvents.insert(obtainEvent(6, pointerRegion), eventInsertionIndex + 1);
            }
          }
        }
      }
      // Emptied before rebuilding so obtainPointer can reuse these objects.
      hoverPointers.size = 0;
      // Each active region with an active pending event becomes hovered at the current point.
      for (int i = 0; i < activeRegions.size; i++)
      {
        GestureRegion region = (GestureRegion)activeRegions.elements[i];
        boolean regionHasOpenEvent = false;
        for (int j = pendingEvents.size - 1; j >= 0; j--)
        {
          GestureEvent pendingEvent = (GestureEvent)pendingEvents.elements[j];
          if ((pendingEvent.region == region) && (pendingEvent.isActive()))
          {
            regionHasOpenEvent = true;
            break;
          }
        }
        if (regionHasOpenEvent) {
          hoverPointers.add(obtainPointer(region.key(), currentX, currentY, region));
        }
      }
      // A down pointer survives only while its region stays hovered.
      for (int i = downPointers.size - 1; i >= 0; i--)
      {
        TrackedPointer pointer = (TrackedPointer)downPointers.elements[i];
        boolean hasMatchingHover = false;
        for (int j = 0; j < hoverPointers.size; j++)
        {
          TrackedPointer hoverPointer = (TrackedPointer)hoverPointers.elements[j];
          if (pointer.pointerId == hoverPointer.pointerId)
          {
            hasMatchingHover = true;
            break;
          }
        }
        if (!hasMatchingHover) {
          downPointers.removeAt(i);
        }
      }
      pinching = false;
      for (int i = 0; i < pendingEvents.size; i++) {
        eventQueue.add((GestureEvent)pendingEvents.elements[i]);
      }
      // Any other action, such as ACTION_UP or ACTION_CANCEL, ends the gesture and drops all
      // tracking.
      settled = ((currentState.action == 0) || (currentState.action == 2));

      if (!settled)
      {
        hoverPointers.size = 0;
        downPointers.size = 0;
      }
    }
    // Runs even when no snapshot arrived, so a region that stays hovered gets a type 13 every
    // frame. It goes right after the first active event of this frame or at the end; several
    // hovered regions insert at the same spot, so their type 13 events come out in reverse order.
    for (int i = 0; i < hoverPointers.size; i++)
    {
      TrackedPointer pointer = (TrackedPointer)hoverPointers.elements[i];
      int orderIndex = -1;
      for (int j = eventQueueSize; j < eventQueue.size; j++) {
        if (((GestureEvent)eventQueue.elements[j]).isActive())
        {
          orderIndex = j + 1;
          break;
        }
      }
      if (orderIndex == -1) {
        orderIndex = eventQueue.size;
      }
      eventQueue.insert(obtainEvent(13, pointer.region), orderIndex);
    }
    if (!currentState.isUnset())
    {
      int currentX = (int)((currentState.touchX - originX) / scale);
      int currentY = (int)((currentState.touchY - originY) / scale);
      // Every event but type 10 carries the latest content position, overwriting any position set
      // earlier.
      for (int i = 0; i < eventQueue.size; i++) {
        GestureEvent queuedEvent = (GestureEvent)eventQueue.elements[i];
        if (queuedEvent.type != 10)
        {
          queuedEvent.x = currentX;
          queuedEvent.y = currentY;
        }
      }
    }
    // Events are delivered in queue order, each removed from the front before onGesture runs.
    while (eventQueue.size > 0)
    {
      GestureEvent event = (GestureEvent)eventQueue.elements[0];
      eventQueue.removeAt(0);
      onGesture(event);
    }
    // Marking both snapshots empty makes the next applied snapshot the new downState.
    downState.action = -1;
    currentState.action = -1;

    batching = false;
    // Replay states deferred during dispatch
    for (int i = 0; i < pendingCount; i++) {
      // With batching off, deferred snapshots apply directly in arrival order, and the first
      // becomes the next frame's downState.
      processState(pendingStates[i]);
    }
    pendingCount = 0;
  }

  /**
   * Deferred snapshots; only the first pendingCount entries are live.
   */
  private PointerState[] pendingStates = new PointerState[0];
  private int pendingCount = 0;
  /**
   * True from beginFrame until endFrame has delivered its events.
   */
  private boolean batching = false;
  /**
   * Pool 0 for ordinary events and pool 1 for pinch events; eventCounts holds how many of each
   * have been handed out this frame.
   */
  private GrowableList<GestureEvent>[] eventQueues = new GrowableList[] { new GrowableList(), new GrowableList() };
  private int[] eventCounts = new int[2];
}
