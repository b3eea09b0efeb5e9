/*
 * Static client for a remote annotation service: it sends pins (page annotations) and bookmarks as
 * URL-encoded form POSTs and fetches text over GET. getPins stores cookie, appId and editionId in
 * static fields. The pin and bookmark form builders read those fields later, so getPins must run
 * first or those requests carry whatever the fields last held. The post, put and delete helpers
 * each build a new client with 10-second timeouts, run the request against the shared cookie
 * context, read the whole body as a string and shut the client down in finally. Pin and bookmark
 * operations print and swallow IOExceptions, while get and getWithoutToken rethrow failures as
 * unchecked exceptions.
 */
package br.com.galvidor.reader.integrator;

import android.content.Context;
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
import br.com.galvidor.reader.content.Bookmark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

public class CDServices {

	private static String subdomain;
	/**
	 * Set by getPins and copied into every pin and bookmark form as the "cookie" field.
	 */
	public static String cookie;
	/**
	 * Held as the decimal string of the long given to getPins, so 42 is stored as "42" and sent as
	 * is.
	 */
	public static String editionId;
	public static String appId;

	private static final String DLS_PRODUC = "content.example/app/";
	private static final String DLS_HOST = "content.example/app/";
	private static final String DLS_HOMOLOG = "staging.content.example/app/";
	private static final String DLS_SID = "192.168.0.108/app/";

	/**
	 * Shared context holding a BasicCookieStore; post, put and delete pass it to execute, so
	 * cookies set by one response go out on later requests even though each call uses a new
	 * client.
	 */
	public static HttpContext context;

	private static final String SAVED_PINS_XML = "saved_pins_xml";

	private static final String SAVED_BOOKMARKEDS_XML = "saved_bookmarkeds_xml";

	static {
		// Runs once at class load, so the context and cookie store exist before any request method
		// can run.
		enableCookie();
	}

