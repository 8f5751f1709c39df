/*
 * Stores one tidal-current prediction: a date and time broken into fields, a speed, a direction
 * and a type code. setTimeStamp parses a UTC timestamp and splits it into year, month, day and an
 * "HH:MM" string, in either GMT or the device's default zone. Speed and direction are parsed from
 * text and stay NaN until set. toString renders the entry as a tag-style item for debugging
 * output.
 */
package milator.marineweather;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import milator.util.DateTimeUtil;

class CurrentPredictionEntryImpl
implements CurrentPredictionEntry {
    private int _year;
    private short _month;
    private short _day;
    
    private String _time;
    
    private float _speed;
    
    private float _direction;
    
    /**
     * Stored as a char, so setType keeps only the low 16 bits: -1 reads back from getType as
     * 65535. The default code is 3.
     */
    private char _type;
    
    public CurrentPredictionEntryImpl() {
        _year = 0;
        _month = 0;
        _day = 0;
        _time = "";
        // NaN marks a value not yet set, and toString then prints "NaN".
        _speed = Float.NaN;
        _direction = Float.NaN;
        _type = 3;
    }
    
    /**
     * 
     * @param timeStamp Timestamp in GMT
     * @throws IllegalArgumentException
     */
    public void setTimeStamp(
            String timeStamp,
            boolean localTime) 
    throws IllegalArgumentException {
        
        // The parser is given a "Z" suffix so it reads the stamp as UTC even when the source
        // omitted it.
        if (!timeStamp.endsWith("Z")) {
            timeStamp = timeStamp + "Z";
        }
        long lTimeStamp = DateTimeUtil.parseUniversalDateStamp(timeStamp);
        // A result of 0 is treated as a parse failure, so a stamp at the epoch itself is rejected
        // as well.
        if (lTimeStamp == 0) {
            String errStr = "Error parsing timestamp:" + timeStamp;
            throw new IllegalArgumentException(errStr);
        }
        Calendar cal;
        if (localTime) {
            // With localTime set, the fields come from the device's default zone, so the same
            // stamp can give a different day or hour than under GMT.
            cal = Calendar.getInstance();
        }
        else {
            cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }
        Date ts = new Date(lTimeStamp);
        
        cal.setTime(ts);
        
        _year = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, so January reads as 0 and is stored as 1.
        _month = (short) (cal.get(Calendar.MONTH) + 1);
        _day = (short) cal.get(Calendar.DAY_OF_MONTH);
        
        String hr = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        // Single-digit hours and minutes are zero-padded, so 7 hours and 5 minutes become "07:05".
        if (hr.length() == 1) {
            hr = "0" + hr;
        }
        String mt = String.valueOf(cal.get(Calendar.MINUTE));
        if (mt.length() == 1) {
            mt = "0" + mt;
        }
        _time = hr + ":" + mt;
    }
    
    public void setSpeed(String speed)
    throws IllegalArgumentException {
        try {
            // Non-numeric or null input becomes IllegalArgumentException and leaves the previous
            // value, NaN by default, in place.
            _speed = Float.parseFloat(speed);
        }
        catch (Exception ex) {
            String errStr = "Error parsing speed:" + ex.toString();
            throw new IllegalArgumentException(errStr);
        }
    }
    
    public void setDirection(String direction) 
    throws IllegalArgumentException {
        try {
            _direction = Float.parseFloat(direction);
        }
        catch (Exception ex) {
            String errStr = "Error parsing direction:" + ex.toString();
            throw new IllegalArgumentException(errStr);
        }
    }
    
    public String getYear() {
        return "" + _year;
    }
    
    public String getMonth() {
        // Zero-padded to two digits, so March gives "03". An unset entry gives "00".
        if (_month < 10) {
            return "0" + _month;
        }
        return "" +  _month;
    }
    
    public String getDay() {
        if (_day < 10) {
            return "0" + _day;
        }
        return "" + _day;
    }
    
    public String getTime() {
        return _time;
    }
    
    public float getSpeed() {
        return _speed;
    }
    
    public float getDirection() {
        return _direction;
    }
    
    public int getType() {
        return (int) _type;
    }
    
    public void setType(int type) {
        _type = (char) type;
    }
    
    /**
     * The output has the form "<item><timeStamp>YYYY-MM-DD
     * HH:MM</timeStamp><CS>speed</CS><CD>direction</CD> </item>". The year is not padded.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<item>");
        sb.append("<timeStamp>");
        sb.append(getYear() + "-" + getMonth() + "-" + getDay() + " " + getTime());
        sb.append("</timeStamp>");
        
        sb.append("<CS>");
        sb.append(getSpeed());
        sb.append("</CS>");
        
        sb.append("<CD>");
        sb.append(getDirection());
        sb.append("</CD>");
        
        sb.append(" </item>");
        return sb.toString();
    }
    
}
