/*
 * Turns an ad configuration XML file into an Advertise model. parse reads the whole file stream
 * into a string, escapes ampersands and builds a DOM, then walks the root's children: page
 * elements become RichPage objects, and a dynamicAds element becomes a list of Dynamic entries,
 * each holding pages of its own. Pages hold subs; subs hold nested subs, taps and a properties
 * block; properties hold interactions, descriptions and content. Each level has its own method,
 * and those methods recurse where elements nest. While subs are parsed, those whose type matches
 * the dynamic type are also collected in a list that dynamicSubs exposes after parse has run.
 */
package br.com.galvidor.renderer.parser;

import android.util.Log;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.xml.DomUtils;
import br.com.galvidor.renderer.model.Advertise;
import br.com.galvidor.renderer.model.Content;
import br.com.galvidor.renderer.model.Descriptions;
import br.com.galvidor.renderer.model.Dynamic;
import br.com.galvidor.renderer.model.Interactions;
import br.com.galvidor.renderer.model.RichPage;
import br.com.galvidor.renderer.model.Sub;
import br.com.galvidor.renderer.model.SubProperties;
import br.com.galvidor.renderer.model.Tap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance reads one file. The constructor opens the stream and parse hands it to
 * IoUtils.close in its finally block, so create a new parser for each parse.
 */
public class AdvertiseParser {

    private static final String LOG_TAG = "AdvertiseParser";

    // Advertise constants
    private static final String ADVERTISE_RELOAD_ORIENTATION_ATTR = "reloadOrientation";

    // Page constants
    private static final String PAGE_TAG = "page";
    private static final String PAGE_ORIENTATION_ATTR = "orientation";
    private static final String DEFAULT_RECT_ATTR = "rect";

    // General constants
    private static final String DEFAULT_TYPE_ATTR = "type";
    private static final String DEFAULT_ID_ATTR = "id";
    private static final String DEFAULT_RECT_LINK_ATTR = "rectLink";

    // Sub constants
    private static final String SUB_TAG = "sub";
    private static final String SUB_AUTO_PLAY_ATTR = "autoPlay";
    private static final String SUB_ROWS_ATTR = "rows";
    private static final String SUB_COLS_ATTR = "cols";
    private static final String SUB_HIDE_CONTROLLERS_ATTR = "hideControllers";
    private static final String SUB_URL_ATTR = "url";
    private static final String SUB_CLIP_VIEW_ATTR = "clipView";
    private static final String SUB_DISTRIBUTE_HORIZONTAL_ATTR = "distributeHorizontal";
    private static final String SUB_NAME_ATTR = "name";
    private static final String SUB_OFFSET_ATTR = "offset";
    private static final String SUB_ZOOM_ENABLED_ATTR = "zoomEnabled";
    private static final String SUB_MAX_ZOOM_ATTR = "maxZoom";
    private static final String SUB_MIN_ZOOM_ATTR = "minZoom";
    private static final String SUB_RATIO_ATTR = "aspectRatio";
    private static final String SUB_EXPANDED_ATTR = "expanded";

    private static final String SUB_BOUNCES_ATTR = "bounces";
    private static final String SUB_DIRECTIONAL_LOCK_ATTR = "directionalLock";
    private static final String SUB_DISTRIBUTE_VERTICAL_ATTR = "distributeVertical";
    private static final String SUB_PAGING_ATTR = "paging";
    private static final String SUB_HIDE_HOTSPOTS_ON_SCROLL = "hideHotspotsOnScroll";
    /**
     * Subs and taps read the same attribute name for their rich element name.
     */
    private static final String SUB_RICH_NAME_ATTR = "richElementName";

    private static final String SUB_ATTR_UUID = "uid";

    // Tap constants
    private static final String TAP_TAG = "tap";
    private static final String TAP_START_AUTO_ATTR = "startAuto";
    private static final String TAP_DELAY_ATTR = "delay";
    private static final String TAP_CONTENT_ATTR = "content";
    private static final String TAP_META_ATTR = "meta";
    private static final String TAP_ABSOLUTE_ATTR = "absolute";
    private static final String TAP_RICH_NAME_ATTR = "richElementName";

    // Dynamic Ad Constants
    private static final String DYNAMIC_ADS_TAG = "dynamicAds";
    private static final String DYNAMIC_TAG = "dynamic";

    // Description constants
    private static final String DESCRIPTIONS_TAG = "descriptions";
    private static final String DESCRIPTION_TITLE = "title";
    private static final String DESCRIPTION_SUBJECT = "subject";

