/*
 * Holds one map-table record, made of a map key, a view name and a scale, as read and written by
 * RncMapTableParser.
 */
package milator.rnccatalog;

public class RncMapEntry {

	public String mapKey;
	public String viewName;
	public float scale;
	
	public RncMapEntry(String key, String view, float sc)
	{
		mapKey = key;
		viewName = view;
		scale = sc;
	}
	
	public String getMapKey()
	{
		return mapKey;
	}
	
	public String getViewName()
	{
		return viewName;
	}
	
	public float getScale()
	{
		return scale;
	}
}
