package br.com.galvidor.renderer.factory;

import java.io.File;

/**
 * Receives the stages of a page-set download passed to SunflowerCatcher2.DownloadPageSet.
 */
public interface DownloadObserver{
		
	public void downloadRequested();
	/**
	 * Download has started.
	 */
	public void downloadStarted();
	
	/**
	 * Report the progress percent
	 */
	public void downloadProgress(int percent, float speed);
	
	/**
	 * Complete download handling.
	 */
	public void downloadFinished(File downloadedFile);	
	
	/**
	 * Something went wrong on download.
	 */
	public void downloadError(Throwable t);
}
