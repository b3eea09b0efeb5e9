/*
 * Reads a bookmark XML feed into Bookmark objects. A string that StringUtils.isEmpty reports as
 * empty returns an empty list without parsing. Otherwise the stream overload builds a DOM, keeps
 * the root's direct children named page and converts each one with parseBookmark. Any failure is
 * logged and rethrown as ApplicationException, and the stream is closed either way.
 */
package br.com.galvidor.reader.integrator;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.xml.DomUtils;
import br.com.galvidor.reader.content.Bookmark;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BookmarkParser {
	
	/**
	 * Each bookmark is a page element placed directly under the root.
	 */
	private final static String	BOOKMARK_ELEMENT	= "page";

	private final static String	BOOKMARK_ID			= "id";
	
	private final static String	BOOKMARK_PAGE_SET_ID = "pageSetId";
	
	private final static String	BOOKMARK_EDITION_ID = "editionId";


	private final static String	LOG_TAG				= "BookmarkParser";

	public static List<Bookmark> parse(final String xml) {
		if (StringUtils.isEmpty(xml)) {
			return new ArrayList<Bookmark>();
		}
		return parse(new ByteArrayInputStream(xml.getBytes()));
	}	

	public static List<Bookmark> parse(final InputStream xmlStream) {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// External entity resolution is switched off; parsers that reject these features
				// keep their defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(xmlStream);
			Element rootElement = document.getDocumentElement();

			/*
			 * Scrolls the DOM document to take every Bookmarks and store each one
			 * on the List.
			 */
			NodeList list = rootElement.getChildNodes();
			// Only direct children of the root are visited, in document order; deeper elements and
			// non-element nodes are skipped.
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);

				if (node instanceof Element) {
					Element elem = (Element) node;

					if (elem.getNodeName().equals(BOOKMARK_ELEMENT)) {
						bookmarks.add(parseBookmark(elem));
					}
				}
			}
		} catch (Exception e) {
			LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);
			// One malformed page element discards every bookmark already read.
			throw new ApplicationException(e);
		} finally {
			// Closed on both success and failure, so the caller must not reuse the stream.
			IoUtils.close(xmlStream);
		}

		return bookmarks;
	}

	public static Bookmark parseBookmark(final Element elem) {
		// All three tags are required integers. A missing or non-numeric value throws
		// NumberFormatException, which parse wraps, while direct callers of this public method get
		// it raw.
		int id = Integer.parseInt(DomUtils.getTagValue(BOOKMARK_ID, elem));
		int editionId = Integer.parseInt(DomUtils.getTagValue(BOOKMARK_EDITION_ID, elem));
		int pageSetId = Integer.parseInt(DomUtils.getTagValue(BOOKMARK_PAGE_SET_ID, elem));
		// The element's id is passed as the last constructor argument, after the edition id, the
		// page set id and an empty string.
		Bookmark bookmark = new Bookmark(editionId, pageSetId, "" , id);
		
		return bookmark;
	}
}
