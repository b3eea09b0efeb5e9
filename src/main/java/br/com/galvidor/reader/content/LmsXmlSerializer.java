/*
 * Writes small XML files whose root element, suspend_data, holds one JSON object as text.
 * serialize starts such a file with only a lastUpdate time. add and addPage parse the edition's
 * existing file, keep its actionsLog array, append one entry built from a key and the current
 * screen orientation, and write the result back over the same file. Each method builds a DOM
 * document and writes it with a default Transformer through a buffered FileWriter closed in
 * finally. Failures inside the try block are logged and rethrown as UnhandledException.
 */
package br.com.galvidor.reader.content;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.integrator.Esd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public class LmsXmlSerializer {

    private static final String LOG_TAG = "JournalXmlSerializer";
    private static final String SERIALIZING_ERROR_MESSAGE =
            "Error when serializing journal xml";
    private static final String PARSING_ERROR_MESSAGE =
            "Error when parsing edition xml";

    private static final String JOURNAL_ELEMENT = "suspend_data";
    /**
     * Set by serialize to the last file it wrote; being static, it is shared by every caller.
     */
    private static File file;

    private static final String VERSION_ATTR = "version";
    private static final String ID_ATTR = "id";
    private static final String PUBLISHER_ID_ATTR = "pubId";

    private static final String PAGE_ELEMENT = "suspend_page";
    private static final String PUBLICATION_UID_ATTR = "publicationUid";

    private static final String TITLE_ELEMENT = "title";
    private static final String DESCRIPTION_ELEMENT = "description";
    private static final String AUTHOR_ELEMENT = "author";
    private static final String PREVIEW_ELEMENT = "preview";
    private static final String THUMB_ELEMENT = "thumb";
    private static final String DATE_ELEMENT = "date";
    private static final String TYPE_ELEMENT = "type";

    private static final String CATEGORIES_ELEMENT = "categories";

    private static final String CATEGORY_ELEMENT = "category";
    private static final String CATEGORY_ID = "id";
    private static final String CATEGORY_NAME = "name";

    private static final String PAYMENTS_ELEMENT = "payments";
    private static final String PAYMENTS_ID = "id";
    private static final String PAYMENT_ELEMENT = "payment";
    private static final String PAYMENT_PRODUCT = "product";
    private static final String PAYMENT_PRICE = "price";
    private static final String PAYMENT_TITLE = "title";

    private LmsXmlSerializer() {
    }

    /**
     * Creates or truncates journalXml with a document whose JSON holds only lastUpdate, the
     * current System.currentTimeMillis() value; any earlier content, including an actionsLog, is
     * lost.
     */
    static void serialize(File journalXml) {
        file = journalXml;
        Writer writer = null;
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();

            Document doc = docBuilder.newDocument();

            JSONObject obj = new JSONObject();
            obj.put("lastUpdate", System.currentTimeMillis());

            Element edition = doc.createElement(JOURNAL_ELEMENT);
            // The JSON goes in as a text node, so the transformer escapes characters such as & and
            // <. A parser then returns the original JSON text from getTextContent, which
            // carryOverLog relies on.
            edition.appendChild(doc.createTextNode(obj.toString()));
            doc.appendChild(edition);

            TransformerFactory transformerFactory = TransformerFactory
                    .newInstance();

            Transformer transformer = transformerFactory.newTransformer();

            // FileWriter truncates the file only here, after the DOM is ready, so a failure while
            // building the document leaves the old file as it was.
            writer = new BufferedWriter(new FileWriter(journalXml));
            StreamResult result = new StreamResult(writer);

            DOMSource source = new DOMSource(doc);

            transformer.transform(source, result);

        } catch (Exception e) {
            // The exception is logged, then rethrown as UnhandledException, while finally still
            // closes the writer.
            LogU.e(LOG_TAG, e, SERIALIZING_ERROR_MESSAGE);
            throw new UnhandledException(e);
        } finally {
            IoUtils.close(writer);
        }
    }

    /**
     * Rewrites the edition's LMS XML, appending one actionsLog entry of type "1" and uid
     * "<key>/<orientation>" to the entries already there, plus lastUpdate; e.g. key 42 in
     * landscape gives uid "42/landscape". A JSONException from building the JSON escapes before
     * the file is touched; later failures are wrapped in UnhandledException.
     */
    public static void add(long key, Edition edition) throws JSONException {

        JSONObject itemJson = new JSONObject();
        itemJson.put("type", "1");
        String uid = String.format("%s/%s", Long.toString(key),
                ScreenInfo.isLandscape()?"landscape":"portrait");

        itemJson.put("uid", uid);
        JSONArray jArray = new JSONArray();
        jArray.put(itemJson);

        // jsonObj starts with only the new entry, so if the stored document has no actionsLog
        // array the file ends up with a one-entry log.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("actionsLog", jArray);
        jsonObj.put("lastUpdate", System.currentTimeMillis());

        Writer writer = null;
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();

            Document doc = docBuilder.newDocument();

            ReaderSpec spec = (ReaderSpec) Registry.get(ReaderSpec.KEY);

            // The stored file must exist and parse, since it is read before being overwritten. A
            // missing or malformed file ends in UnhandledException before the writer opens,
            // leaving the file untouched.
            File file = Esd.getLmsXmlOf(edition);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Parsing must come before the FileWriter below opens the same file, because opening
            // truncates it; reversing the order would read an empty file.
            carryOverLog(db.parse(file), itemJson, jsonObj);

            // Only actionsLog and the new lastUpdate are written; any other keys of the stored
            // JSON object are dropped.
            Element suspendData = doc.createElement(JOURNAL_ELEMENT);
            suspendData.appendChild(doc.createTextNode(jsonObj.toString()));
            doc.appendChild(suspendData);

            TransformerFactory transformerFactory = TransformerFactory
                    .newInstance();

            Transformer transformer = transformerFactory.newTransformer();

            writer = new BufferedWriter(new FileWriter(file));
            StreamResult result = new StreamResult(writer);

            DOMSource source = new DOMSource(doc);

            transformer.transform(source, result);

        } catch (Exception e) {
            LogU.e(LOG_TAG, e, SERIALIZING_ERROR_MESSAGE);
            throw new UnhandledException(e);
        } finally {
            IoUtils.close(writer);
        }

    }

    /**
     * Puts the new item after the actionsLog entries of the stored document, when it has any.
     */
    private static void carryOverLog(Document storedDoc, JSONObject itemJson, JSONObject jsonObj)
            throws JSONException {
        // The root element's text must be a JSON object, or JSONException is thrown, which add and
        // addPage catch and wrap. optJSONArray gives null when actionsLog is absent or not an
        // array, leaving jsonObj's one-entry array in place. Example: a stored log
        // [{"type":"1","uid":"7/portrait"}] plus a new 42/landscape item yields two entries, the
        // old one first.
        JSONArray oldLog = new JSONObject(storedDoc.getDocumentElement().getTextContent())
                .optJSONArray("actionsLog");
        if (oldLog != null) {
            oldLog.put(itemJson);
            jsonObj.put("actionsLog", oldLog);
        }
    }

    /**
     * Performs the same steps as add, using pageKey, against the same LMS file. A page key and a
     * key passed to add with the same value therefore produce identical entries.
     */
    public static void addPage(long pageKey, Edition edition)
            throws JSONException {

        JSONObject itemJson = new JSONObject();
        itemJson.put("type", "1");
        String uid = String.format("%s/%s", Long.toString(pageKey),
                ScreenInfo.isLandscape()?"landscape":"portrait");

        itemJson.put("uid", uid);
        JSONArray jArray = new JSONArray();
        jArray.put(itemJson);

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("actionsLog", jArray);
        jsonObj.put("lastUpdate", System.currentTimeMillis());

        Writer writer = null;
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();

            Document doc = docBuilder.newDocument();

            ReaderSpec spec = (ReaderSpec) Registry.get(ReaderSpec.KEY);

            File file = Esd.getLmsXmlOf(edition);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // As in add, the stored log is read before the writer below truncates the file.
            carryOverLog(db.parse(file), itemJson, jsonObj);

            Element suspendData = doc.createElement(JOURNAL_ELEMENT);
            suspendData.appendChild(doc.createTextNode(jsonObj.toString()));
            doc.appendChild(suspendData);

            TransformerFactory transformerFactory = TransformerFactory
                    .newInstance();

            Transformer transformer = transformerFactory.newTransformer();

            writer = new BufferedWriter(new FileWriter(file));
            StreamResult result = new StreamResult(writer);

            DOMSource source = new DOMSource(doc);

            transformer.transform(source, result);

        } catch (Exception e) {
            LogU.e(LOG_TAG, e, SERIALIZING_ERROR_MESSAGE);
            throw new UnhandledException(e);
        } finally {
            // Closing in finally releases the file handle even when parsing or transform throws.
            IoUtils.close(writer);
        }

    }

}
