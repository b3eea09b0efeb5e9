/*
 * Hosts a ContentView and switches it between a preview thumbnail, the live content and an emptied
 * state, using three fixed ViewState objects. execute cleans up the current state and shows the
 * new one, doing nothing if it is already current. showPreview, showContent and tearDown pick the
 * target, and detaching from the window also tears down. Touches, long presses, scale gestures,
 * zoom, the back key and openDynamic go to the current state; only the content state passes them
 * on to the wrapped ContentView.
 */
package br.com.galvidor.renderer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.CommandHook;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.view.util.ContentView;

@SuppressLint("ViewConstructor")
public class PageContentView extends AbsoluteLayout implements ContentView {
	/**
	 * The three states are created once and reused, so execute can compare them by identity.
	 */
	private final PreloadViewState preloadViewState = new PreloadViewState();
	private final ContentViewState pageViewState = new ContentViewState();
	private final CleanUpViewState cleanUpViewState = new CleanUpViewState();
	private ViewState currentState;

	private final CommandHook closeHook = new CommandHook();
	private final ContentView contentView;

	public PageContentView(Context context, ContentView contentView) {
		super(context);
		this.contentView = contentView;
		
	}

	public ContentView contentView() {
		return contentView;
	}

	@Override
	public void showContent() {
		execute(pageViewState);
	}

	@Override
	public void showPreview() {
		execute(preloadViewState);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		tearDown();
	}

	@Override
	public void tearDown() {
		execute(cleanUpViewState);
	}

	@Override
	public void zoom(float x, float y) {
		currentState.zoom(x, y);
	}

	/**
	 * Every touch goes straight to onTouchEvent, so children never get the normal dispatch; the
	 * current state decides where it goes.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return onTouchEvent(ev);
	}

	/**
	 * Default behaviour for a state: gestures are not consumed (false), zoom, cleanup and
	 * highlights do nothing, and openDynamic only logs the id.
	 */
	abstract static class ViewState {
		public boolean dispatchTouchEvent(MotionEvent evt) {
			return false;
		}

		public void zoom(float x, float y) {
		}

		abstract void showView();

		public void cleanUp() {
		}

		public boolean scaleEnd(ScaleGestureDetector detector) {
			return false;
		}

		public boolean scale(ScaleGestureDetector detector) {
			return false;
		}

		public boolean scaleBegin(ScaleGestureDetector detector) {
			return false;
		}

		public boolean dispatchLongPress(MotionEvent evt) {
			return false;
		}

		public void highlightAreas(PageView.Highlights areas) {
		}

		public boolean handleKeyback() {
			return false;
		}

		public void openDynamic(String idDynamic) {
			LogU.w("PageContentView from [renderer]", idDynamic);
		}

	}

	class ContentViewState extends ViewState {
		@Override
		public void showView() {
			// Removing before adding keeps the content from being added twice when this state is
			// shown again; it is sized to the display.
			removeView((View) contentView);
			addView((View) contentView, LayoutParamsFactory.newAbsolute(ScreenInfo.displaySize()));
			contentView.showContent();
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent evt) {
			return contentView.dispatchTouchEvent(evt);
		}

		@Override
		public void zoom(float x, float y) {
			contentView.zoom(x, y);
		}

		@Override
		public boolean scaleBegin(ScaleGestureDetector detector) {
			return contentView.scaleBegin(detector);
		}

		@Override
		public boolean scale(ScaleGestureDetector detector) {
			return contentView.scale(detector);
		}

		@Override
		public boolean scaleEnd(ScaleGestureDetector detector) {
			return contentView.scaleEnd(detector);
		}

		/**
		 * Leaving the content state detaches the content and tears it down; showing the state
		 * again re-adds it and calls showContent.
		 */
		@Override
		public void cleanUp() {
			removeView((View) contentView);
			contentView.tearDown();
		}

		@Override
		public boolean dispatchLongPress(MotionEvent evt) {
			return contentView.dispatchLongPress(evt);
		}

		@Override
		public boolean handleKeyback() {
			return contentView.handleKeyback();
		}

