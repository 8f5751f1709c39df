/*
 * One-method callback through which a POI search reports its outcome, with err and errMsg
 * describing a failure.
 */
package milator.pois;

/**
 * Receives the POIs CancellablePoiSearch found, or null on error.
 */
public interface PoiSearchListener {
	public void searchResults(boolean err, String errMsg, PoiCollection results);
}
