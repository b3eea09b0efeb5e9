package br.com.galvidor.commons.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

/**
 * A WebView extension that resets the 'onTouch' method to return false.
 */
public class BypassWebView extends WebView {

	public BypassWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);

		WebSettings settings = getSettings();
		// Enable javascript
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(false);

		settings.setPluginsEnabled(true);

		settings.setDomStorageEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false skips WebView's own touch processing and reports every event as
		// unhandled.
		return false;
	}

	public void load(File file) {
		loadUrl("file://" + file.getAbsolutePath());
	}

}
