/*
 * Accumulates per-feature travel totals from labelled GPS points and writes them out as runs.
 * addNewLabel routes each label into a small window of TrailBitMapEntry slots, reusing a slot on
 * the same feature, filling a free one, or evicting a complete or least-travelled one. purge
 * receives this analyzer, and addFullFeatureEntry and addPartialFeatureEntry fold entries into
 * finalTrackAnalysis. A lift ridden close to its end, or flushCurrentRun, ends a run: slots are
 * emptied, totals are written or printed, and the table is cleared.
 */
package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.FeatureAttributes;
import milator.storage.FeatureAttributesTable;
import milator.util.IntEnumeration;
import milator.util.IntHashtable;
import milator.util.VersionChangeException;

public class SegmentAnalyzer  { 

	private static final int RUN_FILE_VERSION = -10; 

	/**
	 * Shared scratch entry for points with no feature; it is reset and refilled on each use, which
	 * works because addFeatureEntry adds its values into stored totals rather than keeping the
	 * object.
	 */
	static TrailAnalysisEntry unknowntrailinfo = new TrailAnalysisEntry();
	/**
	 * Number of window slots; unserialize overwrites it with the saved value.
	 */
	private short SEG_WIN_SIZE=3; 
	FeatureAttributesTable featureTable;
	/**
	 * Slots for the features currently being followed; a null slot is free.
	 */
	private TrailBitMapEntry[] _bitmapwindow;
	public IntHashtable finalTrackAnalysis;
	/**
	 * Destination for RunPart records when a run ends; when null, runs are printed to standard
	 * output instead.
	 */
	private DataOutputStream _runFile;

	/**
	 * Leaves the window, table and totals null, so unserialize and setFeatureAttributesTable must
	 * run before methods that use them.
	 */
	public SegmentAnalyzer() { 
		this.featureTable = null; 
		this._bitmapwindow = null;
		this.finalTrackAnalysis = null; 
		this._runFile = null; 
	} 

	public SegmentAnalyzer(FeatureAttributesTable featureTable) {
		/*finalTrackAnalysis is keyed by feature id; each value is an array holding
		the full and the partial traversal totals of that feature */ 
		this.featureTable = featureTable;
		this._bitmapwindow = new TrailBitMapEntry[SEG_WIN_SIZE];
		this.finalTrackAnalysis = new IntHashtable();
		this._runFile = null; 
	}

	public void setFeatureAttributesTable(FeatureAttributesTable featureTable) {
		this.featureTable = featureTable;
	}

	public FeatureAttributesTable getFeatureAttributesTable() {
		return featureTable;
	}

	public void setRunFile(DataOutputStream runFile ) {
		this._runFile = runFile; 
	} 

	/**
	 * Layout: window size as a short, slot count, then per slot a null flag followed by the entry
	 * if present; then the feature count and, per feature, its id, entry count and flagged
	 * entries. unserialize reads this exact order, so both must change together.
	 */
	public void serialize(DataOutputStream os) throws IOException { 
		os.writeShort(SEG_WIN_SIZE); 
		int numBitmap = _bitmapwindow.length; 
		os.writeInt(numBitmap); 
		boolean isNull; 
		for (int i=0; i<numBitmap; i++) { 
			TrailBitMapEntry e = _bitmapwindow[i]; 
			isNull = (e == null); 
			os.writeBoolean(isNull); 
			if (e != null) { 
				e.serialize(os); 
			} 
		} 

		os.writeInt(finalTrackAnalysis.size());  
		IntEnumeration enuf = finalTrackAnalysis.keys(); 
		while (enuf.hasMoreElements())  { 
			int key = enuf.nextElement(); 
			os.writeInt(key); 
			TrailAnalysisEntry[] entryArr = (TrailAnalysisEntry[])finalTrackAnalysis.get(key); 
			int numEntry = entryArr.length; 
			os.writeInt(numEntry); 
			for (int i=0; i<numEntry; i++) { 
				TrailAnalysisEntry e = entryArr[i]; 
				isNull = (e == null); 
				os.writeBoolean(isNull); 
				if (e != null) { 
					e.serialize(os); 
				} 
			}
		} 
	} 

