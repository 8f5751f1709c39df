/*
 * Gives the image path and density for each kind of map marker or overlay icon, and the paths of
 * two text files. Image paths are built from a folder under styles/naut_images, a name and ".png".
 * Densities are fixed numbers that callers pass to the map along with the image. Several getters
 * hand off to others: anchor markers reuse the target route point image, wpl locations reuse the
 * default marker, and station icons go through get_imak_icon_path. The wind arrow chosen for a
 * wind speed depends on the layer index that WindRanges returns.
 */
package milator.mbglintf;

import milator.grib_supp.WindRanges;

public class GetIconPaths {
    /**
     * File names without an extension, turned into full paths by get_imak_icon_path.
     * MGLOverlayUtil.getIconPathForIconName resolves any other name not ending in "_marker" the
     * same way.
     */
    public static final String ACTIVE_CURRENT_STATION_ICON_NAME = "actcurr";
    public static final String CURRENT_STATION_ICON_NAME = "current";
    public static final String TIDE_STATION_ICON_NAME = "tide";

    /**
     * Anchor markers share both path and density with target route points, so a change to those
     * getters changes anchor markers too.
     */
    static String get_anchormarker_icon_path()
    {
        return get_targetroutepoint_icon_path();
    }

    static float get_anchormarker_density()
    {
        return get_targetroutepoint_density();
    }

    /**
     * The name is used as given, for example "tide" gives "styles/naut_images/imak/tide.png".
     * String concatenation turns a null name into "null".
     */
    public static String get_imak_icon_path(String fileName)
    {
        return "styles/naut_images/imak/" + fileName + ".png";
    }

    static String get_high_low_tide_station_icon_path()
    {
        return get_imak_icon_path(TIDE_STATION_ICON_NAME);
    }

    static String get_tidal_current_station_icon_path()
    {
        return get_imak_icon_path(CURRENT_STATION_ICON_NAME);
    }

    static String get_active_current_station_icon_path()
    {
        return get_imak_icon_path(ACTIVE_CURRENT_STATION_ICON_NAME);
    }

    /**
     * MGLOverlayUtil sends names ending in "_marker" here, so "orange_marker" gives
     * "styles/naut_images/orange_marker.png".
     */
    static String get_pinmarker_icon_path(String iconName) {
        return "styles/naut_images/"+iconName+".png";
    }

    /**
     * Every pin marker gets 3.0 whatever its name.
     */
    static float get_pinmarker_icon_density(String iconName) {
        return 3.0f;
    }

    /**
     * The index is written in decimal into the file name, so index 2 gives
     * "styles/naut_images/blc_wind_arrow_2.png".
     */
    public static String get_gribwind_icon_path(int layerIndex) {
        String layerStr = String.valueOf(layerIndex);
        String fileName = "blc_wind_arrow_" + layerStr + ".png";
        return "styles/naut_images/"+fileName;
    }

    /**
     * Get wind icon path for a given wind speed
     */
    public static String get_gribwind_icon_path_for_speed(int windSpeed) {
        // The speed bands live in WindRanges, and this method only turns the returned layer index
        // into a path.
        return get_gribwind_icon_path(WindRanges.get_gribwind_icon_layer_index(windSpeed));
    }

    // The same wave arrow icon is used for every entry index
    public static String get_gribwave_icon_path(int entryIndex) {
        String layerStr = String.valueOf(0);
        String fileName = "blc_wave_arrow_" + layerStr + ".png";
        return "styles/naut_images/"+fileName;
    }

    /**
     * Wind and wave arrows are drawn at 2.0, against 3.0 for pin markers.
     */
    public static float get_gribwind_icon_density()
    {
        return 2.0f;
    }

    public static float get_gribwave_icon_density()
    {
        return 2.0f;
    }

    /**
     * This is the same image as target route points, but it has its own getter, so the two can be
     * changed separately.
     */
    static String get_default_marker_icon_path()
    {
        return "styles/naut_images/darkred_marker.png";
    }

    /**
     * Path and density both come from the default marker getters, so wpl locations follow any
     * change made to those.
     */
    public static String get_wpl_location_icon_path() {
        return get_default_marker_icon_path();
    }

    public static float get_wpl_location_icon_density() {
        return get_default_marker_density();
    }

    static float get_default_marker_density()
    {
        return 3.0f;
    }

    static String get_targetroutepoint_icon_path()
    {
        return "styles/naut_images/darkred_marker.png";
    }

    static float get_targetroutepoint_density()
    {
        return 3.0f;
    }

    static String get_alongroutepoint_icon_path()
    {
        return "styles/naut_images/orange_marker.png";
    }

    static float get_alongroutepoint_density()
    {
        return 3.0f;
    }

    static String get_onroutepoint_icon_path()
    {
        return "styles/naut_images/darkviolet_marker.png";
    }

    static float get_onroutepoint_density()
    {
        return 3.0f;
    }

    /**
     * At 1.0, the ball has the lowest density in this class.
     */
    static String get_ball_icon_path()
    {
        return "styles/naut_images/ball.png";
    }

    static float get_ball_density()
    {
        return 1.0f;
    }

    /**
     * Geotagged photos and search results both use red_marker.png at 3.0.
     */
    static String get_geotagged_photo_icon_path()
    {
        return "styles/naut_images/red_marker.png";
    }

    static float get_geotagged_photo_density()
    {
        return 3.0f;
    }

    static float get_high_low_tide_station_density()
    {
        return 2.0f;
    }

    static float get_tidal_current_station_density()
    {
        return 2.0f;
    }

    static float get_active_current_station_density()
    {
        return 2.0f;
    }

    /**
     * These two getters return text files, not images; the wpticons path has no styles/ prefix.
     */
    static String get_s57obj_type_desc_file_path()
    {
        return "styles/s57types.txt";
    }

    public static String get_wpticontypes_file_path()
    {
        return "wpticons.txt";
    }

    static String get_mylocation_icon_path() {
        return "styles/naut_images/myloc.png";
    }

    static float get_mylocation_density() {
        return 3.0f;
    }

    public static String get_search_result_icon_path() {
        return "styles/naut_images/red_marker.png";
    }

    public static float get_search_result_density() {
        return 3.0f;
    }

    static String get_wind_direction_icon_path() {
        return "styles/naut_images/wind_direction.png";
    }

    static float get_wind_direction_density() {
        return 3.0f;
    }

    static String get_predictedpath_icon_path() {
        return "styles/naut_images/predicted_path.png";
    }

    static float get_predictedpath_density() {
        return 2.0f;
    }

    static String get_longtouch_for_object_query_icon_path() {
        return "styles/naut_images/purple_marker.png";
    }

    static float get_longtouch_for_object_query_density() {
        return 3.0f;
    }
}
