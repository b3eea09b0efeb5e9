/*
 * Edition is an immutable, read-mostly model of one edition, built by its Builder either directly
 * or from edition XML through fromXml and EdtionHandler. The builder derives the uid and search
 * URI, builds sections, and flattens them into ordered page-set and page lists that the query and
 * navigation methods scan. grabMinimumContent downloads the search database and every page
 * thumbnail in batches. search and searchWordRects then read the downloaded database file, so they
 * throw IllegalStateException until it exists. Equality and hashing depend only on the numeric id.
 */
package br.com.galvidor.reader.content;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.util.Xml;

import br.com.galvidor.commons.collection.ListNavigator;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.concurrent.Executors2;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.DeliveryResult;
import br.com.galvidor.commons.net.UriBuilder;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.StringBuilderUtils;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.reader.content.integrator.SimpleJournalInfo;
import br.com.galvidor.reader.content.tasks.GrabSearchDatabaseTask;
import br.com.galvidor.reader.integrator.LmsServices;
import br.com.galvidor.reader.security.SecurityParameterFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.CompletionService;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorCompletionService;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;

@SuppressLint("NewApi")
public class Edition implements EditionQuery {
	/**
	 * Navigation mode names as they appear in edition data.
	 */
	public enum NavigationMode {
		STACKED("stacked"), SEQUENTIAL("sequential");
		private String mode;

		NavigationMode(String mode) {
			this.mode = mode;
		}

		/**
		 * Overloads rather than overrides Object.equals, so it is only chosen when called with a
		 * String argument; the comparison ignores case, so SEQUENTIAL.equals("Sequential") is
		 * true.
		 */
		public boolean equals(String mode) {
			return this.mode.equalsIgnoreCase(mode);
		}
	}

	private static final String LOG_TAG = "Edition";

	/**
	 * View object of Edition.
	 * <p>
	 * Avoid few method calls that will not be available on views of Edition:
	 * <ul>
	 * <li>{@link #grabMinimumContent(Observer...)};
	 * <li>{@link #allSections()};
	 * <li>{@link #allPageSets()};
	 * <li>{@link #pageSetWithId(long)};
	 * <li>{@link #pageSetFrom(PageContent)};
	 * <li>{@link #search(String)};
	 * <li>{@link #nextPageSet(PageSet)}
	 * </ul>
	 * throwing {@link UnsupportedOperationException}.
	 */
	private static class EditionView extends Edition {
		private static final String ONLY_A_VIEW_MESSAGE = "only a view of the real edition";

		EditionView(Edition.Builder builder) {
			super(builder);
		}

		@Override
		public DeliveryResult grabMinimumContent(Observer... observers) {
			throw new UnsupportedOperationException(ONLY_A_VIEW_MESSAGE);
		}

		@Override
		public List<Section> allSections() {
			throw new UnsupportedOperationException(ONLY_A_VIEW_MESSAGE);
		}

		@Override
		public List<PageSet> allPageSets() {
			throw new UnsupportedOperationException(ONLY_A_VIEW_MESSAGE);
		}

		@Override
		public PageSet pageSetWithId(long pageSetId) {
			throw new UnsupportedOperationException(ONLY_A_VIEW_MESSAGE);
		}

		@Override
		public PageSet pageSetFrom(PageContent content) {
			throw new UnsupportedOperationException(ONLY_A_VIEW_MESSAGE);
		}

		@Override
		public List<PageContent> search(String text) {
			throw new UnsupportedOperationException(ONLY_A_VIEW_MESSAGE);
		}

		@Override
		public PageSet nextPageSet(PageSet pageSet) {
			throw new UnsupportedOperationException(ONLY_A_VIEW_MESSAGE);
		}
	}

	/**
	 * Fluent setters only store values; every derived field is computed in build, so the setters
	 * may be called in any order before it.
	 */
	public static final class Builder {
		private static final String UID_PREFIX = "ed_";

		private long id;
		private String version;
		private String search;
		private String baseUri;
		private String searchUri;
		private String publicationTimestamp;
		private String name;
		private String token;
		private String uid;
		private String portraitNavigationMode;
		private String orientation;
		private String landscapeNavigationMode;
		private String type;
		private String lastUpdate;
		private String googleAnalyticsBase;

		private final List<Section.Builder> sectionBuilders = new ArrayList<Section.Builder>();

