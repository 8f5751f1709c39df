/*
 * Builds the code-to-description table on first use and caches it. The accessor is synchronized,
 * so threads calling it at the same time parse the file once and all share one Hashtable.
 */
package milator.mbglintf;

import android.content.Context;

import java.util.Hashtable;
import java.util.Vector;

import milator.rnccatalog.KeyValueFileParser;
import milator.util.Pair;

/**
 * Maps an S-57 object code (for example "BOYLAT") to its description. The table is read once from
 * the asset styles/s57types.txt, laid out as KeyValueFileParser reads it: a "key,value" header line,
 * then a code line and a description line per entry.
 */
class S57TypeToDescription {
    /**
     * Stays null after a failed read, so the next call parses the file again.
     */
    private static Hashtable<String, String> s_typeToDescription = null;

    /**
     * Returns null when the file cannot be read; a later call tries again.
     */
    static synchronized Hashtable<String, String> getS57TypeToDescriptionMap(Context ctx) {
        if (s_typeToDescription != null) {
            return s_typeToDescription;
        }
        KeyValueFileParser f = new KeyValueFileParser(GetIconPaths.get_s57obj_type_desc_file_path(),
                null, true, ctx);
        f.execute();
        if (f.getError()) {
            return null;
        }
        // Each result is a Pair of code and description; if a code appears twice, the later
        // description wins.
        Vector pairs = f.getParsedResults();
        Hashtable<String, String> map = new Hashtable<String, String>();
        for (int i = 0; i < pairs.size(); i++) {
            Pair p = (Pair) pairs.elementAt(i);
            map.put((String) p.first, (String) p.second);
        }
        // Stored only once the whole map is built, so callers never see a partly filled table.
        s_typeToDescription = map;
        return s_typeToDescription;
    }
}