	/**
	 * Replaces the context with a new, empty cookie store and hands it to the commons HttpClient
	 * too, so calling this again drops every cookie gathered so far.
	 */
	public static void enableCookie() {
		context = new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE,
				new BasicCookieStore());
		HttpClient.setContext(context);
	}

	public static String getPins(String cookie1, String appId1, long editionId1) {

		cookie = cookie1;
		appId = appId1;
		editionId = Long.toString(editionId1);
		// These locals shadow the static fields of the same names; the statics were already
		// updated by the assignments above.
		Pair<String, String> cookie = new Pair<String, String>("cookie", cookie1);
		Pair<String, String> appId = new Pair<String, String>("appId", appId1);
		Pair<String, String> editionId = new Pair<String, String>(
				"editionId", Long.toString(editionId1));

		String response = null;
		try {
			// On IOException the trace is printed and null is returned and logged.
			response = post("getPins", cookie, appId, editionId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("delete", "get" + response + " ");
		return response;

	}

	/**
	 * Unlike getPins, this leaves the static session fields untouched; any Throwable is swallowed
	 * and "" is returned.
	 */
	public static String getBookmarks(String cookie, String appId) {
		Pair<String, String> cookie1 = new Pair<String, String>("cookie", cookie);
		Pair<String, String> appId1 = new Pair<String, String>("appId", appId);

		String response = "";
		try {
			response = post("getBookMark", cookie1, appId1);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return response;
	}

	public static String delete(String string) throws IOException {
		int TIMEOUT_MILLISEC = 10000; // = 10 seconds

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
		org.apache.http.client.HttpClient httpclient = new DefaultHttpClient(
				httpParams);

		// The argument is appended straight after host(), which already ends in "/", so callers
		// pass a relative path without a leading slash.
		HttpDelete httpdelete = new HttpDelete(host() + string);

		try {
			HttpResponse response = httpclient.execute(httpdelete, context);

			return EntityUtils.toString(response.getEntity());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	public static String put(String string, List<Pair<String, String>> data)
			throws IOException {
		int TIMEOUT_MILLISEC = 10000; // = 10 seconds

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
		org.apache.http.client.HttpClient httpclient = new DefaultHttpClient(
				httpParams);

		HttpPut httpPut = new HttpPut(host() + string);

		List<NameValuePair> pairs = new ArrayList<NameValuePair>(data.size());
		for (Pair<String, String> pair : data)
			pairs.add(new BasicNameValuePair(pair.first, pair.second));

		// Fields are encoded as UTF-8 form data, matching post.
		httpPut.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

		try {
			HttpResponse response = httpclient.execute(httpPut, context);

			return EntityUtils.toString(response.getEntity());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	public static String universities() {
		return getWithoutToken("universities.xml");
	}

	private static List<Pair<String, String>> data(PageAnnotation annot, boolean updatePosition) {
		List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
		data.add(new Pair<String, String>("pageSetId", Long.toString(annot.pageSetId())));
	    data.add(new Pair<String, String>("body", annot.body()));
	    data.add(new Pair<String, String>("isPrivate", Boolean.toString(annot.isPrivate())));
	    data.add(new Pair<String, String>("cookie", CDServices.cookie));
	    data.add(new Pair<String, String>("appId", CDServices.appId));
	    data.add(new Pair<String, String>("editionId", CDServices.editionId));
	    
	    // pinId is sent only for a positive bvId, so an annotation not yet stored on the server
	    // (bvId 0) goes without it.
	    if(annot.bvId() > 0) {
	    	Log.d("delete", "bvid "+ annot.bvId() + " ");
	    	data.add(new Pair<String, String>("pinId", Long.toString(annot.bvId())));
	    } else {
	    	Log.d("delete", "bvid "+ annot.bvId() + " ");
	    }
	    // The replicateToEdition field is omitted unless positive.
	    if(annot.replicateToEdition() > 0)
	    	data.add(new Pair<String, String>("replicateToEdition", Long.toString(annot.replicateToEdition())));
	    
	    RectF bounds = annot.getViewBounds();
	    
	    // Coordinates are view bounds divided by 100 plus fixed offsets; the float sum is widened
	    // to double. For example, left 50 gives 0.5 + 0.025 = 0.525, and top 50 gives 0.5 + 0.055
	    // = 0.555.
	    data.add(new Pair<String, String>("x",String.valueOf((bounds.left/100.0f)+0.025)));
		data.add(new Pair<String, String>("y",String.valueOf((bounds.top/100.0f)+0.055)));
		return data;
	}
	
	
	public static void add(PageAnnotation annot) {
		try {
			String response = post("addPins", data(annot, true));
			// The server's "id" tag becomes both bvId and globalId; an empty id leaves them
			// unchanged, and a non-numeric one throws NumberFormatException out of add, since only
			// IOException is caught.
			String id = DomUtils.getTagValue("id", response);
			Log.e("delete", "add " + response + " ");
		
			if (!StringUtils.isEmpty(id)) {
				annot.setBvId(Integer.valueOf(id));
				annot.setGlobalId(Integer.valueOf(id));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached whether or not the POST succeeded; if the registered reader context exists, the
		// current page is rebuilt on the UI thread, since Android allows view changes only there.
		final Context ctx = (Context) Registry.get("reader_activity_context");
		Log.w("delete", "ctx "+ ctx + " ");
		if (ctx != null) {
			((ReaderActivity)ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ReaderActivity)ctx).contentPaginator.recreateCurrent();
				}
			});
		}
	}
	
	
	
	public static void update(PageAnnotation annot, boolean updatePosition) {
		try {
			// The updatePosition flag has no effect on the fields built, so coordinates are always
			// resent.
			String response = post("updatePins", data(annot, updatePosition));
			Log.e("delete", "update " + response + " ");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Deletion sends only pinId, cookie and appId; pinId is included even when bvId is 0.
	 */
	private static List<Pair<String, String>> deleteData(PageAnnotation annot) {
		List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
		data.add(new Pair<String, String>("pinId", Long.toString(annot.bvId())));
	    data.add(new Pair<String, String>("cookie", CDServices.cookie));
	    data.add(new Pair<String, String>("appId", CDServices.appId));
		return data;
	}
	
	
	public static void remove(PageAnnotation annot) {
		try {
			String response = post("deletePins", deleteData(annot));
			Log.e("delete", "delete " + response + " ");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Add and delete share these fields, so the server tells bookmarks apart by pageSetId within
	 * the stored edition.
	 */
	private static List<Pair<String, String>> dataBookmark(Bookmark annot) {
		List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
		data.add(new Pair<String, String>("pageSetId", String.valueOf(annot.pageSetId())));
	    data.add(new Pair<String, String>("cookie", CDServices.cookie));
	    data.add(new Pair<String, String>("appId", CDServices.appId));
	    data.add(new Pair<String, String>("editionId", CDServices.editionId));
		return data;
	}
	
	
	public static void addBookmark(Bookmark bookmark) {
		try {
			String response = post("addBookMark", dataBookmark(bookmark));
			// The parsed id is discarded; the response is only logged.
			DomUtils.getTagValue("id", response);
			Log.e("book", "add " + response + " ");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void removeBookmark(Bookmark bookmark) {
		try {
			String response = post("deleteBookMark", dataBookmark(bookmark));
			DomUtils.getTagValue("id", response);
			Log.e("book", "remove " + response + " ");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always targets the fixed base URL; InterruptedException becomes ApplicationException and any
	 * other failure becomes NetworkException.
	 */
	public static String getWithoutToken(String string) {
		try {
			Log.v("DEBUG", "Consultar https://content.example/app/" + string);
			return asString(new ContentGrabber().grab("https://content.example/app/" + string));
		} catch (InterruptedException e) {
			throw new ApplicationException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	public static String post(String string, List<Pair<String, String>> data)
			throws IOException {

		int TIMEOUT_MILLISEC = 10000; // = 10 seconds

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
		org.apache.http.client.HttpClient httpclient = new DefaultHttpClient(
				httpParams);

		Log.v("POST", host() + string);
		HttpPost httppost = new HttpPost(host() + string);

		List<NameValuePair> pairs = new ArrayList<NameValuePair>(data.size());
		for (Pair<String, String> pair : data)
			pairs.add(new BasicNameValuePair(pair.first, pair.second));

		httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

		try {
			// The shared context is passed so the cookie store is read and updated; the body is
			// read fully before the client is shut down in finally.
			HttpResponse response = httpclient.execute(httppost, context);

			String toString = EntityUtils.toString(response.getEntity());

			return toString;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Varargs convenience overload; Arrays.asList wraps the array without copying, and the
	 * annotation silences the generic-array warning.
	 */
	@SuppressWarnings("unchecked")
	public static String post(String string, Pair<String, String>... data)
			throws IOException {
		return post(string, Arrays.asList(data));
	}

	public static String host() {
			return "https://content.example/app/";
	}

	/**
	 * Posts pin_id to "sharings/" and returns the "url" tag of the reply. It runs without the
	 * shared context, so the new client's own empty cookie store is used.
	 */
	public static String sharingTextOf(int pinId) throws IOException {
		int TIMEOUT_MILLISEC = 10000;

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
		org.apache.http.client.HttpClient httpclient = new DefaultHttpClient(
				httpParams);

		HttpPost httppost = new HttpPost(host() + "sharings/");
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("pin_id", String.valueOf(pinId)));
		// No charset is given here, unlike post; the value is only digits and an optional minus
		// sign.
		httppost.setEntity(new UrlEncodedFormEntity(urlParameters));
		try {
			return DomUtils.getTagValue("url", EntityUtils.toString(httpclient
					.execute(httppost).getEntity()));
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Same error mapping as getWithoutToken, but the URL is built from host().
	 */
	public static String get(String string) {
		try {
			return asString(new ContentGrabber().grab(host() + string));
		} catch (InterruptedException e) {
			throw new ApplicationException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	/**
	 * Reads line by line and appends "\n" after each, so any non-empty body ends in a newline,
	 * line endings become "\n", and an empty stream yields "". The stream is closed in finally
	 * even if reading fails.
	 */
	public static String asString(InputStream is) throws Exception {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		String line;
		StringBuilder result = new StringBuilder();
		try {
			while ((line = rd.readLine()) != null) {
				result.append(line).append("\n");
			}
		} finally {
			is.close();
		}
		return result.toString();
	}

	public static String getSubdomain() {
		return subdomain;
	}
}
