/*
 * Draws the track that is being recorded live, read from TrackManager's realtime EdgeUniqueTrack:
 * one polyline for the recorded edges, a short line to the latest position, and a marker group for
 * the track's POIs. Updates run at construction and in movementOcurred, the RealtimeTrackRenderer
 * callback; the object registers itself with TrackManager in OnActivityResume and unregisters in
 * OnActivityPause. Map objects are changed only on the main thread: updateOverlay runs directly
 * there and otherwise reposts itself through runOnUiThread. The edge polyline and the markers are
 * rebuilt only when the edge or POI count differs from the last one seen, while the line to the
 * latest position is refreshed on every update.
 */
package milator.mbglintf;

import android.app.Activity;
import android.os.Looper;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.RealtimeTrackRenderer;
import milator.tracker.TrackManager;

class RealtimeTrackOverlay implements RealtimeTrackRenderer, MarkerTapListener
{
    MapViewLayout _mapViewLayout;
    MapView _mapView;
    Activity _activity;

    /**
     * Polyline ids; 0 means the line has not been created yet.
     */
    long _trackEdgesLine = 0;
    long _lineToLastPoint = 0;
    /**
     * Edge count seen at the last update, compared to skip redraws that would change nothing.
     */
    int _lastTrackEdgesLineSize = 0;

    long _markerGroup = 0;
    /**
     * POI count seen at the last update, used the same way for the markers.
     */
    int _lastPoiSize = 0;

    private final static float s_tracklinewidth = 5.0f;
    private final static int s_tracklinecolor = 0xFFFF1493;
    /**
     * Buffer that getLineToLastPoint fills; 4 values hold the two end points of that line.
     */
    float _lonlatarray[] = new float[4];

    //---------------------------------------
    RealtimeTrackOverlay(MapViewLayout mlv) {
        _mapViewLayout = mlv;
        _mapView = mlv._mapView;

        _activity = (Activity)_mapViewLayout.getContext();

        _trackEdgesLine = 0;
        _lineToLastPoint = 0;
        _lastTrackEdgesLineSize = 0;

        _markerGroup = 0;
        _lastPoiSize = 0;

        // Draws the current state at once, so a track already being recorded appears without
        // waiting for the next movement.
        updateOverlay();
    }

    //---------------------------------------
    void deallocObject() {
        if (_trackEdgesLine != 0) {
            MapView mv = _mapView;
            mv.removePolyline(_trackEdgesLine);
            _trackEdgesLine = 0;
        }

        if (_lineToLastPoint != 0) {
            MapView mv = _mapView;
            mv.removePolyline(_lineToLastPoint);
            _lineToLastPoint = 0;
        }

        if (_markerGroup != 0) {
            MapView mv = _mapView;
            mv.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }

        // Clearing _mapView makes any update already posted to the UI thread skip itself.
        _mapViewLayout = null;
        _mapView = null;
    }

    //---------------------------------------
    void updateMarkers() {
        EdgeUniqueTrack realtimeEdgeUniqueTrack = TrackManager.getRealtimeEdgeUniqueTrack();
        if (realtimeEdgeUniqueTrack == null ||
                realtimeEdgeUniqueTrack.hasPois() == false) {
            // Resetting the count means that when POIs appear again their count differs from it
            // and they are drawn.
            _lastPoiSize = 0;
            return;
        }
        PoiCollection poiCollection = realtimeEdgeUniqueTrack.getPois();
        MapView mv = _mapView;
        int size = poiCollection.getSize();
        if (_markerGroup == 0) {
            // The first call passes 0 and keeps the new group id; the tap callback is registered,
            // though onMarkerClick does nothing.
            _markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(mv, poiCollection, _markerGroup);
            mv.markerGroupSetTapCallback(_markerGroup, this);
        } else {
            //
            // if the previous size and the size are same, do not do anything.
            //
            if (size != _lastPoiSize) {
                MGLOverlayUtil.PoiCollectionToMarkerGroup(mv, poiCollection, _markerGroup);
            }
        }
        _lastPoiSize = size;
    }