		private List<PageInfo> allPages;

		private List<PageSet> allPageSets;

		private List<Section> sections;

		public Builder version(String version) {
			this.version = version;
			return this;
		}

		public Builder id(long id) {
			this.id = id;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder token(String token) {
			this.token = token;
			return this;
		}

		public Builder publicationTimestamp(String publicationTimestamp) {
			this.publicationTimestamp = publicationTimestamp;
			return this;
		}

		public Builder search(String search) {
			this.search = search;
			return this;
		}

		public Builder baseUri(String baseURI) {
			this.baseUri = baseURI;
			return this;
		}

		public Builder landscapeNavigationMode(String landscapeNavigationMode) {
			this.landscapeNavigationMode = landscapeNavigationMode;
			return this;
		}

		public Builder portraitNavigationMode(String portraitNavigationMode) {
			this.portraitNavigationMode = portraitNavigationMode;
			return this;
		}

		public Builder orientation(String orientation) {
			this.orientation = orientation;
			return this;
		}

		public Builder addSection(Section.Builder section) {
			this.sectionBuilders.add(section);
			return this;
		}

		/**
		 * Order matters: searchUri needs baseUri and search, page sets need sections, and pages
		 * need sections. The EditionView handed to sections is created before sections and the
		 * page lists are assigned, so those builder fields are still null inside the view.
		 */
		public Edition build() {
			this.uid = buildUid();
			this.searchUri = buildSearchUri();
			this.sections = buildSectionsWith(new EditionView(this));
			this.allPageSets = buildAllPageSets();
			this.allPages = buildAllPages();
			// Validation runs after derivation so that the searchUri check sees the derived value,
			// not the raw search field.
			validateInvariants();
			return new Edition(this);
		}

		private String buildSearchUri() {
			// An empty or null search gives a null searchUri; for example, baseUri "base" and
			// search "s.db" give "base/s.db".
			return StringUtils.isEmpty(this.search) ? null : StringBuilderUtils.build(this.baseUri, "/", this.search);
		}

		/**
		 * Each Section.Builder receives the view, not the final Edition, because the final object
		 * is only constructed after all sections exist.
		 */
		private List<Section> buildSectionsWith(Edition edition) {
			List<Section> sections = new ArrayList<Section>();
			for (Section.Builder builder : this.sectionBuilders) {
				sections.add(builder.buildWith(edition));
			}

			return Collections.unmodifiableList(sections);
		}

		/**
		 * Pages are collected in section order, then page-set order within each section, so this
		 * list matches the order of allPageSets.
		 */
		private List<PageInfo> buildAllPages() {
			List<PageInfo> pages = new ArrayList<PageInfo>();
			for (Section s : this.sections) {
				for (PageSet pageSet : s.pageSets()) {
					pages.addAll(pageSet.pages());
				}
			}
			return Collections.unmodifiableList(pages);
		}

		private List<PageSet> buildAllPageSets() {
			List<PageSet> pageSets = new ArrayList<PageSet>();
			for (Section s : this.sections) {
				pageSets.addAll(s.pageSets());
			}
			return Collections.unmodifiableList(pageSets);
		}

		/**
		 * For example, id 42 gives "ed_42".
		 */
		private String buildUid() {
			return UID_PREFIX + this.id;
		}

		/**
		 * Any id of zero or less fails, as does a missing baseUri; a missing searchUri only logs a
		 * warning, and the edition is still built.
		 */
		private void validateInvariants() {
			if (this.id <= 0) {
				throw new IllegalStateException("build an edition with a id >= 0");
			}
			if (StringUtils.isEmpty(this.baseUri)) {
				throw new IllegalStateException("build an edition with a baseUri");
			}
			if (StringUtils.isEmpty(this.searchUri)) {
				LogU.w(LOG_TAG,
						"building an edition without searchUri; search content functionality will not be available for this edition");
			}
		}

		public Builder googleAnalyticsBase(String googleAnalyticsBase) {
			this.googleAnalyticsBase = googleAnalyticsBase;
			return this;
		}

		public Builder type(String type) {
			this.type = type;
			return this;
		}

		public Builder lastUpdate(String lastUpdate) {
			this.lastUpdate = lastUpdate;
			return this;
		}
	}

