/*
 * Factory and interface for speaking text: newInstance returns a TtsHelperImpl on API level 4 or
 * above, and null below that or on any error.
 */
package milator.tracker;

import android.content.Context;
import android.os.Build;

public abstract class TtsHelper {
	
	public static TtsHelper newInstance(Context contxt) {
		try {
			if (Integer.parseInt(Build.VERSION.SDK) >= 4) {
				return new TtsHelperImpl(contxt);
			}
			else
				return null;
		} catch (Exception ex) {
			return null;
		}
	}
	public abstract void sayText(String text);
	public abstract void shutdown();
}
