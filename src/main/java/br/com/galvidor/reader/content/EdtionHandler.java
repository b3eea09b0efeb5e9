/*
 * Turns a SAX parse of an edition document into an Edition by filling a tree of builders. Each
 * start tag for edition, section, pageSet or page reads that element's attributes into a builder.
 * The matching end tag hands that builder to its parent's builder: pages go into the current page
 * set, page sets into the current section, and sections into the single edition builder. The
 * current-builder fields are the only state the callbacks share, so elements must nest as edition,
 * section, pageSet, page. After the parse ends, edition() builds the result.
 */
package br.com.galvidor.reader.content;

import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.ConvertUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance serves one parse, because editionBuilder is created once with the handler and never
 * reset.
 */
class EdtionHandler extends DefaultHandler {

    private static final String EDITION_ELEMENT = "edition";
    private static final String EDITION_ATTR_TOKEN = "token";
    private static final String EDITION_ATTR_SEARCH = "search";
    private static final String EDITION_ATTR_ANALYTICS = "googleAnalytics";
    private static final String EDITION_ATTR_PUBLICATION_TIMESTAMP =
            "publicationTimestamp";
    private static final String EDITION_ATTR_ID = "id";
    private static final String EDITION_ATTR_LASTUPDATE = "lastUpdate";
    private static final String EDITION_ATTR_NAME = "name";
    private static final String EDITION_ATTR_TYPE = "editionType";
    private static final String EDITION_ATTR_VERSION = "version";
    private static final String EDITION_ATTR_ORIENTATION = "orientation";
    private static final String EDITION_ATTR_BASE_URI = "baseUri";
    private static final String EDITION_ATTR_LANDSCAPE_NAVIGATION_MODE =
            "landscapeNavigationMode";

    private static final String EDITION_ATTR_PORTRAIT_NAVIGATION_MODE =
            "portraitNavigationMode";

    private static final String SECTION_ELEMENT = "section";
    private static final String SECTION_ATTR_ID = "id";
    private static final String SECTION_ATTR_DISPLAY_NAME = "displayName";

    private static final String PAGESET_ELEMENT = "pageSet";
    private static final String PAGESET_ATTR_ID = "id";
    private static final String PAGESET_ATTR_TITLE = "title";
    private static final String PAGESET_ATTR_SUBJECT = "subject";
    private static final String PAGESET_ATTR_PAGE_LABEL = "pageLabel";
    private static final String PAGESET_ATTR_RICHPACK = "richPack";
    private static final String PAGESET_ATTR_UPDATED = "updated";

    private static final String PAGE_ELEMENT = "page";
    private static final String PAGE_ATTR_ORIENTATION = "orientation";
    private static final String PAGE_ATTR_THUMB = "thumb";
    private static final String PAGE_ATTR_ANALYTICS = "analytics";
    private static final String PAGE_ATTR_LINK_PAGE = "linkPage";
    private static final String PAGE_ATTR_SIZE = "size";

