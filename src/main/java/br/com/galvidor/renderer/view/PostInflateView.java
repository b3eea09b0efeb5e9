package br.com.galvidor.renderer.view;

/**
 * Interface for Views that do more work after being inflated.
 */
public interface PostInflateView {
	/**
	 * Showing condensed, still not interactive
	 * version of the view while loading
	 * the main content.
	 */
	void loadPreview();
	/**
	 * The interactive content.
	 */
	void display();
}
