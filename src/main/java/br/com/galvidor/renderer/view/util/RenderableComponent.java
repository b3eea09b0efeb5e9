/*
 * Contract for drawing a component into the given RectF area.
 */
package br.com.galvidor.renderer.view.util;

import android.graphics.RectF;

public interface RenderableComponent {

	void dispatchDraw(RectF area);
}
