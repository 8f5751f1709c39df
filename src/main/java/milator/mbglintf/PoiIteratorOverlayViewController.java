/*
 * Shows a POI collection as tappable map markers and lets the user step through the POIs with
 * previous and next buttons, with a title bubble over the current POI. A PoiDrawInfo built in the
 * constructor supplies per-mode iterators whose underlying collection is the source for markers,
 * bubble text and index checks, so marker, iterator and collection indexes are used as the same
 * number. Marker taps, button clicks and setSelectedPoi all end in showBubbleForPoi, which records
 * the index that a later bubble tap passes to SingleWayPointActions. addUIElementsToMap and
 * removeUIElementsFromMap put the markers and controls in place and take them away again, while
 * the remove and change methods edit single markers where they stand.
 */
package milator.mbglintf;

import android.view.View;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import milator.map.PoiDrawInfo;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.view.BidirIterController;

class PoiIteratorOverlayViewController implements MarkerTapListener, BubbleViewControllerBase.BubbleViewTappedListener {
    private MapViewLayout _mlv;
    /**
     * Mode handed to PoiDrawInfo and its iterators; the constructor sets 0.
     */
    int _mode;

    /**
     * 0 means no markers are on the map; the remove and change methods do nothing while it is 0.
     */
    private long _markerGroup = 0;
    private PoiDrawInfo _poiDrawInfo;

    /**
     * Index of the POI whose bubble was shown last, -1 until one is shown; bubbleViewTapped acts
     * on it.
     */
    private int _currBubbleIndex = -1;
    private WayPointBubble _bubbleViewController;

    /**
     * Titles of this length or more are cut: a 25-character name becomes its first 22 characters
     * plus "..", and a name of exactly 22 characters also gets "..".
     */
    private static final int MAX_LEN_TO_ELLIPSIZE = 22;
    private BidirIterController _poiIterController;
    /**
     * Created on the first bubble tap and reused after that.
     */
    private SingleWayPointActions _swpa = null;

    //--------------------------------------------
    PoiIteratorOverlayViewController(MapViewLayout mlv, PoiCollection poiCollection,
                                     BidirIterController iterController) {
        _mlv = mlv;
        _mode = 0;
        _poiIterController = iterController;
        // The listener fields are set by their initialisers before this constructor body runs, so
        // they are not null here.
        _poiIterController.setNextIterClickListener(_nextPoiButtonClicked);
        _poiIterController.setPrevIterClickListener(_prevPoiButtonClicked);

        _poiDrawInfo = new PoiDrawInfo();
        _poiDrawInfo.init(poiCollection,
                -1, (short)_mode);

        _markerGroup = 0;
        _bubbleViewController = null;
    }

