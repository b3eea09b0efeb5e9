/*
 * Turns XML made of richElementIndexItem elements into RichElementIndexItem objects, read either
 * from a stream or from a URL fetched by POST, and writes such lists back out as XML text. It is a
 * stateless single-instance enum, so every method can be called through INSTANCE from anywhere.
 * parse fills each item from child elements matched by tag name. getListAsString writes the same
 * tag names that parse reads, and storeData saves that text into a file in an edition directory.
 */
package br.com.galvidor.reader.integrator;

import android.os.Build;
import android.os.StrictMode;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public enum RichElementServiceParser {
    INSTANCE;

    public List<RichElementIndexItem> list(InputStream inStream) {
        return this.parse(inStream);
    }

    /**
     * Network errors from the fetch propagate to the caller, while parse errors are logged and
     * swallowed inside parse.
     */
    public List<RichElementIndexItem> list(String url) throws Exception {
        InputStream inStream = this.getInputStreamFromUrl(url);

        return this.parse(inStream);
    }

    /**
     * Catches every exception, logs its message and returns the items built so far, so a bad value
     * stops the whole parse. The stream is closed in finally on every path, which also covers
     * streams returned by getInputStreamFromUrl.
     */
    public List<RichElementIndexItem> parse(InputStream xmlStream) {
        List<RichElementIndexItem> reiList = new ArrayList<RichElementIndexItem>();
        try {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = fac.newDocumentBuilder();
            Document doc = builder.parse(xmlStream);

            NodeList list = doc.getElementsByTagName("richElementIndexItem");
            for (int x = 0; x < list.getLength(); x++) {
                Node node = list.item(x);
                if (node instanceof Element) {
                    Element el = (Element) node;
                    RichElementIndexItem rei = new RichElementIndexItem();
                    // The item is added before its fields are set, so an exception partway through
                    // leaves a partly filled item in the result.
                    reiList.add(rei);

                    NodeList l = el.getChildNodes();
                    for (int i = 0; i < l.getLength(); i++) {
                        Node n = l.item(i);
                        if (n instanceof Element) {
                            Element e = (Element) n;
                            // get the right data
                            String name = e.getNodeName();
                            String value = "";
                            // Takes only the first direct text child, or "" if there is none. The
                            // value is not trimmed, so "<pageId> 12 </pageId>" or an empty numeric
                            // element makes the parse call throw and ends the parse; child
                            // elements with other names are ignored.
                            for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
                                if (child.getNodeType() == Node.TEXT_NODE) {
                                    value = child.getNodeValue(); // text
                                    break;
                                }
                            }
                            // set the data
                            if (name.equals("pageId")) {
                                rei.setPageId(Long.parseLong(value));
                            } else if (name.equals("richElementName")) {
                                rei.setRichElementName(value);
                            } else if (name.equals("idDynamic")) {
                                rei.setIdDynamic(value);
                            } else if (name.equals("pageSetOrderIndex")) {
                                rei.setPageSetOrderIndex(Integer.parseInt(value));
                            } else if (name.equals("sectionOrderIndex")) {
                                rei.setSectionOrderIndex(Integer.parseInt(value));
                            } else if (name.equals("pageOrientationName")) {
                                rei.setPageOrientationName(value);
                            } else if (name.equals("pageSetLabel")) {
                                rei.setPageSetLabel(value);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogU.e("RichElementServiceParser", e.getMessage());
        } finally {
            IoUtils.close(xmlStream); // close the stream
        }

        return reiList;
    }

    /**
     * Returns "<list></list>" for a null or empty list. Otherwise it writes one
     * richElementIndexItem per entry, appending numbers as they are and escaping text fields; an
     * item with pageId 5 and name "A&B" gives
     * "<pageId>5</pageId><richElementName>A&amp;B</richElementName>". A null text field comes back
     * from escapeXml as null, and StringBuilder writes that as "null".
     */
    public String getListAsString(List<RichElementIndexItem> reiList) {
        String s;

        if ((reiList == null) || ((reiList.size() == 0))) {
            s = "<list></list>";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("<list>");

            for (RichElementIndexItem rei : reiList) {
                sb.append("<richElementIndexItem>")
                        .append("<pageId>").append(rei.getPageId()).append("</pageId>")
                        .append("<richElementName>").append(escapeXml(rei.getRichElementName())).append("</richElementName>")
                        .append("<idDynamic>").append(escapeXml(rei.getIdDynamic())).append("</idDynamic>")
                        .append("<pageSetOrderIndex>").append(rei.getPageSetOrderIndex()).append("</pageSetOrderIndex>")
                        .append("<sectionOrderIndex>").append(rei.getSectionOrderIndex()).append("</sectionOrderIndex>")
                        .append("<pageOrientationName>").append(escapeXml(rei.getPageOrientationName()))
                        .append("</pageOrientationName>")
                        .append("<pageSetLabel>").append(escapeXml(rei.getPageSetLabel())).append("</pageSetLabel>")
                        .append("</richElementIndexItem>");
            }

            sb.append("</list>");
            s = sb.toString();
        }

        return s;
    }

    /**
     * Creates or overwrites editionDir/filename and writes xmlData in the platform default
     * charset. The finally block closes fos even if the write fails; after osw.close() has already
     * closed it, that second close has no effect.
     */
    public void storeData(String filename, String editionDir, String xmlData) throws IOException {
        // prepare the saving file
        File file = new File(editionDir, filename);
        FileOutputStream fos = new FileOutputStream(file);

        // write the file
        try {
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(xmlData);
            osw.flush();
            osw.close();
        } finally {
            fos.close();
        }
    }

    /**
     * "&" is replaced first so the "&" inside a produced "&lt;" is not escaped again: "a<b&c"
     * becomes "a&lt;b&amp;c". Only these two characters are escaped, which is enough for element
     * text.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * Reads line by line and appends "\n" after each line, then closes the stream through IoUtils
     * even if reading fails.
     */
    public String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            IoUtils.close(is);
        }

        return sb.toString();
    }

    /**
     * Above API level 9 it relaxes the current thread's StrictMode policy to permit everything, so
     * this network call can run on whichever thread calls list(url). It sends a POST with no body
     * and returns the raw response stream, which the caller must close; parse does so.
     */
    private InputStream getInputStreamFromUrl(String url) throws ClientProtocolException, IOException {
        InputStream content = null;

        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        HttpResponse response = client.execute(post);
        content = response.getEntity().getContent();

        return content;
    }

}
