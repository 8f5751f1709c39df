/*
 * Holds the parsed tile coverage and answers checkIfTileExists. A zoom outside every zoom range
 * means no tile. For a zoom inside a range, the ZoomInfo with that zoom is found by binary search
 * and decides for x and y.
 */
package milator.globalarea;

import java.util.Vector;

import milator.util.Dbg;
import milator.util.IntPair;

class TileIntervalsImpl implements TileIntervals {
	 //vector of IntPair
	 private Vector _zoomIntervals;
	 /**
	  * Binary search needs this vector sorted by ascending getZoom, and the order is that of the
	  * addZoomInfo calls.
	  */
	 private Vector _zoomInfo; //vector of ZoomInfo
	 
	 public TileIntervalsImpl(){
		 _zoomIntervals = new Vector();
		 _zoomInfo = new Vector();
	 }
	 public void addZoomInterval(IntPair ip){
		 _zoomIntervals.addElement(ip);
	 }
	 public void addZoomInfo(ZoomInfo zinfo){
		 _zoomInfo.addElement(zinfo);
	 }
	 /**
	  * A linear scan, so the zoom ranges need no order; bounds are inclusive, e.g. range (3, 12)
	  * accepts both 3 and 12.
	  */
	 private boolean isZoomInBounds(int zoom){
		 int n_zi = _zoomIntervals.size();
		 boolean found = false;
		 for (int i = 0; i < n_zi; i++){
			 IntPair ip = (IntPair) _zoomIntervals.elementAt(i);
			 if ( ip.first <= zoom && zoom <= ip.second){
				 found = true;
				 break;
			 }
		 }
		 return found;
	 }
	 /**
	  * Returns null when no entry matches; an empty vector starts with high at -1 and returns null
	  * at once.
	  */
	 private ZoomInfo find_zoominfo_via_binary_search(Vector zi, int zoom){
		int low = 0;
		int high = zi.size() - 1;
		int mid_element;
		while (low <= high) {
			mid_element = (low + high) /2;
			ZoomInfo zinfo = (ZoomInfo) zi.elementAt(mid_element);
			int zoomValue = zinfo.getZoom();
			if ( zoomValue == zoom) {
				return zinfo;
			} else if (zoomValue < zoom) {
				low = mid_element + 1;
			} else if (zoom < zoomValue) {
				high = mid_element - 1;
			}
		}
		return null;
	 }
	 
	 public boolean checkIfTileExists(int x, int y, int zoom){
		 //first check if zoom is in range.
		 if (!isZoomInBounds(zoom)) return false;
		 //find specific zoom info.
		 ZoomInfo zinfo = find_zoominfo_via_binary_search(_zoomInfo, zoom);
		 if (zinfo != null){
			 return zinfo.checkIfTileExists(x, y);
		 }
		 else {
			 // A zoom inside the ranges but without a ZoomInfo is logged and the tile is treated
			 // as existing.
			 Dbg.println("IllegalStateException:Could not find zoominfo for:" + zoom);
			 //this error should never occur.
			 return true;
		 }
	 }
}
