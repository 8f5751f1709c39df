package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import milator.storage.FeatureAttributes;
import milator.storage.FeatureAttributesTable;
import milator.tracker.GpsPosition;

/**
 * Tracks which segments of one feature (id) a skier has passed, one bit per segment, plus running
 * totals for the current pass.
 */
public class TrailBitMapEntry {
	public static final String UNKNOWN_FEATURE_NAME = "UNKNOWN";

	public static final int UNKNOWN_FEATURE_ID = -2;

	public int id;

	private int _maxSegments;

	byte _bits[]; // Bit flags indicating segments seen/unseen in this trail
	private short _currbit;
	short _numonebits;
	TrailAnalysisEntry _trailinfo;

	GpsPosition _lastPos;

	void resetTrailEntry() {
		int count = _bits.length;

		for (int i = 0; i < count; i++)
			_bits[i] = 0;
		_currbit = -1;
		_numonebits = 0;

		_trailinfo.reinit();
		_lastPos = null;
	}

	/**
	 * Field order must match unserialize exactly. A boolean flag comes before the optional last
	 * position.
	 */
	public void serialize(DataOutputStream outputStream) throws IOException {
		outputStream.writeInt(_maxSegments);
		outputStream.writeInt(_bits.length);

		for (int i = 0; i < _bits.length; i++) {
			outputStream.writeByte(_bits[i]);
		}
		outputStream.writeShort(_currbit);
		outputStream.writeInt(id);
		outputStream.writeShort(_numonebits);
		_trailinfo.serialize(outputStream);

		boolean bNull = (_lastPos == null);
		outputStream.writeBoolean(bNull);
		if (!bNull)
			_lastPos.serialize(outputStream);
	}

	public void unserialize(DataInputStream inputStream) throws IOException {
		_maxSegments = inputStream.readInt();
		int sz = inputStream.readInt();
		_bits = new byte[sz];

		for (int i = 0; i < sz; i++) {
			_bits[i] = inputStream.readByte();
		}
		_currbit = inputStream.readShort();
		id = inputStream.readInt();
		_numonebits = inputStream.readShort();
		_trailinfo = new TrailAnalysisEntry();
		_trailinfo.unserialize(inputStream);
		boolean bNull = inputStream.readBoolean();
		if (bNull)
			_lastPos = null;
		else {
			_lastPos = new GpsPosition();
			_lastPos.unserialize(inputStream);
		}
	}

	/**
	 * Leaves _bits and _trailinfo null. unserialize fills them in.
	 */
	public TrailBitMapEntry() {
		id = -1;
		_maxSegments = -1;
		_bits = null;
		_trailinfo = null;
		_lastPos = null;
	}

	TrailBitMapEntry(int id, int maxSegments) {
		this.id = id;
		this._maxSegments = maxSegments;

		// Rounds up with at least one spare byte: 10 segments gives 18/8 = 2 bytes, 8 segments
		// gives 2, 0 segments gives 1.
		int numbits = maxSegments + 8;
		_bits = new byte[(numbits / 8)];

		_trailinfo = new TrailAnalysisEntry();
		// resetTrailEntry calls reinit on _trailinfo, so _trailinfo must exist first.
		resetTrailEntry();
	}

	/**
	 * Bit 0 is the high bit of byte 0. Shifting left by bitIndex moves the wanted bit to 0x80. For
	 * example, bit 10 is byte 1, mask 0x20.
	 */
	boolean getBit(int forBit) {
		int byteIndex, bitIndex;
		byteIndex = forBit / 8;
		bitIndex = forBit % 8;

		int temp = _bits[byteIndex] << bitIndex;
		temp = temp & 0x80;
		if (temp == 0x80) {
			return true;
		}

		return false;
	}

	void setBit(int forBit) {
		// Only newly set bits are counted, so _numonebits is the number of distinct segments seen.
		if (getBit(forBit) == false) {
			int byteIndex, bitIndex;
			byteIndex = forBit / 8;
			bitIndex = forBit % 8;

			_bits[byteIndex] = (byte) (_bits[byteIndex] | ((byte) (1 << ((byte) (7 - bitIndex)))));

			_numonebits++;
		}
	}

	void addInfoForCurrentLabel(short currentSegment, FidLabel lbl,
			double currentDistance, long t, float a) {

		setBit(currentSegment);
		_currbit = currentSegment;

		_trailinfo.distance += currentDistance;
		_trailinfo.altitude += a;
		// Running mean: average 10 over 2 samples plus a new speed of 16 gives (20 + 16) / 3 = 12.
		_trailinfo.avg_speed = ((_trailinfo.avg_speed * _trailinfo.num) + lbl._pos._speed)
				/ (_trailinfo.num + 1);
		_trailinfo.num++;

		if (_trailinfo.max_speed < lbl._pos._speed) {
			_trailinfo.max_speed = lbl._pos._speed;
		}
		_trailinfo.totaltime += t;

	}

	// To keep track of the matching trails when the label under
	// consideration is not in sequence (for example the skiier went into
	// one trail at the bottom and exited into a totally different trail
	// at the top). We need to split the resulting path into two
	// entries.
	//
	// So, handling this is simple. When the current label is known to
	// move from a 'end' decreasing area to a 'starting' increasing area,
	// we purge out the current entry (by analyzing it) and then reset the
	// object to track again.