	/**
	 * Serializes observer callbacks, which notifyObserversIfAny makes from the thread running
	 * grabMinimumContent.
	 */
	private final Object lock = new Object();
	private final long id;
	private final String name;
	private final String baseUri;
	private final String rawSearchUri;
	private final String type;
	private final List<Section> sections;
	private final List<PageInfo> allPages;
	private final List<PageSet> allPageSets;

	private final String googleAnalyticsBase;
	private final String portraitNavigationMode;
	private final String orientation;
	private final String landscapeNavigationMode;
	private final String lastUpdate;
	private final String uid;
	private Esd esd;

	private Edition(Builder builder) {
		this.id = builder.id;
		this.name = builder.name;
		this.baseUri = builder.baseUri;
		this.rawSearchUri = builder.searchUri;
		this.type = builder.type;
		this.sections = builder.sections;
		this.allPages = builder.allPages;
		this.allPageSets = builder.allPageSets;
		this.googleAnalyticsBase = builder.googleAnalyticsBase;
		this.portraitNavigationMode = builder.portraitNavigationMode;
		// When no orientation was given, it is fixed once from the screen state at construction
		// time and does not follow later rotations.
		this.orientation = builder.orientation == null ? ScreenInfo.isPortrait() ? "portrait" : "landscape" : builder.orientation;
		this.landscapeNavigationMode = builder.landscapeNavigationMode;
		this.lastUpdate = builder.lastUpdate;
		this.uid = builder.uid;
	}

	/**
	 * Parses the edition xml from an edition.xml file.
	 */
	public static Edition fromXml(File editionXml) {
		// A missing path or a directory is rejected before any stream is opened;
		// FileNotFoundException is wrapped because isFile was already checked.
		Validate.notNull(editionXml, "editionXml cannot be null");
		Validate.isTrue(editionXml.isFile(), "editionXml file must exist");

		InputStream is = null;
		try {
			is = new FileInputStream(editionXml);
			return fromXml(is);
		} catch (FileNotFoundException e) {
			throw new UnhandledException(e);
		} finally {
			IoUtils.close(is);
		}
	}

	/**
	 * Parses the edition xml from a stream.
	 */
	public static Edition fromXml(InputStream is) {
		// This method closes the stream in finally, so callers must not reuse it. Malformed XML
		// becomes ApplicationException, and read failures become UnhandledException.
		Validate.notNull(is, "is cannot be null");
		EdtionHandler xmlHandler = new EdtionHandler();
		try {
			Xml.parse(is, Xml.Encoding.UTF_8, xmlHandler);
			return xmlHandler.edition();
		} catch (SAXException e) {
			LogU.w(LOG_TAG, e, "Error when parsing edition xml");
			throw new ApplicationException("Invalid edition.xml");
		} catch (IOException e) {
			LogU.e(LOG_TAG, e, "Error when parsing edition xml");
			throw new UnhandledException(e);
		} finally {
			IoUtils.close(is);
		}
	}

	/**
	 * Serialization runs on the calling thread; only the tracking call is moved to the background
	 * task.
	 */
	public static void lmsXml(Edition edition) {
		LmsXmlSerializer.serialize(Esd.lmsXmlOf(edition));
		new LmsActionTask(edition).execute((Void) null);
	}

	public static class LmsActionTask extends AsyncTask<Void, Void, Void> {
		private final Edition edition;

		public LmsActionTask(Edition edition) {
			this.edition = edition;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Nothing is sent while offline; the task simply finishes.
			if (!ConnectivityInfo.isOffline()) {
				LmsServices.getLmsTrack(edition);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}

	}

