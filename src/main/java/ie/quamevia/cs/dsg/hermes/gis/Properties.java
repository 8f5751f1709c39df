/*
 * Holds string key/value pairs in a raw Hashtable and fills them from a line-based key=value file.
 * Lookups cast stored values to String, and the two-argument getProperty substitutes a default for
 * absent keys.
 */
package ie.quamevia.cs.dsg.hermes.gis;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;

/**
 * Light-weight key/value properties backed by a Hashtable, loaded from a
 * simple key=value file.
 */
public class Properties extends Hashtable {

    public String getProperty(String key) {
        return (String) this.get(key);
    }

    public String setProperty(String key, String value) {
        return (String) this.put(key, value);
    }

    public String getProperty(String key, String def) {
        String val = (String) this.get(key);
        if (val == null) {
            return def;
        }
        return val;
    }

    public static final String XOR_ENCRYPTION_PROPERTY = "index.spatial.rtree.fastload";

    /**
     * Each line splits at its first '=', with no trimming: "a=b=c" stores key a with value b=c,
     * and "k = v" stores key "k " with value " v".
     */
    public void load(File f) throws IOException {
        LineNumberReader fs = null;
        try {
            fs = new LineNumberReader(new FileReader(f));
            // i counts the stored entries, reading stops after 9999 of them
            for (int i = 1; i < 10000;) {
                String s = fs.readLine();
                if (s == null) {
                    break; // EOF
                }
                // Only a '#' in the first column marks a comment.
                if (s.length() == 0 || s.charAt(0) == '#') {
                    continue; // skip empty lines, skip comment lines
                }
                int j1 = s.indexOf('=');
                // Rejects lines with no '=', an empty key ("=x") or an empty value ("x="); a
                // repeated key overwrites the earlier value but still counts toward the limit.
                if (j1 > 0 && j1 != s.length() - 1) {
                    String s2 = s.substring(0, j1);
                    String s3 = s.substring(j1 + 1);
                    this.put(s2, s3);
                    i++;
                }
                else {
                    System.out.println("Bad line in the File");
                }
            }
        }
        catch (EOFException _ex) {
            ;// shouldn't get thrown
        }
        finally {
            if (fs != null) {
                try {
                    fs.close();
                }
                catch (Exception e) {
                }
            }
        }
    }
}
