/*
 * Immutable search hit carrying only a map key, view name, feature name and state fixed at
 * construction. Every other SearchResult accessor returns a fixed empty value: null for the
 * polygon, feature list and map-key Vector, false for geometry, -1 for the id and NaN for scale
 * and distance.
 */
package milator.network;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Polygon;

/**
 * Implementation of the SearchResult interface.
 */
public class SearchResultImpl implements SearchResult {
	
	private String _mapKey;
	private String _viewName;
	private String _featureName;
	private String _state;
	
	/**
	 * Arguments are stored as given, so null values pass straight through to the getters.
	 */
	public SearchResultImpl(String mapKey, String viewName, String featureName, String state) {
		_mapKey = mapKey;
		_viewName = viewName;
		_featureName = featureName;
		_state = state;
	}
	
	/* (non-Javadoc)
	 * @see milator.network.SearchResult#getFeatureName()
	 */
	public String getFeatureName() {
		return _featureName;
	}

	/* (non-Javadoc)
	 * @see milator.network.SearchResult#getViewName()
	 */
	public String getViewName() {
		return _viewName;
	}

	/* (non-Javadoc)
	 * @see milator.network.SearchResult#getMapKey()
	 */
	public String getMapKey() {
		return _mapKey;
	}

	/* (non-Javadoc)
	 * @see milator.network.SearchResult#getState()
	 */
	public String getState() {
		return _state;
	}
	
	public Polygon getPolygon() {
		return null;
	}

	public boolean hasGeometry() {
		return false;
	}

	public float getDistance() {
		return Float.NaN;
	}

	public Enumeration getFeatureList() {
		return null;
	}

	public short getId() {
		return -1;
	}

	public Vector getMapKeys() {
		return null;
	}

	public float getScale() {
		return Float.NaN;
	}

}
