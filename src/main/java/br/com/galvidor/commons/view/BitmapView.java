/*
 * Draws one bitmap stretched over the whole view, with an optional drawable painted on top. The
 * view turns raw touch events into click and long-click callbacks itself instead of using View's
 * built-in handling. Touches pass through a MovementTracker; once it detects a horizontal or
 * vertical move, the gesture is declined and no click fires. A release within 200 ms with no
 * movement counts as a click. The cancelClick flag is shared by the touch path and the long-press
 * callback, so a fired long press blocks the click on release. Replacing or tearing down the image
 * recycles the old bitmap.
 */
package br.com.galvidor.commons.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import br.com.galvidor.commons.awt.LongClickDetector;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.image.Paints;
import br.com.galvidor.commons.util.Cleanable;

// TODO: Javadoc
public class BitmapView extends View implements Cleanable {
	
	private final Paint paint;
	private Bitmap image;
	private Drawable drawable;
	private Rect rect;
	
	private View.OnClickListener onClickListener;
	private View.OnLongClickListener onLongClickListener;
	/**
	 * Reset to false on each ACTION_DOWN. It is set true by ACTION_CANCEL, by detected movement or
	 * by a fired long press, after which ACTION_UP produces no click.
	 */
	private volatile boolean cancelClick;
	private final LongClickDetector longDetector;
	private final MovementTracker tracker;
	
	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		setLayerType(LAYER_TYPE_SOFTWARE, Paints.BLANK);
		longDetector = new LongClickDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				// The guard keeps a long press from firing after the gesture was already cancelled
				// by movement.
				if (! cancelClick) {
					onLongClickListener.onLongClick(BitmapView.this);
					cancelClick = true;
				}
			}
		});
		tracker = new MovementTracker();

	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// With no listeners the view declines every event, so touches fall through to whatever
		// would handle them next.
		if (onLongClickListener == null && onClickListener == null) {
			return false;
		} else {
			// The detector only sees events when a long-click listener is set, so its onLongPress
			// never calls a null listener.
			if (onLongClickListener != null) {
				longDetector.track(event);
			}
			
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				longDetector.cancelLongPress();
				tracker.reset();
				cancelClick = true;
				return true;
			} else {

				// Each new gesture starts clean: clicks allowed again and the movement history
				// cleared.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					cancelClick = false;
					tracker.reset();
				}

				// Once the tracker has fixed a direction, every remaining event of the gesture is
				// declined.
				switch (tracker.direction()) {
				case HORIZONTAL:
				case VERTICAL:
					return false;
				case INDETERMINATED:
					if (tracker.track(event)) {
						// Movimento detectado, não deve clicar nunca.
						cancelClick = true;
						// A pending long press is cancelled along with the click, so a drag
						// produces neither callback.
						longDetector.cancelLongPress();
						return false;
					} else if (event.getAction() == MotionEvent.ACTION_UP && ! cancelClick) {
						// Soltou, equivalente a clique.
						if (! tracker.firstEventFromMove() && tracker.timeSinceDown() < 200 && onClickListener != null) {
							// A click fires only for a release less than 200 ms after the down.
							// For example, a tap released at 150 ms clicks, one held 250 ms does
							// not, and neither fires if the first event came from a move.
							onClickListener.onClick(this);
						}
						return true;
					} 
					
					// Returning true for non-moving events keeps the rest of the gesture coming to
					// this view.
					return true;
				}
				
				return true;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// dispatchTouchEvent never calls super, so this is not reached through this view's own
		// dispatch. Returning false keeps View's click handling out of the way.
		return false;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The destination covers the full view. onDraw scales the bitmap into it without keeping
		// its aspect ratio.
		rect = new Rect(0, 0, w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// A recycled bitmap is skipped, and the overlay drawable is drawn only when there is a
		// usable image.
		if (image != null && !image.isRecycled()) {
			canvas.drawBitmap(image, null, rect, paint);

			if (drawable != null) {
				drawable.setBounds(rect);

				canvas.save();
				drawable.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	public void setDrawableLayer(Drawable d) {
		// The old drawable's callback is cleared before the swap. No invalidate is issued, so the
		// new overlay appears at the next redraw.
		tearDownDrawable();
		drawable = d;
	}
	
	/**
	 * Used to set a bitmap for drawing.
	 * @param bitmap
	 */
	public void setImageBitmap(Bitmap bitmap) {
		// The previous bitmap is recycled, so a caller must not keep using a bitmap it handed in
		// earlier.
		tearDownBitmap();
		image = bitmap;
		invalidate();
	}
	
	/**
	 * Used to set a drawable resource as bitmap.
	 * @param resourceId
	 */
	public void setImageResource(int resourceId) {
		tearDownBitmap();
		image = BitmapFactory.decodeResource(getResources(), resourceId);
		invalidate();
	}

	@Override
	public void tearDown() {
		// Cleanable hook: releases the bitmap, detaches the overlay and drops the drawing cache,
		// after which onDraw draws nothing.
		tearDownBitmap();
		tearDownDrawable();
		destroyDrawingCache();
	}

	private void tearDownDrawable() {
		if (drawable != null) {
			drawable.setCallback(null);
		}
		drawable = null;
	}
	
	private void tearDownBitmap() {
		if (image != null) {
			// Recycling frees the pixel data; onDraw's isRecycled check keeps such a bitmap from
			// being drawn.
			image.recycle();
		}
		image = null;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		onClickListener = l;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		onLongClickListener = l;
	}
	
}
