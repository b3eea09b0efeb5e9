/*
 * Application startup: keeps the app context in a static field and initializes device info. It
 * reads the ShelfSpec that must already be registered under ShelfSpec.KEY, registers its user
 * agent and the analytics tracker in the Registry, and on the first launch deletes the Psd and Esd
 * data directories.
 */
package br.com.galvidor.shelves.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.device.DeviceInfo;
import br.com.galvidor.commons.io.FileUtils;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.shelves.content.integrator.Psd;

public abstract class ShelfApplication extends Application {
	
	private final static String PREFERENCES = "ShelfApplication";
	private final static String FIRST_TIME_LAUNCH = "first_time_launch";
	
	private static Context appContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		DeviceInfo.init(this);
		
		ShelfSpec shelfSpec = (ShelfSpec) Registry.get(ShelfSpec.KEY);
		Registry.put("user-agent", shelfSpec.userAgent());
		
		AnalyticsTracker.init(appContext, analyticsUA(), shelfSpec.applicationName(), shelfSpec.applicationVersion(), false);
		Registry.put("AnalyticsTracker", AnalyticsTracker.getInstance());
		AnalyticsTracker.getInstance().applicationInit(ShelfSpec.get().UniqueDeviceGlobalIdentifier());
		deleteAppDirIfIsFirstLaunch();
	}
	
	private void deleteAppDirIfIsFirstLaunch() {
		SharedPreferences prefs = appPrefs();
		// A missing flag reads as true, meaning a first launch. The flag is written only after
		// clean(), so if clean() throws, the next launch tries the deletion again.
		if (prefs.getBoolean(FIRST_TIME_LAUNCH, true)) {
			clean();
			prefs.edit().putBoolean(FIRST_TIME_LAUNCH, false).commit();
		}
	}
	
	/**
	 * Deletes both the shelf base directory and the editions base directory.
	 */
	public static void clean() {
		FileUtils.delete(Psd.baseDir());
		FileUtils.delete(Esd.editionsBaseDir());
	}
	
	public static Context appContext() {
		return appContext;
	}
	
	/**
	 * Relies on appContext, which is set only in onCreate; calling this earlier dereferences null.
	 */
	public static SharedPreferences appPrefs() {
		return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	protected abstract String analyticsUA();
}
