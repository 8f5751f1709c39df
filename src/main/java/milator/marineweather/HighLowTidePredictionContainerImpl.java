/*
 * Holds one station's metadata and its prediction entries in insertion order, filled through
 * trimming setters and addHighLowTidePredictionEntry. print and serializeXml render the same
 * XML-like text: both use getStationInfo for the header, then one line per entry from the entry's
 * toString.
 */
package milator.marineweather;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class HighLowTidePredictionContainerImpl implements HighLowTidePredictionContainer {

    /**
     * Kept until setTimeZone is called; every other field starts as an empty string.
     */
    private static final String DEFAULT_TIMEZONE_VALUE = "LST/LDT";

    private Vector _entryV;
    private String _state;
    private String _stationName;
    private String _stationId;
    private String _stationType;
    private String _timeZone;
    private String _dataUnits;
    private String _datum;

    public HighLowTidePredictionContainerImpl() {
        _entryV = new Vector();
        _state = "";
        _stationName = "";
        _stationId = "";
        _stationType = "";
        //Default timezone value.
        _timeZone = DEFAULT_TIMEZONE_VALUE;
        _dataUnits = "";
        _datum = "";
    }

    public Enumeration getHighLowPredictionEntriesVI() {
        // The Enumeration walks the internal Vector in the order entries were added.
        return _entryV.elements();
    }

    public void setState(String state) {
        // Every setter trims its input, so passing null throws NullPointerException rather than
        // storing null.
        _state = state.trim();
    }

    public String getState() {
        return _state;
    }

    public void setStationName(String name) {
        _stationName = name.trim();
    }

    public String getStationName() {
        return _stationName;
    }

    public void setStationId(String id) {
        _stationId = id.trim();
    }

    public String getStationId() {
        return _stationId;
    }

    public void setStationType(String type) {
        _stationType =type.trim();
    }

    public String getStationType() {
        return _stationType;
    }

    public void setTimeZone(String tz) {
        _timeZone = tz.trim();
    }

    public String getTimeZone() {
        return _timeZone;
    }

    public void setDataUnits(String dUnits) {
        _dataUnits = dUnits.trim();
    }

    public String getDataUnits() {
        return _dataUnits;
    }

    public void setDatum(String datum) {
        _datum = datum.trim();
    }

    public String getDatum() {
        return _datum;
    }

    public void addHighLowTidePredictionEntry(HighLowTidePredictionEntry tpe) {
        _entryV.addElement(tpe);
    }

    /**
     * Values are appended exactly as the setters stored them, and the tag names keep their mixed
     * case as written, e.g. dataUnits and Timezone.
     */
    private String getStationInfo() {

        StringBuffer retsb = new StringBuffer();

        retsb.append("<stationname>");
        retsb.append(getStationName());
        retsb.append("</stationname>");

        retsb.append("<state>");
        retsb.append(getState());
        retsb.append("</state>");

        retsb.append("<stationid>");
        retsb.append(getStationId());
        retsb.append("</stationid>");

        retsb.append("<stationtype>");
        retsb.append(getStationType());
        retsb.append("</stationtype>");

        retsb.append("<dataUnits>");
        retsb.append(getDataUnits());
        retsb.append("</dataUnits>");

        retsb.append("<Timezone>");
        retsb.append(getTimeZone());
        retsb.append("</Timezone>");

        retsb.append("<Datum>");
        retsb.append(getDatum());
        retsb.append("</Datum>");

        return retsb.toString();

    }

    /**
     * Writes the header on one line, then one line per entry, to standard output.
     */
    public void print() {

        StringBuffer stationInfosb = new StringBuffer(getStationInfo());

        System.out.println(stationInfosb.toString());

        //Print all elements
        Enumeration vi = this.getHighLowPredictionEntriesVI();

        while(vi.hasMoreElements()) {

            HighLowTidePredictionEntry tpe = (HighLowTidePredictionEntry)vi.nextElement();

            System.out.println(tpe.toString());

        }

    }

    /* Serialize XML */
    public void serializeXml(OutputStream os) throws IOException {

        // Each piece is encoded as UTF-8 and ended with CRLF inside a datainfo root element; the
        // stream is neither flushed nor closed here, so the caller still owns it.
        os.write("<datainfo>\r\n".getBytes("UTF-8"));

        os.write((getStationInfo() + "\r\n").getBytes("UTF-8"));

        //Print all elements
        Enumeration vi = this.getHighLowPredictionEntriesVI();

        while(vi.hasMoreElements()) {

            HighLowTidePredictionEntry tpe = (HighLowTidePredictionEntry)vi.nextElement();

            os.write((tpe.toString() + "\r\n").getBytes("UTF-8"));

        }

        os.write("</datainfo>\r\n".getBytes("UTF-8"));

    }

}
