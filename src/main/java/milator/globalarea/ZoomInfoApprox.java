/*
 * Describes coverage at one zoom as separate lists of x ranges and y ranges: a tile exists when
 * its x lies in some x range and its y in some y range. Both lookups are binary searches, so each
 * vector must hold inclusive IntPair ranges that are ascending and do not overlap, in the order
 * they were added.
 */
package milator.globalarea;

import java.util.Vector;

import milator.util.IntPair;

class ZoomInfoApprox implements ZoomInfo {
    int _zoom;
	 //vector of IntPair
	 Vector _xintervals;
	 Vector _yintervals;
	 
	 ZoomInfoApprox(int zoom){
		 _zoom = zoom;
		 _xintervals = new Vector();
		 _yintervals = new Vector();
	 }
	 public void addXInterval(IntPair ip){
		 _xintervals.addElement(ip);
	 }
	 public void addYInterval(IntPair ip){
		 _yintervals.addElement(ip);
	 }
	 /**
	  * Returns the index of the range that holds value, or -1. Example: ranges (0,4),(10,12) and
	  * value 11: mid 0 has 4 < 11, so low becomes 1; mid 1 holds 11 and returns 1. Value 7 instead
	  * sets high to 0 and ends with -1.
	  */
	 private static int find_via_binary_search(Vector intervals, int value) {
	     int low = 0;
	     int high = intervals.size() - 1;
	     int mid_element;
	     while (low <= high) {
	       mid_element = (low + high) /2;
	       IntPair ip = (IntPair) intervals.elementAt(mid_element);
	        if ( ip.first <= value && value <= ip.second) {
					return mid_element;
				
			} else if (ip.second < value) {
					low = mid_element + 1;
			} else if (value < ip.first) {
					high = mid_element - 1;
			}
	     }
	     return -1;
	   }
	 static boolean check_exists_via_binary_search(Vector intervals, int value) {
		 return find_via_binary_search(intervals, value) != -1;
	}
	 
	/**
	 * An empty list on either axis means no tile exists at this zoom.
	 */
	public boolean checkIfTileExists(int x, int y){
		// x intervals
		boolean xExists = check_exists_via_binary_search(_xintervals, x);
		if ( !xExists ) return false;
		boolean yExists = check_exists_via_binary_search(_yintervals, y);
		if ( !yExists ) return false;
	 return true;
	}
	public int getZoom() {
		return _zoom;
	}
}
