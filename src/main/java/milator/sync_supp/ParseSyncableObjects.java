/*
 * Turns a line-based text listing into a Vector of Triplets holding the type as an Integer, the
 * uuid and the url. The first line is skipped and the second names the columns. Each entry then
 * takes one line per column, with column positions 0, 1 and 2 fixed as type, uuid and url, and any
 * further columns read and discarded. Parsing stops at the first incomplete entry and returns the
 * entries read so far, while any other exception returns null, which the caller reports as an
 * error.
 */
package milator.sync_supp;

import java.io.EOFException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;

import milator.util.StringUtil;
import milator.util.Triplet;

class ParseSyncableObjects {
	/**
	 * An unrecognised type gives -1, which SyncOneUrl treats as "search every type".
	 */
	private static int syncableTypeStringToInt(String syncableTypeStr) {
		if (syncableTypeStr.equals("track")) return 0;
		if (syncableTypeStr.equals("route")) return 1;
		if (syncableTypeStr.equals("waypoints")) return 2;
		return -1;
	}
	private static final int TYPE_INDEX = 0;
	private static final int UUID_INDEX = 1;
	private static final int URL_INDEX = 2;
	static Vector parseSyncableObjectTypes(String text) {
		Vector returnVector = new Vector();
		try {
			StringReader stringReader = new StringReader(text);
			LineNumberReader lineReader = new LineNumberReader(stringReader);
			// Ignore first line
			lineReader.readLine();
			// second line is a comma separated list of column names
			String columnList = lineReader.readLine();
			// Only the number of column names is used. "type,uuid,url,size" makes each entry take
			// four lines, while with fewer than three columns the missing fields keep their
			// defaults of -1 and "".
			String[] columnNames = StringUtil.split(columnList, ",");
			int numColumns = columnNames.length;
			while (true) {
				// each entry takes numColumns lines, otherwise parsing stops.
				boolean errOccured = false;
				int type = -1;
				String uuid = "";
				String url = "";
				// A line read inside an entry's loop returning null means the text ended partway
				// through or right after an entry.
				for (int i = 0; i < numColumns; i++) {
					if (i == TYPE_INDEX) {
						String typeStr = lineReader.readLine();
						if (typeStr == null) {
							errOccured = true;
							break;
						}
						type = syncableTypeStringToInt(typeStr);
					} else if (i == UUID_INDEX) {
						uuid = lineReader.readLine();
						if (uuid == null) {
							errOccured = true;
							break;
						}
					} else if (i == URL_INDEX) {
						url = lineReader.readLine();
						if (url == null) {
							errOccured = true;
							break;
						}
					} else  {
						String junk = lineReader.readLine();
						if (junk == null) {
							errOccured = true;
							break;
						}
					}
				}
				if (errOccured) {
					// return the entries parsed so far.
					return returnVector;
				}
				Triplet syncTriplet = new Triplet(new Integer(type), uuid, url);
				returnVector.add(syncTriplet);
			}
		} catch (EOFException e) {
			// all done.
		} catch (Exception e) {
			returnVector = null;
		}
		return returnVector;
	}
}
