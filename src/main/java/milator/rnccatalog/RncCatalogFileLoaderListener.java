/*
 * Callback for a parsed RNC catalog file; type says which kind of file the results came from.
 */
package milator.rnccatalog;

import java.util.Vector;

public interface RncCatalogFileLoaderListener {
	public void rncCatalogFileParsed(int type, Vector results, boolean err, String errMsg);
}
