/*
 * Signs a user in to a remote content service and fetches the products the user is entitled to.
 * authenticate sends the login fields through get, parses a token out of the reply and keeps it in
 * a static field. products then sends that token back to the entitlements service, and get also
 * adds it as a TOKEN header on every request. The token, app name, version and uuid are static and
 * shared by all instances, so an instance must be built before any call that sends them.
 * loggedProducts chains these steps from credentials saved in shared preferences, and check sends
 * a form post on a background thread.
 */
package br.com.galvidor.shelves.content.integrator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.ContentGrabber;
import br.com.galvidor.commons.net.UriBuilder;
import br.com.galvidor.commons.security.CaesarCypher;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.shelves.application.ShelfApplication;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.xml.CactusParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Cactus {
	private static final String LOG_TAG = "Cactus";

	/**
	 * Both base addresses are stored encoded and decoded once, when the class loads; only
	 * DLS_PRODUC becomes the host.
	 */
	private static final String DLS_PRODUC = CaesarCypher.unmess("kwwsv=22fdfwxv1gljlwdosdjhv1frp1eu2hgjorer");
	private static final String DLS_HOMOLOG = CaesarCypher.unmess("kwwsv=22krprorjfdfwxv1gljlwdosdjhv1frp1eu2hgjorer");

	/**
	 * Every service path in get and post is appended to this host, e.g. "/entitlements" becomes
	 * DLS_HOST + "/entitlements".
	 */
	private static final String DLS_HOST = DLS_PRODUC;
	
	private final ShelfSpec info;

	/**
	 * Written by authenticate and read by get, products and check; it holds null until the first
	 * sign-in has run.
	 */
	private static String token;
	private static String appName;
	private static String appVersion;
	private static String uuid;
	private static HttpContext context;

	/**
	 * A single thread serves every PostTask, so posts run one after another, never at the same
	 * time.
	 */
	private static final Executor refreshExecutor = Executors.newSingleThreadExecutor();


	/**
	 * Overwrites the shared static app name, version and uuid with this spec's values, so the
	 * newest instance decides what every later request sends.
	 */
	public Cactus(ShelfSpec info) {
		this.info = info;
		appName = this.info.applicationName();
		appVersion = this.info.applicationVersion();
		uuid = this.info.uuid();
	}

	@SuppressWarnings("unchecked")
	private static String getToken(String login, String pass) {
		Pair<String, String> userLogin = new Pair<String, String>("emailAddress", login);
		Pair<String, String> userPassword = new Pair<String, String>("password", pass);
		Pair<String, String> userAppName = new Pair<String, String>("appId", appName);
		Pair<String, String> userAppVersion = new Pair<String, String>("appVersion", appVersion);
		Pair<String, String> userUuid = new Pair<String, String>("uuid", uuid);

		String post = get("/SignInWithCredentials", userLogin, userPassword, userAppName, userAppVersion, userUuid);
		return CactusParser.token(new ByteArrayInputStream(post.getBytes()));
	}

	/**
	 * Stores the parsed token in the shared field even when it is empty, and returns true only for
	 * a non-empty token. A NetworkException is logged and gives false; other exceptions, such as
	 * ApplicationException after an interrupt, pass through to the caller.
	 */
	public boolean authenticate(String login, String pass) {
		try {
			token = getToken(login, pass);
			return StringUtils.isNotEmpty(token);
		} catch (NetworkException e) {
			LogU.e(LOG_TAG, e, "Exception ocurred while getToken()");
			return false;
		}
	}

	/**
	 * Reads the saved login and password from the preferences file "EglLoginActivity"; with no
	 * saved login it returns an empty Entitlement at once, without any request. Otherwise it
	 * builds an integrator from the registered ShelfSpec, signs in and fetches products, giving an
	 * empty Entitlement when sign-in fails.
	 */
	public static CactusParser.Entitlement loggedProducts() {
		String userLoginKey = "login_key";
		String userPassKey = "pass_key";
		final String LOGIN_CONFIG = "EglLoginActivity";
		final SharedPreferences settings = ShelfApplication.appContext().getSharedPreferences(LOGIN_CONFIG,
				Context.MODE_PRIVATE);

		String login = settings.getString(userLoginKey, "");
		if (StringUtils.isEmpty(login)) {
			return new CactusParser.Entitlement();
		} else {
			String pass = settings.getString(userPassKey, "");
			ShelfSpec shelfSpec = (ShelfSpec) Registry.get("ShelfSpec");
			Cactus integrator = new Cactus(shelfSpec);
			if (integrator.authenticate(login, pass)) {
				return integrator.products();
			}
			return new CactusParser.Entitlement();
		}
	}

	public static String token() {
		return token;
	}

	@SuppressWarnings("unchecked")
	private static String get(String service, Pair<String, String>... posts) {
		try {
			UriBuilder uriBuilder = new UriBuilder(DLS_HOST + service);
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

	/**
	 * Encodes the pairs as a URL-encoded form body under the base host and hands the request to a
	 * PostTask on refreshExecutor.
	 */
	private static String post(String url, List<Pair<String, String>> posts) throws IOException {
		HttpPost request = new HttpPost(DLS_HOST + url);

		List<NameValuePair> result = new ArrayList<NameValuePair>(posts.size());
		for (Pair<String, String> pair : posts) {
			result.add(new BasicNameValuePair(pair.first, pair.second));
		}

		request.setEntity(new UrlEncodedFormEntity(result));

		// the task runs asynchronously, so this returns the last stored response
		new PostTask(request).executeOnExecutor(refreshExecutor);
		return PostTask.result;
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
	 * Sends token, product id and app id to the check service; an IOException while building the
	 * form is printed, not thrown.
	 */
	public static void check(String productId) {
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		result.add(new Pair<String, String>("authToken", token));
		result.add(new Pair<String, String>("productId", productId));
		result.add(new Pair<String, String>("appId", appName));

		try {
			post("/check", result);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one HTTP post off the calling thread and keeps the reply text in the static result,
	 * which every task shares, so each finished post replaces the previous reply. Protocol and IO
	 * failures are printed and leave result unchanged.
	 */
	private static class PostTask extends AsyncTask<Void, Void, Void> {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		HttpPost request;
		static String result;

		public PostTask(HttpPost request) {
			super();
			this.request = request;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				response = client.execute(request);
				result = EntityUtils.toString(response.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Reads the stream line by line and joins the lines with "\n", so "a\r\nb" becomes "a\nb\n"
	 * and an empty stream gives "". The stream is closed even when reading fails.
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
