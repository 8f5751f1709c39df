/*
 * Callback that reports whether an RNC catalog download finished, with an error message on
 * failure.
 */
package milator.rnccatalog;

public interface RncCatalogDownloaderListener {
	public void rncCatalogDownloaded(boolean err, String errMsg);
}
