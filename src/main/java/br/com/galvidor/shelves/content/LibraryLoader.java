/*
 * Loads shelf content in the background and hands each result to the library fragment:
 * publications by category, search query and page, the category tree, favorites and the user's
 * library. Each load method creates a new AsyncTask and queues it on one shared single-thread
 * executor. Each task opens the activity's loading screen in onPreExecute, fetches data in
 * doInBackground, then gives the result to the fragment and closes the screen in onPostExecute.
 * The current query and category stay set between calls, so later page loads reuse them, and
 * CachedState keeps the category tree and whether any publication load has finished.
 * setNewstandActivity must run before any load, because every task uses the activity and the
 * fragment.
 */
package br.com.galvidor.shelves.content;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.reader.integrator.AnnotationStore;
import br.com.galvidor.shelves.activity.AbstractCategorizedNewstandActivity;
import br.com.galvidor.shelves.activity.spec.CategorizedShelfSpec;
import br.com.galvidor.shelves.content.integrator.Category;
import br.com.galvidor.shelves.content.integrator.Publisher;
import br.com.galvidor.shelves.fragment.LibraryFragmentView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LibraryLoader {

    public static final String KEY = "library_loader";
    /**
     * Static and single-threaded, so tasks from every LibraryLoader instance run one at a time, in
     * the order they were submitted.
     */
    private static ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();
    private final CategorizedShelfSpec spec;
    private final CachedState cachedState;
    /**
     * Null until setNewstandActivity is called; every task and loadAnnotations dereference it.
     */
    private AbstractCategorizedNewstandActivity activity;
    private LibraryFragmentView libraryFragment;
    /**
     * Null means no search. The tasks pass query != null to Publisher as a flag alongside the URL.
     */
    private String currentQuery;
    private Category currentCategory;

    public LibraryLoader(CategorizedShelfSpec spec) {
	this.spec = spec;
	this.cachedState = new CachedState();
    }

    public void setNewstandActivity(LibraryFragmentView libraryFragment, AbstractCategorizedNewstandActivity activity) {
	this.libraryFragment = libraryFragment;
	this.activity = activity;
    }

    /**
     * Only forgets the search text and starts no reload; the next page or category load runs
     * without a query.
     */
    public void clearQuery() {
	this.currentQuery = null;
    }

    /**
     * Restarts at page 1 within the current category. The query stays set for later page loads
     * until clearQuery.
     */
    public void query(String query) {
	currentQuery = query;
	loadPublication(1);
    }

    public void loadPublication(int page) {
	// The category and query are copied into the task now, so changing them before it runs does
	// not affect this load.
	new PublicationLoader(currentCategory, currentQuery, page).executeOnExecutor(loaderExecutor);
    }

    public void loadAnnotations() {
	// Runs on the calling thread rather than on the executor, and opens and closes the store
	// around a single read.
	AnnotationStore store = new AnnotationStore(activity.getApplicationContext()).open();
	libraryFragment.showAnnotations(store.annotations(""));
	store.close();
    }

    /**
     * Switches category but keeps any active query, then reloads from page 1.
     */
    public void loadPublication(Category category) {
	currentCategory = category;
	loadPublication(1);
    }

    public void loadCategories() {
	new CategoryLoader().executeOnExecutor(loaderExecutor);
    }

    public void loadMyFavorites() {
	new MyFavoritesLoader().executeOnExecutor(loaderExecutor);
    }

    public void loadMyLibrary() {
	new MyLibraryLoader().executeOnExecutor(loaderExecutor);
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
	    // Read when the task is created, so it is true for every task built before the first
	    // PublicationLoader reaches onPostExecute, including tasks already queued.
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
		LogU.e(LibraryLoader.KEY, e, "Error loading publication, returning empty list");
		return Publication.empty();
	    }
	}

	@Override
	protected void onPostExecute(Publication publication) {
	    // Set even when the empty fallback was delivered, so later tasks pass false for
	    // downloadAgain.
	    cachedState.defaultCached = true;
	    libraryFragment.setPublication(publication);
	    cachedState.reportDownloaded(currentCategory, page);
	    LoadingActivity.closeFrom(activity);
	}
    }

    private class CategoryLoader extends AsyncTask<Void, Void, Category> {

	/**
	 * Captured at construction, so a tree stored by a CategoryLoader that finishes later is not
	 * seen by this task.
	 */
	private final Category cached;

	public CategoryLoader() {
	    this.cached = cachedState.cachedCategory();
	}

	@Override
	protected void onPreExecute() {
	    LoadingActivity.openFor(activity);
	}

	@Override
	protected Category doInBackground(Void... params) {
	    // Once a tree has been built, it is reused and not rebuilt.
	    if (cached != null) {
		return cached;
	    }
	    try {
		return activity.buildCategoryTree();

	    } catch (Exception e) {
		LogU.e("AbstractCategorizedNewstandActivity", e, "Exception while retrieving category tree");
		// A null result leaves the cache empty, so the next loadCategories tries to build the tree
		// again.
		return null;
	    }
	}

	@Override
	protected void onPostExecute(Category result) {
	    cachedState.cachedCategory = result;
	    LoadingActivity.closeFrom(activity);
	    if (result != null) {
		// On failure the fragment keeps its current root, but the loading screen is still closed.
		libraryFragment.setRoot(result);
	    }
	}
    }

    private class MyFavoritesLoader extends AsyncTask<Void, Void, Publication> {

	@Override
	protected void onPreExecute() {
	    LoadingActivity.openFor(activity);
	}

	@Override
	protected Publication doInBackground(Void... params) {
	    try {
		return activity.myFavoritesPublication();
	    } catch (Throwable e) {
		return Publication.empty();
	    }
	}

	@Override
	protected void onPostExecute(Publication result) {
	    libraryFragment.setPublication(result);
	    LoadingActivity.closeFrom(activity);
	}
    }

    private class MyLibraryLoader extends AsyncTask<Void, Void, Publication> {

	@Override
	protected void onPreExecute() {
	    LoadingActivity.openFor(activity);
	}

	@Override
	protected Publication doInBackground(Void... params) {
	    try {
		return activity.myLibraryPublication();
	    } catch (Throwable e) {
		return Publication.empty();
	    }
	}

	@Override
	protected void onPostExecute(Publication result) {
	    libraryFragment.setPublication(result);
	    LoadingActivity.closeFrom(activity);
	}
    }

    /**
     * Mutated only in onPostExecute methods, and its flags are read when tasks are constructed.
     */
    private class CachedState {
	Category cachedCategory;
	final List<Category> downloadeds = new ArrayList<Category>();
	boolean defaultCached = false;

	public boolean isDefaultCached() {
	    return defaultCached;
	}

	public Category cachedCategory() {
	    return cachedCategory;
	}

	/**
	 * Appends without checking for duplicates and ignores page; a null category (no category
	 * selected) is not recorded.
	 */
	void reportDownloaded(Category category, int page) {
	    if (category == null) {
		return;
	    }
	    downloadeds.add(category);
	}

	boolean isCached(Category category) {
	    // Matching uses Category.equals.
	    if (downloadeds.contains(category)) {
		return true;
	    }
	    return false;
	}
    }

    /**
     * Null until a CategoryLoader has completed with a non-null tree.
     */
    public Category categoryRoot() {
	return cachedState.cachedCategory;
    }
}
