/*
 * Searches POIs near a point for a text query, looking in stored maps and then the default way
 * points, and reports the matches to a listener. searchAllMaps walks the MapDb keys and skips maps
 * whose centre is too far from the point. It loads, scans and unloads each remaining map's POIs,
 * and stops after MAX_QUADS_TO_SEARCH maps. Matches accumulate in one result collection.
 * Cancellation is polled between maps and suppresses the callback.
 */
package milator.pois;

import java.util.Enumeration;

import milator.grid.WGS84Position;
import milator.storage.MapDb;
import milator.util.Cancellable;
import milator.view.MapViewParams;

public class CancellablePoiSearch implements Runnable, Cancellable {
	
	private static final float QUAD_SIZE_EPSA = 0.0001f;
	private static final float QUAD_SIZE = 0.125f;
	private static final float DISTANCE_THRESH = 0.1251f;
	
	private PoiCollection _searchResults;
	/**
	 * Caps how many candidate maps are tried; a map whose POIs fail to load still counts toward
	 * the cap.
	 */
	private short MAX_QUADS_TO_SEARCH = 10;
	private PoiSearchListener _listener;
	private float _latitude;
	private float _longitude;
	private String _searchQuery;
	private boolean _cancelled;
	private PoiDb _poiDb;
	
	

	public CancellablePoiSearch(
			PoiSearchListener l, float latitude, float longitude, String query)
	{
		_listener = l;
		_latitude = latitude;
		_longitude = longitude;
		// The query is lowercased once here, and names and categories are lowercased when they are
		// compared, so matching ignores case.
		_searchQuery = query.toLowerCase();
		_cancelled = false;
		_poiDb = PoiDb.getInstance();
	}
	
	/**
	 * Latitude passes when the gap between the map centre and the point is at most the map's
	 * latitude span plus DISTANCE_THRESH. For example, a span of 0.125 and a centre 0.2 away gives
	 * 0.2 <= 0.2501, so it passes.
	 */
	private static boolean isQuadCandidateForSearch(
			MapViewParams vp, float latitude, float longitude)
	{
		WGS84Position curPos = vp.getMapCenter().getAsWGS84Position();
		float curMapLat = (float)curPos.getLatitude();
		float curMapLon = (float)curPos.getLongitude();
		
		float latDiff = Math.abs(curMapLat-latitude);
		float lonDiff = Math.abs(curMapLon-longitude);
		
		float latSpan = (float)Math.abs(
				vp.getTopLeftLatitude() - vp.getBottomRightLatitude());
		
		float lonSpan = (float)Math.abs(
				vp.getTopLeftLongitude() - vp.getBottomRightLongitude());
		
		if (latDiff <= (latSpan+DISTANCE_THRESH) && 
				lonDiff <= (latSpan+DISTANCE_THRESH)+DISTANCE_THRESH)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * A match occurs when either string contains the other, or when a categorized POI's category
	 * text contains the query. An empty POI name is contained in any query, so it always matches.
	 */
	private boolean matchesSearchQuery(Poi poi, PoiCollection pc)
	{
		String poiName = poi.getName().toLowerCase();
		
		//check just the poi name
		//_searchQuery is a substr of poiName, or poiName of _searchQuery
		int index = poiName.indexOf(_searchQuery);
		if (index != -1)
		{
			return true;
		}

		if (_searchQuery.indexOf(poiName) != -1)
		{
			return true;
		}
		
		//check if poiType matches
		if (poi instanceof PoiGenericWithCategory) 
		{	
			short cat = (short) poi.getCategory();
			String category = pc.getTypeString(poi, cat);
			
			if (category != null && !category.equals(""))
			{
				category = category.toLowerCase();
				index = category.indexOf(_searchQuery);
				if (index != -1)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private void searchPoiCollection(PoiCollection pc)
	{
		Enumeration e = pc.getPois();
		while (e.hasMoreElements())
		{
			Poi poi = (Poi) e.nextElement();
			if (matchesSearchQuery(poi, pc))
			{
				_searchResults.addPoi(poi);
			}
		}
	}
	
	/**
	 * Each map's collection is handed to unloadPoiCollection once its matches have been added to
	 * _searchResults.
	 */
	private void searchOneMap(String path)
	{
		System.out.println("Searching map "+path);
		PoiCollection pc = null;
		try
		{
			if (getCancelled()) return;
			
			pc = _poiDb.loadPoisForQuad(path);
			
		}
		catch (Exception e)
		{
			//a map whose pois cannot be loaded is skipped
		}
		if (pc == null)
		{
			return;
		}
		
		searchPoiCollection(pc);
		
		_poiDb.unloadPoiCollection(pc);
	}
	
	/**
	 * Way points come from the default store and are searched whatever their distance, outside the
	 * map cap.
	 */
	private void searchWayPoints()
	{
		try
		{


			PoiCollection pc = _poiDb.loadDefaultPois();
			if (pc == null)
			{
				return;
			}

			searchPoiCollection(pc);

			_poiDb.unloadPoiCollection(pc);
		}
		catch (Exception e)
		{
			//way points that cannot be loaded are skipped
		}
	}
	
	private void searchAllMaps()
	{
		// A fresh result collection on each call, so a run never carries over earlier matches.
		_searchResults = PoiDb.createPoiCollection();
		MapDb mapDb = MapDb.getInstance();
		Enumeration e = mapDb.keys();
		int quadsSearched = 0;
		while (e.hasMoreElements())
		{
			if (getCancelled()) return;
			String path = (String) e.nextElement();
			MapViewParams vp = mapDb.getMapViewParams(path);
			if (vp == null)
			{
				continue;
			}
			if (!isQuadCandidateForSearch(vp, _latitude, _longitude))
			{
				continue;
			}
			searchOneMap(path);
			quadsSearched++;
			if (quadsSearched >= MAX_QUADS_TO_SEARCH)
			{
				break;
			}
		}
		searchWayPoints();
		
	}
	
	public boolean getCancelled()
	{
		return _cancelled;
	}
	public void cancel() {
		_cancelled = true;
	}
	
	/**
	 * On success the listener gets the matches and an empty message; on an escaping exception it
	 * gets the error text and null results.
	 */
	public void execute()
	{
		try
		{
			searchAllMaps();
			if (!getCancelled())
			{
				_listener.searchResults(false, "", _searchResults);
			}
		}
		catch (Exception e)
		{
			if (!getCancelled())
			{
				_listener.searchResults(true, e.toString(), null);
			}
		}
	}

	public void run() {
		execute();
	}
}
