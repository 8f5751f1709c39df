package milator.pois;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * POI with an altitude, type 1; all other fields come from the base class.
 */
class PoiGenericWithAltitude extends PoiGeneric {

	
	public PoiGenericWithAltitude(float lat, float lon, float altitude) {
		super(lat, lon);
		_altitude = altitude;
	}
	
	
	public float getAltitude() {
		return _altitude;
	}
	
	public void setAltitude(float alt) {
		_altitude = alt;
	}

	
	/**
	 * Binary layout is the base layout with altitude appended last; unserialize reads it in the
	 * same order.
	 */
	public void serialize(DataOutputStream dos) throws IOException {
		super.serialize(dos);
		dos.writeFloat(_altitude);	
	}
	
	public String toString() {
		return super.toString()+"altitude="+getAltitude();
	}
	
	
	public void unserialize(DataInputStream dis) throws IOException {
		super.unserialize(dis);
		_altitude = dis.readFloat();
	}
	
	public void serializeAsWayPoint(OutputStream dos) throws IOException {
		writeWayPointString(getLatitude(), getLongitude(), _altitude, getName(), getIconName(), dos);
	}
	
	// This function knows about the current format of the
	// serialization of the values.
	// At the top of this function, we write the number
	// of "lines" that we will write, so that if the reader
	// is of an older version, it can skip these lines!!!
	// _altitude is the last parameter we have added
	// later it it is changed, increment number of fields to be written here
	
	public void serializeAsText(PrintStream ps, int ptFormat_Version) throws IOException {
		ps.println(getNumMandatoryFields(ptFormat_Version)+1);  // the + 1 is for _altitude!  change this if _altitude is changed
		super.serializeMandatoryFieldsAsText(ps, ptFormat_Version);
		ps.println(_altitude);
	}
	
	public void unserializeFromText(LineNumberReader lnr, int version) throws IOException {
		// This count line is parsed outside any try, so a non-numeric count throws
		// NumberFormatException rather than IOException.
		int numfields = Integer.parseInt(lnr.readLine());
		super.unserializeMandatoryFieldsFromText(lnr, version);
		try {
			// A missing or unparsable altitude line gives NaN instead of an error.
			_altitude = Float.parseFloat(lnr.readLine());
		} catch (Exception e) {
			_altitude = Float.NaN;
		}
		try {
			// Skips past the mandatory fields and the altitude line. Example: count 6 under
			// version 1 gives 6 - 4 - 1 = 1 line skipped.
			int extra = numfields - getNumMandatoryFields(version)-1;
			for (int i=0; i< extra; i++) {
				lnr.readLine();
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	public int getType() {
		return 1;
	}
	
	
	
	private float _altitude;
}
