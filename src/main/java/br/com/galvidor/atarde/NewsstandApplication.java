package br.com.galvidor.atarde;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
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

	@Override
	public void onCreate() {
		Registry.put(Registry.CommonsKey.APPLICATION_CONTEXT, this);
		Registry.put(ShelfSpec.KEY, new AppShelfSpec());
		Registry.put(ReaderSpec.KEY, new AppReaderSpec());
		// The pages show what the reader's paint button draws on them, under the app's own folder.
		RendererSpec.set(new RendererSpec() {

			@Override
			public String name() {
				return new AppReaderSpec().name();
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
	}

	@Override
	protected String analyticsUA() {
		return getString(R.string.ga_trackingId);
	}
}
