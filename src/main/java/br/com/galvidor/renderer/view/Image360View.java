/*
 * Plays a sequence of bitmaps as a turnable 360-degree image, stepping frames either from a
 * self-reposting autoplay runnable or from horizontal finger drags. createData must run first: it
 * reads the interaction settings, sizes the frame array, shows a progress bar and starts
 * BitmapMapping, whose completion adds the ImageView, shows frame 0 and may start autoplay. Both
 * the timer and the drag listener feed an x position into moveStopMotion, which walks contentX
 * around a 50-unit loop and maps it to a frame index. On touch-down the view passes the host
 * context an InteractionListener by reflection; that listener scales, rotates and moves this view
 * through shared fields.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.renderer.model.Content.ContentFile;
import br.com.galvidor.renderer.model.Interactions;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.render.ImageRenderer;
import br.com.galvidor.renderer.view.gestures.MoveGestureDetector;
import br.com.galvidor.renderer.view.gestures.RotateGestureDetector;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Image360View extends ViewContainer{

	private final ImageRenderer renderer = new ImageRenderer(null);
	private static final Executor executor = Executors.newFixedThreadPool(3);

	private ProgressBar bar;
	private ImageView imView;
	private SubImageView imgView;
	private int currentIndex = 0;
	/**
	 * Position on a virtual loop of contentWidth units; moveStopMotion keeps it in 0..contentWidth
	 * and scales it to a frame index.
	 */
	private int contentX=0;
	private Interactions inter;
	private Sub subImage;
	private int totalImages;
	/**
	 * Step of -1 or +1 for the current moveStopMotion call; it is reset to 0 after every call, so
	 * steps never accumulate.
	 */
	private int scrollPosition;
	private Bitmap[] content;
	/**
	 * Synthetic x position for autoplay; it counts from 0 up past the image width and then
	 * restarts at 0.
	 */
	private int timerCounter=0;
	/**
	 * The x from the previous in-range moveStopMotion call; comparing against it gives the step
	 * direction.
	 */
	private int lastX;
	private Runnable onEverySecond;
	/**
	 * The runnable reposts itself only while this is false; dragging sets it, and so does reaching
	 * the repeat limit.
	 */
	boolean pause;
	private int contentWidth;
	private TimerTask task;
	private Timer motionTimer;
	private Class<?> readerActivityClass;
	private Object readerActivityObject;
	private int repeatCount;
	/**
	 * Zoom pushed onto the view by InteractionListener.apply; starts at 0.4 and onScale clamps it
	 * to 0.1..10.
	 */
	private float mScaleFactor = .4f;
	private float mRotationDegrees = 0.f;
	private float mFocusX = 0.f;
	private float mFocusY = 0.f;
	private int mImageWidth;
	private int mImageHeight;
	private Matrix mMatrix= new Matrix();
	private MoveGestureDetector mMoveDetector;
	private ScaleGestureDetector mScaleDetector;
	private RotateGestureDetector mRotateDetector;

	public Image360View(Context context){
		super(context);
	}
	
	public Image360View getView() {
		return this;
	}
	
	/**
	 * Acts only when not paused: the interval string is read as seconds, so "0.05" gives 50 ms. A
	 * positive interval posts the first step after 100 ms; zero or less sets pause instead.
	 */
	public void pauseAnimation(){
		if(!pause){
				if((int)(Float.parseFloat(inter.getFrameInterval())*1000) > 0)
					postDelayed(onEverySecond, 100);
				else
					pause = true;
		}
	}
	
	/**
	 * Sets every field the touch, timer and loader code read. Frames load asynchronously into the
	 * same content array and stay null until BitmapMapping stores them.
	 */
	public void createData(RichPage page, Sub sub){			
		subImage = sub;
		// Autoplay stays off while loading; onPostExecute or a tap decides whether to clear this.
		pause = true;
		new SubImageView(getContext(), renderer, BoundsUtils.rect(sub.rect()));
		inter = sub.props().interactions();
		List<ContentFile> files = sub.props().content().files();
		Log.v("DEBUG", files.size() + " size");
		this.content = new Bitmap[files.size()];
		
		imView = new ImageView(getContext());
		imView.setScaleType(ImageView.ScaleType.MATRIX);
		new BitmapMapping(files, page, imView, content).execute();
		
		scrollPosition=0;
		// Length of the contentX loop: 50 steps span the whole frame sequence, whatever the frame
		// count.
		contentWidth=50;
		totalImages=files.size();
		bar = new ProgressBar(getContext());
		bar.setIndeterminate(true);
		// The spinner shows until onPostExecute swaps it for the image view.
		addView(bar);
		// Queues one frame advance, then reposts itself after the frame interval while not paused.
		// Clearing pause alone does not restart it; pauseAnimation has to post it again.
		onEverySecond = new Runnable(){
			
			@Override
			public void run() {
			
				final Image360View view = getView();
				view.post(new Runnable(){
					
					@Override
					public void run() {
						// Once the counter passes the width, moveStopMotion rejects it, so one
						// tick per cycle shows no change before the reset to 0.
						if(timerCounter > imView.getWidth())
							timerCounter = 0;
						else
							timerCounter++;
						moveStopMotion(imView,timerCounter);
					}
				});
				if((int)(Float.parseFloat(inter.getFrameInterval())*1000) > 0 && !pause)
					view.postDelayed(onEverySecond, (int)(Float.parseFloat(inter.getFrameInterval())*1000));
				
			}
			};

			try {
				// Class.toString() yields "class " plus the qualified name, so stripping that
				// prefix gives a loadable name. On failure both fields stay null, and the
				// reflective calls in dispatchTouchEvent fail inside their own try.
				this.readerActivityClass = Class.forName(getContext().getClass().toString().replace("class ", ""));
				this.readerActivityObject = this.readerActivityClass.cast(getContext());

			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean retValue = true;
		int count = ev.getPointerCount();
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		Log.v("DEBUG","teste... ACTION_MOVE " + count);
		// Whole-action comparison: ACTION_DOWN and ACTION_MOVE are passed on to
		// super.dispatchTouchEvent so children receive them, and are still consumed here. Every other
		// action, including pointer actions, goes to this view's onTouchEvent.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			try {
				// getDeclaredMethod finds only methods declared directly on the context's own
				// class, not inherited ones; every touch-down hands over a new
				// InteractionListener.
				Method setInteractionMode = this.readerActivityClass.getDeclaredMethod("setInteractionMode", boolean.class);
				setInteractionMode.invoke(this.readerActivityObject, true);

				Method setInteractionListeners = this.readerActivityClass.getDeclaredMethod("setInteractionListeners", Object.class);
				setInteractionListeners.invoke(this.readerActivityObject, new InteractionListener());

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			super.dispatchTouchEvent(ev);
		}else if(ev.getAction() == MotionEvent.ACTION_MOVE){
			Log.v("DEBUG","teste... ACTION_MOVE");
			super.dispatchTouchEvent(ev);

		}else{
			retValue = onTouchEvent(ev);
		}


		return retValue;
	}


	/**
	 * An x smaller than the previous one moves contentX up by one, any other x moves it down, and
	 * an x outside 0..width is ignored. The timer's rising counter therefore walks contentX
	 * downward, while a leftward drag walks it upward.
	 */
	private void moveStopMotion(View v, int newScroll){
		if(newScroll<=v.getWidth() && newScroll >=0){		

			if(newScroll < lastX)
					scrollPosition = scrollPosition + 1; //change to +2 if you want to be faster!
			else
				scrollPosition = scrollPosition - 1; //change to -2 if you want to be faster!

			contentX = contentX + scrollPosition;
			// Keeps contentX in 0..contentWidth: 51 becomes 1 and -1 becomes 49, while exactly 50
			// stays and maps to the last frame.
			if(contentX>contentWidth){
					contentX = contentX-contentWidth; 
			}else{
				if(contentX<0)
					contentX = contentWidth+contentX; 
			}



			// Integer scaling: with 36 frames and contentX 25, 25*100/50 is 50, 35*50 is 1750, and
			// 1750/100 gives frame 17.
			int rollImageIndex=(totalImages-1)*((contentX*100)/contentWidth)/100;

			rollImageIndex=(int) Math.ceil(rollImageIndex);

			// Backward steps take the next frame up, except when already at the last index.
			if(scrollPosition<0 && rollImageIndex < totalImages-1)
				rollImageIndex++;

			scrollPosition=0; 

			// Each arrival at the last frame raises repeatCount until it equals the setting, then
			// it resets and pauses; a repeat of 2 pauses on the third arrival.
			if(totalImages-1 == rollImageIndex && Integer.parseInt(inter.getRepeat()) > 0){
				if(Integer.parseInt(inter.getRepeat()) == repeatCount){
					repeatCount = 0;
					pause = true;
				}else{
					repeatCount++;
				}
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			
				try {
					// Exceptions are printed and the frame is skipped, but lastX is still updated
					// below.
					imView.setImageBitmap(content[rollImageIndex]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			lastX = newScroll;
		}else{
			scrollPosition = 0;
		}
	}

	
	

	/**
	 * Cancels any earlier timer so at most one runs; it logs every 2000 ms until cancelled here or
	 * on detach.
	 */
	public void moveMotion(){
		
		Log.v("DEBUG", "testeee");
		if(motionTimer != null)
			motionTimer.cancel();
		Timer myTimer = new Timer();
		motionTimer = myTimer;
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.v("DEBUG", "teste..." + timerCounter + " " +imView.toString() + " " + content[2].toString() + " " +toString());
			}
		}, 0, 2000);

	}

	@Override
	protected void onDetachedFromWindow() {
		if(motionTimer != null){
			motionTimer.cancel();
			motionTimer = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Fills the shared frame array in file order, then shows frame 0 and sets up autoplay and
	 * dragging from the interaction settings.
	 */
	private class BitmapMapping extends AsyncTask<Void, Void, Void> {
		private List<ContentFile> files;
		private RichPage page;
		private ImageView v;
		private Bitmap[] content;
		
		public BitmapMapping(List<ContentFile> _files,RichPage _page, ImageView _imView,Bitmap[] _content){
			files = _files;
			page = _page;
			v = _imView;
			content = _content;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			for(int i = 0; i<files.size();i++){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inDither = true;
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				// The path joins the page path, the section name, a slash and the url. Decoding is
				// unscaled and uses ARGB_4444, which takes half the bytes per pixel of ARGB_8888.
				Bitmap bitmap = BitmapFactory.decodeFile(page.path()+ page.getSectionName()+"/"+files.get(i).url(),options);
				
				Log.v("DEBUG", files.get(i).url() + " - " + page.path() + page.getSectionName() );
				// Keyed by the ContentFile's toString; whatever the cache returns is stored as the
				// frame.
				Bitmap image = BitmapInMemoryCache.get().putIfAbsent(files.get(i).toString(), bitmap);
				content[i]= image;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			Log.v("debug", "teste");
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.v("debug", "teste final "+ v.toString());
			v.setImageBitmap(content[0]);
			v.setPadding(0, 0, 0, 0);
			addView(v);
			removeView(bar);
			// At most one of these branches runs, since they test isLoop and its negation. Looping
			// autoplay starts unless it waits for a tap; non-looping autoplay needs a positive
			// repeat count.
			if(!inter.isStartOnTap() && inter.isLoop()){
				pause = false;
				pauseAnimation();
			}
			if(!inter.isLoop() && Integer.parseInt(inter.getRepeat()) > 0){
				pause = false;
				pauseAnimation();
			}
			if(inter.isMoveOnTouch()){
				v.setOnTouchListener(new OnTouchListener() {
					// These fields shadow the view's scrollPosition and lastX; moveStopMotion uses
					// the view's fields, not these.
					Date lastDate;
					int scrollPosition = 0;
					int counter = 0;
					int lastX = 0;
					int speed = 70;
					int milliSecondsDifference = 0;
					private final Handler handler = new Handler();
					@Override
					public boolean onTouch(final View v, MotionEvent ev){	
						final int count = ev.getPointerCount();
						int action = ev.getAction() & MotionEvent.ACTION_MASK;
					
						if(ev.getAction() == MotionEvent.ACTION_DOWN){
							lastDate = new Date();
							if(task!=null){
								task.cancel();
								task = null;
							}						
							lastX = (int) ev.getX();
							scrollPosition=0;
							// With start-on-tap each touch-down toggles autoplay; resuming calls
							// pauseAnimation because the runnable stopped reposting while paused.
							if(inter.isStartOnTap()){
								if(pause){
									pause = false;	
									pauseAnimation();							
								}else{
									pause = true;
								}
							}
						}
						// Dragging stops autoplay and steps frames straight from the finger's x.
						if(ev.getAction()==MotionEvent.ACTION_MOVE){
							pause = true;
							moveStopMotion(v,(int) ev.getX());
						}
						if(ev.getAction()==MotionEvent.ACTION_UP){
						}

						return true;
					}
				});
			}
			
		}
	}
	
/**
 * Keeps gesture totals in the view's fields; apply pushes them onto the view, and release animates
 * the scale back to 1.
 */
private class InteractionListener{
		
		public void teste(String teste){
			Log.v("DEBUG", "debug...");
		}

	public boolean onScale(ScaleGestureDetector detector) {
		mScaleFactor *= detector.getScaleFactor();
		// Don't let the object get too small or too large.
		mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
		return true;
	}


	public boolean onRotate(RotateGestureDetector detector) {
		mRotationDegrees -= detector.getRotationDegreesDelta();
		return true;
	}


	public boolean onMove(MoveGestureDetector detector) {
		PointF d = detector.getFocusDelta();
		mFocusX += d.x;
		mFocusY += d.y;
		return true;
	}

	
		public void apply(boolean _apply) {
		if(_apply){
			// Offsets the view by half the scaled image size from the focus: a 1000-px image at
			// scale 0.4 has a half-width of 200, so focus x 500 gives translationX 300.
			float scaledImageCenterX = (mImageWidth*mScaleFactor)/2;
			float scaledImageCenterY = (mImageHeight*mScaleFactor)/2;

			// onPostExecute adds imView to this view, so this parent is the Image360View itself;
			// before loading finishes there is no parent.
			Image360View content = (Image360View)imView.getParent();
			content.setScaleX(mScaleFactor);
			content.setScaleY(mScaleFactor);
			content.setRotation(mRotationDegrees);
			content.setTranslationX(mFocusX - scaledImageCenterX);
			content.setTranslationY(mFocusY - scaledImageCenterY);

			content.getParent().bringChildToFront(content);
		}
	}
		
		  public void release(boolean _release) {
			  if(_release){
				  float scaledImageCenterX = (mImageWidth*mScaleFactor)/2;
				  float scaledImageCenterY = (mImageHeight*mScaleFactor)/2;

				  Image360View content = (Image360View)imView.getParent();

                  // Scales from the current factor back to 1 around the view's centre in 100 ms;
                  // fill-before shows the start scale before the animation begins.
                  ScaleAnimation scale = new ScaleAnimation(mScaleFactor, 1, mScaleFactor, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                  scale.setDuration(100);
                  scale.setFillBefore(true);
                  scale.setFillEnabled(true);
                  content.startAnimation(scale);
				  Log.v("DEBUG", "" + subImage.props().descriptions().descriptions().get(0).getTitle());

				  Log.v("DEBUG",content.getRotation() + "..." + content.getScaleX() + "..." + content.getWidth() + "....." + content.getScaleX() * content.getWidth());
				  Log.v("DEBUG",scaledImageCenterX + ";" + mImageWidth + ";" + mFocusX + ";" + mScaleFactor);

			  }

		}
}
}
