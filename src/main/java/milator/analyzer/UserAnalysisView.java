package milator.analyzer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.storage.FeatureAttributes;
import milator.storage.FeatureAttributesTable;

/**
 * Turns a stream of RunParts into an ordered list of lift and trail segments.
 */
public class UserAnalysisView {

	private static int LIFT_TO_TRAIL = 1;
	private static int TRAIL_TO_LIFT = 2;
	private static int NO_TRANSITION = 3;

	/**
	 * Any result other than NO_TRANSITION starts a new group. A null previous always counts as a
	 * transition, and currAttr must not be null.
	 */
	private int getTransitionKind(FeatureAttributes previousAttr, FeatureAttributes currAttr) {
		if(previousAttr == null) {
			if(currAttr.isLift())
				return TRAIL_TO_LIFT;
			return LIFT_TO_TRAIL;
		}
		
		if((!previousAttr.isLift()) && (currAttr.isLift())) {
			return TRAIL_TO_LIFT;
		}
		if((previousAttr.isLift()) && (!currAttr.isLift())) {
			return LIFT_TO_TRAIL;
		}
		
		return NO_TRANSITION;
	}
	
	/**
	 * Parts are keyed by feature name. Repeats are merged into the first stored part's entry.
	 */
	private void addRunPartToCurrentSegment(RunPart part, FeatureAttributes attr, Hashtable segments) {
		String name = attr.getName();

		if (segments.containsKey(name) == false) {
			segments.put(name, part);
		} else {
			((RunPart) segments.get(name)).getTrailAnalysisEntry().merge(
					part.getTrailAnalysisEntry());
		}
	}

	/*
	 * An entry is added, if it isnt a lift. A lift that continues the same lift
	 * seen before a small unknown entry is merged into that earlier lift.
	 */
	private void addUserSegment(UserRunSegment seg, Vector v) {
		// Pattern: lift X, any, UNKNOWN, then lift X again.
		if (!seg.isLift()) {
			v.addElement(seg);
		} else { // Lifts are messed up. Special case this a bit.
			int count = v.size();
			// Fewer than three earlier entries cannot form the pattern.
			if (count >= 3) {

				UserRunSegment lastS = (UserRunSegment) v.lastElement();
				if (lastS.getName().equals(TrailBitMapEntry.UNKNOWN_FEATURE_NAME)) {
					/*
					 * To be a magic, it has to be from the same lift as the previous entry, and the
					 * previous entries have to match.
					 */
					UserRunSegment prevLiftEntry = (UserRunSegment) v.elementAt(count - 3); 
					if (prevLiftEntry.isLift()) {
						if (prevLiftEntry.getName().equals(seg.getName())) {
							/*
							 * Now we need to validate that this is a legit magic. This occurs when
							 * the same lift being appears before magic. Make sure that the distance
							 * of magic is < .08 the distance of the previous lift entries. Then it
							 * is still a pretty darn good assumption.
							 */
							if (lastS._entry.distance
									/ (seg._entry.distance + prevLiftEntry._entry.distance) <= .08) {
								// Magic found. Merge issues.
								prevLiftEntry._entry.merge(seg._entry);
								
								/*
								 * Now remove the ghost magic entry.
								 */
								v.removeElementAt(count - 1 );
								v.removeElementAt(count - 2);
							} else {
								v.addElement(seg);
							}
						} else {
							v.addElement(seg);
						}
					} else {
						v.addElement(seg);
					}
				} else {
					v.addElement(seg);
				}
			} else {
				v.addElement(seg);
			}
		}
	}

	/**
	 * Hashtable enumeration order is unspecified, so segments within a group come out in no fixed
	 * order.
	 */
	private void flushAccumulatedSegments(Vector newRun, Hashtable segments,
			FeatureAttributesTable t) {
		Enumeration e = segments.keys();
		UserRunSegment currentSegment = null;

		/*
		 * We keep track of how many we add to the stream, so we can actually do an undo, if we
		 * think there was yet another run segment that came before a lift, but was found not decent
		 * or unknown. We remove that real run segment in yet another reversal
		 */
		int added = 0;
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			RunPart part = (RunPart) segments.get(name);
			TrailAnalysisEntry seg = part.getTrailAnalysisEntry();
			short type = t.getFeatureAttributes(part.getId()).getType();

			// A RUN summary is created at the first non-lift. Lifts enumerated before it are not
			// merged into it.
			if ((currentSegment == null) && (type != FeatureAttributesTable.LIFT)) {
				/*
				 * Since the last set is entirely lifts and there is a new trail starting, need to
				 * add a partial RUN entry. At the end, we'll leave this partial stuff if it is of
				 * some decent size, else, we'll remove it
				 */
				TrailAnalysisEntry tmp = new TrailAnalysisEntry();

				currentSegment = new UserRunSegment(FeatureAttributesTable.RUN, "RUN", tmp);
				addUserSegment(currentSegment, newRun);
				added++;
			}

			UserRunSegment seg2 = new UserRunSegment(type, name, seg);
			if (currentSegment != null) {
				currentSegment._entry.merge(seg2._entry); // Keep adding to the
															// run that is
															// currently growing
			}

			addUserSegment(seg2, newRun);
			added++;
		}

		/*
		 * Run and runpart are used interchangebly. Thats implementation specific. In the entire run,
		 * you might consider sunny valley as a run when you are on it.. but it is also the name of
		 * some trail. We might detect another jump in length, but its insignificant to remove that.
		 */
		if ((currentSegment != null) && (currentSegment._entry.distance < 16)) { // The
																					// part
																					// is
																					// small.
																					// Remove
																					// that.
			int n = newRun.size();
			for (int i = 1; i <= added; i++) {
				try {
					newRun.removeElementAt(n - i);
				} catch (Exception exc) {
			
				}
			}
		}

		// Cleared so the next group starts empty.
		segments.clear();
	}

	/**
	 * Every part id must be in the table, or getTransitionKind fails on null.
	 */
	public Vector analyzeRunStream(Vector run, FeatureAttributesTable t) {
		Vector result = new Vector();
		Hashtable currentSegment = new Hashtable();

		FeatureAttributes previousAttr = null;
		Enumeration i = run.elements();
		while (i.hasMoreElements()) {
			RunPart s = (RunPart) i.nextElement();

			FeatureAttributes f = t.getFeatureAttributes(s.getId());
			
			int transitionKind = getTransitionKind( previousAttr, f);
			if (transitionKind == NO_TRANSITION) {
				addRunPartToCurrentSegment(s, f, currentSegment);
			} else {
				flushAccumulatedSegments(result, currentSegment, t);
				addRunPartToCurrentSegment(s, f, currentSegment);
			}

			previousAttr = f;
		}

		// Flushes the group still open at the end of the stream.
		flushAccumulatedSegments(result, currentSegment, t);

		return result;

	}


}
