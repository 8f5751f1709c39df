/*
 * Wraps a Vector of Poi with sorting, searching and editing by index, and writes it as versioned
 * text or as GPX. Writing and reading text use the same type-line scheme. serializeAsText turns
 * each POI's type or category into a line. unserializeFromText maps that line back through the
 * shared category table to make an empty POI of the right class, which then reads its own lines.
 * The key and zoom are plain values carried with the list.
 */
package milator.pois;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import milator.tracker.Track;
import milator.util.FileUtil;

/**
 * POIs held in a Vector, with a key and the zoom their x/y were computed at (-1 for none).
 * Text form: the format version on the first line, then per POI a type line (Poi.GENERIC_STR,
 * Poi.GENERIC_WITH_ALTITUDE_STR or a category name) followed by the POI's own text lines.
 */
public class PoiCollectionImpl implements PoiCollection {

	/**
	 * Category name to Short id, built once for the class and shared by writing and reading.
	 */
	private static Hashtable s_categoryTable = PoiGenericWithCategory.initCategoryTable(null);

	private Vector _pois = new Vector();
	private String _key;
	private int _zoom = -1;

	public void addPoi(Poi poi) {
		_pois.addElement(poi);
	}

	public Enumeration getPois() {
		return _pois.elements();
	}

	public int getSize() {
		return _pois.size();
	}

	public String getKey() {
		return _key;
	}

	public void setKey(String keyStr) {
		_key = keyStr;
	}

	public void setZoom(int z) {
		_zoom = z;
	}

	public int getZoom() {
		return _zoom;
	}

	/**
	 * By name, ignoring case.
	 */
	public void sort() {
		Collections.sort(_pois, new Comparator() {
			public int compare(Object a, Object b) {
				// Names must not be null. Equal names keep their order because Collections.sort is
				// stable.
				return ((Poi) a).getName().compareToIgnoreCase(((Poi) b).getName());
			}
		});
	}

	/**
	 * Index of the first POI whose name starts with the query, ignoring case, or -1.
	 */
	public int findStartsWith(String query) {
		// Both sides are lowercased, so "bo" matches "Boat ramp". An empty query matches the first
		// POI, and an empty collection gives -1.
		String q = query.toLowerCase();
		for (int i = 0; i < _pois.size(); i++) {
			if (elementAt(i).getName().toLowerCase().startsWith(q)) {
				return i;
			}
		}
		return -1;
	}

	public Poi elementAt(int index) {
		return (Poi) _pois.elementAt(index);
	}

	public void removeElementAt(int index) {
		_pois.removeElementAt(index);
	}

	public void removeAll() {
		_pois.removeAllElements();
	}

	public void reverse() {
		Collections.reverse(_pois);
	}

	public void insertPoiAt(Poi p, int index) {
		_pois.insertElementAt(p, index);
	}

	/**
	 * Passing the last hit plus one as startIndex finds the next match. Matching uses Poi.compare,
	 * not object identity.
	 */
	public int findPoiIndex(int startIndex, Poi poiToFind) {
		for (int i = startIndex; i < _pois.size(); i++) {
			if (elementAt(i).compare(poiToFind)) {
				return i;
			}
		}
		return -1;
	}

	public void serializeAsText(PrintStream os) throws IOException {
		serializeAsText(os, Poi.LATEST_POI_FILE_VERSION);
	}

	public void serializeAsText(PrintStream os, int formatVersion) throws IOException {
		// The version goes first so a reader can refuse files newer than it knows.
		os.println(formatVersion);
		for (int i = 0; i < _pois.size(); i++) {
			Poi p = elementAt(i);
			if (p.getType() == Poi.GENERIC_WITH_CATEGORY) {
				// Category POIs are written by category name, so reading them back needs the same
				// name in the category table.
				os.println(getTypeString(p, (short) p.getCategory()));
			} else {
				os.println(p.getType() == Poi.GENERIC_WITH_ALTITUDE ? Poi.GENERIC_WITH_ALTITUDE_STR : Poi.GENERIC_STR);
			}
			// The POI writes its own lines right after its type line, in the given format version.
			p.serializeAsText(os, formatVersion);
		}
	}

