/*
 * A Gallery that separates vertical drags from horizontal ones. Touches go through a
 * MovementTracker; once a gesture's direction is fixed, vertical moves are dispatched to the
 * children and horizontal moves go straight to the Gallery's onTouchEvent so it pages. A
 * LongClickDetector sets consumeLong, and the Gallery's own long-press handling runs only after
 * the detector has seen a long press. Flings go to the current NavigationMode, and
 * setScrollingEnabled(false) makes both flings and scrolls no-ops.
 */
package br.com.galvidor.commons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import br.com.galvidor.commons.awt.LongClickDetector;
import br.com.galvidor.commons.awt.MovementTracker;

public class PageGallery extends Gallery {

	/**
	 * Inertial hands the fling to Gallery's own physics. Navigate turns any fling into a single
	 * step, whatever its speed.
	 */
	public static enum NavigationMode {
		Inertial {
			@Override
			boolean onFling(PageGallery instance, MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return instance.superFling(e1, e2, velocityX, velocityY);
			}
		},
		Navigate {
			@Override
			boolean onFling(PageGallery instance, MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// A finger moving left to right (e1.x < e2.x) sends DPAD_LEFT, so the gallery
				// steps to the previous item. No KeyEvent object is passed, only the key code.
				instance.onKeyDown(e1.getX() < e2.getX() ? KeyEvent.KEYCODE_DPAD_LEFT
						: KeyEvent.KEYCODE_DPAD_RIGHT, null);
				return true;
			}
		};

		abstract boolean onFling(PageGallery instance, MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY);
	}

	private final MovementTracker tracker;
	/**
	 * True while scrolling is disabled; set through setScrollingEnabled.
	 */
	private boolean stuck = false;
	/**
	 * Set once a gesture's movement is recognised as non-vertical. It decides whether the final UP
	 * or CANCEL goes to onTouchEvent or to normal dispatch.
	 */
	private boolean assumeEvents;
	private boolean consumeLong;
	private PageGallery.NavigationMode navigationMode = NavigationMode.Inertial;
	private LongClickDetector longDetector = new LongClickDetector(
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public void onLongPress(MotionEvent e) {
					consumeLong = true;
				}
			});

	public PageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		tracker = new MovementTracker();
		setUnselectedAlpha(1.0f);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// consumeLong is cleared after every call, so one detected long press lets through at most
		// one Gallery long press.
		if (consumeLong) {
			super.onLongPress(e);
		}
		consumeLong = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent evt) {

		longDetector.track(evt);

		if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
			longDetector.cancelLongPress();
		}

		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			// Keep event
			consumeLong = false;
			// The DOWN goes both to the children and to the Gallery's onTouchEvent, so both have
			// started the gesture before its direction is known.
			super.dispatchTouchEvent(evt);
			super.onTouchEvent(evt);
			assumeEvents = false;
			tracker.reset();
			// Returning true keeps the remaining events of the gesture flowing to this view.
			return true;
		} else {

			// Fixed Movement
			switch (tracker.direction()) {
			case VERTICAL:
				// Vertical gestures go only to the children.
				super.dispatchTouchEvent(evt);
				return true;
			case HORIZONTAL:
				// Horizontal gestures skip the children and drive the Gallery's scrolling
				// directly.
				super.onTouchEvent(evt);
				return true;
			case INDETERMINATED:
				break;
			}

			if (tracker.track(evt)) {
				// Notice: This flag refers "horizontal / vertical movement", not
				// only up/down or right/left.

				if (tracker.direction() != MovementTracker.Direction.VERTICAL) {
					assumeEvents = true;
				}

				// The event that reveals the movement is consumed without being forwarded.
				return true;
			} else if (evt.getAction() == MotionEvent.ACTION_UP
					|| evt.getAction() == MotionEvent.ACTION_CANCEL) {
				// A gesture that moved sideways ends in onTouchEvent, where the Gallery settles
				// its scroll; otherwise the release goes to the children.
				if (assumeEvents) {
					return super.onTouchEvent(evt);
				} else {
					return super.dispatchTouchEvent(evt);
				}
			}
		}

		// Events with no detected movement that are not a release fall back to normal dispatch.
		return super.dispatchTouchEvent(evt);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (stuck) {
			return true;
		}
		return navigationMode.onFling(this, e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (stuck) {
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	protected boolean superFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Gives NavigationMode a way to reach Gallery's original fling, which this class's
		// override hides.
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	public void setScrollingEnabled(boolean b) {
		stuck = !b;
	}

}
