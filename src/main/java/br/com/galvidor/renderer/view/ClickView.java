/*
 * Turns raw touches into taps while letting swipes pass. Each gesture restarts a MovementTracker
 * on ACTION_DOWN. Once the tracker reports a direction, every further event of that gesture
 * returns false, and only an ACTION_UP reached without one calls the listener.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import br.com.galvidor.commons.awt.MovementTracker;

/**
 * Trata imagens que implementam clicks.
 */
public class ClickView extends View {

    private OnClickListener onClickListener;

    private MovementTracker tracker = new MovementTracker();

    public ClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the listener in its own field instead of passing it to View, so clicks come only from
     * dispatchTouchEvent; with no listener set, every touch returns false.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.onClickListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (onClickListener == null) {
            return false;
        }

        boolean result = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            tracker.reset();
        }

        // track is skipped once a direction is known; otherwise returning true claims the gesture,
        // so later events including ACTION_UP keep arriving.
        if (tracker.direction() != MovementTracker.Direction.INDETERMINATED || tracker.track(event)) {
            result = false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            onClickListener.onClick(this);
            result = true;
        } else {
            result = true;
        }

        return result;
    }

}