    // Interactions constants
    private static final String INTERACTIONS_TAG = "interactions";
    private static final String INTERACTIONS_RRCOC = "resetRepeatCountOnComplete";
    private static final String INTERACTIONS_EXPANDABLE = "expandable";
    private static final String INTERACTIONS_DRAGGABLE = "draggable";
    private static final String INTERACTIONS_MOVE_ON_TOUCH = "moveOnTouch";
    private static final String INTERACTIONS_START_ON_TAP = "startOnTap";
    private static final String INTERACTIONS_AUTO_PLAY = "autoPlay";
    private static final String INTERACTIONS_LOOP = "loop";
    private static final String INTERACTIONS_REPEAT = "repeat";
    private static final String INTERACTIONS_FRAME_INTERVAL = "frameInterval";

    // Content constants
    private static final String CONTENT_ELEMENT = "content";
    private static final String FILES_ELEMENT = "files";
    private static final String FILE_ELEMENT = "file";
    private static final String FILE_URL = "url";

    // Properties constants
    private static final String PROPERTIES_ELEMENT = "properties";

    /**
     * Opened by the constructor and consumed by the first parse call.
     */
    private final InputStream xmlStream;
    private final File configXml;
    /**
     * Reset to a new empty list at the start of each parse and filled by parseSub. It is null
     * until parse is first called.
     */
    private List<Sub> dynamicIds;

    /**
     * The stream is opened here, so a missing or unreadable file fails at construction with
     * FileNotFoundException, not inside parse.
     */
    public AdvertiseParser(final File configXml)
        throws FileNotFoundException {

        this.configXml = configXml;
        xmlStream = new FileInputStream(this.configXml);
    }

    /**
     * Exceptions are never thrown to the caller. A failure before the root element is read, such
     * as malformed XML, returns null. A later failure is logged and the partly filled model is
     * returned.
     */
    public Advertise parse() {

        Advertise advertise = null;
        dynamicIds = new ArrayList<>();

        try {

            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = fac.newDocumentBuilder();
            String asString = IoUtils.asString(xmlStream);
            // Every ampersand is escaped before parsing so that bare ones, as in a url like
            // "a=1&b=2", do not make the parser reject the document; the parser turns "&amp;" back
            // into "&". Entity references written in the file therefore reach the model as literal
            // text rather than being expanded.
            String replace = asString.replace("&", "&amp;");
            Document doc = builder.parse(new ByteArrayInputStream(replace.getBytes()));
            Element elem = doc.getDocumentElement();
            advertise = parseAdvertise(elem);
            NodeList list = elem.getChildNodes();
            for (int i = 0; i < list.getLength(); i++ ) {
                Node node = list.item(i);
                if (node instanceof Element) {
                    Element el = (Element) node;
                    // A page whose orientation is exactly landscape or portrait is a default page,
                    // and isLandscape routes it to the matching slot. Any other orientation,
                    // including a missing one, adds the page to the list of extra pages.
                    if (el.getNodeName().equals(PAGE_TAG)) {
                        RichPage page = parsePage(el);
                        // Every page, default or not, gets the same preview file name.
                        page.setPreview("preview_landscape.jpg");
                        if (!page.isDefault()) {
                            advertise.addPage(page);
                        } else if (page.isLandscape()) {
                            advertise.setLandscapePage(page);
                        } else {
                            advertise.setPortraitPage(page);
                        }
                    }
                    // This is checked independently of the page test. Each dynamicAds element
                    // produces a fresh list that is passed to setDynamicAds.
                    if (el.getNodeName().equals(DYNAMIC_ADS_TAG)) {
                        advertise.setDynamicAds(parseDynamicAds(el));
                    }
                }
            }
        }
        catch (Exception e) {
            LogU.e(LOG_TAG, e, "Error while parsing", this.configXml);
        }
        finally {
            IoUtils.close(this.xmlStream);
        }

        // Gives callers an empty list instead of null when the model has no dynamic ads. It is
        // skipped when parsing produced no advertise.
        if (advertise != null && advertise.dynamicAds() == null) {
            advertise.setDynamicAds(new ArrayList<Dynamic>());
        }

        return advertise;
    }

