/*
 * Sends reading data to a remote LMS service over HTTP and returns its replies as strings. Every
 * public entry point either checks ReaderSpec.get().hasLms() itself or calls a method that does,
 * and returns an empty or neutral result when LMS support is off. Annotation and bookmark calls
 * turn their objects into name/value pairs through data, deleteData or dataBookmark and hand them
 * to post or put. Each request builds a fresh client with 10-second timeouts but reuses the shared
 * static context, whose cookie store the static initializer installs once. GET-style reads go
 * through ContentGrabber and asString.
 */
package br.com.galvidor.reader.integrator;

import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;

import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.net.HttpClient;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.xml.DomUtils;
import br.com.galvidor.reader.ReaderActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.integrator.Esd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class LmsServices{
    /**
     * Registry key read once, when the class loads, to fill the static edition field.
     */
    public static final String CURRENT_EDITION = "current_edition";
    private static final String DLS_HOMOLOG ="staging.lms-reader.example/";
    private static final String DLS_PRODUC ="production.lms-reader.example/notebook/";
    private static final String DLS_HOST = DLS_HOMOLOG;
    private static String subdomain;

    /**
     * Holds the last serialized LMS XML built by getLmsTrack; being static, it is shared by all
     * callers and overwritten on each call.
     */
    public static String contents;
    /**
     * Shared HTTP context holding the cookie store. post, put and delete pass it to execute, so
     * cookies set by one reply go out with the next request; sharingTextOf does not pass it.
     */
    public static HttpContext context;
    public static String lmsServiceName;
    /**
     * Evaluated once, at class initialization; later changes to the registry entry are not seen
     * here.
     */
    public static Edition edition = (Edition) Registry.get(CURRENT_EDITION);
    /**
     * Copied from ReaderActivity.trainingToken once, at class initialization.
     */
    public static String communicationId = ReaderActivity.trainingToken;

    static{
        // Static initializers run in textual order, so this runs after the fields above and
        // context is set before any request method can be called.
        enableCookie();
    }

    /**
     * Replaces context with a new one that has an empty cookie store and registers it with
     * HttpClient as well; calling it again drops every cookie gathered so far.
     */
    public static void enableCookie(){
        context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
        HttpClient.setContext(context);
    }

    /**
     * Returns "" when LMS is off, null when the edition's LMS XML file can't be parsed or the post
     * throws IOException, and otherwise the server reply from lms/writeTracking. The file comes
     * from Esd, is re-serialized through docBuilder into contents and then sent with two other
     * form fields.
     */
    public static String getLmsTrack(Edition edition){
        String response = "";
        if(!ReaderSpec.get().hasLms()) return response;

        File file = Esd.getLmsXmlOf(edition);

        try{
            contents = LmsServices.docBuilder(file);
        } catch(ParserConfigurationException e){
            e.printStackTrace();
            return null;
        } catch(SAXException e){
            e.printStackTrace();
            return null;
        } catch(IOException e){
            e.printStackTrace();
            return null;
        }
        // data to send
        lmsServiceName = ReaderSpec.get().LmsServiceName();

        Pair<String, String> userToken = new Pair<String, String>("communicationId",
                                                                  "fTebrzIj55lyXrdOAgr46Q==");
        Pair<String, String> userContents = new Pair<String, String>("contents", contents);
        Pair<String, String> userLmsServiceName = new Pair<String, String>("lmsServiceName",
                                                                           lmsServiceName);
        // Reset to null so that a failed post returns null rather than the earlier "".
        response = null;
        try{
            response = LmsServices.post("lms/writeTracking", userToken, userContents,
                                        userLmsServiceName);
        } catch(IOException e){
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Parses the file into a DOM and serializes it back to text. Parse errors propagate to the
     * caller, while a transform error yields null through getStringFromDocument.
     */
    public static String docBuilder(File file) throws ParserConfigurationException, SAXException,
            IOException{
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(file);
        return getStringFromDocument(doc);
    }

    /**
     * A Transformer built without a stylesheet copies the DOM unchanged into the writer. Returns
     * null if the transform throws, after printing the stack trace.
     */
    public static String getStringFromDocument(Document doc){
        String s = null;
        try{
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            s = writer.toString();
        } catch(TransformerException ex){
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * Posts the cookie and appId fields to getBookMark. It catches Throwable, so runtime errors
     * also end as null, while "" means LMS is off.
     */
    public static String getBookmarks(String cookieStr, String appIdStr){
        String response = "";
        if(!ReaderSpec.get().hasLms()) return response;
        Pair<String, String> userCookie = new Pair<String, String>("cookie", cookieStr);
        Pair<String, String> userAppId = new Pair<String, String>("appId", appIdStr);
        try{
            response = LmsServices.post("getBookMark", userCookie, userAppId);
        } catch(Throwable e){
            e.printStackTrace();
            return null;
        }
        return response;
    }

    /**
     * Sends an HTTP DELETE to host() plus service and returns the response body. IOException
     * propagates, but the finally block still shuts down the connection manager so the per-call
     * client releases its connections.
     */
    public static String delete(String service) throws IOException{
        String response = "";
        if(!ReaderSpec.get().hasLms()) return response;
        // Applied to both connection setup and socket reads, so a stalled server fails after about
        // 10 seconds at each stage.
        final int TIMEOUT_MILLISEC = 10000; // = 10 seconds

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
        org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(httpParams);

        HttpDelete httpDelete = new HttpDelete(host() + service);
        HttpResponse httpResponse;

        try{
            httpResponse = httpClient.execute(httpDelete, context);
            response = EntityUtils.toString(httpResponse.getEntity());
        } finally{
            httpClient.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * Same flow as post but uses PUT. Pairs are form-encoded as UTF-8, so [("pinId","7")] becomes
     * the body pinId=7.
     */
    public static String put(String service, List<Pair<String, String>> data) throws IOException{
        String response = "";
        if(!ReaderSpec.get().hasLms()) return response;
        final int TIMEOUT_MILLISEC = 10000;

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
        org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(httpParams);

        HttpPut httpPut = new HttpPut(host() + service);
        HttpResponse httpResponse;

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(data.size());

        for(Pair<String, String> param: data){
            nameValuePairs.add(new BasicNameValuePair(param.first, param.second));
        }

        httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

        try{
            httpResponse = httpClient.execute(httpPut, context);

            response = EntityUtils.toString(httpResponse.getEntity());
        } finally{
            httpClient.getConnectionManager().shutdown();
        }

        return response;
    }

    /**
     * Builds the form fields for one pin, or an empty list when LMS is off. pinId is sent only
     * once bvId is positive, meaning the server has assigned it; replicateToEdition is sent only
     * when positive. x and y are the view bounds divided by 100 in float arithmetic, so a left
     * edge of 250 is sent as "2.5".
     */
    private static List<Pair<String, String>> data(PageAnnotation ann, boolean updateBounds){
        final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        if(!ReaderSpec.get().hasLms()) return result;
        result.add(new Pair<String, String>("pageSetId", Long.toString(ann.pageSetId())));
        result.add(new Pair<String, String>("body", ann.body()));
        result.add(new Pair<String, String>("isPrivate", Boolean.toString(ann.isPrivate())));
        if(ann.bvId() > 0){
            result.add(new Pair<String, String>("pinId", Long.toString(ann.bvId())));
        }
        final long replicateToEdition = ann.replicateToEdition();
        if(replicateToEdition > 0){
            result.add(
                    new Pair<String, String>("replicateToEdition", Long.toString(replicateToEdition)));
        }

        // The annotation must have view bounds; a null here throws NullPointerException before
        // anything is sent.
        final RectF bounds = ann.getViewBounds();
        result.add(new Pair<String, String>("x", String.valueOf(bounds.left / 100)));
        result.add(new Pair<String, String>("y", String.valueOf(bounds.top / 100)));

        return result;
    }

    /**
     * Posts the pin to addPins and reads the "id" tag from the reply into bvId, which later update
     * and remove calls send as pinId.
     */
    public static void add(PageAnnotation ann){
        if(!ReaderSpec.get().hasLms()) return;
        try{
            final String str = post("addPins", data(ann, true));

            // now we have bvId, so let's store it
            final String tagValue = DomUtils.getTagValue("id", str);
            // An empty id leaves bvId unchanged. A non-numeric id throws NumberFormatException,
            // which the IOException catch does not handle.
            if(!StringUtils.isEmpty(tagValue)) ann.setBvId(Integer.valueOf(tagValue));
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Has no LMS check of its own; both data and put check it, so nothing is sent when LMS is off.
     */
    public static void update(PageAnnotation ann, boolean updateBounds){
        try{
            put("updatePins", data(ann, updateBounds));
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Only pinId is sent; an annotation never added to the server still has bvId 0, so "0" is
     * sent.
     */
    private static List<Pair<String, String>> deleteData(PageAnnotation ann){
        final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        if(!ReaderSpec.get().hasLms()) return result;
        result.add(new Pair<String, String>("pinId", Long.toString(ann.bvId())));
        return result;
    }

    public static void remove(PageAnnotation ann){
        if(!ReaderSpec.get().hasLms()) return;
        try{
            post("deletePins", deleteData(ann));
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null rather than an empty list when LMS is off. post checks the same flag before
     * reading the list, so that null is never dereferenced.
     */
    private static List<Pair<String, String>> dataBookmark(Bookmark book){
        final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        if(!ReaderSpec.get().hasLms()) return null;
        result.add(new Pair<String, String>("pageSetId", String.valueOf(book.pageSetId())));
        return result;
    }

    public static void addBookmark(Bookmark book){
        if(!ReaderSpec.get().hasLms()) return;
        try{
            post("addBookMark", dataBookmark(book));
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Relies on post's LMS check, which runs before data.size() touches a possibly null list.
     */
    public static void removeBookmark(Bookmark book){
        try{
            post("deleteBookMark", dataBookmark(book));
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * GETs DLS_HOST plus the given path through ContentGrabber and returns the body text.
     * InterruptedException is rethrown wrapped in ApplicationException, and any other exception is
     * wrapped in NetworkException.
     */
    public static String getWithoutToken(String string){
        String response = "";
        if(!ReaderSpec.get().hasLms()) return response;
        try{
            Log.v("DEBUG", "Consultar http://" + DLS_HOST + string);
            final ContentGrabber grabber = new ContentGrabber();
            final InputStream input = grabber.grab("http://" + DLS_HOST + string);
            return asString(input);
        } catch(InterruptedException e){
            throw new ApplicationException(e);
        } catch(Exception e){
            throw new NetworkException(e);
        }
    }

    /**
     * Central POST path used by add, remove, the bookmark calls and the varargs overload. It logs
     * the target with tag POST, form-encodes the pairs as UTF-8, sends them with the shared
     * context and returns the response body.
     */
    public static String post(String service, List<Pair<String, String>> data) throws IOException{
        String response = "";
        if(!ReaderSpec.get().hasLms()) return response;
        final int TIMEOUT_MILLISEC = 10000; // = 10 seconds

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
        org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(httpParams);
        Log.v("POST", host() + service);
        HttpPost httpPost = new HttpPost(host() + service);
        HttpResponse httpResponse;

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(data.size());

        for(Pair<String, String> param: data){
            nameValuePairs.add(new BasicNameValuePair(param.first, param.second));
        }

        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

        try{
            httpResponse = httpClient.execute(httpPost, context);
            response = EntityUtils.toString(httpResponse.getEntity());
        } finally{
            httpClient.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list, so post("x", a, b) sends a and b
     * in that order.
     */
    public static String post(String service, Pair<String, String>... post) throws IOException{
        return post(service, Arrays.asList(post));

    }

    public static String host(){
        return "http://" + DLS_HOST;
    }

    /**
     * Posts pin_id to sharings/ and returns the text of the reply's "url" tag. It builds its own
     * request without the shared context, so no stored cookies are sent, and the form uses the
     * library's default charset.
     */
    public static String sharingTextOf(int id) throws IOException{
        String response = "";
        if(!ReaderSpec.get().hasLms()) return response;
        String text = "";
        final int TIMEOUT_MILLISEC = 10000; // = 10 seconds

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
        org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost httpPost = new HttpPost(host() + "sharings/");
        HttpResponse httpResponse;
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("pin_id", String.valueOf(id)));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        String data;
        try{
            httpResponse = httpClient.execute(httpPost);
            data = EntityUtils.toString(httpResponse.getEntity());
        } finally{
            httpClient.getConnectionManager().shutdown();
        }

        // the access value
        text = DomUtils.getTagValue("url", data);
        return text;
    }

    /**
     * Like getWithoutToken but builds the address through host(), with the same exception
     * wrapping.
     */
    public static String get(String string){
        String response = "";
        if(!ReaderSpec.get().hasLms()) return response;
        try{
            final ContentGrabber grabber = new ContentGrabber();
            final InputStream input = grabber.grab(host() + string);

            return asString(input);
        } catch(InterruptedException e){
            throw new ApplicationException(e);
        } catch(Exception e){
            throw new NetworkException(e);
        }
    }

    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n". The
     * stream is closed in finally, but when LMS is off it returns "" without reading or closing
     * it.
     */
    public static String asString(InputStream is) throws Exception{
        if(!ReaderSpec.get().hasLms()) return "";
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();

        String line = null;
        try{
            while((line = reader.readLine()) != null){
                sb.append(line).append("\n");
            }
        } finally{
            is.close();
        }

        return sb.toString();
    }

    public static String getSubdomain(){
        return subdomain;
    }
}
