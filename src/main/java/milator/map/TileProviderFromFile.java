/*
 * Serves map tile bitmaps either from a local map directory or through a network tile URL, with
 * the mode fixed by the constructor according to whether a NetworkTileUrl is given. fetchTile
 * first looks in the shared BitmapCache. On a miss it returns either an empty bitmap or null, or a
 * loading placeholder while the tile is queued on a BitmapFromFile loader that runs on a
 * background thread. The loader calls back through bitmapLoaded, which caches the bitmap and
 * notifies the listener, and allBitmapsLoaded, which lets the next enqueue start a new thread.
 */
package milator.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import milator.globalarea.TileIntervals;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.view.R;

public class TileProviderFromFile implements TileProvider, BitmapFromFileListener {

    private static Bitmap _emptyBmp; // The empty bitmap
    private static Bitmap _loadingBmp; // Loading bitmap
	private static Bitmap _myLocationBitMap;
	/**
	 * Static, so each construction replaces it for every instance; the lazily decoded placeholders
	 * use whichever Resources was set before their first use.
	 */
	private static Resources _resources;
    private final static  String EMPTY_PNG_FILE	= "empty.png";
    private static String LOADING_PNG_FILE = "loading.png";

    private int _mode;
    private final int MODE_LOCAL = 0;
    private final int MODE_NETWORK = 1;

    private NetworkTileUrl _networkTileUrl;
    
    private TileProviderListener _providerListener;

	BitmapFromFile _fileLoaderObject;
	Thread _fileLoaderThread;
    String _mapDirectory;
    /**
     * True whenever no loader thread is running; enqueueFileForLoading checks it together with the
     * thread's state to decide whether to start a new thread.
     */
    private boolean _loadingThreadFinished;
    /**
     * Updated only by fetches that find or queue a tile; returning the empty bitmap or null leaves
     * it unchanged.
     */
    private int _lastZoom;

    public TileProviderFromFile(Context context, String mapDirectoryUrl, NetworkTileUrl networkTileUrl) {
    	setResources(context);
    	setMapDirectoryUrl(mapDirectoryUrl);
    	if(networkTileUrl != null) {
        	setNetworkTileUrl(networkTileUrl);
        	_mode = MODE_NETWORK;
    	} else {
    		setNetworkTileUrl(null);
    		_mode = MODE_LOCAL;
    	}
    	_fileLoaderObject = null;
    	_fileLoaderThread = null;
    	_loadingThreadFinished = true;
    	_providerListener = null;
    	_lastZoom = -1;
    }
	private static void setResources(Context context) {
		_resources = context.getResources();
	}
    
    public void setTileProviderListener(TileProviderListener listener) {
    	_providerListener = listener;
    }

	private void setMapDirectoryUrl(String mapDirectoryUrl) {
    	_mapDirectory = mapDirectoryUrl;
    	// Appends a slash only when missing, so "maps" and "maps/" both become "maps/", and tile
    	// paths can be built by plain concatenation.
    	_mapDirectory += _mapDirectory.endsWith("/")?"":"/";
	}
	private void setNetworkTileUrl(NetworkTileUrl nurl) {
		_networkTileUrl = nurl;
	}
	private String getMapDirectoryUrl() {return _mapDirectory;}

    private static Bitmap getPredefinedLoadingBitmap() {
        if(_loadingBmp == null) {
            _loadingBmp = BitmapFactory.decodeResource(_resources, R.drawable.loading);
            _loadingBmp = downscaleBitmapToTileSize(_loadingBmp);
        }

        return _loadingBmp;
    }    

