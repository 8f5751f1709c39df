package milator.routeimport;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.storage.TrackStoreException;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.CollectionUtil;
import milator.util.IntVector;

/*
    class to execute the reverse operation on tracks
*/
public class TrackEntryReverser {
    boolean _errFlag;
    String _errStr;
    
    public TrackEntryReverser() {
        _errFlag = false;
        _errStr = "";
    }

    /**
     * Builds a new track named "Reversed - " plus the source name, with segment order and point
     * order both reversed. Waypoints are reversed and re-indexed to match, and the new track is
     * committed as a whole.
     */
    public TrackStore.TrackEntry reverseOneTrackEntry(TrackStore.TrackEntry entry) 
                    throws RouteDb.RouteDbException, TrackStoreException, IOException 
    {
        
        RouteDb db = RouteDb.getInstance();
        
        /*
         * First "start" a track
         */
        TrackStore.TrackEntry rentry = db.startTempTrack("Reversed - " + entry.getName(), true);

        /*
         * Load all source track segments.
         */
        Vector entries = entry.getTrackSegmentEntries();

        /*
         * Reverse the entries, no segments have been
         * saved yet
         */
        CollectionUtil.reverse(entries);
        
        Enumeration eentries = entries.elements();

        // The reversed track is stamped as starting now, not at the source's start time.
        long startTimeSinceEpoch = System.currentTimeMillis();

        /*
         * Reverse each track.
         */
        int posCount = 0;
        while(eentries.hasMoreElements()) 
        {
            TrackStore.TrackStoreEntry trackEntry = 
                        (TrackStore.TrackStoreEntry) eentries.nextElement();
            
            Track track = trackEntry.loadTrack();
            
            int trackPosCount = track.getPositionCount();
            /*
             * Its possible for us to get empty 
             * segments that we should be ignoring
             */
            if (trackPosCount > 0)
            {
                /*
                 * Reverse just this track to start with
                 */
                track.reverse();
                
                /*
                 * Now set the start time
                 */
                track.setStartTime(startTimeSinceEpoch);
                
                // Counts only the points of non-empty segments, which is the point count of the
                // new track that the waypoint indices refer to.
                posCount += trackPosCount;
                
                db.saveTempTrack(rentry, track);
                
                GpsPosition pos = track.getEndPosition();
                
                if (pos != null)
                {
                    // Chains the segments in time: the next segment starts where this one ends.
                    // The end offset is already in milliseconds.
                    startTimeSinceEpoch += pos.getTimeOffset();
                }
            }
        }
        

        // These stay null when the source has no such POIs and are passed to commit as null.
        PoiCollection wayPoints = null;
        PoiCollection alongRoutePois = null;
        IntVector wayPtsIdx = null;

        /*
         * Now reverse and propagate the waypoints
         */
        if (entry.hasOnRoutePois() == true)
        {
            wayPoints = entry.loadOnRoutePois(20);
            wayPoints.reverse();
            
            /*
             * now reverse the way point index
             */
            wayPtsIdx = entry.loadOnRoutePoisIndex();
            
            /*
             * Map each waypoint index to its position in the reversed track
             */
            int wsize = wayPtsIdx.getSize();
            for(int i = 0; i < wsize; i++)
            {
                int point = wayPtsIdx.elementAt(i);
                
                // Mirrors the index across the new track. With 100 points, index 10 becomes 89.
                int symPoint = posCount - 1 - point;
                
                wayPtsIdx.replace(symPoint, i);
            }
        
            // The waypoints were reversed above, so reversing the index list keeps each index
            // paired with its waypoint.
            wayPtsIdx.reverse();
        }

        if (entry.hasAlongRoutePois() == true)
        {
            alongRoutePois = entry.loadAlongRoutePois(20);
            alongRoutePois.reverse();
        }

        /*
         * commit the trackEntry
         */
        db.commitTempTrack(rentry, wayPtsIdx, wayPoints, alongRoutePois);
        
        return rentry;
    }
}
