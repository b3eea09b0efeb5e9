package br.com.galvidor.commons.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView.ScaleType;
import android.widget.ImageView;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.datetime.Chronometer;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.CastUtils;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.view.ViewUtils;

import java.util.Collections;
import java.util.List;

public abstract class SplashActivity extends Activity {

	private static final String LOG_TAG = "SplashActivity";
	/**
	 * The minimum time in milliseconds the splash stays up, counted from the start of the
	 * commands. The wait only covers what the commands did not use.
	 */
	private static final int MINIMUM_DISPLAY_TIME = 2000; // ms
	
	private boolean alreadyStarted;
	
	private ImageView imageView;

	private SplashTask splashTask;

	public abstract Class<? extends Activity> getTarget();
	
	public abstract int getResourceIdPortrait();
	public abstract int getResourceIdLandscape();
	
	/** Back cancels the splash task; any key press finishes the splash screen. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		
		// cancel(true) interrupts the background sleep and stops onPostExecute from running, so
		// back never launches the target. Other keys only finish the splash, and the task still
		// starts the target.
		if( keyCode == KeyEvent.KEYCODE_BACK && splashTask != null ){
			splashTask.cancel(true);
		}
		finish();
		return false;
	}
	
	/** Returns a non-configuration instance object that Android system can keep in
	 * a transitive cache. It is used to keep the running {@link SplashTask}
	 * between SplashActivity destroys and re-creates. 
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return this.splashTask;
	}

	@Override
	public void onConfigurationChanged(Configuration cfg) {

		// This runs only when the activity handles the change itself; otherwise it is recreated
		// through onCreate.
		int valor = ScreenInfo.isPortrait(cfg)?this.getResourceIdPortrait():this.getResourceIdLandscape();
		this.imageView.setImageDrawable(getResources().getDrawable(valor));
		this.imageView.invalidate();
		super.onConfigurationChanged(cfg);
	}
	
	@Override
    protected void onCreate(Bundle savedInstance) {
	    super.onCreate(savedInstance);

	    LogU.d("Activity", "Inicializando SplashActivity");
	    
		try {
			// An analytics failure is printed and ignored so the splash still shows.
			AnalyticsTracker.getInstance().applicationShowSplash();
		}catch (Exception na) {
	        na.printStackTrace();
        }
		
		// Force portrait on normal-size screens that start in landscape.
	    if (ScreenInfo.isLandscape() && ScreenInfo.isNormal()) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    
	    this.imageView = new ImageView(this);
	    this.imageView.setImageDrawable(splashDrawable());
	    this.imageView.setScaleType( this.scaleType() );

	    setContentView(this.imageView);

	    // On first creation nothing is retained, so this is false. After a recreation it is true
	    // and the task is not started twice.
	    this.splashTask = (SplashTask) getLastNonConfigurationInstance();
	    this.alreadyStarted = this.splashTask != null;
	    if (alreadyStarted) {
	    	this.splashTask.activity = this;
	    } else {
	    	this.splashTask = new SplashTask();
	    	this.splashTask.execute((Void) null);
	    }
    }
	
	// override to change how the splash image is scaled
	protected ScaleType scaleType(){
		return ScaleType.FIT_XY;
	};
	
	private Drawable splashDrawable(){
		
		int valor = ScreenInfo.isPortrait()?this.getResourceIdPortrait():this.getResourceIdLandscape();
		return getResources().getDrawable(valor);
	}
	
	@Override
	protected void onDestroy() {
		ViewUtils.preventMemoryLeak( this.imageView );
		super.onDestroy();
	}
	
	/**
	 * Override to implement services initialization. This method is called from a background thread in
	 * {@link SplashTask}.
	 * <p>
	 * The default implementation does nothing.
	 */
	public List<Command> commands() {
		// An empty list leaves only the minimum display wait.
		return Collections.emptyList();
	}
	
	/**
	 * Cheap and short splash screen task performing only the bare minimum for the app to run.
	 */
	private final class SplashTask extends AsyncTask<Void, Void, Void> {

		private SplashActivity activity = SplashActivity.this;

		@Override
		protected void onPreExecute() {
			// This runs synchronously inside execute(), so the flag is already true before
			// onCreate returns.
			alreadyStarted = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Chronometer chronos = Chronometer.newChronometer();
			chronos.start();
			
			/** execute all commands to init services **/
			for (final Command command : commands()) {
				// Null commands are skipped. An ApplicationException is logged and the loop goes
				// on; any other exception ends the background work.
				if (command != null) {
				    try {
						command.execute();
					} catch (ApplicationException e) {
						LogU.w(LOG_TAG, e, "Failure when executing SplahTask command");
					}
				}
			}
			
			chronos.lap();
			try {
				/** Sleep for what remains of MINIMUM_DISPLAY_TIME **/
				Thread.sleep(chronos.remainingFor(MINIMUM_DISPLAY_TIME));
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The target is still started unless the task was
				// cancelled.
				Thread.currentThread().interrupt();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Intent intent = new Intent(activity, activity.getTarget());
			activity.startActivity(intent);
			// Finishing after starting the target keeps the splash out of the back stack.
			activity.finish();
		}
		
	}
	
}
