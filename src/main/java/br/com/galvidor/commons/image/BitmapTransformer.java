/*
 * Contract for one step that turns a bitmap into another bitmap.
 */
package br.com.galvidor.commons.image;

import android.graphics.Bitmap;

public interface BitmapTransformer {
	public Bitmap transform(Bitmap bitmap);
}
