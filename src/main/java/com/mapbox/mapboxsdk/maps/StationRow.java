/*
 * Describes one tide or current station: id, name, position, a two-letter type code, optional ebb
 * and flood directions, an optional zone offset and a country code, plus an error flag and
 * message. reset puts every field into an unset state (NaN numbers, empty strings, null offset),
 * and both constructors start from it. The boolean predicates classify the station only by
 * comparing stationType against fixed codes. A station whose type is empty, as after reset,
 * therefore counts as offline but as neither tide nor current.
 */
package com.mapbox.mapboxsdk.maps;

public class StationRow
{
    String stationId;
    String stationName;
    /**
     * NaN until set, so an unset position can be detected with Double.isNaN.
     */
    double longitude;
    double latitude;
    // Network Tide/Active/HistTide/HistCurrent/HistFloodEbb/UkhoTide/UkhoCurrent (TN,CN,AN,TH,CH,TS,CS,TU,CU)
    String stationType;
    /**
     * Cleared by reset and by the full constructor, and raised only by setErrorString.
     */
    boolean err;
    String errorString;
    // Set to NaN if not valid.
    double ebbDir;
    double floodDir;

    // Can be NULL if not specified.
    Long zoneOffset;

    String countryCode;

    public StationRow() { reset(); }

    void reset() {
        stationId = "";
        stationName = "";
        longitude = Double.NaN;
        latitude = Double.NaN;
        stationType = "";
        err = false;
        errorString = "";
        ebbDir = Double.NaN;
        floodDir = Double.NaN;
        zoneOffset = null;
        countryCode = "";
    }

    public StationRow(String stid, String stNam, double lon, double lat, String stType, boolean hasEbb, double ebb,
                      boolean hasFlood, double flood, Long zo, String ccode ) {
        // reset runs first so that any field not covered by an argument keeps its unset value.
        // ebbDir and floodDir take the given numbers only when hasEbb or hasFlood is true;
        // otherwise they stay NaN, which hasEbbDir and hasFloodDir report as absent. stType and
        // ccode must not be null, because the predicates call equals on them.
        reset();
        stationId = stid;
        stationName = stNam;
        longitude = lon;
        latitude = lat;
        stationType = stType;

        if( hasEbb ) { ebbDir = ebb; }
        if( hasFlood ) { floodDir = flood; }
        zoneOffset = zo;
        err = false; // This is valid.
        errorString = "";
        countryCode = ccode;
    }

    public String getStationId() { return stationId; }
    public void setStationId(String m) { stationId = m; }

    public String getStationName() { return stationName; }
    public void setStationName(String m) { stationName = m; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double m) { longitude = m; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double m) { latitude = m; }

    public String getStationType() { return stationType; }
    public void setStationType(String m) { stationType = m; }

    public boolean getErr() { return err; }

    public String getErrorString() { return errorString; }
    /**
     * Also raises err, so any call, even with an empty string, marks the row as failed.
     */
    public void setErrorString(String m) { errorString = m; err = true; }

    public boolean isNetworkTideStation() { return stationType.equals( "TN" ); }
    public boolean isNetworkCurrentStation() { return stationType.equals( "CN" ); }
    public boolean isNetworkActiveCurrentStation() { return stationType.equals( "AN" ); }
    /**
     * "AN" counts as a network station here, yet isCurrentStation excludes it.
     */
    public boolean isNetworkStation() {
        return isNetworkTideStation() ||
               isNetworkCurrentStation() ||
               isNetworkActiveCurrentStation();
    }

    /**
     * True for anything other than TN, CN or AN, including unknown codes and the empty type.
     */
    public boolean isOfflineStation() {
        return ! isNetworkStation();
    }

    public boolean isUkhoTideStation() { return stationType.equals( "TU" ); }
    public boolean isUkhoCurrentStation() { return stationType.equals( "CU" ); }

    public boolean isOfflineTidalStation() {
        return stationType.equals( "TH" ) ||
               stationType.equals( "TS" ) ||
               stationType.equals( "TU" );
    }
    public boolean isOfflineCurrentStation() {
        return  stationType.equals( "CH" ) ||
                stationType.equals( "CS" ) ||
                stationType.equals( "CU" );
    }

    /**
     * For example, "TU" is true here and also for isOfflineTidalStation, isUkhoTideStation and
     * isOfflineStation.
     */
    public boolean isTideStation() {
        return  stationType.equals( "TH" ) ||
                stationType.equals( "TS" ) ||
                stationType.equals( "TU" ) ||
                stationType.equals( "TN" );
    }
    public boolean isCurrentStation() {
        return  stationType.equals( "CH" ) ||
                stationType.equals( "CS" ) ||
                stationType.equals( "CN" ) ||
                stationType.equals( "CU" );
    }

    public boolean isActiveCurrentStation() { return stationType.equals( "AN" ); }

    public boolean hasEbbDir() { return !Double.isNaN( ebbDir ); }
    public boolean hasFloodDir() { return !Double.isNaN( floodDir ); }

    public double getEbbDir() { return ebbDir; }
    public double getFloodDir() { return floodDir; }

    public Long getZoneOffset() { return zoneOffset; }


    /**
     * Needs both country code CA and type TH; a CA station of any other type returns false.
     */
    public boolean isCanadaTideStation() { return countryCode.equals( "CA" ) && stationType.equals( "TH" ); }

    public String getCountryCode() { return countryCode; }

}
