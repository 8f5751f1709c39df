/*
 * Holds one current-prediction station's metadata and its list of prediction entries, as filled in
 * by a parser. String setters trim their input, and the coordinate setters parse numbers, turning
 * any parse failure into IllegalArgumentException. Entries are kept in insertion order in a Vector
 * and exposed as an Enumeration. print writes the metadata and then each entry's toString to
 * standard output as tag-style text.
 */
package milator.marineweather;

import java.util.Enumeration;
import java.util.Vector;

public class CurrentPredictionEntryContainerImpl
implements CurrentPredictionEntryContainer  {

    /**
     * Holds CurrentPredictionEntry objects in the order addCurrentPredictionEntry received them.
     */
    private Vector _entryV;
    
    private String _stationName;
    private String _stationId;
    
    private String _timeZone;
    
    private String _speedUnits;
    private String _directionUnits;
    
    private float _longitude;
    private float _latitude;
    
    public CurrentPredictionEntryContainerImpl() {
        _entryV = new Vector();
        _stationName = "";
        _stationId = "";
        _timeZone = "";
        // The unit fields start at the only values setUnit can assign, so they hold these strings
        // whether or not setUnit is called.
        _speedUnits = "Knots";
        _directionUnits = "Degrees True";
        _longitude = 0;
        _latitude = 0;
    }
    
    public Enumeration getCurrentPredictionEntriesVI() {
        return _entryV.elements();
    }
    
    public void setStationName(String stationName) {
        // A null name throws NullPointerException from trim rather than IllegalArgumentException.
        _stationName = stationName.trim();
    }
    
    public String getStationName() {
        return _stationName;
    }
    
    public void setStationId(String stationId) {
        _stationId = stationId.trim();
    }
    
    public String getStationId() {
        return _stationId;
    }
    
    public void setLongitude(String longitude) 
    throws IllegalArgumentException {
        try {
            // parseFloat also throws on null input, and the catch turns that into
            // IllegalArgumentException as well, leaving the old value unchanged.
            _longitude = Float.parseFloat(longitude);
        }
        catch (Exception ex) {
            String errStr = "Error parsing longitude:" + ex.toString();
            throw new IllegalArgumentException(errStr);
        }
    }
    
    public float getLongitude() {
        return _longitude;
    }
    
    public void setLatitude(String latitude) 
    throws IllegalArgumentException {
        try {
            // On failure the previous latitude, 0 by default, is kept.
            _latitude = Float.parseFloat(latitude);
        }
        catch (Exception ex) {
            String errStr = "Error parsing latitude:" + ex.toString();
            throw new IllegalArgumentException(errStr);
        }
    }
    
    public float getLatitude() {
        return _latitude;
    }
            
    public void setTimeZone(String tz) {
        _timeZone = tz.trim();
    }
    
    public String getTimeZone() {
        return _timeZone;
    }
    
    public void addCurrentPredictionEntry(CurrentPredictionEntry entry) {
        _entryV.addElement(entry);
    }
    
    /**
     * The match is a case-insensitive substring test, so "Knots, degrees" sets both fields and an
     * unrecognised unit leaves them as they were.
     */
    public void setUnit(String unit) {
        String lcUnit = unit.toLowerCase();
        int degIdx = lcUnit.indexOf("degrees");
        if (degIdx != -1) {
            _directionUnits = "Degrees True";
        }
        int knotsIdx = lcUnit.indexOf("knots");
        if (knotsIdx != -1) {
            _speedUnits = "Knots";
        }
    }
    
    public String getSpeedUnits() {
        return _speedUnits;
    }
    
    public String getDirectionUnits() {
        return _directionUnits;
    }
    
    /**
     * The metadata goes out as one line, followed by one line per entry in insertion order.
     */
    public void print() {
        StringBuilder sb = new StringBuilder();
        String stationName = getStationName();
        sb.append("<stationname>");
        sb.append(stationName);
        sb.append("</stationname>");
        
        String stationId = getStationId();
        sb.append("<stationid>");
        sb.append(stationId);
        sb.append("</stationid>");
        sb.append("<units>");
        sb.append(getSpeedUnits());
        sb.append(",");
        sb.append(getDirectionUnits());
        sb.append("</units>");
        
        String tz = getTimeZone();
        sb.append("<Timezone>");
        sb.append(tz);
        sb.append("</Timezone>");
        System.out.println(sb.toString());
        
        Enumeration curPredEnum = getCurrentPredictionEntriesVI();
        while (curPredEnum.hasMoreElements()) {
            CurrentPredictionEntry curPred = 
                (CurrentPredictionEntry) curPredEnum.nextElement();
            String outStr = curPred.toString();
            System.out.println(outStr);
        }
    }
}
