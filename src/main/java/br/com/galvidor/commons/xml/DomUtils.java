/*
 * Extracts the text of the first element with a given tag name, either under a DOM element or from
 * an XML string that is parsed into a document and then handed to the element form. A separate
 * helper turns a null node into an ApplicationException.
 */
package br.com.galvidor.commons.xml;

import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Validate;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DomUtils {

	private DomUtils() {

	}

	/**
	 * Throws with the caller's message only when the node is null; any non-null node passes.
	 */
	public static void validateEmpty(Node node, String message) {
		if (node == null) {
			throw new ApplicationException(message);
		}
	}

	public static String getTagValue(String tag, Element element) {
		Validate.notEmpty(tag, "tag cannot be empty");
		Validate.notNull(element, "element cannot be null");

		String result;

        // Matches descendants of the element in document order, not the element itself; item(0) is
        // null when nothing matches, which gives an empty result.
        NodeList nodes = element.getElementsByTagName(tag);
        Node elementNode = nodes.item(0);

        if(elementNode == null){
            result = "";
        } else {

            NodeList nodeList = elementNode.getChildNodes();

            // Reads only the first child, so for <a>abc</a> the result is "abc"; if that child is
            // an element, getNodeValue yields null.
            Node nodeValue = nodeList.item(0);
            if (nodeValue == null) {
                result = "";
            } else {
                result = nodeValue.getNodeValue();
            }
        }

		return result;
	}

	public static String getTagValue(String tag, String xml) {
		Validate.notEmpty(tag, "tag cannot be empty");
		Validate.notNull(xml, "element cannot be null");

		String result = "";

		try {
			DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities where the parser allows it
			try {
				fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			fac.setExpandEntityReferences(false);
			DocumentBuilder builder = fac.newDocumentBuilder();
			Document doc = builder
					.parse(new ByteArrayInputStream(xml.getBytes()));
			Element elem = doc.getDocumentElement();

			result = getTagValue(tag, elem);
		} catch (Exception e) {
			// unparsable xml yields an empty value
		}

		return result;
	}
}
