package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import java.util.Vector;

import milator.tracker.GpsPosition;

/**
 * Implements the algorithm for point analysis.
 * 
 * For each point, we keep track of some of the k-nearest features to the point,
   each with a confidence value. Points are kept in a sliding window, and each new
   point is compared with earlier points in the window. Candidates on the same
   feature that progress to a later segment gain confidence, those that go back to
   an earlier segment lose it. For a lift on the same segment, the distance to the
   start of the segment decides.
   
   When a point leaves the sliding window, it is labelled with the feature picked
   from its confidence values.
 *
 */

public class PointAnalyzer {
    //Results of determineIfOnLift
    private static int DEFINITELY_LIFT = 1;
    
    private static int DEFINITELY_NOT_LIFT = 2;
    
    private static int MAYBE_LIFT = 3;
    
  /**
   * Circular buffer of at most 30 points. current_index is the next slot to write, and num_entries
   * never exceeds 30, so the oldest entry sits at (current_index + 30 - num_entries) % 30.
   */
  private AnalyzeRec[] SLIDINGWINDOW = new AnalyzeRec[30];
  
  //Mantains the total number of entries in the sliding window
  short num_entries = 0;
  
  //Index in the sliding window where the next entry is inserted
  short current_index = 0;

  /**
   * One label per purged point, appended in the order points leave the window.
   */
  Vector _labels = new Vector();
  
  public PointAnalyzer() {
  }
  
  public void flush() {
	  // Labels every remaining point, oldest first, and leaves the window empty.
	  for(;num_entries > 0;) {
		  purgeOldestEntryIfReq(true);
	  }
  }

  
  void addNewRtreeLookup(AnalyzeRec r) {
    int pos_lookback = 7;
    
    // Compares the new point with the points 7, 14, 21 and 28 positions back, where present. For
    // example, current_index 3 and lookback 7 gives slot 26.
    while(pos_lookback <= num_entries && pos_lookback <= 30) {
      interact_for_consistency(SLIDINGWINDOW[(current_index + 30 - 
          pos_lookback)%30], r);
     
      pos_lookback += 7;
    }
    
    // Comparison happens before insertion, so the oldest entry still takes part even when the
    // window is full.
    addRtreeOutput(r);
    
  }

  void addRtreeOutput(AnalyzeRec r) {
    
    // With a full window the oldest slot equals current_index, so it must be labelled before it is
    // overwritten.
    purgeOldestEntryIfReq(false);
    
    insertCurrentEntry(r);
    
  }

  void purgeOldestEntryIfReq(boolean force) {
	  if(num_entries == 30 || (force && num_entries > 0)) {
		  //Purge oldest entry: label it, and then get rid of the entry
		  int start_pos =  (current_index + 30 -
		          num_entries)%30;

		  //pick out the entry with highest confidence, if it is a lift
		  int maxconfidence_index  = -1;
		  int maxconfidence = Integer.MIN_VALUE;
		  for(int i = 0; i < SLIDINGWINDOW[start_pos].totalFound; i++) {
		      int this_confidence = SLIDINGWINDOW[start_pos].confidence_arr[i];
		    
		      // A lift is chosen only if its non-negative confidence is strictly higher than every
		      // earlier candidate's. Ties keep the earlier candidate.
		      if(this_confidence > maxconfidence && this_confidence >= 0) {
		          maxconfidence = this_confidence;
		          if(SLIDINGWINDOW[start_pos].output_nearest[i].isLift()) {
		    	      maxconfidence_index=i;
		          }
		      }
		  }
		  
		  if(maxconfidence_index >= 0) {
			  FidLabel l = new FidLabel(SLIDINGWINDOW[start_pos].output_nearest[maxconfidence_index],
				SLIDINGWINDOW[start_pos].pos);
			  _labels.addElement(l);
		  } else {
			  if(SLIDINGWINDOW[start_pos].totalFound > 0) {
				  // Without a lift, the first candidate is used only if its confidence is
				  // positive. Otherwise the first non-negative one from index 1 on is used, or a
				  // null feature if there is none.
				  if(SLIDINGWINDOW[start_pos].confidence_arr[0] <= 0) {
					  //what is the first non-negative value?
					  int j;
					  for(j = 1; j < SLIDINGWINDOW[start_pos].totalFound; j++) {
						  if(SLIDINGWINDOW[start_pos].confidence_arr[j] >= 0) {
							  break;
						  }
					  }
					  IndexEntry e = null;
					  if(j < SLIDINGWINDOW[start_pos].totalFound) {
						  e = SLIDINGWINDOW[start_pos].output_nearest[j];
					  }
					  FidLabel l = new FidLabel(e, SLIDINGWINDOW[start_pos].pos);
					  _labels.addElement(l);
				  } else {
					  FidLabel l = new FidLabel(SLIDINGWINDOW[start_pos].output_nearest[0],
						SLIDINGWINDOW[start_pos].pos);
					  _labels.addElement(l);
				  }
			  } else {
				  FidLabel l = new FidLabel(null, SLIDINGWINDOW[start_pos].pos);
				  _labels.addElement(l);
			  }
		  }
		  
		  // Frees the slot so the window holds no reference to a labelled point.
		  SLIDINGWINDOW[start_pos] = null;
		  
		  num_entries--;
	  }
  }
  