    /**
     * Each field holds the builder of the page, page set or section whose start tag was seen most
     * recently. Each new start tag replaces it, and it stays null until the first such element
     * appears.
     */
    private PageInfo.Builder pageBuilder;
    private PageSet.Builder pageSetBuilder;
    private Section.Builder sectionBuilder;
    private final Edition.Builder editionBuilder = new Edition.Builder();

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attrs) throws SAXException {

        // Elements are matched on localName only, which a namespace-aware parser fills; qName is
        // not consulted. Tags with any other name are ignored along with their attributes, while
        // SAX still reports their children.
        if (EDITION_ELEMENT.equals(localName)) {
            buildEditionAttributes(attrs);
        }
        if (SECTION_ELEMENT.equals(localName)) {
            buildSectionAttributes(attrs);
        }
        if (PAGESET_ELEMENT.equals(localName)) {
            buildPageSetAttributes(attrs);
        }
        if (PAGE_ELEMENT.equals(localName)) {
            buildPageAttributes(attrs);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // A closing tag attaches the builder opened by the last matching start tag. A page must
        // therefore sit inside a pageSet, and a pageSet inside a section, or the add call finds
        // the field still null.
        if (SECTION_ELEMENT.equals(localName)) {
            addSectionToEdition();
        }
        if (PAGESET_ELEMENT.equals(localName)) {
            addPageSetToSection();
        }
        if (PAGE_ELEMENT.equals(localName)) {
            addPageToPageSet();
        }
    }

    /**
     * Call only after the parse has finished. Any IllegalStateException from build() becomes an
     * ApplicationException with a fixed message, so callers see one error type for a rejected
     * edition.
     */
    public Edition edition() {
        try {
            return editionBuilder.build();
        } catch (IllegalStateException e) {
            throw new ApplicationException("Invalid edition.xml");
        }
    }

    private void buildEditionAttributes(Attributes attrs) {

        long editionId;
        String strEditionId = attrs.getValue(EDITION_ATTR_ID);
        // Any failure of the numeric conversion is caught as Throwable and falls back to the
        // absolute value of the string's hash code, widened to long. For example, id "abc" hashes
        // to 96354 and becomes edition id 96354, while a numeric id such as "1207" keeps its
        // value.
        try {
            editionId = ConvertUtils.asLong(strEditionId);
        } catch (Throwable e) {
            editionId = Math.abs(strEditionId.hashCode());
        }

        // Every other attribute is passed through as the raw string from the tag, or null where
        // the attribute is absent; only the id is converted here.
        editionBuilder.id(editionId)
                .version(attrs.getValue(EDITION_ATTR_VERSION))
                .name(attrs.getValue(EDITION_ATTR_NAME))
                .type(attrs.getValue(EDITION_ATTR_TYPE))
                .token(attrs.getValue(EDITION_ATTR_TOKEN))
                .publicationTimestamp(
                        attrs.getValue(EDITION_ATTR_PUBLICATION_TIMESTAMP))
                .search(attrs.getValue(EDITION_ATTR_SEARCH))
                .googleAnalyticsBase(
                        attrs.getValue(EDITION_ATTR_ANALYTICS))
                .baseUri(attrs.getValue(EDITION_ATTR_BASE_URI))
                .landscapeNavigationMode(
                        attrs.getValue(EDITION_ATTR_LANDSCAPE_NAVIGATION_MODE))
                .portraitNavigationMode(
                        attrs.getValue(EDITION_ATTR_PORTRAIT_NAVIGATION_MODE))
                .orientation(
                        attrs.getValue(EDITION_ATTR_ORIENTATION))
                .lastUpdate(
                        attrs.getValue(EDITION_ATTR_LASTUPDATE));
    }

    private void buildSectionAttributes(Attributes attrs) {

        long sectionId;
        String strEditionId = attrs.getValue(SECTION_ATTR_ID);
        // Same fallback as the edition id: a non-numeric section id becomes the absolute hash of
        // its text.
        try {
            sectionId = ConvertUtils.asLong(strEditionId);
        } catch (Throwable e) {
            sectionId = Math.abs(strEditionId.hashCode());
        }

        // A new builder replaces the one from the previous section, which endElement has already
        // handed to the edition builder.
        sectionBuilder = new Section.Builder(sectionId);
        sectionBuilder.displayName(attrs
                .getValue(SECTION_ATTR_DISPLAY_NAME));
    }

    private void buildPageSetAttributes(Attributes attrs) {

        long pageSetId;
        String strPageSetId = attrs.getValue(PAGESET_ATTR_ID);
        // Page set ids follow the same numeric-or-hash rule as edition and section ids.
        try {
            pageSetId = ConvertUtils.asLong(strPageSetId);
        } catch (Throwable e) {
            pageSetId = Math.abs(strPageSetId.hashCode());
        }

        pageSetBuilder = new PageSet.Builder(pageSetId);
        pageSetBuilder.title(attrs.getValue(PAGESET_ATTR_TITLE))
                .subject(attrs.getValue(PAGESET_ATTR_SUBJECT))
                .pageLabel(attrs.getValue(PAGESET_ATTR_PAGE_LABEL))
                .richPack(attrs.getValue(PAGESET_ATTR_RICHPACK))
                .updated(attrs.getValue(PAGESET_ATTR_UPDATED));
    }

    private void buildPageAttributes(Attributes attrs) {

        long linkPage;
        String strLinkPage = attrs.getValue(PAGE_ATTR_LINK_PAGE);
        // Here an absent attribute is handled separately. If conversion fails and linkPage is
        // missing, the value is Long.MAX_VALUE; a present but non-numeric value still gets the
        // absolute hash of its text.
        try {
            linkPage = ConvertUtils.asLong(strLinkPage);
        } catch (Throwable e) {
            linkPage = Long.MAX_VALUE;
            if (strLinkPage != null) {
                linkPage = Math.abs(strLinkPage.hashCode());
            }
        }

        // The page builder takes no id; a page is described only by these attributes and its
        // linkPage value.
        pageBuilder = new PageInfo.Builder();
        pageBuilder.orientation(attrs.getValue(PAGE_ATTR_ORIENTATION))
                .thumbUri(attrs.getValue(PAGE_ATTR_THUMB))
                .linkPage(linkPage)
                .analyticsPage(attrs.getValue(PAGE_ATTR_ANALYTICS))
                .size(attrs.getValue(PAGE_ATTR_SIZE));
    }

    /**
     * The builder itself, not a built Section, is stored in the edition builder.
     */
    private void addSectionToEdition() {
        editionBuilder.addSection(sectionBuilder);
    }

    /**
     * Hands the current page set builder to the section that is open at the time of the closing
     * tag.
     */
    private void addPageSetToSection() {
        sectionBuilder.addPageSet(pageSetBuilder);
    }

    /**
     * Hands the current page builder to the page set that is open at the time of the closing tag.
     */
    private void addPageToPageSet() {
        pageSetBuilder.addPage(pageBuilder);
    }

}
