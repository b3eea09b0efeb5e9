/*
 * Lays out page views side by side in one inner container, each at its index times the screen
 * width, and scrolls this frame so one page fills the view. setContentAdapter must run first: it
 * sizes the container, shows the start page and builds its neighbours a second later. Touches
 * reach the current page first; once a move along the paging axis is tracked and a page exists
 * that way, the paginator takes the gesture, drags the content and on release snaps to the next,
 * previous or same page. Snaps run on a single background thread that posts fixed pixel steps to a
 * handler, and landing exactly on a page triggers tearing down distant pages and previewing
 * adjacent ones. Axis arithmetic lives in an OrientationModifier, and setContentAdapter only ever
 * picks the horizontal one.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import br.com.galvidor.commons.awt.Listener;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.util.Cleanable;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.view.util.ContentView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Responsible by taking care of the page content pagination.
 * Implements orientation and pagination.
 * 
 * Once created, it accepting a {@link ContentAdapter} and an index
 * of the first page to be rendered ({@link #setContentAdapter(ContentAdapter, int)}) 
 */
public class ContentPaginator extends FrameLayout implements Cleanable, ContentView {
	
	/**
	 * Supplies the page views; most methods dereference it, so it must be set through
	 * setContentAdapter before touches, zoom or navigation arrive.
	 */
	private ContentAdapter adapter;
	/**
	 * Index of the page shown or being scrolled to; move assigns it before the animation starts,
	 * so during a snap it already names the target page.
	 */
	private int currentIndex = 0;
	/**
	 * Screen size is read once here, and every page is sized to it and positioned at multiples of
	 * it.
	 */
	private final int screenHeight;
	private final int screenWidth;
	/**
	 * A single thread, so queued snap animations run one after another rather than interleaving
	 * their steps.
	 */
	private final Executor animExecutor = Executors.newSingleThreadExecutor();
	/**
	 * True once the paginator has taken over the current gesture; cleared on each ACTION_DOWN.
	 */
	private boolean assumeEvents;
	/**
	 * Inner container holding every page view; its width grows as pages past the adapter count are
	 * created.
	 */
	private ViewContainer child;
	private GestureDetector detector;
	private final Context context;
	/**
	 * Page at currentIndex, set by updateCurrentView; touch, zoom, scale, long press and key-back
	 * calls are forwarded to it.
	 */
	private PageContentView currentView;
	/**
	 * Volatile because Translatter sets it on the animation thread while touch handling reads it
	 * on the UI thread; updateCurrentView clears it.
	 */
	private volatile boolean animationHappening = false;
	private Listener<Integer> onIndexChangeListener;
	private MovementTracker moveTracker;
	private OrientationModifier orientation;
	/**
	 * Receives step amounts from the animation thread and applies them on the thread that created
	 * this view; also used to post the refresh after a scroll lands.
	 */
	private final TranslateHandler translatter = new TranslateHandler(this);

