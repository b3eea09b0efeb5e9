package br.com.galvidor.atarde;

import android.app.Activity;

import br.com.galvidor.shelves.activity.RichContentActivity;

/**
 * The splash advertisement; when it closes, fails or has no content the newsstand opens.
 */
public class SplashAdActivity extends RichContentActivity {

	@Override
	public int publisherId() {
		return (int) new AppShelfSpec().publisherId();
	}

	@Override
	public Class<? extends Activity> target() {
		return NewsstandActivity.class;
	}
}
