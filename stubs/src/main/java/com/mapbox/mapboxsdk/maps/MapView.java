// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.GeomagneticField;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Geometry;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.geojson.Polygon;
import com.mapbox.services.commons.models.Position;

import net.sf.marineapi.nmea.sentence.Checksum;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The map view, standing in for the map library's renderer: a FrameLayout that draws a plain
 * background. It keeps the camera, the map's sources, layers and images (MapboxMap) and the
 * settings it is given, and hands marker and polyline calls to the project's OverlayManager.
 * - Projection: Web Mercator, a world of 512 px at zoom 0 (as MarkerGroup); the camera's zoom
 *   may be fractional; the direction rotates the map clockwise on screen.
 * - Touch: a tap goes to the markers, then to the single-tap listener; a long press to the
 *   long-touch listener; a drag pans; two fingers turn the map. Clicks without a touch
 *   (performClick) act at the centre.
 * - Download grid: the quads are the Web Mercator tiles at zoom GRID_ZOOM; a quad's DSN is
 *   "Q<zoom>_<x>_<y>", e.g. Q7_20_49.
 * - Secure tokens: "st=<s>&e=<expiry>", expiry in epoch seconds three days ahead,
 *   s the unpadded base64url MD5 of expiry + uri + user + " " + secret; the secret is the given
 *   token, or the access token for getSecureTokenForUri.
 * - Tides: see TideDatabase for the file format.
 */
public class MapView extends FrameLayout {
    public static final int BOTTOM_CENTER = 0;
    public static final int CENTER = 1;
    public static final int TILE_FETCH_MODE_HYBRID = 0;
    public static final int TILE_FETCH_MODE_FILE_ONLY = 1;
    public static final int TILE_FETCH_MODE_NETWORK_ONLY = 2;
    public static final String DOWNLOADGRID_SOURCENAME = "downloadgrid";
    public static final String DOWNLOADGRID_SOURCEKEY = "downloadgrid";
    public static final String MARINE_VECTOR_SOURCE_KEY = "blcvector";
    public static final String MARINE_VECTOR_SOURCE_NAME = "mapbox";
    public static final String NAUTICAL_TILE_JSON_URL = "asset://styles/blcvector.json";

    static final int TILE_SIZE = 512;
    static final int GRID_ZOOM = 7;
    /** The zoom of the Mercator positions handed out by pixelToMercator and screenToMercator. */
    private static final int MERC_ZOOM = 20;
    private static final float TAP_RADIUS = 16;
    private static final float NEARBY_RADIUS = 32;

    private final OverlayManager _overlayManager;
    private final MapboxMap _map;
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private double _latitude, _longitude, _zoom, _direction, _minZoom;
    private boolean _interacting;
    private boolean _pausedForStyleReset;

    private MapViewInteractingListener _interactingListener;
    private MapViewUpdatedListener _updatedListener;
    private MapViewSingleTapListener _singleTapListener;
    private MapViewLongTouchListener _longTouchListener;
    private MapViewRotatedListener _rotatedListener;

    private final int _touchSlop;
    private float _downX = Float.NaN, _downY = Float.NaN, _lastX, _lastY;
    private boolean _dragging;
    private double _pointerAngle;

    /** Everything set for the renderer (units, style, shading, ...), by setting name. */
    final Map<String, Object> settings = new HashMap<>();
    private Vector<Object[]> _tmpParsedSources = new Vector<>();
    Vector<Object[]> parsedSources = new Vector<>();
    final Vector<String> downloadedDsnsForLookup = new Vector<>();
    private final Vector<String> _tmpDownloadedQuads = new Vector<>();
    final Set<String> downloadedQuads = new HashSet<>();
    private final Vector<String> _selectedQuads = new Vector<>();

