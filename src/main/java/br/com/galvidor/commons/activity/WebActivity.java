package br.com.galvidor.commons.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import br.com.galvidor.commons.fragment.WebFragment;

/**
 * Shows the page of the extra {@link #URL_TO_LOAD}, with the user agent of the optional extra
 * {@link #USER_AGENT}; back goes back through the pages followed before it closes.
 */
public class WebActivity extends FragmentActivity {

	public static final String URL_TO_LOAD = WebFragment.URL;
	public static final String USER_AGENT = "USER_AGENT";

	private WebFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			fragment = (WebFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		if (fragment == null) {
			fragment = new WebFragment(getIntent().getStringExtra(URL_TO_LOAD));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		final String userAgent = getIntent().getStringExtra(USER_AGENT);
		if (userAgent != null && fragment.webView() != null
				&& !userAgent.equals(fragment.webView().getSettings().getUserAgentString())) {
			fragment.webView().getSettings().setUserAgentString(userAgent);
			fragment.webView().reload();
		}
	}

	@Override
	public void onBackPressed() {
		if (!fragment.handleKeyback()) {
			super.onBackPressed();
		}
	}
}
