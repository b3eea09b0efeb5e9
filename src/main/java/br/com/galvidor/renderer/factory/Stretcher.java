/*
 * Fits a page's layout to the display by editing in place the rect strings of its root sub, nested
 * subs and taps. stretch works out a scale and a translation from the root sub's size and the
 * display size, stores them on the page as a Matrix and applies them down the tree. transform
 * applies a matrix the caller already has, and rectOf computes a fitted rect without touching any
 * page.
 */
package br.com.galvidor.renderer.factory;

import android.graphics.RectF;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.model.Tap;
import br.com.galvidor.renderer.util.Matrix;
import br.com.galvidor.renderer.util.Size;

public class Stretcher {
	
	public static Matrix stretch(RichPage page, Size containerSize) {
		// A null page, a page with no subs or a wrap-content container gets an identity matrix
		// (scale 1, zero translation), and the page is left as it is.
		if(page==null)
			return new Matrix(1, new Vector2D());
		else if(page.subs().isEmpty())
			return new Matrix(1, new Vector2D());
		else if(containerSize.isWrapContent())
			return new Matrix(1, new Vector2D());
		Sub rootScene = page.subs().get(0);
		RectF rect = BoundsUtils.xywh(rootScene.rect());
		Size displaySize = Size.of(ScreenInfo.displaySize());
	
		// Fits the width first: a root 768 wide on a 1536-wide display gives scale 2.
		float scale = displaySize.width()/rect.width();
		Vector2D translation = new Vector2D();
		// A scroll root that distributes on neither axis keeps a zero translation, and its rect
		// becomes the whole display.
		if(rootScene.getType().equals(Sub.Type.SCROLL.getName()) && !rootScene.isDistributeHorizontal() && !rootScene.isDistributeVertical()) {
			// When the scaled content is shorter than the display, its children move into a new
			// VIEW sub so they can be centred vertically as one block.
			if(rect.height()*scale < displaySize.height()) {
				Sub newRootView = new Sub();
				newRootView.setType(Sub.Type.VIEW.getName());
				newRootView.subs().addAll(rootScene.subs());
				rootScene.subs().clear();
				newRootView.taps().addAll(rootScene.taps());
				rootScene.taps().clear();
				RectF newRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
				// The offset is in unscaled units: height 400, scale 2 and display height 1000
				// give (1000-800)/2/2 = 50, which becomes 100 after scaling.
				newRect.offset(0, (displaySize.height()-newRect.height()*scale)/2/scale);
				newRootView.setRect(BoundsUtils.toString(newRect));			
				rootScene.subs().add(newRootView);
			}
			rect.set(0, 0, displaySize.width(), displaySize.height());
		}
		else {
			// Content that is too tall is refitted by height unless the height wraps: 100x200 on
			// 400x600 first gives scale 4 and height 800, then scale 3 and a 300x600 rect.
			if(rect.height()*scale > displaySize.height() && !containerSize.isWrapHeight()) {
				scale = displaySize.height()/rect.height();
				rect.set(0,0,rect.width()*scale, displaySize.height());
			}
			else {
				rect.set(0, 0, displaySize.width(), rect.height()*scale);
			}
			// Leftover space is split evenly, except on wrapped axes; in the example difX = 100,
			// so x is moved by 50.
			float difX = containerSize.isWrapWidth() ? 0 : displaySize.width()-rect.width();
			float difY = containerSize.isWrapHeight() ? 0 : displaySize.height()-rect.height();
			translation.set(
					difX/2,
					difY/2);
			rect.offset(translation.x, translation.y);
		}
		rootScene.setRect(BoundsUtils.toString(rect));
		page.setMatrix(new Matrix(scale, translation));
		// Subs are only scaled, while non-absolute taps also get the page translation.
		for (Sub sub : rootScene.subs()) 
			transform(sub, page.matrix());
		for (Tap tap : rootScene.taps()) 
			transform(tap, page.matrix());
		return page.matrix();
	}
	