	/**
	 * Rebuilds the window at the saved slot count and replaces finalTrackAnalysis outright, so
	 * totals gathered before the call are discarded.
	 */
	public void unserialize(DataInputStream is) throws IOException { 
		SEG_WIN_SIZE = is.readShort(); 
		int numBitmap = is.readInt(); 
		this._bitmapwindow = new TrailBitMapEntry[numBitmap]; 
		boolean isNull;  
		for (int i=0; i<numBitmap; i++) { 
			isNull = is.readBoolean(); 
			if (isNull) { 
				this._bitmapwindow[i] = null; 
			} else { 
				TrailBitMapEntry entry = new TrailBitMapEntry();
				entry.unserialize(is);  
				this._bitmapwindow[i] = entry; 
			} 
		}
		finalTrackAnalysis = new IntHashtable(); 
		int size = is.readInt(); 
		int key; 
		for (int i=0; i<size; i++) { 
			key = is.readInt();  
			int numEntry = is.readInt(); 
			TrailAnalysisEntry[] entryArr = new TrailAnalysisEntry[numEntry]; 
			for (int j=0; j<numEntry; j++) { 
				isNull = is.readBoolean(); 
				if (isNull) { 
					entryArr[j] = null; 
				} else { 
					TrailAnalysisEntry entry = new TrailAnalysisEntry(); 
					entry.unserialize(is); 
					entryArr[j] = entry; 
				} 
			} 
			finalTrackAnalysis.put(key, entryArr); 
		} 
	} 

	/**
	 * Every occupied slot is purged and freed, whether or not its trail is complete.
	 */
	public void purgeAll() { 
		for (int i=0; i<this._bitmapwindow.length; i++) {
			if (this._bitmapwindow[i] != null) { 
				this._bitmapwindow[i].purge(this); 
				this._bitmapwindow[i] = null;
			} 
		} 
	} 

	/**
	 * Removes trails marked complete. 
	 */
	void purgeComplete() { 
		for (int i=0; i<this._bitmapwindow.length; i++) {
			if (this._bitmapwindow[i] != null) { 
				// Only slots judged complete with the false flag are purged; the rest keep
				// accumulating.
				if (_bitmapwindow[i].isComplete(this.featureTable, false)) { 
					this._bitmapwindow[i].purge(this); 
					this._bitmapwindow[i] = null;
				} 
			} 
		} 
	} 

