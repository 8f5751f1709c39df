/*
 * Callback that receives the parsed records of a key/value file, or an error flag and message.
 */
package milator.rnccatalog;

import java.util.Vector;

public interface KeyValueFileParserListener {
	public void keyValueFileParsed(Vector results, boolean err, String errMsg);
}
