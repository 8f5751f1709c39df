/*
 * Keeps spatial index tree nodes in a Hashtable keyed by Long id, offering lookup, replacement on
 * put, removal by node identity and a full clear.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.TreeNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cache of spatial index tree nodes keyed by id.
 */
public class NodeCache {

    public static final String CACHE_SIZE_PROPERTY = "index.spatial.cache.size";

    /**
     * Read from index.spatial.cache.size when the cache is created; it serves only as the table's
     * initial capacity.
     */
    private final int maxElements = Integer.parseInt(MobileGIS.getProperties().getProperty(CACHE_SIZE_PROPERTY));

    private Hashtable map = new Hashtable(maxElements);

    public Object get(Long id) {
	return map.get(id);
    }

    public void put(Long register, TreeNode map) {

	if (this.map.containsKey(register)) {
	    this.map.remove(register);
	}
	this.map.put(register, map);
    }

    public void remove(Object object) {
	// Scans every key and compares values with ==, so only the same node instance matches, and
	// only the first match is removed.
	Enumeration enu = map.keys();
	while (enu.hasMoreElements()) {
	    Long id = (Long) enu.nextElement();
	    if (map.get(id) == object) {
		map.remove(id);
		break;
	    }
	}

    }
    
    /**
     * Returns the live table, so changes made through it affect the cache.
     */
    public Hashtable getCacheMap(){
	return this.map;
    }

    public void clear() {
	map.clear();
    }

}
