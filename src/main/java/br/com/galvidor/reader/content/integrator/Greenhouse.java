/*
 * Downloads zipped sunflower bundles for page sets or ad content URIs, unzips them into local
 * directories and renames the result to the path that later lookups check. Each grab first tests
 * whether the final file exists and, if so, returns it without network access. Otherwise it
 * fetches with secure headers from SecurityParameterFactory, writes the zip, unzips it, renames
 * the result and deletes the zip. The page-set overloads resume a leftover partial zip and report
 * progress either to a DownloadObserver or to plain Observers, and they differ in how failures
 * reach the caller. Dependency checks read the ids a cached sunflower lists and test each one's
 * own cache state.
 */
package br.com.galvidor.reader.content.integrator;

import android.content.Context;
import android.util.Pair;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.io.CopyUtils;
import br.com.galvidor.commons.io.FileUtils;
import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.io.ZipUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.ProgressCalculator;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.net.GrabbedContent;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.content.EditionQuery;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.security.SecurityParameterFactory;
import br.com.galvidor.renderer.factory.DownloadObserver;
import br.com.galvidor.renderer.model.Advertise;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads files on the network and create the local environment necessary. 
 */
public class Greenhouse
{
	private static final String LOG_TAG = "Greenhouse";

	/**
	 * Private constructor; every member is static.
	 */
	private Greenhouse() {}

	/** 
	 * Download in background.
	 * @params dPage {@link PageSet}
	 * @param context
	 */
	public static void downloadSun(PageSet dPage, Context context) {
		DownloadActionTask downloadActionTask = new DownloadActionTask(dPage, context);
		// Runs the download on the AsyncTask background thread and returns at once, so callers
		// learn nothing of success or failure.
		downloadActionTask.execute((Void) null);
	}

