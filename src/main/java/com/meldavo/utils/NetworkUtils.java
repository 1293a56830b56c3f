package com.meldavo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Contains frequently used methods when dealing with network related tasks.
 */
public class NetworkUtils {

	/**
	 * Checks if wifi or 3g network is connected.
	 * 
	 * @param context
	 *            The context to determine if the Internet is active or not.
	 * @return <code>true</code> The user is connected to WiFi or 3G
	 *         <code>false</code> The user is not connected either with WiFi or
	 *         3G.
	 */
	public static boolean isInternetActivated(final Context context) {
		// Only the Wi-Fi and mobile network types count. Other transports give false. A connected
		// network does not mean a host is reachable.
		return isWifiConnected(context) || is3GConnected(context);
	}

	/**
	 * Checks whether there's WiFi connected.
	 * 
	 * @param context
	 *            The context to determine if there's a wi-fi connection or not.
	 * @return <code>true</code> The application sees a WiFi connection
	 *         <code>false</code> WiFi appears to be failing
	 */
	public static boolean isWifiConnected(final Context context) {
		// A missing ConnectivityManager or NetworkInfo counts as not connected.
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = null;
		if (connManager != null) {
			mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		if (mWifi == null || !mWifi.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks whether 3G is connected.
	 * 
	 * @param context
	 *            The context to determine if there's a 3G connection or not.
	 * @return <code>true</code> The application sees a 3G connection
	 *         <code>false</code> 3G appears to be failing
	 */
	public static boolean is3GConnected(final Context context) {
		// Same null handling as isWifiConnected, for the mobile network type.
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mMobile = null;
		if (connManager != null) {
			mMobile = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		}
		if (mMobile == null || !mMobile.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

}
