/*
 * Builds and stores a two-vertex route from a given start position to a point of interest, then
 * reports the stored track entry to a listener. run calls runBody, which calls execute. execute
 * prepares a fresh temporary directory, creates the entry there and serializes the route into it.
 * It records any failure in the _err, _errStr and _trackEntry fields, which runBody then hands to
 * the listener. cancel only stops the listener callback; the work itself still runs to completion.
 */
package milator.routeassist;

import java.io.IOException;

import milator.pois.Poi;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.util.Cancellable;
import milator.util.FileUtil;

public class CreateTrackEntryToWayPoint implements Runnable, Cancellable
{
    /**
     * Subfolder under the track store base directory; it is wiped and recreated on every call to
     * prepareAndGetTempUrlForRoute, so only the newest temporary route directory survives.
     */
    final static private String s_tempdir = "tmproute_dir";

    public static interface CreateTrackEntryToWayPointListener
    {
        abstract public void trackEntryToWayPointCreated(
                boolean err, String errStr, TrackStore.TrackEntry trackEntry);
    }

    public CreateTrackEntryToWayPoint(float startLatitude, float startLongitude,
                                      Poi endPoi,
                                      CreateTrackEntryToWayPointListener listener)
    {
        _startLat = startLatitude;
        _startLon = startLongitude;
        _endPoi = endPoi;
        _listener = listener;
        _cancelled = false;

        _err = false;
        _errStr = "";
        _trackEntry = null;
    }

    /**
     * Returns a new, empty directory for one route: for a base of "base" the result is
     * "base/tmproute_dir/tmp" followed by the current time in milliseconds, and the slash after
     * the base is added only when the base lacks one. Failure to delete the old folder is ignored,
     * but failure to create the route directory throws IOException.
     */
    private static String prepareAndGetTempUrlForRoute() throws IOException
    {
        String baseDirUrl =
                TrackStorePreferences.getInstance().getBaseDirUrl();

        String tmpDir= baseDirUrl;

        if (! baseDirUrl.endsWith("/"))
        {
            tmpDir += "/";
        }

        tmpDir += s_tempdir;
        tmpDir += "/";

        try
        {
            FileUtil.deleteFolder(tmpDir);
        }
        catch (Exception ex) {/* nothing */}

        FileUtil.createDir(tmpDir);

        String routeDir =  tmpDir + "tmp" + System.currentTimeMillis();
        boolean status = FileUtil.createDir(routeDir);
        if (! status) throw new IOException ("Error creating temp directly to hold temp route.");

        return routeDir;
    }

    private void execute()
    {
        try
        {
            String routeDir = prepareAndGetTempUrlForRoute();
            TrackStore tstore = TrackStore.getInstance();
            String poiName = _endPoi.getName();
            // Unnamed points fall back to their coordinates, so a nameless point at 53.3, -6.2
            // gives "To:53.3,-6.2".
            String trackName ="To:" +
                   ((poiName == null || poiName.equals("")) ?
                        (_endPoi.getLatitude() + "," + _endPoi.getLongitude()):
                            poiName);

            TrackStore.TrackEntry trackentry =
                    tstore.createTrackEntry(routeDir, trackName, true);

            EditableRoute editableRoute = new EditableRouteImpl();
            // addLonLat takes longitude first; the start vertex is labelled "Start" and the end
            // vertex takes the point's own name.
            editableRoute.addLonLat(_startLon, _startLat, "Start");
            editableRoute.addLonLat(_endPoi.getLongitude(), _endPoi.getLatitude(),
                    _endPoi.getName());

            trackentry.serialize(editableRoute);
            _trackEntry = trackentry;
        }
        catch (Exception ex)
        {
            // Any failure leaves _trackEntry null, so the listener gets either an entry with err
            // false or null with err true.
            _err = true;
            _errStr = ex.toString();
        }
    }

    private void runBody()
    {
        try
        {
            execute();
            if (!getCancelled())
            {
                if (_listener != null)
                {
                    _listener.trackEntryToWayPointCreated(_err, _errStr, _trackEntry);
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions thrown by the listener callback itself land here, so the listener can be
            // invoked a second time, now with the error.
            if (!getCancelled())
            {
                if (_listener != null)
                {
                    _err = true;
                    _errStr = ex.toString();
                    _trackEntry = null;
                    _listener.trackEntryToWayPointCreated(_err, _errStr, _trackEntry);
                }
            }
        }
    }

    public void run()
    {
        runBody();
    }

    private float _startLat;
    private float _startLon;
    private Poi _endPoi;

    private CreateTrackEntryToWayPointListener _listener;
    private boolean    _cancelled;

    private boolean     _err;
    private String      _errStr;
    private TrackStore.TrackEntry _trackEntry;

    public void cancel()
    {
        _cancelled = true;
    }

    private boolean getCancelled()
    {
        return _cancelled;
    }
}
