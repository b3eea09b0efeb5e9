/*
 * Hosts one FragmentedImageView whose renderer draws a Sub's image; the renderer is either chosen
 * from the Sub's type or handed in directly. The owner draws it by calling dispatchDraw with a
 * visible area, which is clipped to each renderable child and to this view before the renderer
 * redraws it. Identity comes from the Sub's or the renderer's hash code, and detaching from the
 * window tears down the renderer and the image view.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.render.FragmentedImageRenderer;
import br.com.galvidor.renderer.render.ImageRenderer;
import br.com.galvidor.renderer.render.PageRenderer;
import br.com.galvidor.renderer.render.PaintRenderer;
import br.com.galvidor.renderer.view.util.RenderableComponent;
import br.com.galvidor.renderer.view.util.Scaller;

public class SubImageView extends ViewContainer {

	private final FragmentedImageView view;
	/**
	 * Fixed at construction so equals and hashCode stay stable; two views built from Subs with
	 * equal hash codes count as equal.
	 */
	private final int hashCode;
	private boolean userInteraction;

	public SubImageView(Context context, RichPageView pageView, RichPage page, Sub sub, RectF bounds) {

		super(context, pageView, page, sub);
		hashCode = sub.hashCode();

		userInteraction = true;
		Log.v("DEBUG", "" + sub.props());
		RectF xywh = BoundsUtils.xywh(BoundsUtils.match(bounds));
		this.view = new FragmentedImageView(context, xywh){};
		// A type that matches none of the three branches leaves the image view without a renderer.
		if (Sub.Type.FRAGMENTED_IMAGE.equals(sub.getType())) {
			this.view.setRenderer(new FragmentedImageRenderer(sub.url(page), sub.rows(), sub.cols(), page));
		}
		if (Sub.Type.IMAGE.equals(sub.getType())) {
			this.view.setRenderer(new ImageRenderer(sub.url(page)));
		}
		if (Sub.Type.PAINT.equals(sub.getType())) {
			// Paint subs ignore touches: dispatchTouchEvent returns false for them, so the event
			// passes on.
			userInteraction = false;
			this.view.setRenderer(new PaintRenderer(sub.getUrl()));
		}
		this.addView(this.view, LayoutParamsFactory.newAbsolute(xywh));
		setBackgroundColor(Color.TRANSPARENT);
	}

	public SubImageView(Context context, PageRenderer renderer, Rect bounds) {
		super(context, null, null, null);
		hashCode = renderer.hashCode();
		userInteraction = true;
		// The image fills the given size with its origin at this view's own top-left, ignoring
		// where the rectangle is placed.
		RectF xywh = new RectF(0, 0, bounds.width(), bounds.height());
		view =  new FragmentedImageView(context, xywh);
		view.setRenderer(renderer);		
		this.addView(view, LayoutParamsFactory.newAbsolute(xywh));
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.tearDown();
		this.removeAllViews();
	}

	@Override
	public void tearDown() {
		super.tearDown();
		// The renderer is torn down before the image view that holds it.
		if (view.render() != null) view.render().tearDown();
		view.tearDown();
	}

	@Override
	public void resize(float currentScale) {
		Scaller.scale(this, currentScale);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof SubImageView) && ((SubImageView) o).hashCode() == this.hashCode();
	}

	@Override
	public void dispatchDraw(RectF visibleArea) {
		for (int i = 0; i < this.getChildCount() + 1; i++){
			if (this.getChildAt(i) instanceof RenderableComponent){
				// Each child is clipped to the visible area before it draws: a child at (0, 0,
				// 100, 100) with visible area (50, 50, 200, 200) draws only (50, 50, 100, 100).
				RectF childBounds = BoundsUtils.from(this.getChildAt(i));
				if (RectF.intersects(childBounds, new RectF(visibleArea))){
					childBounds.intersect(visibleArea);
					((RenderableComponent) this.getChildAt(i)).dispatchDraw(childBounds);	
				}
			}			
		}
		RectF thisBounds = BoundsUtils.from(this);
		thisBounds.intersect(visibleArea);
		this.render().redraw(thisBounds);		
	}

	public PageRenderer render() {
		return view.render();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!userInteraction) return false;
		return super.dispatchTouchEvent(ev);
	}		
}
