/*
 * Holds a page bitmap behind the PageRenderer interface. Unlike ImageRenderer, its constructor
 * only logs a null url and starts no load, so a bitmap arrives only through setImage. setImage
 * stores the bitmap and its bounds and invalidates the view, so setView must come first. tearDown
 * recycles the held bitmap and marks the renderer torn down.
 */
package br.com.galvidor.renderer.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.BoundsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressWarnings("unused")
public class PaintRenderer implements PageRenderer {

	private static final String TAG = "ImageRenderer";
	private static final Executor IMAGE_LOADER = Executors.newFixedThreadPool(2);
	private Bitmap bmp;
	private Rect imgBounds;
	private View view;
	/**
	 * Volatile because ImageLoader reads it on a pool thread.
	 */
	private volatile boolean tearedDown;

	public PaintRenderer(final String url) {
		if (url == null) {
			LogU.w(TAG, "url is null, this View will draw nothing");
		}
	}

	@Override
	public void tearDown() {
		// setImage does not check this flag, so a later call still stores a new bitmap.
		tearedDown = true;
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
	}

	private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
		@SuppressWarnings("hiding")
		private final String file;

		public ImageLoader(final String file) {
			this.file = file;
		}

		@Override
		protected Bitmap doInBackground(final Void... params) {

			if (tearedDown) {
				return null;
			}

			final FileInputStream is;
			try {
				is = new FileInputStream(new File(file));
			} catch (final Throwable e) {
				// If the file cannot be opened, a 1x1 placeholder bitmap is returned instead of
				// null.
				return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			}

			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				try {
					is.close();
				} catch (final Exception e) {
					// nothing more to do once decoding is over
				}
			}
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			// Skips setImage after tearDown or when decoding gave null.
			if (!(tearedDown || result == null)) {
				setImage(result);
			}
		}
	}

	@Override
	public void draw(final int width, final int height, final Canvas canvas) {

		// Returns before touching the canvas when there is no bitmap or it has been recycled.
		if (bmp == null || bmp.isRecycled()) {
			return;
		}
		canvas.save();

		canvas.restore();
	}

	public void setImage(final Bitmap bmp) {
		this.bmp = bmp;
		// Bounds of the whole bitmap, kept for use as a source rect.
		imgBounds = BoundsUtils.from(bmp);
		view.invalidate();
	}

	@Override
	public void setView(final View view) {
		this.view = view;
	}

	@Override
	public void redraw(final RectF in) {

	}
}
