/*
 * Builds a resort summary for one map key by walking the TrackStore's day entries and keeping only
 * those that match the season mode. For each kept day it either loads a cached day summary or
 * analyzes each track, running a track analysis and then a track summary, and merges the results.
 * Each day's result is folded into _rsa, which is handed to the listener at the end. cancel sets a
 * flag that is checked between steps and is also forwarded to the analysis or summary object
 * currently in use. Errors are gathered in _err and _errMsg rather than stopping the caller.
 */
package milator.analyzer;

import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.util.Cancellable;
import milator.util.Pair;

public class ResortSummaryAnalyzer implements Cancellable, Runnable {
	
	public static final short CURR_SEASON_MODE = 0;
	public static final short SPECIFIC_SEASON_MODE = 1;
	public static final short ALL_SEASON_MODE = 2;

	private String _mapKey;
	public ResortSummaryListener _listener;
	public ResortSummaryAnalysis _rsa;
	
	private boolean _cancelled;
	private boolean _forceAnalysisFromScratch;
	
	private boolean _err;
	private String _errMsg;
	
	private CancellableTrackAnalysis _cta;
	private CancellableTrackSummary _cts;
	
	private short _mode;
	private String _seasonName;

	/**
	 * Mode starts as CURR_SEASON_MODE until setMode is called.
	 */
	public ResortSummaryAnalyzer(String mapKey, ResortSummaryListener l) {
		_mapKey = mapKey;
		_listener = l;
		_rsa = new ResortSummaryAnalysis();

		_cancelled = false;
		_forceAnalysisFromScratch = false;
		_err = false;
		_errMsg = "";
		_cta = null;
		_cts = null;
		
		_mode= CURR_SEASON_MODE;
		_seasonName = "";
	}
	
	/**
	 * The season name is read only in SPECIFIC_SEASON_MODE, where it must equal the day's season
	 * name exactly.
	 */
	public void setMode(short m, String s) {
		_mode = m;
		_seasonName = s;
	}

	private boolean getCancelled() {
		return _cancelled;
	}
	
	/**
	 * The flag is set before forwarding, so loops stop at their next check even if forwarding
	 * throws; such exceptions are swallowed.
	 */
	public void cancel() {
		_cancelled = true;
		try {
			if (null != _cta)
				_cta.cancel();
			if(null != _cts)
				_cts.cancel();
		} catch (Exception e) {
			
		}
	}

	public void setForceAnalysisFromScratch(boolean in) {
		_forceAnalysisFromScratch = in;
	}

	/**
	 * Returns null on cancellation, on an analysis error, or when the first Pair in the user
	 * segment vector holds no segments; the whole vector is still passed to the summary step.
	 */
	private AnalysisSummary doAnalysisForATrack(TrackStore.TrackEntry te) {
		AnalysisSummary summary = null;
		
		_cta = new CancellableTrackAnalysis(null, _mapKey);
		if (_forceAnalysisFromScratch)
			_cta.setForceAnalysisFromScratch(true);
		
		_cta.addTrackEntry(te);
		
		if (getCancelled()) 
			return summary; //null
		
		_cta.execute();
		
		if (_cta.getErrorFlag())
			return summary;
		
		Vector userSegV = _cta.getUserSegV();
		Vector userSegs = null;
		if (null != userSegV && userSegV.size() > 0) {
			Pair p = (Pair)userSegV.elementAt(0);
			userSegs = (Vector)p.second;
		}
		
		if (null == userSegs || userSegs.size() <= 0) 
			return summary; //null
		
		_cts = new CancellableTrackSummary(null, userSegV);
		if (getCancelled()) 
			return summary; //null
		
		_cts.execute();
		summary = _cts.getSummary();
			
		return summary;
	}

	private AnalysisSummary doAnalysisForADay(TrackStore.DayEntry di) {
		Enumeration e = null;
		AnalysisSummary su = null;
		
		// The reset happens before the candidate check, so days outside the chosen season are
		// reset too.
		if (_forceAnalysisFromScratch) 
			di.reinitForDaySummary();
		
		if (!isDayCandidate(di)) 
			return su;
		
		// The day is counted before any summary is found, so days that yield no summary still
		// raise the count.
		_rsa.incrNumDays();
		
		TrackStore.getInstance();
		
		// A cached summary is returned as is; if loading it fails, the day gives null and is not
		// recomputed.
		if (di.isDaySummaryComplete()) {
			try {
				AnalysisSummary a = di.loadDaySummary();
				System.out.println("Found cached summary");
				
				return a;
			} catch (Exception ex) {
				System.out.println("Error loading day summary" + ex.toString());
			}
			return su;
		}

		try {
			e = di.getTrackEntries().elements();

			while (e.hasMoreElements()) {
				TrackStore.TrackEntry te = (TrackStore.TrackEntry) e.nextElement();
				
				if (getCancelled()) 
					return null;
				
				AnalysisSummary trackSummary = doAnalysisForATrack(te);
				if (null != trackSummary) {
					if (null != su) 
						su.merge(trackSummary);
					else
						su = trackSummary;
				}
			}
			
			// A day is not saved when it is today's entry, when it has no summary, or when the run
			// was cancelled; a failed save is only printed.
			if (null != su && !di.isTodaysEntry() && !getCancelled()) {
				try {
					di.saveDaySummary(su);
				    System.out.println("Caching day summary");
				}
			    catch (Exception ex) {
				    System.out.println("Error saving day summary" + ex.toString());
			    }
			}
		} catch (Exception ex) {
			// A failure while walking the tracks marks an error, but the summary merged so far is
			// still returned.
			_err = true;
			_errMsg = _errMsg +  ex.toString();
		}
		return su;
	}
	
	private boolean isDayCandidate(TrackStore.DayEntry di) {
		if (_mode == ResortSummaryAnalyzer.ALL_SEASON_MODE)
			return true;
		
		if (_mode == ResortSummaryAnalyzer.CURR_SEASON_MODE) {
			return di.inCurrentSeason();
		}
			
		if (_mode == ResortSummaryAnalyzer.SPECIFIC_SEASON_MODE) {
			if (di.getSeasonName().equals(_seasonName))
				return true;
			else
				return false;	
		}
		
		return false;
	}

	private void executeBody() {	
		TrackStore ts = TrackStore.getInstance();
		Enumeration e = null;
		AnalysisSummary su = null;
		
		try {
			Vector dev = ts.getDayEntries(_mapKey);
			e = dev.elements();

			while (e.hasMoreElements()) {
				TrackStore.DayEntry di = (TrackStore.DayEntry) e.nextElement();
				if (getCancelled()) 
					return;

				su = this.doAnalysisForADay(di);
				_rsa.updateSummary(su);
			}
		} catch (Exception ex) {
			// An exception ends the walk over days; the days already folded into _rsa are kept.
			_err = true;
			_errMsg += ex.toString();
		}
	}

	/**
	 * The listener is called once with the result and error state, unless the run was cancelled,
	 * in which case it is never called.
	 */
	public void execute() {
		try {
			executeBody();
			
			if (!getCancelled()) {
				_listener.analyzedSummary(_rsa, _err, _errMsg); 
			}
		} catch(Exception e) {
			if (!getCancelled()) {
				_err = true;
				_errMsg += e.toString();
				
				_listener.analyzedSummary(_rsa, _err, _errMsg);
			}
		}
	}
	
	
	public void run() {
		execute();
	}

}
