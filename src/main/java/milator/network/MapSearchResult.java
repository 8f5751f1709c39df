/*
 * Holds one map search hit in mutable fields filled through setters: view name, state, id, scale,
 * distance, an ordered list of feature names, a map-key Vector and an optional polygon. Unset
 * numbers stay at -1 or NaN, and hasGeometry is true only once a non-null polygon is set. A single
 * shared placeholder with id -1 and view name "Not Available" is built on first request and reused
 * afterwards.
 */
package milator.network;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Polygon;

public class MapSearchResult implements SearchResult {
	private Vector _mapKeysArray = null;
	private String _viewName = "";
	private String _state = "";
	private Vector _featureList = new Vector();
	private short _id = -1;
	private float _scale = Float.NaN;
	private float _distance = Float.NaN;
	private Polygon _polygon = null;
	private static MapSearchResult _notAvailable;

	/**
	 * Only the first added feature serves as the name; with no features an empty string is
	 * returned, never null.
	 */
	public String getFeatureName() {
		if (_featureList.size() > 0) {
			return (String)_featureList.elementAt(0);
		}
		return "";
	}
	
	public String getViewName() {
		return _viewName;
	}
	
	void setMapKeys(Vector vMapKeys) {
		_mapKeysArray = vMapKeys;
	}
	
	public Vector getMapKeys() {
		return _mapKeysArray;
	}
	
	/**
	 * Always null here; this result's keys come only through getMapKeys, which is itself null
	 * until setMapKeys is called.
	 */
	public String getMapKey() {
		return null;
	}
	public String getState() {
		return _state;
	}
	
	
	public void setViewName(String viewName) {
		_viewName = viewName;
	}
	
	public void setState(String state) {
		_state = state;
	}
	
	public void addFeature(String feature) {
		_featureList.addElement(feature);
	}
	
	public Enumeration getFeatureList() {
		return _featureList.elements();
	}

	public short getId() {
		return _id;
	}
	
	public void setId(short id) {
		_id = id;
	}

	public void setScale(float scale) {
		_scale = scale;
	}

	public float getScale() {
		return _scale;
	}
	
	public void setDistance(float distance) {
		_distance = distance;
	}

	public float getDistance() {
		return _distance;
	}
	
	public static SearchResult getUnavailableQuad() {
		if (_notAvailable == null) {
			_notAvailable = new MapSearchResult();
			_notAvailable.setId((short)-1);
			_notAvailable.setViewName("Not Available");
		}
		return _notAvailable;
	}
	
	public boolean hasGeometry() {
		return _polygon != null;
	}

	public void setPolygon(Polygon poly) {
		_polygon = poly;
	}

	public Polygon getPolygon() {
		return _polygon;
	}
}
