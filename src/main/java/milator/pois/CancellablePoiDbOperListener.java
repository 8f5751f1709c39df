/*
 * Callback receiving a finished POI database job's operation code and outcome.
 */
package milator.pois;

public interface CancellablePoiDbOperListener {

	public void poiDbOperResult(
			int operator, String fileUrl, PoiCollection pc, 
			boolean err, String errMsg, int indexInPoiCollection);
}
