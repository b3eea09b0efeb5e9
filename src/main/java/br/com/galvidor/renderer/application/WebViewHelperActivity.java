/*
 * Contract for an activity that shows the page at a URL in a fullscreen web view.
 */
package br.com.galvidor.renderer.application;

public interface WebViewHelperActivity {
	
	public void showWebViewFullscreen(String url);
}