    private long _lastGeoMagHandle;
    private TideDatabase _tideDb;
    private String _tideDbError;
    private List<Object> _nearby = new Vector<>();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFAAD3DF);
        _overlayManager = new OverlayManager(this);
        _map = new MapboxMap(this);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                float[] at = takeTouchPoint();
                if (!_overlayManager.handleSingleTap(at[0], at[1]) && _singleTapListener != null) {
                    _singleTapListener.handleSingleTap(at[0], at[1]);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                float[] at = takeTouchPoint();
                if (_longTouchListener != null) {
                    _longTouchListener.handleLongTouch(at[0], at[1]);
                }
                return true;
            }
        });
    }

    // ----------------------------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------------------------

    // Nothing renders, so there is nothing to start or stop.
    public void onCreate(Bundle savedInstanceState) { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }

    public void onDestroy() {
        _overlayManager.onMapDestroy();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(_map);
            }
        });
    }

    public MapboxMap getMapboxMap() { return _map; }

    boolean getPausedForStyleReset() { return _pausedForStyleReset; }

    // ----------------------------------------------------------------------------------------
    // Camera
    // ----------------------------------------------------------------------------------------

    public LatLng getCenterCoordinate() { return new LatLng(_latitude, _longitude); }
    public void setCenterCoordinate(LatLng centre) { setCamera(centre, _zoom, _direction); }
    public double getZoomLevel() { return _zoom; }
    public void setZoomLevel(double zoom) { setCamera(getCenterCoordinate(), zoom, _direction); }
    public void setZoomLevel(double zoom, boolean animated) { setZoomLevel(zoom); }

    public void setMinZoom(double minZoom) {
        _minZoom = minZoom;
        setZoomLevel(_zoom);
    }

    // Camera changes take effect at once: there are no transitions to cancel.
    public void cancelTransitions() { }
    public double getDirection() { return _direction; }
    public void setDirection(double direction) { setCamera(getCenterCoordinate(), _zoom, direction); }
    public void setDirection(double direction, boolean animated) { setDirection(direction); }
    public void resetNorth() { setDirection(0); }

    void setCamera(LatLng centre, double zoom, double direction) {
        boolean rotated = direction != _direction;
        _latitude = centre.getLatitude();
        _longitude = centre.getLongitude();
        _zoom = Math.max(_minZoom, zoom);
        _direction = direction;
        if (rotated && _rotatedListener != null) {
            _rotatedListener.handleMapViewRotation(direction);
        }
        if (_updatedListener != null) {
            _updatedListener.mapViewUpdated();
        }
    }

    public boolean getInteractingWithMap() { return _interacting; }
    public void setInteractingWithMap(boolean interacting) { setInteractingWithMap(interacting, false); }

    public void setInteractingWithMap(boolean interacting, boolean fromCompass) {
        _interacting = interacting;
        if (_interactingListener != null) {
            _interactingListener.interactingWithMap(interacting, fromCompass);
        }
    }

    public void setMapViewInteractingListener(MapViewInteractingListener l) { _interactingListener = l; }
    public void setMapViewUpdatedListener(MapViewUpdatedListener l) { _updatedListener = l; }
    public void setMapViewSingleTapListener(MapViewSingleTapListener l) { _singleTapListener = l; }
    public void setMapViewLongTouchListener(MapViewLongTouchListener l) { _longTouchListener = l; }
    public void setMapViewRotatedListener(MapViewRotatedListener l) { _rotatedListener = l; }

    // ----------------------------------------------------------------------------------------
    // Projection
    // ----------------------------------------------------------------------------------------

    /** World pixel {x, y} of a position at the given zoom. */
    static double[] lonLatToWorld(double lon, double lat, int zoom) {
        double[] xy = new double[2];
        MarkerGroup.getMercatorCoordinatesAtZoom(lat, lon, zoom, xy);
        return xy;
    }

    /** Position {lon, lat} of a world pixel at the given zoom. */
    static double[] worldToLonLat(double x, double y, int zoom) {
        double[] lonLat = new double[2];
        MarkerGroup.toGridPosition(x, y, zoom, TILE_SIZE, lonLat);
        return lonLat;
    }

    /** Screen pixel {x, y} of a world pixel given at zoom 0. */
    private double[] worldToScreen(double x0, double y0) {
        double[] c = lonLatToWorld(_longitude, _latitude, 0);
        double scale = Math.pow(2, _zoom), a = Math.toRadians(_direction);
        double dx = (x0 - c[0]) * scale, dy = (y0 - c[1]) * scale;
        return new double[] { getWidth() / 2.0 + dx * Math.cos(a) - dy * Math.sin(a),
                              getHeight() / 2.0 + dx * Math.sin(a) + dy * Math.cos(a) };
    }

    /** World pixel {x, y} at zoom 0 under a screen pixel. */
    double[] screenToWorld(double sx, double sy) {
        double[] c = lonLatToWorld(_longitude, _latitude, 0);
        double scale = Math.pow(2, _zoom), a = Math.toRadians(-_direction);
        double dx = sx - getWidth() / 2.0, dy = sy - getHeight() / 2.0;
        return new double[] { c[0] + (dx * Math.cos(a) - dy * Math.sin(a)) / scale,
                              c[1] + (dx * Math.sin(a) + dy * Math.cos(a)) / scale };
    }

    double[] lonLatToScreen(double lon, double lat) {
        double[] w = lonLatToWorld(lon, lat, 0);
        return worldToScreen(w[0], w[1]);
    }

    public DoubleCoordAndInt pixelToMercator(int x, int y) { return screenToMercator(x, y); }

    public DoubleCoordAndInt screenToMercator(float x, float y) {
        double[] w = screenToWorld(x, y);
        return new DoubleCoordAndInt(w[0] * (1 << MERC_ZOOM), w[1] * (1 << MERC_ZOOM), MERC_ZOOM);
    }

    public void getScreenCoordinates(int mercX, int mercY, int zoom, int[] outXY) {
        double[] s = worldToScreen(mercX / Math.pow(2, zoom), mercY / Math.pow(2, zoom));
        outXY[0] = (int) Math.round(s[0]);
        outXY[1] = (int) Math.round(s[1]);
    }

    /** Screen distance from (sx, sy) to a point, line or polygon (0 inside it); others are far. */
    double screenDistance(Geometry<?> geometry, float sx, float sy) {
        List<Position> points;
        if (geometry instanceof Point) {
            points = Collections.singletonList(((Point) geometry).getCoordinates());
        } else if (geometry instanceof LineString) {
            points = ((LineString) geometry).getCoordinates();
        } else if (geometry instanceof Polygon && !((Polygon) geometry).getCoordinates().isEmpty()) {
            points = ((Polygon) geometry).getCoordinates().get(0);
        } else {
            return Double.MAX_VALUE;
        }
        double best = Double.MAX_VALUE;
        boolean inside = false;
        double[] prev = null;
        for (Position p : points) {
            double[] s = lonLatToScreen(p.getLongitude(), p.getLatitude());
            best = Math.min(best, Math.hypot(s[0] - sx, s[1] - sy));
            if (prev != null) {
                double dx = s[0] - prev[0], dy = s[1] - prev[1], len2 = dx * dx + dy * dy;
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((sx - prev[0]) * dx + (sy - prev[1]) * dy) / len2));
                best = Math.min(best, Math.hypot(prev[0] + t * dx - sx, prev[1] + t * dy - sy));
                if ((prev[1] > sy) != (s[1] > sy) && sx < prev[0] + (sy - prev[1]) * dx / dy) {
                    inside = !inside;
                }
            }
            prev = s;
        }
        return geometry instanceof Polygon && inside ? 0 : best;
    }

    // ----------------------------------------------------------------------------------------
    // Touch
    // ----------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = _lastX = event.getX();
                _downY = _lastY = event.getY();
                _dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                _pointerAngle = pointerAngle(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the drag goes on with the finger that stays
                _lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                _lastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!_dragging && (event.getPointerCount() > 1
                                   || Math.hypot(event.getX() - _downX, event.getY() - _downY) > _touchSlop)) {
                    _dragging = true;
                    cancelLongPress();
                    setInteractingWithMap(true, false);
                }
                // Two fingers only turn the map in this stub, while the map library's view also
                // zooms with a pinch or a double tap, which nothing here handles.
                if (_dragging && event.getPointerCount() > 1) {
                    // two fingers turn the map
                    double angle = pointerAngle(event);
                    if (_map.getUiSettings().rotateGesturesEnabled) {
                        setDirection(_direction + angle - _pointerAngle);
                    }
                    _pointerAngle = angle;
                    return true;
                }
                if (_dragging) {
                    double[] w = screenToWorld(getWidth() / 2.0 - (event.getX() - _lastX),
                                               getHeight() / 2.0 - (event.getY() - _lastY));
                    double[] lonLat = worldToLonLat(w[0], w[1], 0);
                    _lastX = event.getX();
                    _lastY = event.getY();
                    setCenterCoordinate(new LatLng(lonLat[1], lonLat[0]));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (_dragging) {
                    // The drag ends the gesture: the view's click handling gets a cancel.
                    _dragging = false;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private static double pointerAngle(MotionEvent event) {
        return Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    /** The last touch-down point, or the centre when the click came without a touch. */
    private float[] takeTouchPoint() {
        float[] at = Float.isNaN(_downX) ? new float[] { getWidth() / 2f, getHeight() / 2f }
                                         : new float[] { _downX, _downY };
        _downX = _downY = Float.NaN;
        return at;
    }

    // ----------------------------------------------------------------------------------------
    // Style, sources and settings
    // ----------------------------------------------------------------------------------------

    public void setAccessToken(String token) { settings.put("accessToken", token); }
    // The fonts are the renderer's; nothing is drawn here.
    public void setUpNauticalFonts() { }
    /** The directory of the library's own files, created as the library does. */
    public void setTopDirForFiles(String dir) {
        settings.put("topDirForFiles", dir);
        new java.io.File(dir).mkdirs();
    }

    public void setTideDbFileUrl(String url) {
        settings.put("tideDbFileUrl", url);
        resetSharedTideDbReader();
    }

    public void setStyleUrl(String url, boolean encrypted) {
        settings.put("styleUrl", url);
        settings.put("styleUrlEncrypted", encrypted);
        reloadStyle();
    }

    public void addToTmpParsedSourceUpdate(String sourceId, String sourceKey, String tileJsonUrl, boolean disabled,
                                           int tileFetchMode, String fileUrl, String rangeToExclude,
                                           String filenameRoot, String rangeToExcludePrefix) {
        _tmpParsedSources.add(new Object[] { sourceId, sourceKey, tileJsonUrl, disabled, tileFetchMode, fileUrl,
                                             rangeToExclude, filenameRoot, rangeToExcludePrefix });
    }

    public void commitTmpParsedSourceUpdate() {
        parsedSources = _tmpParsedSources;
        _tmpParsedSources = new Vector<>();
        reloadStyle();
    }

    /** A new style holds none of the run-time images, sources and layers: the overlays add theirs back. */
    private void reloadStyle() {
        if (_updatedListener != null) {
            _updatedListener.mapViewStyleCallback(0);
        }
        _pausedForStyleReset = true;
        _overlayManager.pauseForStyleReset();
        synchronized (_map) {
            _map.images.clear();
            _map.sources.clear();
            _map.layers.clear();
        }
        _pausedForStyleReset = false;
        _overlayManager.resumeAfterStyleReset();
        if (_updatedListener != null) {
            _updatedListener.mapViewStyleCallback(1);
        }
    }

    public void setEnableForeignBaseMap(boolean enable) { settings.put("enableForeignBaseMap", enable); }

    public void clearStyleLayerIDsToRemove() { settings.put("styleLayerIDsToRemove", new Vector<String>()); }

    @SuppressWarnings("unchecked")
    public void addStyleLayerIDToRemove(String layerId) {
        if (!settings.containsKey("styleLayerIDsToRemove")) {
            clearStyleLayerIDsToRemove();
        }
        ((Vector<String>) settings.get("styleLayerIDsToRemove")).add(layerId);
    }

    public void setAllDeparesSameColor(boolean same) { settings.put("allDeparesSameColor", same); }

    public void setHighlightDepthRange(boolean on, double min, double max) {
        settings.put("highlightDepthRange", new double[] { on ? 1 : 0, min, max });
    }

    public void setCenterAfterSourceIsLoaded(boolean center) { settings.put("centerAfterSourceIsLoaded", center); }
    public void setEncodedStringOfValidSubs(String subs) { settings.put("encodedStringOfValidSubs", subs); }
    public void toggleDebug() { settings.put("debug", !Boolean.TRUE.equals(settings.get("debug"))); }
    public void setLengthUnit(int unit) { settings.put("lengthUnit", unit); }
    public void setSpeedUnit(int unit) { settings.put("speedUnit", unit); }
    public void setDepthUnit(int unit) { settings.put("depthUnit", unit); }
    public void setHeightUnit(int unit) { settings.put("heightUnit", unit); }
    public void setPrecipitationUnit(int unit) { settings.put("precipitationUnit", unit); }
    public void setPressureUnit(int unit) { settings.put("pressureUnit", unit); }
    public void setTemperatureUnit(int unit) { settings.put("temperatureUnit", unit); }
    public void setDepthOffset(double offset) { settings.put("depthOffset", offset); }
    public void setCustomDepthShadingEnabled(boolean on) { settings.put("customDepthShadingEnabled", on); }

    public void setCustomShadingDepths(double shallow, double safety, double deep) {
        settings.put("customShadingDepths", new double[] { shallow, safety, deep });
    }

    public void setAccessibilityModeOn(boolean on) { settings.put("accessibilityModeOn", on); }
    public void setBlcSqliteCacheSupported(boolean on) { settings.put("blcSqliteCacheSupported", on); }

    public void setWmmCoeffsFilePath(String wmmPath, String geoidPath) {
        settings.put("wmmCoeffsFilePath", wmmPath);
        settings.put("geoidHeightsFilePath", geoidPath);
    }

    public void clearSharedTileWorkerData() { settings.remove("weatherComfortableValues"); }

    public void addWeatherComfortableValuesToSharedTileWorkerData(int wave, int prec, int pres, int atmp, int gust) {
        settings.put("weatherComfortableValues", new int[] { wave, prec, pres, atmp, gust });
    }

    // ----------------------------------------------------------------------------------------
    // Downloads and the download grid
    // ----------------------------------------------------------------------------------------

    public void clearDownloadedDsnsForLookup() { downloadedDsnsForLookup.clear(); }
    public void addDownloadedDsnForLookup(String dsn) { downloadedDsnsForLookup.add(dsn); }
    public void clearSelectedQuads() { _selectedQuads.clear(); }
    public void addToTmpDownloadedQuads(String dsn) { _tmpDownloadedQuads.add(dsn); }

    public void commitTmpDownloadedQuads() {
        downloadedQuads.clear();
        downloadedQuads.addAll(_tmpDownloadedQuads);
        _tmpDownloadedQuads.clear();
    }

    public Vector<String> getSelectedQuads() { return new Vector<>(_selectedQuads); }

    /**
     * With the download-grid source in the style, selects the quad under the point, or unselects
     * it when it was selected. Downloaded quads are not selected. True when a quad changed.
     */
    public boolean handleGridClickSync(float x, float y) {
        boolean gridShown = false;
        for (Object[] source : parsedSources) {
            gridShown |= DOWNLOADGRID_SOURCENAME.equals(source[0]) && !(Boolean) source[3];
        }
        double[] w = screenToWorld(x, y);
        int n = 1 << GRID_ZOOM;
        int qx = (int) Math.floor(w[0] / TILE_SIZE * n), qy = (int) Math.floor(w[1] / TILE_SIZE * n);
        String dsn = "Q" + GRID_ZOOM + "_" + qx + "_" + qy;
        if (!gridShown || qx < 0 || qy < 0 || qx >= n || qy >= n || downloadedQuads.contains(dsn)) {
            return false;
        }
        if (!_selectedQuads.remove(dsn)) {
            _selectedQuads.add(dsn);
        }
        return true;
    }

    /** Empties the named table of each (SQLite file, table) pair whose file exists; "" when done, else the error. */
    public String deleteTilesInBlcMbTilesCacheSync(Vector<?> dbsAndTables) {
        for (Object o : dbsAndTables) {
            Pair<?, ?> dbAndTable = (Pair<?, ?>) o;
            String path = (String) dbAndTable.first;
            if (!new File(path).exists()) {
                continue;
            }
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
                db.execSQL("DELETE FROM \"" + ((String) dbAndTable.second).replace("\"", "\"\"") + "\"");
            } catch (Exception e) {
                return e.toString();
            }
        }
        return "";
    }

    // ----------------------------------------------------------------------------------------
    // Security tokens
    // ----------------------------------------------------------------------------------------

    public String getSecureTokenForUri(String uri, String user) {
        return getSecureTokenForUriForToken(uri, user, (String) settings.get("accessToken"));
    }

    public String getSecureTokenForUriForToken(String uri, String user, String token) {
        long expiry = System.currentTimeMillis() / 1000 + 3 * 86400;
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                .digest((expiry + uri + user + " " + token).getBytes(StandardCharsets.UTF_8));
            return "st=" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest) + "&e=" + expiry;
        } catch (Exception e) {
            return "";
        }
    }

    // ----------------------------------------------------------------------------------------
    // Magnetism: Android's built-in World Magnetic Model for every handle.
    // ----------------------------------------------------------------------------------------

    public double declinationForCoordinateAtCurrTime(double lat, double lon, double alt, long geoMagHandle) {
        return new GeomagneticField((float) lat, (float) lon, (float) alt, System.currentTimeMillis()).getDeclination();
    }

    public long newBlcGeoMagneticField(String wmmPath, String geoidPath) { return ++_lastGeoMagHandle; }

    // A handle holds nothing to free.
    public void deleteBlcGeoMagneticField(long geoMagHandle) { }

    // ----------------------------------------------------------------------------------------
    // NMEA 0183 sentences
    // ----------------------------------------------------------------------------------------

    private static String nmea(String talker, String type, Object... fields) {
        StringBuilder s = new StringBuilder("$").append(talker).append(type);
        for (Object f : fields) {
            s.append(',').append(f);
        }
        return Checksum.add(s.toString());
    }

    /** ddmm.mmmm,N (or dddmm.mmmm,E for a longitude). */
    private static String position(double degrees, boolean longitude) {
        double abs = Math.abs(degrees);
        int whole = (int) abs;
        String hemisphere = longitude ? (degrees < 0 ? "W" : "E") : (degrees < 0 ? "S" : "N");
        return String.format(Locale.US, longitude ? "%03d%07.4f,%s" : "%02d%07.4f,%s", whole, (abs - whole) * 60, hemisphere);
    }

    /** An unknown value (NaN, e.g. the course before a second fix) is an empty field. */
    private static String decimal(double value) { return Double.isNaN(value) ? "" : String.format(Locale.US, "%.2f", value); }

    public String makeRmcSentence(String talker, int h, int m, int s, double lat, double lon, double sogKn,
                                  float cogTrue, int day, int month, int year) {
        return nmea(talker, "RMC", String.format(Locale.US, "%02d%02d%02d", h, m, s), "A", position(lat, false),
                    position(lon, true), decimal(sogKn), decimal(cogTrue),
                    String.format(Locale.US, "%02d%02d%02d", day, month, year % 100), "", "", "A");
    }

    public String makeRmbSentence(String talker, double xteNm, boolean steerLeft, String origId, String destId,
                                  double destLat, double destLon, double distNm, double bearing, double vmgKn,
                                  boolean arrived) {
        return nmea(talker, "RMB", "A", decimal(Math.min(Math.abs(xteNm), 9.99)), steerLeft ? "L" : "R", origId,
                    destId, position(destLat, false), position(destLon, true), decimal(distNm), decimal(bearing),
                    decimal(vmgKn), arrived ? "A" : "V", "A");
    }

    public String makeApbSentence(String talker, double xteNm, boolean steerLeft, boolean arrived,
                                  double bearingOrigToDest, String destId, double bearingToDest) {
        return nmea(talker, "APB", "A", "A", decimal(Math.abs(xteNm)), steerLeft ? "L" : "R", "N",
                    arrived ? "A" : "V", "V", decimal(bearingOrigToDest), "T", destId, decimal(bearingToDest), "T",
                    decimal(bearingToDest), "T", "A");
    }

    public String makeXteSentence(String talker, double xteNm, boolean steerLeft) {
        return nmea(talker, "XTE", "A", "A", decimal(Math.abs(xteNm)), steerLeft ? "L" : "R", "N", "A");
    }

    public String makeBwcSentence(String talker, int h, int m, int s, double destLat, double destLon,
                                  double bearing, double distNm, String destId) {
        return nmea(talker, "BWC", String.format(Locale.US, "%02d%02d%02d", h, m, s), position(destLat, false),
                    position(destLon, true), decimal(bearing), "T", "", "M", decimal(distNm), "N", destId, "A");
    }

    public String makeWplSentence(String talker, double lat, double lon, String id) {
        return nmea(talker, "WPL", position(lat, false), position(lon, true), id);
    }

    // ----------------------------------------------------------------------------------------
    // Tides
    // ----------------------------------------------------------------------------------------

    /** The tide database of setTideDbFileUrl, read once it can be; null (with _tideDbError) until then. */
    private synchronized TideDatabase tideDb() {
        String url = (String) settings.get("tideDbFileUrl");
        if (_tideDb == null) {
            try {
                _tideDb = new TideDatabase(url.replaceFirst("^file://", ""));
            } catch (Exception e) { // none set, missing or unreadable
                _tideDbError = "Tide database not available: " + e.getMessage();
            }
        }
        return _tideDb;
    }

    public synchronized void resetSharedTideDbReader() {
        _tideDb = null;
        _tideDbError = null;
    }

    public StationRow getStationRow(String id) {
        TideDatabase db = tideDb();
        TideDatabase.Station station = db != null ? db.stations.get(id) : null;
        if (station != null) {
            return station.row;
        }
        StationRow row = new StationRow();
        row.setErrorString(db == null ? _tideDbError : "Station " + id + " is not in the tide database.");
        return row;
    }

    public StationPredictionVals getPredictionsForStation(String id, int days, int unit) {
        TideDatabase db = tideDb();
        if (db == null) {
            StationPredictionVals vals = new StationPredictionVals();
            vals.setErrorMessage(_tideDbError);
            return vals;
        }
        return db.predict(id, days, unit, System.currentTimeMillis() / 1000);
    }

    /** The id of the station nearest the point within a marker's reach, or null. */
    public String getTideStationClicked(float x, float y) {
        List<StationRow> near = stationsNear(x, y, TAP_RADIUS);
        return near.isEmpty() ? null : near.get(0).getStationId();
    }

    /** The stations within radius of the screen point, nearest first. */
    private List<StationRow> stationsNear(float x, float y, float radius) {
        Vector<StationRow> near = new Vector<>();
        Vector<Double> distances = new Vector<>();
        TideDatabase db = tideDb();
        if (db != null) {
            for (TideDatabase.Station station : db.stations.values()) {
                double[] s = lonLatToScreen(station.row.getLongitude(), station.row.getLatitude());
                double d = Math.hypot(s[0] - x, s[1] - y);
                int i = 0;
                while (i < distances.size() && distances.get(i) <= d) {
                    i++;
                }
                if (d <= radius) {
                    near.add(i, station.row);
                    distances.add(i, d);
                }
            }
        }
        return near;
    }

    // ----------------------------------------------------------------------------------------
    // Nearby features: tide stations and the features of the GeoJSON sources. Chart features
    // need chart data, which the stand-in doesn't read, so none is found.
    // ----------------------------------------------------------------------------------------

    /** Handles are indexes into the result of the latest call. */
    public FeaturesAtPoint findNearbyFeatures(float x, float y, boolean includeStations) {
        Vector<Object> found = new Vector<>();
        if (includeStations) {
            found.addAll(stationsNear(x, y, NEARBY_RADIUS));
        }
        found.addAll(_map.queryRenderedFeatures(new RectF(x - NEARBY_RADIUS, y - NEARBY_RADIUS, x + NEARBY_RADIUS,
                                                          y + NEARBY_RADIUS), _map.geoJsonLayerIds()));
        _nearby = found;
        FeaturesAtPoint fap = new FeaturesAtPoint();
        fap.message = "";
        fap.featuresV = new Vector<>();
        for (long i = 0; i < found.size(); i++) {
            fap.featuresV.add(i);
        }
        return fap;
    }

    private StationRow nearbyStation(long handle) {
        Object o = handle >= 0 && handle < _nearby.size() ? _nearby.get((int) handle) : null;
        return o instanceof StationRow ? (StationRow) o : null;
    }

    private Feature nearbyGeoJson(long handle) {
        Object o = handle >= 0 && handle < _nearby.size() ? _nearby.get((int) handle) : null;
        return o instanceof Feature ? (Feature) o : null;
    }

    public String nearbyFeatureGetObjType(long handle) {
        StationRow st = nearbyStation(handle);
        Feature f = nearbyGeoJson(handle);
        if (st != null) {
            return st.isTideStation() ? "tide" : st.isActiveCurrentStation() ? "actcurr" : "current";
        }
        return f != null ? f.getGeometry().getType() : "";
    }

    public int nearbyFeatureGetGeometryType(long handle) {
        Feature f = nearbyGeoJson(handle);
        return f == null || f.getGeometry() instanceof Point ? 0 : f.getGeometry() instanceof Polygon ? 2 : 1;
    }

    public boolean nearbyFeatureHasFormattedText(long handle) {
        Feature f = nearbyGeoJson(handle);
        return f != null && f.hasNonNullValueForProperty("t");
    }

    public String nearbyFeatureGetFormattedText(long handle) {
        return nearbyFeatureHasFormattedText(handle) ? nearbyGeoJson(handle).getStringProperty("t") : "";
    }

    public String nearbyFeatureGetStationName(long handle) {
        StationRow st = nearbyStation(handle);
        return st != null ? st.getStationName() : "";
    }

    public String nearbyFeatureGetStationId(long handle) {
        StationRow st = nearbyStation(handle);
        return st != null ? st.getStationId() : "";
    }

    public boolean nearbyFeatureIsTideStation(long handle) {
        StationRow st = nearbyStation(handle);
        return st != null && st.isTideStation();
    }

    public boolean nearbyFeatureIsCurrentStation(long handle) {
        StationRow st = nearbyStation(handle);
        return st != null && st.isCurrentStation();
    }

    public boolean nearbyFeatureIsActiveCurrentStation(long handle) {
        StationRow st = nearbyStation(handle);
        return st != null && st.isActiveCurrentStation();
    }

    // What only chart features have: none here.
    public String nearbyFeatureGetShortDesc_SpecificType(long handle) { return ""; }
    public String nearbyFeatureGetCharValuesConcated(long handle) { return ""; }
    public boolean nearbyFeatureIsSounding(long handle) { return false; }
    public boolean nearbyFeatureIsContour(long handle) { return false; }
    public boolean nearbyFeatureIsDepthArea(long handle) { return false; }
    public boolean nearbyFeatureIsLandElevation(long handle) { return false; }
    public boolean nearbyFeatureIsFishingPointAI(long handle) { return false; }
    public boolean nearbyFeatureIsFishingLineAI(long handle) { return false; }
    public boolean nearbyFeatureIsDashed(long handle) { return false; }
    public boolean nearbyFeatureHasReal0(long handle) { return false; }
    public boolean nearbyFeatureHasReal1(long handle) { return false; }
    public boolean nearbyFeatureHasImage(long handle) { return false; }
    public boolean nearbyFeatureHasColor(long handle) { return false; }
    public boolean nearbyFeatureHasCircularArc(long handle) { return false; }
    public float nearbyFeatureGetReal0(long handle) { return Float.NaN; }
    public float nearbyFeatureGetReal1(long handle) { return Float.NaN; }
    public String nearbyFeatureGetImage(long handle) { return ""; }
    public int nearbyFeatureGetColor(long handle) { return 0; }
    public float nearbyFeatureGetLineWidth(long handle) { return 0; }
    public float nearbyFeatureGetDashLen(long handle) { return 0; }
    public float nearbyFeatureGetDashGap(long handle) { return 0; }
    public CircularArcParameters nearbyFeaturePopulateCircularArcParams(long handle) { return null; }

    /** A light sector: an arc of the given thickness and colour, outlined, from startAngle to endAngle (degrees, 0 up). */
    public static Bitmap createBitmapForArcFromPbfData(float radius, int color, int outlineColor, float startAngle,
                                                       float endAngle, float outlineThickness, float arcThickness,
                                                       float sectorRadius, Context context) {
        int size = (int) Math.ceil(2 * (radius + arcThickness + outlineThickness)) + 2;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF oval = new RectF(size / 2f - radius, size / 2f - radius, size / 2f + radius, size / 2f + radius);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        float sweep = ((endAngle - startAngle) % 360 + 360) % 360;
        paint.setColor(outlineColor);
        paint.setStrokeWidth(arcThickness + 2 * outlineThickness);
        canvas.drawArc(oval, startAngle - 90, sweep == 0 ? 360 : sweep, false, paint);
        paint.setColor(color);
        paint.setStrokeWidth(arcThickness);
        canvas.drawArc(oval, startAngle - 90, sweep == 0 ? 360 : sweep, false, paint);
        return bitmap;
    }

    // ----------------------------------------------------------------------------------------
    // Markers and polylines: handed to the project's OverlayManager. A marker handle is
    // (groupId << 32) | markerId; 0 means none.
    // ----------------------------------------------------------------------------------------

    public long makeAndAddMarkerGroup() { return _overlayManager.makeAndAddMarkerGroup(); }
    public void removeMarkerGroup(long group) { _overlayManager.removeMarkerGroup(group); }

    public long addMarkerAtLonLat(long group, boolean clickable, double lon, double lat, String imagePath,
                                  boolean update, int anchor, float density) {
        return _overlayManager.addMarkerAtLonLat(group, clickable, lon, lat, imagePath, update, anchor, density);
    }

    public long addMarkerAtLonLat(long group, boolean clickable, double lon, double lat, String imagePath,
                                  boolean update, int anchor, float density, float angle, String text,
                                  Object userData) {
        return _overlayManager.addMarkerAtLonLat(group, clickable, lon, lat, imagePath, update, anchor, density,
                                                 angle, text, userData);
    }

    public long addMarker(long group, boolean clickable, double mercX, double mercY, int zoom, String imagePath,
                          boolean update, int anchor, float density) {
        return _overlayManager.addMarker(group, clickable, mercX, mercY, zoom, imagePath, update, anchor, density);
    }

    public long addMarker(long group, boolean clickable, double mercX, double mercY, int zoom, String imagePath,
                          boolean update, int anchor, float density, float angle, String text, Object userData) {
        return _overlayManager.addMarker(group, clickable, mercX, mercY, zoom, imagePath, update, anchor, density,
                                         angle, text, userData);
    }

    public void moveMarker(long group, long marker, double mercX, double mercY, int zoom, boolean update) {
        _overlayManager.moveMarker(group, marker, mercX, mercY, zoom, update);
    }

    public void moveMarkerToLonLat(long group, long marker, double lon, double lat, boolean update) {
        _overlayManager.moveMarkerToLonLat(group, marker, lon, lat, update);
    }

    public void removeMarker(long group, long marker, boolean update) { _overlayManager.removeMarker(group, marker, update); }
    public long markerAtIndex(long group, int index) { return _overlayManager.markerAtIndex(group, index); }

    public void changeMarkerTextOrIcon(long group, long marker, boolean clickable, String iconPath, boolean update,
                                       float density) {
        _overlayManager.changeMarkerTextOrIcon(group, marker, clickable, iconPath, update, density);
    }

    public void changeMarkerTextToShow(long group, long marker, String text, boolean update) {
        _overlayManager.changeMarkerTextToShow(group, marker, text, update);
    }

    public BLCMarker getBlcMarker(long group, long marker) { return _overlayManager.getBlcMarker(group, marker); }
    public void markerGroupClear(long group, boolean update) { _overlayManager.markerGroupClear(group, update); }
    public BLCMarker markerGroupMarkerAtIndex(long group, int index) { return _overlayManager.markerGroupMarkerAtIndex(group, index); }
    public void markerGroupSetRotateWithMap(long group, boolean rotate) { _overlayManager.markerGroupSetRotateWithMap(group, rotate); }
    public void markerGroupSetTapCallback(long group, MarkerTapListener l) { _overlayManager.markerGroupSetTapCallback(group, l); }
    public void markerGroupUpdateRenderingBucket(long group) { _overlayManager.markerGroupUpdateRenderingBucket(group); }
    public void setMarkerGroupVisibility(long group, boolean visible) { _overlayManager.setMarkerGroupVisibility(group, visible); }

    public long makeAndAddPolyline() { return _overlayManager.makeAndAddPolyline(); }
    public void removePolyline(long polyline) { _overlayManager.removePolyline(polyline); }

    public void polylineAddLineSegment(long polyline, float[] lons, float[] lats, int nPoints, boolean update,
                                       Vector labels) {
        _overlayManager.polylineAddLineSegment(polyline, lons, lats, nPoints, update, labels);
    }

    public void polylineAddLineSegment(long polyline, float[] lonLat, int nFloats, boolean update, Vector labels) {
        _overlayManager.polylineAddLineSegment(polyline, lonLat, nFloats, update, labels);
    }

    public void polylineClear(long polyline, boolean update) { _overlayManager.polylineClear(polyline, update); }
    public void polylineSetColor(long polyline, int color) { _overlayManager.polylineSetColor(polyline, color); }
    public void polylineSetWidth(long polyline, float width) { _overlayManager.polylineSetWidth(polyline, width); }
    public void polylineUpdateRenderingBucket(long polyline) { _overlayManager.polylineUpdateRenderingBucket(polyline); }
}
