/*
 * Holds one station's prediction results, filled through the add and set methods and read back
 * through the getters: time-stamped raw values, discrete events, optional min and max, a time
 * zone, a name and an error state. Raw values and events live in Vectors created at construction
 * and kept in insertion order, with no sorting or de-duplication. Reference station ids and tidal
 * stream bearings are allocated on the first add, so their getters return null until then. The
 * nested classes hold a generic pair, reference station data, and one prediction event with its
 * type code.
 */
package com.mapbox.mapboxsdk.maps;

import java.util.Locale;
import java.util.Vector;

public class StationPredictionVals
{
    /**
     * Callers must cast first and second back to Long and Double themselves; nothing checks the
     * element types.
     */
    Vector rawPredVals; // Vector of Pairs (Long, Double) of time, rawPredVal.
    Vector eventsV; // Vector of PredictionEvent(s).
    /**
     * Boxed so that null can mean "not set"; stays null until setMaxPredVal (or setMinPredVal for
     * the minimum) is called.
     */
    Double maxPredVal;
    Double minPredVal;
    String localTimeZone;
    String stationName;
    /**
     * Raised only by setErrorMessage, and no method lowers it again.
     */
    boolean err;
    String errorMessage;

    // Created on first added reference station.
    private RefStationInfo _refStationInfo;

    // Tide stream timeseries bearing values.
    Vector tstreamBearingVals; // Vector of Double.

    //-------------------------------------------------------------------------
    //	Pair (K,V) Class
    //-------------------------------------------------------------------------

    // Simple pair of two objects.

    public static class Pair
    {
        public Object first;
        public Object second;

        public Pair( Object first, Object second ) {
            this.first = first;
            this.second = second;
        }
    }// class Pair


    //-------------------------------------------------------------------------
    //	RefStationInfo Class
    //-------------------------------------------------------------------------

    // Holds reference station objects.
    public static class RefStationInfo
    {
        /**
         * Null until the first addRefStation; ids are appended without checking, so duplicates are
         * kept.
         */
        private Vector _allRefStations;
        /**
         * Set only through setRefStationRow and null until then, so getRefStationRow can return
         * null.
         */
        private StationRow _refStationRow;

        void addRefStation( String stationId ) {
            if( _allRefStations == null ) {
                _allRefStations = new Vector();
            }
            _allRefStations.add( stationId );
        }
        void setRefStationRow( StationRow row ) {
            _refStationRow = row;
        }

        public StationRow getRefStationRow() { return _refStationRow; }
        public Vector getAllRefStations() { return _allRefStations; }
    }


    //-------------------------------------------------------------------------
    //	PredictionEvent Class
    //-------------------------------------------------------------------------

    // Class to hold prediction events data values.

    public static class PredictionEvent
    {
        /**
         * Type codes stored in eventType, running from 0 to 14.
         */
        public static final short Prediction_max 		= 0;
        public static final short Prediction_min 		= 1;
        public static final short Prediction_slackrise	= 2;
        public static final short Prediction_slackfall	= 3;
        public static final short Prediction_markrise	= 4;
        public static final short Prediction_markfall	= 5;
        public static final short Prediction_sunrise    = 6;
        public static final short Prediction_sunset     = 7;
        public static final short Prediction_moonrise   = 8;
        public static final short Prediction_moonset    = 9;
        public static final short Prediction_newmoon    = 10;
        public static final short Prediction_firstquarter   = 11;
        public static final short Prediction_fullmoon   = 12;
        public static final short Prediction_lastquarter    = 13;
        public static final short Prediction_rawreading 	= 14;

        public short eventType;
        public long eventTime;
        public double eventVal;

        public PredictionEvent( short et, long et_long, double ev ) {
            eventType = et;
            eventTime = et_long;
            eventVal = ev;
        }

