/*
 * Turns app data into map overlays on MapView: POI collections become marker groups, and routes,
 * recorded tracks and raw coordinate arrays become polylines. Each builder takes an overlay id: 0
 * asks MapView to create a new overlay, a nonzero id reuses that overlay, and resetPrev clears it
 * before anything is added. The id is returned so the caller can pass it back next time. POI icons
 * are resolved through GetIconPaths into MarkerIconInfo. Edge labels take their units and formats
 * from TrackStorePreferences, and when magnetic bearing is on, true bearings are converted using
 * the declination from the current map view.
 */
package milator.mbglintf;

import android.graphics.Color;
import android.util.Log;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.util.BearingUtil;
import milator.util.Dbg;
import milator.util.FloatVector;
import milator.util.MGLMapHelper;

public class MGLOverlayUtil
{
    /**
     * Holds the arguments that addMarker takes for one marker image: its path, its density and its
     * anchor.
     */
    public static class MarkerIconInfo {
	public String urlpath;
	public float imageDensity;
	public int anchorPosition;
    }

    /**
     * Returns the default marker image and density for any POI.
     */
    private static MarkerIconInfo getDefaultIconPathForPoi(Poi poi)
    {
	MarkerIconInfo toret = new MarkerIconInfo();
        int anchorPosition = MapView.BOTTOM_CENTER;
	toret.urlpath = GetIconPaths.get_default_marker_icon_path();
	toret.imageDensity = GetIconPaths.get_default_marker_density();

	return toret;
    }

    /**
     * Names ending in "_marker" map to styles/naut_images/<name>.png at density 3.0, for example
     * "orange_marker". Any other non-empty name maps to the imak folder at 2.0, so "tide" gives
     * styles/naut_images/imak/tide.png. A null or empty name gets the default marker. Each of
     * these branches anchors at the bottom centre.
     */
    public static MarkerIconInfo getIconPathForIconName(String iconName)
    {
	if (iconName != null && !iconName.equals(""))
	{
	    MarkerIconInfo toret = new MarkerIconInfo();
	    if (iconName.endsWith("_marker"))
	    {
		toret.imageDensity = GetIconPaths.get_pinmarker_icon_density(iconName);
                toret.urlpath = GetIconPaths.get_pinmarker_icon_path(iconName);
                toret.anchorPosition = MapView.BOTTOM_CENTER;
	    }
	    else
	    {
		toret.imageDensity = 2.0f;
		toret.anchorPosition = MapView.BOTTOM_CENTER;
                toret.urlpath = GetIconPaths.get_imak_icon_path(iconName);
	    }
	    return toret;
	}

        MarkerIconInfo toret = new MarkerIconInfo();
        toret.urlpath = GetIconPaths.get_default_marker_icon_path();
        toret.imageDensity = GetIconPaths.get_default_marker_density();
        toret.anchorPosition = MapView.BOTTOM_CENTER;
        return toret;
    }

    /**
     * A POI with no icon name, or whose name resolves to an empty path, gets the default marker.
     */
    static MarkerIconInfo getIconPathForPoi(Poi poi)
    {
        String iconName = poi.getIconName();
        if (iconName != null && !iconName.equals(""))
        {
            MarkerIconInfo toret = getIconPathForIconName(iconName);
            if (toret.urlpath.equals(""))
            {
                return getDefaultIconPathForPoi(poi);
            }
            else
                return toret;
        }
        else
        {
            return getDefaultIconPathForPoi(poi);
        }
    }

    /**
     * Without resetPrev, reusing an id adds to the markers already there. Every POI is placed at
     * its x and y with the collection's single zoom level. It is labelled with its name only when
     * addDescription is set and the name is not null, and the Poi itself goes to addMarker as the
     * last argument.
     */
    static long PoiCollectionToMarkerGroup(MapView contextView, PoiCollection pc,
            long overlayId, boolean resetPrev, boolean addDescription)
    {
        if (overlayId == 0)
        {
            overlayId = contextView.makeAndAddMarkerGroup();
        }
        if (resetPrev)
        {
            contextView.markerGroupClear(overlayId, false);
        }

        int zoomLevel = pc.getZoom();
        // add markers
        for (Enumeration<Poi> poiEnum = pc.getPois(); poiEnum
                .hasMoreElements();)
        {
            Poi poi = poiEnum.nextElement();
            int x = poi.getX();
            int y = poi.getY();
            String desc = "";
            if (addDescription) {
                String inDesc = poi.getName();
                if (inDesc != null) desc = inDesc;
            }

            MarkerIconInfo overlayIconPathInfo = getIconPathForPoi(poi);

            contextView.addMarker(overlayId, true,
                    x, y, zoomLevel, overlayIconPathInfo.urlpath, false,
                    overlayIconPathInfo.anchorPosition, overlayIconPathInfo.imageDensity,
                    0.0f, desc, poi);
        }
        // The rendering bucket is updated once after all markers are added, not once per marker.
        contextView.markerGroupUpdateRenderingBucket(overlayId);
        return overlayId;
    }