	/**
	 * A whole GPX document: the collection's name and uuid, then its way points.
	 */
	public void serializeAsWayPoint(OutputStream os, String nameTag, String descTag) throws IOException {
		Track.addGpxHeader(os);
		// The name is wrapped in CDATA so ordinary XML characters in it need no escaping.
		FileUtil.writeStringToOutputStream("<wptcollection><name><![CDATA[" + nameTag + "]]></name></wptcollection>\r\n", os);
		Track.addGpxUuid(os, descTag);
		// Only the way points go here, so callers can put several collections in one GPX document.
		serializeAsWayPointSansGpxHeaderFooter(os);
		Track.addGpxFooter(os);
	}

	public void serializeAsWayPointSansGpxHeaderFooter(OutputStream os) throws IOException {
		for (int i = 0; i < _pois.size(); i++) {
			elementAt(i).serializeAsWayPoint(os);
		}
	}

	/**
	 * Adds the POIs read to those already held. A type line of an unknown category skips that
	 * POI's lines.
	 */
	public void unserializeFromText(LineNumberReader is) throws IOException {
		int version;
		try {
			// A missing first line gives null, which parseInt also rejects, so it is reported as a
			// bad header like a non-numeric one.
			version = Integer.parseInt(is.readLine());
		} catch (Exception e) {
			throw new IOException("Bad POI file header: " + e);
		}
		// Older versions are accepted and passed on to each POI; only newer ones are refused.
		if (version > Poi.LATEST_POI_FILE_VERSION) {
			throw new IOException("Unknown POI file version " + version);
		}
		String typeStr;
		while ((typeStr = is.readLine()) != null) {
			Poi p;
			if (typeStr.equals(Poi.GENERIC_STR)) {
				// Placeholder coordinates, replaced when the POI reads its own lines.
				p = new PoiGeneric(0, 0);
			} else if (typeStr.equals(Poi.GENERIC_WITH_ALTITUDE_STR)) {
				p = new PoiGenericWithAltitude(0, 0, Float.NaN);
			} else if (s_categoryTable.containsKey(typeStr)) {
				p = new PoiGenericWithCategory(0, 0, ((Short) s_categoryTable.get(typeStr)).shortValue());
			} else {
				// An unknown type line must be followed by a line count, and that many lines are
				// skipped. For example, "3" then three lines skips the whole entry.
				int numLines = Integer.parseInt(is.readLine());
				for (int i = 0; i < numLines; i++) {
					is.readLine();
				}
				continue;
			}
			// The header's version is passed on so each POI can parse older layouts.
			p.unserializeFromText(is, version);
			addPoi(p);
		}
	}

	public boolean compare(PoiCollection pc) {
		// Null or a different size never matches. Otherwise the POIs are compared in pairs in
		// order, so the same POIs in another order do not match.
		if (pc == null || pc.getSize() != getSize()) {
			return false;
		}
		for (int i = 0; i < getSize(); i++) {
			if (!elementAt(i).compare(pc.elementAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * type Poi.GENERIC, GENERIC_WITH_ALTITUDE or GENERIC_WITH_CATEGORY; any other gives a generic POI.
	 */
	public Poi makePoi(float latitude, float longitude, float altitude, int type, int category) {
		// Altitude is used only for GENERIC_WITH_ALTITUDE and category only for
		// GENERIC_WITH_CATEGORY, where it is narrowed to short.
		if (type == Poi.GENERIC_WITH_ALTITUDE) {
			return new PoiGenericWithAltitude(latitude, longitude, altitude);
		} else if (type == Poi.GENERIC_WITH_CATEGORY) {
			return new PoiGenericWithCategory(latitude, longitude, (short) category);
		}
		return new PoiGeneric(latitude, longitude);
	}

	/**
	 * The category's name, or "" for an unknown category.
	 */
	public String getTypeString(Poi p, short catId) {
		// Scans the table for the id. If two names share an id, the first one found in the
		// Hashtable's iteration order is returned.
		for (Object o : s_categoryTable.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (((Short) e.getValue()).shortValue() == catId) {
				return (String) e.getKey();
			}
		}
		return "";
	}
}
