/*
 * The vertical counterpart of the horizontal pager, with the same child-first event routing,
 * tracker-based classification and index paging. When not paging, events passed to the child are
 * shifted by the scroll offset and then shifted back for this view. An up event always returns
 * false from onTouchEvent. add makes the passed group itself currentView, while setView uses the
 * group's first child. Only the single-argument constructor exists.
 */
package br.com.galvidor.renderer.view.scroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import br.com.galvidor.commons.awt.MotionEventInfo;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.awt.MovementTracker.CardinalDirection;
import br.com.galvidor.commons.awt.MovementTracker.Direction;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.view.PageView;
import br.com.galvidor.renderer.view.PostInflateView;
import br.com.galvidor.renderer.view.ViewContainer;

public class ScrollViewVertical extends ScrollView {

	private MovementTracker moveTracker;
	
	private boolean assumeEvents;
	private boolean paging;
	private int actualIndex;
	private View currentView;

	public ScrollViewVertical(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		moveTracker = new MovementTracker();
		actualIndex = 0;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean consumed = true;
		
		// The down event goes to both the child and this view. dispatchTouchEvent returns true, so
		// the rest of the gesture arrives here.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			moveTracker.reset();
			assumeEvents = false;
			if (!isPaging()) {
				// Moving from view to content coordinates: with scrollY 400, a touch at y 50
				// reaches the child as 450.
				ev.setLocation(ev.getX() + getScrollX(), ev.getY() + getScrollY());
			}
			currentView.dispatchTouchEvent(ev); 
			if (!isPaging()) {
				ev.setLocation(ev.getX() - getScrollX(), ev.getY() - getScrollY());
			}
			onTouchEvent(ev); 
		} else {
			// Once the child has declined an event, assumeEvents routes the rest of the gesture
			// straight to onTouchEvent.
			if (assumeEvents) {
				consumed = onTouchEvent(ev);
			} else {
				if (!isPaging()) {
					// When not paging, the child gets the event shifted by the scroll offset;
					// it is shifted back before onTouchEvent if the child declines.
					ev.setLocation(ev.getX() + getScrollX(), ev.getY() + getScrollY());
				}
				
				boolean dispatchStatus = currentView.dispatchTouchEvent(ev);
				if (!dispatchStatus) {
					assumeEvents = true;
					if (!isPaging()) {
						ev.setLocation(ev.getX() - getScrollX(), ev.getY() - getScrollY());
					}
					consumed = onTouchEvent(ev);
				} 
			}
		}
		
		return consumed;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Routing to the child is done explicitly in dispatchTouchEvent, which does not call the
		// superclass dispatch.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean consumed = true;
		
		if (evt.getAction() == MotionEvent.ACTION_UP) {
			// An up event with no decided direction, such as a tap, skips snapping and leaves the
			// tracker as it is.
			if (moveTracker.direction() != Direction.INDETERMINATED) {
				if (isPaging()) {
					centralizeContent();
				} else {
					super.onTouchEvent(evt);
				}
				moveTracker.reset();
			}
			consumed = false;
		} else {
			// Once the gesture is locked as horizontal, events are left unconsumed.
			if (moveTracker.direction() == Direction.HORIZONTAL) {
				consumed = false;
			} else {
				if (moveTracker.track(evt)) {
					if (moveTracker.direction() == Direction.VERTICAL) {
						// The first vertical classification runs the tap-close-all action, which
						// requires currentView to be a ViewContainer.
						ViewContainer viewContainer = (ViewContainer) currentView;
						Sub mSub = viewContainer.getSub();
						if (mSub.getTapCloseAll() != null) {
							viewContainer.execute(mSub.getTapCloseAll());
						}
					}
					consumed = (moveTracker.direction() == Direction.VERTICAL);
				} else {
					if (evt.getAction() != MotionEvent.ACTION_UP) {
						if (moveTracker.direction() == Direction.INDETERMINATED) {
							// While the direction is undecided, events other than down return true
							// without reaching the superclass scroll.
							if (!MotionEventInfo.isDown(evt)) {
								return true;
							}
						}
						super.onTouchEvent(evt);
					}
				}
			}
		}
        
		return consumed;
	}

	private void centralizeContent() {
		CardinalDirection cDirection = moveTracker.cardinalDirection();
		if (CardinalDirection.isVertical(cDirection)) {
			ViewGroup content = (ViewGroup)getChildAt(0);
			
			double moveDistance = moveTracker.distanceFromDown();
			// A drag under 100 units snaps back to the top of the current child.
			if (Math.abs(moveDistance) < 100) {
				View centralized = content.getChildAt(actualIndex);
				this.smoothScrollTo(0, centralized.getTop());
			} else {
				// NORTH gives +1 and SOUTH gives -1, so index 1 with a 250-unit NORTH drag scrolls
				// to the top of child 2. A step past either end is undone without scrolling.
				actualIndex += (cDirection == CardinalDirection.NORTH) ? 1 : (cDirection == CardinalDirection.SOUTH) ? -1 : 0;
				
				if (actualIndex == -1) {
					actualIndex = 0;
				} else if (actualIndex == content.getChildCount()) {
					actualIndex--;
				} else {
					View centralized = content.getChildAt(actualIndex);
					this.smoothScrollTo(0, centralized.getTop());
					if (currentView instanceof PageView) {
						((PageView)currentView).tearDown();
					}

					currentView = centralized;
					if (currentView instanceof PostInflateView) {
						((PostInflateView)currentView).display();
					}
				}
			}
		}
	}
	
	public int getActualIndex() {
		return actualIndex;
	}

	public void add(ViewGroup child, FrameLayout.LayoutParams params) {
		addView(child, params);
		// Here currentView is the added group itself, not its first child as in setView.
		currentView = child;
	}
	
	public void setView(ViewGroup child) {
		addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		currentView = child.getChildAt(0);
		
		if (currentView instanceof PostInflateView) {
			((PostInflateView)currentView).display();
		}
	}
	
	private boolean isPaging() {
		return paging;
	}
	
	public void setPaging(boolean paging) {
		this.paging = paging;
	}
	
	public void scrollWhenAvailable(final int y) {
		if (y != getScrollY()) {
			scrollTo(0, y);
			// Tried again only until laid out; then a y past the end stops at the end.
			if (!isLaidOut()) postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollWhenAvailable(y);
				}
			}, 10);
		}
	}

	/**
	 * The cast requires currentView to be a ViewGroup, which holds after add but depends on the
	 * page type after setView or paging.
	 */
	public ViewGroup view() {
		return (ViewGroup)currentView;
	}
}
