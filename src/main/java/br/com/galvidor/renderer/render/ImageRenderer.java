/*
 * Draws one image file stretched to fill the area it is given. The constructor at once starts an
 * ImageLoader on a shared two-thread pool, which decodes the file and passes the bitmap to
 * setImage, or recycles it if tearDown ran first. setImage recycles any earlier bitmap, stores the
 * new one and invalidates the view, so setView must be called before the load finishes. redraw
 * does nothing.
 */
package br.com.galvidor.renderer.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.BoundsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageRenderer implements PageRenderer {

	private static final String TAG = "ImageRenderer";
	private static final Executor IMAGE_LOADER = Executors.newFixedThreadPool(2);
	private Bitmap bmp;
	private final Paint blank;
	private Rect imgBounds;
	private View view;
	/**
	 * Volatile because ImageLoader reads it on a pool thread.
	 */
	private volatile boolean tearedDown;

	public ImageRenderer(final String url) {
		if (url == null) {
			LogU.w(TAG, "url is null, this View will draw nothing");
		}
		
		final ImageLoader loader = new ImageLoader(url);
		loader.executeOnExecutor(IMAGE_LOADER);
		blank = new Paint();
		blank.setFilterBitmap(true);
	}

	@Override
	public void tearDown() {
		tearedDown = true;
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
	}

	private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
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
				// decodeStream returns null when the data cannot be decoded.
				return BitmapFactory.decodeStream(is);
			} finally {
				try {
					is.close();
				} catch (final IOException e) {
					// nothing to do if closing fails
				}
			}
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			// tearDown may have run while decoding, so the result is recycled instead of kept.
			if (tearedDown) {
				if (result != null) {
					result.recycle();
				}
			} else {
				setImage(result);
			}
		}
	}

	@Override
	public void draw(final int width, final int height, final Canvas canvas) {

		if (bmp == null || bmp.isRecycled()) {
			return;
		}
		canvas.save();

		final Rect drawArea = new Rect(0, 0, width, height);
		// imgBounds as the source rect scales the whole image into width by height, without
		// keeping its aspect ratio.
		canvas.drawBitmap(bmp, imgBounds, drawArea, blank);

		canvas.restore();
	}

	public void setImage(final Bitmap bmp) {
		if (this.bmp != null) {
			this.bmp.recycle();
			this.bmp = null;
		}
		// After tearDown the new bitmap is recycled, not stored.
		if (tearedDown) {
			if (bmp != null) {
				bmp.recycle();
			}
		} else {
			this.bmp = bmp;
		}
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
