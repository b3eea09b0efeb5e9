package br.com.galvidor.atarde;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.gcm.GCMRegisterHelper;
import br.com.galvidor.commons.gcm.GCMRegisterHelper.ServerRegistration;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.renderer.integrator.RendererSpec;
import br.com.galvidor.shelves.application.Arts;
import br.com.galvidor.shelves.application.ShelfApplication;
import br.com.galvidor.shelves.application.ShelfSpec;

/**
 * Registers what the libraries read from the Registry and sets up the shared screen, cache and art
 * before the shelf application starts.
 */
public class NewsstandApplication extends ShelfApplication {

	/** The app's sender id at the push service. */
	private static final String GCM_SENDER_ID = "100000000001";
	/** The content server's endpoint that keeps the devices' push registrations. */
	private static final String PUSH_REGISTRATION_URL = "https://content.example/app/registerDevice";

	@Override
	public void onCreate() {
		Registry.put(Registry.CommonsKey.APPLICATION_CONTEXT, this);
		Registry.put(ShelfSpec.KEY, new AppShelfSpec());
		Registry.put(ReaderSpec.KEY, new AppReaderSpec());
		// The pages show what the reader's paint button draws on them, under the app's own folder.
		RendererSpec.set(new RendererSpec() {

			@Override
			public String name() {
				return ReaderSpec.get().name();
			}

			@Override
			public boolean hasWPaint() {
				return true;
			}
		});
		ScreenInfo.init(this);
		BitmapInMemoryCache.set(BitmapInMemoryCache.newCache());
		Arts.init(this);
		super.onCreate();
		registerPush();
	}

	/**
	 * At each start: the first registers the device with GCM, the next ones post its id to the content
	 * server until the server has kept it. Pushed messages are logged.
	 */
	void registerPush() {
		final ServerRegistration registration = new ServerRegistration();
		registration.setServerUrl(PUSH_REGISTRATION_URL);
		registration.setSenderId(GCM_SENDER_ID);
		registration.setPublicationId(ShelfSpec.get().publisherId());
		registration.setAppVersion(ShelfSpec.get().applicationVersion());
		GCMRegisterHelper.register(this, registration, new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				LogU.i("Push", intent.getStringExtra("message"));
			}
		});
	}

	@Override
	protected String analyticsUA() {
		return getString(R.string.ga_trackingId);
	}
}
