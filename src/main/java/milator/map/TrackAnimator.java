/*
 * Replays stored GPS tracks one point per timer tick and tells a TrackAnimationRenderer where to
 * draw each point. Callers queue entries with addTrackStoreEntry and call initAnimate before
 * scheduling the task. Each track is loaded on its own thread, and the loader hands the result
 * back through setLoadedTrack. The flag _loadingTrackState is shared between the timer thread and
 * the loader threads: while it is set, ticks do nothing, and a late result is dropped once
 * finishAnimation has cleared it. When the entries run out, the renderer gets animationDone.
 */
package milator.map;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.GpsPosition;
import milator.tracker.Track;

public class TrackAnimator
extends TimerTask {
    /**
     * _startX, _startY, _ctr and _numIters are used only by testRun's diagonal test pattern.
     */
    int _startX = 0;
    int _startY = 0;
    int _ctr = 0;
    int _numIters = 1000;
    
    TrackAnimationRenderer _renderer;
    
    MapProvider _provider;
    
    MapDrawContext _context;
    
    
    /**
     * The track whose points are being replayed. It is cleared and dropped before the next entry
     * loads.
     */
    private Track _currTrack;
    
    /**
     * Iterator over the current track's points. It stays null until the first track has loaded.
     */
    Enumeration _currPointsIter;
    
    Enumeration _currEntriesIter;
    
    private Vector _trackEntries;
    
    /**
     * Set while a loader thread is running. It blocks animateTrack and marks results that
     * setLoadedTrack may still accept.
     */
    private boolean _loadingTrackState;
    
    
    /**
     * When the map is rotated, every point recenters the map, because the axis-aligned screen
     * bounds test does not hold under rotation.
     */
    private boolean _alwaysChangeCenter;
    
    /**
     * Without a draw context there are no screen bounds, so points go to the renderer as longitude
     * and latitude instead.
     */
    private boolean _issueLonLatCb;
    
    
    TrackStorePreferences _prefs;
    
    public TrackAnimator(
            TrackAnimationRenderer renderer,
            MapProvider provider,
            MapDrawContext context) {
        _renderer = renderer;
        _provider = provider;
        _context = context;
        _currTrack = null;
        _currPointsIter = null;
        _currEntriesIter = null;
        _trackEntries = null;
        _loadingTrackState = false;
        _alwaysChangeCenter = false;
        // Both flags are derived only from the constructor's context; initAnimate replaces
        // _context but does not recompute them.
        if (_context != null) {
            if (_context.rotationAngle != 0) {
                _alwaysChangeCenter = true;
            }
        }
        _issueLonLatCb = false;
        if (_context == null) {
            _issueLonLatCb = true;
        }
        _prefs = TrackStorePreferences.getInstance();
    }
    
    
    /**
     * Entries are replayed in the order they are added. The vector is created lazily, so
     * initAnimate returns false until at least one entry exists.
     */
    public void addTrackStoreEntry(TrackStore.TrackStoreEntry tse) {
        if (_trackEntries == null) {
            _trackEntries = new Vector();
        }
        _trackEntries.addElement(tse);
    }
    
    private class SingleTrackStoreEntryLoader
    implements Runnable {
        private TrackAnimator _loader;
        private TrackStore.TrackStoreEntry _entryToLoad;
        
        SingleTrackStoreEntryLoader(
                TrackAnimator loader,
                TrackStore.TrackStoreEntry entryToLoad) {
            _loader = loader;
            _entryToLoad = entryToLoad;
        }
        
        /**
         * Any exception from the load is swallowed and becomes a null track, which setLoadedTrack
         * treats as "skip to the next entry".
         */
        private Track loadTrack() {
            Track track = null;
            try {
                track = _entryToLoad.loadTrack();
            } 
            catch (Exception e) {}
            return track;
        }
        
        /**
         * Runs on its own thread, so setLoadedTrack is called off the timer thread.
         */
        public void run() {
            Track track = loadTrack();
            _loader.setLoadedTrack(track);
        }
        
    }
    
    /**
     * Starts loading the next queued entry, or reports completion when the entry iterator is
     * missing or exhausted.
     */
    private void loadNextEntryToAnimate() {
        if (_currTrack != null) {
            _currTrack.clear();
            _currTrack = null;
        }
        boolean animationDone = false;
        if (_currEntriesIter == null ||
                !_currEntriesIter.hasMoreElements()) {
            animationDone = true;
        }
        else {
            TrackStore.TrackStoreEntry tse = (TrackStore.TrackStoreEntry) _currEntriesIter.nextElement();
            boolean loaderCreated = false;
            try {
                // The flag is set before the thread starts so that a tick arriving mid-load
                // returns early instead of replaying stale points.
                _loadingTrackState = true;
                SingleTrackStoreEntryLoader loader = new SingleTrackStoreEntryLoader(this, tse);
                loaderCreated = true;
                Thread t = new Thread(loader);
                t.start();
            } 
            catch (Exception ex) {
                // Completion is reported only if the loader object could not be built. If the
                // failure came from starting the thread, the flag is cleared, and a later tick
                // sees the old exhausted point iterator and tries the following entry.
                animationDone = !loaderCreated;
                _loadingTrackState = false;
            }
        }
        
        if (animationDone) {
            _renderer.animationDone();
        }
    }
    
    /**
     * Called from the loader thread.
     */
    public void setLoadedTrack(Track track) {
        if (_loadingTrackState == false) {
            //this happens if the loadedTrack gets cancelled
            //and is sent in late
            return;
        }
        _currTrack = track;
        
        if (_currTrack == null) {
            // A failed load moves straight on to the next entry, still on the loader thread, and
            // can recurse through consecutive failures.
            loadNextEntryToAnimate();
        } else {
            // Clearing the flag only after the iterator is in place means the next tick sees the
            // new track's points, never a half-set state.
            _currPointsIter = track.getTrackPointsEnumeration();
            _loadingTrackState = false;
        }
        
    }
    
    /**
     * The renderer, provider and context given here replace the constructor's. Replay always
     * starts from the first queued entry.
     */
    public boolean initAnimate(
            TrackAnimationRenderer renderer,
            MapProvider provider,
            MapDrawContext context) {
        _renderer = renderer;
        _provider = provider;
        _context = context;
        if (_trackEntries == null) {
            return false;
        }
        _currEntriesIter = _trackEntries.elements();
        loadNextEntryToAnimate();
        return true;
    }
    
    /**
     * Clearing the flag makes any still-running loader's result be ignored. The queue is emptied,
     * so a new replay needs fresh entries.
     */
    public void finishAnimation() {
        if (_trackEntries != null) {
            _trackEntries.removeAllElements();
        }
        if (_currTrack != null) {
            _currTrack.clear();
            _currTrack = null;
        }
        _currPointsIter = null;
        _loadingTrackState = false;
    }
    
    /**
     * Each call advances at most one point, or moves to the next entry when the current track is
     * exhausted.
     */
    private void animateTrack() {
        if (_loadingTrackState == true) {
            //returning is ok
            //if the track data is not yet available
            return;
        }
        
        if (_currPointsIter != null) {
            if (_currPointsIter.hasMoreElements()) {
                GpsPosition pos = (GpsPosition) _currPointsIter.nextElement();
                pos.getSpeed();
                // The speed text comes from the preferences' conversion plus their unit label.
                String speedStr = _prefs.getSpeed(pos.getSpeed()) + _prefs.getSpeedUnits();
                if (_issueLonLatCb) {
                    _renderer.changeMapCenter(pos);
                    _renderer.setAnimateLonLatPoint(pos, speedStr);
                    return;
                }
                CanvasPoint pt = _provider.convertPositionToScreen(_context, pos);
                int tileLeft = _context.screentlx;
                int tileTop = _context.screently;
                int tileRight = _context.screenbrx;
                int tileBottom = _context.screenbry;
                // Right and bottom edges are exclusive. With bounds 0..480, an x of 480 or 500
                // recenters the map, and the point is drawn at the center, here 240.
                if (pt.X < tileLeft ||
                        pt.X >= tileRight || _alwaysChangeCenter) {
                    //x is not okay
                    //change center to the point
                    _renderer.changeMapCenter(pos);
                    
                    int centerX = (tileLeft + tileRight)/2;
                    int centerY = (tileTop + tileBottom)/2;
                    pt.X = centerX;
                    pt.Y = centerY;
                }
                else if (pt.Y < tileTop ||
                        pt.Y >= tileBottom) {
                    //y is not okay
                    //change center to the point
                    _renderer.changeMapCenter(pos);
                    
                    int centerX = (tileLeft + tileRight)/2;
                    int centerY = (tileTop + tileBottom)/2;
                    pt.X = centerX;
                    pt.Y = centerY;
                }
                
                _renderer.setAnimatePoint(pt, speedStr);
            }
            else {
                loadNextEntryToAnimate();
            }
        }
        else {
            // A null point iterator with no load in progress means nothing has loaded, for example
            // after finishAnimation, so the replay ends.
            _renderer.animationDone();
        }
    }
    
    /**
     * Moves a labelled point one pixel down-right per call, wrapping at 256, for _numIters calls
     * and then reports completion.
     */
    private void testRun() {
        if (_ctr < _numIters) {
            CanvasPoint pt = new CanvasPoint(_startX, _startY);
            _renderer.setAnimatePoint(pt, "Hello");
            _startX = (_startX + 1)%256;
            _startY = (_startY + 1)%256;
            _ctr++;
        }
        else {
            _renderer.animationDone();
        }
    }
    
    
    /**
     * The Timer calls this once per scheduled tick.
     */
    public void run() {
        animateTrack();
    }
    
    
}
