/*
 * Serves the unavailable-journal thumbnail, decoded once from resources and shared through
 * BitmapInMemoryCache; init(Context) must run before any request.
 */
package br.com.galvidor.shelves.application;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.shelves.R;

public final class Arts {
	
	private final static String UNAVAILABLE_IMAGE_KEY = "unavailable_image_key";
	private static BitmapInMemoryCache IN_MEMORY_CACHE;
	private static Resources RESOURCES;
	
	private Arts() {}
	
	public static void init(Context context) {
		Validate.notNull(context, "context cannot be null");
		RESOURCES = context.getResources();
		IN_MEMORY_CACHE = BitmapInMemoryCache.get();
	}

	public static Bitmap unavailableJournalThumbnail() {
		// Only RESOURCES is checked, and init sets it together with the cache, so one check covers
		// both.
		if (RESOURCES == null)
			throw new IllegalStateException(
					"call #init(Context) before requesting Arts operations");

		Bitmap bitmap;
		if (IN_MEMORY_CACHE.containsKey(UNAVAILABLE_IMAGE_KEY)) {
			bitmap = IN_MEMORY_CACHE.get(UNAVAILABLE_IMAGE_KEY);
		} else {
			Bitmap thumbnail = BitmapFactory.decodeResource(RESOURCES,
					R.drawable.unavailable_thumb);
			// On a cache miss the decoded bitmap goes in with putIfAbsent, and the value that call
			// returns is what callers receive.
			bitmap = IN_MEMORY_CACHE.putIfAbsent(UNAVAILABLE_IMAGE_KEY,
					thumbnail);
		}
		return bitmap;
	}

}
