package br.com.galvidor.atarde;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.shelves.application.Arts;
import br.com.galvidor.shelves.application.ShelfApplication;
import br.com.galvidor.shelves.application.ShelfSpec;

/**
 * Registers what the libraries read from the Registry and sets up the shared screen, cache and art
 * before the shelf application starts.
 */
public class NewsstandApplication extends ShelfApplication {

	@Override
	public void onCreate() {
		Registry.put(Registry.CommonsKey.APPLICATION_CONTEXT, this);
		Registry.put(ShelfSpec.KEY, new AppShelfSpec());
		Registry.put(ReaderSpec.KEY, new AppReaderSpec());
		ScreenInfo.init(this);
		BitmapInMemoryCache.set(BitmapInMemoryCache.newCache());
		Arts.init(this);
		super.onCreate();
	}

	@Override
	protected String analyticsUA() {
		return getString(R.string.ga_trackingId);
	}
}
