/*
 * Holds a job's state as one of the four short codes plus a message and an int reason; reinit
 * restores not-started, an empty message and reason -1, and the constructor starts from that
 * state.
 */
package milator.util;

public class JobStatus {
	public static final short JOB_NOT_STARTED = 0;
	public static final short JOB_IN_PROGRESS = 1;
	public static final short JOB_FINISHED_WITH_SUCCESS = 2;
	public static final short JOB_FINISHED_WITH_ERROR = 3;

	public short _status;
	public String _mesg;
	public int _reason;
	
	public JobStatus() {
		reinit();
	}
	public void setStatus(short status, String msg, int reason) {
		_status = status;
		_mesg = msg;
		_reason = reason;
	}
	public void reinit() {
		_status = JOB_NOT_STARTED;
		_mesg = "";
		_reason = -1;
	}
	public short getStatus() {
		return _status;
	}
	public String getMessage() {
		return _mesg;
	}

}