    /**
     * Adds to the group without clearing it and without descriptions.
     */
    static long PoiCollectionToMarkerGroup(MapView contextView, PoiCollection pc,
            long overlayId)
    {
        return PoiCollectionToMarkerGroup(contextView, pc, overlayId, false, false);
    }

    /**
     * Returns null when edge labels are turned off or when the route has no edge distances or
     * directions. Otherwise it returns one string per edge, made of the distance, its units, the
     * bearing and the bearing suffix. Magnetic conversion needs one more vertex than there are
     * edges: 5 vertices give 4 edges. On a mismatch, the problem is logged and every edge falls
     * back to its true bearing.
     */
    static Vector EditableRouteToLabels(EditableRoute route)
    {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        boolean needMagneticBearing = prefs.getMagneticBearingEnabled();
        Vector toret = null;
        
        int numLonLatEntries = 0;

        float[] longitudes = null;
        float[] latitudes = null;

        if (needMagneticBearing) 
        {
            // we need the lat/lon vectors
            FloatVector lonvec = route.getLongitudeArray();
            // The loop reads only indices below numEdges, and the size check keeps those below the
            // number of vertices.
            longitudes = lonvec.getRawArray();
            latitudes = route.getLatitudeArray().getRawArray();
            numLonLatEntries = lonvec.size(); 
        }
        
        FloatVector edgeDistances = route.getEdgeDistances();
        FloatVector edgeDirections = route.getEdgeDirections();

        boolean showDistAndDirection = ((edgeDistances != null)
                && (edgeDirections != null)
                && prefs.getDrawEdgeDistAndDirection());

        if (showDistAndDirection)
        {
            toret = new Vector();
            String distUnits = prefs.getDistanceUnits();
            int numEdges = edgeDistances.size();

            if (needMagneticBearing)
            {
                if (numEdges != (numLonLatEntries - 1)) {
                    Dbg.println("mbgl:IllegalStateException:Number of edges:" + numEdges + "!=" + (numLonLatEntries - 1));
                    needMagneticBearing = false;
                }
            }

            String bearingsuffix = prefs.getBearingTypeSuffix();

            for (int i = 0; i < numEdges; i++)
            {
                float dist = edgeDistances.elementAt(i);
                float bearing = edgeDirections.elementAt(i);
                if (needMagneticBearing)
                {
                    float lon = longitudes[i];
                    // Edge i is converted using the declination at its start vertex i.
                    float lat = latitudes[i];

                    MapView contextView = (MapView) MGLMapHelper
                            .getCurrentMapView();
                    // If there is no current map view, this edge keeps its true bearing.
                    if (contextView != null)
                    {
                        bearing = (float) BearingUtil
                                .magneticHeadingFromTrueHeading(
                                        bearing,
                                        contextView
                                                .declinationForCoordinateAtCurrTime(
                                                        lat, lon, 0.0, 0));
                    }
                }

                String distBearingStr = prefs.getDistance(dist) + " "
                        + distUnits + ", " + prefs.getBearing(bearing)
                        + bearingsuffix;
                toret.addElement(distBearingStr);
            }
        }
        return toret;
    }

    /**
     * The dark scheme draws lines in a fixed colour; otherwise they are drawn in black.
     */
    private static void setPolylineColorBasedOnMode(MapView contextView, long overlayId)
    {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        if (prefs.isDarkSchemeOn())
        {
            contextView.polylineSetColor(overlayId, 0xFFDAA520);
        }
        else
        {
            contextView.polylineSetColor(overlayId, Color.BLACK);
        }
    }

    /**
     * A null route returns 0 and creates nothing, even when a nonzero id was passed in. The caller
     * then holds 0 and gets a new polyline on its next call.
     */
    static long EditableRouteToPolyline(MapView contextView, EditableRoute route,
	    long overlayId, boolean resetPrev, boolean labelPerEdge)
    {
	if (route == null) return 0;
        if (overlayId == 0)
        {
            overlayId = contextView.makeAndAddPolyline();
        }
        if (resetPrev)
        {
            contextView.polylineClear(overlayId, false);
        }

        FloatVector lonvec = route.getLongitudeArray();
        FloatVector latvec = route.getLatitudeArray();
        float lonary[] = lonvec.getRawArray();
        float latary[] = latvec.getRawArray();
        // The point count comes from the longitude vector, so the latitude vector must hold at
        // least as many entries.
        int latlonSize = lonvec.size();

	// labels
	Vector labels = null;
	if (labelPerEdge)
	{
	    labels = EditableRouteToLabels(route);
	}

        setPolylineColorBasedOnMode(contextView, overlayId);

        // add all the points to the polyline
        contextView.polylineAddLineSegment(overlayId, lonary, latary,
		latlonSize, true, labels);
    	
        return overlayId;
    }

    static long EditableRouteToPolyline(MapView contextView, EditableRoute route,
            long overlayId)
    {
        return EditableRouteToPolyline(contextView, route, overlayId, false, false);
    }

