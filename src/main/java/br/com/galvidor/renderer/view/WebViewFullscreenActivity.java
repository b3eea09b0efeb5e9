/*
 * Shows a web page full screen in a BypassWebView and keeps the orientation the screen had at
 * launch. The view's size and position come from a rectangle string stored in Registry for the
 * current orientation. In landscape the page index chooses between a single offset page and a
 * double-width spread, and the choice is recorded in the static isFirstPage. An optional inflated
 * top bar with a close image sits above the web view in a vertical container. Closing returns
 * RESULT_FINISHED with no data, and only the back key saves the image first.
 */
package br.com.galvidor.renderer.view;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.renderer.R;

public class WebViewFullscreenActivity extends FragmentActivity {

	public static final String URL_PATH = "url_path";
	public static final String SHOW_BT_CLOSE = "show_bt_close";

	public static final String PAGE_ID = "page_set_id";
	public static final String PAGE_INDEX = "page_set_index";

	private String pageSetId;
	private String currentIndex;
	public static boolean isFirstPage = false;

	private BypassWebView byWebView;
	private boolean showBtClose = true;

	private LinearLayout topBar = null;
	private LinearLayout container = null;

	public static final String TAG = "WebViewFullScreenActivity";
	public static final int REQUEST = 20836;
	public static final int RESULT_FINISHED = 5;
	public static final int RESULT_COMPLETED = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// The sensor variants still allow flipping within the chosen orientation, but not
		// switching between portrait and landscape.
		if (ScreenInfo.isPortrait()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		String url = extras.getString(URL_PATH);
		pageSetId = extras.getString(PAGE_ID);
		currentIndex = extras.getString(PAGE_INDEX);

		// createWebView reads pageSetId and currentIndex, so both must be set before this call.
		byWebView = createWebView();
		byWebView.load(url);
		// A missing key keeps the default of true, which shows the top bar; an explicit false
		// leaves only the web view in the container.
		showBtClose = extras.containsKey(SHOW_BT_CLOSE) ? extras.getBoolean(SHOW_BT_CLOSE)
				: showBtClose;

		if (!showBtClose) {
			container = createContainer();
			container.addView(byWebView, 0);

		} else {
			topBar = createTopBar();
			container = createContainer();
			container.addView(topBar, 0);
			container.addView(byWebView, 1);
		}
		setContentView(container);
		// The container and its children are drawn without hardware acceleration.
		container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	private LinearLayout createContainer() {
		LinearLayout webContainer = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		webContainer.setLayoutParams(containerParams);
		webContainer.setOrientation(LinearLayout.VERTICAL);
		webContainer.setBackgroundColor(Color.TRANSPARENT);

		return webContainer;
	}

	@SuppressWarnings("deprecation")
	private BypassWebView createWebView() {
		String sizesString;
		if (ScreenInfo.isPortrait()) {
			sizesString = (String) Registry.get("paint_size_portrait");
		} else {
			sizesString = (String) Registry.get("paint_size_landscape");
		}

		// Example in landscape with a rectangle 512 wide and 768 high: index "0" places a 512x768
		// view at x = 512, and any other index gives a 1024x768 view at x = 0. With no index in
		// landscape, no layout params are set at all.
		RectF sizes = BoundsUtils.xywh(sizesString);
		int width = (int) sizes.width();
		int height = (int) sizes.height();

		float posX = sizes.left;
		float posY = sizes.top;

		Log.d("paintsize", " X " + posX + " Y " + posY + " W " + width + " H " + height
				+ " <<<RECT ");

		BypassWebView webView = new BypassWebView(this, pageSetId);
		webView.setWebViewClient(new WebViewClient());
		if (ScreenInfo.isLandscape()) {
			webView.setX(0);
			webView.setY(0);
		} else {
			webView.setX(posX);
			webView.setY(posY);
		}

		if (ScreenInfo.isLandscape()) {
			if (currentIndex != null) {
				if (currentIndex.equals("0")) {
					isFirstPage = true;
					webView.setX(width);
					webView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

				} else {
					isFirstPage = false;
					webView.setLayoutParams(new LinearLayout.LayoutParams(width * 2, height));
				}
			}
		} else {
			webView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}
		return webView;
	}

	public void closePaint() {

	}

	private LinearLayout createTopBar() {
		LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
		// The layout's root must be a LinearLayout for the cast on return to succeed, and the
		// layout must contain bt_close_webview.
		View view = layoutInflater.inflate(R.layout.topbar_webview_fullscreen, null);
		ImageView closeImage = (ImageView) view.findViewById(R.id.bt_close_webview);
		// Any touch on the image, including the first press, closes the activity without calling
		// saveImage.
		closeImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				finish();
				return true;
			}
		});

		return (LinearLayout) view;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void finish() {
		setResult(RESULT_FINISHED);
		super.finish();
	}

	public void onBackPressed() {
		// The image is saved before finishing, which the top bar's close path does not do.
		byWebView.saveImage();
		finish();
	}
}