	/**
	 * When translate is false, children get a matrix with zero translation that still keeps the
	 * original one, which absolute taps use.
	 */
	public static void transform(RichPage page, Matrix matrix, boolean translate) {
		if(page!=null) {
			page.setMatrix(matrix);
			RectF rect = BoundsUtils.xywh(page.rect());
			page.setRect(multiply(rect, matrix));		
			if(!translate) {
				Vector2D oTrans = matrix.translation();
				matrix = new Matrix(matrix.scale(), new Vector2D());
				matrix.setOriginalTranslation(oTrans);
			}
			for (Sub sub : page.subs()) {
				transform(sub, matrix);
			}
		}
	}

	/**
	 * The sub's rect is scaled but not moved; nested subs and taps get the same matrix.
	 */
	private static void transform(Sub sub, Matrix matrix) {
		RectF rect = BoundsUtils.xywh(sub.rect());
		sub.setRect(multiply(rect, matrix.scale()));
		for (Sub subSub : sub.subs()) 
			transform(subSub, matrix);
		for (Tap tap : sub.taps()) 
			transform(tap, matrix);
	}

	/**
	 * Absolute taps use the original translation and non-absolute taps use the current one;
	 * rectLink is only scaled.
	 */
	private static void transform(Tap tap, Matrix matrix) {
		RectF rect = BoundsUtils.xywh(tap.rect());
		if(tap.isAbsolute()) {
			tap.setRect(multiply(rect, new Matrix(matrix.scale(), matrix.originalTranslation())));
		} else {
			tap.setRect(multiply(rect, matrix));
		}
		RectF rectLink = BoundsUtils.xywh(tap.rectLink());
		tap.setRectLink(multiply(rectLink, matrix.scale()));
		for (Tap subTap : tap.taps()) 
			transform(subTap, matrix);
	}

	/**
	 * Changes the given RectF in place and returns it in string form.
	 */
	private static String multiply(RectF rect, float scale) {
		rect.left *= scale;
		rect.top *= scale;
		rect.right *= scale;
		rect.bottom *= scale;
		return BoundsUtils.toString(rect);
	}

	private static String multiply(RectF rect, Matrix matrix) {
		rect.left *= matrix.scale();
		rect.top *= matrix.scale();
		rect.right *= matrix.scale();
		rect.bottom *= matrix.scale();
		// Scaling comes before the offset, so the translation is in display units.
		rect.offset(matrix.translation().x, matrix.translation().y);
		return BoundsUtils.toString(rect);
	}

	/**
	 * The phone layout always fits the width and centres vertically only when there is room. The
	 * tablet layout fits the whole rect inside the display and centres it on both axes: 100x200 on
	 * 400x600 gives scale 3, a 300x600 rect and an x offset of 50.
	 */
	public static RectF rectOf(Vector2D rectSize, boolean forTabletEdition) {
		Vector2D displaySize = ScreenInfo.displaySize();
		RectF rect = new RectF();
		float scale = displaySize.width()/rectSize.width();
		float height = rectSize.height()*scale;
		if(!forTabletEdition) {
			// Content that is too tall stays at the top with its full scaled height and is not
			// moved.
			if(height>displaySize.height()) {//stretch from x
				rect.set(0, 0, displaySize.width(), height);
			}
			else {//stretch from y
				rect.set(0, 0, displaySize.width(), height);
				float difY = displaySize.height()-height;
				rect.offset(0, difY/2);
			}
		} else {
			if(height>displaySize.height()) {//stretch from y
				scale = displaySize.height()/rectSize.height();
				rect.set(0, 0, rectSize.width()*scale, displaySize.height());
			}
			else {//stretch from x
				rect.set(0, 0, displaySize.width(), height);
			}
			float difX = displaySize.width()-rectSize.width()*scale;
			float difY = displaySize.height()-rect.height();
			rect.offset(difX/2, difY/2);
		}
		return rect;
	}

	
}
