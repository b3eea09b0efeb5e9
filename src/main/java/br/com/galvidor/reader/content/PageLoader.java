/*
 * Loads one renderer Page, either for a content URI or for a PageSet, and reports progress to
 * registered observers. Each constructor picks the Loader strategy and two catchers from
 * SunflowerCatcherFactory. load() builds the page on the calling thread with the cached catcher,
 * while asyncLoad() submits the build to a shared pool with the worker catcher. Worker threads
 * post messages to InternalHandler, which relays them as Events to observers on the thread that
 * created the loader. loadedPage() returns the page already held or waits on the pending Future,
 * and once isLoaded() is true both load methods refuse to run again.
 */
package br.com.galvidor.reader.content;

import android.os.Handler;
import android.os.Message;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.content.grabber.SunflowerCatcherFactory;
import br.com.galvidor.renderer.factory.PageFactory;
import br.com.galvidor.renderer.factory.SunflowerCatcher;
import br.com.galvidor.renderer.model.NullPage;
import br.com.galvidor.renderer.model.Page;
import br.com.galvidor.renderer.util.Size;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PageLoader {

	/**
	 * Strategy chosen by the constructor: asyncLoad stores its task in future and load assigns
	 * page, because loadedPage reads exactly those two fields.
	 */
	private interface Loader {
		void asyncLoad();

		void load();
	}

	/**
	 * Bridges download progress into the handler; the Event must carry an Integer under
	 * "progress_key", since handleMessage casts msg.obj to Integer and unboxes it.
	 */
	private class BackgroundCatherObserver implements Observer {
		@Override
		public void reactTo(Event e) {
			Message msg = new Message();
			msg.what = MESSAGE_LOAD_PROGRESS;
			msg.obj = e.get("progress_key");
			// Posting instead of calling observers directly moves delivery onto the handler's
			// thread, whatever thread the download reports from.
			handler.sendMessage(msg);
		}
	}

	private class BundleLoader implements Loader {
		private final String contentUri;

		public BundleLoader(String contentUri) {
			this.contentUri = contentUri;
		}

		@Override
		public void asyncLoad() {
			// The page id is fixed at 0L here; the URI reaches the factory only through the
			// catchers, which the constructor built from it.
			future = READER_EXECUTOR.submit(new Callable<Page>() {
				@Override
				public Page call() {
					LogU.d(LOG_TAG, "Loading", contentUri);

					Page page;
					// Every exception is caught, so the Future completes normally with NULL_PAGE
					// and loadedPage returns that page instead of throwing.
					try {
						page = PageFactory.newPage(0L, workerCatcher, containerSize);
						handler.sendEmptyMessage(MESSAGE_LOAD_FINISHED);
						loaded = true;
					} catch (Exception e) {
						handleError(e);
						page = NULL_PAGE;
					}
					return page;
				}

				private void handleError(Exception e) {
					handler.sendEmptyMessage(MESSAGE_LOAD_ERROR);
					loaded = false;
					LogU.e(LOG_TAG, e, "Error when loading renderer.page from", contentUri);
				}
			});
		}

		@Override
		public void load() {
			// Runs on the caller's thread with the cached catcher; an exception from newPage
			// propagates out of PageLoader.load before loaded is set.
			page = PageFactory.newPage(0L, simpleCatcher, containerSize);
		}

		/**
		 * Two bundle loaders match when their URIs are equal, which in turn makes the enclosing
		 * PageLoaders equal.
		 */
		@Override
		public boolean equals(Object other) {
			boolean result = false;
			if (this == other) {
				result = true;
			} else if (other != null && other instanceof BundleLoader) {
				BundleLoader otherLoader = (BundleLoader) other;
				result = contentUri.equals(otherLoader.contentUri);
			}
			return result;
		}

		@Override
		public int hashCode() {
			return contentUri.hashCode();
		}
	}

	/**
	 * Built with the no-argument Handler constructor, it binds to the Looper of the thread that
	 * constructs the PageLoader, so that thread needs a Looper and receives every observer
	 * callback.
	 */
	private class InternalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The codes are tested independently, but each message carries one code, so at most
			// one branch fires.
			if (msg.what == MESSAGE_LOAD_FINISHED) notifyListenersAboutSuccessfullLoad();

			if (msg.what == MESSAGE_LOAD_ERROR) notifyListenersAboutErrorWhenLoading();

			if (msg.what == MESSAGE_LOAD_DESCRIPTION_CHANGED) notifyListenersLoadDescriptionChanged((String) msg.obj);

			if (msg.what == MESSAGE_LOAD_PROGRESS) notifyListenersAboutLoadProgress((Integer) msg.obj);
		}

		private void notifyListenersAboutSuccessfullLoad() {
			for (Observer o : loadObservers)
				o.reactTo(new Event(EVENT_NAME, LOAD_FINISHED_EVENT));
		}

		private void notifyListenersAboutErrorWhenLoading() {
			for (Observer o : loadObservers)
				o.reactTo(new Event(EVENT_NAME, LOAD_ERROR_EVENT));
		}

		/**
		 * A fresh Event is built for each observer, so one observer changing its event cannot
		 * affect the next.
		 */
		private void notifyListenersAboutLoadProgress(int progress) {
			for (Observer o : loadObservers) {
				Event event = new Event(EVENT_NAME, LOAD_PROGRESS_EVENT);
				event.put(LOAD_PROGRESS, progress);
				o.reactTo(event);
			}
		}

		private void notifyListenersLoadDescriptionChanged(String newDescription) {
			for (Observer o : loadObservers) {
				Event event = new Event(EVENT_NAME, LOAD_DESCRIPTION_EVENT);
				event.put(LOAD_PROGRESS_DESCRIPTION, newDescription);
				o.reactTo(event);
			}
		}
	}

	/**
	 * Mirrors BundleLoader but is keyed on a PageSet: the factory gets pageSet.id(), and equality
	 * follows PageSet equality, which compares ids only.
	 */
	private class SunflowerLoader implements Loader {

		private final PageSet pageSet;

		public SunflowerLoader(PageSet pageSet) {
			this.pageSet = pageSet;
		}

		@Override
		public void asyncLoad() {
			future = READER_EXECUTOR.submit(new Callable<Page>() {
				@Override
				public Page call() {
					LogU.d(LOG_TAG, "Loading", pageSet);

					Page page;
					try {
						page = PageFactory.newPage(pageSet.id(), workerCatcher, containerSize);
						handler.sendEmptyMessage(MESSAGE_LOAD_FINISHED);
						loaded = true;
					} catch (Exception e) {
						handleError(e);
						page = NULL_PAGE;
					}
					return page;
				}

				private void handleError(Exception e) {
					handler.sendEmptyMessage(MESSAGE_LOAD_ERROR);
					loaded = false;
					LogU.e(LOG_TAG, e, "Error when loading renderer.page from", pageSet);
				}
			});
		}

		@Override
		public void load() {
			page = PageFactory.newPage(pageSet.id(), simpleCatcher, containerSize);
		}

		@Override
		public boolean equals(Object other) {
			boolean result = false;
			if (this == other) {
				result = true;
			} else if (other != null && other instanceof SunflowerLoader) {
				SunflowerLoader otherLoader = (SunflowerLoader) other;
				result = pageSet.equals(otherLoader.pageSet);
			}
			return result;
		}

		@Override
		public int hashCode() {
			return pageSet.hashCode();
		}
	}

	/**
	 * Key under which every published Event stores its kind, letting observers tell finished,
	 * error, progress and description events apart.
	 */
	public static final String EVENT_NAME = "event_key";

	public static final String LOAD_DESCRIPTION_EVENT = "load_description_changed";
	public static final String LOAD_ERROR_EVENT = "load_error_event";
	public static final String LOAD_FINISHED_EVENT = "load_finished_event";
	public static final String LOAD_PROGRESS_DESCRIPTION = "load_progress_description";
	public static final String LOAD_PROGRESS_EVENT = "load_progress";
	/**
	 * Key for the Integer progress value inside progress events.
	 */
	public static final String LOAD_PROGRESS = "load_progress";

	private static final int MESSAGE_LOAD_DESCRIPTION_CHANGED = 4;
	private static final int MESSAGE_LOAD_ERROR = 2;
	private static final int MESSAGE_LOAD_FINISHED = 1;
	private static final int MESSAGE_LOAD_PROGRESS = 3;
	private static final String LOG_TAG = "PageLoader";
	private static final Page NULL_PAGE = new NullPage();
	/**
	 * Static and shared by all loaders, so at most five pages build at once and further asyncLoad
	 * tasks wait in the queue.
	 */
	private static final ExecutorService READER_EXECUTOR = Executors.newFixedThreadPool(5);
	/**
	 * Copy-on-write so observers can be added from any thread while the handler iterates the list.
	 */
	private final List<Observer> loadObservers = new CopyOnWriteArrayList<Observer>();
	private final SunflowerCatcher simpleCatcher;
	private final SunflowerCatcher workerCatcher;
	private final Size containerSize;
	private final Loader loader;
	private final Handler handler = new InternalHandler();
	private Future<Page> future;
	/**
	 * Volatile because worker threads write it and callers read it from other threads.
	 */
	private volatile boolean loaded = false;
	/**
	 * Set by a synchronous load, or cached by loadedPage from the Future; once non-null, later
	 * loadedPage calls skip the Future.
	 */
	private Page page;

	/**
	 * A null url is rejected before any loader or catcher is created.
	 */
	public PageLoader(String url, Size containerSize) {
		this.containerSize = containerSize;
		Validate.notNull(url, "pageSet cannot be null");
		loader = new BundleLoader(url);
		workerCatcher = SunflowerCatcherFactory.newSunflowerCatcher(url);
		simpleCatcher = SunflowerCatcherFactory.newCachedSunflowerCatcher(url);
	}

	public PageLoader(EditionQuery query, PageSet pageSet, Size containerSize) {
		this.containerSize = containerSize;
		Validate.notNull(query, "editionQuery cannot be null");
		Validate.notNull(pageSet, "pageSet cannot be null");
		loader = new SunflowerLoader(pageSet);
		workerCatcher = SunflowerCatcherFactory.newSunflowerCatcher(query);
		simpleCatcher = SunflowerCatcherFactory.newCachedSunflowerCatcher(query);
	}

	public void addLoadObserver(Observer o) {
		loadObservers.add(o);
	}

	/**
	 * Blocks the caller; if the factory throws, loaded stays false and the call may be repeated.
	 */
	public void load() {
		if (isLoaded()) { throw new IllegalStateException("a new instance is needed for each load request"); }

		loader.load();
		loaded = true;
	}

	/**
	 * Returns at once; completion or failure is reported to observers, and the result is fetched
	 * with loadedPage.
	 */
	public void asyncLoad() {
		if (isLoaded()) { throw new IllegalStateException("a new instance is needed for each load request"); }

		loader.asyncLoad();
	}

	/**
	 * True only between asyncLoad and completion of its task; a synchronous load never sets
	 * future, so this stays false then.
	 */
	public boolean isLoading() {
		return future != null && !future.isDone();
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (this == other) {
			result = true;
		} else if (other != null && other instanceof PageLoader) {
			PageLoader otherPage = (PageLoader) other;
			result = loader.equals(otherPage.loader);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return loader.hashCode();
	}

	/**
	 * Three cases: a page already held is returned; otherwise a pending Future is waited on and
	 * its result cached in page; with neither, nothing was loaded and IllegalStateException is
	 * thrown. Interruption or a task failure is logged and rethrown as UnhandledException.
	 */
	public Page loadedPage() {
		Page page;
		if (pageAlreadyLoaded()) {
			page = this.page;
		} else if (future != null) {
			try {
				this.page = future.get();
				page = this.page;
			} catch (InterruptedException e) {
				LogU.e(LOG_TAG, "InterruptedException when loading content:", e.getCause());
				throw new UnhandledException(e);
			} catch (ExecutionException e) {
				LogU.e(LOG_TAG, "ExecutionException when loading content:", e.getCause());
				throw new UnhandledException(e);
			}
		} else {
			throw new IllegalStateException("must successfully load a content file or be in the proccess of loading it");
		}
		return page;
	}

	private boolean pageAlreadyLoaded() {
		return page != null;
	}

	/**
	 * Each call returns a new forwarding observer; registered with a download source, it passes
	 * that source's progress on to this loader's observers.
	 */
	public Observer downloadObserver() {
		return new BackgroundCatherObserver();
	}

}
