/*
 * Contract for an activity that shows a video fullscreen, with flags for looping and a close
 * button.
 */
package br.com.galvidor.renderer.application;

public interface VideoHelperActivity {
	public void showVideoFullscreen(String url, int progress, boolean loop, boolean closeButton);
}