    //--------------------------------------------
    private void deallocObject() {
        if (_markerGroup != 0) {
            MapView mv = _mlv._mapView;
            mv.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
        removeBubbleViewController();
    }

    //--------------------------------------------
    private void addMarkersForPOIs() {
        PoiCollection poiCollection = getPoiDrawInfo().getPoiIterator(_mode).getUnderlyingCollection();
        if (poiCollection != null) {
            MapView mv = _mlv._mapView;
            // The current group id goes in, 0 on the first call, and the returned id is kept; the
            // tap callback sends marker taps to onMarkerClick.
            _markerGroup = MGLOverlayUtil.PoiCollectionToMarkerGroup(
                    mv, poiCollection, _markerGroup, false, true);
            mv.markerGroupSetTapCallback(_markerGroup, this);
        }
    }

    //--------------------------------------------
    // Implement MarkerTapListener
    @Override
    public void onMarkerClick(long markerGroup, long marker, int markerIndex) {
        PoiCollection poiCollection = getPoiDrawInfo().getPoiIterator(_mode).getUnderlyingCollection();
        if (poiCollection != null) {
            int numPOIs = poiCollection.getSize();
            // markerIndex is used directly as the collection index, so it is checked against the
            // collection size first.
            if (markerIndex >= 0 && markerIndex < numPOIs) {
                final Poi poi = poiCollection.elementAt(markerIndex);
                // centerMap is false, so the map stays where the user tapped.
                showBubbleForPoi(poi, false, markerIndex);
            }
        }
    }

    //--------------------------------------------
    private void setUpBubbleViewController() {
        // The bubble is built once, registered with the layout and given this object as tap
        // listener; later calls reuse it.
        if (_bubbleViewController == null) {
            _bubbleViewController = new WayPointBubble(_mlv.getContext(), _mlv);
            _bubbleViewController.setUnderlineText(true);
            _mlv.addOverlayViewController(_bubbleViewController, null);
            _bubbleViewController.setTapListener(this);
        }
    }

    //--------------------------------------------
    private void removeBubbleViewController() {
        if (_bubbleViewController != null) {
            // The bubble is unregistered from the layout before it is released, and the field is
            // cleared so the next showBubbleForPoi builds a new one.
            _mlv.removeOverlayViewController(_bubbleViewController);
            _bubbleViewController.deallocObject();
            _bubbleViewController = null;
        }
    }

    //--------------------------------------------
    private void showBubbleForPoi(Poi poi, boolean centerMap, int poiIndex) {
        float latitude = poi.getLatitude();
        float longitude = poi.getLongitude();

        if (centerMap == true) {
            _mlv.moveMapToLonLat(longitude, latitude);
        }

        // The index is stored before the bubble is shown, so a tap on the bubble acts on this POI.
        _currBubbleIndex = poiIndex;
        setUpBubbleViewController();
        String poiTitle = poi.getName();
        if (poiTitle.length() >= MAX_LEN_TO_ELLIPSIZE) {
            poiTitle = poiTitle.substring(0, MAX_LEN_TO_ELLIPSIZE) + "..";
        }
        _bubbleViewController.setText(poiTitle);
        _bubbleViewController.showNewBubbleAt(longitude, latitude);
    }

    //--------------------------------------------
    // BubbleViewTappedListener
    @Override
    public void bubbleViewTapped() {
        if (_swpa == null) {
            // The layout's context must be a HelloActivity, or the cast fails.
            TrackListScreenNavigator tln = ((HelloActivity) _mlv.getContext())._trackNavigator;
            _swpa = new SingleWayPointActions(tln);
        }

        PoiCollection poiCollection = getPoiDrawInfo().getPoiIterator(_mode).getUnderlyingCollection();
        if (poiCollection != null) {
            int numPOIs = poiCollection.getSize();
            // Acts only when a bubble was shown for an index still inside the collection; the
            // bubble is hidden before the action screen opens.
            if (_currBubbleIndex != -1 && _currBubbleIndex >= 0 && _currBubbleIndex < numPOIs) {
                _bubbleViewController.setVisibility(View.GONE);
                _swpa.showActionsForPoi(_currBubbleIndex, poiCollection);
            }
        }
    }

    // PoiIterator methods

    //--------------------------------------------
    private PoiDrawInfo getPoiDrawInfo() {
        return _poiDrawInfo;
    }

    //--------------------------------------------
    private Poi nextPoi(int mode) {
        PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator(mode);
        // The iterator returns -1 when there is no next POI; nothing is shown and null is
        // returned.
        int index = iter.getNextPoi();
        Poi poi = null;
        if (index != -1) {
            PoiCollection underlying = iter.getUnderlyingCollection();
            poi = underlying.elementAt(index);
            showBubbleForPoi(poi, true, index);
        }
        return poi;
    }

    //--------------------------------------------
    private Poi previousPoi(int mode) {
        PoiDrawInfo.PoiIterator iter = getPoiDrawInfo().getPoiIterator(mode);
        // As in nextPoi, -1 from the iterator means nothing is shown and null is returned.
        int index = iter.getPreviousPoi();
        Poi poi = null;
        if (index != -1) {
            PoiCollection underlying = iter.getUnderlyingCollection();
            poi = underlying.elementAt(index);
            showBubbleForPoi(poi, true, index);
        }
        return poi;
    }

    //--------------------------------------------
    private boolean hasPreviousPoi(int mode) {
        // Without draw info both directions report false, which disables both buttons.
        if (_poiDrawInfo == null) {
            return false;
        } else {
            return getPoiDrawInfo().getPoiIterator(mode).hasPreviousPoi();
        }
    }

    //--------------------------------------------
    private boolean hasNextPoi(int mode) {
        if (_poiDrawInfo == null) {
            return false;
        } else {
            return getPoiDrawInfo().getPoiIterator(mode).hasNextPoi();
        }
    }

    //--------------------------------------------
    private BidirIterController.OnClickListener _nextPoiButtonClicked =
            new BidirIterController.OnClickListener() {
                @Override
                public void OnClick(View view) {
                    // After the step, both buttons are re-evaluated, so reaching the last POI
                    // disables next.
                    nextPoi(_mode);
                    showRelevantIterControls();
                }
            };

    //--------------------------------------------
    private BidirIterController.OnClickListener _prevPoiButtonClicked =
            new BidirIterController.OnClickListener() {
                @Override
                public void OnClick(View view) {
                    previousPoi(_mode);
                    showRelevantIterControls();
                }
            };

    //--------------------------------------------
    // Iterator control (flip forwards and backwards)

    private void showRelevantIterControls() {
        // Each button is enabled exactly when the iterator can still move in its direction.
        if (!hasPreviousPoi(_mode)) {
            _poiIterController.setPrevIterEnabled(false);
        } else {
            _poiIterController.setPrevIterEnabled(true);
        }

        if (!hasNextPoi(_mode)) {
            _poiIterController.setNextIterEnabled(false);
        } else {
            _poiIterController.setNextIterEnabled(true);
        }
    }

    //--------------------------------------------
    private void showPoiIterControls() {
        // The controls are shown first and then given their correct enabled state.
        _poiIterController.setVisibility(View.VISIBLE);
        showRelevantIterControls();
    }

    //--------------------------------------------
    private void hidePoiIterControls() {
        _poiIterController.setVisibility(View.GONE);
    }

    //--------------------------------------------
    // Public interfaces to PoiOverlayViewController

    void addUIElementsToMap() {
        // Markers come first so the map shows the POIs the buttons step through.
        addMarkersForPOIs();
        showPoiIterControls();
    }

    void removeUIElementsFromMap() {
        // Removes the marker group and the bubble, then hides the buttons.
        deallocObject();
        hidePoiIterControls();
    }

    void setSelectedPoi(Poi poi, int index) {
        showBubbleForPoi(poi, true, index);
        // The iterator is reset to the chosen index so next and previous step from this POI, and
        // the buttons then match that position.
        getPoiDrawInfo().getPoiIterator().reset(index);
        showRelevantIterControls();
    }


    void removePoiFromMap(int poiIndex) {
        PoiCollection poiCollection = getPoiDrawInfo().getPoiIterator().getUnderlyingCollection();
        if (poiCollection != null) {
            int numPOIs = poiCollection.getSize();
            if (poiIndex >= 0 && poiIndex < numPOIs && (_markerGroup != 0)) {
                MapView mv = _mlv._mapView;
                // The marker is looked up by the same index as the collection; 0 means there is
                // none, and nothing is removed.
                long poiMarker = mv.markerAtIndex(_markerGroup, poiIndex);
                if (poiMarker != 0) {
                    mv.removeMarker(_markerGroup, poiMarker, true);
                }
            }
        }
    }

    void changePoiIconOnMap(int poiIndex) {
        PoiCollection poiCollection = getPoiDrawInfo().getPoiIterator().getUnderlyingCollection();
        if (poiCollection != null) {
            int numPOIs = poiCollection.getSize();
            if (poiIndex >= 0 && poiIndex < numPOIs && (_markerGroup != 0)) {
                MapView mv = _mlv._mapView;
                long poiMarker = mv.markerAtIndex(_markerGroup, poiIndex);
                if (poiMarker != 0) {
                    Poi poi = poiCollection.elementAt(poiIndex);
                    // The icon path and density come from MGLOverlayUtil for this POI, so the
                    // marker shows the icon the POI now calls for.
                    MGLOverlayUtil.MarkerIconInfo iconInfo = MGLOverlayUtil.getIconPathForPoi(poi);
                    String imageName = iconInfo.urlpath;
                    float imageDensity = iconInfo.imageDensity;
                    mv.changeMarkerTextOrIcon(
                            _markerGroup, poiMarker,
                            true, imageName,
                            true, imageDensity);
                }
            }
        }
    }

    void changePoiTextOnMap(int poiIndex) {
        PoiCollection poiCollection = getPoiDrawInfo().getPoiIterator().getUnderlyingCollection();
        if (poiCollection != null) {
            int numPOIs = poiCollection.getSize();
            if (poiIndex >= 0 && poiIndex < numPOIs && (_markerGroup != 0)) {
                MapView mv = _mlv._mapView;
                long poiMarker = mv.markerAtIndex(_markerGroup, poiIndex);
                if (poiMarker != 0) {
                    Poi poi = poiCollection.elementAt(poiIndex);
                    String poiText = poi.getName();
                    // Unlike the bubble title, the marker text is the full name without
                    // shortening.
                    mv.changeMarkerTextToShow(
                            _markerGroup, poiMarker,
                            poiText,
                            true);
                }
            }
        }
    }
}
