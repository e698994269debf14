/*
 * Reports whether the device has an active network that is both available and connected, through
 * one shared instance. getInstance stores the given context in a static field and returns the same
 * object each time, while isConnected queries the connectivity service through the context passed
 * to it.
 */
package app.norvirix.instadownload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public final class ConnectivityChecker {

	private static ConnectivityChecker instance = new ConnectivityChecker();
	static Context appContext;
	boolean connected = false;
	ConnectivityManager connectivityManager;

	public static ConnectivityChecker getInstance(Context ctx) {
		appContext = ctx;
		return instance;
	}

	public final boolean isConnected(Context ctx) {
		try {
			connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			connected = (networkInfo != null) && networkInfo.isAvailable() && networkInfo.isConnected();
		} catch (Exception e) {
			System.out.println("CheckConnectivity Exception: " + e.getMessage());
			Log.v("connectivity", e.toString());
		}
		// When the query throws, connected keeps the value from the previous call, which is false
		// until a call succeeds.
		return connected;
	}
}
