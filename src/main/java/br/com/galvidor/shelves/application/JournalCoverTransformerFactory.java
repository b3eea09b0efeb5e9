/*
 * Lazily creates and keeps two shared bitmap transformers. The cover transformer applies
 * HalfOfHeightTransformer and then RoundUpperCornerTransformer; the bypass transformer returns its
 * input bitmap unchanged.
 */
package br.com.galvidor.shelves.application;

import android.content.Context;
import android.graphics.Bitmap;

import br.com.galvidor.commons.image.BitmapTransformer;
import br.com.galvidor.commons.image.CompositeTransformer;
import br.com.galvidor.commons.image.HalfOfHeightTransformer;
import br.com.galvidor.commons.image.RoundUpperCornerTransformer;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.shelves.R;

public class JournalCoverTransformerFactory {
	
	private static BitmapTransformer BYPASS_TRANSFORMER;
	private static BitmapTransformer COVER_TRANSFORMER;
	
	public static BitmapTransformer getJournalCoverTransformer(Context context) {
		Validate.notNull(context, "context cannot be null");
		
		// The corner radius comes from the context of the first call only; later calls return the
		// cached instance whatever context they pass.
		if (COVER_TRANSFORMER == null) {
			float roundCorner = context.getResources().getDimension(R.dimen.thumbnail_round_corner);
			COVER_TRANSFORMER = new CompositeTransformer(new HalfOfHeightTransformer(), 
					new RoundUpperCornerTransformer(roundCorner));
		}
		return COVER_TRANSFORMER;
	}
	
	public static BitmapTransformer getCoverBypassTransformer() {
		if (BYPASS_TRANSFORMER == null) {
			BYPASS_TRANSFORMER = new BitmapTransformer() {
				
				@Override
				public Bitmap transform(Bitmap bitmap) {
					return bitmap;
				}
			};
		}
		return BYPASS_TRANSFORMER;
	}

}
