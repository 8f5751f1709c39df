/*
 * Callback with a search's untyped result Vector, or an error flag and message.
 */
package milator.network;

import java.util.Vector;

public interface SearchQueryListener {
	public void searchFinished(boolean err, String errMsg, Vector results);
}
