/*
 * Builds layout params for frame, linear, relative, gallery, plain and absolute containers from
 * ints, rectangles, size vectors or "x,y,w,h" text. The overloads funnel into a few constructors.
 * Float values are cast to int, which truncates them rather than rounding. MATCH and WRAP are the
 * platform's special negative sizes.
 */
package br.com.galvidor.commons.view.util;

import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.math.Vector2D;

/**
 * AbsoluteLayout is deprecated on the platform; the suppression keeps its use here quiet.
 */
@SuppressWarnings("deprecation")
public final class LayoutParamsFactory {

	private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

	private LayoutParamsFactory() {
	}

	public static FrameLayout.LayoutParams newMatchFrame() {
		return newFrame(MATCH, MATCH);
	}

	public static FrameLayout.LayoutParams newMatchWrapFrame() {
		return newFrame(MATCH, WRAP);
	}

	public static FrameLayout.LayoutParams newFrame(int width, int height) {
		return new FrameLayout.LayoutParams(width, height);
	}

	public static LinearLayout.LayoutParams newWrapLinear() {
		return newLinear(WRAP, WRAP);
	}

	/**
	 * Wraps the content and places it by the given gravity.
	 */
	public static LinearLayout.LayoutParams newWrapLinear(int gravity) {
		// Each call builds a new instance, so setting gravity here leaves other params untouched.
		final LinearLayout.LayoutParams params = newWrapLinear();
		params.gravity = gravity;
		return params;
	}

	public static LinearLayout.LayoutParams newLinear(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	public static LinearLayout.LayoutParams newLinear(RectF rect) {
		// Casting truncates: a width of 10.9 becomes 10.
		return newLinear((int) rect.width(), (int) rect.height());
	}

	public static RelativeLayout.LayoutParams newWrapRelative() {
		return new RelativeLayout.LayoutParams(WRAP, WRAP);
	}

	public static Gallery.LayoutParams newGallery(int width, int height) {
		return new Gallery.LayoutParams(width, height);
	}

	public static ViewGroup.LayoutParams newViewGroup(Vector2D size) {
		// x becomes the width and y the height, both truncated.
		return new ViewGroup.LayoutParams((int) size.x, (int) size.y);
	}

	public static AbsoluteLayout.LayoutParams newAbsolute(int x, int y, int width, int height) {
		// The platform constructor takes the size before the position, so the arguments are
		// reordered here.
		return new AbsoluteLayout.LayoutParams(width, height, x, y);
	}

	public static AbsoluteLayout.LayoutParams newAbsolute(RectF rect) {
		// RectF(3.7, 0, 10.2, 5) gives x 3 and width 6, because 10.2 - 3.7 = 6.5 is cast to 6; the
		// right edge therefore lands at 9.
		return newAbsolute((int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
	}

	/**
	 * Parses "x,y,w,h".
	 */
	public static AbsoluteLayout.LayoutParams newAbsolute(String xywh) {
		return newAbsolute(BoundsUtils.xywh(xywh));
	}

	public static AbsoluteLayout.LayoutParams newAbsolute(Vector2D size) {
		// Puts the view at the origin with the vector's truncated size.
		return newAbsolute(0, 0, (int) size.x, (int) size.y);
	}
}
