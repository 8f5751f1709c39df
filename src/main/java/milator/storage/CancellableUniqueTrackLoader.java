package milator.storage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.util.Cancellable;

/**
 * This class loads the list of  the track entries from the track store. If 
 * 'loadIndividualLonLatArrays' is not set, it loads up all of them
 * into an array using the EdgeUniqueTrack objects and then 
 * calls the allUniqueTracksLoaded of the listener. If
 * 'loadIndividualLonLatArrays' is set, it loads them into individual lonlat
 * arrays (one for each track entry) and then call allUniqueTracksLoadedIntoArray
 * on the listener.
 *
 */
public class CancellableUniqueTrackLoader
implements Cancellable, Runnable
{
	/**
	 * When this is non-null at start, every loaded entry is merged into it instead of into a new
	 * track.
	 */
	EdgeUniqueTrack _ut;
	UniqueTrackLoaderListener _listener;
	
	String _mapKey;
	private boolean _loadAsUndirected;
	private boolean _cancelled;
	
	//Any cumulative error
	boolean _errFlag;
	String _errStr;
	
	/**
	 * Track entries are queued through addTrackEntry and must all be added before run starts.
	 */
	Vector _vec;
	
	private boolean _loadIndividualLonLatArrays;
		
	public CancellableUniqueTrackLoader(
			EdgeUniqueTrack ut,
			UniqueTrackLoaderListener listener,
			String mapKey,
			boolean loadAsUndirected,
			boolean loadIndividualLonLatArrays)
	{
		_ut = ut;
		_listener = listener;
		_mapKey = mapKey;
		_loadAsUndirected = loadAsUndirected;
		_cancelled = false;
		_errFlag = false;
		_errStr = "";
		_vec = new Vector();
		_loadIndividualLonLatArrays = loadIndividualLonLatArrays;
	}
	
	public CancellableUniqueTrackLoader(
			EdgeUniqueTrack ut,
			UniqueTrackLoaderListener listener,
			String mapKey,
			boolean loadAsUndirected)
	{
		this(ut, listener, mapKey, loadAsUndirected, false);
	}
	
	public void addTrackEntry(TrackStore.TrackEntry te)
	{
		_vec.addElement(te);
	}
	
	/**
	 * Rebuilds the stored unique track at the suggested zoom, then loads it fresh when ut is null
	 * or merges it into ut. Exceptions reach the caller's per-entry handler.
	 */
	private EdgeUniqueTrack retryFailedOperation(TrackStore.TrackStoreEntry tse, 
			boolean mergeAfterLoading,  EdgeUniqueTrack ut)
	throws TrackStoreException
	{
		int zoomlevel = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
		tse.recreateUniqueTrack(_loadAsUndirected, zoomlevel);
		
		//Redo
		if(ut == null)
		{
			ut = tse.loadUniqueTrack(_loadAsUndirected);
		}else
		{
			tse.loadMergeUniqueTrack(ut, _loadAsUndirected, mergeAfterLoading);
		}
		return ut;		
	}
	
	/**
	 * An empty track, built only so that POIs have something to attach to when no segment loaded.
	 */
	private EdgeUniqueTrack createDummyUniqueTrack() 
	{
		return EdgeUniqueTrack.makeEdgeUniqueTrack(_loadAsUndirected, EdgeUniqueTrack.CONST_ZOOM_LEVEL_FOR_UNIQUE);
	}
	
	private void setUpDummyUniqueTrack()
	{
		_ut = createDummyUniqueTrack();
	}
	
	/**
	 * All entries accumulate in the single _ut, so the listener gets one combined track.
	 * Cancellation is checked before each entry and before each segment.
	 */
	private void runBody()
	{
		final Enumeration tracks = _vec.elements();
		while (tracks.hasMoreElements())
		{
			if (_cancelled)
				return;
			TrackStore.TrackEntry te = (TrackStore.TrackEntry)tracks.nextElement();
			
			//Delete old unique track data.
			te.deleteOldUniqueTracks();
			
			try
			{
				final Vector tse = te.getTrackSegmentEntries();
				final Enumeration en = tse.elements();
				
				// This is false only for the first segment of each entry; later segments merge
				// with it.
				boolean mergeAfterLoading = false;
				
				//If no data was successfully loaded from any of the segments,
				//dummyUt will be set at the time when pois are put into it.
				boolean dummyUt = true;
				
				while (en.hasMoreElements()) 
				{
					if (_cancelled)
						return;
					TrackStore.TrackStoreEntry tse1 = (TrackStore.TrackStoreEntry)en.nextElement();
					try
					{
						if (_ut == null)
						{
							_ut = 	tse1.loadUniqueTrack(_loadAsUndirected);
							//If this track is not at the suggested zoom level, recreate 
							//it. This forces a recreation of all older unique track formats!
							if (_ut.getZoom() != 
								EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1))
							{
							   //throw an exception
								_ut = null;
								// Sends outdated-zoom tracks into the retry path, which rebuilds
								// them at the suggested zoom.
								throw new IOException("Forced to recreate");
							}
							
						}
						else
						{
							tse1.loadMergeUniqueTrack(_ut, _loadAsUndirected, mergeAfterLoading);
						}
						//No longer dummy
						dummyUt = false;
					}catch(Exception ex)
					{
						// With _ut cleared above, the retry loads a fresh track instead of
						// merging.
						_ut = retryFailedOperation(tse1, mergeAfterLoading, _ut);
						dummyUt = false;
					}
					mergeAfterLoading = true;
				}
				if (te.hasOnRoutePois())
				{
					//If dummy unique track, set up a dummy unique track
					if (dummyUt)
					{
						// _ut may already hold earlier entries, in which case the POIs go there
						// and no dummy is made.
						if (_ut == null && dummyUt)
						{
							setUpDummyUniqueTrack();
						}
					}
					PoiCollection pc = te.loadOnRoutePois(_ut.getZoom());
					if (pc != null)
					{
						if (_ut != null)
							 _ut.addPoisToUniqueTrack(pc);	
						
					}
				}
				if (te.hasAlongRoutePois())
				{
					//If dummy unique track, set up a dummy unique track
					if (dummyUt)
					{
						if (_ut == null && dummyUt)
						{
							setUpDummyUniqueTrack();
						}					
					}
					PoiCollection pc = te.loadAlongRoutePois(_ut.getZoom());
					if (pc != null)
					{
						if (_ut != null)
						_ut.addPoisToUniqueTrack(pc);
					}
				}
			}catch(Exception ex)	
			{
				// A failing entry is recorded, and the loop moves on to the next entry.
				_errFlag = true;
				_errStr += "Loading track " +  te.getName() +" " + ex.toString();
			}
		}
		
		// Edge distances are computed once, over the combined track, and only when the preference
		// is on.
		if (_ut != null &&
				TrackStorePreferences.getInstance().getDrawEdgeDistAndDirection())
		{
			_ut.computeEdgeDistanceAndDirectionsIfNecessary();
		}
	}
	
	
	/**
	 * Loads each track entry into its own EdgeUniqueTrack and converts it
	 * into a lon/lat array. A track that failed part way is still added.
	 * @return the loaded tracks
	 */
	private Vector runBodyLonLatArray()
	{
		Vector trackArray = new Vector();
		
		final Enumeration tracks = _vec.elements();
		while (tracks.hasMoreElements())
		{
			// A mid-way cancel returns the tracks loaded so far, and execute then skips the
			// listener.
			if (_cancelled)
				return trackArray;
			TrackStore.TrackEntry te = (TrackStore.TrackEntry)tracks.nextElement();
			
			//Delete old unique track data.
			te.deleteOldUniqueTracks();
			
			EdgeUniqueTrack ut = null;
			EdgeUniqueTrack dummyUnique = null;
			
			try
			{
				final Vector tse = te.getTrackSegmentEntries();
				final Enumeration en = tse.elements();
				
				boolean mergeAfterLoading = false;
								
				//If no data was successfully loaded from any of the segments,
				//dummyUt will be set at the time when pois are put into it.
				boolean dummyUt = true;
				
				while (en.hasMoreElements()) 
				{
					if (_cancelled)
						return trackArray;
					TrackStore.TrackStoreEntry tse1 = (TrackStore.TrackStoreEntry)en.nextElement();
					try
					{
						// After the first segment, later segments of the same entry merge into
						// that entry's own track.
						if (dummyUnique != null)
						{
							tse1.loadMergeUniqueTrack(dummyUnique, _loadAsUndirected, mergeAfterLoading);
							dummyUt = false;
							mergeAfterLoading = true;
							continue;
						}
						
						dummyUnique = 	tse1.loadUniqueTrack(_loadAsUndirected);
						
						//If this track is not at the suggested zoom level, recreate 
						//it. This forces a recreation of all older unique track formats!
						if (dummyUnique.getZoom() != 
							EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1))
						{
						   //throw an exception
							dummyUnique = null;
							throw new IOException("Forced to recreate");
						}
						dummyUt = false;
						mergeAfterLoading = true;
					}catch(Exception ex)
					{
						// dummyUnique is null after a forced recreate, so the retry loads fresh
						// rather than merging.
						dummyUnique = 
								retryFailedOperation(tse1, mergeAfterLoading, dummyUnique);	
						dummyUt = false;
						mergeAfterLoading = true;
					}
				}
				if (te.hasOnRoutePois())
				{
					//If dummy unique track, set up a dummy unique track
					if (dummyUt)
					{
						if (dummyUnique == null && dummyUt)
						{
							dummyUnique = createDummyUniqueTrack();
						}
					}
					PoiCollection pc = te.loadOnRoutePois(dummyUnique.getZoom());
					if (pc != null)
					{
						if (dummyUnique != null)
							 dummyUnique.addPoisToUniqueTrack(pc);	
						
					}
				}
				if (te.hasAlongRoutePois())
				{
					//If dummy unique track, set up a dummy unique track
					if (dummyUt)
					{
						if (dummyUnique == null && dummyUt)
						{
							dummyUnique = createDummyUniqueTrack();
						}					
					}
					PoiCollection pc = te.loadAlongRoutePois(dummyUnique.getZoom());
					if (pc != null)
					{
						if (dummyUnique != null)
						dummyUnique.addPoisToUniqueTrack(pc);
					}
				}
				
				ut = dummyUnique;
			}catch(Exception ex)	
			{
				// Whatever was loaded before the failure is still converted and returned.
				ut = dummyUnique;
				_errFlag = true;
				_errStr += "Loading track " +  te.getName() +" " + ex.toString();
			}
			
			if (ut != null)
			{
				ut.convertToLonLatArray();
				trackArray.addElement(ut);
				if (TrackStorePreferences.getInstance().getDrawEdgeDistAndDirection())
				{
					ut.computeEdgeDistanceAndDirectionsIfNecessary();
				}
			}
		}
		return trackArray;
	}

	
	public void cancel()
	{
		_cancelled = true;
	}
	
	/**
	 * On cancellation the listener is not called and the combined track is cleared. In array mode
	 * the loaded tracks are simply dropped.
	 */
	public void execute() 
	{
		try
		{
			
			Vector trackArr = null;
			if (_loadIndividualLonLatArrays)
			{
				trackArr = runBodyLonLatArray();
			}else
			{
			 runBody();
			}
			if (_cancelled)
			{
				if (_ut != null)
				_ut.clear();
			}
			else
			{
				if (_listener != null)
				{
					if (_loadIndividualLonLatArrays)
					{
						_listener.allUniqueTracksLoadedIntoArray(trackArr, _errFlag, _errStr);
					}
					else
					{
						_listener.allUniqueTracksLoaded(_ut, _errFlag, _errStr);
					}
				}
			}
		}catch(Exception ex)
		{
			// Errors that escape the per-entry handling are reported with a null result and the
			// error flag set.
			if (_listener != null && !_cancelled)
			{
				if (_loadIndividualLonLatArrays)
				{
					_listener.allUniqueTracksLoadedIntoArray(null, 
							true, ex.toString());					
				}else
				{
				_listener.allUniqueTracksLoaded(null, true, ex.toString());
				}
		   }
		}
		
	}
	
	public void run() 
	{
		execute();
	}

}
