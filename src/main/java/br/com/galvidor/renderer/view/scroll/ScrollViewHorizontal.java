/*
 * A horizontal scroller that first offers each touch gesture to its current page view and handles
 * the gesture itself only after that view declines an event. A MovementTracker classifies the
 * drag, and once the drag is judged vertical it is left unconsumed. In paging mode, releasing the
 * touch snaps to a page edge, and a long drag moves actualIndex by one page. actualIndex and
 * currentView are shared by touch handling, setView and goToIndex. setView or setCurrentView must
 * run before the first touch, because dispatchTouchEvent calls currentView directly.
 */
package br.com.galvidor.renderer.view.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import br.com.galvidor.commons.awt.MotionEventInfo;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.awt.MovementTracker.CardinalDirection;
import br.com.galvidor.commons.awt.MovementTracker.Direction;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.view.PageView;
import br.com.galvidor.renderer.view.PostInflateView;
import br.com.galvidor.renderer.view.ViewContainer;

public class ScrollViewHorizontal extends HorizontalScrollView {
	
	private MovementTracker moveTracker;
	
	private boolean assumeEvents;
	private boolean paging;
	private final Context context;
	private int actualIndex;
	private View currentView;

	public ScrollViewHorizontal(Context context) {
		super(context);
		this.context = context;
		init();
	}

	
	public ScrollViewHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init() {
		setHorizontalScrollBarEnabled(false);
		moveTracker = new MovementTracker();
		setActualIndex(0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After this call the content group is gone, so getChildAt(0) has nothing to return until
		// setView is called again.
		removeAllViews();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// A down event resets the per-gesture state and always goes to both the page and this
		// view. It returns true so that this view receives the rest of the gesture.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			moveTracker.reset();
			assumeEvents = false;
			currentView.dispatchTouchEvent(ev); 
			onTouchEvent(ev);
			return true;
		}
		
		// Events go to the page until it returns false for one. assumeEvents then stays true, so
		// this view handles every later event up to the next down.
		if (!assumeEvents) {
			boolean successDispatch = currentView.dispatchTouchEvent(ev);
			if (successDispatch) {
				return true;
			}
			assumeEvents = true;
		}
        return onTouchEvent(ev);
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean consumed = true;

		if (evt.getAction() == MotionEvent.ACTION_UP) {
			if (isPaging()) {
				centralizeContent();
			} else {
				super.onTouchEvent(evt);
			}
			moveTracker.reset();
		} else {
			// Once the tracker has locked the gesture as vertical, every later non-up event
			// returns false.
			if (moveTracker.direction() == Direction.VERTICAL) {
				consumed = false;
			} else {
				if (moveTracker.track(evt)) {
					if (moveTracker.direction() == Direction.HORIZONTAL) {
						// The first horizontal classification runs the page's tap-close-all
						// action. This cast requires currentView to be a ViewContainer.
						ViewContainer viewContainer = (ViewContainer) currentView;
						Sub mSub = viewContainer.getSub();
						if (mSub.getTapCloseAll() != null) {
							viewContainer.execute(mSub.getTapCloseAll());
						}
					}
					consumed = (moveTracker.direction() == Direction.HORIZONTAL);
				} else {
					// While the direction is undecided, only down events reach the superclass
					// scrolling.
					if (moveTracker.direction() == Direction.INDETERMINATED) {
						if (MotionEventInfo.isDown(evt)) {
							super.onTouchEvent(evt);
						}
					} else {
						super.onTouchEvent(evt);
					}
				}
			}
		}
		return consumed;
	}

	private void centralizeContent() {
		CardinalDirection cDirection = moveTracker.cardinalDirection();
		if (CardinalDirection.isHorizontal(cDirection)) {
			double moveDistance = moveTracker.distanceFromDown();
			// A drag shorter than 100 tracker units snaps back to the current page. A longer drag
			// steps one page: EAST gives -1 and WEAST gives +1, so index 2 with a 150-unit EAST
			// drag becomes 1.
			if (Math.abs(moveDistance) < 100) {
				centralizeActual();
			} else {
				int newIndex = getActualIndex();
				newIndex += (cDirection == CardinalDirection.EAST) ? -1 : (cDirection == CardinalDirection.WEAST) ? 1 : 0;
				setActualIndex(newIndex);
				
				ViewGroup content = (ViewGroup)getChildAt(0);
				
				// A step past either end restores the index, and no scroll or page swap happens.
				if (getActualIndex() == -1) {
					setActualIndex(0);
				} else if (getActualIndex() == content.getChildCount()) {
					setActualIndex(getActualIndex() - 1);
				} else {
					// The old page is torn down before currentView is switched, and the new page
					// is then displayed.
					View toCentralize = centralizeActual();
					if (currentView instanceof PageView) {
						// Release the views that are no longer being used
						((PageView)currentView).tearDown();
					}
					currentView = toCentralize;
					if (currentView instanceof PostInflateView) {
						// Load the currently used views images
						((PostInflateView)currentView).display();
					}
				}
			}
		}
	}
	
	private View centralizeActual() {
		ViewGroup content = (ViewGroup)getChildAt(0);
		View centralized = content.getChildAt(getActualIndex());
		this.smoothScrollTo(centralized.getLeft(), 0);
		return centralized;
	}
	
	public void setView(ViewGroup view) {
		// The content group's children are the pages, and the first one starts as currentView.
		this.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		currentView = view.getChildAt(0);
		
		if (currentView instanceof PostInflateView) {
			((PostInflateView)currentView).display();
		}
	}
	
	public void setPaging(boolean paging) {
		this.paging = paging;
	}
	
	public boolean isPaging() {
		return paging;
	}
	
	
	/**
	 * Repeats scrollTo every 10 ms until getScrollX() equals x, to cover scrolls made before
	 * layout allows that offset. Once laid out, an x past the end stops at the end.
	 */
	public void scrollWhenAvailable(final int x) {
		if (x != getScrollX()) {
			scrollTo(x, 0);
			if (!isLaidOut()) postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollWhenAvailable(x);
				}
			}, 10);
		}
	}
	
	public void goToIndex(int index, int pageWidth) {
		setActualIndex(index);
		if (currentView != null && currentView instanceof PageView) {
			((PageView)currentView).tearDown();
		}
		
		ViewGroup content = (ViewGroup)getChildAt(0);
		currentView = content.getChildAt(getActualIndex());
		if (currentView instanceof PostInflateView) {
			((PostInflateView)currentView).display();
		}
		// The offset assumes every page is pageWidth wide, so index 3 with a width of 720 scrolls
		// to 2160.
		scrollWhenAvailable(pageWidth * index);
	}

	public void setActualIndex(int index) {
		actualIndex = index;
	}

	public int getActualIndex() {
		return actualIndex;
	}
	
	public Context context() {
		return context;
	}

	protected void setCurrentView(View view) {
		this.currentView = view;
	}
	
}
