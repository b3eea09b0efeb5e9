/*
 * Places child views at absolute positions and routes touches itself. Each gesture goes to the
 * child under its down point, shifted into that child's coordinates, and that child keeps focus
 * until the pointer leaves it or the gesture is cancelled, when it gets a cancel. With a click
 * listener set, the listener sees every event first in dispatchTouchEvent. onTouchEvent then uses
 * a long-press detector and a movement tracker to report only taps that were not long pressed.
 * Detaching from the window tears the container down.
 */
package br.com.galvidor.commons.view;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import br.com.galvidor.commons.awt.Listener;
import br.com.galvidor.commons.awt.LongClickDetector;
import br.com.galvidor.commons.awt.MotionEventInfo;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.util.Cleanable;

public class ViewContainer extends AbsoluteLayout implements Cleanable {

    /**
     * Child that received the last down event. It is cleared whenever it is sent a cancel or a new
     * down arrives.
     */
    private View focusedView;
    private final MovementTracker tracker = new MovementTracker();
    private final LongClickDetector longDetector = new LongClickDetector(new GestureDetector.SimpleOnGestureListener() {

        @Override
        public void onLongPress(MotionEvent e) {
            cancelClick = true;
        }


    });
    /**
     * Set by the long-press callback and cleared on each down. While true, an up is consumed
     * instead of being reported as a click. Volatile, so a write from the callback is visible to
     * touch handling.
     */
    private volatile boolean cancelClick;
    private Listener<MotionEvent> onClickListener;

    public ViewContainer(Context context) {
        super(context);
    }

    @Override
    public boolean isOpaque() {
        // Reports the container opaque, so the framework need not draw what lies behind it.
        return true;
    }

    @Override
    public void tearDown() {
        ViewUtils.destroy(this);
        removeAllViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Any detach empties the container, so its children are gone if it is attached again.
        tearDown();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean wasHandled = true;
        // With a listener set, it is asked about every event first. A false answer stops the event
        // here, unrouted and reported unhandled. Down and cancel events report handled whatever
        // the child returned.
        if (onClickListener == null || handleClick(ev)) {
            if (MotionEventInfo.isDown(ev)) {
                // A down starts a new gesture, so the old focus is dropped and the child under the
                // point is chosen afresh.
                focusedView = null;
                dispatchEvent(ev);
                onTouchEvent(ev);
            } else if (MotionEventInfo.isCancel(ev)) {
                dispatchEvent(ev);
                onTouchEvent(ev);
            } else {
                wasHandled = dispatchEvent(ev);
                onTouchEvent(ev);
            }
        } else {
            wasHandled = false;
        }
        return wasHandled;
    }

    private boolean dispatchEvent(MotionEvent ev) {
        boolean wasHandled = false;
        if (MotionEventInfo.isCancel(ev) && focusedView != null) {
            MotionEvent toDispatch = MotionEvent.obtain(ev);
            toDispatch.offsetLocation(-focusedView.getLeft(), -focusedView.getTop());
            wasHandled = focusedView.dispatchTouchEvent(toDispatch);
            toDispatch.recycle();
            return wasHandled;
        }
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Children are tested in index order, so where bounds overlap the lowest-index child
            // wins.
            if (!BoundsUtils.from(child).contains(ev.getX(), ev.getY())) {
                continue;
            }
            // When the pointer crosses onto another child, only the old child is cancelled and
            // this event is dropped. Later events then reach the new child, though it never saw a
            // down.
            if (focusedView != child && focusedView != null) {
                // shift send a cancel to last focused view
                MotionEvent e = MotionEvent.obtain(ev);
                e.setAction(MotionEvent.ACTION_CANCEL);
                focusedView.dispatchTouchEvent(e);
                e.recycle();
                focusedView = null;
                return wasHandled;
            }
            MotionEvent toDispatch = MotionEvent.obtain(ev);
            // A child at left 40, top 10 sees a touch at (50, 30) as (10, 20).
            toDispatch.offsetLocation(-child.getLeft(), -child.getTop());
            wasHandled = child.dispatchTouchEvent(toDispatch);
            toDispatch.recycle();
            if (MotionEventInfo.isDown(ev)) {
                // focus was found so no need to search over children
                focusedView = child;
            }
            return wasHandled;
        }
        // no child under the event: cancel the previously focused view
        if (focusedView != null) {
            MotionEvent e = MotionEvent.obtain(ev);
            e.setAction(MotionEvent.ACTION_CANCEL);
            focusedView.dispatchTouchEvent(e);
            e.recycle();
            focusedView = null;
        }
        return wasHandled;
    }

    public void setOnClickListener(Listener<MotionEvent> onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean wasHandled = false;

        if (onClickListener != null) {
            longDetector.track(event); // tracks event to detect long press
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A down resets the long-press and movement state, so each gesture is judged on
                // its own.
                cancelClick = false;
                tracker.reset();
            }

            //only care about tracking small movements and ignores bigger ones
            MovementTracker.Direction direction = tracker.direction();

            // Events are tracked only while no direction is known. When track returns true, the
            // event is left unhandled.
            if (direction == MovementTracker.Direction.INDETERMINATED) {
                if (!tracker.track(event)) {
                    if (event.getAction() == MotionEvent.ACTION_UP && !cancelClick) {
                        wasHandled = handleClick(event);
                    } else {
                        // just consumes events
                        wasHandled = true;
                    }
                }
            }

        }
        return wasHandled;
    }

    private boolean handleClick(MotionEvent evt) {
        return onClickListener.on(evt);
    }

    /**
     * Returns true when any child's bounds contain the point, scanning from the last child to the
     * first and stopping at the first hit.
     */
    public boolean onLongPress(android.view.MotionEvent e) {
        boolean consume = false;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            RectF viewBounds = BoundsUtils.from(child);
            if (viewBounds.contains(e.getX(), e.getY())) {
                consume = true;
                break;
            }
        }
        return consume;
    }

    private MotionEvent transform(MotionEvent event, float dx, float dy) {
        // Copy without history points, moved by dx and dy. The caller must recycle it.
        MotionEvent e = MotionEvent.obtainNoHistory(event);
        e.setLocation(event.getX() + dx, event.getY() + dy);
        return e;
    }

    public void dispatchDraw(RectF visibleArea) {
        for (int i = 0; i < getChildCount(); i++) {
        }
    }

}
