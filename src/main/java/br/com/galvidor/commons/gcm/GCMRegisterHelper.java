package br.com.galvidor.commons.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import br.com.galvidor.commons.concurrent.AsyncTask;

import com.google.android.gcm.GCMRegistrar;

public class GCMRegisterHelper {

	/**
	 * Throws NullPointerException named after the missing value before any GCM call is made.
	 * Device and manifest are checked before the receiver is registered. The caller owns the
	 * receiver and must unregister it.
	 */
	public static void register(final Context context, final ServerRegistration registration, BroadcastReceiver mHandleMessageReceiver) {
		checkNotNull(registration, "ServerRegistration");
		checkNotNull(registration.serverUrl(), "SERVER_URL");
		checkNotNull(registration.senderId(), "SENDER_ID");
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);
		// Make sure the manifest was properly set - comment out this line
		// while developing the app, then uncomment it when it's ready.
		GCMRegistrar.checkManifest(context);
		// Each call registers the receiver again, so a caller that calls this more than once must
		// expect that.
		context.registerReceiver(mHandleMessageReceiver, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(context);
		// Check if regid already presents
		if (regId.equals("")) {
			// Registration is not present, register now with GCM
			GCMRegistrar.register(context, registration.senderId());
		} else {
			// Device is already registered on GCM
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				// Skips registration.
			} else {
				// Try to register again, but not in the UI thread.
				AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context, regId, registration);
						// Registering with the server failed,
						// so we need to unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}
				};
				// execute AsyncTask
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	/**
	 * The name becomes the exception message, so the caller can see which setting was missing.
	 */
	private static void checkNotNull(final Object reference, final String name) {
		if (reference == null) {
			throw new NullPointerException(name);
		}
	}

	/**
	 * publicationId and appVersion are not checked in register, so they can be left at 0 or null.
	 */
	public static class ServerRegistration {

		private String serverUrl;

		private String senderId;

		private long publicationId;

		private String appVersion;

		protected String serverUrl() {
			return serverUrl;
		}

		public void setServerUrl(String serverUrl) {
			this.serverUrl = serverUrl;
		}

		protected long publicationId() {
			return publicationId;
		}

		public void setPublicationId(long publicationId) {
			this.publicationId = publicationId;
		}

		protected String appVersion() {
			return appVersion;
		}

		public void setAppVersion(String appVersion) {
			this.appVersion = appVersion;
		}

		protected String senderId() {
			return senderId;
		}

		public void setSenderId(String senderId) {
			this.senderId = senderId;
		}

	}
}
