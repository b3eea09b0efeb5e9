/*
 * Turns a categories XML document into a tree of Category objects. categories finds the first
 * categories element and passes each direct category child to parseCategory, which recurses
 * through nested category elements to build each subtree. Before parsing, the factory's features
 * for external entities and external DTD loading are switched off.
 */
package br.com.galvidor.shelves.xml;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.shelves.content.integrator.Category;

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

public class CategoryParser {

    private static final String LOG_TAG = "CategoryParser";

    /**
     * Only direct children named category count; text nodes and other elements between them fail
     * the name check and are skipped. With no categories element, item(0) returns null and the
     * next call throws, which surfaces as ApplicationException.
     */
    public static List<Category> categories(InputStream xmlStream) {
        List<Category> results;

        try {

            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            disableExternalEntities(fac);

            DocumentBuilder builder = fac.newDocumentBuilder();

            Document doc = builder.parse(xmlStream);

            results = new ArrayList<Category>();

            NodeList list = doc.getElementsByTagName("categories").item(0).getChildNodes();

            for (int i = 0; i < list.getLength(); ++i) {

                Node n = list.item(i);

                if (n.getNodeName().equals("category")) {

                    Element element = (Element) n;

                    results.add(parseCategory(element));

                }

            }

        } catch (Exception e) {

            LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);

            throw new ApplicationException(e);

        } finally {

            IoUtils.close(xmlStream);

        }

        return results;
    }

    /**
     * Each feature is set in its own try, so a parser that rejects one of them still gets the rest
     * disabled.
     */
    private static void disableExternalEntities(DocumentBuilderFactory fac) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                fac.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // feature not offered by this parser
            }
        }
    }

    /**
     * Every category element at every depth needs id and name attributes; a missing one throws
     * NullPointerException at getNodeValue. Children are added in document order, so <category
     * id="1" name="A"><category id="2" name="B"/></category> yields category 1 with a single child
     * 2.
     */
    public static Category parseCategory(Element elem) {

        String catId = elem.getAttributes().getNamedItem("id")
                .getNodeValue().trim();

        String catName = elem.getAttributes().getNamedItem("name")
                .getNodeValue().trim();

        Category cat = new Category(catId, catName);

        NodeList list = elem.getChildNodes();

        for (int i = 0; i < list.getLength(); ++i) {

            Node n = list.item(i);

            if (n.getNodeName().equals("category")) {

                Element element = (Element) n;

                cat.addChild(parseCategory(element));

            }

        }

        return cat;
    }
}