	/**
	 * Downloads minimum and necessary content to work with the edition.
	 * <p>
	 * Currently this is the search database and the thumbnails of all pages.
	 */
	public DeliveryResult grabMinimumContent(Observer... observers) {
		// Offline is checked only once at the start; network trouble later shows up as a poll
		// timeout or a task failure, and both also return OFFLINE.
		if (ConnectivityInfo.isOffline()) {
			return DeliveryResult.OFFLINE;
		}

		// At most seven grab tasks run concurrently; the completion service returns futures in the
		// order the tasks finish.
		ExecutorService executor = Executors2.newCancellingExecutor(7);
		CompletionService ecs = new ExecutorCompletionService(executor);

		boolean databaseScheduledToBeGrabbed = false;

		ListNavigator<PageInfo> nav = new ListNavigator<PageInfo>(allPages());

		while (nav.hasNext()) {
			// Between batches, a shut-down executor ends the download with CANCELLED.
			if (executor.isShutdown()) {
				return DeliveryResult.CANCELLED;
			}

			List<Callable> grabbers = new ArrayList<Callable>();

			// The database task is added only to the first batch. The flag is set even when there
			// is no search URI, so the check is not repeated on later batches.
			if (!databaseScheduledToBeGrabbed) {
				if (rawSearchUri != null) {
					grabbers.add(new GrabSearchDatabaseTask(searchUri(), this));
				}
				databaseScheduledToBeGrabbed = true;
			}

			// Batches hold up to 250 pages. For example, 600 pages with a search URI produce
			// batches of 251, 250 and 100 tasks, and observers are notified 601 times.
			List<PageInfo> nextPages = nav.moveAndGetNext(250);

			for (PageInfo page : nextPages) {
				Callable task = page.getGrabThumbnailTask();
				grabbers.add(task);
			}

			int grabbersSize = grabbers.size();
			for (Callable task : grabbers) {
				ecs.submit(task);
			}

			// Each batch is fully drained before the next is submitted. Each wait may take up to
			// two minutes, and a timeout stops all running tasks.
			for (int i = 0; i < grabbersSize; ++i) {
				try {
					Future future = ecs.poll(2, TimeUnit.MINUTES);
					if (future == null) {
						executor.shutdownNow();
						return DeliveryResult.OFFLINE;
					}
					// Rethrows any failure of the finished task as ExecutionException, so one
					// failed thumbnail aborts the whole download.
					future.get();
					notifyObserversIfAny(observers);
				} catch (InterruptedException e) {
					LogU.d(LOG_TAG, "Grab content task interrupted");
					executor.shutdownNow();
					return DeliveryResult.CANCELLED;
				} catch (ExecutionException e) {
					LogU.d(LOG_TAG, "Execution of grab content task interrupted by", e);
					executor.shutdownNow();
					return DeliveryResult.OFFLINE;
				}
			}

		}
		// The orderly shutdown lets the executor release its threads once every batch has
		// completed.
		executor.shutdown();
		return DeliveryResult.SUCCESS;
	}

	public int totalPageThumbnails() {
		return allPages().size();
	}

	/**
	 * This is a constant count of one, whether or not the edition has a search URI.
	 */
	public int totalSearchDatabase() {
		return 1;
	}

	@Override
	public long id() {
		return this.id;
	}

	public String name() {
		return this.name;
	}

	@Override
	public String type() {
		return this.type;
	}

	public String lastUpdate() {
		return this.lastUpdate;
	}

	public String googleAnalyticsBase() {
		return this.googleAnalyticsBase;
	}

	@Override
	public List<Section> allSections() {
		return this.sections;
	}

	@Override
	public List<PageSet> allPageSets() {
		return this.allPageSets;
	}

	public List<PageInfo> allPages() {
		return this.allPages;
	}

	@Override
	public String landscapeNavigationMode() {
		return this.landscapeNavigationMode;
	}

	@Override
	public String portraitNavigationMode() {
		return this.portraitNavigationMode;
	}

	@Override
	public String orientation() {
		return this.orientation;
	}

	@Override
	public PageSet pageSetWithId(long pageSetId) {
		// An id of zero returns null without scanning; otherwise the scan is linear and returns
		// null when no page set matches.
		Validate.notNull(pageSetId, "pageSetId cannot be empty");

		if (pageSetId == 0) {
			return null;
		}

		for (PageSet pageSet : this.allPageSets) {
			if (pageSetId == pageSet.id()) {
				return pageSet;
			}
		}
		return null;
	}

	@Override
	public PageSet pageSetFrom(PageContent content) {
		// Matches by page-set id alone and, unlike pageSetWithId, throws IllegalArgumentException
		// instead of returning null when there is no match.
		long contentPageSetId = content.pageSetId();
		for (PageSet ps : allPageSets) {
			if (ps.id() == contentPageSetId) {
				return ps;
			}
		}
		throw new IllegalArgumentException(StringBuilderUtils.buildWithSpace("there's no content", content, "corresponding to a PageSet for edition", this));
	}