    /**
     * Only direct dynamic children count; other elements and text nodes are skipped. An element
     * without dynamic children yields an empty list.
     */
    private List<Dynamic> parseDynamicAds(final Element elem) {

        List<Dynamic> ads = new ArrayList<>();

        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;
                if (el.getNodeName().equals(DYNAMIC_TAG)) {
                    ads.add(parseDynamic(el));
                }
            }
        }

        return ads;
    }

    /**
     * Each page inside takes the dynamic's id, replacing the one parsePage set. Routing uses
     * isLandscape alone, so the default flag from parsePage plays no part here, and a page that is
     * not landscape goes to the portrait slot.
     */
    private Dynamic parseDynamic(Element elem) {

        Dynamic dynamic = new Dynamic();
        dynamic.setId(elem.getAttribute("id"));

        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;
                if (el.getNodeName().equals(PAGE_TAG)) {
                    RichPage page = parsePage(el);
                    page.setId(dynamic.getId());
                    if (page.isLandscape()) {
                        dynamic.setLandscapePage(page);
                    } else {
                        dynamic.setPortraitPage(page);
                    }
                }
            }
        }

        return dynamic;
    }

    /**
     * The orientation match is case-sensitive, so "Landscape" makes a non-default page. Only
     * direct sub children are parsed here; deeper subs are reached through parseSub's recursion.
     */
    private RichPage parsePage(Element el) {

        RichPage page = new RichPage();
        page.setOrientation(el.getAttribute(PAGE_ORIENTATION_ATTR));
        page.setRect(el.getAttribute(DEFAULT_RECT_ATTR));

        boolean isDefault = page.getOrientation().equals("landscape")
        || page.getOrientation().equals("portrait");
        page.setDefault(isDefault);

        NodeList list = el.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node instanceof Element && node.getNodeName().equals(SUB_TAG)) {
                page.add(parseSub((Element) node));
            }
        }
        return page;
    }

    /**
     * Flag attributes go through Boolean.parseBoolean, which yields true only for "true" in any
     * letter case. A missing attribute or any other text gives false. Values such as rows, cols,
     * offset and the zoom limits are kept as raw strings.
     */
    private Sub parseSub(Element item) {

        Sub sub = new Sub();

        sub.setType(item.getAttribute(DEFAULT_TYPE_ATTR));
        sub.setBounces(Boolean.parseBoolean(item.getAttribute(SUB_BOUNCES_ATTR)));
        sub.setDirectionalLock(Boolean.parseBoolean(item.getAttribute(SUB_DIRECTIONAL_LOCK_ATTR)));
        sub.setDistributeVertical(Boolean.parseBoolean(item.getAttribute(SUB_DISTRIBUTE_VERTICAL_ATTR)));
        sub.setPaging(Boolean.parseBoolean(item.getAttribute(SUB_PAGING_ATTR)));
        sub.setRect(item.getAttribute(DEFAULT_RECT_ATTR));

        sub.setAutoPlay(Boolean.parseBoolean(item.getAttribute(SUB_AUTO_PLAY_ATTR)));
        sub.setRows(item.getAttribute(SUB_ROWS_ATTR));

        sub.setCols(item.getAttribute(SUB_COLS_ATTR));
        sub.setHideControllers(item.getAttribute(SUB_HIDE_CONTROLLERS_ATTR));
        sub.setHideHotspotsOnScroll(Boolean.parseBoolean(
            item.getAttribute(SUB_HIDE_HOTSPOTS_ON_SCROLL)));

        sub.setUrl(item.getAttribute(SUB_URL_ATTR));

        // Fall back to the legacy image path attribute when no url is given
        if ((sub.getUrl() == null) || (sub.getUrl()
            .trim()
            .length() == 0)) {
            // Because of the trim, a url of only spaces also falls back: url="  " with
            // imagePath="a.png" leaves the url as "a.png". If both attributes are absent, the url
            // becomes an empty string, since getAttribute returns that for a missing attribute.
            sub.setUrl(item.getAttribute("imagePath"));
        }

        sub.setClipView(Boolean.parseBoolean(item.getAttribute(SUB_CLIP_VIEW_ATTR)));

        sub.setDistributeHorizontal(Boolean.parseBoolean(
            item.getAttribute(SUB_DISTRIBUTE_HORIZONTAL_ATTR)));

        sub.setName(item.getAttribute(SUB_NAME_ATTR));
        sub.setOffset(item.getAttribute(SUB_OFFSET_ATTR));
        sub.setZoomEnabled(Boolean.parseBoolean(item.getAttribute(SUB_ZOOM_ENABLED_ATTR)));
        sub.setMaxZoom(item.getAttribute(SUB_MAX_ZOOM_ATTR));
        sub.setMinZoom(item.getAttribute(SUB_MIN_ZOOM_ATTR));
        sub.setId(item.getAttribute(DEFAULT_ID_ATTR));
        sub.setAspectRatio(item.getAttribute(SUB_RATIO_ATTR));
        sub.setUuid(item.getAttribute(SUB_ATTR_UUID));
        sub.setRichElementName(item.getAttribute(SUB_RICH_NAME_ATTR));
        sub.setExpanded(Boolean.parseBoolean(item.getAttribute(SUB_EXPANDED_ATTR)));

        // Registration happens before the children are parsed, so a dynamic parent comes before
        // any dynamic subs nested in it. Every sub passes through here, so subs inside dynamicAds
        // pages are collected too.
        if (sub.getType()
            .equals(Sub.Type.DYNAMIC.getName())) {
            dynamicSubs().add(sub);
        }

        // Children are handled in document order, and nested subs and taps are appended to this
        // sub. If several properties elements appear, setProperties is called for each, the last
        // one last.
        NodeList list = item.getChildNodes();
        for (int i = 0; i < list.getLength(); i++ ) {
            Node node = list.item(i);
            if (node instanceof Element) {
                Element it = (Element) node;
                String name = it.getNodeName();
                if (name.equals(SUB_TAG)) {
                    sub.add(parseSub(it));
                }
                if (name.equals(TAP_TAG)) {
                    sub.add(parseTap(it));
                }
                if (name.equals(PROPERTIES_ELEMENT)) {
                    sub.setProperties(parseProperties(it));
                }
            }
        }

        return sub;
    }

    /**
     * Interactions, descriptions and content are all optional. An absent one leaves its setter
     * uncalled, and a repeated one is set again from the later element.
     */
    private SubProperties parseProperties(Element element) {

        SubProperties props = new SubProperties();

        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++ ) {
            Node node = list.item(i);
            if (node instanceof Element) {
                Element it = (Element) node;
                String name = it.getNodeName();
                if (name.equals(INTERACTIONS_TAG)) {
                    props.setInteractions(parseInteractions(it));
                }
                if (name.equals(DESCRIPTIONS_TAG)) {
                    props.setDescriptions(parseDescriptions(it));
                }
                if (name.equals(CONTENT_ELEMENT)) {
                    props.setContent(parseContent(it));
                }
            }
        }

        return props;
    }

    /**
     * Taps read startAuto into autoPlay, while delay, meta, content and absolute stay strings.
     * Only nested tap elements are recursed into; any other child is ignored.
     */
    private Tap parseTap(Element item) {

        Tap tap = new Tap();
        tap.setType(item.getAttribute(DEFAULT_TYPE_ATTR));
        tap.setRect(item.getAttribute(DEFAULT_RECT_ATTR));

        // Links Stuff

        tap.setRectLink(item.getAttribute(DEFAULT_RECT_LINK_ATTR));
        tap.setUrl(item.getAttribute(SUB_URL_ATTR));
        tap.setId(item.getAttribute(DEFAULT_ID_ATTR));

        tap.setAutoPlay(Boolean.parseBoolean(item.getAttribute(TAP_START_AUTO_ATTR)));
        tap.setDelay(item.getAttribute(TAP_DELAY_ATTR));
        tap.setMeta(item.getAttribute(TAP_META_ATTR));
        tap.setContent(item.getAttribute(TAP_CONTENT_ATTR));
        tap.setAbsolute(item.getAttribute(TAP_ABSOLUTE_ATTR));

        tap.setRichElementName(item.getAttribute(TAP_RICH_NAME_ATTR));

        NodeList list = item.getChildNodes();
        for (int i = 0; i < list.getLength(); i++ ) {
            Node node = list.item(i);
            if (node instanceof Element) {
                Element it = (Element) node;
                if (it.getNodeName()
                    .equals(TAP_TAG)) {
                    tap.add(parseTap(it));
                }
            }
        }

        return tap;
    }

    /**
     * Unlike subs and taps, these values come from child elements read through
     * DomUtils.getTagValue, not from attributes of item. Each flag is true only when that text
     * parses as true. repeat and frameInterval are passed on as text.
     */
    private Interactions parseInteractions(Element item) {

        Interactions interaction = new Interactions();

        interaction.setResetRepeatCountOnComplete(Boolean.parseBoolean(
            DomUtils.getTagValue(INTERACTIONS_RRCOC, item)));

        interaction.setExpandable(Boolean.parseBoolean(DomUtils.getTagValue(
            INTERACTIONS_EXPANDABLE,
            item)));

        interaction.setDraggable(Boolean.parseBoolean(DomUtils.getTagValue(
            INTERACTIONS_DRAGGABLE,
            item)));

        interaction.setMoveOnTouch(Boolean.parseBoolean(DomUtils.getTagValue(
            INTERACTIONS_MOVE_ON_TOUCH,
            item)));

        interaction.setStartOnTap(Boolean.parseBoolean(DomUtils.getTagValue(
            INTERACTIONS_START_ON_TAP,
            item)));

        interaction.setAutoPlay(Boolean.parseBoolean(DomUtils.getTagValue(
            INTERACTIONS_AUTO_PLAY,
            item)));

        interaction.setLoop(Boolean.parseBoolean(DomUtils.getTagValue(
            INTERACTIONS_LOOP,
            item)));

        interaction.setRepeat(DomUtils.getTagValue(
            INTERACTIONS_REPEAT,
            item));

        interaction.setFrameInterval(DomUtils.getTagValue(
            INTERACTIONS_FRAME_INTERVAL,
            item));

        return interaction;
    }

    /**
     * Static and free of instance state, like the other public helpers below, so it can be called
     * without a parser. The content id is read from a child element, while each file's id is an
     * attribute. Only files children are walked, and each adds its file entries to the same
     * Content.
     */
    public static Content parseContent(Element elem) {

        String id = DomUtils.getTagValue(DEFAULT_ID_ATTR, elem);
        Content files = new Content(id);

        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++ ) {
            Node node = list.item(i);
            if (node instanceof Element) {
                Element it = (Element) node;
                if (it.getNodeName()
                    .equals(FILES_ELEMENT)) {
                    parseFiles(files, it);
                }
            }
        }
        return files;
    }

    /**
     * Every element child of descriptions is one description, whatever its name. Within it, title
     * and subject elements fill the two fields.
     */
    public static Descriptions parseDescriptions(Element elem) {

        NodeList list = elem.getChildNodes();
        Descriptions descriptions = new Descriptions();
        for (int i = 0; i < list.getLength(); i++ ) {

            Node node = list.item(i);
            if (node instanceof Element) {
                Element it = (Element) node;
                NodeList descList = it.getChildNodes();
                Descriptions.Description desc = new Descriptions.Description();
                int insertion = 0;

                for (int j = 0; j < descList.getLength(); j++ ) {

                    Node descNode = descList.item(j);
                    if (descNode instanceof Element) {
                        Element descIt = (Element) descNode;
                        String name = descIt.getNodeName();
                        // Logs each child's name and text at verbose level.
                        Log.v("DEBUG", name + "; " + descIt.getTextContent());
                        if (descIt.getTextContent()
                            .length() > 0) {
                            if (name.equals(DESCRIPTION_TITLE)) {
                                desc.setTitle(descIt.getTextContent());
                            } else if (name.equals(DESCRIPTION_SUBJECT)) {
                                desc.setDescription(descIt.getTextContent());
                            }
                            insertion++ ;
                        }
                    }
                }

                if (insertion > 0) {
                    descriptions.add(desc);
                }
            }
        }

        return descriptions;
    }

    /**
     * Appends to content in document order; children other than file elements are ignored.
     */
    public static void parseFiles(Content content, Element elem) {

        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++ ) {
            Node node = list.item(i);
            if (node instanceof Element) {
                Element it = (Element) node;
                if (it.getNodeName()
                    .equals(FILE_ELEMENT)) {
                    content.add(parseFile(it));
                }
            }
        }
    }

    /**
     * A missing id or url attribute becomes an empty string.
     */
    public static Content.ContentFile parseFile(Element elem) {

        String id = elem.getAttribute(DEFAULT_ID_ATTR);
        String url = elem.getAttribute(FILE_URL);
        return new Content.ContentFile(id, url);
    }

    /**
     * Only the root's reloadOrientation attribute is read here; an absent attribute or any value
     * other than true gives false. parse attaches the pages and dynamic ads afterwards.
     */
    private Advertise parseAdvertise(Element elem) {

        Advertise ad = new Advertise();
        String reloadOrientation = elem.getAttribute(ADVERTISE_RELOAD_ORIENTATION_ATTR);
        ad.setReloadOrientation(Boolean.parseBoolean(reloadOrientation));
        return ad;
    }

    /**
     * Returns the same list instance that parseSub fills, so its contents reflect the latest
     * parse. It is null before parse has been called.
     */
    public List<Sub> dynamicSubs() {
        return dynamicIds;
    }

}
