/*
 * Groups an edition's page sets under a section id and display name. The package-private
 * Builder.buildWith builds each collected PageSet.Builder with the edition, this section's id and
 * its position, so display order follows the order of addPageSet calls. The resulting list is
 * unmodifiable, and equality and hashing use only the id.
 */
package br.com.galvidor.reader.content;

import br.com.galvidor.commons.util.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Section {

	public static final class Builder {

		private String displayName;
		private long id;
		private List<PageSet> pageSets;

		private List<PageSet.Builder> pageSetBuilders = new ArrayList<PageSet.Builder>();

		/**
		 * The id is not checked here, but PageSet.Builder.buildWith requires a sectionId above 0,
		 * so building fails for an id of 0 or less once any page set was added.
		 */
		public Builder(long id) {
			this.id = id;
		}

		public Builder displayName(String displayName) {
			this.displayName = displayName;
			return this;
		}

		public Builder addPageSet(PageSet.Builder builder) {
			pageSetBuilders.add(builder);
			return this;
		}

		Section buildWith(Edition edition) {
			pageSets = buildPageSetsWith(edition);
			return new Section(this);
		}

		/**
		 * The edition and its base URI are checked even when no page sets were added. Positions
		 * start at 0, so three builders get display orders 0, 1 and 2.
		 */
		private List<PageSet> buildPageSetsWith(Edition edition) {
			Validate.notNull(edition, "edition cannot be null");
			String baseUri = edition.baseUri();
			Validate.notNull(baseUri, "baseUri cannot be null");

			int onderIndex = 0;
			List<PageSet> pageSets = new ArrayList<PageSet>();
			for (PageSet.Builder builder : pageSetBuilders) {
				pageSets.add(builder.buildWith(edition, id, onderIndex++));
			}
			return Collections.unmodifiableList(pageSets);
		}
	}

	private final long id;
	private final String displayName;
	private final List<PageSet> pageSets;

	private Section(Section.Builder builder) {
		this.id = builder.id;
		this.displayName = builder.displayName;
		this.pageSets = builder.pageSets;
	}

	public long id() {
		return id;
	}

	public String displayName() {
		return displayName;
	}

	public List<PageSet> pageSets() {
		return pageSets;
	}

	/**
	 * Throws IndexOutOfBoundsException when the section holds no page sets.
	 */
	public PageSet firstPageSet() {
		return pageSets.get(0);
	}

	@Override
	public int hashCode() {
		// Same id folding as PageSet, e.g. id 1 gives 32.
		return 31 + (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (!(obj instanceof Section)) {
			result = false;
		} else {
			Section other = (Section) obj;
			if (id != other.id) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "Section [id=" + id + ", displayName=" + displayName + ", pageSets count=" + pageSets.size() + "]";
	}
}
