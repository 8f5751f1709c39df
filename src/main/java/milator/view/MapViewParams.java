/*
 * Holds the settings of one resort map view: zoom range, centre, corner extent, version, expiry
 * windows, download and subscription start times, and an optional package name. The constructor
 * converts both corner positions to WGS84 degrees once and keeps them. The extent test, the
 * Mercator bounds and the attribute string all read those stored degrees, while the centre is
 * converted only when toString runs. Expiry checks compare the disable window with the time
 * elapsed since the stored start time, so setStartTimeMillis and setDisableExpirySecs change their
 * outcome immediately.
 */
package milator.view;

import java.util.Vector;

import milator.grid.GridPosition;
import milator.map.MapLocator;

public class MapViewParams {
    // The class encapsulates the parameters of a ski resort map
    // View. This consists of 
    // the map key
    // min and max zoom levels
    // map center
    // top-left and bottom corner's coordinates 
    // all coords are in lat/long (deg)

    private String _mapKey;
    private int _minZoomLevel, _maxZoomLevel; 
    private GridPosition _mapCenter, _topLeft, _bottomRight;
    /**
     * Cached WGS84 degrees of the corners; the extent test assumes the top-left latitude lies
     * above the bottom-right latitude and the top-left longitude lies below the bottom-right
     * longitude.
     */
    private double _topLeftLatitude, _topLeftLongitude, _bottomRightLatitude, _bottomRightLongitude;

    public static final long DEFAULT_SUBSCR_START_TIME = 1333238400000L;
    public static final long DEFAULT_DOWNLOAD_TIME = 1333238400000L;
    /**
     * 3600 * 24 * 10 = 864000 seconds.
     */
    public static final double DEFAULT_EXPIRY_TIME_IN_SECS = 3600.0*24*10;

    private String _version;
    private double _noticeExpiryInSecs;
    private double _disableExpiryInSecs;
    private String _extension;
    private String _country;
    private long _downloadTime, _startTime; // Download time and subscription start time in millis
    private String _packageName = ""; // If this is a chart package
    /**
     * Tolerance in degrees that widens the extent on every side in insideMapExtent.
     */
    private static double EPSA = 0.00001;

    /**
     * 3600 * 24 * 11 = 950400 seconds; any disable window up to and including this counts as a
     * lite subscription.
     */
    private double SECS_IN_LITE_SUBSCR = 3600.0*24*11; // 11 days
    
    public MapViewParams(String mapKey, int minZoomLevel, int maxZoomLevel, 
                  GridPosition mapCenter, GridPosition topLeft, GridPosition bottomRight,
                  String version, double noticeExpiryInSecs,
                  double disableExpiryInSecs, String extension, String country, long downloadTime, long startTime, String packageName)  {
	_mapKey = mapKey;
	_minZoomLevel = minZoomLevel;
	_maxZoomLevel = maxZoomLevel;
	_mapCenter = mapCenter;
	_topLeft = topLeft;
	_bottomRight = bottomRight;
	// topLeft and bottomRight are dereferenced here, so neither may be null; mapCenter is not
	// touched until toString.
	_topLeftLatitude = topLeft.getAsWGS84Position().getLatitude();
	_topLeftLongitude = topLeft.getAsWGS84Position().getLongitude();
	_bottomRightLatitude = bottomRight.getAsWGS84Position().getLatitude();
	_bottomRightLongitude = bottomRight.getAsWGS84Position().getLongitude();
	_version = version;
	_noticeExpiryInSecs = noticeExpiryInSecs;
	_disableExpiryInSecs = disableExpiryInSecs;
	_extension = extension;
	_country = country;
	_downloadTime = downloadTime;
	_startTime = startTime;
    	_packageName = packageName;
    }
    
    public int getMinZoomLevel() {
	return _minZoomLevel;
    }
    
    public int getMaxZoomLevel() {
	return _maxZoomLevel;
    }
    
    public GridPosition getMapCenter() {
	return _mapCenter;
    }
    
    public long getStartTimeMillis() {
    	return _startTime;
    }

    public void setStartTimeMillis(long val) {
    	_startTime = val;
    }

    public void setDownloadTime(long val) {
	_downloadTime = val;
    }
    
    public long getDownloadTime() {
	return _downloadTime;
    }
    
    private double getNoticeExpirySecs() {
	return _noticeExpiryInSecs;
    }
    private double getDisableExpirySecs() {
	return _disableExpiryInSecs;
    }

    public void setDisableExpirySecs(double val) {
	_disableExpiryInSecs = val;
    }

    public String getPackageName() {
	return _packageName;
    }
    public void setPackageName(String val) {
	_packageName = val;
    }
    
