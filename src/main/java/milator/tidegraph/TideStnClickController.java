package milator.tidegraph;

import milator.mbglintf.OverlayViewControllerDefaultImpl;
import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.Dbg;

/**
 * Use this to process tide station clicks on the map display
 * 
 */
public class TideStnClickController extends OverlayViewControllerDefaultImpl  {
    private TrackListScreenNavigator _trackNavigator;
    public TideStnClickController(TrackListScreenNavigator trackNavigator) {
        _trackNavigator = trackNavigator;
    }
    @Override
    public boolean handleSingleTap(float x, float y) {
        /**
         * A single tap is issued on the mapview. We need to determine if it
         * was issued on an tide station. We do it by querying from
         * the map whether it contains a tide station.
         */
        boolean dontPassThroughToAnyOtherHandler = false;
        // With tides and currents disabled, taps are never consumed here.
        if (TrackStorePreferences.getInstance().getTideCurrentsEnabled()) {
            // Get the tide station id clicked
            String tideStationIdClicked = _trackNavigator.getContainerMapView().getMapView().getTideStationClicked(x, y);
            // Null means no station lies under the tap, and the tap passes on to other handlers.
            if (tideStationIdClicked != null) {
                Dbg.println("mbgl:Clicked on stationid:%" + tideStationIdClicked);


                // Consuming the tap keeps other handlers from acting on a station click.
                dontPassThroughToAnyOtherHandler = true;
                _trackNavigator.displayTideForStation(tideStationIdClicked);
            }
        } 
        return dontPassThroughToAnyOtherHandler;
    }
}
