/*
 * Rounds only the two top corners by the given radius, since both lower quadrants are passed as
 * squared.
 */
package br.com.galvidor.commons.image;

import android.graphics.Bitmap;

public class RoundUpperCornerTransformer implements BitmapTransformer {

	private final float round;

	public RoundUpperCornerTransformer(float round) {
		this.round = round;
	}

	@Override
	public Bitmap transform(Bitmap bitmap) {
		return ImageUtils.newRoundedCornerBitmap(bitmap, round, false, false, true, true);
	}

}
