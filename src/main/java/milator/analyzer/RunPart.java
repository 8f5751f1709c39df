package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A class for objects that represent a segment
 * in a run, together with its id in the run.
 */
public class RunPart {
	int _id;
	TrailAnalysisEntry _entry;
	
	/**
	 * Serialize needs an entry to be set first, through reinit or unserialize.
	 */
	public RunPart() {
		_id = -1;
		_entry = null;
	}

	public void reinit(int id, TrailAnalysisEntry entry) {
		_id = id;
		_entry = entry;
	}

	/**
	 * Fields are written as the id and then the entry, and unserialize reads them back in that
	 * same order.
	 */
	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeInt(_id);
		_entry.serialize(dos);
	}

	public void unserialize(DataInputStream dis) throws IOException {
		_id = dis.readInt();
		_entry = new TrailAnalysisEntry();
		_entry.unserialize(dis);
	}

	public int getId() {
		return _id;
	}
	
	public TrailAnalysisEntry getTrailAnalysisEntry() {
		
		return _entry;
	}
}
