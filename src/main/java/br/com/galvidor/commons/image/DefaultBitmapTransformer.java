/*
 * Identity transformer that returns the given bitmap as is.
 */
package br.com.galvidor.commons.image;

import android.graphics.Bitmap;

public class DefaultBitmapTransformer implements BitmapTransformer {

	@Override
	public Bitmap transform(Bitmap bitmap) {
		return bitmap;
	}

}
