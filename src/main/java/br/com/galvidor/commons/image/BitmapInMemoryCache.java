/*
 * Keeps decoded bitmaps in memory under string keys, holding each only through a WeakReference so
 * the garbage collector may drop it at any time. Every putIfAbsent overload funnels into
 * cacheIfAbsent, which builds a bitmap only when the key has no live, unrecycled entry. One shared
 * instance can be published and fetched through the Registry under KEY.
 */
package br.com.galvidor.commons.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class BitmapInMemoryCache {

	/**
	 * A present key may still point at a cleared or recycled bitmap, so containsKey alone does not
	 * prove a usable entry.
	 */
	private final Map<String, WeakReference<Bitmap>> cache;

	public static final String KEY = "bitmap_in_memory_cache";

	private BitmapInMemoryCache() {
		this.cache = new HashMap<String, WeakReference<Bitmap>>();
	}

	public static BitmapInMemoryCache newCache() {
		return new BitmapInMemoryCache();
	}

	private interface BitmapHolder {
		Bitmap bitmap();
	}

	/**
	 * Returns null for a null key, an unknown key or a collected bitmap; in the last case the
	 * stale entry is dropped.
	 */
	public Bitmap get(String key) {
		Bitmap cached = null;
		if (key != null) {
			WeakReference<Bitmap> ref = cache.get(key);
			if (ref != null) {
				cached = ref.get();
				if (cached == null) {
					cache.remove(key);
				}
			}
		}
		return cached;
	}

	public boolean containsKey(String key) {
		return cache.containsKey(key);
	}

	/**
	 * True only when the referenced bitmap is alive and not recycled.
	 */
	public boolean contains(String key) {
		final Bitmap bmp = containsKey(key) ? cache.get(key).get() : null;
		return bmp != null && !bmp.isRecycled();
	}

	public Bitmap putIfAbsent(String key, File bitmapFile) {
		Validate.notEmpty(key, "key cannot be empty");
		Validate.notNull(bitmapFile, "bitmapFile cannot be null");
		FileInputStream bitmapStream = null;
		try {
			bitmapStream = new FileInputStream(bitmapFile);
			return putIfAbsent(key, bitmapStream);
		} catch (FileNotFoundException e) {
			throw new UnhandledException("Can not cache since bitmap file does not exist:" + bitmapFile.toString(), e);
		}finally{
			IoUtils.close(bitmapStream);
		}
	}

	/**
	 * Keys on the absolute path; a null decode and any other failure are both rethrown as
	 * UnhandledException.
	 */
	public Bitmap load(File file, BitmapFactory.Options loadOptions) {
		Validate.notNull(file, "file cannot be null");
		final String key = file.getAbsolutePath();
		if (contains(key)) {
			return get(key);
		} else {
			try {
				final Bitmap decoded = BitmapFactory.decodeFile(key, loadOptions);
				if (decoded == null) {
					throw new FileNotFoundException(key);
				}
				return putIfAbsent(key, decoded);
			} catch (Exception e) {
				throw new UnhandledException("Can not cache since bitmap file does not exist:" + file.toString(), e);
			}
		}
	}

	public Bitmap putIfAbsent(String key, final InputStream bitmapStream) {
		return putIfAbsent(key, bitmapStream, null);
	}

	/**
	 * Decoding is deferred into the holder, so the stream is read only when the key has no live
	 * entry; a null transformer stores the bitmap unchanged.
	 */
	public Bitmap putIfAbsent(String key, final InputStream bitmapStream, BitmapTransformer tranformer) {
		Validate.notEmpty(key, "key cannot be empty");
		Validate.notNull(bitmapStream, "bitmapStream cannot be null");
		final BitmapTransformer bmpTransformer = tranformer == null ? new DefaultBitmapTransformer() : tranformer;
		return cacheIfAbsent(key, new BitmapHolder() {
			@Override
			public Bitmap bitmap() {
				return bmpTransformer.transform(BitmapFactory.decodeStream(bitmapStream));
			}
		});
	}

	public Bitmap putIfAbsent(String key, final Bitmap bitmap) {
		return cacheIfAbsent(key, new BitmapHolder() {
			@Override
			public Bitmap bitmap() {
				return bitmap;
			}
		});
	}

	/**
	 * Recycles the bitmap before dropping the entry, so callers still holding it must not draw it
	 * afterwards.
	 */
	public void remove(String key) {
		if (cache.containsKey(key)) {
			final Bitmap bmp = cache.get(key).get();
			if (bmp != null) {
				bmp.recycle();
			}
			cache.get(key).clear();
			cache.remove(key);
		}
	}

	/**
	 * If the collector clears the reference between the check and the read below, the null result
	 * sends the call back through the rebuild branch.
	 */
	private Bitmap cacheIfAbsent(String key, BitmapHolder holder) {
		if (cacheDoesNotContain(key) || softReferenceIsNullFor(key)) {
			final Bitmap fresh = holder.bitmap();
			cache.put(key, new WeakReference<Bitmap>(fresh));
			return fresh;
		}
		final Bitmap cached = cache.get(key).get();
		return cached != null ? cached : cacheIfAbsent(key, holder);
	}

	/**
	 * Recycles every live bitmap, then empties the map; the cache stays usable afterwards.
	 */
	public void release(){
		for (Map.Entry<String, WeakReference<Bitmap>> ent : cache.entrySet()) {
			final Bitmap bmp = ent.getValue().get();
			if(bmp != null){
				bmp.recycle();
			}
		}
		cache.clear();
	}

	private boolean cacheDoesNotContain(String key) {
		return !cache.containsKey(key);
	}

	private boolean softReferenceIsNullFor(String key) {
		final Bitmap bmp = cache.get(key).get();
		return bmp == null || bmp.isRecycled();
	}

	public static void set(BitmapInMemoryCache cache){
		Registry.put(KEY, cache);
	}

	public static BitmapInMemoryCache get(){
		return (BitmapInMemoryCache)Registry.get(KEY);
	}

}
