package milator.tracker;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

/**
 * Builds the track as fixes arrive. Edges join points at least 30 metres apart, while the end node
 * follows every accepted fix.
 */
public class RealtimeEdgeUniqueTrack extends EdgeUniqueTrack {
	private static final int CONST_ZOOM_LEVEL_FOR_REALTIME_OVERLAY = 17;
	
	// Minimum distance between points for it to be considered for adding in realtime
	private float MIN_DIST_BETWEEN_POINTS_THRESH = 30f;
	
	// Store the latest GPS position
	// _lastGpsPos will get set to _endNode if a new edge gets added
	private WGS84Position _lastGpsPos = null;
	private CanvasPoint	  _lastPos = null;
	// _endGpsPosition will be set to the latest GPS position always
	private WGS84Position _endGpsPosition = null;
	
	public RealtimeEdgeUniqueTrack() {
		
		super(true, CONST_ZOOM_LEVEL_FOR_REALTIME_OVERLAY, true); 
	}
	
	public boolean addPoint(float lat, float lon) {
		
		// The jitter check is made against the last edge point, not the last fix received.
		if(_lastGpsPos != null) {
			// Something like jittering can occur. Reject those updates
			if(TrackAnalyzerBasic.getTooCloseToLastPoint(_lastGpsPos.latitude, _lastGpsPos.longitude, lat, lon)) {
				return false;
			}
		}
		
		boolean addEdge = false;
		CanvasPoint mcp = ProjectionUtil.toCanvasPoint(lat, lon, _zoom);
		
		// Add or update the start node
		if(getStartNode() == null) {
			// The first accepted point becomes the start node, and no edge is added on that call.
			setStartNode(mcp);
		} else  if(_lastGpsPos != null){
			// Add edge if this is a new node (new edge if there is a marked difference in lat/lng from  _lastLat/_lastLon)
			float dist = (float)Point.distanceLatLong( (float)_lastGpsPos.latitude, (float)_lastGpsPos.longitude, lat, lon);
			if( dist >= MIN_DIST_BETWEEN_POINTS_THRESH){
				// An edge runs from the last edge point to this point. Lon/lat is saved only for
				// edge endpoints and the first point.
				addEdge(_lastPos.X, _lastPos.Y, mcp.X, mcp.Y);
				saveLonLat(lat, lon);
				addEdge = true;
			}
		}

		// Set the end node (node added to the queue every time a fix is received)
		setEndNode(mcp);
		
		setEndPosition(lat, lon);
		
		if(_lastGpsPos == null) {
			_lastGpsPos = new WGS84Position(lat, lon);
			_lastPos = mcp;
			saveLonLat(lat, lon);
		} else if(addEdge) {
			_lastGpsPos.latitude = lat;
			_lastGpsPos.longitude = lon;
			_lastPos.X = mcp.X; _lastPos.Y = mcp.Y;
		}
		return true;
	}
	
	/**
	 * Values are stored as pairs, longitude first.
	 */
	void saveLonLat(float lat, float lon) {
		if(!_keepLonLats)
			return;
		_lonlatarray.addElement(lon);
        _lonlatarray.addElement(lat);		
	}
	void setEndPosition(float lat, float lon) {
		if(_endGpsPosition == null) 
			_endGpsPosition = new WGS84Position(lat, lon);
		_endGpsPosition.latitude = lat;
		_endGpsPosition.longitude = lon;
	}
	@Override
	public int getLineToLastPoint(float coords[]) {
		// Returns the number of floats written: 0 before any fix, else 4, as lon/lat of the last
		// edge point and then of the latest fix. coords needs at least 4 slots.
		if(_lastGpsPos == null || _endGpsPosition == null) {
			return 0;
		}
		
		coords[0] = (float)_lastGpsPos.longitude; coords[1] = (float)_lastGpsPos.latitude;
		coords[2] = (float)_endGpsPosition.longitude; coords[3] = (float)_endGpsPosition.latitude;
		
		return 4;
	}
}