    /**
     * The array goes through the same interleaved-array overload used for tracks, with size
     * counting floats. A non-null descr becomes the segment's only label, and a null descr gives
     * no labels.
     */
    static long FloatArrayToPolyline(MapView contextView, float[] fArray, int size,
	    long overlayId, boolean resetPrev, String descr)
    {
        if (overlayId == 0)
        {
            overlayId = contextView
                    .makeAndAddPolyline();
        }
        if (resetPrev)
        {
            contextView.polylineClear(overlayId, false);
        }

	Vector labels = null;
	if (descr != null) {
	    labels = new Vector();
	    labels.addElement(descr);
	}

        contextView.polylineAddLineSegment(overlayId, fArray, size, false, labels);
        contextView.polylineUpdateRenderingBucket(overlayId);

        return overlayId;
    }

    /**
     * traceSize counts floats, not points, so 10 floats are 5 lon/lat pairs and 4 edges are
     * expected. The result is null when labels are off or the edge data is missing.
     */
    static Vector EdgeUniqueTrackToLabels(EdgeUniqueTrack t, float[] lonLatArray, int traceSize)
    {
	TrackStorePreferences prefs = TrackStorePreferences.getInstance();
	
	FloatVector edgeDistances = t.getEdgeDistances();
	FloatVector edgeDirections = t.getEdgeDirections();

        boolean showDistAndDirection = ((edgeDistances != null) && (edgeDirections != null) && prefs.getDrawEdgeDistAndDirection());

	if (showDistAndDirection)
	{
	    Vector toret = new Vector();
	    String distUnits = prefs.getDistanceUnits();

	    int numEdges = edgeDistances.size();

            boolean needMagneticBearing = prefs.getMagneticBearingEnabled();
            if (needMagneticBearing)
            {
                int numLonLatEntries = traceSize / 2;
                if (numEdges != (numLonLatEntries - 1))
                {
                    Dbg.println("mbgl:EdgeUniqueTrackToLabels:IllegalStateException:Number of edges:" + numEdges + "!=" + (numLonLatEntries - 1));
                    needMagneticBearing = false;
                }
            }
            
            String bearingsuffix = prefs.getBearingTypeSuffix();
	    for (int i = 0; i < numEdges; i++)
	    {
		float dist = edgeDistances.elementAt(i);
		float bearing = edgeDirections.elementAt(i);
                if (needMagneticBearing)
                {
                    // Edge i starts at pair i, with the longitude at index 2i and the latitude at
                    // 2i+1.
                    int aryIndex = i*2;
                    float lon = lonLatArray[aryIndex];
                    float lat = lonLatArray[aryIndex + 1];
                    
                    MapView contextView = (MapView)MGLMapHelper.getCurrentMapView();
                    if (contextView != null)
                    {
                            bearing = (float) BearingUtil.magneticHeadingFromTrueHeading(bearing, contextView.declinationForCoordinateAtCurrTime(lat, lon, 0.0, 0));
                    }
                }

		String distBearingStr = prefs.getDistance(dist) + " " + distUnits + ", " + prefs.getBearing(bearing) + bearingsuffix; 
		toret.addElement(distBearingStr); 
	    }
	    return toret;
	}
	else
	{
	    return null;
	}
    }

    /**
     * trackList must hold only EdgeUniqueTrack objects. Each track is added as a separate segment
     * of one polyline, with its own labels. The colour is set once before the loop, and the bucket
     * is updated once after it.
     */
    static long EdgeUniqueTrackArrayToPolyline(MapView contextView, Vector trackList,
	    long overlayId, boolean resetPrev)
    {
        if (overlayId == 0)
        {
            overlayId = contextView.makeAndAddPolyline();
        }
        if (resetPrev)
        {
            contextView.polylineClear(overlayId, false);
        }

        setPolylineColorBasedOnMode(contextView, overlayId);

        int numTracks = trackList.size();
        for (int i = 0; i < numTracks; i++)
        {
            EdgeUniqueTrack t = (EdgeUniqueTrack) trackList.elementAt(i);
            FloatVector latlonpairs = t.getAsLonLatArray();
            // A track with no lon/lat array yet is skipped, so the other tracks still draw.
            if (latlonpairs == null) {
                Log.d("mbgl",
                        "getAsLonLatArray returned nil. Why was it not set in background thread.");
                continue;
            }

            float lonLatArray[] = latlonpairs.getRawArray();
            int traceSize = latlonpairs.size();
	    
	    Vector labels = EdgeUniqueTrackToLabels(t, lonLatArray, traceSize);

            contextView.polylineAddLineSegment(overlayId, lonLatArray, traceSize, false, labels);
        }
        contextView.polylineUpdateRenderingBucket(overlayId);

        return overlayId;
    }

    /**
     * Wraps the single track in a Vector, so one track goes down the same path as a list.
     */
    static long EdgeUniqueTrackToPolyline(MapView contextView, EdgeUniqueTrack t,
	    long overlayId, boolean resetPrev)
    {
	Vector tmp = new Vector();
	tmp.addElement(t);
	return EdgeUniqueTrackArrayToPolyline(contextView, tmp, overlayId, resetPrev);
    }
}
