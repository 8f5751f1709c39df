/*
 * Callback that receives the rows of a parsed RNC map table file, or an error.
 */
package milator.rnccatalog;

import java.util.Vector;

public interface RncMapTableParserListener {
	public void rncMapTableFileParsed(Vector results, boolean err, String errMsg);
}
