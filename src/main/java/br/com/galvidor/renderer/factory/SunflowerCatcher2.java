/*
 * Abstract loader of page sets that reports progress to a DownloadObserver. A single shared
 * instance is stored in the Registry under a fixed key by set and read back by get.
 */
package br.com.galvidor.renderer.factory;

import br.com.galvidor.commons.util.Registry;

public abstract class SunflowerCatcher2 {
	
	public abstract void DownloadPageSet(Long sunflowerId,DownloadObserver downloadObserver);
	
	public abstract void RemovePageObserver (Long sunflowerId, DownloadObserver downloadObserver);
	
	private static final String KEY = "SunflowerCatcher2"; 
	
	public static SunflowerCatcher2 get () {
		return (SunflowerCatcher2) Registry.get(KEY);
	}
	
	public static void set(SunflowerCatcher2 sunflowerCatcher2) {
		Registry.put(KEY, sunflowerCatcher2);
	}
}