	/**
	 * Turns a label into deltas against the previous label, then routes it by feature. Distance
	 * jumps over 100 and altitude changes of 100 or more count as zero: altitudes 1200 then 1350
	 * give 150, which becomes 0. With no previous label every delta stays zero.
	 */
	void addNewLabel(FidLabel newFidLabel, FidLabel prevFidLabel) throws IOException{
		double distanceTravelled = 0;
		long millis = 0;
		float altDelta = 0; 
		if (prevFidLabel!=null) {
			distanceTravelled = newFidLabel._pos.getDistanceFromPosition(prevFidLabel._pos);
			/*
			 * Avoid bad gps data */ 
			if (distanceTravelled > 100.00) { 
				distanceTravelled = 0; 
			}
			// Absolute difference, so labels out of time order still give a positive duration.
			millis = Math.abs(newFidLabel._pos._timeOffset - prevFidLabel._pos._timeOffset);
			altDelta = newFidLabel._pos._altitude - prevFidLabel._pos._altitude;
			if (Math.abs(altDelta) >= 100) { 
				altDelta = 0; 
			} 
		}

		// A label with no feature is counted once as a partial entry under id -2, so its distance
		// and time are kept.
		if (newFidLabel._fid == null ||
			// Should never be the case, but just in case 
			(distanceTravelled >= 100.00) ) { 
			unknowntrailinfo.reinit(); 
			unknowntrailinfo.distance+=distanceTravelled;
			unknowntrailinfo.altitude+=altDelta;
			unknowntrailinfo.avg_speed = newFidLabel._pos._speed;
			unknowntrailinfo.num = 1;
			unknowntrailinfo.max_speed = newFidLabel._pos._speed;
			unknowntrailinfo.totaltime = millis;
			this.addPartialFeatureEntry(-2,
										      unknowntrailinfo); 
			return; 
		}
		// First scan the buckets to see if this new one goes in an already
		// active slot..
		int i = 0; 
		while (i<_bitmapwindow.length) {
			if (_bitmapwindow[i] != null && _bitmapwindow[i].id == newFidLabel._fid.id) {
				// A lift ridden nearly to its end closes the current run.
				if (newFidLabel._fid.isLift()) {
					FeatureAttributes f = featureTable.getFeatureAttributes(newFidLabel._fid.id);
					double liftLength = f.getLength(); 
					// Example: for a lift of length 1000, a slot that has covered 850 (at least
					// 800) with the point 150 from the lift's end (at most 200) flushes the run,
					// and this label is not added to the slot.
					if (this._bitmapwindow[i]._trailinfo.distance >= 0.80 * liftLength) {
						float lastLat = newFidLabel._fid.getEndLat();
						float lastLon = newFidLabel._fid.getEndLon();
						if (newFidLabel._pos.getDistanceFromPosition(lastLat,
								lastLon) <= 0.20 * liftLength) {
							this.flushRun(newFidLabel._fid.id);
							return;
						}
					}
				}
				// first marks a fresh visit to this feature: no previous label, an unlabelled one,
				// or one on a different feature.
				boolean first = false;
				if (prevFidLabel == null || prevFidLabel._fid == null ||
					prevFidLabel._fid.id != newFidLabel._fid.id) 
				{ 
					first = true;
				} 
				_bitmapwindow[i].addFidLabel(newFidLabel, this, 
											 distanceTravelled, millis, first, altDelta); 
				return; 
			} 
			i++; 
		}
		// If not found, lets see if we can find an empty slot to add this
		// new feature..
		FeatureAttributes f = this.featureTable.getFeatureAttributes(newFidLabel._fid.id);
		// Features missing from the table are dropped without recording anything.
		if (f == null) {
			return;
		}
		i = 0; 
		while (i<_bitmapwindow.length) { 
			if (_bitmapwindow[i] == null) { 
				// A new slot is sized by the feature's segment count and takes its first label
				// with first set false.
				_bitmapwindow[i] = new TrailBitMapEntry(newFidLabel._fid.id, f.getNumSegments());
				_bitmapwindow[i].addFidLabel(newFidLabel, this, 
											 distanceTravelled, millis, false, altDelta);
				return; 
			}
			i++; 
		} 
		// No free slot, purge a complete one, if that exists.. 
		i = 0; 
		while (i<_bitmapwindow.length) { 
			// Every slot is occupied here, since the loop above found no null, so no null check is
			// needed; the first complete slot is purged and reused.
			if (_bitmapwindow[i].isComplete(featureTable, true)) {
				this._bitmapwindow[i].purge(this); 
				this._bitmapwindow[i] = new TrailBitMapEntry(newFidLabel._fid.id, f.getNumSegments());
				this._bitmapwindow[i].addFidLabel(newFidLabel, this, 
												  distanceTravelled, millis, 
												  false, altDelta); 
				return; 
			}
			i++; 
		} 
		// No complete one, add this in a slot whose distance tarversed is 
		// lowest.. 
		double trailDistance = Double.MAX_VALUE; 
		i = 0; 
		int trailIdx = -1; 
		while (i<_bitmapwindow.length) { 
			// Strict less-than keeps the earliest slot on ties: distances 40, 10, 10 pick index 1.
			if (this._bitmapwindow[i]._trailinfo.distance  < trailDistance ) { 
				trailDistance = _bitmapwindow[i]._trailinfo.distance; 
				trailIdx = i; 
			} 
			i++; 
		} 
		// Found a trail that's lowest distance traversed.. 
		if (trailIdx >= 0) { 
			this._bitmapwindow[trailIdx].purge(this); 
			this._bitmapwindow[trailIdx] = new TrailBitMapEntry(newFidLabel._fid.id, f.getNumSegments());
			this._bitmapwindow[trailIdx].addFidLabel(newFidLabel, this, 
													 distanceTravelled, millis, 
													 false, altDelta); 
		} 
	} 

