/*
 * Looks up a string resource by id, returning "Unknown:" followed by the id if the lookup throws.
 */
package milator.mbglintf;

import android.content.Context;

public class ViewUtil {
	public static String getString(Context cntxt, int id) {
		String res = "Unknown:" + id;
		try {
			res = cntxt.getResources().getString(id);
		} catch (Exception e)  {
			// ignore
		}
		return res;
	}
}
