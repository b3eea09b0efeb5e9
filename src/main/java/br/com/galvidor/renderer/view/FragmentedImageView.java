/*
 * Draws nothing itself and hands each draw to a PageRenderer with the view's current size and
 * canvas. setRenderer attaches the renderer and gives it this view; leaving the window or calling
 * tearDown tears the renderer down and drops it.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import br.com.galvidor.renderer.render.PageRenderer;

public class FragmentedImageView extends View {

	private PageRenderer renderer;

	public FragmentedImageView(Context context, RectF xywh) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Until a renderer is set, only the transparent background is drawn.
		if (renderer != null) {
			renderer.draw(getWidth(), getHeight(), canvas);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		tearDown();
		super.onDetachedFromWindow();
	}

	public void tearDown() {
		if (renderer != null) {
			renderer.tearDown();
		}
		renderer = null;
	}

	public PageRenderer render() {
		return renderer;
	}

	public void setRenderer(PageRenderer renderer) {
		(this.renderer = renderer).setView(this);
	}
}
