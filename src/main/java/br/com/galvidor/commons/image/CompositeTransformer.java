/*
 * Chains two transformers, feeding the input through first and passing that result to second; both
 * are required at construction and the input bitmap must not be null.
 */
package br.com.galvidor.commons.image;

import android.graphics.Bitmap;

import br.com.galvidor.commons.util.Validate;

public class CompositeTransformer implements BitmapTransformer {

	private final BitmapTransformer first;

	private final BitmapTransformer second;

	public CompositeTransformer(BitmapTransformer first, BitmapTransformer second) {
		Validate.notNull(first, "first cannot be null");
		Validate.notNull(second, "second cannot be null");
		this.first = first;
		this.second = second;
	}

	@Override
	public Bitmap transform(Bitmap bitmap) {
		Validate.notNull(bitmap, "bitmap cannot be null");
		return second.transform(first.transform(bitmap));
	}

}
