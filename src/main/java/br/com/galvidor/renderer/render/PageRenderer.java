/*
 * Contract for page renderers: attach a view, draw at a size, react to the visible area, release
 * resources.
 */
package br.com.galvidor.renderer.render;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

public interface PageRenderer {
	void draw(int width, int height, Canvas canvas);

	void setView(View view);

	void tearDown();

	void redraw(RectF rect);

}