    public String toString() {
    StringBuffer sbuff = new StringBuffer();
	sbuff.append("<resort ");
	sbuff.append(" mapkey=\"" + _mapKey + "\" ");
	sbuff.append(" minzoom=\"" + getMinZoomLevel() + "\" ");
	sbuff.append(" maxzoom=\"" + getMaxZoomLevel() + "\" ");
	
	double long_ = getMapCenter().getAsWGS84Position().getLongitude();
	double lat_ =  getMapCenter().getAsWGS84Position().getLatitude();
	
	sbuff.append(" long=\"" + long_ + "\" ");
	sbuff.append(" lat=\"" + lat_ + "\" ");
	sbuff.append(" tllong=\"" + _topLeftLongitude + "\" ");
	sbuff.append(" tllat=\"" + _topLeftLatitude + "\" ");
	sbuff.append(" brlong=\"" + _bottomRightLongitude + "\" ");
	sbuff.append(" brlat=\"" + _bottomRightLatitude + "\" ");
	sbuff.append(" version=\"" + _version + "\" ");
	// The long cast truncates the expiry windows to whole seconds, so 864000.9 prints as 864000.
	sbuff.append(" noticeexpiry=\"" + ((long)_noticeExpiryInSecs) + "\" ");
	sbuff.append(" disableexpiry=\"" + ((long)_disableExpiryInSecs) + "\" ");
	sbuff.append(" ext=\"" + _extension + "\" ");
	sbuff.append(" country=\"" + _country + "\" ");
	sbuff.append(" dt=\"" + _downloadTime + "\" ");
	sbuff.append(" st=\"" + _startTime + "\" ");
	// The pkg attribute is written only for a non-null, non-empty package name, so the empty
	// default leaves it out.
	if(_packageName != null && !_packageName.equals("")) {
	    sbuff.append(" pkg=\"" + _packageName + "\" ");
	}
	sbuff.append(" >");
	
	sbuff.append("</resort>");
	
	return sbuff.toString();
    }
    
    public boolean insideMapExtent(double latitude, double longitude) {
	double epsa = EPSA;
	// Each test rejects a point only when it lies beyond a side by more than EPSA; with a top-left
	// latitude of 46.0, latitude 46.000005 gives 45.999995, which is not above 46.0, so the point
	// still counts as inside.
	if(latitude - epsa > _topLeftLatitude) {
	    return false;
	}
	if(longitude + epsa < _topLeftLongitude) {
	    return false;
	}
	if(latitude + epsa < _bottomRightLatitude) {
	    return false;
	}
	if(longitude - epsa > _bottomRightLongitude) {
	    return false;
	}
	return true;
    }
    
    public boolean insideMapExtent(GridPosition g) {
	double latitude = g.getAsWGS84Position().getLatitude();
	double longitude = g.getAsWGS84Position().getLongitude();
	return insideMapExtent(latitude, longitude);
    }
	
    
    // Returns the bounds of the Map in Mercator pixel coords at zoom level specified as parameter
    private MapBoundsMercator getBounds(int zoomLevel) {
	// MapLocator.conv returns x at index 0 and y at index 1 for the given zoom; both corners use
	// the same zoom, so the pair describes a single level.
	int [] xyArr = MapLocator.conv(_topLeftLatitude, _topLeftLongitude, zoomLevel);
	int [] x2y2Arr = MapLocator.conv(_bottomRightLatitude, _bottomRightLongitude, zoomLevel);
	return new MapBoundsMercator(xyArr[0], xyArr[1], x2y2Arr[0], x2y2Arr[1]);
    }

    // This will return a vector of MapBoundsMercator objects containing the Mercator bounds at different zoom levels
    public Vector getMercatorBound() {
	Vector v = new Vector();
	// Both zoom limits are inclusive and the element at index i belongs to zoom minZoom + i; a
	// minimum of 12 and a maximum of 15 give four entries, and a minimum above the maximum gives
	// an empty vector.
	for(int zlevel = _minZoomLevel; zlevel <= _maxZoomLevel; zlevel++) {
	    MapBoundsMercator mbm = getBounds(zlevel);
	    v.addElement(mbm);
	}

	return v;
    }

    // Get the corner coordinates of the map extent in Decimal deg format WGS84 of chart
    public double getTopLeftLatitude() { return _topLeftLatitude;}
    public double getBottomRightLatitude() { return _bottomRightLatitude;}
    public double getTopLeftLongitude() { return _topLeftLongitude;}
    public double getBottomRightLongitude() { return _bottomRightLongitude;}

    // Check if this view's chart has expired.
    // Check if the disable expiry time is exceeded since the start time
    public boolean getChartExpired() {
    	long curr_time = System.currentTimeMillis();
    	// Elapsed seconds since the start time; the Math.abs below makes a start time in the
    	// future count the same as one in the past.
    	double secs_diff = ((double)(curr_time - getStartTimeMillis()))/1000.0;
    	double expiresAfter = getDisableExpirySecs();
    	// With an 864000-second window and a start eleven days ago, 950400 >= 864000, so the chart
    	// is expired; a window of zero always reports expired.
    	if(Math.abs(secs_diff) >= expiresAfter) {
    		return true;
    	}
    	return false;
    }
    public boolean getChartFromLiteSubscription() {
	// The default ten-day window of 864000 seconds is under 950400 and so reports a lite
	// subscription.
	if(getDisableExpirySecs() <= SECS_IN_LITE_SUBSCR) {
	    return true;
	}
	return false;
    }
    
    

	// A class for storing the bounds of a Mercator chart in pixel coords
	public class MapBoundsMercator {
	    /**
	     * Pixel corners at a single zoom level, filled by getBounds; as an inner class, each
	     * instance belongs to a MapViewParams.
	     */
	    public int _topLeftX, _topLeftY, _bottomRightX, _bottomRightY;
	    public MapBoundsMercator(int x, int y, int x2, int y2) {
		_topLeftX = x; _topLeftY = y;
		_bottomRightX = x2; _bottomRightY = y2;
	    }	
	    
	}

}
