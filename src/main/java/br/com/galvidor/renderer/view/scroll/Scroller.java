/*
 * Hosts one content view and pans and zooms it by scrolling this layout. Touches its children
 * leave unconsumed feed a movement tracker. Drags scroll along axes picked by the Mode, and a
 * release either flings the content or settles it against the viewport edges. Pinches or zoom
 * calls rescale it. Animations run as Runnables on one static executor thread and post each step
 * as a Message to AnimationHandler, which applies the scroll or resize on the handler's thread.
 * The field child, set by addView, must exist before touch, bounds or pinch code runs.
 */
package br.com.galvidor.renderer.view.scroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import br.com.galvidor.commons.awt.DirectionTracker;
import br.com.galvidor.commons.awt.MotionEventInfo;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.awt.MovementTracker.CardinalDirection;
import br.com.galvidor.commons.awt.MovementTracker.Direction;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.util.Cleanable;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.view.ResizableAbsoluteLayout;
import br.com.galvidor.renderer.view.util.ActionMessageHandler;
import br.com.galvidor.renderer.view.util.LongTouchable;
import br.com.galvidor.renderer.view.util.RenderableComponent;
import br.com.galvidor.renderer.view.util.ZoomableComponent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Scroller extends ResizableAbsoluteLayout implements ZoomableComponent, LongTouchable, Cleanable, ActionMessageHandler{
   
  /**
   * Shared by every Scroller; with a single thread, fling, settle and scale runnables queue up and
   * run one after another, never at once.
   */
  private static Executor animExecutor = Executors.newSingleThreadExecutor();
  /**
   * Set once this layout has taken over the current gesture; reset only by the next ACTION_DOWN.
   */
  private	boolean  	assumeEvents;
  /**
   * Gates onTouchEvent; cleared mid-gesture when the content cannot scroll further in the drag
   * direction, after which events are reported unconsumed.
   */
  private boolean	  handleEvents;
  /**
   * Zoom factor with 1 as unscaled; pinches and SCALE steps change it incrementally, and
   * SCALE_ENDS sets it exactly.
   */
  private float currentScale = 1;
  private volatile boolean blockUserInput = false;
  /**
   * A no-argument Handler binds to the looper of the thread constructing the Scroller, so steps
   * posted from the executor are applied on that thread.
   */
  private final Handler   animHandler = new AnimationHandler(this);
	
  /**
   * Picked by mode.moveDirection once the tracker settles on a direction; used by drags and
   * TRANSLATE messages.
   */
  private  MDirection currentDirection;
  private  boolean	  zoomEnabled;
	
  private MovementTracker moveTracker;
  private DirectionTracker dirTracker;
  private View child;
  private final Mode mode;

	
  public Scroller(Context context, Mode mode) {
    super(context);
    this.mode = mode;
    setBackgroundColor(Color.TRANSPARENT);
    // Non-DRAG modes switch to a dark background two seconds after construction, posted on the
    // constructing thread.
    if(mode != Mode.DRAG){
      new Handler().postDelayed(new Runnable() {
        public void run() {
          setBackgroundColor(Color.rgb(20, 20, 20));
        }
      }, 2000);
    }
    moveTracker = new MovementTracker();
    dirTracker = new DirectionTracker();
  }
	
  public Scroller(Context context) {
    this(context, Mode.NAVIGATE);
	}
	
	

  /**
   * Children get the event first through super; only an unconsumed event is handled here, on a
   * copy that is recycled before returning.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    boolean consumed =  super.dispatchTouchEvent(ev);
    if(!consumed){
      MotionEvent touch = MotionEvent.obtain(ev);
      // On down, handleEvents is cleared first, so the onTouchEvent call below returns false at
      // once. The take-over block further down then runs on the same down with handleEvents true,
      // so the down is tracked exactly once, and consumed is forced true.
      if(ev.getAction() == MotionEvent.ACTION_DOWN){
        moveTracker.reset();
        this.assumeEvents = false;
        this.handleEvents = false;
        this.onTouchEvent(touch);
        consumed = true;
      } else if(ev.getAction() == MotionEvent.ACTION_UP){
        // An up released before the tap timeout is dropped without tracking and returned as
        // unconsumed.
        long eventTime = ev.getEventTime() - ev.getDownTime();
        if(eventTime < ViewConfiguration.getTapTimeout()){
          LogU.d("Scroller", "Ignorando TouchUp: "+ eventTime);
          touch.recycle();
          return consumed;
        } else {
          LogU.d("Scroller", "TouchEvent: "+ eventTime);
        }
      }
      // Runs once per gesture, since assumeEvents stays true until the next down.
      if(!assumeEvents){
              this.assumeEvents = true;
              this.handleEvents = true;
              consumed  = this.onTouchEvent(touch);
      }
      touch.recycle();
    }
    return consumed;
  }
	
	

  /**
   * Returns handleEvents, so once a drag pushes against a content edge, the rest of that gesture
   * is left unconsumed.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if(!handleEvents) return 
      false;
    // While input is blocked, events are swallowed before reaching either tracker.
    if(blockUserInput) return 
      true;
		dirTracker.track(event);
    if(MotionEventInfo.isDown(event)){
      moveTracker.track(event);
    } else {
      // Only when track reports true is the scroll axis chosen and the edge test made; later moves
      // use that axis.
      if(moveTracker.track(event)){
        currentDirection = mode.moveDirection(moveTracker.direction(), isZoom());
        CardinalDirection dir = moveTracker.cardinalDirection();
        if(moveTracker.direction() == Direction.HORIZONTAL){
          // EAST is handled only while scrollX > 0. WEAST is handled only while child width minus
          // scrollX exceeds this width: with a 1200-wide child, a 1000-wide view and scrollX 200,
          // 1000 > 1000 fails and the gesture is released.
          if(dir == CardinalDirection.EAST){
            this.handleEvents = getScrollX() > 0;
          }
          if(dir == CardinalDirection.WEAST){
            this.handleEvents = (child.getWidth() - getScrollX()) > this.getWidth();
          }
        }
        // Same rule vertically: NORTH needs content below the viewport bottom, SOUTH needs scrollY
        // above zero.
        if(moveTracker.direction() == Direction.VERTICAL){
          if(dir == CardinalDirection.NORTH){
            this.handleEvents = (child.getHeight() - getScrollY()) > this.getHeight();
          }
          if(dir == CardinalDirection.SOUTH){
            this.handleEvents = (getScrollY()) > 0;
          }
        }
      } else {
        if(moveTracker.direction() == Direction.INDETERMINATED){
          if(MotionEventInfo.isUp(event)) return false;
        				
        } else {
          if(MotionEventInfo.isMove(event)){
            currentDirection.scroll(this, moveTracker.xOffset(), moveTracker.yOffset());
          }
          if(MotionEventInfo.isUp(event)){
            // Drags under 100 px from the down, or held over 500 ms, settle through centralize
            // instead of flinging.
            if(moveTracker.distanceFromDown() < 100){
              centralize(TranslaterAnimation.TRANSLATE);
            } else {
              double timeSinceDown = moveTracker.timeSinceDown();
              if(timeSinceDown > 500){ 
                centralize(TranslaterAnimation.TRANSLATE);
              } else {
                // Speed is the squared length of 0.3 × the drag vector over elapsed time: 300 px
                // in 200 ms gives 90²/200 = 40.5. The direction is negated here and again per
                // step, so steps follow lastDirection.
                float speed = (float) (dirTracker.getDistanceFromDown().multiply(0.3f).getSizeSqr() / timeSinceDown);
                ScrollAnimation anim = new ScrollAnimation(speed, moveTracker.lastDirection().multiply(-1f));
                animExecutor.execute(anim);
              }
            }
          }
        }
      }
    }
    return this.handleEvents;
  }
	
	
  /**
   * Each call replaces child, so the last view added through this overload is the one used by
   * bounds, edge checks and pinch focus.
   */
  @Override
  public void addView(View v, ViewGroup.LayoutParams params) {
    this.child = v;
    super.addView(v, params);
  }
	
  /**
   * Resize factor is the width ratio: a 500-wide child in a 1000-wide view is scaled by 2.
   */
  public void addAndScaleToFit(View child, Vector2D childSize, Vector2D thisSize){
    addView(child, LayoutParamsFactory.newViewGroup(childSize));
    resizeChildsBy(thisSize.x / childSize.x, new Vector2D());
  }
	
	
  /**
   * Branches on msg.what; all message codes from the three runnables differ, so each message
   * matches at most one branch.
   */
  private static class AnimationHandler extends Handler{

    private final Scroller instance;
		
    public AnimationHandler(Scroller instance) {
      this.instance = instance;
    }
		
    @Override
    public void handleMessage(Message msg) {
      if(msg.what == TranslaterAnimation.TRANSLATE){
        float stepX = 0;
        float stepY = 0;
        if(msg != null && msg.getData() != null){
          if(msg.getData().containsKey("x")) stepX = msg.getData().getFloat("x");
          if(msg.getData().containsKey("y")) stepY = msg.getData().getFloat("y");
        }
        // TRANSLATE follows currentDirection, so in NAVIGATE without zoom only one axis moves; a
        // missing key leaves that step at 0.
        instance.currentDirection.scroll(instance, stepX, stepY);
      }
      if(msg.what == ScrollAnimation.SCROLL_ENDS){
        instance.centralize(TranslaterAnimation.TRANSLATE);
      }
      if(msg.what == Scaller.SCALE){
        instance.scale(msg);
      }
      if(msg.what == TranslaterAnimation.SCROLL){
        float stepX = 0;
        float stepY = 0;
        if(msg != null && msg.getData() != null){
          if(msg.getData().containsKey("x")) stepX = msg.getData().getFloat("x");
          if(msg.getData().containsKey("y")) stepY = msg.getData().getFloat("y");
        }
        // SCROLL moves both axes whatever currentDirection is.
        MDirection.SCROLLING.scroll(instance, stepX, stepY);
      }
      if(msg.what == TranslaterAnimation.TRANSLATION_ENDS){
        // Releases input blocked by scaleEnd or SCALE_BEGAN, whether sent by a finished
        // TranslaterAnimation or directly by centralize.
        instance.blockUserInput = false;
        instance.redrawChildren(); 
      }
      if(msg.what == Scaller.SCALE_ENDS){
        // Snapping to scaleTo means rounding across the 20 partial steps cannot accumulate.
        instance.currentScale = msg.getData().getFloat("scaleTo");
        instance.blockUserInput = false;
        instance.resizeChildsTo(instance.currentScale);
        instance.centralize(TranslaterAnimation.SCROLL);
      }
      if(msg.what == Scaller.SCALE_BEGAN){
        // SCALE_BEGAN carries no data and Bundle.getFloat returns 0 for absent keys, so scale(msg)
        // here changes nothing; only the block takes effect.
        instance.blockUserInput = true;
        instance.scale(msg);
      }
    }
  }
	
  @Override
  public boolean onLongPress(MotionEvent e) {
    // Shifts the caller's event into content coordinates, then checks children from last added to
    // first.
    e.setLocation(e.getX() + getScrollX(), e.getY() + getScrollY());
    for(int i = getChildCount() - 1; i >= 0; i--){
      View clazz = getChildAt(i);
      if(clazz instanceof LongTouchable){
        RectF bounds = BoundsUtils.from(clazz);
        if(bounds.contains(e.getX(), e.getY())){
          // The hit child gets a copy relative to its own top-left; the first child returning true
          // ends the search.
          if(((LongTouchable)clazz).onLongPress(transform(e, -bounds.left, -bounds.top))) return true;	
        }
      }
    }
    return false;
  }
	
  /**
   * Works on a copy so e keeps content coordinates for the remaining children.
   */
  private MotionEvent transform(MotionEvent e, float x, float y){
    MotionEvent evt = MotionEvent.obtain(e);
    evt.setLocation(e.getX() + x, e.getY() + y);
    return evt;
  }
	
  public void setSupportsPinch(boolean zoom){
    zoomEnabled = zoom;
  }
	
  /**
   * Toggles: zoomed content animates back to 1, otherwise to the maximum scale, anchored at the
   * tap point in content coordinates (scroll plus x, y).
   */
  public void zoom(float x, float y){
    if(zoomEnabled && !blockUserInput){
      Scaller scaller = new Scaller(isZoom() ? 1 : getMaxScale(), currentScale, new Vector2D(getScrollX() + x, getScrollY() + y));
      animExecutor.execute(scaller);
    }
  }
	
  /**
   * Applies one SCALE step: adds scaleBy, resizes, then scrolls by the step truncated to int.
   */
  private void scale(Message msg){
    currentScale += msg.getData().getFloat("scaleBy");
    resizeChildsTo(currentScale);
    scrollBy((int) msg.getData().getFloat("x"), (int) msg.getData().getFloat("y"));
  }
	
  /**
   * True from about 1.1 upward: 1.0 gives round(1.4) = 1, false; 1.2 gives round(1.6) = 2, true.
   */
  protected boolean isZoom(){
    return Math.round(currentScale + 0.4f) > 1;
  }
		
  /**
   * The child's rectangle in viewport coordinates, taking its left and top as -scroll: scrollX 300
   * with a 1200-wide child gives left -300, right 900.
   */
  private RectF currentBounds(){
    return new RectF(-getScrollX(), -getScrollY(), child.getWidth() - getScrollX(), child.getHeight() - getScrollY());
  } 
	
	
  private Message buildTranslateMessage(float x, float y) {
    Message msg = new Message();
    // TranslaterAnimation overwrites what with its own mode after building.
    msg.what = TranslaterAnimation.TRANSLATE;
    msg.getData().putFloat("x", x);
    msg.getData().putFloat("y", y);
    return msg;
  }
	
  /**
   * Fling: sends decaying steps along a fixed direction, then SCROLL_ENDS so the handler settles
   * the content.
   */
  private class ScrollAnimation implements Runnable {
		
    private static final int MAX_SPEED = 105;
    private final Vector2D direction;
    private float actualSpeed;
    private final float initialSpeed;
    static final int SCROLL_BEGAN = 6;
    static final int SCROLL_ENDS = 7;
    static final int SCROLL_INTERRUPTED = 8;
		
    private static final int SCROLL_DESACELERACION_FACTOR = 25;
	
    public ScrollAnimation(float speed, Vector2D direction) {
      this.direction = direction;
      actualSpeed = Math.min(MAX_SPEED, speed);
      initialSpeed = Math.min(MAX_SPEED, speed);
    }
		
    public void run() {
      animHandler.sendEmptyMessage(SCROLL_BEGAN);
      try {
        // Speed drops by initialSpeed/25 each 16 ms tick, so any fling lasts about 25 ticks:
        // starting at 100 it sends 100, 96, …, 4. A zero direction sends no steps.
        while(this.actualSpeed > 0 && !direction.isZero()){
          Vector2D step = direction.multiply(actualSpeed);
          animHandler.sendMessage(buildTranslateMessage(-step.getX(), -step.getY()));
          this.actualSpeed -= (this.initialSpeed / SCROLL_DESACELERACION_FACTOR);
          Thread.sleep(16);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      boolean wasInterrupted = Thread.currentThread().isInterrupted();
      animHandler.sendEmptyMessage(wasInterrupted ? SCROLL_INTERRUPTED : SCROLL_ENDS);
    }
  }
	
  /**
   * Moves content by dest minus origin in steps of at most 18 px per axis every 6 ms, tagged with
   * mode so the handler takes the TRANSLATE or SCROLL path.
   */
  private class TranslaterAnimation implements Runnable {
		
    static final int TRANSLATE = 2;
    static final int SCROLL = 3;
    static final int TRANSLATION_BEGAN = 4;
    static final int TRANSLATION_ENDS = 5;
    static final int TRANSLATION_INTERRUPTED = 50;
    private final int mode;
    private float distanceX;
    private float distanceY;
    private float speedX;
    private float speedY;
		
    private static final int DEFAULT_SPEED = 18;
		
    public TranslaterAnimation(int mode, Vector2D origin, Vector2D dest) {
      this.distanceX = dest.getX() - origin.getX();
      this.distanceY = dest.getY() - origin.getY();
      this.mode = mode;
      // Sign is opposite to the distance because steps go to scrollBy: moving the bounds right by
      // d needs scrollX to drop by d.
      speedX = distanceX == 0 ? 0 : distanceX > 0 ? -DEFAULT_SPEED : DEFAULT_SPEED;
      speedY = distanceY == 0 ? 0 : distanceY > 0 ? -DEFAULT_SPEED : DEFAULT_SPEED;
    }
		
		
    public void run() {
      animHandler.sendEmptyMessage(TRANSLATION_BEGAN);
      boolean interrupted = false;
      do {
        // The last step is clamped to what remains so the distance reaches exactly zero: distanceX
        // -40 yields steps 18, 18, 4.
        if(Math.abs(distanceX) < Math.abs(speedX))
          speedX = -distanceX;
        if(Math.abs(distanceY) < Math.abs(speedY))
          speedY = -distanceY;
        if(distanceY == 0){
          speedY = 0;
        }
        if(distanceX == 0){
          speedX = 0;
        }
        distanceX += speedX;
        distanceY += speedY;
        Message translateMessage = buildTranslateMessage(speedX, speedY);
        translateMessage.what = mode;
        animHandler.sendMessage(translateMessage);
        try {
          Thread.sleep(6);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          interrupted = true;
        }
      } while((distanceX != 0 || distanceY != 0) && interrupted == false);
      animHandler.sendEmptyMessage(!interrupted ? TRANSLATION_ENDS : TRANSLATION_INTERRUPTED);
    }
  }
	
	
  /**
   * Axis filter: each constant passes the offsets through the mode's capMovement, drops any locked
   * axis and truncates to int before scrollBy.
   */
  private enum MDirection {
		
    VERTICAL{
      @Override
      public void scroll(Scroller instance, float x, float y) {
        instance.scrollBy(0, (int) instance.mode.capMovement(0, y, instance).y);
      }
    },
    HORIZONTAL{

        @Override
      public void scroll(Scroller instance, float x, float y) {
        Vector2D move = instance.mode.capMovement(x, 0, instance);
        instance.scrollBy((int) move.x, 0);
      }
    },

    SCROLLING {
        @Override
      public void scroll(Scroller instance, float x, float y) {
        Vector2D move = instance.mode.capMovement(x, y, instance);
        instance.scrollBy((int) move.x, (int) move.y);
      }
    };
		
    public abstract void scroll(Scroller instance, float x, float y);
  }
	
  /**
   * Decides which axes a drag may move and whether overscroll is damped; DRAG moves both axes with
   * no damping.
   */
  public enum Mode {
		
    DRAG{

        @Override
      MDirection moveDirection(Direction dir, boolean isZoom) {
        return MDirection.SCROLLING;
      }

        @Override
      Vector2D capMovement(float x, float y, Scroller instance) {
        return new Vector2D(x, y);
      }
    },
		
    NAVIGATE {
        @Override
      MDirection moveDirection(Direction dir, boolean isZoom) {
        // Every direction other than HORIZONTAL, undetermined included, maps to VERTICAL.
        return isZoom ? MDirection.SCROLLING : dir == Direction.HORIZONTAL ? MDirection.HORIZONTAL : MDirection.VERTICAL; 
      }

        // Damps movement the further the content is dragged past an edge
        @Override
      Vector2D capMovement(float x, float y, Scroller instance) {
        // Negative x moves content right; once its left edge is past the viewport's, the move is
        // divided by gap/15, so a 60 px gap turns -20 into -5 and gaps under 15 px are not damped.
        Vector2D move = new Vector2D(x, y);
        RectF contentBounds = instance.currentBounds();

        if(move.getX() < 0 && contentBounds.left > 0)
          move.x = move.x / normalize(contentBounds.left / 15);

        if(move.getX() > 0 &&  contentBounds.right < instance.getWidth()) 
          move.x = move.x / normalize(Math.abs(contentBounds.right - instance.getWidth()) / 15);

        if(move.getY() < 0 && contentBounds.top > 0)
          move.y = move.y / normalize(contentBounds.top / 15);

        if(move.getY() > 0 && contentBounds.bottom < instance.getHeight()) 
          move.y = move.y / normalize(Math.abs(contentBounds.bottom - instance.getHeight()) / 15);
        return move;
      }
			
      // Floored at 1 so a small gap never amplifies the move.
      private float normalize(float f){
        return f < 1 ? 1 : f;
      }
    };
		
    abstract MDirection moveDirection(Direction dir, boolean isZoom);
		
    abstract Vector2D capMovement(float x, float y, Scroller instance);
  }

  /**
   * Above scale 1.5, a RenderableComponent child gets the visible rectangle in content
   * coordinates; invalidate runs at any scale.
   */
  private void redrawChildren() {
    if(currentScale > 1.5f){
      RectF visibleRect = new RectF(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
      if(child instanceof RenderableComponent){
        ((RenderableComponent)child).dispatchDraw(visibleRect);
      }
    }
    invalidate();
  }
	
  /**
   * Gap only on the left puts the left edge at 0. Gap only on the right shifts by width minus
   * right: a 1000-wide view with bounds -300..900 gives dest.x -200, so scrollX animates from 300
   * to 200. Gaps on both sides leave that axis alone.
   */
  private void centralize(int mode){
    RectF currentBounds = currentBounds();
    Vector2D origin = new Vector2D(currentBounds.left, currentBounds.top);
    Vector2D dest 	= new Vector2D(0,0);
    Vector2D screenLeftTop = new Vector2D(0, 0);
    Vector2D screenRightBottom = new Vector2D(getWidth(), getHeight());
    Vector2D pageLeftTop = new Vector2D(currentBounds.left, currentBounds.top);
    Vector2D pageRightBottom = new Vector2D(currentBounds.right, currentBounds.bottom);

    dest.set(origin);
	
    boolean bypassLeft = screenLeftTop.x < pageLeftTop.x;
    boolean bypassRight = screenRightBottom.x > pageRightBottom.x;
    boolean bypassTop = screenLeftTop.y < pageLeftTop.y;
    boolean bypassBottom = screenRightBottom.y > pageRightBottom.y;
	
    if((bypassLeft && !bypassRight)){
      dest.setX(0);
    }
  	
    if(bypassRight && !bypassLeft){
      Vector2D distance = screenRightBottom.minus(pageRightBottom);
      dest.setX(origin.plus(distance).x);
    }
	
    if(bypassTop && !bypassBottom){
      dest.setY(0);
    }
  	
    if(bypassBottom && !bypassTop){
      // Uses the y part of that difference, i.e. height minus bottom.
      Vector2D distance = screenRightBottom.minus(pageRightBottom);
      dest.setY(origin.plus(distance).y);
    }
	
    // With nothing to move, TRANSLATION_ENDS is posted directly so input still unblocks and
    // children redraw.
    if(!dest.equals(origin)){
      animExecutor.execute(new TranslaterAnimation(mode, origin, dest));
    } else {
      animHandler.sendEmptyMessage(TranslaterAnimation.TRANSLATION_ENDS);
    }
  }
  
  @Override
  public boolean scaleBegin(ScaleGestureDetector detector) {
    return false;
  }
  
  /**
   * Clamps to the scale limits; a ratio of 1 means a limit is reached and the pinch is not
   * applied. While blocked, the pinch is reported handled but ignored.
   */
  @Override
  public boolean scale(ScaleGestureDetector detector) {
    if(!blockUserInput){
      float targetScale = Math.min(Math.max(currentScale * detector.getScaleFactor(), getMinScale()), getMaxScale());
      float scale = targetScale / currentScale;
      if(scale == 1){
        return false;
      }

      if(!Float.isNaN(targetScale) && !Float.isNaN(scale)){
        // Focus in child coordinates; scrolling by focus × (scale − 1) keeps that point under the
        // fingers: focus 200 at scale 1.5 gives xScroll -100, so scrollBy(100).
        int viewFocusX = (int) (detector.getFocusX() - (child.getLeft() - getScrollX()));
        int viewFocusY = (int) (detector.getFocusY() - (child.getTop() - getScrollY()));
        float xScroll = viewFocusX - viewFocusX * scale;
        float yScroll = viewFocusY - viewFocusY * scale;
        this.resizeChildsTo(targetScale);
        this.scrollBy((int) -xScroll, (int) -yScroll);
        currentScale = targetScale;
        return true;
      }
      LogU.w("Scroller", "Not a Number");
      return false;
    }
    return true;
  }
  
  /**
   * Input stays blocked until the settle animation, or centralize itself, posts TRANSLATION_ENDS.
   */
  @Override
  public boolean scaleEnd(ScaleGestureDetector detector) {
    this.blockUserInput = true;
    this.redrawChildren();
    this.centralize(TranslaterAnimation.SCROLL);
    return false;
  }
  
  /**
   * Animated zoom: 20 SCALE messages 12 ms apart, each carrying a twentieth of the scale change
   * and of translateBy, then SCALE_ENDS with the exact target.
   */
  private class Scaller implements Runnable {

    static final int SCALE_BEGAN = 9;
    static final int SCALE_ENDS = 10;
    static final int SCALE = 11;
    private final float tScale;
    private float scaleChangeMagnitude;
    private  Vector2D translateBy;
    private ScallerType type;
		
    public Scaller(float tScale, float cScale, Vector2D origin) {
      this.tScale = tScale;
      this.scaleChangeMagnitude = tScale - currentScale;
      this.type = scaleChangeMagnitude < 0 ? ScallerType.SHRINKING : ScallerType.GROWING;
      // Growing: anchor × change, so anchor (100, 50) going from 1 to 3 gives (200, 100).
      // Shrinking: (left, top), i.e. (-scrollX, -scrollY), which scrolls back toward 0,0.
      translateBy = type.getTarget(origin, scaleChangeMagnitude, currentBounds());
    }

    @Override
    public void run() {
      animHandler.sendEmptyMessage(SCALE_BEGAN);
      int steps = 20;
      float scale = this.scaleChangeMagnitude / steps;
      Vector2D translatePerStep = translateBy.div(steps);
      for(int i = 0; i < steps; i++){
      Message msg = new Message();
        msg.what = SCALE;
        msg.getData().putFloat("x", translatePerStep.x);
        msg.getData().putFloat("y", translatePerStep.y);
        msg.getData().putFloat("scaleBy", scale);
        animHandler.sendMessage(msg);
        try {
          Thread.sleep(12);
        } catch (InterruptedException e) {
          // An interruption is only logged; the loop goes on, so every step and SCALE_ENDS are
          // still sent.
          e.printStackTrace();
        }
      }

      Message msg = new Message();
      msg.what = SCALE_ENDS;
      msg.getData().putFloat("scaleTo", tScale);
      animHandler.sendMessage(msg);
    }
  }
	
  /**
   * Offers msg to children, left to right unless the key says otherwise; the first child returning
   * true stops the walk.
   */
  @Override
  public boolean dispatchActionMessage(Message msg) {
    boolean leftToRight = msg.getData().getBoolean("left_to_right_dispatch_key", true);
    int start, end, direction;
    if(leftToRight) { 
      start = 0; 
      end = getChildCount(); 
      direction = 1; 
    } else { 
      start = getChildCount() - 1; 
      end = 0; 
      direction = -1; 
    }
    // Forward, i runs 0 through getChildCount(); the last index yields null from getChildAt, so
    // instanceof fails. Backward, it runs count−1 down to 0.
    int i = start - direction;
    while(i != end) {
      i += direction;
      final View componente = getChildAt(i);
      if(componente instanceof ActionMessageHandler && ((ActionMessageHandler)componente).dispatchActionMessage(msg)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void tearDown() {
    ViewUtils.preventMemoryLeak(this);
  }
  
  private enum ScallerType {

    GROWING {
      @Override
      public float getStep(float targetScale, float steps) { return (targetScale) / steps; }

      @Override
      public Vector2D getTarget(Vector2D origin, float targetScale, RectF bounds) {
        return origin.multiply(targetScale);
      }
    },

    SHRINKING {
      @Override
      public float getStep(float targetScale, float steps) { return -(targetScale / steps); }

      @Override
      public Vector2D getTarget(Vector2D origin, float targetScale, RectF bounds) {
        return new Vector2D(bounds.left, bounds.top);
      }
    };

    public abstract float getStep(float targetScale, float steps);

    public abstract Vector2D getTarget(Vector2D origin, float targetScale, RectF bounds);
  }

  public View view() {
    return child;
  }

  /**
   * Content offset from the viewport's left, i.e. -scrollX as an int.
   */
  public int xOffset() {
    return (int)currentBounds().left;
  }
  
  public int yOffset() {
    return (int)currentBounds().top;
  }
  
  

}
