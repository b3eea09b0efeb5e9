/*
 * The launcher splash, picking the portrait or landscape image, then handing over to
 * SplashAdActivity.
 */
package br.com.galvidor.atarde;

import android.app.Activity;

import br.com.galvidor.commons.activity.SplashActivity;

/**
 * The launcher: shows the splash, then the splash advertisement.
 */
public class SplashScreenActivity extends SplashActivity {

	@Override
	public Class<? extends Activity> getTarget() {
		return SplashAdActivity.class;
	}

	@Override
	public int getResourceIdPortrait() {
		return R.drawable.splash_portrait;
	}

	@Override
	public int getResourceIdLandscape() {
		return R.drawable.splash_landscape;
	}
}
