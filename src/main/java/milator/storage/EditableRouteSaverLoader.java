/*
 * Runs one save or load of an editable route, chosen by the operation code given at construction,
 * and reports the result to a listener. Callers set the inputs with setSaveArgs or setLoadArgs
 * before calling run or execute. The operation fills _trackEntry and _editableRoute and records
 * failures in _err and _errMsg, and then the listener receives all of them unless cancel() was
 * called.
 */
package milator.storage;

import milator.routeimport.RouteDb;
import milator.tracker.EditableRoute;
import milator.util.Cancellable;
import milator.util.MaxCapacityExceededException;

public class EditableRouteSaverLoader implements Runnable, Cancellable
{
    public static final int SAVE_EDITABLE_ROUTE = 0;
    public static final int LOAD_EDITABLE_ROUTE = 1;
    
    private int     _operator;
    private EditableRouteSaverLoaderListener _listener;
    private boolean _cancelled;
    /**
     * Once set it is never reset, and each failure appends to _errMsg rather than replacing it.
     */
    private boolean _err;
    private String  _errMsg;

    // -- input parameters.
    private String  _newName;
    private TrackStore.TrackEntry _trackEntry;
    private EditableRoute _editableRoute;

    
    public EditableRouteSaverLoader(int oper, EditableRouteSaverLoaderListener listener)
    {
        _operator   = oper;
        _listener   = listener;
        _cancelled  = false;
        _err        = false;
        _errMsg     = "";
        _newName    = "";
        _trackEntry = null;
        _editableRoute = null;
    }
    
    public void cancel()
    {
        _cancelled = true;
    }
    
    private boolean getCancelled()
    {
        return _cancelled;
    }
    
    public void setSaveArgs(
            EditableRoute editableRoute,
            TrackStore.TrackEntry trackEntry,
            String      newName)
    {
        _editableRoute = editableRoute;
        _trackEntry   = trackEntry;
        _newName      = newName;
    }
    
    public void setLoadArgs(
            TrackStore.TrackEntry trackEntry)
    {
        _trackEntry = trackEntry;
    }
    
    private void saveOperator()
    {
        try
        {
            RouteDb trackStore = RouteDb.getInstance();
            if (_trackEntry == null)
            {
                // Without an existing entry the route is stored as a new entry under _newName, and
                // that entry replaces _trackEntry so the listener receives it.
                _trackEntry = trackStore.saveEditedRoute(_editableRoute, _newName);
            }
            else
            {
                // An existing entry is overwritten in place with the edited route, and _newName is
                // not used.
                _trackEntry.serialize(_editableRoute);
            }
        }
        catch (Exception ex)
        {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    private void loadOperator()
    {
        try
        {
            // If setLoadArgs was not called, _trackEntry is null and the resulting exception is
            // reported through the generic catch below.
            _editableRoute = _trackEntry.unserializeAsEditable();
            TrackStorePreferences tsp = TrackStorePreferences.getInstance();
            // Edge distances and directions are computed only when that preference is on.
            if (tsp.getDrawEdgeDistAndDirection())
               _editableRoute.computeEdgeDistanceAndDirectionsIfNecessary();
        }
        catch (MaxCapacityExceededException ex)
        {
            _err = true;
            _errMsg += "This track has way too many points to be edited on an embedded device.";
        }
        catch (Exception ex)
        {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    private void executeBody()
    {
        // An unknown operation code does no work, and the listener still gets a result with no
        // error.
        switch (_operator)
        {
            case EditableRouteSaverLoader.SAVE_EDITABLE_ROUTE:
                saveOperator();
                break;
            case EditableRouteSaverLoader.LOAD_EDITABLE_ROUTE:
                loadOperator();
                break;
        }
    }
    
    public void execute()
    {
        try
        {
            executeBody();
            if (!this.getCancelled())
            {
                _listener.editableRouteOperResult(
                        _operator, 
                        _err, 
                        _errMsg, 
                        _trackEntry,
                        _editableRoute);
            }
        }
        catch (Exception e)
        {
            // Both operators catch their own exceptions, so this branch is mainly reached when the
            // listener call above throws; the listener is then called again with a null entry and
            // route.
            if (!this.getCancelled())
            {
                _err = true;
                _errMsg += e.toString();
                _listener.editableRouteOperResult(
                        _operator, 
                        _err, 
                        _errMsg, 
                        null,
                        null);
            }
        }
    }

    /**
     * operType is SAVE_EDITABLE_ROUTE or LOAD_EDITABLE_ROUTE, and the call runs on the thread
     * executing execute.
     */
    public interface EditableRouteSaverLoaderListener
    {
        void editableRouteOperResult(
                int operType, 
                boolean err, 
                String errMsg,
                TrackStore.TrackEntry entry,
                EditableRoute route);
    }

    public void run()
    {
        execute();
    }
}
