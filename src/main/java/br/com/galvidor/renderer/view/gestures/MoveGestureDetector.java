package br.com.galvidor.renderer.view.gestures;

import android.graphics.PointF;

/**
 * How far the focus of the fingers moved, as Image360View.onMove reads it. Nothing in the app creates
 * one or feeds it touches, so only the read is here.
 */
public class MoveGestureDetector {

	private final PointF focusDelta = new PointF();

	public PointF getFocusDelta() {
		return focusDelta;
	}
}
