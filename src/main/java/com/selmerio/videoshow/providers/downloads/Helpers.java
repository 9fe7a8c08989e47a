package com.selmerio.videoshow.providers.downloads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as ArcDownloadService reads it before each pass; AndroidUtil asks here too.
 */
public class Helpers {
	/**
	 * True when a network is connected. The service stops when this is false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the connected network is a mobile one that is roaming.
	 */
	public static boolean isNetworkRoaming(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isRoaming();
	}
}
