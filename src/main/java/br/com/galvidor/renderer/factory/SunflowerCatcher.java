package br.com.galvidor.renderer.factory;

import java.io.File;

/**
 * A class that implements this method is capable of downloading sunflowers.
 * 
 */
public interface SunflowerCatcher {
	
	/**
	 * Catches and returns the root directory of a sunflower represented by <code>sunflowerId</code>.
	 */
	public File grabSunflower(long sunflowerId);
	
}
