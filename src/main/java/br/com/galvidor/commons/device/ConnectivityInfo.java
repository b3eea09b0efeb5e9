package br.com.galvidor.commons.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.commons.util.Registry.CommonsKey;

/**
 * Network state of the device, read through the application context that the Registry holds under
 * {@link CommonsKey#APPLICATION_CONTEXT}.
 */
public final class ConnectivityInfo {

	private ConnectivityInfo() {
	}

	public static boolean isConnected() {
		final Context context = (Context) Registry.get(CommonsKey.APPLICATION_CONTEXT);
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isOffline() {
		return !isConnected();
	}
}