	/**
	 * Creates this view with a given {@link Context}
	 * @param context The App {@link Context}
	 * @param attrs Specific props
	 */
	public ContentPaginator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Vector2D screenSize = ScreenInfo.displaySize();
		screenWidth = (int) screenSize.width();
		screenHeight = (int) screenSize.height();
		setHorizontalScrollBarEnabled(false);
		setFadingEdgeLength(0);
		moveTracker = new MovementTracker();
		detector = new GestureDetector(context, new GestureListener());
	}
	
	/**
	 * @see #setContentAdapter(ContentAdapter, int)
	 */
	public void setContentAdapter(ContentAdapter adapter) {
		setContentAdapter(adapter, 0);
	}
	
	/**
	 * Set the adapter instance aiming to provide all pages view.
	 * Also set the initial page to be shown 
	 * @param adapter The ContentAdapter instance
	 * @param createOnIndex The index in which the viewing should start
	 */
	public void setContentAdapter(ContentAdapter adapter, final int createOnIndex) {
		Validate.notNull(adapter, "adapter cannot be null");
		this.adapter = adapter;
		// The count starts at the adapter's size and grows when showPreview creates a page past
		// it.
		adapter.internalCount = adapter.getCount();
		// The modifier must exist before width and pinpoint are used below.
		orientation = Orientation.HORIZONTAL.modifier(this);
		child = new ViewContainer(context);
		// The container spans all pages: 10 pages on a 720 px screen give a 7200 px wide child,
		// one screen high.
		addView(child, new FrameLayout.LayoutParams(orientation.width(adapter.internalCount), screenHeight));
		// A negative index, as invalidateContent passes, builds only the empty container and
		// leaves currentIndex and the scroll offset untouched.
		if (createOnIndex > -1) {
			currentIndex = createOnIndex;
			// The start page is shown at once; its neighbours are built one second later.
			updateCurrentView();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					showPreview(createOnIndex - 1);
					showPreview(createOnIndex + 1);
				}
			}, 1000);
			// Reissues the scroll until the offset actually reads the start page's position.
			scrollWhenAvailable(orientation.pinpoint(createOnIndex));
		}
	}

	/*
	 * Resize the inner Viewgroup which will container all internal
	 * views created
	 */
	void resizeChild(int size) {
		// The params object is changed in place and the view invalidated, so the new width applies
		// on the next layout pass.
		LayoutParams params = (LayoutParams) child.getLayoutParams();
		params.width = orientation.width(size);
		invalidate();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every event is intercepted, so children never get touches directly; onTouchEvent chooses
		// which ones reach the current page.
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While a snap animation runs, every event is consumed and dropped.
		return animationHappening ? true : super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		Log.v("STESTE", "dispatch contentPaginator richreader");
		// Returning false tells the framework this view did not handle the event.
		boolean status = true;
		if (animationHappening == false) {
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				super.onTouchEvent(evt);
				if (currentView != null) {
					currentView.dispatchTouchEvent(evt);
				}
				// Each gesture starts fresh: ownership and the tracker are reset on every down.
				assumeEvents = false;
				moveTracker.reset();
				detector.onTouchEvent(evt);
			} else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
				if (assumeEvents) {
					// A release before any direction was found is reported as unhandled and no
					// snap happens.
					if (moveTracker.direction() == MovementTracker.Direction.INDETERMINATED) {
						status = false;
					} else {
						detector.onTouchEvent(evt);
						// How long the finger was down and which way it moved decide whether a
						// page flip is forced before snapping.
						centralizeContent((long) moveTracker.timeSinceDown(), moveTracker.cardinalDirection());
						moveTracker.reset();
					}
				} else {
					status = currentView != null && currentView.dispatchTouchEvent(evt);
				}
			} else {
				// The detector sees every move so flings can be recognised; the current page gets
				// first refusal unless the paginator already owns the gesture.
				detector.onTouchEvent(evt);
				if (!assumeEvents && currentView != null && currentView.dispatchTouchEvent(evt)) {
					// the current page consumed the move
				} else {
					// Movement across the paging axis, vertical in horizontal mode, is left
					// unhandled.
					if (moveTracker.direction() == orientation.opositeDirection()) {
						status = false;
					} else if (moveTracker.track(evt)) {
						if (moveTracker.direction() != orientation.opositeDirection()) {
							// The paginator takes the gesture only if a page exists in the
							// direction moved since the down event.
							status = assumeEvents = hasNeighborView();
						} else {
							status = false;
						}
					} else if (moveTracker.direction() != MovementTracker.Direction.INDETERMINATED && assumeEvents) {
						// Once owned, each further move drags the content by the tracker's offset.
						orientation.scrollBy(moveTracker);
					}
				}
			}
		}
		return status;
	}

	/**
	 * Returns the page at index, creating and placing it first if needed, or null when the index
	 * is out of range.
	 */
	private ContentView showPreview(int index) {
		PageContentView target = null;
		if (checkIndexRange(index)) {
			target = getViewOn(index);
			if (target == null) {
				target = new PageContentView(context, adapter.view(index));
				// The page's x is pinpoint(index); getViewOn relies on this same position to find
				// it again.
				child.addView(target, LayoutParamsFactory.newAbsolute(orientation.pinpoint(index), 0, screenWidth, screenHeight));
				// Creating index 12 when the count is 10 raises it to 13 and widens the container
				// to fit.
				if (index >= adapter.internalCount) {
					adapter.internalCount = index + 1;
					resizeChild(adapter.internalCount);
				}
			}
			getViewOn(index).showPreview();
		}
		return target;
	}
	
	private boolean hasNeighborView() {
		return orientation.hasNeighborView(moveTracker.cardinalDirectionSinceDown());
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Fires only when the offset lands exactly on the current page, which Translatter's final
		// clamped step guarantees after a snap.
		if (orientation.point(l, t) == orientation.pinpoint(currentIndex)) {
			translatter.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Pages two and three away are torn down but stay in the container; the
					// adjacent ones are kept as previews.
					tearDown(currentIndex - 3);
					tearDown(currentIndex - 2);
					tearDown(currentIndex + 2);
					tearDown(currentIndex + 3);
					// This also clears animationHappening, re-enabling touch input.
					updateCurrentView();
					showPreview(currentIndex - 1);
					showPreview(currentIndex + 1);
				}
			}, 50);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	private void tearDown(int index) {
		if (checkIndexRange(index)) {
			ContentView viewOn = getViewOn(index);
			if (viewOn != null) {
				viewOn.tearDown();
			}
		}
	}
	
	/**
	 * A release within 500 ms counts as a flick and first moves one page in that direction; then
	 * the current page's centre decides the snap.
	 */
	private void centralizeContent(long downTime, MovementTracker.CardinalDirection directionOfMove) {
		if (downTime < 500) {
			orientation.move(directionOfMove);
		}
		int currentChildCenter = orientation.center(currentIndex);
		int resistance = orientation.resistanceBorder();
		// Horizontal, portrait, 720 px view, currentIndex 2: centre is 1800 and resistance 240, so
		// a scroll past 1560 goes next, below 1320 goes previous, otherwise it snaps back to 1440.
		if (currentChildCenter < (orientation.scrollAmount()+resistance)) {
			moveNext();
		} else if(currentChildCenter > orientation.scrollAmount() + orientation.axisSize() - resistance){
			movePrevious();
		} else {
			move(currentIndex);
		}
	}
	
	/**
	 * Indexes below internalCount count as valid; from it on the adapter's exists
	 * decides.
	 */
	private boolean checkIndexRange(int newIndex) {
		// Indexes from internalCount on are resolved by the adapter's exists, which lets pages be
		// discovered past getCount.
		return newIndex >= adapter.internalCount ? adapter.exists(newIndex) :  (newIndex > -1 && newIndex < adapter.internalCount);
	}

	/**
	 * Move this view to display the next page
	 */
	public void moveNext() {
		if (animationHappening == false) {
			move(currentIndex + 1);
		}
	}

	/**
	 * Move this view to display the previous page
	 */
	public void movePrevious() {
		if (animationHappening == false) {
			move(currentIndex - 1);
		}
	}

	/**
	 * Skips when already resting on the target page; for a scroll of 1600 and index 3 at 720 px
	 * the animation covers 560 px.
	 */
	private void move(int index) {
		if (checkIndexRange(index)) {
			int pinpoint = orientation.pinpoint(index);
			if (index != currentIndex || pinpoint != orientation.scrollAmount()) {
				currentIndex = index;
				animationHappening = true;
				orientation.smoothScrollTo(pinpoint);
			}
		}
	}
	
	/**
	 * @return Index of the page being displayed
	 */
	public int currentIndex() {
		return currentIndex;
	}

	/**
	 * Move to the page represented by the given index
	 * @param index The index of the page to show 
	 */
	private void moveTo(int index) {
		// Jumps without animation; does nothing while the adapter reports no pages.
		if (adapter.internalCount != 0) {
			if (index != currentIndex) {
				// Pages around the old index are torn down only when the index actually changes.
				tearDownNearPages();
			}
			currentIndex = index;
			showPreview(currentIndex - 1);
			updateCurrentView();
			showPreview(currentIndex + 1);
			// The instant scroll also triggers onScrollChanged, which refreshes the neighbourhood
			// again after 50 ms.
			orientation.scrollTo(orientation.pinpoint(index));
		}
	}

	private void tearDownNearPages() {
		tearDown(currentIndex - 3);
		tearDown(currentIndex - 2);
		tearDown(currentIndex - 1);
		tearDown(currentIndex);
		tearDown(currentIndex + 1);
		tearDown(currentIndex + 2);
		tearDown(currentIndex + 3);
	}
	
	/**
	 * Ends animation state, notifies the listener, makes sure the page exists and shows its full
	 * content.
	 */
	private void updateCurrentView() {
		animationHappening = false;
		if (adapter.internalCount != 0) {
			if (onIndexChangeListener != null) {
				onIndexChangeListener.on(currentIndex);
			}
			currentView = getViewOn(currentIndex);
			if(currentView == null)
				currentView = (PageContentView)showPreview(currentIndex);
			currentView.showContent();
		}
	}
	
	/*
	 * get the current view on screen
	 */
	public ContentView currentView() {
		return currentView.contentView();
	}
	
	/**
	 * Pages are found by position, not by a stored index: a linear search matches each child's x
	 * to pinpoint(index).
	 */
	private PageContentView getViewOn(int index) {
		PageContentView target = null;
		int i = child.getChildCount();
		for (int j = 0; j < i; j ++) {
			View v = child.getChildAt(j);
			if (((AbsoluteLayout.LayoutParams) v.getLayoutParams()).x == orientation.pinpoint(index)) {
				target = (PageContentView) v;
				break;
			}
		}
		return target;
	}
	
	public void zoom(MotionEvent e){
		currentView.zoom(e.getX(), e.getY());
	}
	
	@Override
	public boolean handleKeyback() {
		return currentView.handleKeyback();
	}
	
	/**
	 * Keeps reissuing the scroll every 10 ms until the offset reads x; returns at once if it
	 * already does.
	 */
	private void scrollWhenAvailable(final int x) {
		if (x != orientation.scrollAmount()) {
			orientation.scrollTo(x);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollWhenAvailable(x);
				}
			}, 10);
		}
	}

	/**
	 * Alias for {@link #moveTo(int)}
	 */
	public void setSelection(int index) {
		moveTo(index);
	}

	/**
	 * Tears down the seven pages around the current index, then the container, and removes it;
	 * setContentAdapter builds a new one.
	 */
	@Override
	public void tearDown() {
		tearDownNearPages();
		ViewUtils.preventMemoryLeak(child);
		this.removeAllViews();
	}

	/**
	 * Treats each message's what as a pixel amount and scrolls by it along the paging axis.
	 */
	private static class TranslateHandler extends Handler{

		private final ContentPaginator instance;
		
		TranslateHandler(ContentPaginator instance){
			this.instance = instance;
		}
		
		@Override
		public void handleMessage(Message msg) {
			instance.orientation.scrollBy(msg.what);
		};
	}
	
	/**
	 * Animates a scroll in steps of 26 px every 6 ms. For amount -560 the speed is +26: after 21
	 * steps 14 px remain, the last step is clamped to 14, and exactly 560 px are scrolled.
	 */
	private class Translatter implements Runnable {

		private int amount;
		private int speed;
		private int refreshTime;

		public Translatter(int amount) {
			this.amount = amount;
			speed = amount > 0 ? -26 : 26;
			refreshTime = 6;
		}

		@Override
		public void run() {
			animationHappening = true;
			while (amount != 0) {
				amount += speed;
				translatter.sendEmptyMessage(speed);
				// Clamping the final step makes the scroll land exactly on the page offset, which
				// onScrollChanged compares against.
				if (Math.abs(amount) < Math.abs(speed)) {
					speed = -amount;
				}
				try {
					Thread.sleep(refreshTime);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only horizontal flings flip pages; negative X velocity, a leftward finger, goes to
			// the next page.
			if (Math.abs(velocityY) > Math.abs(velocityX)) {
				// vertical flings not supported
			} else if (velocityX < 0) {
				moveNext();
			} else {
				movePrevious();
			}
			return true;
		}
	}
	
	public void onScaleEnd(ScaleGestureDetector detector) {
		currentView.scaleEnd(detector);
	}

	public void onScale(ScaleGestureDetector detector) {
		currentView.scale(detector);
	}

	public void onScaleBegin(ScaleGestureDetector detector) {
		currentView.scaleBegin(detector);
	}
	
	public void onLongPress(MotionEvent e) {
		currentView.dispatchLongPress(e);
	}
	
	/**
	 * Stacks pages at multiples of the screen height and scrolls along Y; setContentAdapter does
	 * not select it.
	 */
	private class VerticalOrientationModifier implements OrientationModifier {

		public int pinpoint(int index) {
			return screenHeight * index;
		}

		public int scrollAmount() {
			return getScrollY();
		}

		public void scrollTo(int value) {
			ContentPaginator.this.scrollTo(0, value);
		}

		public void smoothScrollTo(int value) {
			animExecutor.execute(new Translatter(scrollAmount() - value));
		}

		public void createViewAt(int index) {
			final int top = screenHeight * index;
			ContentView view = adapter.view(index);
			child.addView((View) view, LayoutParamsFactory.newAbsolute(0, top, screenWidth, screenHeight));
		}
		
		@Override
		public boolean hasNeighborView(MovementTracker.CardinalDirection dir) {
			int i = dir == MovementTracker.CardinalDirection.SOUTH ? 1 : -1;
			return checkIndexRange(currentIndex + i);
		}
		
		@Override
		public void scrollBy(MovementTracker moveTracker) {
			ContentPaginator.this.scrollBy(0, (int) (moveTracker.yOffset()));
		}
		
		@Override
		public MovementTracker.Direction opositeDirection() {
			return MovementTracker.Direction.HORIZONTAL;
		}

		@Override
		public int width(int size) {
			return screenWidth;
		}

		@Override
		public int height(int size) {
			return screenHeight * size;
		}

		@Override
		public int point(int left, int top) {
			return top;
		}

		@Override
		public int center(int currentIndex) {
			return screenHeight*currentIndex + screenHeight/2;
		}

		@Override
		public int axisSize() {
			return getHeight();
		}

		@Override
		public void scrollBy(int amount) {
			ContentPaginator.this.scrollBy(0, amount);
		}

		@Override
		public int resistanceBorder() {
			return ScreenInfo.isPortrait() ? 480 : 340;
		}

		@Override
		public void move(MovementTracker.CardinalDirection directionOfMove) {
			if(directionOfMove == MovementTracker.CardinalDirection.SOUTH)
				movePrevious();
			else if(directionOfMove == MovementTracker.CardinalDirection.NORTH)
				moveNext();
		}
		
	}
	
	/**
	 * Places pages at multiples of the screen width and scrolls along X.
	 */
	private class HorizontalOrientationModifier implements OrientationModifier {
		public int pinpoint(int index) {
			return screenWidth * index;
		}

		public int scrollAmount() {
			return getScrollX();
		}

		public void scrollTo(int value) {
			ContentPaginator.this.scrollTo(value, 0);
		}

		public void smoothScrollTo(int value) {
			animExecutor.execute(new Translatter(scrollAmount() - value));
		}

		public void createViewAt(int index) {
			final int left = screenWidth * index;
			ContentView view = adapter.view(index);
			child.addView((View) view, LayoutParamsFactory.newAbsolute(left, 0, screenWidth, screenHeight));
		}
		
		@Override
		public boolean hasNeighborView(MovementTracker.CardinalDirection dir) {
			int i = dir == MovementTracker.CardinalDirection.EAST ? 1 : -1;
			return checkIndexRange(currentIndex + i);
		}
		
		@Override
		public void scrollBy(MovementTracker moveTracker) {
			ContentPaginator.this.scrollBy((int) (moveTracker.xOffset()), 0);
		}
		
		@Override
		public MovementTracker.Direction opositeDirection() {
			return MovementTracker.Direction.VERTICAL;
		}

		@Override
		public int width(int size) {
			return screenWidth * size;
		}

		@Override
		public int height(int size) {
			return screenHeight;
		}

		@Override
		public int point(int left, int top) {
			return left;
		}

		@Override
		public int center(int currentIndex) {
			return screenWidth*currentIndex + screenWidth/2;
		}

		@Override
		public int axisSize() {
			return getWidth();
		}

		@Override
		public void scrollBy(int amount) {
			ContentPaginator.this.scrollBy(amount, 0);
		}

		@Override
		public int resistanceBorder() {
			return ScreenInfo.isPortrait() ? 240 : 120;
		}
		
		@Override
		public void move(MovementTracker.CardinalDirection directionOfMove) {
			if(directionOfMove == MovementTracker.CardinalDirection.EAST)
				movePrevious();
			else if(directionOfMove == MovementTracker.CardinalDirection.WEAST)
				moveNext();
		}

	}
	
	/**
	 * Axis-specific operations, so the paginator's logic stays the same for either orientation.
	 */
	private interface OrientationModifier {
		public int pinpoint(int index);
		public int scrollAmount();
		public void scrollTo(int value);
		public void smoothScrollTo(int value);
		public void createViewAt(int index);
		public void scrollBy(MovementTracker moveTracker);
		public MovementTracker.Direction opositeDirection();
		public int width(int size);
		public int height(int size);
		public int point(int left, int top);
		public int center(int currentIndex);
		public int axisSize();
		public void scrollBy(int amount);
		public int resistanceBorder();
		public boolean hasNeighborView(MovementTracker.CardinalDirection dir);
		public void move(MovementTracker.CardinalDirection directionOfMove);
	}
	
	public enum Orientation {
		
		HORIZONTAL {
			@Override
			OrientationModifier modifier(ContentPaginator instance) {
				return instance.new HorizontalOrientationModifier();
			}
		},
		VERTICAL {
			@Override
			OrientationModifier modifier(ContentPaginator instance) {
				return instance.new VerticalOrientationModifier();
			}
		};
		
		/**
		 * Each constant builds a modifier bound to the given paginator instance.
		 */
		abstract OrientationModifier modifier(ContentPaginator instance);
	}
	
	/**
	 * Adapter which holds the page views
	 */
	public static abstract class ContentAdapter extends BaseAdapter {

		/**
		 * Number of page slots the container is sized for: set to getCount by setContentAdapter
		 * and raised by showPreview.
		 */
		private int internalCount;

		public abstract ContentView view(int index);
		public abstract boolean exists(int index);
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	}

	@Override
	public void showContent() {
		// Nothing is shown while the adapter reports no pages.
		if(adapter.internalCount != 0)
			currentView.showContent();
	}

	@Override
	public void showPreview() {
		// Builds or previews the current page and both neighbours.
		showPreview(currentIndex - 1);
		showPreview(currentIndex);
		showPreview(currentIndex + 1);
	}

	@Override
	public void zoom(float x, float y) {
		currentView.zoom(x, y);
	}

	@Override
	public boolean scaleEnd(ScaleGestureDetector detector) {
		return currentView.scaleEnd(detector);
	}

	@Override
	public boolean scale(ScaleGestureDetector detector) {
		return currentView.scale(detector);
	}

	@Override
	public boolean scaleBegin(ScaleGestureDetector detector) {
		return currentView.scaleBegin(detector);
	}

	@Override
	public boolean dispatchLongPress(MotionEvent evt) {
		return currentView.dispatchLongPress(evt);
	}

	@Override
	public void openDynamic(String idDynamic) {
	}

	@Override
	public Bitmap preview() {
		return null;
	}

	public void setOnIndexChangeListener(Listener<Integer> onIndexChangeListener) {
		this.onIndexChangeListener = onIndexChangeListener;
	}

	public void redrawCurrent() {
		currentView.reloadContent();
	}
	
	public void invalidateContent() {
		tearDown();
		System.gc();
		// Rebuilds with index -1, so no page is created and the scroll offset is kept.
		setContentAdapter(adapter, -1);
	}
	
	public void invalidateContentAndNavigateToThis() {
		tearDown();
		System.gc();
		// Rebuilds the container and returns to the page that was current.
		setContentAdapter(adapter, currentIndex);
	}
}
