/*
 * Signs in through a publisher-specific service and copies the token, credentials, cookie, links
 * and credential list from the reply into ShelfSpec and static fields that other classes read.
 * authenticate sends the same sign-in request twice: first through getToken, which keeps the raw
 * reply in lastPostResponse, then through getCredentials. The cookie, links and credential list
 * are parsed from that first reply. products and loggedProducts then use the stored token, and get
 * sends it as a TOKEN header. Loading the class installs a fresh cookie store on the shared
 * HttpClient context.
 */
package br.com.galvidor.shelves.content.integrator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.net.HttpClient;
import br.com.galvidor.commons.net.UriBuilder;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.shelves.application.ShelfApplication;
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

public class DefaultCactusWithCredentials {

	private static final String LOG_TAG = "CactusPreview";

	private static final String DLS_PRODUC = "https://content-api.example/generic";
	private static final String DLS_HOMOLOG = "https://staging.content-api.example/generic";

	private static final String DLS_HOST = DLS_PRODUC;

	private final ShelfSpec info;

	private static String appName;
	private static String appVersion;
	private static String uuid;
	/**
	 * Raw text of the reply read by getToken; authenticate parses it again, so getToken must run
	 * first.
	 */
	private static String lastPostResponse;

	public static HttpContext context;

	public static List<Pair<String, String>> result;

	/**
	 * Public and static; authenticate sets it, and get and products send it.
	 */
	public static String token;
	private static String credentials;
	/** Every credential of the last sign-in's answer. */
	public static List<Credential> signinCredentials = new ArrayList<Credential>();

	static {
		enableCookie();
	}

	/**
	 * Each call replaces context with an empty cookie store, dropping cookies from earlier
	 * sign-ins.
	 */
	public static void enableCookie() {
		context = new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		HttpClient.setContext(context);
	}

	public DefaultCactusWithCredentials(ShelfSpec info) {
		this.info = info;
		appName = this.info.applicationName();
		appVersion = this.info.applicationVersion();
		uuid = this.info.uuid();
	}

	@SuppressWarnings("unchecked")
	private static String getToken(String login, String pass) {
		String period = ShelfSpec.get().period;
		Log.v("DEBUG", "period - " + period);
		Pair<String, String> userLogin = new Pair<String, String>("emailAddress", login);
		Pair<String, String> userPassword = new Pair<String, String>("password", pass);
		Pair<String, String> userAppName = new Pair<String, String>("appId", appName);
		Pair<String, String> userAppVersion = new Pair<String, String>("appVersion", appVersion);
		Pair<String, String> userUuid = new Pair<String, String>("uuid", uuid);
		String post = get(ReaderSpec.get().publisherId() + "/SignInWithCredentials", userLogin, userPassword, userAppName, userAppVersion,
				userUuid);
		lastPostResponse = post;
		return CactusParser.token(new ByteArrayInputStream(post.getBytes()));
	}

	@SuppressWarnings("unchecked")
	private static String getCredentials(String login, String pass) {
		Pair<String, String> userLogin = new Pair<String, String>("emailAddress", login);
		Pair<String, String> userPassword = new Pair<String, String>("password", pass);
		Pair<String, String> userAppName = new Pair<String, String>("appId", appName);
		Pair<String, String> userAppVersion = new Pair<String, String>("appVersion", appVersion);
		Pair<String, String> userUuid = new Pair<String, String>("uuid", uuid);
		String post = get(ReaderSpec.get().publisherId() + "/SignInWithCredentials", userLogin, userPassword, userAppName, userAppVersion,
				userUuid);
		return CactusParser.credentials(new ByteArrayInputStream(post.getBytes()));
	}

	/**
	 * Order matters: token is set before getCredentials runs, so the second request already
	 * carries the new token in its TOKEN header. Shared state is written before the return even
	 * for an empty token, and true means only a non-empty token. A NetworkException in either
	 * request is logged and gives false; if the second request fails, the token from the first
	 * stays stored.
	 */
	public boolean authenticate(String login, String pass) {
		try {
			token = getToken(login, pass);
			credentials = getCredentials(login, pass);
			ShelfSpec spec = ShelfSpec.get();
			spec.token = token;
			spec.credentials = credentials;
			// The sign-in's answer also gives the user's session (the reader's cookie) and the
			// editions linked to others.
			spec.cookie = CactusParser.cookie(new ByteArrayInputStream(lastPostResponse.getBytes()));
			final SigninResult signin = CactusParser.parse(lastPostResponse);
			// Writes into CactusWithCredentials' public field, so code that reads that class sees
			// this sign-in's links.
			CactusWithCredentials.result = signin.links();
			signinCredentials = signin.credentials();
			return StringUtils.isNotEmpty(token);
		} catch (NetworkException e) {
			LogU.e(LOG_TAG, e, "Exception ocurred while getToken()");
			return false;
		}
	}

	/**
	 * Reads the same preferences file, "EglLoginActivity", as Cactus, so both see one saved login.
	 * With no login it returns an empty Entitlement without a request, and a failed sign-in also
	 * gives an empty Entitlement.
	 */
	public static CactusParser.Entitlement loggedProducts() {
		String userLoginKey = "login_key";
		String userPassKey = "pass_key";
		final String LOGIN_CONFIG = "EglLoginActivity";
		final SharedPreferences settings = ShelfApplication.appContext().getSharedPreferences(LOGIN_CONFIG, Context.MODE_PRIVATE);

		String login = settings.getString(userLoginKey, "");
		if (StringUtils.isEmpty(login)) {
			return new CactusParser.Entitlement();
		} else {
			String pass = settings.getString(userPassKey, "");
			ShelfSpec shelfSpec = (ShelfSpec) Registry.get("ShelfSpec");
			DefaultCactusWithCredentials integrator = new DefaultCactusWithCredentials(shelfSpec);
			if (integrator.authenticate(login, pass)) {
				return integrator.products();
			}
			return new CactusParser.Entitlement();
		}
	}

	public static String token() {
		return token;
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
	private static String get(String service, Pair<String, String>... posts) {
		try {
			UriBuilder uriBuilder = new UriBuilder(service.startsWith("https://") ? service : DLS_HOST + service);
			for (Pair<String, String> pair : posts) {
				uriBuilder.addParameter(pair.first, pair.second);
			}
			InputStream inputStream = new ContentGrabber().grab(uriBuilder.build(), new Pair<String, String>("TOKEN", token()));
			return asString(inputStream);
		} catch (InterruptedException e) {
			throw new ApplicationException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public CactusParser.Entitlement products() {

		Pair<String, String> userToken = new Pair<String, String>("authToken", token);
		Pair<String, String> userAppName = new Pair<String, String>("appId", appName);
		Pair<String, String> userAppVersion = new Pair<String, String>("appVersion", appVersion);

		try {
			String post = get("/entitlements", userToken, userAppName, userAppVersion);
			return CactusParser.products(new ByteArrayInputStream(post.getBytes()));
		} catch (Exception e) {
			LogU.e(LOG_TAG, e, "Error getting products");
			return new CactusParser.Entitlement(new ArrayList(), "");
		}
	}

	/**
	 * Joins lines with "\n", so an empty stream gives "", and closes the stream even when reading
	 * fails.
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
