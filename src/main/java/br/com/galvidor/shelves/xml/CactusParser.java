/*
 * Parses XML sign-in responses with the JDK DOM parser. Each public method builds its own
 * DocumentBuilder, parses the whole stream, reads one part of the document and closes the stream
 * in a finally block, so a stream can be read by only one call. parse(String) collects the auth
 * token, brand, link pairs and credentials into one SigninResult, while the stream methods each
 * pull out a single piece. Any parse or lookup failure is logged and rethrown wrapped in
 * ApplicationException, and cookie also writes the signed-in user's details to shared preferences.
 */
package br.com.galvidor.shelves.xml;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.xml.DomUtils;
import br.com.galvidor.renderer.integrator.Annotation;
import br.com.galvidor.shelves.application.ShelfApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CactusParser {

    /**
     * Tag passed to LogU.w for every warning this class logs.
     */
    private static final String LOG_TAG = "CactusParser";

    /**
     * Tag looked up under the root element for the auth token, by both parse and token.
     */
    private static final String CACTUS_AUTH_TOKEN = "authToken";

    /**
     * Used only by credentials(InputStream); the other credential readers repeat the same string
     * literally.
     */
    private static final String CACTUS_CREDENTIALS = "credentials";

    /**
     * getBytes() uses the platform default charset, so the bytes match the XML only when its
     * declared encoding agrees with that charset; a null post throws NullPointerException before
     * any parsing starts.
     */
    public static SigninResult parse(final String post) {
        return parse(new ByteArrayInputStream(post.getBytes()));
    }

    /**
     * Fills a fresh SigninResult from one parsed document in four steps: token, logo from the
     * brand tag, link pairs, then credentials. A failure at any step, including a missing
     * attribute inside a helper, throws ApplicationException, so a caller never receives a partly
     * filled result.
     */
    static private SigninResult parse(final ByteArrayInputStream xmlStream) {

        SigninResult result = new SigninResult();

        try {

            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = fac.newDocumentBuilder();

            // Parses the entire stream into memory; a malformed document throws here and is
            // handled by the catch below.
            Document doc = builder.parse(xmlStream);

            result.setToken(DomUtils.getTagValue(CACTUS_AUTH_TOKEN, doc
                    .getDocumentElement()));

            result.setLogo(DomUtils.getTagValue("brand", doc.getDocumentElement()));

            result.setLinks(parseLinks(doc));

            result.setCredentials(parseCredentials(doc));

        } catch (Exception e) {

            // ApplicationException is thrown with no throws clause on the method, so it must be
            // unchecked and callers are not forced to handle it.
            LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);

            throw new ApplicationException(e);

        } finally {

            IoUtils.close(xmlStream);

        }

        return result;
    }

    /**
     * Builds one Credential per credentials element at any depth, in document order. Every element
     * needs token, type, name, typeToDisplay and group attributes: getNamedItem returns null for a
     * missing one and getNodeValue then throws NullPointerException, which parse wraps. Attribute
     * values and text are trimmed, so <credentials token=" a " type="student" name="n"
     * typeToDisplay="d" group="1">  x </credentials> yields cookie "a" and value "x".
     */
    private static List<Credential> parseCredentials(Document doc) {

        List<Credential> credentials = new ArrayList<Credential>();

        // The node list is fetched again on each pass, but the loop only reads the document, so
        // the length and the items stay in agreement.
        for (int i = 0; i < (doc.getElementsByTagName("credentials").getLength()); i++) {

            Credential cred = new Credential();

            Node item = doc.getElementsByTagName("credentials").item(i);

            // The token attribute becomes the credential's cookie.
            String cookie = item.getAttributes().getNamedItem("token").getNodeValue().trim();
            String type = item.getAttributes().getNamedItem("type").getNodeValue().trim();
            String name = item.getAttributes().getNamedItem("name").getNodeValue().trim();
            String typeToDisplay = item.getAttributes().getNamedItem("typeToDisplay").getNodeValue().trim();
            String group = item.getAttributes().getNamedItem("group").getNodeValue().trim();

            String value = item.getTextContent().trim();

            cred.setCookie(cookie);
            cred.setType(type);
            cred.setName(name);
            cred.setTypeToDisplay(typeToDisplay);
            cred.setGroup(group);
            cred.setValue(value);

            credentials.add(cred);

        }

        return credentials;
    }

    /**
     * Returns one pair per link element: the trimmed editionId attribute first, then what
     * DomUtils.getTagValue gives for linkedEditionId inside that element. A link without editionId
     * throws NullPointerException at getNodeValue. Same logic as links(InputStream), applied to an
     * already parsed document.
     */
    private static List<Pair<String, String>> parseLinks(Document doc) {
        List<Pair<String, String>> results = new ArrayList<Pair<String, String>>();

        for (int i = 0; i < (doc.getElementsByTagName("link").getLength()); i++) {

            // The cast holds because getElementsByTagName returns element nodes only.
            Element elem = (Element) doc.getElementsByTagName("link").item(i);

            String link = elem.getAttributes().getNamedItem("editionId")
                    .getNodeValue().trim();

            String linkedEditionId = DomUtils.getTagValue("linkedEditionId", elem);

            results.add(new Pair<String, String>(link, linkedEditionId));
        }
        return results;
    }

    /**
     * Pair of a product id list and an access type, returned by products(InputStream). The list
     * reference is stored as given, so this object and whoever built the list share it.
     */
    public static class Entitlement {

        private final List<String> products;

        private final String accessType;

        public Entitlement(List<String> products, String accessType) {
            this.products = products;
            this.accessType = accessType;
        }

        /**
         * Empty entitlement: an empty list and an empty access type rather than nulls.
         */
        public Entitlement() {
            this(new ArrayList<String>(), "");
        }

        public List<String> products() {
            return products;
        }

        public String accessType() {
            return accessType;
        }

    }

    /**
     * Returns the authToken tag value under the root, the same lookup parse uses; the stream is
     * closed whether parsing succeeds or fails.
     */
    public static String token(InputStream xmlStream) {
        try {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = fac.newDocumentBuilder();

            Document doc = builder.parse(xmlStream);

            return DomUtils.getTagValue(CACTUS_AUTH_TOKEN, doc.getDocumentElement());

        } catch (Exception e) {
            LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);
            throw new ApplicationException(e);
        } finally {
            IoUtils.close(xmlStream);
        }
    }

    /**
     * Returns true when the document has at least one credentials element at any depth and false
     * for zero; a parse error throws ApplicationException rather than returning false.
     */
    public static boolean isMultipleCredentials(InputStream xmlStream) {

        try {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = fac.newDocumentBuilder();

            Document doc = builder.parse(xmlStream);

            if (doc.getElementsByTagName("credentials") == null) {
                return false;
            }

            if (doc.getElementsByTagName("credentials").getLength() > 0) {
                return true;
            } else {

                return false;
            }

        } catch (Exception e) {
            LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);
            throw new ApplicationException(e);
        } finally {
            IoUtils.close(xmlStream);
        }
    }

    /**
     * Maps each credentials element's type attribute, not trimmed, to its trimmed text content.
     * HashMap.put overwrites, so with duplicate types the later element wins: two student elements
     * with texts A then B leave student mapped to B. A missing type attribute throws
     * NullPointerException, wrapped as ApplicationException.
     */
    public static HashMap<String, String> levels(InputStream xmlStream) {
        HashMap<String, String> credentials;

        try {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = fac.newDocumentBuilder();

            Document doc = builder.parse(xmlStream);

            credentials = new HashMap<String, String>();

            for (int i = 0; i < (doc.getElementsByTagName("credentials").getLength()); i++) {

                credentials.put(doc.getElementsByTagName("credentials")
                        .item(i).getAttributes()
                        .getNamedItem("type").getNodeValue(), doc.getElementsByTagName("credentials").item(i).getTextContent().trim());

            }

            return credentials;

        } catch (Exception e) {
            LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);
            throw new ApplicationException(e);
        } finally {
            IoUtils.close(xmlStream);
        }

    }

    /**
     * For every credentials element, stores type, name, typeToDisplay and group in the private
     * _prefs preferences, and returns the trimmed token attribute of the last element. Each pass
     * overwrites the same keys, so the preferences end up holding the last element's values. With
     * no credentials elements nothing is written and null is returned. All five attributes must be
     * present on every element.
     */
    public static String cookie(InputStream xmlStream) {
        try {
            String cookies = null;

            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = fac.newDocumentBuilder();

            Document doc = builder.parse(xmlStream);

            for (int i = 0; i < (doc.getElementsByTagName("credentials").getLength()); i++) {

                cookies = doc.getElementsByTagName("credentials")
                        .item(i).getAttributes()
                        .getNamedItem("token").getNodeValue().trim();

                String type = doc.getElementsByTagName("credentials")
                        .item(i).getAttributes()
                        .getNamedItem("type").getNodeValue().trim();

                String name = doc.getElementsByTagName("credentials")
                        .item(i).getAttributes()
                        .getNamedItem("name").getNodeValue().trim();

                String typeToDisplay = doc.getElementsByTagName("credentials")
                        .item(i).getAttributes()
                        .getNamedItem("typeToDisplay").getNodeValue().trim();

                String group = doc.getElementsByTagName("credentials")
                        .item(i).getAttributes()
                        .getNamedItem("group").getNodeValue().trim();

                // Preferences are fetched and committed inside the loop; commit writes
                // synchronously, so each element's values are stored before the next element is
                // read.
                SharedPreferences prefs = ShelfApplication.appContext().getSharedPreferences("_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("logged_user_type", type);
                edit.putString("logged_user_name", name);
                edit.putString("logged_user_typeToDisplay", typeToDisplay);
                edit.putString("logged_user_group", group);
                edit.commit();

                if (type.equals("teacher") || type.equals("coordinator")) {
                    Annotation.Type annotationType = Annotation.Type.TEACHER;
                }

                if (type.equals("author")) {
                    Annotation.Type annotationType = Annotation.Type.AUTHOR;
                }

                if (type.equals("admin")) {
                    Annotation.Type annotationType = Annotation.Type.ADMIN;
                }

                if (type.equals("student")) {
                    Annotation.Type annotationType = Annotation.Type.STUDENT;
                }

            }

            return cookies;

        } catch (Exception e) {
            LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);
            throw new ApplicationException(e);
        } finally {
            IoUtils.close(xmlStream);
        }
    }

    /**
     * Stream version of parseLinks: returns (editionId, linkedEditionId) pairs for every link
     * element and closes the stream.
     */
    public static List<Pair<String, String>> links(InputStream xmlStream) {
        List<Pair<String, String>> results;
        try {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = fac.newDocumentBuilder();

            Document doc = builder.parse(xmlStream);

            results = new ArrayList<Pair<String, String>>();

            for (int i = 0; i < (doc.getElementsByTagName("link").getLength()); i++) {

                Element elem = (Element) doc.getElementsByTagName("link").item(i);

                String link = elem.getAttributes().getNamedItem("editionId")
                        .getNodeValue().trim();

                String linkedEditionId = DomUtils.getTagValue("linkedEditionId", elem);

                results.add(new Pair<String, String>(link, linkedEditionId));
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
     * Returns the brand tag value under the root, the same value parse stores as the logo.
     */
    public static String logo(InputStream xmlStream) {

        try {

            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = fac.newDocumentBuilder();

            Document doc = builder.parse(xmlStream);

            return DomUtils.getTagValue("brand", doc.getDocumentElement());

        } catch (Exception e) {

            LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);

            throw new ApplicationException(e);

        } finally {

            IoUtils.close(xmlStream);

        }
    }

    /**
     * Returns the credentials tag value under the root as one string, unlike parseCredentials,
     * which reads each element's attributes.
     */
    public static String credentials(InputStream xmlStream) {

        try {

            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = fac.newDocumentBuilder();

            Document doc = builder.parse(xmlStream);

            return DomUtils.getTagValue(CACTUS_CREDENTIALS, doc.getDocumentElement());

        } catch (Exception e) {

            LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);

            throw new ApplicationException(e);

        } finally {

            IoUtils.close(xmlStream);

        }
    }

    /**
     * Reads the root's accessType attribute and the untrimmed text of every productId element
     * below the root, in document order. A root without accessType gives an empty string, as DOM
     * getAttribute specifies, not null. The Entitlement is built after the finally block, so one
     * is returned only when parsing succeeded.
     */
    public static Entitlement products(InputStream xmlStream) {

        Entitlement result;

        String accessType;

        List<String> products = new ArrayList<String>();

        try {

            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = fac.newDocumentBuilder();

            Document doc = builder.parse(xmlStream);

            accessType = doc.getDocumentElement().getAttribute("accessType");

            NodeList nodes = doc.getDocumentElement().getElementsByTagName("productId");

            for (int i = 0; i < nodes.getLength(); i++) {
                products.add(nodes.item(i).getTextContent());
            }

        } catch (Exception e) {

            LogU.w(LOG_TAG, e, "Error while parsing", xmlStream);

            throw new ApplicationException(e);

        } finally {

            IoUtils.close(xmlStream);

        }

        result = new Entitlement(products, accessType);

        return result;
    }

}
