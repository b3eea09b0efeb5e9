package br.com.galvidor.renderer.view.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers on the screen and reports how far it turned
 * since the last accepted event. The angle is measured counter-clockwise on the screen, so a
 * positive delta means the fingers turned counter-clockwise.
 */
public class RotateGestureDetector {
	
	public interface OnRotateGestureListener {
		/**
		 * Returns true when the delta was used; the next delta is then measured from this event.
		 * Otherwise the deltas add up until the listener takes them.
		 */
		public boolean onRotate(RotateGestureDetector detector);
	}
	
	public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}
	}
	
	private final OnRotateGestureListener listener;
	
	private boolean rotating;
	
	private float previousDegrees;
	
	private float currentDegrees;
	
	public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
		this.listener = listener;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// A new finger may change which two fingers are followed: start again from here.
			rotating = start(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			rotating = start(event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			if (rotating && event.getPointerCount() > 1) {
				currentDegrees = degreesOf(event, 0, 1);
				if (listener.onRotate(this))
					previousDegrees = currentDegrees;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			rotating = false;
			break;
		}
		return true;
	}
	
	/**
	 * The turn in degrees, in (-180, 180], between the last accepted event and the current one.
	 */
	public float getRotationDegreesDelta() {
		float delta = (currentDegrees - previousDegrees) % 360;
		if (delta > 180)
			delta -= 360;
		else if (delta <= -180)
			delta += 360;
		return delta;
	}
	
	/**
	 * Takes the first two fingers that stay down, leaving out the one at skipIndex (-1 for none).
	 * Returns false when fewer than two stay down.
	 */
	private boolean start(MotionEvent event, int skipIndex) {
		int first = -1;
		int second = -1;
		for (int i = 0; i < event.getPointerCount() && second < 0; i++) {
			if (i == skipIndex)
				continue;
			if (first < 0)
				first = i;
			else
				second = i;
		}
		if (second < 0)
			return false;
		previousDegrees = degreesOf(event, first, second);
		currentDegrees = previousDegrees;
		return true;
	}
	
	private static float degreesOf(MotionEvent event, int first, int second) {
		// The screen's y axis points down, so it is flipped to measure counter-clockwise.
		double dx = event.getX(second) - event.getX(first);
		double dy = event.getY(first) - event.getY(second);
		return (float) Math.toDegrees(Math.atan2(dy, dx));
	}
}
