/*
 * Draws a set of tracks on the map as one polyline, plus one marker group that holds the points of
 * interest of every track. When a marker is tapped, it shows a bubble with that point's name. The
 * polyline and marker group are kept as numeric handles where 0 means none, so each redraw first
 * removes the old ones. deallocObject removes both along with the bubble overlay.
 */
package milator.mbglintf;

import com.mapbox.mapboxsdk.maps.BLCMarker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;

/* package */ class EdgeUniqueTrackOverlayManager
    implements MarkerTapListener
{
    private MapViewLayout _mlv = null;
    private long _polyLine = 0;
    private long _markerGroup = 0;
    private WayPointBubble _bubbleController;
    
    
    EdgeUniqueTrackOverlayManager(MapViewLayout  mlv)
    {
        _mlv = mlv;
        _polyLine = 0;
        _markerGroup = 0;
        _bubbleController = null;
    }
    
    /**
     * Removes the map objects, then the bubble overlay, leaving the manager ready for a fresh
     * addEdgeUniqueTrackArray.
     */
    void deallocObject()
    {
        removeExistingPolyline();
        removeExistingMarkerGroup();
        _mlv.removeOverlayViewController(_bubbleController);
        if (_bubbleController != null)
        {
            _bubbleController.deallocObject();
            _bubbleController = null;
        }
    }
    
    // Remove existing polyline
    private void removeExistingPolyline()
    {
        if (_polyLine != 0)
        {
            MapView mapView = _mlv._mapView;
            mapView.removePolyline(_polyLine);
            _polyLine = 0;
        }
    }
    
    private void removeExistingMarkerGroup()
    {
        if (_markerGroup != 0)
        {
            MapView mapView = _mlv._mapView;
            mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
    }
    
    /**
     * Replaces whatever was drawn before. Points of interest from every track that has them go
     * into one group, which the first such track creates; the tap callback is registered only at
     * that creation. If no track has points, neither a group nor a callback exists.
     */
    void addEdgeUniqueTrackArray(final Vector ouruniquetracks)
    {
        removeExistingPolyline();
        removeExistingMarkerGroup();
        
        MapView mapView = _mlv._mapView;
        
        long polyLine = MGLOverlayUtil.EdgeUniqueTrackArrayToPolyline(mapView, ouruniquetracks, 0, false);
        
        // Now add poi markers
        int numTracks = ouruniquetracks.size();
        for (int i = 0; i < numTracks; i++)
        {
            EdgeUniqueTrack eut = (EdgeUniqueTrack)ouruniquetracks.elementAt(i);
            if (eut.hasPois())
            {
                PoiCollection inCol = eut.getPois();
                boolean isFirstCollection = _markerGroup == 0;
                _markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(mapView, inCol, _markerGroup, false, true);
                if (isFirstCollection)
                {
                    mapView.markerGroupSetTapCallback(_markerGroup, this);
                }
            }
        }

        // The new polyline handle is stored only after the markers are built; the old one was
        // already removed above.
        _polyLine = polyLine;
    }

    /**
     * Shows the tapped marker's Poi name at its position; the bubble overlay is created and
     * registered on the first tap and reused afterwards.
     */
    @Override
    public void onMarkerClick(long markerGroup, long marker, int ind)
    {
        MapView mapView = _mlv._mapView;
        BLCMarker bubbleAtIndex = mapView.markerGroupMarkerAtIndex(markerGroup, ind);
        if (bubbleAtIndex != null)
        {
            Poi poi = (Poi)bubbleAtIndex.getUserData();
            if (poi != null)
            {
                String text = poi.getName();
                float lon = poi.getLongitude();
                float lat = poi.getLatitude();
                if (_bubbleController == null)
                {
                    _bubbleController = new WayPointBubble(_mlv.getContext(), _mlv);
                    _mlv.addOverlayViewController(_bubbleController, null);
                }
                _bubbleController.setText(text);
                _bubbleController.showNewBubbleAt(lon, lat);
            }
        }
    }
}
