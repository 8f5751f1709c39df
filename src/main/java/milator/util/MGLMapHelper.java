/*
 * Pushes the app's stored chart, unit and weather preferences into the map engine and keeps a
 * little shared state for it. syncHDLUnits is the main entry point. It reads TrackStorePreferences
 * and translates the unit codes, then sets the shading and cache flags and loads the
 * magnetic-bearing model paths if that option is on. Last, it schedules the rotation setting for
 * when the map is ready and refreshes the weather comfort values. The token and magnetic-bearing
 * helpers act on a static current map view set by setCurrentMapView, so it must hold a MapView
 * before they run. Waypoint icon names are parsed once and then cached.
 */
package milator.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Window;
import android.view.WindowManager;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.mbglintf.GetIconPaths;
import milator.mbglintf.MGLOverlayUtil;
import milator.rnccatalog.KeyValueFileParser;
import milator.storage.AppType;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;

public class MGLMapHelper
{
	/**
	 * Cache of parsed waypoint icon entries, null until the first getWayPointsIconNameArray call;
	 * nothing here resets it afterwards.
	 */
	private static  Vector s_wpticonsarray;
	/**
	 * Held as Object but cast to MapView by the token and magnetic-bearing helpers, so any other
	 * type stored here makes those casts throw ClassCastException.
	 */
	private static Object s_currMapView;
    
