/*
 * Static helpers for device identity, carrier and platform level. init stores a Context in shared
 * static state, and the MAC, device ID and carrier getters check it through validateState before
 * querying the Wi-Fi or telephony system service. The SDK checks parse Build.VERSION.SDK and
 * compare it with a minimum level, so they need no Context, though isGiantCellphone also asks
 * ScreenInfo.
 */
package br.com.galvidor.commons.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import br.com.galvidor.commons.util.Validate;

/**
 * 
 * Summary Telephony Information
 * 
 */
public final class DeviceInfo {

	private static Context	context;

	private DeviceInfo(final Context context) {

	}

	/**
	 * @param ctx
	 *            for request to system the imei
	 */
	public static void init(final Context ctx) {
		Validate.notNull(ctx, "context cannot be null");
		// Later calls replace the stored Context for all subsequent getters.
		context = ctx;
	}

	/**
	 * @return the devices mac address
	 */
	public static String getMacAddress() {
		validateState();

		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}

	/**
	 * @return the devices uid
	 */
	public static String getUID() {
		validateState();
		final TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}

	/**
	 * @return the current telephony operator of the device
	 */
	public static String carrierName() {
		validateState();

		final TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getNetworkOperatorName();
	}

	private static void validateState() {
		if (context == null) {
			// Thrown by every Context-based getter until init has run.
			throw new IllegalStateException("call #init(Context) before requesting TelephonyInfo operations");
		}
	}

	public static boolean isCompatible(final int versionCode) {
		// Compares against the running level, so on level 16 this is true for 11 and 16 but false
		// for 17.
		return versionSdk() >= versionCode;
	}

	public static int versionSdk() {
		return Integer.parseInt(Build.VERSION.SDK);
	}

	public static boolean isJellyBeam() {
		return isCompatible(16);
	}

	public static boolean isHoneycombOrHigher() {
		return isCompatible(11);
	}

	public static boolean isGiantCellphone() {
		// Reads the screen configuration through ScreenInfo, so ScreenInfo.init must have run. It
		// is true only for large screens on level 10 or lower.
		return ScreenInfo.isLarge() && versionSdk() <= 10;
	}

}