	void addFidLabel(FidLabel lbl, SegmentAnalyzer analyzer,
			double currentDistance, long t, boolean canPurge, float a) {

		short currentSegment = (short) lbl._fid.getSegmentNumber();

		// Out-of-range segments add no data, but _lastPos is still updated below.
		if (currentSegment < _maxSegments) { // sanity check
			// Purges on a step back of two or more: with _currbit 5, segment 3 purges but 4 does
			// not. _currbit starts at -1, so a fresh entry never purges here.
			if (currentSegment <= (_currbit - 2)) {
				// very strange happening. Basically what is meant is,
				// we are going to see a segment that we have already
				// tracked and is backwards.
				//
				// Store the current results before we are ready
				// to reuse this.

				purge(analyzer);
			} else {
				if (canPurge == true) {
					// Check the last segment we saw and see if the next
					// segment is so far away from that last segment,
					// something is wrong (like we might have to hump
					// up since there is a lift in the way, though
					// the lift might also have trails, we dont support
					// that yet).
					//
					// Assuming 25 meters as a metric
					float startLat = lbl._fid.getStartLat();
					float startLon = lbl._fid.getStartLon();
					double lastDist;
					if (_lastPos != null) {
						lastDist = _lastPos.getDistanceFromPosition(startLat,
								startLon);
					} else {
						// With no previous position, the distance test below always passes.
						lastDist = Double.MAX_VALUE;
					}
					double currDist = lbl._pos.getDistanceFromPosition(
							startLat, startLon);

					// Purges when this label is at least 25 closer to the segment start than the
					// last one was. For example, last 100 and current 70 gives 95 <= 100.
					if ((currDist + 25) <= lastDist) {
						purge(analyzer);
					}
				}
			}
			// Added after any purge, so this label starts the fresh entry.
			addInfoForCurrentLabel(currentSegment, lbl, currentDistance, t, a);
		}
		_lastPos = lbl._pos;
	}

	/**
	 * False for unknown features, excluded lifts or no segments seen. With 4 or more segments, 60%
	 * seen (truncated: 7 needs 4) is enough. A 1-segment trail needs 80% of its length. Otherwise
	 * more than half the segments and half the length are both required.
	 */
	boolean isComplete(FeatureAttributesTable trailTable, boolean exclude_lift) {
		boolean bComplete = false;
		FeatureAttributes f = trailTable.getFeatureAttributes(id);
		if (f == null) { // sanity check
			return bComplete;
		}

		if (exclude_lift && (f.isLift())) {
			return bComplete;
		}

		if (_numonebits == 0) {
			return false;
		}

		if (_maxSegments >= 4) {
			if (_numonebits >= (int) (_maxSegments * 0.6f)) {
				bComplete = true;
			}
		} else if (_maxSegments == 1) { 
			/*
			 * To avoid a 1 length trail being matched when it
			 * isnt a complete run. Basically require the distance matched to be
			 * a vast portion of the actual trail. This might cause the trail to
			 * not match if the fid doesnt include the proper location start and
			 * end locations.
			 */

			return _trailinfo.distance >= (0.8 * f.getLength());
		}

		if (bComplete == false) {
			if (_numonebits > (_maxSegments * 0.5f)) {
				if (_trailinfo.distance >= ((0.5) * f.getLength())) {
					bComplete = true;
				}
			}
		}

		return bComplete;
	}

	/**
	 * Complete passes are recorded as full entries. Partial passes of 50 or more go under this id.
	 * Shorter trail passes go under UNKNOWN_FEATURE_ID, and shorter lift passes are dropped.
	 */
	void addToTrailAnalysis(SegmentAnalyzer analyzer) {
		if (isComplete(analyzer.featureTable, false)) {
			analyzer.addFullFeatureEntry(id, _trailinfo);
		} else {
			FeatureAttributes f = analyzer.featureTable
					.getFeatureAttributes(id);
			if (f == null) { // sanity check
				return;
			}

			/*
			 * Ignore entries with distance less than 50 meters,
			 * since small insignificant runs can mess with the run data
			 */
			if (_trailinfo.distance < 50) { // Mark it as a unknown trail
				if (f.isTrail()) {
					// Small distance and lift isnt useful so far since
					// it is hiking the lift, and not being on it. So
					// ignore lift.
					analyzer.addPartialFeatureEntry(
							TrailBitMapEntry.UNKNOWN_FEATURE_ID, _trailinfo);
				} else {
					// This is a lift, nothing to do since it didnt travel
					// far enough to create a detectable path.
				}

			} else {
				/*
				 * The trail was travelled far enough to be a reasonable
				 * partial entry, so record it under this trail id.
				 */
				analyzer.addPartialFeatureEntry(id, _trailinfo);
			}
		}
	}

	void purge(SegmentAnalyzer s) {
		// Must run before the reset, which clears the bits and totals that isComplete reads.
		addToTrailAnalysis(s);
		resetTrailEntry();
	}

}
