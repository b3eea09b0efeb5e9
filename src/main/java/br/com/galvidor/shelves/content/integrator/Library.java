/*
 * Signs a user in to the shelf library service and keeps the resulting token in static state.
 * authenticate calls postAuthentication, which posts the login form over HTTPS and takes
 * authentication_token from the JSON reply, then copies the token into the static field and into
 * the shared ShelfSpec. get builds a query URL on DLS_HOST, sends the current token as a TOKEN
 * pair through ContentGrabber and reads the body with asString. Most fields are static, so each
 * new instance and each sign-in overwrites what earlier ones stored.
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
import br.com.galvidor.shelves.application.ShelfSpec;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class Library {
	private static final String LOG_TAG = "Library";
	
	private final ShelfSpec info;
	private static String appName;
	private static String appVersion;
	private static String lmsServiceName;
	private static String uuid;
	private static String credentials;
	public static String token;
	private static String authToken;
	public static String resultToken;
	private static String data;
	private static String lastPostResponse;
	public static List<Pair<String, String>> result;
	public static HttpContext context;

	private static final String DLS_HOMOLOG = "";
	private static final String DLS_PRODUC = "https://" + ShelfSpec.get().name() + ".shelf-library.example";
	private static final String DLS_HOST = DLS_PRODUC;


	/**
	 * Writes the spec's application name, version and uuid into static fields, so the most
	 * recently constructed instance decides them for every caller.
	 */
	public Library(ShelfSpec info) {
		this.info = info;
		appName = this.info.applicationName();
		appVersion = this.info.applicationVersion();
		uuid = this.info.uuid();
	}
	
	public String postAuthentication(String user, String pass) {
		// Cookies from any earlier session are cleared before signing in.
		HttpClient.CleanCookies();
		String postTarget = "/users/sign_in.json";
		// Same name-based host as DLS_HOST, on port 443 over https; the post path below is
		// relative to it.
		HttpHost target = new HttpHost(ShelfSpec.get().name() + ".shelf-library.example", 443, "https");
		
		HttpPost httppost = new HttpPost(postTarget);
		// Reset first so any failure below, caught by the outer handler, makes the method return
		// null rather than an earlier token.
		authToken = null;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("user[login]", user));
            nameValuePairs.add(new BasicNameValuePair("user[password]", pass));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
 
            HttpResponse response = HttpClient.executePost(target, httppost);
			BufferedReader br = new BufferedReader(
					new InputStreamReader((response.getEntity().getContent())));

			StringBuilder buf = new StringBuilder();
			String bufferedStrChunk;

			// Lines are joined without separators, which is enough for the JSON parsing that
			// follows.
			while((bufferedStrChunk = br.readLine()) != null){
				buf.append(bufferedStrChunk);
			}
			JSONObject filedata = null;
			try {
				filedata = new JSONObject(buf.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If the body was not valid JSON, filedata is still null here and the outer catch ends
			// with a null result.
			authToken = filedata.get("authentication_token").toString();

 		} catch (Exception e) {
            e.printStackTrace();
        }
        return authToken;
	}

	/**
	 * Sends the credentials as query parameters through get rather than as a POST form, and keeps
	 * the raw reply text in both lastPostResponse and resultToken.
	 */
	private static String getToken(String user, String pass) {
		Pair<String, String> userLogin = new Pair<String, String>("user[login]", user);
		Pair<String, String> userPassword = new Pair<String, String>("user[password]", pass);
		String response = null;
		response = get("/users/sign_in.json", userLogin, userPassword);
		lastPostResponse = response;
		resultToken = response;

		return response;
	}

	public boolean authenticate(String user, String password) {
		boolean success = true;
		try {
			token = postAuthentication(user, password);
			ShelfSpec info = br.com.galvidor.shelves.application.ShelfSpec.get();
			info.token = token;
			// A null or empty token counts as a failed sign-in; it has already been written to
			// ShelfSpec, so a failure also clears the token there.
			if (StringUtils.isEmpty(token)) {
				success = false;
			}
		} catch (NetworkException e) {
			LogU.e(LOG_TAG, e, "Exception ocurred while getToken()");
			success = false;
		}
		
		return success;
	}
	
	public static String token() {
		return token;
	}

	@SuppressWarnings("unused")
	private static String get(String command, Pair<String, String>... posts) {
		try {
			UriBuilder uri = new UriBuilder(DLS_HOST + command);

			for (Pair<String, String> post : posts) {
				uri.addParameter(post.first, post.second);
			}

			// The TOKEN pair carries whatever authenticate last stored; each pair in posts becomes
			// a query parameter, so get("/x", ("a","1")) requests DLS_HOST/x with a=1.
			return asString(new ContentGrabber().grab(uri.build(), new Pair<String, String>("TOKEN", token())));
		} catch (InterruptedException e) {
			// Interruption is wrapped as ApplicationException; every other failure, I/O included,
			// becomes NetworkException.
			throw new ApplicationException(e);
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	private static String asString(InputStream input) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(input));
		StringBuilder sb = new StringBuilder();
		String line;

		try {
			while ((line = r.readLine()) != null) {
				// Each line gets a trailing newline, so lines a and b come back as a, newline, b,
				// newline.
				sb.append(line).append("\n");
			}
		} finally {
			// The stream is closed even when reading throws.
			input.close();
		}

		return sb.toString();
	}
}
