/*
 * Maps numeric weather forecast and lake temperature types to display names, JSON keys and the
 * source, layer and file names built from them, and says which overlay family a type belongs to.
 * Lookups index the arrays by type number, so a type outside them throws
 * ArrayIndexOutOfBoundsException.
 */
package milator.util;

/**
 * Constants of the map layers.
 */
public class MapConsts {

    /**
     * Weather forecast types: 0 wind, 1 wave, 2 precipitation, 3 pressure, 4 air temperature,
     * 5 wind gust (2 to 5 come from the pptg data set), 6 ECMWF wind, 7 ECMWF wave, 8 ECMWF pressure,
     * 9 ECMWF air temperature (8 and 9 come from the ECMWF pptg data set). Lake temperature layers
     * are 0 raster and 1 vector.
     */
    public static class WeatherForecastConsts {
        private static final String[] NAMES = {"Wind", "Wave", "Precipitation", "Pressure",
                "Air Temperature", "Wind Gust", "ECMWF Wind", "ECMWF Wave", "ECMWF Pressure",
                "ECMWF Air Temperature"};
        /**
         * Kept in the same order as NAMES and the type numbers; every name builder below takes its
         * key from here.
         */
        private static final String[] KEYS = {"wind", "wave", "prec", "pres", "atmp", "gust",
                "ecmwf_wind", "ecmwf_wave", "ecmwf_pres", "ecmwf_atmp"};
        private static final String[] LAKE_TEMP_KEYS = {"laketemp_raster", "laketemp_vector"};

        /**
         * Builds a new array on each call and holds only the six non-ECMWF types.
         */
        public static int[] getAllForecastTypes() {
            return new int[] {0, 1, 2, 3, 4, 5};
        }

        private static String key(int forecastType) {
            return KEYS[forecastType];
        }

        public static boolean isWindMapOverlay(int forecastType) {
            return forecastType == 0 || forecastType == 6;
        }

        public static boolean isWaveMapOverlay(int forecastType) {
            return forecastType == 1 || forecastType == 7;
        }

        /** The overlays drawn as value labels rather than arrows. */
        public static boolean isPptgMapOverlay(int forecastType) {
            // Covers 2-5, 8 and 9, but not 6 or 7, which are wind and wave.
            return (forecastType >= 2 && forecastType <= 5) || forecastType == 8 || forecastType == 9;
        }

        public static boolean isPresMapOverlay(int forecastType) {
            return forecastType == 3 || forecastType == 8;
        }

        public static boolean isAtmpMapOverlay(int forecastType) {
            return forecastType == 4 || forecastType == 9;
        }

        public static boolean isPptgForecastType(int forecastType) {
            return forecastType >= 2 && forecastType <= 5;
        }

        /**
         * ECMWF types 8 and 9 are false in isPptgForecastType and true only here.
         */
        public static boolean isECMWFPptgForecastType(int forecastType) {
            return forecastType == 8 || forecastType == 9;
        }

        public static String getForecastTypeToName(int forecastType) {
            return NAMES[forecastType];
        }

        /** The key of this type's prediction times in the tileset JSON. */
        public static String getPredColMapKeyInJson(int forecastType) {
            return key(forecastType);
        }

        public static String getSourceNameForForecastType(int forecastType) {
            // Type 2 gives "blc_prec_src".
            return "blc_" + key(forecastType) + "_src";
        }

        public static String getStyleLayerIdForForecastType(int forecastType) {
            // Type 7 gives "blc_ecmwf_wave_layer".
            return "blc_" + key(forecastType) + "_layer";
        }

        public static String getSuffixForHeatMapLayer(int forecastType) {
            // Type 4 gives "_atmp".
            return "_" + key(forecastType);
        }

        public static String getLocalTileJsonFileNameForForecastType(int forecastType) {
            // Type 5 gives "blc_gust_tiles.json".
            return "blc_" + key(forecastType) + "_tiles.json";
        }

        public static String getSourceNameLakeTemp(int lakeTempType) {
            // Lake type 1 gives "blc_laketemp_vector_src".
            return "blc_" + LAKE_TEMP_KEYS[lakeTempType] + "_src";
        }

        public static String getLocalTileJsonFileNameForLakeTemp(int lakeTempType) {
            return "blc_" + LAKE_TEMP_KEYS[lakeTempType] + "_tiles.json";
        }
    }
}
