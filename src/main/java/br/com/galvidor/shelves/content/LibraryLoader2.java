/*
 * Loads publication pages for a DownloadLibraryFragment in the background, following the same
 * query, category and paging flow as LibraryLoader but without categories, favorites or
 * annotations. Each load queues a PublicationLoader task on this class's own single-thread
 * executor, which is separate from LibraryLoader's, so loads of the two classes can run at the
 * same time. The task opens the loading screen, fetches the page, replaces the fragment's journals
 * with the result, and closes the screen. setNewstandActivity must be called before loading.
 */
package br.com.galvidor.shelves.content;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.shelves.activity.AbstractDefaultNewsstandActivity;
import br.com.galvidor.shelves.activity.spec.CategorizedShelfSpec;
import br.com.galvidor.shelves.content.integrator.Category;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.fragment.DownloadLibraryFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LibraryLoader2 {

    public static final String KEY = "library_loader2";
    /**
     * Tasks of this class run one at a time in submission order, independently of LibraryLoader's
     * executor.
     */
    private static ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();

    private final CategorizedShelfSpec spec;
    private final CachedState cachedState;

    private AbstractDefaultNewsstandActivity activity;
    private DownloadLibraryFragment libraryFragment;

    private String currentQuery;
    private Category currentCategory;

    public LibraryLoader2(CategorizedShelfSpec spec) {
	this.spec = spec;
	this.cachedState = new CachedState();
    }

    public void setNewstandActivity(DownloadLibraryFragment libraryFragment, AbstractDefaultNewsstandActivity activity) {
	this.libraryFragment = libraryFragment;
	this.activity = activity;
    }

    public void clearQuery() {
	this.currentQuery = null;
    }

    /**
     * Starts again at page 1 in the current category. The query is kept for later pages until
     * clearQuery.
     */
    public void query(String query) {
	currentQuery = query;
	loadPublication(1);
    }

    public void loadPublication(int page) {
	// Category and query are copied into the task at creation.
	new PublicationLoader(currentCategory, currentQuery, page).executeOnExecutor(loaderExecutor);
    }

    public void loadPublication(Category category) {
	currentCategory = category;
	loadPublication(1);
    }

    private class PublicationLoader extends AsyncTask<Void, Void, Publication> {

	private final boolean downloadAgain;
	private final Category currentCategory;
	private final String query;
	private final int page;

	private PublicationLoader(Category currentCategory, String query, int page) {
	    this.currentCategory = currentCategory;
	    this.query = query;
	    this.page = page;
	    // True only for tasks created before any PublicationLoader of this loader has finished.
	    this.downloadAgain = !cachedState.isDefaultCached();
	}

	@Override
	protected void onPreExecute() {
	    LoadingActivity.openFor(activity);
	}

	@Override
	protected Publication doInBackground(Void... params) {
	    try {
		Publication publication = Publisher.publication(downloadAgain, page, currentCategory, spec.publicationXmlUrl(page, currentCategory, query), spec, query != null);
		return publication;
	    } catch (Exception e) {
		LogU.e(LibraryLoader2.KEY, e, "Error loading publication, returning empty list");
		return Publication.empty();
	    }
	}

	@Override
	protected void onPostExecute(Publication publication) {
	    cachedState.defaultCached = true;
	    // The fragment's journals are replaced by the loaded ones, as LibraryLoader's are.
	    libraryFragment.resetJournals();
	    // allJournals is never null for a built Publication, so the empty fallback simply adds an
	    // empty list.
	    libraryFragment.addJournal(publication.allJournals());
	    cachedState.reportDownloaded(currentCategory, page);
	    LoadingActivity.closeFrom(activity);
	}
    }

    private class CachedState {
	Category cachedCategory;
	final List<Category> downloadeds = new ArrayList<Category>();
	boolean defaultCached = false;

	public boolean isDefaultCached() {
	    return defaultCached;
	}

	/**
	 * Page is ignored and duplicates are kept; a null category is not recorded.
	 */
	void reportDownloaded(Category category, int page) {
	    if (category == null) {
		return;
	    }
	    downloadeds.add(category);
	}
    }

    /**
     * Nothing in this class assigns cachedCategory, so this returns null.
     */
    public Category categoryRoot() {
	return cachedState.cachedCategory;
    }
}
