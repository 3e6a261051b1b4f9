/*
 * Static helpers with no instances; the application context is stored instead of the one passed
 * in, so holding it does not keep an activity alive.
 */
package com.melvetia.sultan_omani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
	private static Context context;

	private NetworkUtils()
	{
	}

	/**
	 * Keeps the application context that isConnected asks; must be called before isConnected.
	 */
	static void setContext( Context c )
	{
		context = c.getApplicationContext();
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnected()
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network (null info) counts as not connected.
		return info != null && info.isConnected();
	}
}
