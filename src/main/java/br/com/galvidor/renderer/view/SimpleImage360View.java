/*
 * Shows a sequence of frames in one ImageView so the image can be turned by autoplay, by dragging
 * or by a fling. createData must run first: it reads the Sub's interactions, adds the image view
 * and loads all frames on a shared pool of three threads, after which the listener shows frame 0
 * and may start autoplay. Every frame change goes through moveTo, which wraps the index at both
 * ends, and all timed steps are posted on one Handler. tearDown stops the autoplay loop and any
 * fling, and makes late load results ignored.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;

import br.com.galvidor.commons.awt.Listener;
import br.com.galvidor.commons.awt.MotionEventInfo;
import br.com.galvidor.commons.awt.MovementTracker;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.model.Content;
import br.com.galvidor.renderer.model.Interactions;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.util.Counter;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SimpleImage360View  extends ViewContainer {

	private ImageView imView;

	private Bitmap[] content;

	private Interactions inter;
	/**
	 * Delay in milliseconds between autoplay frames, converted from the frame interval in seconds,
	 * so 0.1 becomes 100.
	 */
	private long interval;

	/**
	 * Lap count that means repeat without end.
	 */
	private static final int REPEAT_LOOP = -1;

	private Counter counter;

	private int currentIndex = 0;

	private MovementTracker moveTracker;

	private Flinger flinger;

	private Handler looper  = new Handler();

	/**
	 * Cleared to stop autoplay. The updater checks it only after stepping, so a step that is
	 * already posted still shows one more frame.
	 */
	private volatile boolean runningLoop;

	private volatile boolean tornDown;

	private Runnable updater = new Runnable(){
		@Override
		public void run() {
			SimpleImage360View.this.moveNext();
			counter.count();
			// Stops once the counter's repeat count reaches the requested laps, unless laps is
			// REPEAT_LOOP.
			if (counter.laps() != REPEAT_LOOP && counter.repeatCount() >= counter.laps()){
				runningLoop = false;
			} 
			if (runningLoop) looper.postDelayed(this, interval);
		}
	};

	public SimpleImage360View(Context context) {
		super(context);
		moveTracker = new MovementTracker();
	}

	public void createData(final RichPage page, Sub sub){
		this.inter = sub.props().interactions();
		this.interval = (long) (inter.frameInterval() * 1000);
		imView = new ImageView(getContext());
		imView.setScaleType(ImageView.ScaleType.FIT_XY);
		this.addView(imView, LayoutParamsFactory.newAbsolute(BoundsUtils.match(sub.rect())));
		new BitmapMapping(sub.props().content().files(), page, onContentLoadedListener).executeOnExecutor(executor);
	}

	/**
	 * Runs when loading completes and shows frame 0 at once, so at least one frame must exist.
	 * Autoplay loops forever when looping is set, otherwise it runs for the configured repeat
	 * count.
	 */
	private final Listener<Bitmap[]> onContentLoadedListener = new Listener<Bitmap[]>(){
		@Override
		public boolean on(Bitmap[] bitmaps) {
			if (tornDown) return true;
			content = bitmaps;
			counter = new Counter(content.length);
			imView.setImageBitmap(bitmaps[0]);
			if (inter.isAutoPlay() && inter.isLoop()) {
				loop(REPEAT_LOOP);
			}
			if (inter.isAutoPlay() && !inter.isLoop()) loop(inter.repeat());
			return true;
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result;
		// With move-on-touch off, touches go unhandled so parents receive them. A down resets the
		// tracker and is always claimed so the rest of the gesture arrives here.
		if (!inter.isMoveOnTouch()) result = false;
		else if (ev.getAction() == MotionEvent.ACTION_DOWN){
			moveTracker.reset();
			onTouchEvent(ev);
			result = true;
		} else result = onTouchEvent(ev);
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean result = false;
		if (evt.getAction() == MotionEvent.ACTION_UP){
			// A release within 600 ms of the down counts as a fling, sized by the total horizontal
			// offset.
			if (moveTracker.timeSinceDown() < 600) this.fling((int) moveTracker.totalXOffset(), moveTracker.speedX());
		}
		else if (moveTracker.direction() != MovementTracker.Direction.VERTICAL){
			// When track returns true, the event is claimed only for a horizontal gesture.
			// Otherwise each event steps one frame by the sign of xOffset, except non-down events
			// while the direction is still undetermined.
			if (moveTracker.track(evt)){
				result = moveTracker.direction() == MovementTracker.Direction.HORIZONTAL;
			} else {
				if (moveTracker.direction() == MovementTracker.Direction.INDETERMINATED && !MotionEventInfo.isDown(evt)) return true;
				this.onMove(moveTracker.xOffset());
				result = true;
			}
		}
		return result;
	}

	private void fling(int ammount, float speed){
		if (ammount == 0 || speed == 0) return;
		this.stopCurrentFlinger();
		long interval = 8;
		// One step per 10 px of offset: an offset of -300 gives total -30, which steps forward
		// until the counter reaches 30 laps.
		flinger = new Flinger(ammount / 10, interval);
		looper.postDelayed(flinger, interval);
	}

	private void stopCurrentFlinger(){
		if (flinger != null) flinger.runningLoop = false;
	}

	private class Flinger implements Runnable{

		private long interval;
		private volatile boolean runningLoop;
		private final boolean forward;
		private final long intervalIncrease;
		private final Counter counter;

		Flinger(int total, long interval){
			this.interval = interval;
			this.runningLoop = true;
			// A negative total steps forward.
			this.forward = total < 0;
			this.intervalIncrease = Math.abs(total);
			this.counter = new Counter(1);
			this.counter.laps(Math.abs(total));
			LogU.v("SI360V", total, interval, intervalIncrease);
		}

		@Override
		public void run() {
			if (forward) moveNext(); else movePrevious();
			counter.count();
			if (counter.repeatCount() >= counter.laps()) runningLoop = false;
			if (runningLoop) looper.postDelayed(this, interval);
			// Each step waits |total| ms longer than the one before, so the fling slows down: with
			// total 30 the delays are 8, 8, 38, 68 and so on.
			interval += this.intervalIncrease; 
		}
	}

	private void onMove(float x){		
		// Dragging stops autoplay.
		this.runningLoop = false;
		if (x > 0) moveNext(); else movePrevious();
	}

	private void movePrevious(){
		moveTo(--currentIndex);
	}

	private void moveNext(){
		moveTo(++currentIndex);
	}

	private void moveTo(int index){
		if (content == null) { this.currentIndex = 0; return; }
		// Wraps at both ends: stepping back from 0 shows the last frame, and stepping past the
		// last frame (index equal to length) shows frame 0. While no frames are loaded, the index
		// stays at 0.
		if (index == -1) index = content.length - 1;
		this.currentIndex = index == content.length ? 0 : index;
		imView.setImageBitmap(content[currentIndex]);
	}

	private void loop(int repeatCount){
		runningLoop = true;
		counter.reset();
		counter.laps(repeatCount);
		looper.postDelayed(updater, interval);
	}

	private static class BitmapMapping extends AsyncTask<Void, Void, Bitmap[]>{

		private final List<Content.ContentFile> files;
		private final RichPage page;
		private final Listener<Bitmap[]> listener;

		public BitmapMapping(List<Content.ContentFile> files, RichPage page, Listener<Bitmap[]> listener) {
			this.files = files;
			this.page = page;
			this.listener = listener;
		}

		@Override
		protected Bitmap[] doInBackground(Void... params) {
			Bitmap[] content = new Bitmap[files.size()];
			for (int i = 0; i < files.size(); i++) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inDither = true;
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				// The frame path is the page path, the section name, a slash and the file URL
				// joined as strings. Frames load unscaled in ARGB_4444 through the shared bitmap
				// cache.
				File file = new File(this.page.path() + this.page.getSectionName() + "/" + files.get(i).url());
				content[i] = BitmapInMemoryCache.get().load(file, options);
			}
			return content;
		}

		@Override
		protected void onPostExecute(Bitmap[] result) {
			listener.on(result);
		}
	}

	/**
	 * Static, so all instances share these three loading threads.
	 */
	private final static Executor executor = Executors.newFixedThreadPool(3);

	@Override
	public void tearDown() {
		super.tearDown();
		tornDown = true;
		stopCurrentFlinger();
		this.runningLoop = false;
	}

}
