package br.com.galvidor.commons.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;

import br.com.galvidor.commons.device.DeviceInfo;

/**
 * 
 * Helper for actionbar interactions
 * 
 */
public class ActionBarUtil {

	
	
	
	/**
	 * Hides the title of the activity's {@link ActionBar}
	 * 
	 * @param activity {@link Activity}
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void removeTitle(Activity activity){
		// getActionBar exists only from API 11. The version check keeps older devices from
		// reaching it, and @TargetApi only quiets lint.
		if(DeviceInfo.isHoneycombOrHigher()){
			ActionBar actionBar = activity.getActionBar();
			
	 		actionBar.setDisplayShowTitleEnabled(false);
	 		
		}
	}
}
