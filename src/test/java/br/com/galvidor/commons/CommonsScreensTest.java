/*
 * Builds two activities and one billing service under Robolectric and checks what each shows or
 * reports. These are the page a WebActivity loads from its intent, the text of a LoadingActivity
 * started through openFor, and the billing check without the market service.
 */
package br.com.galvidor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.galvidor.AppTestRunner;
import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.commons.billing.BaseBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CommonsScreensTest {

	@Test
	public void webActivityShowsThePageOfItsIntent() {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra("URL_TO_LOAD", "https://cliente.example/");
		// setup drives the activity through create, start and resume, so onCreate has already
		// loaded the page the shadow WebView records.
		final WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		final WebView web = (WebView) activity.findViewById(R.id.web_view);
		assertEquals("https://cliente.example/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void loadingActivityShowsItsMessage() {
		final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		LoadingActivity.openFor(caller, "Baixando edição...", true);
		// The shadow gives back the intent openFor started, so the screen is built with exactly
		// the extras openFor put in it.
		final Intent started = shadowOf(caller).getNextStartedActivity();
		final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, started).setup().get();
		assertEquals("Baixando edição...", firstText(loading.findViewById(android.R.id.content)));
	}

	/**
	 * Depth-first search for the first TextView under view, children in order. It returns null
	 * when a branch holds none, so the caller moves on to the next child.
	 */
	private static String firstText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final String text = firstText(((ViewGroup) view).getChildAt(i));
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	@Test
	public void billingIsNotSupportedWithoutTheMarketService() {
		final BaseBillingService billing = new BaseBillingService() {

			@Override
			protected String publicKey() {
				return "";
			}
		};
		billing.setContext(RuntimeEnvironment.getApplication());
		assertFalse(billing.checkBillingSupported());
	}
}
