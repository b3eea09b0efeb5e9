/*
 * Contract for handling a long-press MotionEvent and returning a boolean result.
 */
package br.com.galvidor.renderer.view.util;

import android.view.MotionEvent;

public interface LongTouchable {
	
	public boolean onLongPress(MotionEvent event);

}
