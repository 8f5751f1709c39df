/*
 * Plays stored tracks back on the map by handing TrackStore entries to a TrackAnimator, which a
 * java.util.Timer runs every 20 ms and which reports positions back through the
 * TrackAnimationRenderer callbacks. Each reported position and its attribute text are saved in
 * fields and then applied on the UI thread: the map is recentred, one ball marker in its own
 * marker group is created or moved, and a text label shows the attributes. The expected order is
 * addTrackStoreEntryToAnimate to build the animator, then startAnimation to add the label and
 * start the timer, then clearAction to cancel the timer, finish the animator and remove the marker
 * group and label on the UI thread.
 */
package milator.mbglintf;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Timer;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.map.TrackAnimationRenderer;
import milator.map.TrackAnimator;
import milator.storage.TrackStore;
import milator.view.R;

class PlayAnimationOverlayViewController
        implements TrackAnimationRenderer {
    private MapViewLayout _mlv;
    /**
     * 0 means no marker group exists yet; prepareMarkerGroup creates it on first use and
     * removeExistingMarkerGroup sets it back to 0.
     */
    private long _markerGroup = 0;
    /**
     * Id of the single ball marker inside _markerGroup; 0 means moveMarkerToNewLocation still has
     * to add it.
     */
    private long _marker = 0;
    private TrackAnimator _animator = null;
    Timer _animationId = null;
    /**
     * Period in milliseconds for scheduleAtFixedRate, so the animator runs about 50 times a
     * second.
     */
    private static int ANIMATION_PERIOD = 20;
    private TextView _textLabel;

    /**
     * Latest position given to setAnimateLonLatPoint; updateUIElements reads it later on the UI
     * thread, and null means there is nothing to draw yet.
     */
    GridPosition _currPoint;
    String _currPointAttrs;

    PlayAnimationOverlayViewController(MapViewLayout mlv) {
        _mlv = mlv;
        _currPoint = null;
        _currPointAttrs = "";
        _textLabel = null;
    }

    /**
     * Removes the marker group and then the label, if one was added; finishAnimation posts this to
     * the UI thread.
     */
    void deallocObject() {
        removeExistingMarkerGroup();

        if (_textLabel != null) {
            _mlv.removeViewFromTop(_textLabel);
        }
    }

    private void removeExistingMarkerGroup() {
        if (_markerGroup != 0) {
            MapView mv = _mlv._mapView;
            mv.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
    }

    /**
     * Screen-coordinate points are ignored; only the lon/lat callback below drives this overlay.
     */
    @Override
    public void setAnimatePoint(CanvasPoint point, String attrs) { }

    @Override
    public void setAnimateLonLatPoint(GridPosition location, String attrs) {
        // The values are stored first and applied later on the UI thread, where view and map
        // changes belong; the runnable reads the fields when it runs, so a newer point may replace
        // these before then.
        _currPoint = location;
        _currPointAttrs = attrs;

        ((Activity) _mlv.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                updateUIElements();
            }
        });
    }

    /**
     * The map is recentred on every point in updateUIElements, so this callback has nothing left
     * to do.
     */
    @Override
    public void changeMapCenter(GridPosition center) { }

    @Override
    public void animationDone() {
        _mlv.clearPlayTracks();
    }

    private void updateUIElements() {
        if (_textLabel != null) {
            /*
             * Text should be changed because either it is a new text,
             * or this is the first point of the animation, so the text
             * is ""
             */
            if (_currPointAttrs != null) {
                String existingText = _textLabel.getText().toString();
                // setText runs only when the text changed, so a tick that repeats the same
                // attributes does not touch the label.
                if (!existingText.equals(_currPointAttrs)) {
                    _textLabel.setText(_currPointAttrs);
                }
            }
        }

        if (_currPoint != null) {
            WGS84Position wgs84pos = _currPoint.getAsWGS84Position();
            double longitude = wgs84pos.longitude;
            double latitude = wgs84pos.latitude;

            // The marker calls take floats, while the map is moved with the full double values.
            float fLon = (float) longitude;
            float fLat = (float) latitude;

            _mlv.moveMapToLonLat(longitude, latitude);
            moveMarkerToNewLocation(fLon, fLat);
        }
    }

    /**
     * Creates the group only on first use, then shows it when hide is false and hides it when hide
     * is true.
     */
    private void prepareMarkerGroup(boolean hide) {
        MapView view = _mlv._mapView;

        if (_markerGroup == 0) {
            _markerGroup = view.makeAndAddMarkerGroup();
        }

        if (hide == true) {
            view.setMarkerGroupVisibility(_markerGroup, false);
        } else {
            view.setMarkerGroupVisibility(_markerGroup, true);
        }
    }

    private void moveMarkerToNewLocation(float longitude, float latitude) {
        prepareMarkerGroup(false);

        MapView view = _mlv._mapView;
        // The first point adds the ball icon at its density, centred on the position; every later
        // point only moves that marker.
        if (_marker == 0) {
            String imageName = GetIconPaths.get_ball_icon_path();
            float density = GetIconPaths.get_ball_density();
            _marker = view.addMarkerAtLonLat(
                    _markerGroup, true,
                    longitude, latitude,
                    imageName, true, MapView.CENTER,
                    density);
        } else {
            view.moveMarkerToLonLat(_markerGroup, _marker,
                    longitude, latitude, true);
        }
    }

    /**
     * All entries go into one animator created on first use; startAnimation starts nothing unless
     * at least one entry was added here.
     */
    public void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry tse) {
        if (_animator == null) {
            _animator = new TrackAnimator(this, null, null);
        }

        _animator.addTrackStoreEntry(tse);
    }

    private void addTextLabel() {
        _textLabel = (TextView) ((Activity) _mlv.getContext()).getLayoutInflater().inflate(R.layout.speed_bearing_feedback, null);
        _textLabel.setText("--");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        _mlv.addViewOnTop(_textLabel, params);
    }

    /* public interface */
    public void startAnimation() {
        // The label is added before the timer starts, so updateUIElements can write the first
        // attributes to it; the point fields are reset so no position from an earlier run is
        // shown.
        addTextLabel();
        _currPoint = null;
        _currPointAttrs = "";

        if (_animator != null) {
            // The timer is created only when initAnimate returns true; otherwise the label is
            // shown but nothing moves.
            if (_animator.initAnimate(this,
                    null,null) == true) {
                _animationId = new Timer();
                // A delay of 0 makes the first tick run immediately; later ticks follow every
                // ANIMATION_PERIOD ms.
                _animationId.scheduleAtFixedRate(_animator, 0, ANIMATION_PERIOD);
            }
        }
    }

    /* Stop the animator, we are done with it */
    private void finishAnimation() {
        // The timer is cancelled before the animator is finished, so no further ticks are
        // scheduled for it.
        if (_animationId != null) {
            _animationId.cancel();
            _animationId = null;
        }

        if (_animator != null) {
            _animator.finishAnimation();
            _animator = null;
        }

        _animator = null;
        ((Activity) _mlv.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                // View removal is posted to the UI thread, which Android requires for changes to
                // views.
                deallocObject();
            }
        });
    }

    /**
     * Package-level stop entry point: it ends playback and tears down the overlay.
     */
    void clearAction() {
        finishAnimation();
    }
}
