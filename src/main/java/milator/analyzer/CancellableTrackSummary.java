package milator.analyzer;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.Pair;

/**
 * The CancellableTrackSummary class is used to summarize the 
 * analysis of a set of tracks. It builds up a simple summary object
 * that can be displayed by the UI or further summarized in other
 * higher level AnalysisSummary objects..
 */
public class CancellableTrackSummary implements Runnable, Cancellable {

    private boolean _cancelled = false;

    // Input: Pair(trackEntry, UserSegList)
    private Vector _inputTrackV;

    // Input (flat seg list mode): Vector<UserRunSegment>
    private Vector _userSegV;

    /**
     * Chooses whether runBody reads the flat _userSegV list or the Pair vector _inputTrackV.
     */
    private boolean _userSegVListMode;

    // Output: AnalysisSummary;
    AnalysisSummary _analysisSummary;

    private TrackSummaryListener _listener;

    boolean _errFlag = false;
    String _errStr = "";

    /**
     * Create a new CancellableTrackSummary object that will summarize the
     * analysis of each any all of the tracks in inputV. The vector object is an
     * input vector of Pair objects of the form
     * Pair<TrackEntry, Vector<UserRunSegment>>.  The inputV is
     * the list of tracks to analyze. It will call using the listener when the
     * summary is complete.
     *
     * @param l      the TrackSummaryListener that will be called when the summary is complete
     * @param inputV the input Vector containing the tracks to summarize
     */
    public CancellableTrackSummary(TrackSummaryListener l, Vector inputV) {
	_listener = l;
	_inputTrackV = inputV;
	_userSegV = null;
	_userSegVListMode = false;
	_analysisSummary = new AnalysisSummary();
    }

    /**
     * Set the flat seg list mode. This is for a runSeg summary
     * that comes all from one list of segs
     */
    public void setFlatSegListMode() {
	_userSegVListMode = true;
    }

    /**
     * Add a runSeg. The setFlatSegListMode should have been called
     * before this method is used to add flat (non-array list of entries)
     * list of input entries
     */
    public void addUserRunSegment(UserRunSegment urs)
	throws IllegalStateException  {
	// Flat mode must be set first so segments are not added to a list that runBody would never
	// read.
	if (_userSegVListMode == false) {
	    throw new IllegalStateException("setFlatSegListMode should be called before addUserRunSegment");
	}
	if (_userSegV == null) {
	    _userSegV = new Vector();
	}
	_userSegV.addElement(urs);
    }

    /**
     * Every track is added into the same summary; a cancel stops partway and leaves a partial
     * summary.
     */
    private void summarizeOneTrack(AnalysisSummary trackSum, Vector v) {
	Enumeration segEnum = v.elements();
	while (segEnum.hasMoreElements()) {
	    if (_cancelled) {
		return;
	    }
	    UserRunSegment urs = (UserRunSegment) segEnum.nextElement();
	    trackSum.addSummary(urs);
	}
    }

    /**
     * If no segment was added, _userSegV is still null; the resulting exception goes to the error
     * flag or to the listener.
     */
    private void runBodyFlatSegListMode() {
	summarizeOneTrack(_analysisSummary, _userSegV);
    }

    private void runBodyNonFlatSegListMode() {
	Enumeration trackEnum = _inputTrackV.elements();
	while (trackEnum.hasMoreElements()) {
	    Pair p = (Pair) trackEnum.nextElement();
	    if (_cancelled) {
		return;
	    }
	    // Vector<UserRunSegment>
	    Vector v = (Vector) p.second;
	    summarizeOneTrack(_analysisSummary, v);
	}
    }

    private void runBody() {

	if (_userSegVListMode) {
	    runBodyFlatSegListMode();
	} else {
	    runBodyNonFlatSegListMode();
	}
    }

    /**
     * No listener call; after an exception the summary keeps whatever was added before it.
     */
    public void execute() {
	try {
	    runBody();
	} catch (Exception ex) {
	    _errFlag = true;
	    _errStr = ex.toString();
	}
    }

    public AnalysisSummary getSummary() {
	return _analysisSummary;
    }

    public boolean getErrorFlag() {
	return _errFlag;
    }

    public String getErrorString() {
	return _errStr;
    }

    /**
     * The listener is not called after a cancel; an exception is reported with a null summary.
     */
    public void run() {
	try {
	    runBody();

	    if (_cancelled) {
		return;
	    }

	    if (_listener != null) {
		_listener.analyzedSummary(_analysisSummary, _errFlag, _errStr);
	    }
	} catch (Exception ex) {
	    if (_listener != null) {
		if (_cancelled == false) {
		    _listener.analyzedSummary(null, true, ex.toString());
		}
	    }
	}
    }

    public void cancel() {
	_cancelled = true;
    }
}
