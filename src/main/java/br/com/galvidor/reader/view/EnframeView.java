/*
 * Wraps a view and forwards every touch to it after shifting the x coordinate left by half the
 * difference between this frame's width and the wrapped view's width.
 */
package br.com.galvidor.reader.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

//a idéia aqui é, dado uma resolução menor que a passada, centralizar a view.
public class EnframeView extends FrameLayout {
    
    private final View child;

    public EnframeView(View other) {
        super(other.getContext());
        
        child = other;
    }

    public View view() {
        return child;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return view().onTouchEvent(transform(event));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return view().dispatchTouchEvent(transform(event));
    }
    
    /**
     * The event is changed in place, not copied. Integer division truncates: a frame 801 wide
     * around a child 600 wide gives wDif 201 and a shift of 100. If the child is wider, wDif is
     * negative and x moves right.
     */
    private MotionEvent transform(MotionEvent event) {
        int wDif = getWidth() - view().getWidth();
        event.setLocation(event.getX() - wDif / 2, event.getY());
        return event;
    }

}
