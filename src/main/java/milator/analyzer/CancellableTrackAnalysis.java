/*
 * Analyzes queued track entries into UserRunSegments, either synchronously through execute or on a
 * thread through run, which then reports to the listener. Each entry gets its run records from one
 * of three sources: a fresh analysis of the in-progress segment written to a temporary run file, a
 * segment-by-segment re-save when run analysis is incomplete, or the stored run file, which is
 * re-analyzed when a version change is detected. UserAnalysisView turns the records into segments,
 * which are stored as a Pair with the entry in the output vector. cancel sets a flag that is
 * checked between steps, and a cancelled pass ends with an empty output. A failure in one track is
 * added to the error string and does not stop the remaining tracks.
 */
package milator.analyzer;

import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.FeatureAttributesTable;
import milator.storage.FidToName;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.VersionChangeException;

/**
 * The CancellableTrackAnalysis class is used to analyze a set of tracks.
 */
public class CancellableTrackAnalysis implements Runnable, Cancellable {

    /**
     * Polled between steps. Once set, the work stops at the next check and whatever has been
     * produced so far is discarded.
     */
    private boolean _cancelled;
    private TrackAnalysisListener _listener;

    private String _regionName;
    private Vector _inputTrackV;

    // Output: Pair(TrackEntry, <UserRunSegment>);
    private Vector _outputV;

    /**
     * Set when any track fails. The per-track messages are appended to _errStr, but an exception
     * reaching execute replaces the whole string with one message.
     */
    boolean _errFlag;
    String _errStr;

    private boolean _forceAnalysisFromScratch;
    /**
     * Set true in the constructor and never changed in this class. If it were false, incomplete
     * stored tracks would skip re-analysis and be read with loadRunFile.
     */
    private boolean _canAnalyzeFromScratch;

    /**
     * A fixed name, so each in-progress analysis overwrites the same temporary file.
     */
    private static String CURR_TRACK_RUN_FILE = "currtrack.run";

    /**
     * Create a new CancellableTrackAnalysis object that will analyze the added tracks
     * and collect the resulting UserRunSegments. It will call the listener when the
     * analysis is complete. The region is required to lookup the feature attributes
     * table and the gis index.
     *
     * @param listener   the TrackAnalysisListener that will be called when the analysis is complete
     * @param regionName the string name of the region being analyzed
     */
    public CancellableTrackAnalysis(TrackAnalysisListener listener, String regionName) {
        _listener = listener;
        _regionName = regionName;
        _cancelled = false;
        _errFlag = false;
        _errStr = "";
        _canAnalyzeFromScratch = true;
        _forceAnalysisFromScratch = false;
        _inputTrackV = new Vector();
        _outputV = new Vector();
    }

    /**
     * Tracks are analyzed in the order they are added, and all of them must be queued before run
     * or execute starts.
     */
    public void addTrackEntry(TrackStore.TrackEntry trackEntry) {
        _inputTrackV.addElement(trackEntry);
    }

    /**
     * When set, initForReAnalysis is called on every entry before its run data is chosen.
     */
    public void setForceAnalysisFromScratch(boolean flag) {
        _forceAnalysisFromScratch = flag;
    }

