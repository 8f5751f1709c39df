/*
 * Builds test tracks from text files with the .track extension in a map's directory and saves each
 * file through TrackStore as a track for that map and view. Each file holds latitude and longitude
 * on alternating lines. Positions are saved in chunks of ten as they fill, and a final save marks
 * the end of each track. run does all of this on the calling thread and then tells the listener
 * whether an error occurred, with the elapsed time appended to the message.
 */
package milator.storage;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.LineNumberReader;

import milator.tracker.GpsPosition;
import milator.tracker.Track;

public class TestTrackGenerator implements Runnable
{
    public static interface TestTrackGeneratorListener
    {
        void allTestTracksGenerated(boolean status, String err);
    }

    private TestTrackGeneratorListener _listener;
    private String _mapKey;
    private String _viewName;
    private TestTrackFileNameFilter _testNameFilter;
    private String TEST_TRACK_EXTENSION = ".track";
    private boolean _err;
    private String _errStr;
    /**
     * The fixed altitude given to every generated position.
     */
    private static float CONST_ALITUDE_FOR_TEST = 1024.0f;

    public TestTrackGenerator(String mapKey, String viewName, TestTrackGeneratorListener listener)
    {
        _mapKey = mapKey;
        _viewName = viewName;
        _listener = listener;
        _testNameFilter = new TestTrackFileNameFilter();
        _err = false;
        _errStr = "";
    }

    class TestTrackFileNameFilter implements FilenameFilter
    {
        /**
         * Accepts names that end in .track; the match is case-sensitive, so .TRACK is rejected.
         */
        public boolean accept(File dir, String name)
        {
            if((name != null) && name.endsWith(TEST_TRACK_EXTENSION))
            {
                return true;
            }
            return false;
        }
    }

    public void saveTestTrails2(String mapKey, String viewName)
    {
        // Used as the final chunk when the last position was already saved in a full chunk of ten.
        Track emptyTrack = new Track();
        TrackStore ts = TrackStore.getInstance();
        String dirUrl = MapDb.getInstance().getMapDirUrl(mapKey, null, false);

        // File.list returns null when dirUrl is not a readable directory; reading its length below
        // then throws, and the outer catch records the error.
        String testTrackNames[] = getTestTrackNames(dirUrl);

        try
        {
            int numFile = testTrackNames.length;

            for(int i=0; ((i<numFile) && (i<testTrackNames.length)); i++)
            {
                String file = testTrackNames[i];
                // File names are appended directly, so the directory URL must end with a path
                // separator.
                String url = dirUrl + file;

                File f = new File(url);
                LineNumberReader buf = new LineNumberReader(new FileReader(f));

                // One track entry per file, named with a space and three underscores followed by
                // the file name.
                TrackStore.TrackEntry trackEntry = ts.startTrack(mapKey, viewName);
                trackEntry.setName( " ___"+file );

                int c = 0;
                Track track = null;
                double lat=0, lon=0;
                GpsPosition pos = null;

                while(true)
                {
                    try
                    {
                        String latStr = buf.readLine();
                        if(latStr == null) break;

                        // Values are parsed as float and then widened, so coordinates keep only
                        // float precision.
                        lat = Float.parseFloat(latStr);
                        String lonStr = buf.readLine();
                        // A file with an odd number of lines yields null here; the parse throws
                        // something other than EOFException, so the outer catch stops this file
                        // and all remaining files.
                        lon = Float.parseFloat(lonStr);
                        c++;

                        if(track == null)
                        {
                            track = new Track();
                        }

                        pos = new GpsPosition(lat, lon, 20, c%10, Float.NaN, CONST_ALITUDE_FOR_TEST);
                        track.addPosition(pos);

                        // We save this track to the trackStore if we are going to
                        // grow too large.
                        if(c%10 == 0)
                        {
                            // Synchronously save the track in the middle of the
                            // path creation. The last track should not be saved using this.
                            ts.saveTrackNew(track, mapKey, trackEntry, false, -1);
                            System.out.println("Saving track in the middle");
                            // Set this to null, so that a new track gets created only
                            // when somebody sends a position.
                            track = null;
                        }
                    }
                    catch(EOFException exc)
                    {
                        break;
                    }
                }

                // The old list of positions comes over here with the final
                // chunk.
                if(track != null)
                {
                    // For 23 positions, chunks are saved at positions 10 and 20 with the end flag
                    // false, and the last three are saved here with the flag true; for exactly 20
                    // positions, the else branch saves the empty track as the end.
                    System.out.println("Saving track at the end");
                    ts.saveTrackNew(track, mapKey, trackEntry, true, -1);
                }
                else
                {
                    // If the end track is empty then we call save with this empty track.
                    ts.saveTrackNew(emptyTrack, mapKey, trackEntry, true, -1);
                }
            }
        }
        catch(Exception exc)
        {
            // These are the real bad errors which indicate something like
            // a no file exception.
            _err = true;
            // Only the first failure is recorded because the loop stops there, and tracks already
            // saved stay saved.
            _errStr = exc.toString();
        }
    }

    String[] getTestTrackNames(String dirUrl)
    {
        File d = new File(dirUrl);
        return d.list(_testNameFilter);
    }

    public void run()
    {
        long startTime = System.currentTimeMillis();
        saveTestTrails2(_mapKey, _viewName);
        long elapsedTime = System.currentTimeMillis() - startTime;
        if(_listener != null)
        {
            // The first argument is true when an error occurred; the time in milliseconds is
            // appended even on success, giving " Time taken=120" after an empty error string.
            _listener.allTestTracksGenerated(_err, _errStr+" Time taken="+elapsedTime);
        }
    }
}
