package br.com.galvidor.commons.image;

import android.graphics.Bitmap;

import br.com.galvidor.commons.util.Validate;

public class CompositeTransformer implements BitmapTransformer {

	private final BitmapTransformer first;

	private final BitmapTransformer sec;

	public CompositeTransformer(BitmapTransformer first, BitmapTransformer sec) {
		Validate.notNull(first, "first cannot be null");
		Validate.notNull(sec, "sec cannot be null");
		this.first = first;
		this.sec = sec;
	}

	@Override
	public Bitmap transform(Bitmap bitmap) {
		Validate.notNull(bitmap, "bitmap cannot be null");
		return sec.transform(first.transform(bitmap));
	}

}