	/**
	 * Adds one item into the feature's full (index 0) or partial (index 1) totals, creating both
	 * zeroed on first use. Distance, altitude and time are summed; avg_speed is a running mean
	 * over items, each weighted equally whatever its own num. Example: stored avg 10 with num 2
	 * and incoming avg 16 give (20 + 16) / 3 = 12, num 3.
	 */
	void addFeatureEntry(int fid, TrailAnalysisEntry titem, boolean full) {
		if (!finalTrackAnalysis.containsKey(fid)) {
			TrailAnalysisEntry[] allentries = { new TrailAnalysisEntry(),
				new TrailAnalysisEntry()
			};

			finalTrackAnalysis.put(fid, allentries);
		}
		TrailAnalysisEntry[] entries = (TrailAnalysisEntry[]) finalTrackAnalysis.get(fid);
		TrailAnalysisEntry entry = null;
		if (full) {
			entry = entries[0];
		} else {
			entry = entries[1];
		}
		entry.distance += titem.distance;
		entry.altitude += titem.altitude;
		entry.totaltime += titem.totaltime;
		entry.avg_speed = ((entry.avg_speed * entry.num) + titem.avg_speed)
		/ (entry.num + 1);
		if (entry.max_speed < titem.max_speed) {
			entry.max_speed = titem.max_speed;
		}
		entry.num++;
	}

	void addFullFeatureEntry(int fid, TrailAnalysisEntry titem) {
		this.addFeatureEntry(fid, titem, true); 
	}

	void addPartialFeatureEntry(int fid, TrailAnalysisEntry titem) {
		this.addFeatureEntry(fid, titem, false); 
	}

	public IntHashtable getFinalTrackAnalysis() {
		return finalTrackAnalysis;
	} 

	public void printAnalyzedTable() {
		FeatureAttributes f = null;
		TrailAnalysisEntry[] entries = null;
		TrailAnalysisEntry entry = null;
		IntEnumeration keyenu = finalTrackAnalysis.keys();
		while (keyenu.hasMoreElements()) {
			int key = keyenu.nextElement();
			f = this.featureTable.getFeatureAttributes(key);
			System.out.println("FEATURE: " + f.getName() + " Length=" + f.getLength());
			entries = (TrailAnalysisEntry[]) finalTrackAnalysis.get(key);
			entry = entries[0];
			System.out.println("Full:" + entry.toString());
			entry = entries[1];
			System.out.println("Partial:" + entry.toString());
		}
	} 

	private void flushRun(int lastfid) throws IOException { 
		/*Empty every slot, purging all but the lifts other than lastfid.*/ 
		int i;  
		for (i = 0; i < this._bitmapwindow.length; i++) {
			TrailBitMapEntry b = this._bitmapwindow[i]; 
			if (b != null) { 
				// set this to null, just to be safe.
				this._bitmapwindow[i] = null; 
				int fid = b.id; 
				FeatureAttributes f = this.featureTable.getFeatureAttributes(fid); 
				if (!f.isLift() || fid == lastfid ) { 
					b.purge(this); 
				} 
			}
		}
		// Outputs every feature except lifts and lastfid; lastfid is handled after the loop so its
		// records come last in the run.
		IntEnumeration keyenu = this.finalTrackAnalysis.keys(); 
		while (keyenu.hasMoreElements()) { 
			int key = keyenu.nextElement(); 
			if (key == lastfid) { 
				continue; 
			} 
			FeatureAttributes f = this.featureTable.getFeatureAttributes(key);  
			if (f.isLift() && key != lastfid) { 
				continue; 
			} 
			if (this._runFile != null) { 
				serializeRunToFile(this._runFile,  key); 
			} else { 
				this.printTraversedId("", f, key); 
			} 
		} 
		if (this._runFile != null) { 
			serializeRunToFile(this._runFile, lastfid); 
		} else { 
			FeatureAttributes f = this.featureTable.getFeatureAttributes(lastfid);  
			this.printTraversedId("Punctuating lift", f, lastfid); 
		} 
			
		// Clearing starts the next run with empty totals; the window was already emptied above.
		this.finalTrackAnalysis.clear(); 
	} 

