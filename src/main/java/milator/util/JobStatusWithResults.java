/*
 * Adds a result object that setStatus stores alongside the inherited fields and reinit clears to
 * null.
 */
package milator.util;

public class JobStatusWithResults extends JobStatus {
	public Object _results;
	public JobStatusWithResults() {
		super();
		reinit();
	}
	
	public void reinit() {
		super.reinit();
		_results = null;
	}
	public void setStatus(short status, String mesg, int reason, Object results) {
		super.setStatus(status, mesg, reason);
 		_results = results;
	}
	public Object getResults() { return _results; }
}
