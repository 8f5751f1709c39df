/*
 * Analyzes a queued list of stored track entries and pairs each entry with its TrackAnalysisEntry
 * result. Callers add entries with addTrackEntry and then use one of two runners. run() is meant
 * for a worker thread and reports to the listener. execute() runs on the caller's thread, and the
 * caller then reads getUserSegV, getErrorFlag and getErrorString. For each entry, a track still
 * recording is analyzed against the live segment, and an unfinished stored track is re-analyzed
 * segment by segment through TrackStore. Its stored result is then loaded. cancel() only sets a
 * flag, which the code checks between steps.
 */
package milator.analyzersimple;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.Cancellable;
import milator.util.Pair;

public class CancellableTrackAnalysisBasic implements Runnable, Cancellable {

	private static String CURR_TRACK_RUN_FILE="currtrack.run";
	private TrackAnalysisBasicListener _listener;
	private boolean _cancelled;
	boolean _errFlag;
	String _errStr;
	private String _regionName;
    private boolean _canAnalyzeFromScratch;
    private boolean _forceAnalysisFromScratch;
    /**
     * Both vectors keep insertion order: _inputTrackV holds TrackStore.TrackEntry objects, and
     * _outputV receives one Pair(entry, TrackAnalysisEntry) for each entry that finished without
     * error or cancellation.
     */
    private Vector _inputTrackV;
    private Vector _outputV;
	
	public CancellableTrackAnalysisBasic(TrackAnalysisBasicListener listener, String regionName) { 
		_listener = listener;
		_regionName = regionName;
		_cancelled = false;
		_errFlag = false;
		_errStr = "";
	    _canAnalyzeFromScratch=true;
	    _forceAnalysisFromScratch = false;
		_inputTrackV = new Vector();
		_outputV = new Vector();
	}
	
	public void addTrackEntry(TrackStore.TrackEntry te) {
		_inputTrackV.addElement(te);
	}

	public void setForceAnalysisFromScratch(boolean f) {
		_forceAnalysisFromScratch = f;
	}

	/**
	 * Loads the entry's saved analysis and accumulates the segment TrackManager reports as in
	 * progress into it, so live points are added on top of the stored figures. Any exception is
	 * rethrown as an IOException carrying the original's text.
	 */
	private TrackAnalysisEntry analyzeInProgressTrack(TrackStore.TrackEntry tracktoanalyze) throws IOException {
		
		try {
			TrackAnalysisEntry tae = tracktoanalyze.loadAnalysisEntry();
			TrackAnalyzerBasic.getInstance().analyzeTrack(TrackManager.getTrackSegmentInProgress(), tae);
			return tae;
		} catch (Exception e) {
						throw new IOException (e.toString());			
		}
	}
	
	/**
	 * Resets the entry, then loads each segment in order and passes it to
	 * TrackStore.saveTrackAnalysis. Cancellation is checked before and after each load, so an
	 * early return leaves only some segments saved. Each track is cleared after saving, before the
	 * next segment is loaded.
	 */
	private void analyzeFromScratch(TrackStore.TrackEntry tracktoanalyze) throws IOException {
		
		try {
			TrackStore tstore = TrackStore.getInstance();

			tracktoanalyze.initForReAnalysis();
			
			Enumeration segmentsEnum = tracktoanalyze.getTrackSegmentEntries().elements();
			String trackName = tracktoanalyze.getURL();
			//save analysis entries
			while (segmentsEnum.hasMoreElements()) {
				TrackStore.TrackStoreEntry tse = (TrackStore.TrackStoreEntry) segmentsEnum.nextElement();
				
				// analyze
				if (_cancelled == true)
					return;
				Track track = tse.loadTrack();

				// Decided after the segment is fetched, so with three segments the flags passed
				// are false, false, true.
				boolean isLastTrackSegment = (segmentsEnum.hasMoreElements() == false);

				if (_cancelled == true)
					return;
				tstore.saveTrackAnalysis(tracktoanalyze, track, trackName, _regionName, isLastTrackSegment);
				track.clear();
			}
		} catch (Exception e) {
			throw new IOException (e.toString());			
		}
		
		return;
	}

