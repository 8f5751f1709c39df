/*
 * Accumulates a resort-wide result: a count of analyzed days and one AnalysisSummary built by
 * merging per-day summaries into the first one stored.
 */
package milator.analyzer;

/**
 * A class of objects that represent an analyzed summary of a resort
 */
public class ResortSummaryAnalysis {
	private int _numDays = 0;
    AnalysisSummary _summary = null;

    public ResortSummaryAnalysis(){
    }

    public void setNumDays(int n) { _numDays = n; }
    public void incrNumDays() { _numDays += 1; }
    /**
     * The first call stores s as it is, even when null; later non-null summaries are merged into
     * the stored one, and null ones are ignored.
     */
    public void updateSummary(AnalysisSummary s) {
    	if (null == _summary) {
    		_summary = s;
    		return;
    	}
    	
    	if (null != s) {
    		_summary.merge(s);
    	}
    }
    
    public AnalysisSummary getAnalysisSummary() { return _summary; }
    public int getNumDays() { return _numDays; }
    
    public String toString() {
    	String s = "days = " + _numDays + "summary = " + 
    		((_summary == null)? "null" : _summary.toString());
    	return s;
    }
}
