/*
 * Pairs an index entry with a position, zeroing that shared position's speed when it is NaN or
 * above 44.7, the limit its comment gives as 160 kph.
 */
package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import milator.tracker.GpsPosition;

public class FidLabel {
    IndexEntry _fid;
    GpsPosition _pos;

    public FidLabel(IndexEntry fid, GpsPosition pos) {
	_fid = fid;
	_pos = pos;
	if (Float.isNaN(_pos._speed)) {
	    _pos._speed = 0.0f;
	}
	// Reject all speeds above 160 kph
	if (_pos._speed > 44.7f) {
	    _pos._speed = 0.0f;
	}
    }
}
