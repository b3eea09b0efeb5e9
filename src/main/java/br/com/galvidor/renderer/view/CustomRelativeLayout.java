/*
 * Behaves as a plain RelativeLayout for touch dispatch and then logs every child view at debug
 * level, returning the normal dispatch result.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

	public CustomRelativeLayout(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean status = super.dispatchTouchEvent(ev);
		for (int i = 0; i < getChildCount(); i++) {
			Log.d("CustomLayout", "view: " + getChildAt(i));
		}
		return status;
	}
}
