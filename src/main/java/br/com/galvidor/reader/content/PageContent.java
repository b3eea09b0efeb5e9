/*
 * Holds one page's row from a content query as an immutable value and turns search hits in its
 * text into copies carrying a text snippet. of(Cursor) reads each known column from the cursor's
 * current row, falling back to -1 or an empty string for columns the cursor lacks, and passes the
 * values through Builder. contextualPageContentsFrom copies this page through the package-private
 * Builder(PageContent) constructor and attaches a snippet around a match, which is the only path
 * that makes contextualPageText() usable. Equality and hashing depend on pageSetId alone, so pages
 * of the same page set compare equal.
 */
package br.com.galvidor.reader.content;

import android.database.Cursor;

import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.Validate;

import com.google.analytics.tracking.android.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class PageContent {

    /**
     * Matches the -1 that Cursor.getColumnIndex returns for a column absent from the result set;
     * of() compares against it to pick a default instead of reading the column.
     */
    private static final int UNSPECIFIED = -1;
    /**
     * Passed to StringUtils.snapshots as its third argument when cutting text around each match.
     */
    private static final int TEXT_CONTEXT = 30;
    
    private final long sectionId;
    private final int sectionIndex;
    private final long pageSetId;
    private final int w;
    private final int h;
    private final long pageId;
    private final long linkPageId;
    private final int pageIndex;
    private final String pageOrientation;
    private final String content;
    /**
     * Set only on copies made by contextualPageContentsFrom; instances from of() or the public
     * Builder leave it null.
     */
    private final String contextualPageText;

    private PageContent(final Builder builder) {
        this.sectionId = builder.sectionId;
        this.sectionIndex = builder.sectionIndex;
        this.pageSetId = builder.pageSetId;
        this.w = builder.w;
        this.h = builder.h;
        this.pageId = builder.pageId;
        this.linkPageId = builder.linkPageId;
        this.pageIndex = builder.pageIndex;
        this.pageOrientation = builder.pageOrientation;
        this.content = builder.content;
        this.contextualPageText = builder.contextualPageText;
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must have positioned the
     * cursor on a valid row first. Each absent column yields -1 for numeric fields and an empty
     * string for orientation and content; for example, a projection without linkPage gives
     * linkPageId() == -1.
     */
    public static PageContent of(final Cursor cursor) {
        Validate.notNull(cursor, "cursor cannot be null");
        final int sectionIdIndex = cursor.getColumnIndex(Metadata.SECTION_ID);
        final long sectionId = sectionIdIndex == UNSPECIFIED ? -1 : cursor.getLong(sectionIdIndex);
        final int sectionIndexIndex = cursor.getColumnIndex(Metadata.SECTION_INDEX);
        final int sectionIndex = sectionIndexIndex == UNSPECIFIED ? -1 : cursor.getInt(sectionIndexIndex);
        final int wIndex = cursor.getColumnIndex(Metadata.WIDTH);
	    final int w = wIndex == UNSPECIFIED ? -1 : cursor.getInt(wIndex);
        final int hIndex = cursor.getColumnIndex(Metadata.HEIGHT);
        final int h = hIndex == UNSPECIFIED ? -1 : cursor.getInt(hIndex);

        final int pageSetIdIndex = cursor.getColumnIndex(Metadata.PAGE_SET_ID);
        final long pageSetId = pageSetIdIndex == UNSPECIFIED ? -1 : cursor.getLong(pageSetIdIndex);
        final int pageIdIndex = cursor.getColumnIndex(Metadata.PAGE_ID);
        final long pageId = pageIdIndex == UNSPECIFIED ? -1 : cursor.getLong(pageIdIndex);
        final int linkPageIndex = cursor.getColumnIndex(Metadata.LINK_PAGE_ID);
        final long linkPage = linkPageIndex == UNSPECIFIED ? -1 : cursor.getLong(linkPageIndex);
        final int pageIndexIndex = cursor.getColumnIndex(Metadata.PAGE_INDEX);
        final int pageIndex = pageIndexIndex == UNSPECIFIED ? -1 : cursor.getInt(pageIndexIndex);
        final int pageOrientationIndex = cursor.getColumnIndex(Metadata.PAGE_ORIENTATION);
        final String pageOrientation = pageOrientationIndex == UNSPECIFIED ? "" : cursor.getString(pageOrientationIndex);
        final int contentIndex = cursor.getColumnIndex(Metadata.CONTENT);
        final String content = contentIndex == UNSPECIFIED ? "" : cursor.getString(contentIndex);
        return new Builder()
        .sectionId(sectionId)
        .sectionIndex(sectionIndex)
        .pageSetId(pageSetId)
        .pageIndex(pageIndex)
        .pageId(pageId)
        .pageOrientation(pageOrientation)
        .linkPageId(linkPage)
        .content(content)
        .h(h)
        .w(w)
        .build();
    }

    public long sectionId() {
        return sectionId;
    }

    public int sectionIndex() {
        return sectionIndex;
    }
    
	public int w() {
		return w;
	}

	public int h() {
		return h;
	}

    public long pageSetId() {
        return pageSetId;
    }

    public long pageId() {
        return pageId;
    }

    public long linkPageId() {
        return linkPageId;
    }

    public int pageIndex() {
        return pageIndex;
    }

    public String pageOrientation() {
        return pageOrientation;
    }

    public String content() {
        return content;
    }
    
    /**
     * Throws IllegalStateException whenever StringUtils.isEmpty reports the snippet empty, which
     * covers every instance from of(), since only contextualPageContentsFrom sets it.
     */
    public String contextualPageText() {
        if(StringUtils.isEmpty(contextualPageText)) {
            throw new IllegalStateException("no contextual pageText found");
        }
        return contextualPageText;
    }
    
    /**
     * Null text is rejected through Validate, and an empty query returns an immutable empty list.
     * Every copy built here comes from this object and so carries this page's pageSetId; the
     * uniqueness check therefore admits only the first snapshot, and the result holds at most one
     * entry.
     */
    public List<PageContent> contextualPageContentsFrom(final String text) {
        Validate.notNull(text, "text cannot be null");
        final List<PageContent> contextualPageContents;
        if(StringUtils.isEmpty(text)) {
            contextualPageContents = Collections.emptyList();
        } else {
            contextualPageContents = new ArrayList<PageContent>();
            // keeps at most one snapshot per page set
            final List<Integer> uniquePageSetId = new ArrayList<Integer>();
            // Pattern.quote makes the query match literally, so characters such as '.' or '*' in
            // user text are not treated as regex syntax.
            for (final String snap : StringUtils.snapshots(content(), Pattern.quote(text), TEXT_CONTEXT)) {
                PageContent pContent = new PageContent.Builder(this).contextualPageText(snap).build();
                // The first snapshot seen for a page set id is kept and later ones are skipped.
                if(!uniquePageSetId.contains((int)pContent.pageSetId)) {
                    Log.v("" + pContent.pageSetId);
                    uniquePageSetId.add((int)pContent.pageSetId); 
                    // A second copy is built with the same snippet; pContent above served only to
                    // read the page set id.
                    contextualPageContents.add(new PageContent.Builder(this).contextualPageText(snap).build());
                }
            }
        }
        return contextualPageContents;
    }

    @Override
    public int hashCode() {
        // Uses only pageSetId, matching equals; the high and low 32 bits are XORed as in
        // Long.hashCode, so pageSetId 5 gives 31 + 5 = 36.
        return 31 + (int) (pageSetId ^ (pageSetId >>> 32));
    }

    /**
     * Two instances are equal exactly when they have the same class and share a pageSetId,
     * regardless of page, section or snippet; a HashSet of PageContent therefore keeps one entry
     * per page set.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PageContent other = (PageContent) obj;
        if (pageSetId != other.pageSetId)
            return false;

        return true;
    }
    
    @Override
    public String toString() {
        // Lists only ids, indexes and orientation; dimensions, content and snippet are left out.
        return "PageContent [sectionId=" + sectionId + ", sectionIndex="
                + sectionIndex + ", pageSetId=" + pageSetId + ", pageIndex="
                + pageIndex + ", pageOrientation=" + pageOrientation + "]";
    }

    /**
     * Column names that of() looks up in the cursor, plus a sort order for queries over the same
     * columns.
     */
    public static final class Metadata {
        
        public static final String WORD = "word";
        public static final String PAGE_CONTENT = "pageContent";
        public static final String WIDTH = "w";
        public static final String HEIGHT = "h";
        public static final String SECTION_ID = "sectionId";
        public static final String SECTION_INDEX = "sectionIndex";
        public static final String PAGE_SET_ID = "pageSetId";
        public static final String PAGE_ID = "pageId";
        public static final String LINK_PAGE_ID = "linkPage";
        public static final String PAGE_INDEX = "pageIndex";
        public static final String PAGE_ORIENTATION = "pageOrientation";
        public static final String CONTENT = "content";

        /**
         * Expands to "sectionIndex ,pageIndex ASC", ordering by section first and then by page
         * within a section; sectionIndex takes SQL's default ascending direction.
         */
        public static final String DEFAULT_SORT_ORDER = SECTION_INDEX + " ,"+PAGE_INDEX+" ASC";

    }

    /**
     * Collects values for the private PageContent constructor; unset numeric fields stay 0 and
     * strings null, unlike the -1 and empty-string defaults that of() supplies.
     */
    public static final class Builder {

        private long sectionId;
        private int sectionIndex;
        private int w;
        private int h;
        private long pageSetId;
        private long pageId;
        private long linkPageId;
        private int pageIndex;
        private String pageOrientation;
        private String content;
        private String contextualPageText;

        public Builder() {}

        /**
         * Copies every field except contextualPageText, so a copy starts without a snippet until
         * contextualPageText(String) is called.
         */
        Builder(final PageContent pageContent) {
            this.sectionId = pageContent.sectionId;
            this.sectionIndex = pageContent.sectionIndex;
            this.w = pageContent.w;
            this.h = pageContent.h;
            this.pageSetId = pageContent.pageSetId;
            this.pageId = pageContent.pageId;
            this.linkPageId = pageContent.linkPageId;
            this.pageIndex = pageContent.pageIndex;
            this.pageOrientation = pageContent.pageOrientation;
            this.content = pageContent.content;
        }

        public Builder sectionId(final long sectionId) {
            this.sectionId = sectionId;
            return this;
        }

        public Builder sectionIndex(final int sectionIndex) {
            this.sectionIndex = sectionIndex;
            return this;
        }
        
	    public Builder w(final int w) {
	        this.w = w;
	        return this;
	    }
	
	    public Builder h(final int h) {
	        this.h = h;
	        return this;
	    }

        public Builder pageSetId(final long pageSetId) {
            this.pageSetId = pageSetId;
            return this;
        }

        public Builder pageId(final long pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder linkPageId(final long linkPageId) {
            this.linkPageId = linkPageId;
            return this;
        }

        public Builder pageIndex(final int pageIndex) {
            this.pageIndex = pageIndex;
            return this;
        }

        public Builder pageOrientation(final String pageOrientation) {
            this.pageOrientation = pageOrientation;
            return this;
        }

        public Builder content(final String content) {
            this.content = content;
            return this;
        }

        public PageContent build() {
            return new PageContent(this);
        }

        /**
         * Package-private, so only code in this package, such as contextualPageContentsFrom, can
         * attach a snippet.
         */
        Builder contextualPageText(final String contextualPageText) {
            this.contextualPageText = contextualPageText;
            return this;
        }

    }

}