	public void flushCurrentRun() throws IOException { 
		/*Empty every slot, purging all but lifts.*/ 
		int i;  
		for (i = 0; i < this._bitmapwindow.length; i++) {
			TrailBitMapEntry b = this._bitmapwindow[i]; 
			if (b != null) { 
				// set this to null, just to be safe.
				this._bitmapwindow[i] = null; 
				int fid = b.id; 
				FeatureAttributes f = this.featureTable.getFeatureAttributes(fid); 
				if (!f.isLift() ) { 
					b.purge(this); 
				} 
			}
		}
		// Lift totals are neither written nor printed, and the clear below drops them.
		IntEnumeration keyenu = this.finalTrackAnalysis.keys(); 
		while (keyenu.hasMoreElements()) { 
			int key = keyenu.nextElement(); 
			FeatureAttributes f = this.featureTable.getFeatureAttributes(key);  
			if (f.isLift() ) { 
				continue; 
			} 
			if (this._runFile != null) { 
				serializeRunToFile(this._runFile,  key); 
			} else { 
				this.printTraversedId("", f, key); 
			} 
		} 
		this.finalTrackAnalysis.clear(); 
	} 

	/**
	 * Prints the feature name, then the counts and distances from its full and partial entries, on
	 * one line.
	 */
	private void printTraversedId(String msg, FeatureAttributes f, int key) { 
		System.out.print(msg + " " + f.getName()); 
		TrailAnalysisEntry entries[] = (TrailAnalysisEntry[])finalTrackAnalysis.get(key); 
		int n = entries.length; 
		for (int i=0; i < n; i ++) { 
			TrailAnalysisEntry entry = entries[i]; 
			if (entry != null) { 
				if (i == 0) { 
					System.out.print(" Full " +  entry.num + " dist = " + entry.distance); 
				} else if (i == 1) { 
					System.out.print(" Partial " + entry.num + " dist = " + entry.distance); 
					System.out.print(" Partial " + entry.num); 
				} 
			} 
		} 
		System.out.println(""); 
	} 

	/**
	 * Writes one RunPart per non-null entry, full before partial, so one feature can yield two
	 * records with the same id. A single RunPart is reinitialised for each write, which works
	 * because it is serialized straight away.
	 */
	private void serializeRunToFile(DataOutputStream os, int key) 
		throws IOException { 
			
		TrailAnalysisEntry entries[] = (TrailAnalysisEntry[])finalTrackAnalysis.get(key); 
		int n = entries.length; 
		RunPart rp = new RunPart();  
		for (int i=0; i< n; i++) { 
			TrailAnalysisEntry e = entries[i]; 
			if (e != null) { 
				rp.reinit(key, e);  
				rp.serialize(os);
			} 
		} 
	} 

	/**
	 * Reads RunPart records until the stream ends; EOFException is the normal exit, and a record
	 * cut short by it is left out because addElement is never reached. Any other failure is
	 * rethrown as an IOException carrying its text.
	 */
	public static  Vector unserializeRunFromFile(DataInputStream is) throws IOException, VersionChangeException { 
		Vector rpv = new Vector(); 
		try { 
			while (true) { 
				RunPart rp = new RunPart(); 
				rp.unserialize(is); 
				rpv.addElement(rp); 
			}
		 } catch (EOFException ef) { 
			 // Normal exit 
		 } catch (Exception e) { 
			 throw new IOException(e.toString());
		 } 
		 return rpv; 
	} 

	/**
	 * Each record's id is looked up in the table for its name and lift flag; lifts get a LIFT
	 * prefix.
	 */
	public static void printRun(Vector rpv, FeatureAttributesTable f) { 
		Enumeration enuf = rpv.elements(); 
		while (enuf.hasMoreElements()) { 
			RunPart e = (RunPart)enuf.nextElement(); 
			int id = e.getId(); 
			TrailAnalysisEntry entry = e.getTrailAnalysisEntry();  
			FeatureAttributes attr = f.getFeatureAttributes(id); 
			String msg = ""; 
			if (attr.isLift()) { 
				msg = "LIFT "; 
			} 
			String str = msg + attr.getName() + " id = " + id +": " + 
				entry.toString(); 
			System.out.println(str);  
		}
	}

};
