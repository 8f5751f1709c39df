/*
 * Represents one high or low tide prediction: it parses the date, height and high/low flag from
 * text into primitive fields and renders them as an item element in toString. Defaults are zeros,
 * empty strings and a low tide.
 */
package milator.marineweather;

import milator.util.StringUtil;

class HighLowTidePredictionEntryImpl implements HighLowTidePredictionEntry {

    private static final String DATE_FIELD_SEPARATOR = "-";

    private int _year;
    private short _month;
    private short _day;
    private String _weekday;
    private String _time;
    private float _height;
    private boolean _low;

    public HighLowTidePredictionEntryImpl() {
        _year = 0;
        _month = 0;
        _day = 0;
        _weekday = "";
        _time = "";
        _height = 0.0f;
        // Starting as low means an entry whose flag is never set, or is unrecognised, counts as a
        // low tide.
        _low = true;
    }

    /////////////////////
    public void setMMDDYYYY(String dValue) throws IllegalArgumentException {

        StringBuffer errsb = new StringBuffer();

        String[] fields;

        dValue = dValue.trim();
        // Fields are read in year, month, day order; "-" is tried first and "/" only when that
        // does not give exactly three parts.
        fields = StringUtil.split(dValue, DATE_FIELD_SEPARATOR);

        if(fields.length !=  3) {
            fields = StringUtil.split(dValue, "/");
            if(fields.length != 3)
                throw new IllegalArgumentException("Date string must be in YYYY/MM/DD or YYYY-MM-DD format");
        }

        try {
            // Values are not range-checked, so month 13 is kept; if month parsing fails, the year
            // has already been overwritten.
            _year = Integer.parseInt(fields[0]);
            _month = Short.parseShort(fields[1]);
            _day = Short.parseShort(fields[2]);
        } catch(Exception e) {
            errsb.append("Error parsing date:");
            errsb.append(e.toString());
            throw new IllegalArgumentException(errsb.toString());
        }

    }

    public void setWeekday(String weekday) {
        _weekday = weekday.trim();
    }

    public void setTime(String time) {
        // Removes every space rather than only the outer ones, e.g. "10:42 AM" becomes "10:42AM".
        _time = StringUtil.replaceAll(time, " ", "");
    }

    public void setHeight(String height)  throws IllegalArgumentException {

        // Catching Exception also turns a NullPointerException from null input into
        // IllegalArgumentException.
        try {
            _height = Float.parseFloat(height);
        } catch(Exception e) {
            throw new IllegalArgumentException("Error parsing height:" + e.toString());
        }

    }

    public void setHighLow(String highlow) {

        // Matching is case-insensitive; any value other than H or L leaves the flag unchanged.
        highlow = highlow.trim();

        if(highlow.equalsIgnoreCase("H")) {
            _low = false;
        } else if(highlow.equalsIgnoreCase("L")) {
            _low = true;
        }

    }

    public String getYear() {
        return "" + _year;
    }

    public String getMonth() {
        // Pads to two digits: 7 becomes "07" and 12 stays "12"; getDay does the same.
        if(_month < 10) {
            return "0" + _month;
        } else {
            return "" + _month;
        }
    }

    public String getDay() {
        if(_day < 10) {
            return "0" + _day;
        } else {
            return "" + _day;
        }
    }

    public String getWeekday() {
        return _weekday;
    }

    public String getTime() {
        return _time;
    }

    public float getHeight() {
        return _height;
    }

    public boolean isLow() {
        return _low;
    }

    /**
     * The date is year-month-day with padded month and day, the height uses float's string form
     * (1.5f gives "1.5"), and the closing item tag is preceded by a space.
     */
    public String toString() {

        StringBuffer retsb = new StringBuffer();

        retsb.append("<item>");

        retsb.append("<date>");
        retsb.append(this.getYear());
        retsb.append("-");
        retsb.append(this.getMonth());
        retsb.append("-");
        retsb.append(this.getDay());
        retsb.append("</date>");

        retsb.append("<day>");
        retsb.append(getWeekday());
        retsb.append("</day>");

        retsb.append("<time>");
        retsb.append(this.getTime());
        retsb.append("</time>");

        retsb.append("<pred>");
        retsb.append(this.getHeight());
        retsb.append("</pred>");

        retsb.append("<highlow>");
        retsb.append((this.isLow()) ? "L" : "H");
        retsb.append("</highlow>");

        retsb.append(" </item>");

        return retsb.toString();

    }

}
