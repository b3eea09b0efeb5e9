/*
 * Turns an XML pin feed into a list of PageAnnotation objects. Both parse overloads lead into the
 * stream version. It builds a DOM, walks the root's direct children and hands each pin element to
 * parseAnnotation. The safeInt and safeFloat helpers read optional numeric tags and fall back to
 * 0. Any failure aborts the whole list: it is logged and rethrown as ApplicationException, and the
 * input stream is closed in every case.
 */
package br.com.galvidor.reader.integrator;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.xml.DomUtils;
import br.com.galvidor.renderer.integrator.Annotation;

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

public class AnnotationParser {

	private final static String	PUBLICATION_ELEMENT	= "publication";
	private final static String	PIN_USER			= "user";
	private final static String	PIN_TYPE_TO_DISPLAY	= "typeToDisplay";
	/**
	 * Only direct children of the root that carry this tag name become annotations.
	 */
	private final static String	PIN_ELEMENT			= "pin";
	private final static String	PIN_BODY			= "body";
	private final static String	PIN_PAGE_ID			= "pageId";
	private final static String	PIN_PAGE			= "page";
	private final static String	PIN_SCHOOL			= "school";
	private final static String	PIN_IS_PRIVATE		= "isPrivate";
	private final static String	PIN_TYPE			= "type";
	private final static String	PIN_IS_MY			= "isMy";
	private final static String	PIN_H				= "height";
	private final static String	PIN_W				= "width";
	private final static String	PIN_Y				= "y";
	private final static String	PIN_X				= "x";
	private final static String	PIN_ID				= "id";
	private final static String	PIN_THUMB			= "thumb-url";

	private final static String	LOG_TAG				= "AnnotationParser";

	public static List<PageAnnotation> parse(final String xml, long journalId) {
		// The string is encoded with the platform default charset before parsing; the stream
		// overload it delegates to closes the resulting stream.
		return parse(new ByteArrayInputStream(xml.getBytes()), journalId);
	}

	public static List<PageAnnotation> parse(final InputStream xmlStream, long journalId) {
		List<PageAnnotation> annotations = new ArrayList<PageAnnotation>();

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// External entity resolution is switched off so the parser does not load outside
				// resources named in the document; parsers that reject these features keep their
				// defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(xmlStream);
			Element rootElement = document.getDocumentElement();

			/*
			 * Scrolls the DOM document to take every Annotations and store each one
			 * on the List.
			 */
			NodeList list = rootElement.getChildNodes();
			// Only direct children of the root are visited, in document order. Text nodes,
			// comments and elements not named pin are skipped, and pins nested deeper are never
			// reached.
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);

				if (node instanceof Element) {
					Element elem = (Element) node;

					if (elem.getNodeName().equals(PIN_ELEMENT)) {
						annotations.add(parseAnnotation(elem, journalId));
					}
				}
			}
		} catch (Exception e) {
			LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);

			// Any exception, including a bad id in a single pin, discards the pins already parsed
			// and reaches the caller as ApplicationException.
			throw new ApplicationException(e);
		} finally {
			// The stream is closed on success and on failure alike, so callers must not reuse it.
			IoUtils.close(xmlStream);
		}

		return annotations;
	}

	private static PageAnnotation parseAnnotation(final Element element, long journalId) {
		// The id is required: a missing or non-numeric value throws and fails the whole parse,
		// unlike x, y and pageId, which fall back to 0.
		int id = Integer.parseInt(DomUtils.getTagValue(PIN_ID, element));
		String body = DomUtils.getTagValue(PIN_BODY, element);
		String pageThumbUri = DomUtils.getTagValue(PIN_THUMB, element);
		float x = safeFloat(PIN_X, element);
		float y = safeFloat(PIN_Y, element);
		String user = DomUtils.getTagValue(PIN_USER, element);
		String typeToDisplay = DomUtils.getTagValue(PIN_TYPE_TO_DISPLAY, element);

		String type = DomUtils.getTagValue(PIN_TYPE, element);
		String school = DomUtils.getTagValue(PIN_SCHOOL, element); // ACTUALLY NOT IN USE
		String isMy = DomUtils.getTagValue(PIN_IS_MY, element);
		String isPrivate = DomUtils.getTagValue(PIN_IS_PRIVATE, element);
		int pageId = safeInt(PIN_PAGE_ID, element);

		// Teacher and coordinator both map to TEACHER; any other type string leaves pinType null.
		Annotation.Type pinType = null;
		if (type.equals("teacher") || type.equals("coordinator")) {
			pinType = Annotation.Type.TEACHER;
		}
		if (type.equals("author")) {
			pinType = Annotation.Type.AUTHOR;
		}
		if (type.equals("admin")) {
			pinType = Annotation.Type.ADMIN;
		}
		if (type.equals("student")) {
			pinType = Annotation.Type.STUDENT;
		}

		String itemBody = StringUtils.stripCDATA(body);

		PageAnnotation annotation = new PageAnnotation(pageId, pinType);
		// Only the exact lowercase string true counts; anything else gives false.
		annotation.setIsMy(isMy.equals("true"));
		annotation.setBody(itemBody);
		// An x of exactly 1 or 0 is pulled inward by 0.01 before conversion. For example, 1
		// becomes 0.99 and then (0.99 - 0.025) * 100 = 96.5, while 0, including a failed parse,
		// becomes 0.01 and then -1.5.
		if (x == 1f) {
			x = (float) (x - 0.01);
		}
		if (x == 0f) {
			x = (float) (x + 0.01);
		}
		// Fractions become percentages shifted by fixed offsets: x 0.5 gives 47.5 and y 0.5 gives
		// 44.5. y gets no edge adjustment.
		annotation.setX((float) ((x - 0.025) * 100));
		annotation.setY((float) ((y - 0.055) * 100));
		annotation.setId(id);
		annotation.setPinPrivate(isPrivate.equals("true"));
		annotation.setPageThumbUri(pageThumbUri);
		// The same server id serves as both the local id and the bvId.
		annotation.setBvId(id);
		annotation.setUser(user);
		annotation.setTypeToDisplay(typeToDisplay);
		// The journalId passed by the caller becomes the edition id of every annotation in the
		// list.
		annotation.setEditionId(journalId);

		return annotation;
	}

	/* HELPER METHODS */

	private static int safeInt(final String name, final Element element) {
		// A missing or malformed value silently yields 0.
		int integer = 0;
		try {
			integer = Integer.parseInt(DomUtils.getTagValue(name, element));
		} catch (final Exception e) {
		}
		return integer;
	}

	private static float safeFloat(final String name, final Element element) {
		float floatP = 0;
		try {
			floatP = Float.parseFloat(DomUtils.getTagValue(name, element));
		} catch (final Exception e) {
			// Unlike safeInt, a parse failure is logged before 0 is returned.
			LogU.e(LOG_TAG, e, "Exception parsing float", name);
		}
		return floatP;
	}

}
