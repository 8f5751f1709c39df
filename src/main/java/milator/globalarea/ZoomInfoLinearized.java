/*
 * Describes coverage at one zoom as an inclusive bounding box plus ranges over a linear tile
 * index. A tile outside the box does not exist. Inside it, (x, y) maps to (x - xmin) * (ymax -
 * ymin + 1) + (y - ymin), which lays the columns end to end, and the tile exists if that index
 * falls in a stored range. The ranges are binary-searched, so they must be added ascending and
 * without overlap.
 */
package milator.globalarea;

import java.util.Vector;

import milator.util.DoublePair;

  class ZoomInfoLinearized implements ZoomInfo {
    int _zoom;
    int _xmin;
    int _ymin;
    int _xmax;
    int _ymax;
 	 //vector of DoublePair
    Vector _intervalArray;
  	 
  	 ZoomInfoLinearized(int zoom, int xmin, int ymin, int xmax, int ymax){
  		 _zoom = zoom;
  		 _xmin = xmin;
  		 _ymin = ymin;
    	 _xmax = xmax;
    	 _ymax = ymax;

    	 // Holds DoublePair ranges of the linear index, filled by addInterval in file order.
    	 _intervalArray = new Vector();
  	 }
  	 public void addInterval(DoublePair ip){
  		 _intervalArray.addElement(ip);
  	 }
  	 /**
  	  * Same search as in ZoomInfoApprox, but over double ranges: returns the matching range's
  	  * index, or -1.
  	  */
  	 private static int find_via_binary_search(Vector intervals, double value) {
  	     int low = 0;
  	     int high = intervals.size() - 1;
  	     int mid_element;
  	     while (low <= high) {
  	       mid_element = (low + high) /2;
  	       DoublePair ip = (DoublePair) intervals.elementAt(mid_element);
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
  	 static boolean check_exists_via_binary_search(Vector intervals, double value) {
  		 return find_via_binary_search(intervals, value) != -1;
  	}
  	 
  	public boolean checkIfTileExists(int x, int y) {
		// The box check is inclusive on all four sides and runs before the index is computed.
		if ( x < _xmin) return false;
		if ( x > _xmax) return false;

		if ( y < _ymin) return false;
		if ( y > _ymax) return false;

		double indexVal = index_for_xtile_ytile(x, y, _xmin, _xmax, _ymin, _ymax);
  		boolean indexExists = check_exists_via_binary_search(_intervalArray, indexVal);
  		if ( !indexExists ) return false;
  		return true;
  	}
  	
  	public int getZoom(){
  		return _zoom;
  	}

	/**
	 * Example: xmin 10, ymin 20, ymax 29 give columns of height 10, so tile (12, 23) maps to (12 -
	 * 10) * 10 + (23 - 20) = 23. The cast comes before the multiply, so the product is computed in
	 * double and cannot overflow int.
	 */
	double index_for_xtile_ytile(int xtile, int ytile, int xmin, int xmax, int ymin, int ymax) {
		int minXWidth = ymax - ymin + 1;
		return (double) (xtile - xmin) * minXWidth + (ytile - ymin);
	}

 }