	/**
	 * Check if sunflower is cache with dependencies
	 * @param obj
	 * @param editionQuery
     * @return boolean
     */
	public static boolean isSunflowerCachedWithDependencies(PageSet obj, EditionQuery editionQuery) {

		/** Verifica se o sunflower principal esta no cache */
		if (hasSunflowerFor(obj)) {
			/** Verifica a lista de pageSetDependencies e verifica se estao no cache */
			List<Long> dependencies = Advertise.getSunflowerDependencies(Greenhouse.sunflowerOf(obj));
			// Dependency ids come from the main sunflower, which the enclosing check has confirmed
			// exists. Any dependency whose page set has no local sunflower makes the result false,
			// and an empty dependency list makes it true.
			for (Long dependency : dependencies) {
				if (!hasSunflowerFor(editionQuery.pageSetWithId(dependency))) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if I have all dependencies not load.
	 * @param object
	 * @param editionQuery
     * @return list of ids not load
     */
	public static List<Long> dependenciesNotLoadedOf(PageSet object, EditionQuery editionQuery) {
		// Same lookup as the cache check, but it collects every missing id instead of stopping at
		// the first, keeping the order Advertise returns. An empty list means all dependencies are
		// cached.
		List<Long> dependencies = Advertise.getSunflowerDependencies(Greenhouse.sunflowerOf(object));
		List<Long> dependenciesNotLoaded = new ArrayList<Long>();
		for (Long dependency : dependencies) {
			if (!hasSunflowerFor(editionQuery.pageSetWithId(dependency))) {
                dependenciesNotLoaded.add(dependency);
			}
		}
        return dependenciesNotLoaded;
	}

	/**
	 * Download sunflower Ad.
	 * @param contentUri
     * @return the sunflower file, or null if the download failed
     */
	public static File grabSunflowerOf(String contentUri) {
		Validate.notNull(contentUri, "contentUri cannot be null");
		// Ad bundles are keyed by URI alone; if the final file already exists it is returned
		// without any download.
		File sunflowerFile = Esd.sunflowerAdOf(contentUri);
		if (!sunflowerFile.exists()) {
			File zippedSunflowerFile = Esd.zippedSunflowerAdOf(contentUri);
			InputStream in = null;
			OutputStream out = null;
			try {
				@SuppressWarnings("unchecked")
				Pair<String, String>[] header = SecurityParameterFactory.getInstance().getSecureHeaderFor(contentUri);
				ContentGrabber grabber = new ContentGrabber();
				// Always downloads from byte 0, so a leftover zip is overwritten rather than
				// resumed, unlike the page-set overloads.
				final long startPos = 0;
				GrabbedContent grabbedContent = grabber.grabContent(contentUri, startPos, header);
				in = grabbedContent.contentStream();
				out = new BufferedOutputStream(new FileOutputStream(zippedSunflowerFile));
				// copy synchronously
				CopyUtils.copy(in, out);
				File destDir = Esd.adsDir();
				File unzippedSunflower = ZipUtils.unzip(zippedSunflowerFile, destDir);
				if (unzippedSunflower == null) {
					// A null unzip result deletes the zip and throws, which lands in the generic
					// catch so the method returns null.
					deleteDirs(zippedSunflowerFile, unzippedSunflower);
					throw new Exception("Download não gerou arquivo");
				}
				FileUtils.rename(unzippedSunflower, sunflowerFile);
				// delete unused stuff
				FileUtils.delete(zippedSunflowerFile);
			} catch (ApplicationException ae) {
				// Every failure here is reported only as a null return, with no logging or
				// observer call.
				sunflowerFile = null;
			} catch (NetworkException ne) {
				sunflowerFile = null;
			} catch (SocketTimeoutException ste) {
				sunflowerFile = null;
			} catch (Exception ex) {
				sunflowerFile = null;
			} finally {
				// Each stream is closed in its own try so that a failure closing the input still
				// lets the output be closed; either may still be null if the download failed
				// early.
				try {
					IoUtils.close(in);
				} catch (UnhandledException ue) {
					LogU.w("Greenhouse", "IoUtils.close throw a Exception", ue.getMessage());
				}
				try {
					IoUtils.close(out);
				} catch (UnhandledException ue) {
					LogU.w("Greenhouse", "IoUtils.close throw a Exception", ue.getMessage());
				}
			}
		}
		return sunflowerFile;
	}

	public static File grabSunflowerOf(PageSet pageSet, DownloadObserver downloadObserver) throws MaxSizeExceededException {
		// Passes Long.MAX_VALUE as the size limit.
		return grabSunflowerOf(pageSet, downloadObserver, Long.MAX_VALUE);
	}

	/**
	 * Download.
	 * @param pageSet
	 * @param downloadObserver
     * @return File sunflower
     */
	public static File grabSunflowerOf(PageSet pageSet, DownloadObserver downloadObserver, long maxSizeExceededInBytes) throws MaxSizeExceededException {
		Validate.notNull(pageSet, "pageSet cannot be null");
		File sunflowerFile = Esd.sunflowerOf(pageSet);
		// The final renamed file, not the zip, decides whether to download, so a zip left by an
		// interrupted run leads to a resume below.
		if (!hasSunflowerFor(pageSet)) {
			File zippedSunflowerFile = Esd.zippedSunflowerOf(pageSet);
			File greenhouseDir = null;
			File unzippedSunflower = null;

			InputStream in = null;
			OutputStream out = null;
			try {
				String contentUri = pageSet.contentUri();
				@SuppressWarnings("unchecked")
				Pair<String, String>[] header = SecurityParameterFactory.getInstance().getSecureHeaderFor(contentUri);
				ContentGrabber grabber = new ContentGrabber();
				// Resumes 1000 bytes before the end of an existing partial zip, rewriting that
				// tail. Example: a 5000-byte leftover gives startPos 4000 and requests the content
				// from byte 4000, while a zip of 1000 bytes or less restarts at 0.
				final long startPos = zippedSunflowerFile.length() > 1000 ? zippedSunflowerFile.length() - 1000 : 0;
				GrabbedContent grabbedContent = grabber.grabContent(contentUri, startPos, header);
				in = grabbedContent.contentStream();
				int contentLengthInBytes = grabbedContent.contentLengthInBytes();

				// para download continuado
				if (startPos != 0) {
					final RandomAccessFile outputFile = 	new RandomAccessFile(zippedSunflowerFile, "rw");
					// The progress total is the remaining length plus the bytes already kept; when
					// the server reports -1, the fixed fallback 350000 is used. Example: startPos
					// 4000 and 6000 bytes remaining give a total of 10000.
					final ProgressCalculator calc = new ProgressCalculator(contentLengthInBytes == -1 ? 350000L : contentLengthInBytes + startPos);

					final long offSet = startPos;

					try {
						CopyUtils.copy(in, outputFile, 0, startPos + 1L, new Observer[]{new Observer() {

							@Override
							public void reactTo(Event event) {
								long bytesRead = (Long) event.get("bytes_read");
								// The event counts only bytes of this transfer, so the kept offset
								// is added. With startPos 4000 and 3000 bytes read, progress is
								// computed for 7000 of 10000.
								bytesRead = offSet + bytesRead;
								int percent = calc.getPercent(bytesRead);
								downloadObserver.downloadProgress(percent, (Float) event.get("transfer_speed"));
							}
						}});
						// downloading continued from that point
					} catch (IOException e) {
						sunflowerFile = null;
						// A write failure returns null without calling the observer. The finally
						// blocks still close the file and the streams, and the partial zip stays
						// for a later resume.
						return sunflowerFile;
					} finally {
						outputFile.close();
					}

				} else  {
					// copy synchronously
					out = new BufferedOutputStream(new FileOutputStream(zippedSunflowerFile));

					final ProgressCalculator calc = new ProgressCalculator(contentLengthInBytes == -1 ? 350000L : contentLengthInBytes);
					CopyUtils.copy(in, out,
							new Observer() {
								@Override
								public void reactTo(Event event) {
									long bytesRead = (Long) event.get("bytes_read");
									int percent = calc.getPercent(bytesRead);
									downloadObserver.downloadProgress(percent, (Float) event.get("transfer_speed"));
								}
							}
					);
				}
				greenhouseDir = Esd.greenhouseOf(pageSet.edition());
				unzippedSunflower = ZipUtils.unzip(zippedSunflowerFile, greenhouseDir);
				// A failed unzip removes the zip, so the next attempt starts from 0, and is reported
				// as an error through the generic catch below.
				if (unzippedSunflower == null) {
					deleteDirs(zippedSunflowerFile, unzippedSunflower);
					throw new Exception("Download não gerou arquivo");
				} else {
					FileUtils.rename(unzippedSunflower, sunflowerFile);
				}

				// delete unused stuff
				if (zippedSunflowerFile.exists()) {
					FileUtils.delete(zippedSunflowerFile);
				}
			} catch (ApplicationException ae) {
				// Application, network and timeout failures keep the partial zip, so the next call
				// resumes; only the generic branch below deletes it. Timeouts are wrapped in
				// NetworkException so observers see one network error type.
				downloadObserver.downloadError(ae);
				sunflowerFile = null;
			} catch (NetworkException ne) {
				downloadObserver.downloadError(ne);
				sunflowerFile = null;
			} catch (SocketTimeoutException ste) {
				downloadObserver.downloadError(new NetworkException(ste));
				sunflowerFile = null;
			} catch (Exception ex) {
				LogU.e(LOG_TAG, ex, "Error when downloading sunflower for", pageSet);
				downloadObserver.downloadError(new UnhandledException(ex));
				// Removes both the zip and any unzipped output so the next attempt starts from
				// byte 0.
				deleteDirs(zippedSunflowerFile, unzippedSunflower);
				sunflowerFile = null;
			} finally {
				try {
					IoUtils.close(in);
				} catch (UnhandledException ue) {
					LogU.w("Greenhouse", "IoUtils.close throw a Exception", ue.getMessage());
				}
				try {
					IoUtils.close(out);
				} catch (UnhandledException ue) {
					LogU.w("Greenhouse", "IoUtils.close throw a Exception", ue.getMessage());
				}
			}


		}

		return sunflowerFile;
	}

	/**
	 * the other for use threads stub
	 * @param pageSet
	 * @param downloadObservers
     * @return File
     */
	public static File grabSunflowerOf(PageSet pageSet, Observer... downloadObservers) {
		// Follows the same download and resume flow as the DownloadObserver overload. Progress
		// goes as events to every given observer, and failures are thrown instead of returned as
		// null.
		Validate.notNull(pageSet, "pageSet cannot be null");
		File sunflowerFile = Esd.sunflowerOf(pageSet);
		if (!hasSunflowerFor(pageSet)) {
			File zippedSunflowerFile = Esd.zippedSunflowerOf(pageSet);
			File greenhouseDir = null;
			File unzippedSunflower = null;

			InputStream in = null;
			OutputStream out = null;
			try {
				String contentUri = pageSet.contentUri();
				@SuppressWarnings("unchecked")
				Pair<String, String>[] header = SecurityParameterFactory.getInstance().getSecureHeaderFor(contentUri);
				ContentGrabber grabber = new ContentGrabber();
				final long startPos = zippedSunflowerFile.length() > 1000 ? zippedSunflowerFile.length() - 1000 : 0;
				GrabbedContent grabbedContent = grabber.grabContent(contentUri, startPos, header);
				in = grabbedContent.contentStream();

				if (startPos != 0) {

					final RandomAccessFile file = 	new RandomAccessFile(zippedSunflowerFile, "rw");
					// Same resume arithmetic as above: the total is the remaining length plus
					// startPos, or 350000 when the length is unknown.
					final ProgressCalculator calc = new ProgressCalculator(grabbedContent.contentLengthInBytes() == -1 ? 350000L : grabbedContent.contentLengthInBytes() + startPos);

					final long offSet = startPos;

					try {
						CopyUtils.copy(in, file,0, startPos + 1L, new Observer[]{new Observer() {

							@Override
							public void reactTo(Event event) {
								long bytesRead = (Long) event.get("bytes_read");
								bytesRead = offSet + bytesRead;
								int percent = calc.getPercent(bytesRead);
								for (Observer downloadObserver : downloadObservers) {
									// Each observer receives a new Event per progress callback,
									// carrying the percent under "progress_key".
									downloadObserver.reactTo(new Event("progress_key", percent));
								}
							}
						}});
					} catch (IOException e) {
						sunflowerFile = null;
						return sunflowerFile;
					} finally {
						file.close();
					}

				} else	 {
					// copy synchronously
					out = new BufferedOutputStream(new FileOutputStream(zippedSunflowerFile));
					final ProgressCalculator calc = new ProgressCalculator(grabbedContent.contentLengthInBytes() == -1 ? 350000L : grabbedContent.contentLengthInBytes());
					CopyUtils.copy(in, out,
							new Observer() {
								@Override public void reactTo(Event event) {
									long bytesRead = (Long) event.get("bytes_read");
									int percent = calc.getPercent(bytesRead);
									for (Observer downloadObserver : downloadObservers) {
										downloadObserver.reactTo(new Event("progress_key", percent));
									}
								}
							}
					);
				}

				greenhouseDir = Esd.greenhouseOf(pageSet.edition());
				unzippedSunflower = ZipUtils.unzip(zippedSunflowerFile, greenhouseDir);
				FileUtils.rename(unzippedSunflower, sunflowerFile);
				// delete unused stuff
				FileUtils.delete(zippedSunflowerFile);
			} catch (ApplicationException ae) {
				// Application and network exceptions are rethrown unchanged and leave the partial
				// zip for a resume. Timeouts and all other errors fall to the generic branch,
				// which deletes the files and wraps the cause in UnhandledException.
				throw ae;
			} catch (NetworkException ne) {
				throw ne;
			} catch (Exception ex) {
				LogU.e(LOG_TAG, ex, "Error when downloading sunflower for", pageSet);
				deleteDirs(zippedSunflowerFile, unzippedSunflower);
				throw new UnhandledException(ex);
			} finally {
				try {
					IoUtils.close(in);
				} catch (UnhandledException ue) {
					LogU.w("Greenhouse", "IoUtils.close throw a Exception", ue.getMessage());
				}
				try {
					IoUtils.close(out);
				} catch (UnhandledException ue) {
					LogU.w("Greenhouse", "IoUtils.close throw a Exception", ue.getMessage());
				}
			}
		}
		return sunflowerFile;
	}

	/**
	 * Return the sunflower file of the content URI.
	 * @param contentUri
     * @return File
     */
	public static File sunflowerOf(String contentUri) {
		// Throws IllegalStateException when the ad bundle has not been downloaded yet, so call
		// grabSunflowerOf(String) first.
		Validate.notNull(contentUri, "pageSet cannot be null");
		File sunflowerBundle = Esd.sunflowerAdOf(contentUri);
		if (sunflowerBundle.exists()) {
			return sunflowerBundle;
		}
		throw new IllegalStateException("must #grabSunflowerOf " + contentUri);
	}

	public static File sunflowerOf(PageSet pageSet) {
		Validate.notNull(pageSet, "pageSet cannot be null");
		// Returns the expected path whether or not the file exists; hasSunflowerFor tells which.
		return Esd.sunflowerOf(pageSet);
	}

	/** Check if I have sunflower local.
	 * @param pageSet
	 */
	public static boolean hasSunflowerFor(PageSet pageSet) {
		// Cache state is only the presence of the final file; a leftover zip does not count.
		return Esd.sunflowerOf(pageSet).exists();
	}

	private static void deleteDirs(File... dirsOrFiles) {
		for (File f : dirsOrFiles) {
			// Hands each argument to FileUtils.delete in order, including a null unzipped-output
			// reference when unzip has not run.
			FileUtils.delete(f);
		}
	}


	/**
	 * Background Thread for download actions
	 */
	private static class DownloadActionTask extends AsyncTask<Void, Void, Void> {

		private final PageSet pset;

		public DownloadActionTask(PageSet pageSet, Context context) {
			pset = pageSet;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Downloads through the Observer overload; its progress events are received but
				// not acted on here.
				grabSunflowerOf(pset, new Observer() {

					@Override
					public void reactTo(Event event) {
						// TODO atualiza os botoes e progressbar na interface.

					}
				});
			} catch (Throwable e) {
				// Catches Throwable, including the UnhandledException and the rethrown exceptions
				// of the grab, and only prints the trace, so nothing reaches the caller.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}
}
