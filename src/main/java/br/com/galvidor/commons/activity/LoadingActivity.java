package br.com.galvidor.commons.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.galvidor.commons.R;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.view.util.LayoutParamsFactory;

public class LoadingActivity extends Activity {

	private static final String LOG_TAG = "LoadingActivity";

	private static final String CONSUME_BACK_EXTRA = "consume_back_extra";
	/**
	 * This one request code is shared by every openFor variant and closeFrom, so the caller must
	 * not reuse 40 for its own results.
	 */
	public static final int REQUEST_LOADING_SCREEN = 40;
	public static final String BG_COLOR = "BG_COLOR";
	
	private static final String FULL_SCREEN = "full_screen";
	private static final String SCREEN_MESSAGE = "screen_message";
	
	
	/**
	 * This is static, so it applies to every LoadingActivity created afterwards in the process,
	 * not to a single launch.
	 */
	private static boolean useFullScreenLoadingActivity = true;
	
	/** Whether the back button is disabled **/
	private boolean consumeBack;

	public static boolean isUseFullScreenLoadingActivity() {
		return useFullScreenLoadingActivity;
	}

	public static void setUseFullScreenLoadingActivity(
			boolean useFullScreenLoadingActivity) {
		LoadingActivity.useFullScreenLoadingActivity = useFullScreenLoadingActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		// Defaults to false, so back closes the loader unless the message variant of openFor
		// disabled it.
		consumeBack = getIntent().getBooleanExtra(CONSUME_BACK_EXTRA, false);
		
		// The window feature must be requested before setContentView at the end of onCreate, or
		// Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if( getIntent().getBooleanExtra(FULL_SCREEN, LoadingActivity.isUseFullScreenLoadingActivity())){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		/** main layout root **/
		FrameLayout mainLayout = new FrameLayout(this);
		mainLayout.setBackgroundResource(R.drawable.background_translucent);
		
		/** place for progress and text **/
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setGravity(Gravity.CENTER);
		
		FrameLayout.LayoutParams params = LayoutParamsFactory.newMatchFrame();
		params.gravity = Gravity.CENTER;
		mainLayout.addView(layout, params);
		
		ProgressBar bar = new ProgressBar(this);
		bar.setIndeterminate(true);
		layout.addView(bar, LayoutParamsFactory.newWrapLinear());
		
		TextView text = new TextView(this);
		// A null or absent message falls back to the default text.
		if (getIntent().getStringExtra(SCREEN_MESSAGE) != null) {
			text.setText(getIntent().getStringExtra(SCREEN_MESSAGE));
		} else {
			text.setText("Carregando...");
		}
		layout.addView(text, LayoutParamsFactory.newWrapLinear());
		
		setContentView(mainLayout);
	}

	@Override
	public void onBackPressed(){
		// don't go back when back is consumed
		if (!consumeBack){
			super.onBackPressed();
		}
	}
	
	public static void openFor(Activity activity){
		openFor(activity, isUseFullScreenLoadingActivity());
	}
	
	public static void openFor( Activity activity, boolean fullscreen){
		// A null activity is only logged. No exception reaches the caller.
		if( activity == null ){
			LogU.w(LOG_TAG, "Calling #openFor with a null Activity, doing nothing");
			return;
		}
		
		Intent intent = new Intent(activity, LoadingActivity.class);
		intent.putExtra(FULL_SCREEN, fullscreen);
		/** nothing come from it. Loading only has cancel **/
		activity.startActivityForResult(intent, REQUEST_LOADING_SCREEN);
	}
	
	/**
	 * Open a new Loading Screen with a message specified by the user for extended operations
	 * @param activity
	 * @param message
	 * @param consumeBack if back button will be disabled
	 */
	public static void openFor( Activity activity, String message, boolean consumeBack){
		if( activity == null ){
			LogU.w(LOG_TAG, "Calling #openFor with a null Activity, doing nothing");
			return;
		}
				
		Intent intent = new Intent(activity, LoadingActivity.class);
		intent.putExtra(SCREEN_MESSAGE, message);
		intent.putExtra(CONSUME_BACK_EXTRA, consumeBack);
		
		/** nothing come from it. Loading only has cancel **/
		activity.startActivityForResult(intent, REQUEST_LOADING_SCREEN);
	}
	
	/**
	 * Opens the loader from the given activity and then starts the target one.
	 * @param activity
	 * @param targetIntent
	 */
	public static void openForTransiction(Activity activity, Intent targetIntent){
		// The loader is requested first and the target right after, so the caller still has to
		// close the loader with closeFrom.
		Intent intent = new Intent(activity, LoadingActivity.class);
		activity.startActivityForResult(intent, REQUEST_LOADING_SCREEN);
		
		activity.startActivity(targetIntent);
	}
		
	/**
	 * Closes the loading screen opened from the given activity.
	 * @param activity
	 */
	public static void closeFrom(Activity activity){
		if( activity == null ){
			LogU.w(LOG_TAG, "Calling #closeFrom with a null Activity, doing nothing");
			return;
		}
		// finishActivity ends every activity this one started with REQUEST_LOADING_SCREEN, so it
		// closes a loader from any openFor variant.
		activity.finishActivity(REQUEST_LOADING_SCREEN);
	}
}
