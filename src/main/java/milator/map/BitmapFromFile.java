package milator.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.BitmapUtil;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.HttpUtil;

/**
 * Runnable that drains the queue in priority order. It loads each tile from disk, or from the
 * network when a NetworkTileUrl is given, and reports each one to the listener. allBitmapsLoaded
 * runs once at the end, even on error.
 */
public class BitmapFromFile implements Runnable {
	BitmapFromFileListener _listener;
	private String _baseDirectoryUrl;
	PriorityQueue _queue;
	private NetworkTileUrl _networkTileUrl; // null when tiles are read from disk only
	private static final int FULLY_TRANSPARENT_PIXEL_THRESH = 45;  // alpha at or below this counts as transparent
	public BitmapFromFile(BitmapFromFileListener listener, String baseDirectoryUrl, NetworkTileUrl networkTileUrl) { 
		_listener = listener;
		_baseDirectoryUrl = baseDirectoryUrl;
		_queue = new PriorityQueue();
		_networkTileUrl = networkTileUrl;
	}
	public void addToLoadQueue(int x, int y, int z, boolean addAtFront) {
		_queue.addToLoadQueue(x, y, z, addAtFront);
	}
	public void purgeLoadQueue() {
		_queue.removeAllEntries();
	}
	
	/**
	 * Returns null on any failure. The raw fetched bytes are written to disk only after they
	 * decode, and are not re-encoded.
	 */
	public static Bitmap createBitmapFromNetwork(String relativeFileUrl, String fullFilePath) {
		try
		{
			byte[] imgData = null;
			imgData = new HttpUtil().fetchUrlData(relativeFileUrl);
			Bitmap bm = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);;
			if (bm!=null && fullFilePath!=null) //if decoded and file path supplied
				saveBitmapToFile(imgData, fullFilePath);
			return bm;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static Bitmap createBitmapFromFile(String fullFilePath) {
		try
		{
			return BitmapFactory.decodeFile(fullFilePath);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Builds a tile from the file one zoom level lower. lastZoomTiles puts that tile's x and y in
	 * [0] and [1]. Entries [2] and [3] are scaled by 256 for scaleTwiceWithCopy. Returns null when
	 * the lower file is missing or anything throws.
	 */
	Bitmap createBitmapFromLowerZoomFiles(PqEntry entry) {
		// First construct the bitmap from the number of half resolution maps available.
		// Then scale it up 2x and return it.
		try {
			//Call helper method in MapLocator class to get number of files we need to compose
			int[] zoomTiles = new int[4];
			MapLocator.lastZoomTiles(entry._x, entry._y, zoomTiles);
			int current_x = zoomTiles[0];
			int current_y = zoomTiles[1];
			int beforeZoom = entry._z - 1;
			// text before '.ext'
			String relativeFileUrl_LastZoom = beforeZoom+"/"+current_x+"/"+current_y+".ext";
			String fullFilePath = _baseDirectoryUrl + relativeFileUrl_LastZoom;
			// check if lower zoom level file exists
			if (FileUtil.exists(fullFilePath)==true) {
				//check cache first. If not in cache, load from file
				BitmapCache bmCache = BitmapCache.getInstance();
				Bitmap bm = bmCache.getBitmap(relativeFileUrl_LastZoom);
				if (bm==null) {
					PqEntry beforeZoomEntry = new PqEntry(current_x, current_y, beforeZoom);
					// With compositing on, this may recurse further down the zoom levels. It stops
					// at a missing file or a tile with no transparent corner.
					bm = createBitmapForExistingFile(beforeZoomEntry, fullFilePath, true);
					if (bm!=null) {
						bmCache.addBitmap(relativeFileUrl_LastZoom, bm);
					}
				}
				if (bm!=null) {
					bm = BitmapUtil.scaleTwiceWithCopy(bm, zoomTiles[2]*256, zoomTiles[3]*256); //cache never receives back the scaled version
					return bm;
				}
			}
			// lower zoom is unavailable. Give up.
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Samples one pixel 5 in from each corner. Any alpha at or below 45 makes the tile sparse
	 * enough to composite. Bitmaps 5 pixels or smaller on a side never qualify.
	 */
	private boolean isCandidateForComposition(Bitmap bm) {
		// This method checks for transparent pixels on each of the 4 quadrants. If there are any
		// such pixels, we can composite the last zoom tiles to the (sparse) current one
		int width = bm.getWidth();
		int height = bm.getHeight();
		if (width<=5 || height<=5) return false; //just perform sanity check
		int alpha;
		// Shifting the ARGB int right by 24 and masking with 0xff isolates the alpha byte.
		alpha = (bm.getPixel(width-1-5, 5)>>24) & 0xff;
		if (alpha<=FULLY_TRANSPARENT_PIXEL_THRESH)
			return true;
		alpha = (bm.getPixel(width-1-5, height-1-5)>>24) & 0xff;
		if (alpha<=FULLY_TRANSPARENT_PIXEL_THRESH)
			return true;
		alpha = (bm.getPixel(5, height-1-5)>>24) & 0xff;
		if (alpha<=FULLY_TRANSPARENT_PIXEL_THRESH)
			return true;
		alpha = (bm.getPixel(5, 5)>>24) & 0xff;
		if (alpha<=FULLY_TRANSPARENT_PIXEL_THRESH)
			return true;
		return false;
	}
	
	private Bitmap createBitmapForExistingFile(PqEntry entry, String fullFilePath, boolean useCompositing) {
		// if the bitmap of given zoom level is full (not sparse), just return it
		Bitmap bitmap = BitmapFromFile.createBitmapFromFile(fullFilePath);
		if (useCompositing==false || bitmap==null) 
			return bitmap;
		
		boolean isCandidate = isCandidateForComposition(bitmap);
		if (!isCandidate)
			return bitmap;
		// Check if the lower zoom level files are available
		Bitmap bitmap_lower = createBitmapFromLowerZoomFiles(entry);
		if (bitmap_lower!=null) {
			// The lower-zoom bitmap is passed first and the current tile second.
			bitmap = BitmapUtil.compositeBitmaps(bitmap_lower, bitmap);
		}
		return bitmap;
	}
	
	public void runMethodForDisk() {
		String relativeFileUrl_FullRes = null;
		String fullFilePath = null;
		try {
			boolean zoomToFill = TrackStorePreferences.getInstance().getDigitalZoom();
			// Entries are only peeked here and removed after the listener is notified. While a
			// tile loads, its url is still in the queue, so adding it again is rejected as a
			// duplicate.
			PqEntry entry = _queue.getHighestPriorityEntry(); 
			while (entry!=null) {
				// If file url exists on disk, load it into a bitmap and  notify the listener
				Bitmap bitmap = null;
				relativeFileUrl_FullRes = entry.getRelativeUrl();
				fullFilePath = _baseDirectoryUrl + relativeFileUrl_FullRes;
				if (FileUtil.exists(fullFilePath)==true) {
					bitmap = createBitmapForExistingFile(entry, fullFilePath, zoomToFill);
				}
				else {
					// Draw a portion of tile from last available larger-tile. Scale up and draw
					bitmap = createBitmapFromLowerZoomFiles(entry);
				}
				// A null bitmap is reported too, so the listener also hears of failed tiles.
				_listener.bitmapLoaded(bitmap, relativeFileUrl_FullRes, false/*no cache*/, "");
				_queue.removeFromLoadQueue(entry);
				entry = _queue.getHighestPriorityEntry();
			}
		}
		catch (Exception e) {
			// Any exception ends the loop and leaves the remaining entries queued.
			Dbg.println("Thread terminating with error "+e.toString());
		}
		finally {
			_listener.allBitmapsLoaded();
		}
	}
	
	/**
	 * saveBitmapToFile: Writes array contents to a file, creating parent directories as needed.
	 */
	static private boolean saveBitmapToFile(byte[] imageData, String fullFilePath) {
		// Returns false if the parent directories cannot be created. A path with no parent also
		// ends in the catch and returns false. If the write fails, the partial file is deleted.
		boolean success = false;
		FileOutputStream fo = null;
		try {
			File f = new File(fullFilePath);
			File parentDir = f.getParentFile();
			if (!parentDir.exists()) {
				if (!parentDir.mkdirs()) {
					Dbg.println("Directory creation failed");
					return false;
				}
			}
			fo = new FileOutputStream(fullFilePath);
		}
		catch (Exception e) {
			return false;
		}
		try {
			try {
				FileUtil.writeBytesToFile(fullFilePath, imageData);
				success = true;
			}
			catch (Exception e) {
			}
			if (success==false) {
				try {
					FileUtil.deleteIOneFile(fullFilePath);
				}
				catch (Exception eInner) {
				}
			}
		}
		finally {
			try {
				fo.close();
			}
			catch (Exception eFinal) {
			}
		}
		return (success);
	}

	/**
	 * Tiles already on disk are read without compositing. Other tiles are fetched and saved under
	 * the provider's relative path.
	 */
	public void runMethodForNetwork() {
		String relativeFileUrl_FullRes = null;
		String fullFilePath = null;
		try {
			PqEntry entry = _queue.getHighestPriorityEntry(); 
			while (entry!=null) {
				Bitmap bitmap = null;
				// This path comes from the NetworkTileUrl. It can differ from the entry's own
				// getRelativeUrl, which is the key used for duplicate checks.
				relativeFileUrl_FullRes = _networkTileUrl.getRelativeFileUrl(entry._x, entry._y, entry._z);
				fullFilePath = _baseDirectoryUrl+relativeFileUrl_FullRes;
				if (FileUtil.exists(fullFilePath)==true) {
					bitmap = createBitmapFromFile(fullFilePath);
				}
				else
				{
					// We should create respective directories for this file. 
					// This path creation happens in "saveBitmapToFile"
					String tileUrl = _networkTileUrl.tileUrl(entry._x, entry._y, entry._z);
					bitmap = createBitmapFromNetwork(tileUrl, fullFilePath);
				}
				// notify the listener
				_listener.bitmapLoaded(bitmap, relativeFileUrl_FullRes, false/*no cache*/, "");
				_queue.removeFromLoadQueue(entry);
				entry = _queue.getHighestPriorityEntry();
			}
		}
		catch (Exception e) {
			Dbg.println("Thread terminating with error "+e.toString());
		}
		finally {
			_listener.allBitmapsLoaded();
		}
	}
	public void run() {
		if (_networkTileUrl==null)
			runMethodForDisk();
		else
			runMethodForNetwork();
	}
	
	//-------------------------
	//Keeps a priority queue of tile urls
	//-------------------------
	private class PriorityQueue {
		/**
		 * _filesToBeLoaded mirrors the urls in _pqFileUrls for duplicate checks. Every add and
		 * remove must update both.
		 */
		Vector _pqFileUrls = new Vector();
		Hashtable _filesToBeLoaded = new Hashtable();
		public PriorityQueue() {
		}
		public synchronized void addToLoadQueue(int x, int y, int z, boolean addAtFront) {
			int size = _pqFileUrls.size();
			// Low-priority adds are dropped once the queue length reaches MAX_CACHE_SIZE. Front
			// adds are always accepted.
			if (!addAtFront && (size==BitmapCache.MAX_CACHE_SIZE)) {
				// Some maps are being loaded. Avoid submitting too many ...
				return;
			}
			String relativeFileUrl = BitmapFromFile.getRelativeFileUrl(x, y, z);
			if (_filesToBeLoaded.containsKey(relativeFileUrl))
				return;
			_filesToBeLoaded.put(relativeFileUrl, relativeFileUrl);
			// Now add the entry to queue
			// If the entry is high priority, add at the top of queue. Else add to the bottom.			
			PqEntry entry = new PqEntry(x,y,z);
			if (addAtFront) {
				// When high priority is requested, queued entries of a different zoom level are dropped first.
				if (_pqFileUrls.size()>0) {
					// Runs under the lock of addToLoadQueue. removeDifferentZoomUrls takes no lock
					// of its own.
					removeDifferentZoomUrls(z);
				}
				_pqFileUrls.insertElementAt(entry, 0);
			}
			else 
				_pqFileUrls.addElement(entry);
		}
		// Remove from queue.
		public synchronized void removeFromLoadQueue(PqEntry entry) throws IllegalStateException {
			_pqFileUrls.removeElement(entry);
			String relativeFileUrl = entry.getRelativeUrl();
			_filesToBeLoaded.remove(relativeFileUrl);
		}
		public synchronized void removeAllEntries() {
			_pqFileUrls.removeAllElements();
			_filesToBeLoaded.clear();
		}
		private synchronized void printQueue() {
			// Debug function for printing queue contents.
			System.out.println("QUEUE START");
			Enumeration e = _pqFileUrls.elements();
			while (e.hasMoreElements()) {
				String url = ((PqEntry)e.nextElement()).getRelativeUrl();
				System.out.println(url);
			}
			System.out.println("QUEUE END");
		}
		
		// Get highest priority entry.
		public synchronized PqEntry getHighestPriorityEntry() {
			if (_pqFileUrls.size()>0) {
				return (PqEntry)_pqFileUrls.elementAt(0);
			}
			return null;
		}
		
		// Clear things of different zoom level
		// This is called when a high priority url is added to the queue.
		// Entries with zoom level -1 or the same zoom level as the new entry are kept.
		private void removeDifferentZoomUrls(int z) {
			int size = _pqFileUrls.size();
			int index = 0;
			// After a removal the index stays put, because the later elements shift left and size
			// shrinks by one.
			while (index<size) {
				PqEntry entry = (PqEntry)_pqFileUrls.elementAt(index);
				boolean removeIt = false;
				int entryZL = entry._z;
				if (entryZL!=-1 && entryZL!=z)
					removeIt = true;
				if (removeIt) {
					_pqFileUrls.removeElementAt(index);
					String relativeFileUrl = entry.getRelativeUrl();
					_filesToBeLoaded.remove(relativeFileUrl);		
					size--;
					continue;
				}
				index++;
			}
		}
	}
	public static String getRelativeFileUrl(int x, int y, int z) {
		// Example: x=3, y=5, z=10 gives "10/3/5.ext".
		return z+"/"+x+"/"+y+".ext";
	}	
	
	private class PqEntry {
		int _y;
		int _z;
		public int _x;
		public PqEntry(int x, int y, int z) {
			_x = x;
			_y = y;
			_z = z;
		}
		/**
		 * Vector.removeElement relies on this. The hash is built from the url of the same three
		 * fields, so equal entries hash alike.
		 */
		public boolean equals(Object o) {
			if (o==null || (!(o instanceof PqEntry)))
					return false;
			PqEntry e = (PqEntry)o;
			return (e._x==_x && e._y==_y && e._z==_z);
		}
		public String getRelativeUrl() {
			return getRelativeFileUrl(_x,_y,_z);
		}
		public int hashCode() {
			return getRelativeUrl().hashCode();
		}
	}
}
