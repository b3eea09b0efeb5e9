/*
 * Contract for an activity that plays a video fullscreen from a start position and hands an
 * Integer back through the callback.
 */
package br.com.galvidor.renderer.application;

import br.com.galvidor.commons.awt.Listener;

public interface RenderHelperActivity {
	public void showFullscreenVideo(String url, int position, Listener<Integer> finishCallback);
}
