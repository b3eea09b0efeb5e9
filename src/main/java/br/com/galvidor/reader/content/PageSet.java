/*
 * Describes one page set of an edition: an id, metadata, a content URI and PageInfo entries for
 * portrait and landscape layouts. Instances come only from Builder.buildWith, which Section's
 * builder calls with the edition, the section id and the set's position. buildWith derives the
 * uid, content URI and page list, then copies everything into final fields. currentPage and size
 * pick the portrait or landscape entry from the device's orientation at call time, and equality
 * and hashing use the id alone.
 */
package br.com.galvidor.reader.content;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.StringBuilderUtils;
import br.com.galvidor.commons.util.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageSet {

	public static final class Builder {

		private String contentUri;
		private String title;
		private String subject;
		private String uid;
		private long sectionId;
		private long id;
		private String updated;
		private int displayOrder;
		private String richPack;
		private int pageLabel;
		private Edition edition;
		private List<PageInfo> pages;

		/**
		 * Kept in insertion order and built only in buildWith, because each PageInfo needs the
		 * edition and uid known at that point.
		 */
		private List<PageInfo.Builder> pageBuilders = new ArrayList<PageInfo.Builder>();

		public static final String UID_PREFIX = "ps_";

		public Builder(long id) {
			Validate.isTrue(id > 0, "id must be > 0");
			this.id = id;
		}

		public PageSet.Builder title(String title) {
			this.title = title;
			return this;
		}

		public PageSet.Builder subject(String subject) {
			this.subject = subject;
			return this;
		}

		public PageSet.Builder richPack(String richPack) {
			this.richPack = richPack;
			return this;
		}

		public PageSet.Builder updated(String updated) {
			this.updated = updated;
			return this;
		}

		/**
		 * Non-numeric labels become Integer.MIN_VALUE: "12" gives 12, while "iv" or null gives
		 * Integer.MIN_VALUE.
		 */
		public PageSet.Builder pageLabel(String pageLabel) {
			try {
				this.pageLabel = Integer.parseInt(pageLabel);
			} catch (NumberFormatException e) {
				this.pageLabel = Integer.MIN_VALUE;
			}
			return this;
		}

		public PageSet.Builder addPage(PageInfo.Builder builder) {
			pageBuilders.add(builder);
			return this;
		}

		/**
		 * uid and edition must be set before buildPages, which hands both to every PageInfo
		 * builder. updated is overwritten by edition.lastUpdate(), so a value given through
		 * updated() does not survive.
		 */
		PageSet buildWith(Edition edition, long sectionId, int displayOrder) {
			Validate.notNull(edition, "edition cannot be null");
			Validate.isTrue(displayOrder >= 0, "displayOrder must be >= 0");
			Validate.isTrue(sectionId > 0, "sectionId must be > 0:", sectionId);
			String baseUri = edition.baseUri();
			Validate.notNull(baseUri, "baseUri cannot be null");

			this.uid = buildUid();
			this.edition = edition;
			this.contentUri = buildContentUri(baseUri);
			this.pages = buildPages(baseUri);
			this.displayOrder = displayOrder;
			this.updated = edition.lastUpdate();
			this.sectionId = sectionId;

			return new PageSet(this);
		}

		/**
		 * Joins the base URI and rich pack with a slash, e.g. base "editions/7" and pack "p3.zip"
		 * give "editions/7/p3.zip".
		 */
		private String buildContentUri(String baseUri) {
			return StringBuilderUtils.build(new String[]{baseUri, "/", richPack});
		}

		private List<PageInfo> buildPages(String baseUri) {
			List<PageInfo> pages = new ArrayList<PageInfo>();
			for (PageInfo.Builder builder : pageBuilders) {
				pages.add(builder.buildWith(edition, uid));
			}
			return Collections.unmodifiableList(pages);
		}

		/**
		 * For id 42 this yields "ps_42".
		 */
		private String buildUid() {
			return UID_PREFIX + id;
		}

	}

	private final long id;
	private final String uid;
	private final long sectionId;
	private final String updated;
	private final String title;
	private final String subject;
	private final String contentUri;
	private final int displayOrder;
	private final Edition edition;
	private final int pageLabel;
	private final List<PageInfo> pages;

	private PageSet(PageSet.Builder builder) {
		this.id = builder.id;
		this.title = builder.title;
		this.subject = builder.subject;
		this.pages = builder.pages;
		this.contentUri = builder.contentUri;
		this.displayOrder = builder.displayOrder;
		this.pageLabel = builder.pageLabel;
		this.edition = builder.edition;
		this.uid = builder.uid;
		this.updated = builder.updated;
		this.sectionId = builder.sectionId;
	}

	public int pageLabel() {
		return pageLabel;
	}

	public long id() {
		return id;
	}

	public String title() {
		return title;
	}

	public String subject() {
		return subject;
	}

	public String contentUri() {
		return contentUri;
	}

	public int displayOrder() {
		return displayOrder;
	}

	public Edition edition() {
		return edition;
	}

	public String uid() {
		return uid;
	}

	public String updated() {
		return updated;
	}

	/**
	 * Depends on the orientation at call time and throws ApplicationException if the set has no
	 * page for it.
	 */
	public Vector2D size() {
		return currentPage().size();
	}

	public PageInfo currentPage() {
		return ScreenInfo.isLandscape() ? landscapePage() : portraitPage();
	}

	/**
	 * Lets callers check before landscapePage or currentPage, which throw when no matching entry
	 * exists.
	 */
	public boolean hasLandscapePage() {
		boolean result;
		for (PageInfo page : pages) {
			if (page.isLandscape()) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	public boolean hasPortraitPage() {
		boolean result;
		for (PageInfo page : pages) {
			if (page.isPortrait()) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	/**
	 * Returns the first portrait entry in builder order; later portrait entries are never reached.
	 */
	public PageInfo portraitPage() {
		for (PageInfo page : pages) {
			if (page.isPortrait()) {
				return page;
			}
		}

		throw new ApplicationException(StringBuilderUtils.build(new Object[]{"there's no portrait PageInfo in ", this}));
	}

	public PageInfo landscapePage() {
		for (PageInfo page : pages) {
			if (page.isLandscape()) {
				return page;
			}
		}
		throw new ApplicationException(StringBuilderUtils.build(new Object[]{"there's no landscape PageInfo in ", this}));
	}

	/**
	 * Compares the section ids given by Section's builder; the argument must be non-null.
	 */
	public boolean isMemberOfSameSection(PageSet pageSet) {
		return sectionId == pageSet.sectionId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int, e.g. id 5 gives 36; this agrees with equals, which also
		// uses only the id.
		return 31 + (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		// result starts true and is cleared only when the other object is null, not a PageSet, or
		// has a different id.
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (!(obj instanceof PageSet)) {
			result = false;
		} else {
			PageSet other = (PageSet) obj;
			if (id != other.id) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "PageSet [id=" + id + ", uid=" + uid + ", contentUri=" + contentUri + "]";
	}

	/**
	 * Package-private access to the list, which Builder wrapped as unmodifiable.
	 */
	List<PageInfo> pages() {
		return pages;
	}
}