	/**
	 * bClearOffScreenAreas decides what a missing tile yields: the shared empty bitmap when true,
	 * null when false.
	 */
	private Bitmap fetchTileDisk(int tileNumX, int tileNumY, final int zoomLevel, boolean bClearOffScreenAreas) {
		boolean useDigitalZoom = TrackStorePreferences.getInstance().getDigitalZoom();

		String bitmapUrl = BitmapFromFile.getRelativeFileUrl(tileNumX, tileNumY, zoomLevel);
        Bitmap bmp = BitmapCache.getInstance().getBitmap(bitmapUrl);        
        if(null == bmp) {
        	boolean fileExists = FileUtil.exists(_mapDirectory + bitmapUrl);
        	if(!fileExists && useDigitalZoom) {
        		// See if its parent bitmap is available
				// In this case it is possible that we need to defer
				// the image loading till the parent becomes available
        		int []xyinner = new int[4];
        		// With digital zoom, a missing tile still counts as available if its parent one
        		// zoom level lower exists; lastZoomTiles puts the parent tile numbers in
        		// xyinner[0] and xyinner[1], and the path is built here as zoom/x/y.ext.
        		MapLocator.lastZoomTiles(tileNumX, tileNumY, xyinner);
        		String parentUrl = (zoomLevel-1)+"/"+xyinner[0]+"/"+xyinner[1]+".ext";
        		fileExists = FileUtil.exists(_mapDirectory + parentUrl); // parentfile exists
        	}

        	if(!fileExists) {
        		// The entire image is not available as of now.
        		if(bClearOffScreenAreas)
        			// Fill it up white
        			return getPredefinedEmptyBitmap();
        		return null;
        	} else {            		
        		// The placeholder is returned at once and the real load is queued; the actual
        		// bitmap reaches the cache later through bitmapLoaded.
        		bmp = getPredefinedLoadingBitmap();
        		enqueueFileForLoading(tileNumX, tileNumY, zoomLevel, false);
        	}
        } // get local bitmap if it exists
		_lastZoom = zoomLevel;
		return bmp;
	}

	private Bitmap fetchTileNetwork(int tileNumX, int tileNumY, int zoomLevel) {
		String bitmapUrl = _networkTileUrl.getRelativeFileUrl(tileNumX,tileNumY, zoomLevel);
        Bitmap tempBmp = BitmapCache.getInstance().getBitmap(bitmapUrl);
        if(null == tempBmp) {
				boolean fileExists = _networkTileUrl.checkIfTileExists(tileNumX, tileNumY, zoomLevel);
				if(!fileExists) {
					// Unlike disk mode, a missing network tile always yields the empty bitmap,
					// never null.
					return getPredefinedEmptyBitmap();
				} else {
					tempBmp = getPredefinedLoadingBitmap();
					enqueueFileForLoading(tileNumX, tileNumY, zoomLevel, false);
				}
		}
		_lastZoom = zoomLevel;
		return tempBmp;
	}

	// Note: With network tiles, the useRelevantBitmap
	// parameter doesn't have any effect
	public Bitmap fetchTile(int tileNumX, int tileNumY, final int zoomLevel, boolean useRelevantBitmap) {
		if(_mode == MODE_LOCAL)
			return fetchTileDisk(tileNumX, tileNumY, zoomLevel, useRelevantBitmap);
		else if(_mode == MODE_NETWORK)
			return fetchTileNetwork(tileNumX, tileNumY, zoomLevel);
		// Not reached, since the constructor sets only the two modes above.
		return null;
	}

	private void enqueueFileForLoading(int tileNumX, int tileNumY, int zoomLevel, boolean askForLoading) {
		// The loader object is created once and then reused; only the thread around it is
		// recreated.
		if(_fileLoaderObject == null) {
			if(_mode == MODE_LOCAL) {
				_fileLoaderObject = new BitmapFromFile(this, _mapDirectory, null);
			} else if(_mode == MODE_NETWORK) {
				_fileLoaderObject = new BitmapFromFile(this, _mapDirectory, _networkTileUrl);
			} else {
				return;
			}
		}
		_fileLoaderObject.addToLoadQueue(tileNumX, tileNumY, zoomLevel, askForLoading);
		// A thread that ended without calling allBitmapsLoaded is detected by its TERMINATED
		// state, so a new one can still be started.
		if((_fileLoaderThread != null) && (_fileLoaderThread.getState() == Thread.State.TERMINATED)) {
			_fileLoaderThread = null;
			_loadingThreadFinished = true;
		}
		if(_fileLoaderThread == null || _loadingThreadFinished)
		{
			// The tile was added to the queue above, so it is already queued when the new thread
			// starts.
			_fileLoaderThread = new Thread(_fileLoaderObject, "Robin");
			try {
				_loadingThreadFinished = false;
				_fileLoaderThread.start();
			} catch (Exception e) {
				// Leaving the flag true lets the next enqueue try to start a thread again.
				_loadingThreadFinished = true;
			}
		}
	}

	public void purgeLoadQueue() {
		if(_fileLoaderObject != null)
			_fileLoaderObject.purgeLoadQueue();
	}