	/**
	 * A null entry is skipped without any record. On an exception the flag is set and the message
	 * is appended to _errStr with no separator between tracks, and the entry gets no output pair.
	 * Forcing only resets the entry first, and the in-progress or from-scratch choice below still
	 * applies.
	 */
	private void analyseSingleTrackEntry(TrackStore.TrackEntry tracktoanalyze) {
		
        if (tracktoanalyze != null) {
        	TrackAnalysisEntry tae = null;
			try {
				if (_forceAnalysisFromScratch) {
					tracktoanalyze.initForReAnalysis();
				}
					
				boolean trackInProgress = tracktoanalyze.isTrackEntryInProgress();
	            if (trackInProgress) {
	            	tae = analyzeInProgressTrack(tracktoanalyze);
            		
	            } else if (_canAnalyzeFromScratch && (tracktoanalyze.isRunAnalysisComplete() == false)) {
	            	analyzeFromScratch(tracktoanalyze);                		
	            }
	            
	            if (_cancelled == true)
	            	return;
	            
	            // For a finished track the result is read back from storage after any re-analysis:
	            // the complete entry if the run finished, otherwise the partial one.
	            if (trackInProgress == false) {
					if (tracktoanalyze.isRunAnalysisComplete()) {
	    				tae = tracktoanalyze.loadCompleteAnalysisEntry();
	    			} else {
	    				tae = tracktoanalyze.loadAnalysisEntry();
	    			}
				}
	            
	            if (_cancelled == true)
	            	return;
	            
	            Pair inputoutput = new Pair(tracktoanalyze, tae);
	            _outputV.addElement(inputoutput);
	            
    		} catch (Exception e) {
    			_errFlag = true;
    			_errStr = _errStr+ "Error analyzing track " + tracktoanalyze.getName() + " " + e.toString(); 
    		}
        }

	}
	
	/**
	 * Entries are processed in insertion order. A cancel is noticed before the next entry starts
	 * or by the checks inside the current one.
	 */
	private void runBody() {
   	
		Enumeration e = _inputTrackV.elements();
		while(e.hasMoreElements()) {
			TrackStore.TrackEntry tracktoanalyze = (TrackStore.TrackEntry) e.nextElement();

			boolean canceled = _cancelled;
            if (canceled == true) {
                return;
            }

            analyseSingleTrackEntry(tracktoanalyze);
		}
    }
    
    /**
     * Gives no listener call. A cancelled run empties the output. An exception escaping runBody
     * replaces, rather than appends to, the accumulated error text.
     */
    public void execute() {
    	try {
    		runBody();
    		if (_cancelled == true) {
    			if (_outputV != null) {
    				_outputV.removeAllElements();
    			}
    		}
    	} catch (Exception e) {
    		if (_cancelled == false) {
                _errFlag = true;
                _errStr = e.toString();
            }
    	}
    	
    }
        
	public Vector getUserSegV() {
		return _outputV; //contains Pair of TrackEntry and its TAE.
	}
	
	public boolean getErrorFlag() {
		return _errFlag;
	}

	public String getErrorString() {
		return _errStr;
	}

	/**
	 * The listener is called exactly once with the output, flag and accumulated errors, unless the
	 * run was cancelled. In that case the output is emptied and nobody is notified. If runBody
	 * throws, the listener receives null output and the exception text.
	 */
	public void run() {
		try {
			
			runBody();
			
			if (_cancelled == true) {
				if (_outputV != null) {
                	_outputV.removeAllElements();
                }
				return; //just return.
			}
			
			if (_listener != null) {
				_listener.allTracksAnalyzed(_outputV, _errFlag, _errStr);
			}
		} catch (Exception e) {
			if ((_listener != null) && (_cancelled == false)) {
				_listener.allTracksAnalyzed(null, true, e.toString());
			}
		}
	}
        
	/**
	 * Work already in progress stops only at the next flag check.
	 */
	public void cancel() {
		_cancelled = true;
	}
}
