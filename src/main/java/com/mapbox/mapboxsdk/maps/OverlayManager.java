/*
 * Keeps a registry of marker groups and polylines drawn on one MapView, gives each a positive int
 * id, and exposes id-based entry points (annotated @Keep so shrinkers leave them in place) that
 * look the object up and forward the call to it. Ids come from two counters that only grow, so an
 * id is never handed out twice, even after removal. An id that no longer resolves turns the call
 * into a silent no-op, or a 0, null or false result. Markers are addressed by a long that packs
 * the group id into the high 32 bits and the marker id into the low 32. Around a style change,
 * pauseForStyleReset detaches every registered object from the map and resumeAfterStyleReset
 * rebuilds them, so the two calls are meant to be paired.
 */
package com.mapbox.mapboxsdk.maps;

import androidx.annotation.Keep;

import java.util.Vector;

public class OverlayManager
{
    /**
     * The view given at construction; it supplies the pause flag and the icon reupload target, and
     * it is passed to every group and polyline this class creates.
     */
    private MapView _mapView;

    /**
     * Incremented after each creation and never decremented, so a removed group's id is not
     * reused; because group ids begin at 1, a packed marker handle is never 0, which leaves 0 free
     * to mean failure.
     */
    private int _nextMarkerGroupId; // Next ID to hand out, starting with 1.
    /**
     * Registered MarkerGroup objects in creation order; lookups scan it linearly by id, and tap
     * handling walks it front to back.
     */
    private Vector _markerGroupV;

    private int _nextPolyLineId; // Next ID to hand out, starting with 1.
    /**
     * Registered BLCPolyLine objects in creation order, scanned linearly by id.
     */
    private Vector _polylineV;

    // Have to use an object here so we can check for NULL to see if they've been allocated.
    private MGLUserIconManager iconManager = null;

    /**
     * Both lists start empty and both counters start at 1; nothing is placed on the map until
     * makeAndAddMarkerGroup or makeAndAddPolyline is called.
     */
    OverlayManager(MapView mapView) {
        _mapView = mapView;

        _nextMarkerGroupId = 1;
        _markerGroupV = new Vector();

        _polylineV = new Vector();
        _nextPolyLineId = 1;
    }

    /**
     * Creates the icon manager on first use, so resumeAfterStyleReset and onMapDestroy skip icon
     * work until some icon has been requested; the mapView argument is forwarded, not the stored
     * view.
     */
    String addOrGetImageIdFromMapSprite(MapView mapView, String iconName, float iconDensity) {
        if( iconManager == null ) {
            iconManager = new MGLUserIconManager();
        }
        return iconManager.addOrGetImageIdFromMapSprite( mapView, iconName, iconDensity );
    }

    boolean getPausedForStyleReset() {
        return _mapView.getPausedForStyleReset();
    }

    /**
     * Reuploads icon images first, then asks every marker group and then every polyline to rebuild
     * its rendering bucket; the objects are still listed because pausing never unregisters them.
     */
    void resumeAfterStyleReset() {
        // Add back in our icon images.
        if( iconManager != null ) {
            iconManager.reuploadAllIcons( _mapView );
        }

        // Add back in our subobjects after a style change.
        for( int i=0, markerGroupN = _markerGroupV.size(); i<markerGroupN; i++ ) {
            MarkerGroup iMarkerGroup = (MarkerGroup)_markerGroupV.elementAt( i );
            iMarkerGroup.updateRenderingBucket();
        }

        for( int i=0, polyLineN = _polylineV.size(); i<polyLineN; i++ ) {
            BLCPolyLine iPolyLine = (BLCPolyLine)_polylineV.elementAt( i );
            iPolyLine.updateRenderingBucket();
        }
    }

    /**
     * Takes every group and polyline off the map but leaves them registered, so their ids stay
     * valid and resumeAfterStyleReset can restore them; icons are not touched here.
     */
    void pauseForStyleReset() {
        // Remove our subobjects before a style change.
        for( int i=0, markerGroupN = _markerGroupV.size(); i<markerGroupN; i++ ) {
            MarkerGroup redMarkerGroup = (MarkerGroup)_markerGroupV.elementAt( i );
            redMarkerGroup.removeFromMap();
        }
        for( int i=0, polyLineN = _polylineV.size(); i<polyLineN; i++ ) {
            BLCPolyLine rpolyline = (BLCPolyLine)_polylineV.elementAt( i );
            rpolyline.removeFromMap();
        }
    }