    // BitmapFromFileListener interface
    public void bitmapLoaded(Bitmap loadedBitmap, String bitmapUrl, boolean waspreFetched, String mapDirectory) {
    	// Prefetched bitmaps are neither cached nor reported. The listener gets -1 for every
    	// argument, so it learns only that some tile arrived.
    	if(loadedBitmap != null && !waspreFetched) {
    		BitmapCache.getInstance().addBitmap(bitmapUrl, loadedBitmap);

    		if(_providerListener != null) {
    			_providerListener.tileLoadedAsynchronously(-1,-1,-1);
    		}
    	}
    }

    public void allBitmapsLoaded() {
    	_loadingThreadFinished = true;
    	// Clearing the thread here lets the next enqueueFileForLoading start a fresh one.
    	_fileLoaderThread = null;
    }

    private static Bitmap getPredefinedEmptyBitmap() {
        if(_emptyBmp == null) {
            _emptyBmp = BitmapFactory.decodeResource(_resources, R.drawable.empty);
            _emptyBmp = downscaleBitmapToTileSize(_emptyBmp);
        }
        return _emptyBmp;
    }

    public Bitmap getMylocationBitmap() {
    	if(_myLocationBitMap == null)
    		_myLocationBitMap = BitmapFactory.decodeResource(_resources, R.drawable.myloc);
    	return _myLocationBitMap;
    }

	public boolean isCenterTileAvailableAtLowerZoom(MapDrawContext dc) {
		if(_mode == MODE_LOCAL) {
			CanvasPoint point = dc.getMapCenterMerc();
			int mercX1 = point.X, mercY1 = point.Y;
			// Dividing the Mercator centre by 512 gives tile numbers at the current zoom, and
			// halving gives the covering tile one level down; for example, centre (1300, 700)
			// gives tiles (2, 1), then (1, 0) at zoom-1.
			int centerTileMercX1 = mercX1/512, centerTileMercY1 = mercY1/512;
			int centerTileMercX = centerTileMercX1/2, centerTileMercY = centerTileMercY1/2;
			int lowerZoomLevel = dc.zoomLevel-1;

			String bitmapUrl = BitmapFromFile.getRelativeFileUrl(centerTileMercX, centerTileMercY, lowerZoomLevel);
			boolean fileExists = FileUtil.exists(_mapDirectory + bitmapUrl);
			if(!fileExists) {
				// In case digital zoom is on, check whether file is available an additional level below
				// as well
				TrackStorePreferences tracksPrefs = TrackStorePreferences.getInstance();
				boolean useDigitalZoom = tracksPrefs.getDigitalZoom();
				// With digital zoom, the check also looks two levels down by halving again; for
				// example, (1, 0) becomes (0, 0) at zoom-2.
				if(useDigitalZoom) {
					centerTileMercX /= 2;
					centerTileMercY /= 2;
					lowerZoomLevel--;
					bitmapUrl = BitmapFromFile.getRelativeFileUrl(centerTileMercX, centerTileMercY, lowerZoomLevel);
					fileExists = FileUtil.exists(_mapDirectory + bitmapUrl);
				}
			}
			return fileExists;
		} else if(_mode == MODE_NETWORK) {
			boolean centerTileAvailable = false;
        	// Network mode checks no file and only compares the lower level with 4: current zoom 5
        	// gives true and zoom 4 gives false.
        	if(dc.zoomLevel-1>=4) {
        		centerTileAvailable = true;
    		}
			return centerTileAvailable;
		} else
			return false;
	}

	public boolean isStarted() {return true;}
	public void setTileIntervals(TileIntervals intervals) {
		if(_mode == MODE_NETWORK && _networkTileUrl != null) {
			_networkTileUrl.setTileIntervals(intervals);
		}
	}

	/**
	 * Scales the bitmap to 512x512 unless it already has that size. On any exception, including a
	 * null input from a failed decode, it returns the input unchanged.
	 */
	private static Bitmap downscaleBitmapToTileSize(Bitmap original) {
		int tileS = 512;
        try {
            int width = original.getWidth(), height = original.getHeight();
            if(width == tileS && height == tileS)
                return original;
            return Bitmap.createScaledBitmap(original, tileS, tileS, true);
        } catch (Exception e) {
        	// as it is
        	return original;
        }
    }

}
