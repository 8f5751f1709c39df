/*
 * Labels a GPS track with nearby map features and feeds the labels to a SegmentAnalyzer. Each
 * point is filtered against the last accepted point, looked up in an R-tree, and handed to a
 * PointAnalyzer; after flush, its labels pass in order to addNewLabel together with their
 * predecessors. Lookup records come from a static ring shared by every instance.
 */
package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.FeatureAttributes;
import milator.storage.FeatureAttributesTable;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.MathUtil;

public class TrackAnalyzerWithReinforcement {

	static private TrackAnalyzerWithReinforcement _singleton;

	private String _regionName;

	private static int NUM_ANALYZED_RECS = 35;

	/**
	 * Ring of reusable lookup records; a record handed out is reused and reset 35 calls later.
	 */
	private static AnalyzeRec analyzedRecs[] = new AnalyzeRec[NUM_ANALYZED_RECS];

	private static int currAnalyzedIndex = 0;

	public void setRegionName(String regionName) {
		this._regionName = regionName;
	}

	public static TrackAnalyzerWithReinforcement getInstance() {
		if (_singleton == null) {
			_singleton = new TrackAnalyzerWithReinforcement();
		}
		return _singleton;
	}

	public TrackAnalyzerWithReinforcement() {
		this._regionName = null;
	}

	/**
	 * Compares raw latitude and longitude differences: a change of 10 or more in either counts as
	 * a jump to skip.
	 */
	private boolean getTooFarFromLastPoint(GpsPosition prevpos,
			GpsPosition currPos) {
		if (prevpos != null) {
			double ratiox = MathUtil.abs(prevpos.latitude - currPos.latitude);
			double ratioy = MathUtil.abs(prevpos.longitude - currPos.longitude);
			if (ratiox >= 10.00000 || ratioy >= 10.00000) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both differences must be at most 0.00001; a point 0.000005 off in each is skipped as a
	 * repeat.
	 */
	private boolean getTooCloseToLastPoint(GpsPosition prevpos,
			GpsPosition currPos) {
		if (prevpos != null) {
			double ratiox = MathUtil.abs(prevpos.latitude - currPos.latitude);
			double ratioy = MathUtil.abs(prevpos.longitude - currPos.longitude);
			if (ratiox <= 0.00001 && ratioy <= 0.00001) {
				return true;
			}
		}
		return false;
	}

	private static AnalyzeRec getAnalyzeRec() {
		AnalyzeRec arec = analyzedRecs[currAnalyzedIndex];
		if (arec == null) {
			arec = new AnalyzeRec();
			analyzedRecs[currAnalyzedIndex] = arec;
		}
		// Index wraps from 34 back to 0, so slots are reused in turn.
		currAnalyzedIndex = (currAnalyzedIndex + 1) % NUM_ANALYZED_RECS;
		arec.reinit();
		return arec;
	}

	public void analyzeTrack(Track t, RTreeSpatialIndex rtree, SegmentAnalyzer segment_analyzer) throws IOException {
		int error = 0;
		GpsPosition prevpos = null;
		PointAnalyzer pa = new PointAnalyzer();

		Enumeration enuf = t.getTrackPointsEnumeration();
		while (enuf.hasMoreElements()) {
			GpsPosition currPos = (GpsPosition) enuf.nextElement();

			double lon = currPos.longitude;
			double lat = currPos.latitude;

			boolean skipEntry = false;
			
			// prevpos moves only for points that pass both checks, so each point is compared with
			// the last accepted one.
			if (prevpos != null) {
				skipEntry = getTooFarFromLastPoint(prevpos, currPos);
			}

			// check if current point is too close to last point.
			if (prevpos != null) {
				skipEntry = skipEntry || getTooCloseToLastPoint(prevpos, currPos);
			}

			
			// go on to next Track point..
			if (skipEntry) {
				continue;
			}

			AnalyzeRec arec = getAnalyzeRec();

			boolean error_rec = false;
			try {
				arec.totalFound = rtree.searchNearby(new Point(lon, lat),
						arec.output_nearest, arec.distances);
			} catch (Exception e) {
				error_rec = true;
				error = 1;
			}

			if (!error_rec) {
				arec.pos = currPos;
				pa.addNewRtreeLookup(arec);
			}
			prevpos = currPos;
		}
		// flush must run before getLabels so any buffered points become labels.
		pa.flush();
		
		Vector labels = pa.getLabels(); 
		segment_analyzer.getFeatureAttributesTable(); 
		// Now add each point to a segment entry..
		mergeIntoSegments(labels, segment_analyzer); 
		labels.removeAllElements(); 

		if (error == 1) {
			DbgPrint.println("Error ocurred during rtree lookup.");
		}
	}

	void printLabels(Vector v, FeatureAttributesTable table) { 
		System.out.println("LABELSTART");
		Enumeration enuf = v.elements();
		while (enuf.hasMoreElements()) {
			FidLabel nextlabel = (FidLabel) enuf.nextElement();
			IndexEntry fid = nextlabel._fid; 
			FeatureAttributes f = table.getFeatureAttributes((fid == null)?-2:fid.id);
			System.out.println(f.getName()+"seg: " + ((fid == null)?-2:fid.getSegmentNumber()));
		}
		System.out.println("LABELEND");
	}

	void mergeIntoSegments(Vector v, SegmentAnalyzer segment_analyzer) throws IOException{ 
		FidLabel prevFidLabel = null;
		Enumeration enuf = v.elements(); 
		while (enuf.hasMoreElements()) {
			FidLabel nextlabel = (FidLabel) enuf.nextElement(); 
			// The first label gets a null predecessor, so it carries no distance, time or altitude
			// delta.
			segment_analyzer.addNewLabel(nextlabel, prevFidLabel);
			prevFidLabel = nextlabel; 
		} 
	}


	void printRtreeOutput(AnalyzeRec arec) { 
	}

}
