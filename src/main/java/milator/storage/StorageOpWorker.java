/*
 * Runs one delete operation on map and track storage and reports the result to a listener; run
 * simply calls execute. The constructor code picks the operation. Every operation except deleting
 * all maps also needs a list, passed through its set...Args method, which also overwrites the
 * code. Items are deleted one at a time, and a failure on one item does not stop the rest. Each
 * failure clears the success flag and appends its message, and the listener receives the op code,
 * that flag and the joined messages.
 */
package milator.storage;

public class StorageOpWorker implements Runnable
{
    /**
     * Operation codes that execute dispatches on and echoes back to the listener.
     */
    public static final int DELETE_MAPS = 0;
    public static final int DELETE_ALLTRACKS_FOR_MAPS = 1;
    public static final int DELETE_ALLTRACKS_FOR_DAYS = 2;
    public static final int DELETE_SPECIFIC_TRACKS = 3;
    public static final int DELETE_ALL_MAPS = 4;

    private int _op;
    private StorageOpListener _listener;
    private boolean _succ;
    private String _mesg;
    /**
     * One argument list shared by all list-based operations: map key strings for the map
     * operations, and DayEntry or TrackEntry objects for the track operations.
     */
    private java.util.Vector _mapKeyV;

    public StorageOpWorker(StorageOpListener listener, int opCode)
    {
        _listener = listener;
        _op = opCode;
        // Starts as success with no message; only the per-item catches change these.
        _succ = true;
        _mesg = "";
    }

    /**
     * A setter called after construction decides the operation, so the constructor code counts
     * only for DELETE_ALL_MAPS or when no setter is called.
     */
    public void setDeleteMapArgs(java.util.Vector mapKeyV)
    {
        _op = DELETE_MAPS;
        _mapKeyV = mapKeyV;
    }

    private void deleteMapAction()
    {
        MapDb mapDb = MapDb.getInstance();
        java.util.Enumeration e = _mapKeyV.elements();
        while(e.hasMoreElements())
        {
            String mapKey = (String)e.nextElement();

            try
            {
                mapDb.deleteDownloadedMap(mapKey);
            }
            catch(Exception exc)
            {
                _succ = false;
                // Messages are joined with no separator, so two failures give both exception
                // strings run together.
                _mesg += exc.toString();
            }
        }
    }

    public void setDeleteAllTracksForMapsArgs(java.util.Vector mapKeyV)
    {
        _op = DELETE_ALLTRACKS_FOR_MAPS;
        _mapKeyV = mapKeyV;
    }

    private void deleteAllTracksForMaps()
    {
        MapDb mapDb = MapDb.getInstance();
        java.util.Enumeration e = _mapKeyV.elements();
        while(e.hasMoreElements())
        {
            String mapKey = (String)e.nextElement();
            try
            {
                mapDb.deleteTracks(mapKey);
            }
            catch(Exception exc)
            {
                _succ = false;
                _mesg += exc.toString();
            }
        }
    }

    public void setDeleteAllTracksForDaysArgs(java.util.Vector dayEntries)
    {
        _op = DELETE_ALLTRACKS_FOR_DAYS;
        _mapKeyV = dayEntries;
    }

    private void deleteAllTracksForDays()
    {
        java.util.Enumeration e = _mapKeyV.elements();
        while(e.hasMoreElements())
        {
            // The cast sits outside the per-item try, so an element of the wrong type is not
            // counted as an item failure and ends the run in execute's catch.
            TrackStore.DayEntry day = (TrackStore.DayEntry)e.nextElement();
            try
            {
                day.deleteTrack();
            }
            catch(Exception exc)
            {
                _succ = false;
                _mesg += exc.toString();
            }
        }
    }

    public void setDeleteSpecificTracksArgs(java.util.Vector dayEntries)
    {
        _op = DELETE_SPECIFIC_TRACKS;
        _mapKeyV = dayEntries;
    }

    private void deleteSpecificTracks()
    {
        java.util.Enumeration e = _mapKeyV.elements();
        while(e.hasMoreElements())
        {
            // Elements must be TrackStore.TrackEntry; as with days, a wrong type ends the whole
            // operation instead of failing one item.
            TrackStore.TrackEntry track = (TrackStore.TrackEntry)e.nextElement();
            try
            {
                track.deleteTrack();
            }
            catch(Exception exc)
            {
                _succ = false;
                _mesg += exc.toString();
            }
        }
    }

    private void deleteAllMapsAction()
    {
        try
        {
            MapDb mapDb = MapDb.getInstance();
            mapDb.deleteAllMaps();
        }
        catch(Exception exc)
        {
            _succ = false;
            _mesg += exc.toString();
        }
    }

    public void execute()
    {
        try
        {
            // A code with no matching case deletes nothing and still reports success with an empty
            // message.
            switch (_op)
            {
                case DELETE_MAPS:
                {
                    deleteMapAction();
                    break;
                }
    
                case DELETE_ALLTRACKS_FOR_MAPS:
                {
                    deleteAllTracksForMaps();
                    break;
                }

                case DELETE_ALLTRACKS_FOR_DAYS:
                {
                    deleteAllTracksForDays();
                    break;
                }

                case DELETE_SPECIFIC_TRACKS:
                {
                    deleteSpecificTracks();
                    break;
                }

                case DELETE_ALL_MAPS:
                {
                    deleteAllMapsAction();
                    break;
                }
            }

            // The listener is called on whatever thread runs execute.
            if(_listener != null)
            {
                _listener.operationDone(_op, _succ, _mesg);
            }
        }
        catch(Exception ex)
        {
            // Handles exceptions the per-item catches do not see, such as a null list when a list
            // operation was chosen without its setter; the message then holds only this exception.
            if(_listener != null)
            {
                _listener.operationDone(_op, false, ex.toString());
            }
        }
    }

    public void run()
    {
        execute();
    }
}
