/*
 * Sends the device's push registration id to the application's server as a UTF-8 form post and
 * records the outcome with GCMRegistrar. ServerRegistration supplies the URL, the publication id
 * and the app version, and the target host is derived from that same URL. The flag is set to true
 * only on a 200 answer.
 */
package br.com.galvidor.commons.gcm;

import android.content.Context;

import br.com.galvidor.commons.gcm.GCMRegisterHelper.ServerRegistration;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.HttpClient;
import br.com.galvidor.commons.net.HttpClientHelper;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Tells the application's server the device's push registration id.
 */
final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	private ServerUtilities() {
	}

	/**
	 * Posts regId, publicationId and appVersion to the registration's server URL; true, and the device is
	 * marked as registered on the server, when the server answers 200.
	 */
	static boolean register(Context context, String regId, ServerRegistration registration) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regId", regId));
		// String.valueOf turns the publication id and app version into the form's text fields.
		params.add(new BasicNameValuePair("publicationId", String.valueOf(registration.publicationId())));
		params.add(new BasicNameValuePair("appVersion", String.valueOf(registration.appVersion())));
		try {
			final HttpPost post = new HttpPost(registration.serverUrl());
			// An UnsupportedEncodingException here is an IOException, so it ends in the catch
			// below.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			final HttpResponse response = HttpClient.executePost(HttpClientHelper.buildHostFromUrl(registration.serverUrl()), post);
			// The entity is read to its end whatever the status, so the connection is released
			// before the status is checked.
			EntityUtils.consume(response.getEntity());
			final boolean registered = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			// Any answer other than 200 writes false, clearing a flag that an earlier registration
			// may have set.
			GCMRegistrar.setRegisteredOnServer(context, registered);
			return registered;
		} catch (IOException e) {
			// On an IOException the server flag is left as it was and false is returned.
			LogU.w(TAG, e, "Could not register the device on", registration.serverUrl());
			return false;
		}
	}
}