	@Override
	public List<Rect> searchWordRects(long pageSetId, String text) {
		// Each call opens a new JournalInfo from the database file.
		return newJournalInfo().searchWordRects(pageSetId, text);
	}

	@Override
	public List<PageContent> search(String text) {
		// Queries shorter than three characters are rejected, so "ab" throws.
		Validate.notEmpty(text, "text cannot be empty");
		Validate.isTrue(text.length() >= 3, "text must have length >= 3");

		// Only contents stored under the "PORTRAIT" key are searched.
		List<PageContent> contentsContainingText = newJournalInfo().getPageContentsContaining(text, "PORTRAIT");

		// avoid adding page sets that don't belong to this edition
		Set<Long> allPageSetIds = new HashSet<Long>();
		// A set makes the membership check per result constant-time instead of scanning
		// allPageSets.
		for (PageSet ps : allPageSets) {
			allPageSetIds.add(ps.id());
		}

		List<PageContent> result = new ArrayList<PageContent>();
		for (PageContent pc : contentsContainingText) {
			if (!pc.content().isEmpty() && allPageSetIds.contains(pc.pageSetId())) {
				// Each matching content may expand into several contextual entries for the query
				// text.
				result.addAll(pc.contextualPageContentsFrom(text));
			}
		}
		return result;
	}

	private JournalInfo newJournalInfo() {
		// The file location comes from Esd for this edition, and the file is written by the
		// search-database grab in grabMinimumContent.
		File searchDatabaseFile = Esd.getSearchDatabaseOf(this);
		if (!searchDatabaseFile.exists()) {
			// grabMinimumContent() must be called before any call to search()
			throw new IllegalStateException("inexistent search-database: " + searchDatabaseFile);
		}
		return SimpleJournalInfo.newInstance(searchDatabaseFile);
	}

	@Override
	public PageSet nextPageSet(PageSet pageSet) {
		// Navigation stays within a section. For example, with section A holding p1 and p2 and
		// section B holding p3, nextPageSet(p1) is p2, while nextPageSet(p2) is null because p3
		// belongs to another section. The last page set overall also yields null.
		int currentIndex = allPageSets.indexOf(pageSet);
		int nextIndex = currentIndex + 1;
		PageSet nextPageSet;
		if (nextIndex == allPageSets.size()) {
			nextPageSet = null;
		} else {
			nextPageSet = allPageSets.get(nextIndex);
			if (!pageSet.isMemberOfSameSection(nextPageSet)) {
				nextPageSet = null;
			}
		}
		return nextPageSet;
	}

	public String uid() {
		return this.uid;
	}

	@Override
	public String tag() {
		return googleAnalyticsBase();
	}

	@Override
	public int hashCode() {
		// Uses the same folding as Long.hashCode plus 31, so equal ids give equal hashes; for
		// example, id 5 gives 36.
		return (int) (31 + (id ^ (id >>> 32)));
	}

	/**
	 * Any Edition instance, including an EditionView, with the same id is equal, whatever its name
	 * or content.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = true;
		if (this == obj) {
			isEqual = true;
		} else if (obj == null) {
			isEqual = false;
		} else if (!(obj instanceof Edition)) {
			isEqual = false;
		} else {
			Edition other = (Edition) obj;
			if (this.id != other.id) {
				isEqual = false;
			}
		}
		return isEqual;
	}

	@Override
	public String toString() {
		return "Edition [id=" + id + ", name=" + name + ", sections=" + sections + "]";
	}

	String baseUri() {
		return baseUri;
	}

	String rawSearchUri() {
		return rawSearchUri;
	}

	public String searchUri() {
		// The secure query string is requested anew on each call and appended to the stored raw
		// URI, which itself never changes.
		if (rawSearchUri == null) {
			return null;
		}
		String secQuery = SecurityParameterFactory.getInstance().getSecureQueryStringFor(rawSearchUri);
		String uri = new UriBuilder(rawSearchUri).addQuery(secQuery).build();
		return uri;
	}

	/**
	 * A null observer array is skipped. Each observer receives a new "progress_key" event carrying
	 * -1 for every completed task, so listeners count the events rather than read a value.
	 */
	private void notifyObserversIfAny(Observer... observers) {
		if (observers != null) {
			synchronized (lock) {
				for (Observer o : observers) {
					o.reactTo(new Event("progress_key", -1));
				}
			}
		}
	}
}
