package br.com.galvidor.renderer.view.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows the focus, the mean point of the fingers down, and reports how far it moved since the
 * last accepted event. A finger going down or up moves the mean by itself, so the focus is taken
 * again there and no delta is reported for that event.
 */
public class MoveGestureDetector {
	
	public interface OnMoveGestureListener {
		/**
		 * Returns true when the delta was used; the next delta is then measured from this event.
		 * Otherwise the deltas add up until the listener takes them.
		 */
		public boolean onMove(MoveGestureDetector detector);
	}
	
	private final OnMoveGestureListener listener;
	
	private boolean moving;
	
	private final PointF previousFocus = new PointF();
	
	private final PointF currentFocus = new PointF();
	
	public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
		this.listener = listener;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			moving = start(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			moving = start(event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			if (moving) {
				focusOf(event, -1, currentFocus);
				if (listener.onMove(this))
					previousFocus.set(currentFocus);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			moving = false;
			break;
		}
		return true;
	}
	
	/**
	 * How far the focus moved, in pixels, between the last accepted event and the current one.
	 */
	public PointF getFocusDelta() {
		return new PointF(currentFocus.x - previousFocus.x, currentFocus.y - previousFocus.y);
	}
	
	/**
	 * Takes the focus of the fingers that stay down, leaving out the one at skipIndex (-1 for none).
	 * Returns false when none stays down.
	 */
	private boolean start(MotionEvent event, int skipIndex) {
		if (!focusOf(event, skipIndex, previousFocus))
			return false;
		currentFocus.set(previousFocus);
		return true;
	}
	
	private static boolean focusOf(MotionEvent event, int skipIndex, PointF focus) {
		float sumX = 0;
		float sumY = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skipIndex)
				continue;
			sumX += event.getX(i);
			sumY += event.getY(i);
			count++;
		}
		if (count == 0)
			return false;
		focus.set(sumX / count, sumY / count);
		return true;
	}
}
