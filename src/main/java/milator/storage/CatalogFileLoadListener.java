/*
 * Callback that reports whether a catalog file loaded, with its entries or an error message.
 */
package milator.storage;

import java.util.Vector;

/**
 * Receives the CatalogEntry list that CatalogFileLoadWorker read.
 */
public interface CatalogFileLoadListener {
	public void catalogFileLoaded(boolean succ, Vector catalog, String errorMesg);
}