    //---------------------------------------
    private void setLineColorWidth(long trackLine) {
        MapView mv = _mapView;
        mv.polylineSetColor(trackLine, s_tracklinecolor);
        mv.polylineSetWidth(trackLine, s_tracklinewidth);
    }

    //---------------------------------------
    void updatePolylines() {
        EdgeUniqueTrack realtimeEdgeUniqueTrack = TrackManager.getRealtimeEdgeUniqueTrack();
        int size = 0;

        if (realtimeEdgeUniqueTrack != null) {
            size = realtimeEdgeUniqueTrack.getSize();
            if (size > 0) {
                MapView mv = _mapView;
                if (_trackEdgesLine == 0) {
                    _trackEdgesLine = MGLOverlayUtil.EdgeUniqueTrackToPolyline(
                            mv,
                            realtimeEdgeUniqueTrack,
                            _trackEdgesLine, true);
                    // New polylines get the fixed colour and a width of 5; a rebuild below sets
                    // both again.
                    setLineColorWidth(_trackEdgesLine);
                } else {
                    /*
                     * if the current size and the last seen size are same, do not update
                     * otherwise re-update the track itself
                     */
                    if (size != _lastTrackEdgesLineSize) {
                        MGLOverlayUtil.EdgeUniqueTrackToPolyline(
                                mv,
                                realtimeEdgeUniqueTrack,
                                _trackEdgesLine, true);
                        setLineColorWidth(_trackEdgesLine);
                    }
                }
            }

            // The return value is the number of values written; only a full 4 draws the line,
            // otherwise the existing line stays as it is.
            int ll_array_size = realtimeEdgeUniqueTrack.getLineToLastPoint(_lonlatarray);
            if (ll_array_size == 4) {
                if (_lineToLastPoint == 0) {
                    _lineToLastPoint = MGLOverlayUtil.FloatArrayToPolyline(
                            _mapView,
                            _lonlatarray, 4,
                            _lineToLastPoint, true,
                            null);
                    setLineColorWidth(_lineToLastPoint);
                } else {
                    // The existing line is updated in place and keeps its colour and width.
                    MGLOverlayUtil.FloatArrayToPolyline(
                            _mapView,
                            _lonlatarray, 4,
                            _lineToLastPoint, true,
                            null);
                }
            }
        }
        // Stored even when the track is missing, as 0, so a track that appears later is drawn in
        // full.
        _lastTrackEdgesLineSize = size;
    }

    //---------------------------------------
    private void updateOverlay() {
        // True only on the main thread, where the map may be changed directly.
        boolean run_on_ui_thread = ((Looper.myLooper() == Looper.getMainLooper()) ? true : false);
        if (run_on_ui_thread == true) {
            updatePolylines();
            updateMarkers();
        } else {
            postUpdateOverlay();
        }
    }

    //---------------------------------------
    void postUpdateOverlay() {
        // run the update on the UI thread; skipped once the overlay is deallocated
        _activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        // Skips the update if deallocObject ran after this was posted.
                        if (_mapView != null) {
                            updateOverlay();
                        }
                    }
                }
        );
    }

    //---------------------------------------
    // Implement RealtimeTrackRenderer

    @Override
    public void movementOcurred() {
        // Each reported movement refreshes the lines and markers, on the UI thread when called
        // from elsewhere.
        updateOverlay();
    }

    //---------------------------------------
    // Implement MarkerTapListener
    @Override
    public void onMarkerClick(long markerGroupId, long markerId, int markerIndex) {
    }

    //---------------------------------------
    // public interfaces

    //---------------------------------------
    public void OnActivityPause() {
        // Clears the renderer so TrackManager no longer refers to this overlay while the activity
        // is paused.
        TrackManager.setRealtimeTrackRenderer(null);
    }

    //---------------------------------------
    public void OnActivityResume() {
        // Registers again on resume; the overlay is already current only if updates arrived before
        // the pause.
        TrackManager.setRealtimeTrackRenderer(this);
    }

}