        /**
         * The three valued types format eventVal with two decimals under Locale.US, so the
         * separator is always a period; for example, a max of 1.234 gives "1.23 H". The other
         * listed types get fixed labels. markrise, markfall and any code outside the table fall
         * through to the empty string.
         */
        public static String getDescriptionForTideEvent( PredictionEvent event ) {
            String desc = "";
            switch( event.eventType ) {
                case Prediction_slackfall:   desc = "Slack, Ebb Begins"; break;
                case Prediction_slackrise:   desc = "Slack, Flood Begins"; break;
                case Prediction_max:         desc = String.format( Locale.US, "%.2f H", event.eventVal ); break;
                case Prediction_min:         desc = String.format( Locale.US, "%.2f L", event.eventVal ); break;
                case Prediction_rawreading:  desc = String.format( Locale.US, "%.2f", event.eventVal ); break;
                case Prediction_sunrise:     desc = "Sunrise"; break;
                case Prediction_sunset:      desc = "Sunset"; break;
                case Prediction_moonrise:    desc = "Moonrise"; break;
                case Prediction_moonset:     desc = "Moonset"; break;
                case Prediction_newmoon:     desc = "New moon"; break;
                case Prediction_firstquarter:  desc = "First Quarter"; break;
                case Prediction_fullmoon:    desc = "Full Moon"; break;
                case Prediction_lastquarter:   desc = "Last Quarter"; break;
            }
            return desc;
        }
    } // class PredictionEvent


    //-------------------------------------------------------------------------
    //	Public Methods
    //-------------------------------------------------------------------------

    public StationPredictionVals() {
        // Lists start empty, min, max and the lazily built members start null, strings start
        // empty, and err starts false.
        rawPredVals = new Vector();

        eventsV = new Vector();
        maxPredVal = null;
        minPredVal = null;
        localTimeZone = "";

        stationName = "";

        err = false;
        errorMessage = "";

        _refStationInfo = null;
        tstreamBearingVals = null;
    }

    public void addRawPredictionValue( long timestamp, double predVal ) {
        // Appends without sorting, so the Vector is in time order only if callers add values in
        // that order.
        rawPredVals.add( new Pair( new Long( timestamp ), new Double( predVal ) ) );
    }

    public void addEvent( short event_type, long event_time, double event_val ) {
        eventsV.add( new PredictionEvent( event_type, event_time, event_val ) );
    }

    public void setMaxPredVal( double val ) { maxPredVal = new Double( val ); }
    public void setMinPredVal( double val ) { minPredVal = new Double( val ); }

    public void setLocalTimeZone( String tz ) { localTimeZone = tz; }

    public Vector getRawPredVals() { return rawPredVals; }
    public Vector getEventsV() { return eventsV; }

    public Double getMaxPredVal() { return maxPredVal; }
    public Double getMinPredVal() { return minPredVal; }

    public String getLocalTimeZone() { return localTimeZone; }

    /**
     * Also raises err, so even an empty message marks the object as failed.
     */
    public void setErrorMessage(String msg) { errorMessage = msg; err = true; }
    public String getErrorMessage() { return errorMessage; }

    public boolean getError() { return err; }

    public void setStationName(String s) { stationName = s; }
    public String getStationName() { return stationName; }

    public RefStationInfo getRefStationInfo() { return _refStationInfo; }

    /**
     * Creates the holder on first use; getRefStationInfo returns null until a reference station
     * has been added.
     */
    void addRefStation( String s ) {
        if( _refStationInfo == null ) {
            _refStationInfo = new RefStationInfo();
        }
        _refStationInfo.addRefStation( s );
    }

    /**
     * Bearings are kept in call order in a Vector built on first use; the getter returns null if
     * none was ever added.
     */
    void addTidalStreamBeaingValue( double bVal ) {
        if( tstreamBearingVals == null ) {
            tstreamBearingVals = new Vector();
        }
        tstreamBearingVals.add( new Double( bVal ) );
    }
    public Vector getTidalStreamBeaingValues() { return tstreamBearingVals; }
}
