/*
 * Read-only view of one chart search hit: names, map key or keys, state, an outline polygon
 * guarded by hasGeometry, distance, scale, id and an enumeration of features.
 */
package milator.network;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Polygon;

/**
 * One chart found by a search.
 */
public interface SearchResult {
	public String getFeatureName();

	public String getViewName();

	public String getMapKey();

	public String getState();

	public Polygon getPolygon();

	public boolean hasGeometry();

	public float getDistance();

	public Enumeration getFeatureList();

	public short getId();

	public Vector getMapKeys();

	public float getScale();
}
