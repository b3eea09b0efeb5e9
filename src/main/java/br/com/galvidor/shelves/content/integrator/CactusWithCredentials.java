/*
 * Signs a user in to a publisher-specific sign-in service and spreads the parsed answer into
 * shared state: the links go to the public static result, the logo and token to the current
 * ShelfSpec. When the class loads, a cookie store is set on the shared HttpClient context, so
 * requests using that context share one store. getCategories fetches categories from a full URL
 * outside the base host. The constructor fills the static app fields that doAuthenticate sends, so
 * an instance must exist before signing in.
 */
package br.com.galvidor.shelves.content.integrator;

import android.util.Pair;

import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.net.HttpClient;
import br.com.galvidor.commons.net.UriBuilder;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.xml.CactusParser;
import br.com.galvidor.shelves.xml.CategoryParser;
import br.com.galvidor.shelves.xml.Credential;
import br.com.galvidor.shelves.xml.SigninResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class CactusWithCredentials {

	private static final String LOG_TAG = "CactusPreview";

	private static final String DLS_PRODUC = "https://content-api.example/generic";
	private static final String DLS_HOMOLOG = "https://staging.content-api.example/generic";

	private static final String DLS_HOST = DLS_PRODUC;

	private final ShelfSpec info;

	private static String credentials;
	private static String appName;
	private static String appVersion;
	private static String uuid;

	private SigninResult parsedResult;

	/**
	 * Public and static so other classes can read it; each enableCookie call replaces it.
	 */
	public static HttpContext context;

	/**
	 * Links from the last successful sign-in; DefaultCactusWithCredentials also writes this field.
	 */
	public static List<Pair<String, String>> result;
	static {
		enableCookie();
	}

	/**
	 * Each call drops any stored cookies by installing a new BasicHttpContext with an empty
	 * BasicCookieStore.
	 */
	public static void enableCookie() {
		// enable cookie storage for all http connections
		context = new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		HttpClient.setContext(context);
	}

	public CactusWithCredentials(ShelfSpec info) {
		this.info = info;
		appName = this.info.applicationName();
		appVersion = this.info.applicationVersion();
		uuid = this.info.uuid();
	}

	@SuppressWarnings("unchecked")
	private void doAuthenticate(String login, String pass) {
		Pair<String, String> userLogin = new Pair<String, String>("emailAddress", login);
		Pair<String, String> userPassword = new Pair<String, String>("password", pass);
		Pair<String, String> userAppName = new Pair<String, String>("appId", appName);
		Pair<String, String> userAppVersion = new Pair<String, String>("appVersion", appVersion);
		Pair<String, String> userUuid = new Pair<String, String>("uuid", uuid);
		String post = get(ReaderSpec.get().publisherId() + "/SignInWithCredentials", userLogin, userPassword, userAppName, userAppVersion,
				userUuid);
		parsedResult = CactusParser.parse(post);
	}

	/**
	 * doAuthenticate must run first so parsedResult holds this call's answer; links, logo and
	 * token are then copied into shared state even when the token is empty. Returns true with the
	 * parsed credentials for a non-empty token; on NetworkException it logs and returns false with
	 * an empty list, leaving earlier shared state as it was.
	 */
	public Pair<Boolean, List<Credential>> authenticate(String login, String pass) {
		try {
			doAuthenticate(login, pass);
			result = parsedResult.links();
			ShelfSpec.get().setShelfLogo(parsedResult.logo());

			ShelfSpec.get().token = parsedResult.token();
			return new Pair<Boolean, List<Credential>>(StringUtils.isNotEmpty(parsedResult.token()),parsedResult.credentials());
		} catch (NetworkException e) {
			LogU.e(LOG_TAG, e, "Exception ocurred while getToken()");
			return new Pair<Boolean, List<Credential>>(Boolean.FALSE,new ArrayList<Credential>());
		}
	}

	public static String credentials() {
		return credentials;
	}

	@SuppressWarnings("unchecked")
	public static List<Category> getCategories() {
		String publisherId = String.valueOf(ShelfSpec.get().publisherId());
		Pair<String, String> userPublisher = new Pair<String, String>("publicationId", publisherId);

		String post = get("https://catalog-api.example/richReader/getCategories?publicationId=" + publisherId);
		return CategoryParser.categories(new ByteArrayInputStream(post.getBytes()));

	}

	@SuppressWarnings("unchecked")
	private String get(String service, Pair<String, String>... posts) {
		try {
			UriBuilder uriBuilder = new UriBuilder(DLS_HOST + service);
			for (Pair<String, String> pair : posts) {
				uriBuilder.addParameter(pair.first, pair.second);
			}
			InputStream inputStream = new ContentGrabber().grab(uriBuilder.build());
			return asString(inputStream);
		} catch (InterruptedException e) {
			throw new ApplicationException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static String get(String url) {
		try {
			InputStream inputStream = new ContentGrabber().grab(url);
			return asString(inputStream);
		} catch (InterruptedException e) {
			throw new ApplicationException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	/**
	 * Joins the lines with "\n" after each one and closes the stream even when reading fails.
	 */
	private static String asString(InputStream is) throws Exception {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		final StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}

}
