/*
 * Keeps the markers of one overlay group and draws them on the map as one GeoJSON source with one
 * symbol layer. Edits such as add, move, retext, remove and clear change an in-memory marker list
 * and, when the caller asks, request a rebuild through a Throttler whose callback is
 * funcWithNoArg. A rebuild first turns queued image URLs into sprite image names through the
 * owning OverlayManager. It then turns every marker into a point feature and either creates the
 * source and layer or replaces the source data. Taps query the layer's rendered features and map
 * the feature's "d" id back to a marker. Static helpers convert between longitude/latitude and Web
 * Mercator pixels at a zoom level.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class MarkerGroup implements Throttler.Throttable
{
    private MapView _mapView;

    private int _id;

    /**
     * Tile size in pixels for the pixel and lon/lat conversions; at zoom z the world is 512 * 2^z
     * pixels wide, e.g. 2048 at zoom 2.
     */
    static int mbgl_util_tileSize = 512;

    /**
     * Every marker in insertion order; positions here are the indexes passed to the tap listener
     * and used by markerAtIndex.
     */
    private Vector _userMarkersV;
    /**
     * Markers whose imageId still holds a file URL that must become a sprite image name; emptied
     * by each rebuild that is not skipped.
     */
    private Vector _markersToUploadToSpriteV;

    /**
     * Created on the first non-empty rebuild; null means this group has put nothing on the map
     * yet, and removeFromMap sets both ids back to null.
     */
    private String _sourceID = null;
    private String _layerID = null;

    /**
     * Read only when the layer is created, so changing it has no effect on a layer that already
     * exists.
     */
    boolean _rotateWithMap = false;

    private OverlayManager _owningMananger = null;

    /**
     * Ids start at 1 and only grow, so an id is not reused after its marker is removed; ids are
     * unique within this group only.
     */
    private int _nextMarkerId = 1;

    /**
     * Stored so that a layer created later starts hidden if visibility was switched off before it
     * existed.
     */
    private boolean _visible = true;

    MarkerTapListener _listener = null;

    /**
     * Pixel size of the tap query box, centred on the touch point.
     */
    static short CENTER_RECTANGLE_WIDTH = 32;
    static short CENTER_RECTANGLE_HEIGHT = 32;
    static short HALF_CENTER_RECTANGLE_WIDTH = (short)(CENTER_RECTANGLE_WIDTH / 2);
    static short HALF_CENTER_RECTANGLE_HEIGHT = (short)(CENTER_RECTANGLE_HEIGHT / 2);

    private Throttler _throttler;

    public MarkerGroup(MapView mapView, int id, OverlayManager overlayManager)
    {
        _mapView = mapView;
        _userMarkersV = new Vector();
        _markersToUploadToSpriteV = new Vector();
        _sourceID = null;
        _layerID = null;
        _rotateWithMap = false;
        _id = id;
        _nextMarkerId = 1;
        _owningMananger = overlayManager;
        _visible = true;

        // Rebuild requests go through this throttler, built with 300L and this group as the target
        // whose funcWithNoArg it calls.
        _throttler = new Throttler(300L, this);
    }

    int getID() { return _id; }

    void setRotateWithMap(boolean rotateWithMap) {
        _rotateWithMap = rotateWithMap;
    }

    /**
     * Gives the marker the next id and appends it to the list, but does not schedule a rebuild.
     */
    private UserMarker addNewMarker(double longitude, double latitude, String imageId, int anchorType, float initialAngle, float imageDensity, String textToShow, Object data) {
        UserMarker marker = new UserMarker(longitude, latitude, imageId, anchorType, initialAngle, imageDensity, textToShow, _nextMarkerId, data);

        _nextMarkerId++;

        _userMarkersV.addElement(marker);

        return marker;
    }

    private void addMarkersToUploadToSprite(UserMarker marker){
        _markersToUploadToSpriteV.addElement(marker);
    }

    UserMarker addMarker(boolean clickable, double x, double y, int zoom, String imageId, boolean needsUpdate, int anchorType, float imageDensity, float initialAngle, int iconType, String textToShow, Object data) {
        double[] lonLat = new double[2];
        // Pixel coordinates at the given zoom become lon/lat first; e.g. x = y = 256 at zoom 0
        // gives longitude 0, latitude 0.
        toGridPosition(x, y, zoom, mbgl_util_tileSize, lonLat);
        return addMarkerAtLonLat(clickable, lonLat[0], lonLat[1], imageId, needsUpdate, anchorType, imageDensity, initialAngle, iconType, textToShow, data);
    }

    UserMarker addMarkerAtLonLat(boolean clickable, double longitude, double latitude, String imageId, boolean needsUpdate, int anchorType, float imageDensity, float initialAngle, int iconType, String textToShow, Object data) {
        UserMarker marker = addNewMarker(longitude, latitude, imageId, anchorType, initialAngle, imageDensity, textToShow, data);
        // Only file-URL icons are queued for sprite resolution; an IconIsImageId icon already
        // names a sprite image and is used as is.
        if (iconType == UserMarker.IconIsFileUrl) {
            addMarkersToUploadToSprite(marker);
        }

        // Callers adding many markers can pass false and request a single update at the end.
        if (needsUpdate) {
            updateRenderingBucket();
        }

        return marker;
    }

    @Override
    public void funcWithNoArg() {
        updateRenderingBucketBody();
    }

    /**
     * Does not rebuild at once; the throttler decides when funcWithNoArg runs.
     */
    void updateRenderingBucket() {
        _throttler.invoke();
    }

    void updateRenderingBucketBody()
    {
        // While a style reset is in progress the whole rebuild is skipped, and the URL queue is
        // kept for the next run.
        if(_owningMananger.getPausedForStyleReset()){  //Don't update while the style is refreshing
            return;
        }

        if(!_markersToUploadToSpriteV.isEmpty()){ //If any image url needs to be updated check them here

            int iLen = _markersToUploadToSpriteV.size();

            for(int i = 0; i < iLen; i++){
                UserMarker marker = (UserMarker)_markersToUploadToSpriteV.elementAt(i);

                String curUrl = marker.getImageId();
                float density = marker.getImageDensity();
                String imageName = _owningMananger.addOrGetImageIdFromMapSprite(_mapView, curUrl, density);

                // The marker gets an empty image name instead of keeping the URL, and it is not
                // queued again, so the lookup is not retried on later rebuilds.
                if(imageName == null){
                    imageName = "";  //No image to find
                    Log.d("mbgl", "Upload url to sprite failed:" + curUrl);
                }

                marker.setImageId(imageName);
            }

            // Cleared after the loop, failures included; a marker re-enters the queue only through
            // addMarkerAtLonLat or changeMarkerTextOrIcon.
            _markersToUploadToSpriteV.clear();
        }

        List<Feature> features = new ArrayList<>();

        int iLen = _userMarkersV.size();
        for(int i = 0; i < iLen; i++){
            UserMarker marker = (UserMarker)_userMarkersV.elementAt(i);

            //Get feature. Note it has to be longitude, latitude.
            Feature feature = Feature.fromGeometry(Point.fromCoordinates(Position.fromCoordinates(marker.getLongitude(), marker.getLatitude())));

            // The "imak" property is read by the layer's iconImage("{imak}") token.
            String imageAspect = marker.getImageId();

            int anchor = marker.getAnchorType();

            // The index in _userMarkersV at build time. getMarkerClicked maps a hit back through
            // the marker id in "d", so it does not rely on the vector order matching the last rebuild.
            feature.addNumberProperty("i", i);
            feature.addNumberProperty("d", marker.getID());
            feature.addStringProperty("imak", imageAspect);


            if(anchor == UserMarker.BOTTOM_CENTER){
                //Need to offset because by default, anchor is center
                feature.addNumberProperty("xx", new Float(0.0f));
                feature.addNumberProperty("yy", new Float(-0.5f));
            }

            // An angle of zero adds no "an" property to the feature.
            final float initialAngle = marker.getInitialAngle();
            if(initialAngle != 0.0){
                feature.addNumberProperty("an", new Float(initialAngle));
            }

            final String showText = marker.getTextToShow();
            // Null or empty text adds no "t" property, so the feature carries no label string.
            if(showText != null && !showText.equals("")){
                feature.addStringProperty("t", showText);
            }

            features.add(feature);
        }

        // Features are rebuilt from scratch on every run; the source always receives the full
        // list, never a partial update.
        FeatureCollection featureCollection = null;
        if(features.size() > 0){
            featureCollection = FeatureCollection.fromFeatures(features);
            MapboxMap map = _mapView.getMapboxMap();

            //Geo json source
            if(_sourceID == null){
                // The source id is made once and kept, so later rebuilds look up the same source.
                _sourceID = UUID.randomUUID().toString();
            }

            GeoJsonSource source = (GeoJsonSource)map.getSourceAs(_sourceID);

            // When the map has no source under this id, the source and a layer with a newly
            // generated id are created; otherwise only the data is replaced, so the properties
            // below are fixed when the layer is created.
            if(source == null) {
                GeoJsonSource geoJsonSource = new GeoJsonSource(_sourceID, featureCollection);
                map.addSource(geoJsonSource);

                //Symbol layer
                _layerID = UUID.randomUUID().toString();
                SymbolLayer markerLayer = new SymbolLayer(_layerID, _sourceID);
                // Feature properties drive the icon through "{key}" tokens: imak for the image,
                // xx/yy for the offset, an for the angle and t for the text. Icons may overlap and
                // ignore placement, while labels keep collision checks and can be dropped; the
                // label sits one unit below the icon.
                markerLayer.setProperties(
                        PropertyFactory.iconImage("{imak}"),
                        PropertyFactory.iconOffsetXPerc("{xx}"),
                        PropertyFactory.iconOffsetYPerc("{yy}"),
                        PropertyFactory.iconPadding(new Float(0.0f)),
                        PropertyFactory.iconAllowOverlap(new Boolean(true)),
                        PropertyFactory.iconIgnorePlacement(new Boolean(true)),
                        PropertyFactory.iconOptional(new Boolean(true)),
                        PropertyFactory.textOptional(new Boolean(true)),
                        PropertyFactory.iconAngle("{an}"),
                        PropertyFactory.iconRotationAlignment(_rotateWithMap ? "map" : "viewport"),
                        PropertyFactory.textField("{t}"),
                        PropertyFactory.textAllowOverlap(new Boolean(false)),
                        PropertyFactory.textIgnorePlacement(new Boolean(false)),
                        PropertyFactory.disableIntlVertChar(new Boolean(true)),
                        PropertyFactory.textHaloColor(Color.BLACK),
                        PropertyFactory.textHaloWidth(new Float(1)),
                        PropertyFactory.textColor(Color.WHITE),
                        PropertyFactory.textFont(new String[]{"osb"}),
                        PropertyFactory.textSize(new Float(12)),
                        PropertyFactory.textOffset(new Float[]{new Float(0.0f), new Float(1.0f)})
                );

                map.addLayer(markerLayer);
                // Applies a hidden state that was requested before the layer existed.
                if(!_visible){
                    markerLayer.setProperties(PropertyFactory.visibility("none"));
                }
            }
            else{
                source.setGeoJson(featureCollection);
            }
        }
        else{//Make sure you clear out all the markers
            // With no markers the source is kept and given an empty collection, and the layer
            // stays on the map; nothing happens if no source was ever created.
            if(_sourceID != null) {
                MapboxMap map = _mapView.getMapboxMap();
                GeoJsonSource source = (GeoJsonSource)map.getSourceAs(_sourceID);

                if(source != null) {
                    source.setGeoJson(FeatureCollection.fromFeatures(features));
                }
            }
        }
    }

    /**
     * Removes the layer before the source it reads from. Clearing both ids makes the next
     * non-empty rebuild create a new source and layer, while the marker list itself is kept.
     */
    void removeFromMap(){
        if(_sourceID != null){
            MapboxMap map = _mapView.getMapboxMap();

            if(_layerID != null) {
                map.removeLayer(_layerID);
            }

            map.removeSource(_sourceID);

            _layerID = null;
            _sourceID = null;
        }
    }

    static class Point2D{
        private double x;
        private double y;

        public double getX() { return x; }
        public double getY() { return y; }

        public Point2D(double x, double y){
            this.x = x; this.y = y;
        }
    }

    /**
     * Maps lat/lng to Web Mercator coordinates in the range 0 to 1 and wraps longitudes above 180
     * by subtracting 360. Example: lat 0, lng 90 gives x = 0.5 + 90/360 = 0.75 and y = 0.5 -
     * ln(tan(pi/4))/2pi = 0.5.
     */
    private static Point2D toNormalisedPixelCoords(double lat, double lng) {
        double x = lng > 180 ? lng - 360 : lng;
        x = .5 + (x / 360);
        double y = .5 - Math.log(Math.tan((Math.PI / 4) + (Math.PI * lat / 360))) / 2 / Math.PI;

        return new Point2D(x, y);
    }

    /**
     * Scales the normalised position by the world size and writes x and y into point[0] and
     * point[1]; e.g. lat 0, lng 90 at zoom 1 gives worldSize 1024, x 768, y 512.
     */
    static void getMercatorCoordinatesAtZoom(double lat, double lng, int zoom, double[] point) {
        Point2D normalisedPosition = toNormalisedPixelCoords(lat, lng);

        double worldSize = (double)(1 << zoom) * mbgl_util_tileSize;

        point[0] = normalisedPosition.getX() * worldSize;
        point[1] = normalisedPosition.getY() * worldSize;
    }

    /**
     * Inverse of the projection above: x gives longitude linearly, and y gives latitude as
     * atan(sinh(n)) in degrees. At zoom 0 with tile 512, y = 0 gives n = pi and latitude about
     * 85.05, and y = 256 gives 0.
     */
    static void toGridPosition(double x, double y, int zoom, float tileSize, double[] lonLat){
        double worldSize = (1 << zoom) * tileSize;

        double lon = (x / worldSize - 0.5) * 360.0;
        double n = Math.PI - (2.0 * Math.PI * y) / worldSize;
        double lat = (180.0 / Math.PI * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))));
        lonLat[0] = lon;
        lonLat[1] = lat;
    }

    /**
     * Linear scan by id that returns the list position, or -1 when the id is not present.
     */
    private int findMarkerIndexWithId(int markerID){
        int iLen = _userMarkersV.size();

        for(int wi = 0; wi < iLen; wi++)
        {
            UserMarker marker = (UserMarker)_userMarkersV.elementAt(wi);
            if(markerID == marker.getID()){
                return wi;
            }
        }

        return -1;
    }

    private UserMarker findMarker(int markerID){
        int index = findMarkerIndexWithId(markerID);

        if(index != -1){
            return (UserMarker)_userMarkersV.elementAt(index);
        }

        return null;
    }

    /**
     * Removing shifts every later marker down by one, so indexes handed out earlier no longer
     * point at the same markers.
     */
    private boolean removeExistingMarker(int markerID){
        int index = findMarkerIndexWithId(markerID);

        if(index != -1){
            _userMarkersV.removeElementAt(index);
            return true;
        }

        return false;
    }

    /**
     * An unknown id returns early, so no rebuild is requested.
     */
    void removeMarker(int markerID, boolean update){

        boolean changed = removeExistingMarker(markerID);

        if(!changed) return;

        if(update){
            updateRenderingBucket();
        }
    }

    /**
     * The new string is queued for sprite resolution. On the next rebuild it goes to
     * addOrGetImageIdFromMapSprite and is replaced by the returned image name, or by an empty name
     * on failure.
     */
    void changeMarkerTextOrIcon(int markerID, boolean clickable, String textOrIconString, boolean needsUpdate, float imageDensity, int iconType)
    {
        UserMarker marker = findMarker(markerID);

        if(marker != null) {
            marker.setImageId(textOrIconString);
            addMarkersToUploadToSprite(marker);

            if(needsUpdate){
                updateRenderingBucket();
            }
        }
    }

    /**
     * Null when the id is not in this group.
     */
    BLCMarker getBlcMarker(int markerID){
        return findMarker(markerID);
    }

    /**
     * Only the stored coordinates change; the map shows the new position after the next rebuild.
     */
    void moveMarkerToLonLat(int markerID, double newLongitude, double newLatitude, boolean needsUpdate){

        UserMarker marker = findMarker(markerID);

        if(marker != null) {
            marker.setLongitude(newLongitude);
            marker.setLatitude(newLatitude);

            if(needsUpdate){
                updateRenderingBucket();
            }
        }
    }

    void moveMarker(int markerID, double x, double y, int zoom, boolean update)
    {
        double[] lonLat = new double[2];
        // Uses the same pixel-to-lon/lat conversion as addMarker, with the 512 tile size.
        toGridPosition(x, y, zoom, mbgl_util_tileSize, lonLat);
        moveMarkerToLonLat(markerID, lonLat[0], lonLat[1], update);
    }

    void changeMarkerInitialAngle(int markerID, float newInitialAngle, boolean update)
    {
        UserMarker marker = findMarker(markerID);

        if(marker != null) {
            marker.setInitialAngle(newInitialAngle);
            if(update){
                updateRenderingBucket();
            }
        }
    }

    void changeMarkerTextToShow(int markerID, String textToShow, boolean update)
    {
        UserMarker marker = findMarker(markerID);

        if(marker != null) {
            marker.setTextToShow(textToShow);
            if(update){
                updateRenderingBucket();
            }
        }
    }

    /**
     * Applied at once to an existing layer without a rebuild; it is also remembered for a layer
     * created later.
     */
    void setVisibility(boolean visible){
        _visible = visible;

        if(_layerID != null) {
            MapboxMap map = _mapView.getMapboxMap();
            SymbolLayer layer = (SymbolLayer) map.getLayerAs(_layerID);
            if(layer != null) {
                layer.setProperties(PropertyFactory.visibility(visible ? "visible" : "none"));
            }
        }
    }

    boolean getVisibility(){
        return _visible;
    }

    /**
     * Bounds-checked: returns null for a negative index or one past the end, including -1 from a
     * failed id lookup.
     */
    UserMarker markerAtIndex(int index){
        int iLen = _userMarkersV.size();

        if(index >= 0 && index < iLen){
            return (UserMarker)_userMarkersV.elementAt(index);
        }

        return null;
    }

    /**
     * Empties the marker list; the rebuild then sends an empty collection to an existing source.
     */
    void clear(boolean needsUpdate)
    {
        _userMarkersV.clear();

        if(needsUpdate){
            updateRenderingBucket();
        }
    }

    void setTapCallback(MarkerTapListener listener)
    {
        _listener = listener;
    }

    /**
     * Returns -1 without querying when no listener is set. Otherwise it queries the layer in a
     * 32x32 pixel box around (x, y) and notifies the listener with the group id, the group and
     * marker ids packed by OverlayManager.pack_ints_to_long, and the marker's current list index.
     */
    int getMarkerClicked(float x, float y)
    {
        if(_listener == null) return -1;

        int markerIndex = -1;
        UserMarker markerClicked = null;
        // Nothing has been drawn before the first non-empty rebuild, so no query is made then.
        if(_sourceID != null && _layerID != null){
            MapboxMap map = _mapView.getMapboxMap();
            RectF screenPos = new RectF( x - HALF_CENTER_RECTANGLE_WIDTH, y - HALF_CENTER_RECTANGLE_HEIGHT, x + HALF_CENTER_RECTANGLE_WIDTH, y + HALF_CENTER_RECTANGLE_HEIGHT);
            List<Feature> pickedFeatures = map.queryRenderedFeatures(screenPos, _layerID);

            //Only the first non-null feature is considered
            if(pickedFeatures != null && !pickedFeatures.isEmpty()) {

                // Only the first non-null feature counts. The loop stops there even if that
                // feature has no "d" property, leaving markerIndex at -1.
                for (Feature waf : pickedFeatures) {
                    if (waf != null) {
                        Number idNum = waf.getNumberProperty("d");

                        if (idNum != null) {
                            // The stored id is looked up in the current list; a marker removed
                            // since the last rebuild gives -1, and then markerAtIndex returns null
                            // and no callback is made.
                            markerIndex = findMarkerIndexWithId(idNum.intValue());
                            markerClicked = markerAtIndex(markerIndex);
                        }
                        break;
                    }
                }
            }
        }

        if(markerIndex != -1 && _listener != null) {
            long overlayMarkerCombined = OverlayManager.pack_ints_to_long(getID(), markerClicked.getID());
            _listener.onMarkerClick(getID(), overlayMarkerCombined, markerIndex);
        }

        return markerIndex;
    }

    /**
     * Mutable record for one marker: position, image name or URL, anchor, angle, density, label
     * text, group-local id and opaque user data.
     */
    public static class UserMarker implements BLCMarker {
        private double _latitude;
        private double _longitude;
        private String  _imageid;
        private char    _anchorType;
        private float   _initialAngle;
        private float   _imageDensity;
        private String  _textToShow;
        private int _id;
        private Object _data;

        public UserMarker(double longitude, double latitude, String iconid, int anchor, float initialAngle, float imageDensity, String textToShow, int id, Object data)
        {
            _longitude = longitude;
            _latitude = latitude;
            _imageid = iconid;
            // The anchor is narrowed to a char; CENTER and BOTTOM_CENTER both fit, and
            // getAnchorType widens it back to an int.
            _anchorType = (char)anchor;
            _initialAngle = initialAngle;
            _imageDensity = imageDensity;
            _textToShow = textToShow;
            _id = id;
            _data = data;
        }

        int getID() { return _id; }

        /**
         * Shorthand for a bottom-centred marker with angle 0, density 1, empty text and no user
         * data.
         */
        UserMarker(double longitude, double latitude, String iconid, int id){
            this(longitude, latitude, iconid, BOTTOM_CENTER, 0.0f, 1.0f, "", id, null);
        }

        /**
         * Anchor values compared with the result of getAnchorType; only BOTTOM_CENTER adds an
         * offset during a rebuild.
         */
        public static int CENTER = 1;
        public static int BOTTOM_CENTER = 0;

        /**
         * Icon kinds for addMarkerAtLonLat; only IconIsFileUrl sends the marker through sprite
         * resolution.
         */
        public static int IconIsImageId = 1;
        public static int IconIsFileUrl = 0;

        @Override
        public void setUserData(Object data){_data = data;}

        @Override
        public Object getUserData(){return _data;}

        @Override
        public double getLongitude(){
            return _longitude;
        }

        @Override
        public double getLatitude(){
            return _latitude;
        }

        int getAnchorType(){ return _anchorType; }

        float getInitialAngle(){ return _initialAngle; }

        String getImageId(){ return _imageid; }

        void setImageId(String imageId){ _imageid = imageId; }

        void setInitialAngle(float initialAngle){ _initialAngle = initialAngle; };

        float getImageDensity() { return _imageDensity; }

        void setLongitude(double longitude){
            _longitude = longitude;
        }

        void setLatitude(double latitude){
            _latitude = latitude;
        }

        @Override
        public String getTextToShow(){
            return _textToShow;
        }

        void setTextToShow(String textToShow){
            _textToShow = textToShow;
        }
    }
}
