package milator.map;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Vector;

/**
 * FIFO cache of decoded bitmaps keyed by relative tile url. _listNames holds the keys in insertion
 * order, oldest first, and must always hold the same names as _nameToBitmap.
 */
class BitmapCache {
	static int MAX_CACHE_SIZE_REGULAR = 18;  // see the note at the bottom of the file
	static int MAX_CACHE_SIZE_LARGE = 18;
	static int MAX_CACHE_SIZE = 18;  // current max size
	private static BitmapCache _singleton = null;
	private Hashtable _nameToBitmap = new Hashtable();
	private Vector _listNames = new Vector();
	private static int TILE_WINDOW = 6;
    private BitmapCache() {
	}
	public static BitmapCache getInstance() {
		if (_singleton==null) {
			_singleton = new BitmapCache();
			int numTilesRegular = TileNumAndPriorityHelper.getNumTiles(true);
			// Worked example: if getNumTiles returns 12, regular = min(24, 28) = 24 and large =
			// min(48, 40) = 40.
			MAX_CACHE_SIZE_REGULAR = Math.min(2*numTilesRegular, numTilesRegular+16);
			MAX_CACHE_SIZE_LARGE = Math.min(4*numTilesRegular, 2*numTilesRegular+16);
			if (BitmapCache.needLargeCacheSize())
				MAX_CACHE_SIZE = MAX_CACHE_SIZE_LARGE;
			else
				MAX_CACHE_SIZE = MAX_CACHE_SIZE_REGULAR;
		}	
		return _singleton;
	}
	private void clearMemCache() {
		int newCacheSize;
		if (BitmapCache.needLargeCacheSize())
			newCacheSize = MAX_CACHE_SIZE_LARGE;
		else
			newCacheSize = MAX_CACHE_SIZE_REGULAR;
		
		int oldCacheSize = MAX_CACHE_SIZE;
		// A larger limit needs no eviction, so the incoming bitmap just takes a new slot.
		if (oldCacheSize < newCacheSize) {
			MAX_CACHE_SIZE = newCacheSize;
			return;
		}
		MAX_CACHE_SIZE = newCacheSize;
		
		int cacheOverflow = oldCacheSize - newCacheSize;
		// The extra one frees a slot for the bitmap being added. At an unchanged limit of 24, one
		// oldest entry is dropped.
		int numToClear = cacheOverflow + 1;
		for (int i=0; i<numToClear; i++) {
			String name = (String)_listNames.firstElement();
			_listNames.removeElementAt(0);
			_nameToBitmap.remove(name);
		}
	}
	public synchronized void addBitmap(String name, Bitmap bm) {
		int size = _nameToBitmap.size();
		if (size>=MAX_CACHE_SIZE)
			clearMemCache();
		// A duplicate name keeps the bitmap already stored, though an eviction may already have
		// run.
		if (!_nameToBitmap.containsKey(name)) {
			_listNames.addElement(name);
			_nameToBitmap.put(name, bm);
		}
	}
	public synchronized Bitmap getBitmap(String name) {
		return ((Bitmap) _nameToBitmap.get(name));
	}
	
	static boolean needLargeCacheSize() {
		return (false);
	}
}


//  Bitmap composition
//  ==============================
//  There are times when an entire (256x256) tile won't be defined for a given zoom level. For eg. Usually only 1 out of the 4
//  tiles is defined at zoom level 10. When this happens, we substitute the composition of the four tiles from the last available 
//  zoom level. This way, we get a full tile of the right zoom level.
//  So for rendering, we need to keep around bitmaps from last X zoom levels. The rendering context has only 2 bitmaps for the two zoom levels. 
//  But in the caching context, we may (in rare occasions) need twice as many worst case.