    // Return the file spec to the run file generated
    private String analyzeInProgressTrack(TrackStore.TrackEntry trackEntry) throws IOException {
        // Copies any stored run file into the temporary directory and then runs the reinforcement
        // analyzer over the segment currently being recorded. The segment analyzer appends the new
        // runs to that copy, and the method returns the copy's path.
        OutputStream rfilestream = null;
        DataOutputStream rfile = null;

        try {
            TrackStore.getInstance();
            MapDb mapDb = MapDb.getInstance();
            String tmpDirUrl = mapDb.getTmpDirUrlForAnalysis(true);
            // Adds a single separator before the file name; for example, "/tmp/a" becomes
            // "/tmp/a/currtrack.run".
            if (!tmpDirUrl.endsWith("/")) {
                tmpDirUrl = tmpDirUrl + "/";
            }

            String finalUrl = tmpDirUrl + CURR_TRACK_RUN_FILE;
            String runUrl = trackEntry.getRunFileUrl();

            // TODO: Does this get cleaned out?
            if (FileUtil.exists(runUrl)) {
                FileUtil.CopyFile(runUrl, finalUrl);
            }

            File f = new File(finalUrl);

            // The file is opened in append mode only when runs were copied from the stored run file,
            // so they stay ahead of the new ones.
            if (!FileUtil.exists(runUrl)) {
                rfilestream = new FileOutputStream(f);
            } else {
                rfilestream = new FileOutputStream(f, true);
            }

            rfile = new DataOutputStream(rfilestream);

            SegmentAnalyzer segAnalyzer;
            segAnalyzer = trackEntry.loadSegmentAnalyzer(_regionName);
            if (segAnalyzer == null) {
                throw new IOException("Error creating SegmentAnalyzer");
            }
            // Runs produced by the analyzer are written through this stream into the temporary
            // file.
            segAnalyzer.setRunFile(rfile);

            String gisDirUrl = mapDb.getGisDirUrl(_regionName);

            // Analyze it!
            RTreeSpatialIndex gisIndex;
            TrackAnalyzerWithReinforcement newAnalyzer = TrackAnalyzerWithReinforcement.getInstance();

            String lQixFileUrl = "l.qix";
            // The lift/path index is loaded from "l.qix" in the region's GIS directory.
            gisIndex = RTreeSpatialIndex.getRtreeforResortPath(gisDirUrl, lQixFileUrl);

            newAnalyzer.analyzeTrack(TrackManager.getTrackSegmentInProgress(), gisIndex, segAnalyzer);

            segAnalyzer.flushCurrentRun();

            return finalUrl;
        } catch (Exception ex) {
            // Every failure, including runtime exceptions, leaves as an IOException that carries
            // only ex.toString().
            throw new IOException(ex.toString());
        } finally {
            // Flush and close errors are ignored so that the return value or the wrapped exception
            // is what the caller sees.
            if (rfile != null) {
                try {
                    rfile.flush();
                    rfile.close();
                } catch (Exception ex) {
                }
            }
            if (rfilestream != null) {
                try {
                    rfilestream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Resets the entry, then loads each stored segment in turn and passes it to saveSegmentedTrack
     * with the region. Only the final segment is marked as last: with three segments, lastTrack is
     * false, false, true. Returns true after at least one segment or on cancel, and false when the
     * entry has no segments.
     */
    private boolean analyzeFromScratch(TrackStore.TrackEntry trackEntry) throws IOException {
        try {
            TrackStore trackStore = TrackStore.getInstance();
            trackEntry.initForReAnalysis();

            Enumeration segEnum = trackEntry.getTrackSegmentEntries().elements();
            String trackURLBase = trackEntry.getURL();
            boolean status = false;

            while (segEnum.hasMoreElements()) {
                TrackStore.TrackStoreEntry trackSegEntry = (TrackStore.TrackStoreEntry) segEnum.nextElement();
                if (_cancelled) {
                    return true;
                }
                Track track = trackSegEntry.loadTrack();

                boolean lastTrack = !(segEnum.hasMoreElements());

                if (_cancelled) {
                    return true;
                }

                trackStore.saveSegmentedTrack(trackEntry, track,
                        trackURLBase, _regionName, lastTrack);
                // Each track is cleared after saving, so only one segment's points are held at a
                // time.
                track.clear();
                status = true;
            }

            return status;
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Chooses where this entry's run records come from, converts them into UserRunSegments and
     * appends a Pair(entry, segments) to the output. Any exception marks the error flag and adds a
     * message, and the caller continues with the next entry.
     */
    private void analyseSingleTrackEntry(TrackStore.TrackEntry trackEntry) {
        // Check if we are already analyzed
        // trackIn :: contents of the RunFile for the track
        Vector userSeg;
        Vector trackIn = null;

        if (trackEntry != null) {
            try {
                if (_forceAnalysisFromScratch) {
                    trackEntry.initForReAnalysis();
                }

                boolean inProgress = trackEntry.isTrackEntryInProgress();
                String rfname = "";
                // An in-progress track is analyzed up to now. Otherwise an incomplete track is
                // re-analyzed from scratch, and if it has no segments the track is skipped without
                // any output.
                if (inProgress) {
                    // Analyze up until now
                    rfname = analyzeInProgressTrack(trackEntry);
                } else if (_canAnalyzeFromScratch && trackEntry.isRunAnalysisComplete() == false && analyzeFromScratch(trackEntry) == false) {
                    return;
                }

                if (_cancelled) {
                    return;
                }

                // Records are read from the temporary file for an in-progress track, from the
                // complete run file when analysis is complete, and otherwise from the plain run
                // file.
                if (inProgress) {
                    trackIn = trackEntry.loadRfile(rfname);
                } else if (trackEntry.isRunAnalysisComplete()) {
                    boolean version_change = false;
                    // Read the file; if version changes then
                    // re-analyze.
                    try {
                        trackIn = trackEntry.loadCompleteRunFile();
                    } catch (VersionChangeException ex) {
                        version_change = true;
                        // Then read it back in.
                        System.out.println("Re-analyzing becaue of version exception.");
                    }

                    // After a version change the track is rebuilt from its segments and the
                    // complete run file is read a second time. An entry with no segments gives no
                    // output.
                    if (version_change) {
                        if (analyzeFromScratch(trackEntry) == false) {
                            return;
                        }
                        // Now read it back.
                        trackIn = trackEntry.loadCompleteRunFile();
                    }
                } else {
                    // Reached when the entry is still not marked complete after the steps above.
                    trackIn = trackEntry.loadRunFile();
                }

                if (_cancelled) {
                    return;
                }

                FidToName fidToName = FidToName.getInstance();
                FeatureAttributesTable feTable = fidToName.getFeatureAttributesTable(_regionName);
                if (feTable == null) {
                    throw new IOException("Error loading feature table.");
                }

                UserAnalysisView uav = new UserAnalysisView();
                if (_cancelled) {
                    return;
                }

                userSeg = uav.analyzeRunStream(trackIn, feTable);
                // The raw records are dropped once they have been converted, so only the segments
                // are kept.
                trackIn.removeAllElements();
                _outputV.addElement(new Pair(trackEntry, userSeg));
            } catch (Exception ex) {
                // Messages are joined without a separator, so two failures appear as one
                // continuous string.
                _errFlag = true;
                _errStr += "Error analyzing track " + trackEntry.getName() + " " +
                        ex.toString();
            }
        }
    }

    /**
     * Checks for cancellation before each track. A track already being processed stops only at its
     * own internal checks.
     */
    private void runBody() {
        Enumeration trackEnum = _inputTrackV.elements();
        while (trackEnum.hasMoreElements()) {
            TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry) trackEnum.nextElement();
            if (_cancelled) {
                return;
            }

            analyseSingleTrackEntry(trackEntry);

        } // while enum for entries

    }

    /**
     * Runs on the caller's thread and never calls the listener. Results are read afterwards
     * through getUserSegV and the error getters.
     */
    public void execute() {
        try {
            runBody();

            if (_cancelled) {
                // Return an empty vector since this is cancelled
                if (_outputV != null) {
                    _outputV.removeAllElements();
                }
                return;
            }
        } catch (Exception ex) {
            // An exception raised after cancellation is not recorded as an error.
            if (_cancelled == false) {
                _errFlag = true;
                _errStr = ex.toString();
            }
        }
    }

    public Vector getUserSegV() {
        return _outputV;
    }

    public boolean getErrorFlag() {
        return _errFlag;
    }

    public String getErrorString() {
        return _errStr;
    }

    /**
     * The listener receives the output only when the pass was not cancelled. After a cancel it is
     * not called at all.
     */
    public void run() {
        try {
            runBody();

            if (_cancelled) {
                // Return an empty vector since this is cancelled
                if (_outputV != null) {
                    _outputV.removeAllElements();
                }
                return;
            }

            if (_listener != null) {
                _listener.allTracksAnalyzed(_outputV, _errFlag, _errStr);
            }
        } catch (Exception ex) {
            // An uncaught exception is reported with null output and the error flag set, unless
            // the pass was cancelled.
            if (_listener != null) {
                if (_cancelled == false) {
                    _listener.allTracksAnalyzed(null, true, ex.toString());
                }
            }
        }
    }

    /**
     * Only sets the flag; work stops at the next check inside the analysis.
     */
    public void cancel() {
        _cancelled = true;
    }

    /**
     * Writes the segments inside a details element. Each RUN segment's XML is left open so that
     * the trail segments after it nest inside it, and it is closed at the next lift, the next run
     * or the end. For example, RUN, trail, LIFT gives details, run, trail, </run>, lift,
     * </details>.
     */
    public static void printAnalysisDetails(Vector userRunSegs, OutputStream ostream) throws IOException {
        try {
            FileUtil.writeStringToOutputStream("<details>", ostream);
            // This code just prints the details
            boolean runTagPrinted = false;
            Enumeration lenum = userRunSegs.elements();
            UserRunSegment nextSeg = null;
            while (lenum.hasMoreElements()) {
                nextSeg = (UserRunSegment) lenum.nextElement();

                // A lift always ends any open run and is written outside of it.
                if (nextSeg._type == FeatureAttributesTable.LIFT) {
                    if (runTagPrinted) {
                        // Need to close the existing run
                        FileUtil.writeStringToOutputStream("</run>", ostream);
                    }
                    FileUtil.writeStringToOutputStream(nextSeg.getXmlString(), ostream);
                    runTagPrinted = false;
                } else if (nextSeg._type == FeatureAttributesTable.RUN) {
                    if (runTagPrinted) {
                        // Need to close the existing run
                        FileUtil.writeStringToOutputStream("</run>", ostream);
                    }
                    FileUtil.writeStringToOutputStream(nextSeg.getXmlString(), ostream);
                    runTagPrinted = true;
                } else {
                    FileUtil.writeStringToOutputStream(nextSeg.getXmlString(), ostream);
                }
            }

            // Closes a run still open after the last segment.
            if (runTagPrinted) {
                // Need to close the existing run
                FileUtil.writeStringToOutputStream("</run>", ostream);
            }

            FileUtil.writeStringToOutputStream("</details>", ostream);
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }
}
