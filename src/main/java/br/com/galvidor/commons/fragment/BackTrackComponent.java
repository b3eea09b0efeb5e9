package br.com.galvidor.commons.fragment;

/**
 * Handle key back functions
 * 
 *
 */
public interface BackTrackComponent {

	/**
	 * Return true if the back press was consumed, false to let the caller handle it.
	 */
	boolean handleKeyback();

}
