/*
 * DownloadObserver whose callbacks all do nothing, so a subclass overrides only the events it
 * cares about.
 */
package br.com.galvidor.renderer.factory;

import java.io.File;

public class DownloadObserverAdapter implements DownloadObserver {
	
	/**
	 * Untyped slot a caller may set to carry its own data along with this observer.
	 */
	public Object customObject;

	@Override
	public void downloadRequested() {

	}

	@Override
	public void downloadStarted() {

	}

	@Override
	public void downloadProgress(int percent, float speed) {

	}

	@Override
	public void downloadFinished(File downloadedFile) {

	}

	@Override
	public void downloadError(Throwable t) {

	}
}
