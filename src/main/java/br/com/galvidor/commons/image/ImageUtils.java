/*
 * Builds new bitmaps from an input one: a corner-rounded copy, a scaled copy and an RGB_565 copy.
 * Each method creates a fresh bitmap, draws the source onto it through a Canvas and leaves the
 * input untouched.
 */
package br.com.galvidor.commons.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import br.com.galvidor.commons.util.Validate;

public final class ImageUtils {

	private ImageUtils() {

	}

	public static Bitmap newRoundedCornerBitmap(Bitmap input, float round, boolean squareTopLeft, boolean squareTopRight, boolean squareBelowLeft, boolean squareBelowRight) {
		Validate.notNull(input, "input cannot be null");
		Validate.isTrue(round >= 0, "round must be >= 0");
		int w = input.getWidth();
		int h = input.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// Start fully transparent; the green shapes drawn next act only as an opaque mask, since
		// SRC_IN keeps source pixels solely where the mask has alpha.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.GREEN);
		canvas.drawRoundRect(rectF, round, round, paint);
		// Each flag refills one quadrant with a plain rectangle, undoing the rounding at that
		// corner; with w=100 and h=60 the top-left square covers 0..50 by 0..30.
		if (squareTopLeft) {
			canvas.drawRect(0, 0, w / 2, h / 2, paint);
		}
		if (squareTopRight) {
			canvas.drawRect(w / 2, 0, w, h / 2, paint);
		}
		if (squareBelowLeft) {
			canvas.drawRect(0, h / 2, w / 2, h, paint);
		}
		if (squareBelowRight) {
			canvas.drawRect(w / 2, h / 2, w, h, paint);
		}
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, 0, 0, paint);
		return output;
	}

	/**
	 * Target size is truncated to int: a 101-pixel width at scale 0.5 gives 50.5 and a 50-pixel
	 * result. The copy keeps the source's config.
	 */
	public static Bitmap scale(final Bitmap bmp, final float scale) {
		final float tWidth = bmp.getWidth() * scale;
		final float tHeight = bmp.getHeight() * scale;
		Bitmap newOne = Bitmap.createBitmap((int) tWidth, (int) tHeight, bmp.getConfig());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		Canvas canvas = new Canvas(newOne);
		canvas.save();
		canvas.drawBitmap(bmp, matrix, BLANK);
		canvas.restore();
		return newOne;
	}

	/**
	 * RGB_565 has no alpha channel, so any transparency in the source is lost.
	 */
	public static Bitmap rgb(final Bitmap bmp) {
		Bitmap newOne = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(newOne);
		canvas.save();
		canvas.drawBitmap(bmp, new Matrix(), BLANK);
		canvas.restore();
		return newOne;
	}

	private static final Paint BLANK = new Paint();
}