    /**
     * static helper to sync hdl parms we maintain in tsp store
     * to the mapbox engine here.
     * 
     * @param mv
     */
    public static void syncHDLUnits(MapView mv)
    {
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();

        //unit codes below are the map engine's unit codes.
        int metric = tsp.getMetric();
        // Metric codes 1 and 2 each set their own length and speed pair, and 0 sets a third pair;
        // any other value leaves the engine's length and speed units as they were.
        if ((metric == 1) || (metric == 2)) {
            if (metric == 1) {
                mv.setLengthUnit (4);
                mv.setSpeedUnit(1);
            }
            if (metric == 2) {
                mv.setLengthUnit (5);
                mv.setSpeedUnit(3);
            }

        } else if (metric == 0) {
            mv.setLengthUnit (3);
            mv.setSpeedUnit(2);
        }

        // One preference code drives both depth and height and is passed through unchanged; here
        // and in the groups below, a value outside the listed codes sets nothing.
        int depthUnit = tsp.getDepthUnit();
        if (depthUnit == 0) {
            mv.setDepthUnit(0);
            mv.setHeightUnit(0);
        } else if (depthUnit == 1) {
            mv.setDepthUnit(1);
            mv.setHeightUnit(1);
        } else if (depthUnit == 2) {
            mv.setDepthUnit(2);
            mv.setHeightUnit(2);
        }

        int pcpn = tsp.getPrecipitationUnit();
        if (pcpn == 1) {
            mv.setPrecipitationUnit(1);
        } else if (pcpn == 2) {
            mv.setPrecipitationUnit(2);
        } else if (pcpn == 0) {
            mv.setPrecipitationUnit(0);
        }


        int pressure = tsp.getPressureUnit();
        if (pressure == 3) {
            mv.setPressureUnit(3);
        } else if (pressure == 2) {
            mv.setPressureUnit(2);
        } else if (pressure == 1) {
            mv.setPressureUnit(1);
        } else if (pressure == 0) {
            mv.setPressureUnit(0);
        }

        int temp = tsp.getTemperatureUnit();
        if (temp == 1) {
            mv.setTemperatureUnit(1);
        } else if (temp == 2) {
            mv.setTemperatureUnit(2);
        } else if (temp == 0) {
            mv.setTemperatureUnit(0);
        }

        mv.setDepthOffset(tsp.getDepthOffset());

        mv.setCustomDepthShadingEnabled(tsp.getCustomDepthShadingEnabled());

        mv.setCustomShadingDepths(tsp.getShallowShadingDepth(),
                                  tsp.getSafetyShadingDepth(),
                                  tsp.getDeepShadingDepth());

        mv.setAccessibilityModeOn(tsp.getMagnifyTextIconsEnabled());

        mv.setBlcSqliteCacheSupported(AppType.useBlcSqliteFlowForThisInstall());

        //Charting Settings
		if (tsp.getMagneticBearingEnabled()) {
			// This uses the current map view, not mv, so setCurrentMapView must already have been
			// called for the model paths to reach this engine.
			initForMagBearing();
		}

        // The value is read now and captured because the callback may run later, once the map is
        // ready; a null UiSettings just skips the rotation change.
        final boolean rotationGestureDisabled = tsp.getRotationGestureDisabled();
        mv.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(MapboxMap mapboxMap)
            {
                UiSettings settings = mapboxMap.getUiSettings();
                if (settings != null) {
                    settings.setRotateGesturesEnabled(!rotationGestureDisabled);
                }
            }
        });

        MGLMapHelper.syncComfortableWeatherValues(mv);
    }

    /**
     * Adds or clears the window's keep-screen-on flag; a null activity or window makes this a
     * no-op.
     */
    public static void keepScreenOn(boolean screenStaysOn, Activity act)
    {
        if (act != null) {
            Window w = act.getWindow();
            if (w != null) {
                if (screenStaysOn) {
                    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    /**
     * Rounds up, so any fraction becomes a whole extra pixel: 3 points at a scale of 2.625 gives
     * 7.875, returned as 8.
     */
    public static int PointsToPixels(float points)
    {
 		int pixels = (int)Math.ceil(points *
 					DeviceContext.getDensityScaleFactor());
 		return pixels;
    }
    
    public static void syncDownloadedDsnsForTileLookup(MapView mv)
    {
    	// Cleared first so that hosts removed from MapDb do not stay registered; then each MapDb
    	// key adds the first element of its map properties.
    	mv.clearDownloadedDsnsForLookup();
    	MapDb mapdb = MapDb.getInstance();
        Enumeration e = mapdb.keys();
        while (e.hasMoreElements()) {
        	String host = (String)e.nextElement();
        	Pair secondaryPrimary = mapdb.getMapProperties(host);
        	mv.addDownloadedDsnForLookup((String)secondaryPrimary.first);
        }
    }

    public static void setCurrentMapView(Object map_view)
    {
        s_currMapView = map_view;
    }

    public static Object getCurrentMapView()
    {
        return s_currMapView;
    }

    /**
     * Opens the icon's asset path and decodes it, returning null when the asset cannot be opened
     * or decoded; the stream is closed in every case.
     */
    public static Bitmap getImageForWayPointIcon(Context ctx, String icon_name)
    {
        AssetManager am = ctx.getAssets();
        InputStream is = null;
        Bitmap custom_icon = null;
        try {
            is = am.open(MGLOverlayUtil.getIconPathForIconName(icon_name).urlpath);
            custom_icon = BitmapFactory.decodeStream(is);
        } catch (IOException ioe) {
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) { }
            }
        }
        return custom_icon;
    }

    /**
     * Parses the icon types file on the first call only; after a parse error it caches a one-entry
     * fallback list, which later calls return without retrying.
     */
    public  static Vector getWayPointsIconNameArray(Context ctx)
    {
        if (s_wpticonsarray != null) {
            return s_wpticonsarray;
        }
        String filepath = GetIconPaths.get_wpticontypes_file_path();

        KeyValueFileParser f = new KeyValueFileParser(filepath,
                null, true, ctx);

        f.execute();

        if (!f.getError()) {
            s_wpticonsarray = f.getParsedResults();
        } else {
            //fallback to one fixed wpticon
            Vector v = new Vector();
            String fname = "icon_not_found";
            String fpath = "Icon File Not Found";
            Pair p = new Pair(fname, fpath);
            v.addElement(p);
            s_wpticonsarray = v;
        }
        return s_wpticonsarray;
    }

    /**
     * Passes an empty second argument to the current map view; returns an empty string when no map
     * view has been set.
     */
    public static String getSecureTokenForUri(String uri)
    {
        MapView mapView = (MapView)getCurrentMapView();
        if (mapView != null) {
            return mapView.getSecureTokenForUri(uri, "");
        }
        return "";
    }

    public static String getSecureTokenForUriForToken(String uri, String user, String access_token)
    {
        MapView mapView = (MapView)getCurrentMapView();
        if (mapView != null) {
            return mapView.getSecureTokenForUriForToken(uri, user, access_token);
        }
        return "";
    }

	//sets the geomagnetic model and geoid file paths on the current map view.
	public static void initForMagBearing()
	{
        Object map_view = MGLMapHelper.getCurrentMapView();
        if (map_view != null) {
            MapView mapView = (MapView)map_view;
            TrackStorePreferences tsp = TrackStorePreferences.getInstance();
            mapView.setWmmCoeffsFilePath(tsp.getWmmCoeffsFilePath(), tsp.getGeoidHeightsFilePath());
        }
     }

    /**
     * When tides are on but the weather database file is absent, turns them off and saves
     * preferences so the change is stored.
     */
    public static void disableTidesIfDbMissing()
    {
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();
        if (tsp.getTideCurrentsEnabled()) {
            String dbfull = tsp.getBlcWeatherSqliteDbFileUrl();
            if (!FileUtil.exists(dbfull)) {
                Dbg.println("mbgl:TIDES DISABLED BECAUSE DB IS MISSING.");
                tsp.setTideCurrentsEnabled(false);
                tsp.savePreferences();
            }
        }
    }

    private static void syncComfortableWeatherValues(MapView mv)
    {
        // Cleared even when weather shading is disabled, so the engine then holds no earlier
        // comfort values.
        mv.clearSharedTileWorkerData();
        //app supports allowing weather shading to be disabled.
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();
        if (!tsp.getDisableWeatherShading()) {
            //fetch comfortable weather values from prefs
            int wave = tsp.getComfortableValueX100(1);
            int prec = tsp.getComfortableValueX100(2);
            int pres = tsp.getComfortableValueX100(3);
            int atmp = tsp.getComfortableValueX100(4);
            int gust = tsp.getComfortableValueX100(5);

            Dbg.println("wave="+wave + ", prec="+prec +
                        ", pres=" + pres + ", atmp=" + atmp +
                        ", gust="+gust);

            mv.addWeatherComfortableValuesToSharedTileWorkerData(wave,
                                                                 prec, pres, atmp, gust);
        }
    }
}
