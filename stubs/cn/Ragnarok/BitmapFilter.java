// Stand-in for the outside AndroidImageFilter library (cn.Ragnarok), which no package registry
// serves. It holds only the member the app calls, BitmapFilter.changeStyle, and of its styles only
// the soft glow (16) that DefaultCoverView asks for; it is written here, not taken from that library.
package cn.Ragnarok;

import android.graphics.Bitmap;

public final class BitmapFilter {

	/** The soft-glow style: a blur of the image blended over it in screen mode. */
	private static final int SOFT_GLOW_STYLE = 16;

	/** Blur radius in pixels when options[0] gives none. */
	private static final int DEFAULT_RADIUS = 4;

	private BitmapFilter() {
	}

	/**
	 * Returns a new bitmap with the given style applied. Only SOFT_GLOW_STYLE is known: any other
	 * style, or a null bitmap, is returned as it came. options[0] may give the blur radius (a
	 * Number).
	 */
	public static Bitmap changeStyle(Bitmap bitmap, int styleNo, Object... options) {
		if (bitmap == null || styleNo != SOFT_GLOW_STYLE) {
			return bitmap;
		}
		int radius = DEFAULT_RADIUS;
		if (options != null && options.length > 0 && options[0] instanceof Number) {
			radius = Math.max(1, ((Number) options[0]).intValue());
		}
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		final int[] blurred = blurColumns(blurRows(pixels, w, h, radius), w, h, radius);
		for (int i = 0; i < pixels.length; i++) {
			final int p = pixels[i];
			final int b = blurred[i];
			pixels[i] = (p & 0xff000000)
					| screen((p >> 16) & 0xff, (b >> 16) & 0xff) << 16
					| screen((p >> 8) & 0xff, (b >> 8) & 0xff) << 8
					| screen(p & 0xff, b & 0xff);
		}

		final Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/** Screen blend of two channel values: never darker than either. */
	private static int screen(int a, int b) {
		return 255 - (255 - a) * (255 - b) / 255;
	}

	private static int[] blurRows(int[] src, int w, int h, int radius) {
		final int[] dst = new int[src.length];
		for (int y = 0; y < h; y++) {
			boxBlur(src, dst, y * w, 1, w, radius);
		}
		return dst;
	}

	private static int[] blurColumns(int[] src, int w, int h, int radius) {
		final int[] dst = new int[src.length];
		for (int x = 0; x < w; x++) {
			boxBlur(src, dst, x, w, h, radius);
		}
		return dst;
	}

	/**
	 * Box blur of one line of count pixels starting at start, step apart: each colour channel of a
	 * pixel becomes the mean of the 2 * radius + 1 pixels around it, edges repeated. Alpha is kept.
	 */
	private static void boxBlur(int[] src, int[] dst, int start, int step, int count, int radius) {
		final int window = 2 * radius + 1;
		int r = 0;
		int g = 0;
		int b = 0;
		for (int i = -radius; i <= radius; i++) {
			final int p = src[start + clamp(i, count) * step];
			r += (p >> 16) & 0xff;
			g += (p >> 8) & 0xff;
			b += p & 0xff;
		}
		for (int i = 0; i < count; i++) {
			final int index = start + i * step;
			dst[index] = (src[index] & 0xff000000) | (r / window) << 16 | (g / window) << 8 | (b / window);
			final int out = src[start + clamp(i - radius, count) * step];
			final int in = src[start + clamp(i + radius + 1, count) * step];
			r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
			g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
			b += (in & 0xff) - (out & 0xff);
		}
	}

	private static int clamp(int i, int count) {
		return i < 0 ? 0 : (i >= count ? count - 1 : i);
	}
}
