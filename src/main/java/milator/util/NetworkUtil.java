/*
 * Reports whether the active network is connected; no connectivity service, no active network, or
 * any exception all yield false, and an exception is logged.
 */
package milator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
	public static boolean connectedToNetwork(Context ctx)
	{
		try {
			ConnectivityManager cm = (ConnectivityManager)
									ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					if (ni.isConnected()) {
						return true;
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			Dbg.println("connectedToNetwork:" + e.toString());
			return false;
		}
		return false;
	}
}