  void printWhatPicked(AnalyzeRec a, IndexEntry maxfeat) {
  }
  
  /**
   * Drops the newest point without labelling it, stepping current_index back with wrap from 0 to
   * 29.
   */
  void deleteLastEntry() {
	  if(num_entries > 0) {
		  current_index--;
		  if(current_index < 0) {
			  current_index = 29;
		  }
		  num_entries--;
	  }
  }
  
  void insertCurrentEntry(AnalyzeRec r) {
      SLIDINGWINDOW[current_index] = r;
      current_index = (short) ((current_index + 1) % 30);
      
      if(++num_entries > 30)
          num_entries = 30;
  }
  
  

  /* Change confidence values on the previous and the current point
     by comparing every pair of their candidates
  */
  
  void interact_for_consistency(AnalyzeRec prevs, AnalyzeRec curr) {
    
    /* Both points already have a single confident candidate */
    
    if(curr.totalFound == 1 && prevs.totalFound == 1 && 
     curr.confidence_arr[0] >= 2 && prevs.confidence_arr[0] >= 2) {
      // Both points already agree on one confident candidate, so they are left unchanged.
      return;
    }
    
    for(int i = 0; i < prevs.totalFound; i++) {
        // Candidates at -3 or below no longer take part in comparisons.
        if(prevs.confidence_arr[i] > -3) {
            for(int j = 0; j < curr.totalFound; j++) {
                if(curr.confidence_arr[j] > -3) {
                    influence(prevs, i, curr, j);
                }
            }
        }
    }
  }
  
  /**
   * a is the earlier point. Only candidates with the same feature id interact, and both
   * confidences always change together.
   */
  void influence(AnalyzeRec a, int x, AnalyzeRec b, int y) {
	IndexEntry af = a.output_nearest[x];
	IndexEntry bf = b.output_nearest[y];
	
	if(af.id != bf.id) {
		return;
	} else {
		if(af.getSegmentNumber() < bf.getSegmentNumber()) {
			a.confidence_arr[x]++;
		    b.confidence_arr[y]++;
		} else if(af.getSegmentNumber() > bf.getSegmentNumber()) {
			a.confidence_arr[x]--;
		    b.confidence_arr[y]--;
		} else if(af.getSegmentNumber() == bf.getSegmentNumber()) {
			// A same-segment match counts only for lifts. MAYBE_LIFT leaves both confidences
			// unchanged.
			if(af.isLift()) {
			    //same lift segment: decide by the distance to the segment start
				int whatislift = determineIfOnLift(af,bf,a.pos,b.pos);
				if(whatislift == DEFINITELY_NOT_LIFT) {
					a.confidence_arr[x]--;
		            b.confidence_arr[y]--;
				} else if(whatislift == DEFINITELY_LIFT) {
	                a.confidence_arr[x]++;
		            b.confidence_arr[y]++;
				}
			} 
		}
	}
  }

  int determineIfOnLift(IndexEntry af, IndexEntry bf, GpsPosition a, GpsPosition b) {
	  if(af == null || bf == null) {
		  return MAYBE_LIFT;
	  }
	  
	 if(af.id != bf.id) {
	     return MAYBE_LIFT;
	 }
	  
	 if(!af.isLift())
		 return MAYBE_LIFT;
	  
	 // Equal distances count as not on the lift.
	 if(af.getSegmentNumber() < bf.getSegmentNumber()) 
		 return DEFINITELY_LIFT;
	 
	 //the earlier position should be closer to the start of the segment
	 double startLat = bf.getStartLat();
	 double startLon = bf.getStartLon();
	
	 double da = a.getDistanceFromPosition(startLat, startLon);
	 double db = b.getDistanceFromPosition(startLat, startLon);
	 
	 if(da < db) {
		 return DEFINITELY_LIFT;
	 } else {
		 return DEFINITELY_NOT_LIFT;
	 }
  }
  
  public Vector getLabels() {
	  return _labels;
  }

  void eliminateUsingAccuracy(AnalyzeRec a)
  {
	  // NaN or negative accuracy leaves the candidates untouched.
	  float a1 = a.pos._horizontalAccuracy;
	  
	  if(Float.isNaN(a1) || a1 < 0)
		  return;
	  
	  //drop the candidates after the first large jump in distance
	  for(int i = 1; i < a.totalFound; i++) {
		  double dist = a.distances[i] - a.distances[i-1];
		  
		  // Example: accuracy 5 gives a threshold of 12. Distances 3, 8, 25 have a gap of 17, so
		  // totalFound becomes 2.
		  if(dist >= a1 + a1+2.0) {
			  a.totalFound = i;
			  break;
		  }
	  }
  }
}
