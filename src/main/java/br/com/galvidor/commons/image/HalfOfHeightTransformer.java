/*
 * Keeps the top half of the bitmap at full width; an odd height rounds down, so 101 rows give 50.
 */
package br.com.galvidor.commons.image;

import android.graphics.Bitmap;

import br.com.galvidor.commons.util.Validate;

public class HalfOfHeightTransformer implements BitmapTransformer {

	@Override
	public Bitmap transform(Bitmap bitmap) {
		Validate.notNull(bitmap, "bitmap cannot be null");
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() / 2);
	}

}
