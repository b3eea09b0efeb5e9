package br.com.galvidor.atarde;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.integrator.BookmarkManager;
import br.com.galvidor.reader.integrator.AnnotationStore;
import br.com.galvidor.reader.integrator.CDServices;
import br.com.galvidor.reader.integrator.PageAnnotation;
import br.com.galvidor.reader.integrator.PageAnnotationCRUDListener;
import br.com.galvidor.reader.integrator.PageBookmarkCRUDListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The reader of the app, with annotations, help, rich elements, paint, pins from the server and the
 * section index switched on.
 */
public class AppReaderSpec extends ReaderSpec {

	@Override
	public String name() {
		return "banca";
	}

	@Override
	public long publisherId() {
		return 1;
	}

	@Override
	public boolean annotationEnabled() {
		return true;
	}

	@Override
	public boolean helpEnabled() {
		return true;
	}

	@Override
	public boolean hasRichElementsButton() {
		return true;
	}

	@Override
	public boolean hasWPaintButton() {
		return true;
	}

	@Override
	public boolean hasSectionIndex() {
		return true;
	}

	@Override
	public boolean hasPinsFromServer() {
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Pair<String, String>[] headerToRequestSunflower() {
		return new Pair[0];
	}

	/**
	 * Hands each pin added, changed or removed on to the user's pins on the server, off the main
	 * thread; a new pin keeps the id that the server gives it.
	 */
	@Override
	public PageAnnotationCRUDListener annotationCRUDListener() {
		return new PageAnnotationCRUDListener() {

			@Override
			public void add(final PageAnnotation ann) {
				inBackground(new Runnable() {

					@Override
					public void run() {
						CDServices.add(ann);
						final AnnotationStore store = new AnnotationStore(context()).open();
						store.updatePinId(ann);
						PIN_IDS.put(ann.id(), ann.bvId());
						store.close();
					}
				});
			}

			@Override
			public void update(final PageAnnotation ann, final boolean updateBounds) {
				inBackground(new Runnable() {

					@Override
					public void run() {
						withPinId(ann);
						CDServices.update(ann, updateBounds);
					}
				});
			}

			@Override
			public void remove(final PageAnnotation ann) {
				inBackground(new Runnable() {

					@Override
					public void run() {
						withPinId(ann);
						CDServices.remove(ann);
					}
				});
			}
		};
	}

	/**
	 * Hands each bookmark added or removed on to the user's bookmarks on the server, off the main
	 * thread; then the bookmark is marked synced, or the removed one leaves the device, on the main
	 * thread, where the reader uses the bookmarks' database too (BookmarkManager closes it after each
	 * use).
	 */
	@Override
	public PageBookmarkCRUDListener bookmarkCRUDListener() {
		return new PageBookmarkCRUDListener() {

			@Override
			public void add(final Bookmark book) {
				inBackground(new Runnable() {

					@Override
					public void run() {
						CDServices.addBookmark(book);
						onMainThread(new Runnable() {

							@Override
							public void run() {
								BookmarkManager.getInstance(context()).itemWasSync(book);
							}
						});
					}
				});
			}

			@Override
			public void remove(final Bookmark book) {
				inBackground(new Runnable() {

					@Override
					public void run() {
						CDServices.removeBookmark(book);
						onMainThread(new Runnable() {

							@Override
							public void run() {
								BookmarkManager.getInstance(context()).rawRemove(book);
							}
						});
					}
				});
			}
		};
	}

	/**
	 * A pin changed before the server's id for it came was read from the store without that id: it
	 * takes the id that the add has stored since.
	 */
	private static void withPinId(PageAnnotation ann) {
		if (ann.bvId() <= 0) {
			final AnnotationStore store = new AnnotationStore(context()).open();
			final Integer added = PIN_IDS.get(ann.id());
			if (added == null) {
				ann.setBvId(store.pinId(ann));
			} else {
				// the reader may have saved the pin again, with no id, while its add was on the way
				ann.setBvId(added);
				store.updatePinId(ann);
			}
			store.close();
		}
	}

	/** The id that the server gave each pin added since the app started, by the pin's own id (used by CHANGES alone). */
	private static final Map<Long, Integer> PIN_IDS = new HashMap<Long, Integer>();

	/** One change after another, so that a pin's update goes after the add that gives it its id. */
	private static final Executor CHANGES = Executors.newSingleThreadExecutor();

	private static void inBackground(Runnable work) {
		CHANGES.execute(work);
	}

	private static void onMainThread(Runnable work) {
		new Handler(Looper.getMainLooper()).post(work);
	}

	private static Context context() {
		return (Context) Registry.get(Registry.CommonsKey.APPLICATION_CONTEXT);
	}
}
