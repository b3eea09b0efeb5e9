/*
 * Draws a pin bitmap centred on a position, lets the user drag it and reports the pin's screen
 * rectangle to a SelectionListener. A press within 26 px of the pin starts a drag, and move events
 * then relocate the pin inside fixed margins; lifting confirms the position. A press away from the
 * pin confirms the current position at once. notifyUp calls the listener unconditionally, so
 * setOnSelectionListener must be called before touches arrive.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.renderer.R;

public class SelectionView extends View {

	private Paint blank = new Paint();
	private Bitmap pin;
	private final Rect pinBounds;
	private final Vector2D pinPos;
	
	/**
	 * True only between a down on the pin (or setAlreadyTouching(true)) and the next confirmation;
	 * move events are ignored while it is false.
	 */
	private boolean draggingPin;
	private MovementTracker tracker;
	
	private SelectionListener selectionListener;
	
	public SelectionView(Context context) {
		super(context);		
		pin = BitmapFactory.decodeResource(this.getResources(), R.drawable.pin_blue);
		pinPos = new Vector2D();
		pinBounds = new Rect(0, 0, pin.getWidth(), pin.getHeight());
		tracker = new MovementTracker();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean result = false;
		LogU.v("SelectionView", "onTouchEvent");
		if (this.getVisibility() != View.GONE) {
			tracker.track(evt);
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				// A 52 x 52 square centred on the touch, so the pin is grabbed even when the
				// finger lands up to 26 px outside its rectangle.
				RectF touch = create(evt.getX(), evt.getY(), 26f);
				draggingPin = RectF.intersects(this.pinOnScreenBounds(), touch);
				if (!draggingPin) {
					this.notifyUp();
					invalidate();
					return true;
				}
			} else if (evt.getAction() == MotionEvent.ACTION_MOVE) {
				System.out.println("MOVE");
				if (!draggingPin) return result;
				this.setPinPos(new Vector2D(evt));				
				invalidate();
			} else if (evt.getAction() == MotionEvent.ACTION_UP) {
				this.notifyUp();
				invalidate();				
			}
			result = true;
		}
		return result;		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		LogU.d("Anotação", "selectionView dispatchTouchEvent");
		return true;
	}

	
	public void notifyUp(){
		selectionListener.onConfirmSelection(this.pinOnScreenBounds());
		draggingPin = false;
	}
	
	private RectF create(float x, float y, float dif) {
		return new RectF(x - dif, y - dif, x + dif, y + dif);		
	}

	@Override
	public void onDraw(Canvas canvas){
		if (pinPos != null){
			canvas.save();
			canvas.drawBitmap(pin, this.pinBounds, this.pinOnScreenBounds(), this.blank);
			canvas.restore();
		}		
	}
	
	/**
	 * Uses the same centring as the private overload but for any position, so callers can get the
	 * pin rectangle for a point without moving the pin.
	 */
	public RectF pinOnScreenBounds(Vector2D pinPos){
		RectF position = new RectF(pinBounds);
		position.offset(pinPos.x - position.width() / 2, pinPos.y - position.height() / 2);
		return position;
	}

	/**
	 * Centres the bitmap rectangle on pinPos: a 40 x 60 pin at (100, 100) gives (80, 70, 120,
	 * 130).
	 */
	private RectF pinOnScreenBounds(){
		RectF position = new RectF(pinBounds);
		position.offset(pinPos.x - position.width() / 2, pinPos.y - position.height() / 2);
		return position;
	}

	public boolean isVisible(){
		return this.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	public void setPinPos(Vector2D pos){
		// A position outside the margins is ignored and the pin stays put. On a 400 px wide view,
		// x must lie strictly between 20 and 390, and y strictly between 20 and height - 20.
		if (pos.x > 20 && pos.y > 20 && pos.x < this.getWidth() - 10 && pos.y < this.getHeight() - 20){
			pinPos.set(pos);
		}
	}

	public interface SelectionListener {
		public void onConfirmSelection(RectF bounds); 
	}

	public void setOnSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Lets a caller that already holds a touch on the pin start a drag without a fresh down event.
	 */
	public void setAlreadyTouching(boolean alreadyTouchingPin) {
		this.draggingPin = alreadyTouchingPin;		
	}
}
