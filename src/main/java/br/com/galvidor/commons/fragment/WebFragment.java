/*
 * Fragment that loads the URL from its arguments in a WebView with JavaScript and DOM storage
 * enabled, showing a progress bar while pages load and keeping its own back history. Each link the
 * WebView follows pushes the previous URL onto a stack, and handleKeyback pops and reloads it.
 * handleKeyback returns false when the stack is empty, so the host can treat back itself.
 */
package br.com.galvidor.commons.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import br.com.galvidor.commons.R;

import java.util.Stack;

/**
 * WebBrowser in a Fragment
 * 
 * 
 */

public class WebFragment extends Fragment implements BackTrackComponent {

	public static final String		URL			= "URL_TO_LOAD";

	private ProgressBar				bar;

	private String					lastUrl;

	private final Stack<String>		urls		= new Stack<String>();

	private WebView					web;

	/**
	 * The no-argument form lets the fragment be recreated with the arguments it was saved with.
	 */
	public WebFragment() {

	}

	@SuppressLint("ValidFragment")
	public WebFragment(final String url) {
		this();
		final Bundle bundle = new Bundle();
		// onCreateView reads the URL back from these arguments, so it survives recreation.
		bundle.putString(URL, url);
		setArguments(bundle);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final ViewGroup fragment = (ViewGroup) inflater.inflate(R.layout.web_fragment, null);
		bar = (ProgressBar) fragment.findViewById(R.id.prog_bar);
		web = (WebView) fragment.findViewById(R.id.web_view);
		final WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(false);
		settings.setPluginsEnabled(true);
		settings.setDomStorageEnabled(true);

		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view, final int newProgress) {

				super.onProgressChanged(view, newProgress);

				// Progress below 100 shows the bar and 100 hides it. For example, 40 shows the bar
				// at 40, then 100 fills it and hides it.
				if (newProgress < 100 && bar.getVisibility() != View.VISIBLE) {
					bar.setVisibility(View.VISIBLE);
				}

				bar.setProgress(newProgress);

				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});

		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// The current URL is pushed before the switch so back can return to it. Returning
				// false lets the WebView load the link itself.
				urls.push(lastUrl);
				lastUrl = url;
				return false;
			}
		});

		// The arguments must carry the URL key. The first page is never pushed, so back from it
		// falls to the host.
		lastUrl = getArguments().getString(URL);

		web.loadUrl(lastUrl);

		return fragment;
	}

	@Override
	public boolean handleKeyback() {
		boolean handled;
		if (urls.size() == 0) {
			handled = false;
		} else {
			// The popped URL is loaded through loadUrl rather than a followed link, so it is not
			// pushed again. After A, B, C, back loads B, then A, then returns false.
			lastUrl = urls.pop();
			web.loadUrl(lastUrl);
			handled = true;
		}
		return handled;
	}

	/**
	 * 
	 * @return the WebView
	 */
	public WebView webView() {
		// Null until onCreateView has run.
		return web;
	}

}