		@Override
		public void openDynamic(String idDynamic) {
			contentView.openDynamic(idDynamic);
		}
	}

	class PreloadViewState extends ViewState {
		protected ImageView thumbView;

		@Override
		public void showView() {
			showLoadingView();
		}

		@Override
		public void cleanUp() {
			cleanLoadingView();
		}

		/**
		 * Any earlier thumbnail is released before a new one is made. If the content has no
		 * preview bitmap, the thumbnail is created but never added, so nothing shows.
		 */
		protected void showLoadingView() {
			if (thumbView != null) {
				cleanLoadingView();
			}

			thumbView = new ImageView(getContext()) {
				private Bitmap bm;

				/**
				 * Skips drawing while there is no bitmap or it has been
				 * recycled.
				 */
				@Override
				public void draw(Canvas canvas) {
					if (bm == null || bm.isRecycled())
						return;
					super.draw(canvas);
				}

				/**
				 * Keeps the bitmap so draw() can check it.
				 */
				@Override
				public void setImageBitmap(Bitmap bm) {
					super.setImageBitmap(bm);
					this.bm = bm;
				}
			};

			thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap preview = contentView.preview();
			if (preview != null) {
				thumbView.setImageBitmap(preview);
				addView(thumbView, LayoutParamsFactory.newAbsolute(ScreenInfo.displaySize()));
			}
		}
		
		protected View loadingView() {
			return thumbView;
		}

		/**
		 * Clears the bitmap before removing the view; repeated calls do nothing once thumbView is
		 * null.
		 */
		private void cleanLoadingView() {
			if (thumbView != null) {
				thumbView.setImageBitmap(null);
				ViewUtils.preventMemoryLeak(thumbView);
				removeView(thumbView);
				thumbView = null;
			}
		}
	}

	class CleanUpViewState extends ViewState {
		@Override
		public void showView() {
			// Both states are cleaned, whichever one was current, and then any remaining child is
			// removed.
			preloadViewState.cleanUp();
			pageViewState.cleanUp();
			removeAllViews();
		}
	}

	ViewState currentState() {
		return currentState;
	}

	/**
	 * Example: showPreview followed by showContent cleans up the thumbnail and adds the content,
	 * while a second showContent does nothing. Because the same state is never shown twice,
	 * reloadContent calls the content directly when already in the content state.
	 */
	private void execute(ViewState newState) {
		if (currentState == newState)
			return;
		if (currentState != null)
			currentState.cleanUp();
		currentState = newState;
		currentState.showView();
	}

	public void cancelFutureDisplayHook() {
	}

	public void doOnClose(Command cmd) {
		closeHook.doOnHook(cmd);
	}

	public void doOnError(Command cmd) {
	}

	@Override
	public boolean scaleEnd(ScaleGestureDetector detector) {
		Log.v("STESTE", "escalou");
		return currentState.scaleEnd(detector);
	}

	@Override
	public boolean scale(ScaleGestureDetector detector) {
		return currentState.scale(detector);
	}

	@Override
	public boolean scaleBegin(ScaleGestureDetector detector) {
		return currentState.scaleBegin(detector);
	}

	@Override
	public boolean dispatchLongPress(MotionEvent evt) {
		return currentState.dispatchLongPress(evt);
	}

	@Override
	public Bitmap preview() {
		// Not implemented
		return null;
	}

	@Override
	public boolean handleKeyback() {
		return currentState.handleKeyback();
	}

	/**
	 * Outside the content state this switches to it; inside it, the wrapped content is re-shown
	 * without leaving the state.
	 */
	public void reloadContent() {
		if (currentState != pageViewState)
			showContent();
		else
			contentView.showContent();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that arrives before any state is set is logged and not consumed.
		if (currentState == null) {
			LogU
					.w("ContentView",
							"Trying to dispatch a touch, but it's not in any state yet, just ignoring it.");
			return false;
		}
		return currentState.dispatchTouchEvent(event);
	}

	@Override
	public void openDynamic(String idDynamic) {
		currentState.openDynamic(idDynamic);

	}


}