    /**
     * Only drops the icon manager's cached image ids; registered groups and polylines stay in the
     * lists.
     */
    void onMapDestroy() {
        if( iconManager != null ) {
            iconManager.clearCachedImageIDs();
        }
    }

    // ----------------------------------------------------------------------
    //	MarkerGroup
    // ----------------------------------------------------------------------

    // Has to return packed (markerGroupId, markerId) so we can encode
    // which marker group this marker is within back into callbacks. This
    // makes calling back into the instance for this markerGroupId much
    // easier.  If this method returns 0(zero) then there's an error.
    private long addMarkerAtLonLat(long markerGroupId, boolean setFixedLatLon, double fixedLat, double fixedLon,
                           String text, boolean iconIsFileSet, int fileIndex, float fileScale, float fileRot,
                           int iconType, String iconName, Object cppInstType ) {
        // The group id arrives as a long but is cast to int, which keeps only its low 32 bits, so
        // callers must pass the plain group id and not a packed marker handle (casting a handle
        // would yield the marker id). An unknown group returns 0; otherwise, for group 3 and new
        // marker 5 the result is (3 << 32) | 5 = 12884901893.
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return 0; }

        MarkerGroup.UserMarker umarker = markerGroup.addMarkerAtLonLat( setFixedLatLon, fixedLat, fixedLon,
                                                                        text, iconIsFileSet, fileIndex, fileScale,
                                                                        fileRot, iconType, iconName, cppInstType );
        return pack_ints_to_long( markerGroup.getID(), umarker.getID() );
    }

    /**
     * Shortest overload: rotation 0, icon type IconIsFileUrl, an empty icon name and a null
     * instance object.
     */
    @Keep
    long addMarkerAtLonLat( long markerGroupId, boolean setFixedLatLon, double fixedLat, double fixedLon,
                           String text, boolean iconIsFileSet, int fileIndex, float fileScale ) {
        return addMarkerAtLonLat( markerGroupId, setFixedLatLon, fixedLat, fixedLon, text, iconIsFileSet,
                                  fileIndex, fileScale, 0, MarkerGroup.UserMarker.IconIsFileUrl, "", null );
    }

    /**
     * Same defaults as the previous overload, but with a caller-supplied rotation.
     */
    @Keep
    long addMarkerAtLonLat( long markerGroupId, boolean setFixedLatLon, double fixedLat, double fixedLon,
                           String text, boolean iconIsFileSet, int fileIndex, float fileScale, float fileRot ) {
        return addMarkerAtLonLat( markerGroupId, setFixedLatLon, fixedLat, fixedLon, text, iconIsFileSet,
                                  fileIndex, fileScale, fileRot, MarkerGroup.UserMarker.IconIsFileUrl, "", null );
    }

    /**
     * Passes the icon name and instance object through; the icon type is still IconIsFileUrl, as
     * in every public add overload in this class.
     */
    @Keep
    long addMarkerAtLonLat( long markerGroupId, boolean setFixedLatLon, double fixedLat, double fixedLon,
                           String text, boolean iconIsFileSet, int fileIndex, float fileScale, float fileRot,
                            String iconName, Object cppInstType ) {
        return addMarkerAtLonLat( markerGroupId, setFixedLatLon, fixedLat, fixedLon, text, iconIsFileSet,
                                  fileIndex, fileScale, fileRot, MarkerGroup.UserMarker.IconIsFileUrl, iconName,
                                  cppInstType );
    }


    // Has to return packed (markerGroupId, markerId) so we can encode
    // which marker group this marker is within back into callbacks. This
    // makes calling back into the instance for this markerGroupId much
    // easier.  If this method returns 0(zero) then there's an error.
    private long addMarker(long markerGroupId, boolean setFixedLatLon, double distanceOrBearing, double lat,
                           int zoomLevel, String text, boolean iconIsFileSet, int fileIndex, float fileScale, float fileRot,
                           int iconType, String iconName, Object cppInstType ) {
        // Same lookup, failure value and packing as addMarkerAtLonLat, but the position is handed
        // to the group as distanceOrBearing, lat and zoomLevel.
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return 0; }

        MarkerGroup.UserMarker umarker = markerGroup.addMarker( setFixedLatLon, distanceOrBearing, lat, zoomLevel,
                                                               text, iconIsFileSet, fileIndex, fileScale, fileRot,
                                                               iconType, iconName, cppInstType );
        return pack_ints_to_long( markerGroup.getID(), umarker.getID() );
    }

    /**
     * Defaults match the corresponding addMarkerAtLonLat overloads.
     */
    @Keep
    long addMarker( long markerGroupId, boolean setFixedLatLon, double distanceOrBearing, double lat,
                           int zoomLevel, String text, boolean iconIsFileSet, int fileIndex, float fileScale ) {
        return addMarker( markerGroupId, setFixedLatLon, distanceOrBearing, lat, zoomLevel, text, iconIsFileSet,
                          fileIndex, fileScale, 0, MarkerGroup.UserMarker.IconIsFileUrl, "", null );
    }

    @Keep
    long addMarker( long markerGroupId, boolean setFixedLatLon, double distanceOrBearing, double lat, int zoomLevel,
                    String text, boolean iconIsFileSet, int fileIndex, float fileScale, float fileRot ) {
        return addMarker( markerGroupId, setFixedLatLon, distanceOrBearing, lat, zoomLevel, text, iconIsFileSet,
                          fileIndex, fileScale, fileRot, MarkerGroup.UserMarker.IconIsFileUrl, "", null );
    }

    @Keep
    long addMarker( long markerGroupId, boolean setFixedLatLon, double distanceOrBearing, double lat, int zoomLevel,
                    String text, boolean iconIsFileSet, int fileIndex, float fileScale, float fileRot,
                    String iconName, Object cppInstType ) {
        return addMarker( markerGroupId, setFixedLatLon, distanceOrBearing, lat, zoomLevel, text, iconIsFileSet,
                          fileIndex, fileScale, fileRot, MarkerGroup.UserMarker.IconIsFileUrl, iconName,
                          cppInstType );
    }


    @Keep
    void moveMarkerToLonLat( long markerGroupId, long markerId, double newLat, double newLon, boolean follow ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        // get_y_from_long keeps only the low 32 bits of markerId, so either the packed handle or a
        // bare marker id selects the same marker; for example, 12884901893 yields 5.
        markerGroup.moveMarkerToLonLat( get_y_from_long( markerId ), newLat, newLon, follow );
    }

    @Keep
    void moveMarker( long markerGroupId, long markerId, double newDist, double newAngle, int secondsToAnimate,
                     boolean follow ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        markerGroup.moveMarker( get_y_from_long( markerId ), newDist, newAngle, secondsToAnimate, follow );
    }

    @Keep
    void removeMarker( long markerGroupId, long markerId, boolean fadeOut ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        markerGroup.removeMarker( get_y_from_long( markerId ), fadeOut );
    }

    @Keep
    long markerAtIndex( long markerGroupId, int idx ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return 0; }
        // Returns the packed handle of the marker at idx, or 0 when the group is unknown or has no
        // marker at that index.
        MarkerGroup.UserMarker umarker = markerGroup.markerAtIndex( idx );
        if( umarker == null ) { return 0; }
        return pack_ints_to_long( markerGroup.getID(), umarker.getID() );
    }

    @Keep
    void changeMarkerTextOrIcon( long markerGroupId, long markerId, boolean setText, String newString,
                                 boolean forceIconChange, float fileScale ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        // The icon type is fixed to IconIsFileUrl, the same type every add overload here uses.
        markerGroup.changeMarkerTextOrIcon( get_y_from_long( markerId ), setText, newString, forceIconChange,
                                            fileScale, MarkerGroup.UserMarker.IconIsFileUrl );
    }

    @Keep
    BLCMarker getBlcMarker( long markerGroupId, long markerId ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return null; }
        return markerGroup.getBlcMarker( get_y_from_long( markerId ) );
    }

    @Keep
    void changeMarkerInitialAngle( long markerGroupId, long markerId, float angle, boolean redraw ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        markerGroup.changeMarkerInitialAngle( get_y_from_long( markerId ), angle, redraw );
    }

    @Keep
    void changeMarkerTextToShow( long markerGroupId, long markerId, String text, boolean redraw ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        markerGroup.changeMarkerTextToShow( get_y_from_long( markerId ), text, redraw );
    }

    //------------------------
    // Methods called on MarkerGroup
    //------------------------

    @Keep
    void removeMarkerGroup( long markerGroupId ) {
        // The group first clears its contents, with removal requested, and detaches from the map
        // while still registered; only then does it leave the list. Afterwards its id resolves to
        // nothing, so later calls with it are no-ops. An unknown id does nothing.
        int markerGroupIntId = (int)markerGroupId;
        MarkerGroup markerGroup = findMarkerGroup( markerGroupIntId );
        if( markerGroup != null ) {
            markerGroup.clear( true ); // Remove all subobjects.
            markerGroup.removeFromMap();
            removeMarkerGroupWithId( markerGroupIntId ); // Finally, remove this group.
        }
    }

    @Keep
    public void setMarkerGroupVisibility( long markerGroupId, boolean visible ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        markerGroup.setVisibility( visible );
    }

    @Keep
    public boolean getMarkerGroupVisibility( long markerGroupId ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return false; }
        return markerGroup.getVisibility();
    }

    @Keep
    public void markerGroupUpdateRenderingBucket( long markerGroupId ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        markerGroup.updateRenderingBucket();
    }

    @Keep
    public void markerGroupClear( long markerGroupId, boolean removeFromSourceAndMark ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        markerGroup.clear( removeFromSourceAndMark );
    }

    @Keep
    public void markerGroupSetRotateWithMap( long markerGroupId, boolean rotateWithMap ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        markerGroup.setRotateWithMap( rotateWithMap );
    }

    @Keep
    public void markerGroupSetTapCallback( long markerGroupId, MarkerTapListener listener ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return; }
        markerGroup.setTapCallback( listener );
    }

    @Keep
    BLCMarker markerGroupMarkerAtIndex( long markerGroupId, int index ) {
        MarkerGroup markerGroup = findMarkerGroup( (int)markerGroupId );
        if( markerGroup == null ) { return null; }
        return markerGroup.markerAtIndex( index );
    }


    /**
     * Returns false without testing while a style reset is paused. Otherwise groups are asked in
     * creation order, and the first one reporting a marker id other than -1 ends the search, so an
     * earlier group wins over a later one at the same point; the marker id itself is not returned.
     */
    boolean handleSingleTap( float x, float y ) {
        if(    getPausedForStyleReset() ) { return false; }

        // Call into MarkerGroup to see if we tapped a Marker.
        for( int i=0, markerGroupN = _markerGroupV.size(); i<markerGroupN; i++ ) {
            MarkerGroup markerGroup = (MarkerGroup)_markerGroupV.elementAt( i );
            int markerId = markerGroup.getMarkerClicked( x, y );
            if( markerId != -1 ) { return true; }
        }
        return false;
    }

    /**
     * Reports whether an entry was found and dropped; only the list entry is removed, and the
     * group's own cleanup is done by removeMarkerGroup beforehand.
     */
    private boolean removeMarkerGroupWithId( int markerGroupId ) {
        int markerGroupIdx = findMarkerGroupIndexWithId( markerGroupId );
        if( markerGroupIdx != -1 ) {
            _markerGroupV.remove( markerGroupIdx );
            return true;
        }
        return false;
    }

    /**
     * Linear scan returning the first index whose id matches, or -1; ids are unique because the
     * counter only grows.
     */
    private int findMarkerGroupIndexWithId( int markerGroupId ) {
        for( int i=0, n=_markerGroupV.size(); i<n; i++ ) {
            if( markerGroupId == ((MarkerGroup)_markerGroupV.elementAt( i )).getID() ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every id-based marker entry point goes through here; null means the id was never issued or
     * has been removed.
     */
    private MarkerGroup findMarkerGroup( int markerGroupId ) {
        int markerGroupIdx = findMarkerGroupIndexWithId( markerGroupId );
        if( markerGroupIdx != -1 ) { return (MarkerGroup)_markerGroupV.elementAt( markerGroupIdx ); }
        return null;
    }

    @Keep
    long makeAndAddMarkerGroup() {
        // Builds the group with the current counter value and a back reference to this manager,
        // then advances the counter and registers it; the returned id is what callers later pass
        // as markerGroupId.
        MarkerGroup markerGroup = new MarkerGroup( _mapView, _nextMarkerGroupId, this );
        _nextMarkerGroupId += 1;
        _markerGroupV.addElement( markerGroup );
        return markerGroup.getID();
    }


    @Keep
    void removePolyline( long polylineId ) {
        // Follows the same order as removeMarkerGroup: clear with removal requested, detach from
        // the map, then drop from the list.
        int polylineIntId = (int)polylineId;
        BLCPolyLine bLCPolyLine = findPolyLine( polylineIntId );
        if( bLCPolyLine != null ) {
            bLCPolyLine.clear( true ); // Remove all subobjects.
            bLCPolyLine.removeFromMap();
            removePolyLineWithId( polylineIntId );
        }
    }

    @Keep
    public void polylineSetVisibility( long polylineId, boolean visible ) {
        BLCPolyLine bLCPolyLine = findPolyLine( (int)polylineId );
        if( bLCPolyLine != null ) {
            bLCPolyLine.setVisibility( visible );
        }
    }

    @Keep
    public boolean polylineGetVisibility( long polylineId ) {
        BLCPolyLine bLCPolyLine = findPolyLine( (int)polylineId );
        if( bLCPolyLine != null ) {
            return bLCPolyLine.getVisibility();
        }
        // An unknown id also yields false, so it cannot be told apart from a hidden polyline.
        return false;
    }

    @Keep // Dynamic lat, lon, eye alt as well as starting new segment
    void polylineAddLineSegment( long polylineId, float[] pointCoords, float[] eyeAltitudes, int older, boolean moveInFront, Vector coordsRemoved ) {
        BLCPolyLine bLCPolyLine = findPolyLine( (int)polylineId );
        if( bLCPolyLine != null ) {
            bLCPolyLine.addLineSegment( pointCoords, eyeAltitudes, older, moveInFront, coordsRemoved );
        }
    }

    @Keep // Static eye alt and starting new segment
    void polylineAddLineSegment( long polylineId, float[] pointCoords, int older, boolean moveInFront, Vector coordsRemoved ) {
        BLCPolyLine bLCPolyLine = findPolyLine( (int)polylineId );
        if( bLCPolyLine != null ) {
            bLCPolyLine.addLineSegment( pointCoords, older, moveInFront, coordsRemoved );
        }
    }

    @Keep
    void polylineSetWidth( long polylineId, float width ) {
        BLCPolyLine bLCPolyLine = findPolyLine( (int)polylineId );
        if( bLCPolyLine != null ) {
            bLCPolyLine.setLineWidth( width );
        }
    }

    @Keep
    void polylineSetColor( long polylineId, int color ) {
        BLCPolyLine bLCPolyLine = findPolyLine( (int)polylineId );
        if( bLCPolyLine != null ) {
            bLCPolyLine.setLineColor( color );
        }
    }

    @Keep
    void polylineSetOpacity( long polylineId, float opacity ) {
        BLCPolyLine bLCPolyLine = findPolyLine( (int)polylineId );
        if( bLCPolyLine != null ) {
            bLCPolyLine.setLineOpacity( opacity );
        }
    }

    //------------------------
    // Methods called on BLCPolyLine
    //------------------------

    @Keep
    public void polylineClear( long polylineId, boolean removeFromSourceAndMark ) {
        BLCPolyLine bLCPolyLine = findPolyLine( (int)polylineId );
        if( bLCPolyLine != null ) {
            bLCPolyLine.clear( removeFromSourceAndMark );
        }
    }

    @Keep
    public void polylineUpdateRenderingBucket( long polylineId ) {
        BLCPolyLine bLCPolyLine = findPolyLine( (int)polylineId );
        if( bLCPolyLine != null ) {
            bLCPolyLine.updateRenderingBucket();
        }
    }


    private boolean removePolyLineWithId( int polylineId ) {
        int polylineIdx = findPolyLineIndexWithId( polylineId );
        if( polylineIdx != -1 ) {
            _polylineV.remove( polylineIdx );
            return true;
        }
        return false;
    }

    private int findPolyLineIndexWithId( int polylineId ) {
        for( int i=0, n=_polylineV.size(); i<n; i++ ) {
            if( polylineId == ((BLCPolyLine)_polylineV.elementAt( i )).getID() ) {
                return i;
            }
        }
        return -1;
    }

    private BLCPolyLine findPolyLine( int polylineId ) {
        int polylineIdx = findPolyLineIndexWithId( polylineId );
        if( polylineIdx != -1 ) { return (BLCPolyLine)_polylineV.elementAt( polylineIdx ); }
        return null;
    }

    @Keep
    long makeAndAddPolyline() {
        // Same scheme as makeAndAddMarkerGroup, using the polyline counter, so polyline ids start
        // at 1 independently of group ids.
        BLCPolyLine bLCPolyLine = new BLCPolyLine( _mapView, _nextPolyLineId, this );
        _nextPolyLineId += 1;
        _polylineV.addElement( bLCPolyLine );
        return bLCPolyLine.getID();
    }


    //=========================================================================================
    // Helper routines for long as 2 ints
    //=========================================================================================
    private static int get_x_from_long( long n ) { return (int)(n >> 32); }
    /**
     * Low 32 bits of a handle, the marker id; for pack_ints_to_long(3, 5) it returns 5.
     */
    private static int get_y_from_long( long n ) { return (int)n; }
    /**
     * The group id goes in the high word, and the mask on y stops a negative y from sign-extending
     * over it; pack_ints_to_long(2, -1) gives 0x00000002FFFFFFFF, whereas without the mask the OR
     * would give -1.
     */
    public static long pack_ints_to_long( int x, int y ) { return ((long)x << 32) | ((long)y & 0xffffffffL); }

}
