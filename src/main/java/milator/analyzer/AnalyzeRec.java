/*
 * Holds a GPS position with up to three nearest index entries, their distances and confidences,
 * plus a found count; reinit clears position, count and confidences only.
 */
package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import milator.tracker.GpsPosition;

public class AnalyzeRec {
    GpsPosition pos;
    IndexEntry[] output_nearest = new IndexEntry[3];
    double[] distances = new double[3];
    int[] confidence_arr = new int[3];
    int totalFound;

    public AnalyzeRec() {
        reinit();
    }

    public void reinit() {
        pos = null;
        totalFound = 0;
        pos = null;
        for (int i = 0; i < confidence_arr.length; i++) {
            confidence_arr[i] = 0;
        }
    }
}
