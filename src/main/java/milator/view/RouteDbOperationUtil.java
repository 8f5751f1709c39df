/*
 * Runs track and route database operations on a background thread and shows their progress and
 * outcome in the host activity's built-in dialogs. Most public actions go through doRouteDbAction,
 * which checks the selection, builds one RouteDbOperation with its arguments, shows a
 * non-cancellable progress dialog and starts the operation in a new Thread. Renaming instead asks
 * for a name and starts its operation from onTextEntered. The result comes back through
 * routeDbOperResult and is moved onto the UI thread, where PostRouteDbOperResult dismisses the
 * progress dialog, shows an error or success dialog and, on success, tells the client to rebuild
 * its view. The field _rdbo holds the running operation between start and result so
 * OnActivityPause can cancel it, and the dialog ids used are 1 for info, 2 for yes/no, 3 for
 * progress and 4 for text input.
 */
package milator.view;

import android.content.DialogInterface;

import java.util.Vector;

import milator.routeimport.RouteDb;
import milator.routeimport.RouteDbOperation;
import milator.routeimport.RouteDbOperationListener;
import milator.storage.TrackStore;
import milator.util.MGLMapHelper;

public class RouteDbOperationUtil implements RouteDbOperationListener, ActivityWithBuiltInDialogs.TextInputListener {
    /**
     * Host activity that owns every dialog shown here and supplies runOnUiThread for delivering
     * results.
     */
    private ActivityWithBuiltInDialogs    _activity;
    /**
     * Operation currently running, or null when none; it is set when an operation starts and
     * cleared when its result is handled or the activity pauses.
     */
    private RouteDbOperation              _rdbo;
    /**
     * When true, the screen is kept on from the start of a doRouteDbAction operation until its
     * result is handled; only the three-argument constructor sets it.
     */
    private boolean                       _keepScreenOnDuringOper = false;
    private RouteDbOperationUtilClient     _listener;  // listener to callback after operation completes
    /**
     * _wayptMode and _wayOrTrack are set together by renameAction and read by onTextEntered, so a
     * rename must go through rename() before the name arrives.
     */
    private boolean                       _wayptMode = false;
    private Object                        _wayOrTrack = null; // entry selected for renaming

    /**
     * Leaves _keepScreenOnDuringOper false, so the screen is not held on while operations run.
     */
    public RouteDbOperationUtil( ActivityWithBuiltInDialogs ba,
                                 RouteDbOperationUtilClient listener ) {
        _activity = ba;
        _listener = listener;
        _rdbo = null;
    }
    public RouteDbOperationUtil( ActivityWithBuiltInDialogs ba,
                                 RouteDbOperationUtilClient listener,
                                 boolean keepScreenOnDuringOper ) {
        _activity = ba;    // base activity
        _listener = listener;
        _keepScreenOnDuringOper = keepScreenOnDuringOper;
        _rdbo = null;
    }

    // operation codes: 0 delete my tracks, 1 delete imported routes, 2 delete waypoint collections,
    // 5/6 reverse, 7 delete all maps, 8 delete caches, 9 append waypoints, 10/11 duplicate, 14 delete wind predictions
    private void doRouteDbAction( Vector tracks, int operation ) {
        // Every operation except the three whole-store deletions needs a non-empty selection. For
        // example, deleteMyTracks with an empty Vector shows "Please select tracks you want to
        // delete." in info dialog 1 and starts nothing.
        if ( (tracks == null || tracks.size() <= 0) && 
             operation != RouteDbOperation.DELETE_ALL_MAPS &&
             operation != RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS &&
             operation != RouteDbOperation.DELETE_ALL_WEATHER_PREDICTIONS) {
            String operPastTense = "delete";

            // Only the verb in the message changes: the reverse and duplicate codes pick their own
            // word, and any other code keeps "delete".
            if ( operation == RouteDbOperation.REVERSE_MY_TRACK ||
                 operation == RouteDbOperation.REVERSE_IMPORTED_ROUTE ) {
                operPastTense = "reverse";
            } else if ( operation == RouteDbOperation.DUPLICATE_MY_TRACKS ||
                        operation == RouteDbOperation.DUPLICATE_IMPORTED_ROUTES ) {
                operPastTense = "duplicate";
            }
            String mesg = "Please select tracks you want to "+operPastTense+".";
            _activity.prepareInfoDialog( "Select Tracks", mesg, null );
            _activity.showDialog( 1 );
            return;
        }
        try {
            // These defaults serve the three selection deletions; the branches below replace them
            // for the other codes.
            String opDesc = "Deleting selected Tracks.";
            String opDesc2 = "Please wait while we delete selected tracks ...";
            // Passing this object as the listener is what routes the finished result back to
            // routeDbOperResult.
            _rdbo = new RouteDbOperation( operation, RouteDbOperationUtil.this );
            // The waypoint-collection deletion arguments are set in their own check before the
            // chain. The chain sets arguments for the other selection-based codes, while the
            // whole-store deletions take none.
            if ( operation == RouteDbOperation.DELETE_IMPORTED_WAYPT_COLLECTION ) {
                _rdbo.setDeleteImportedWayptCollectionArgs( tracks );
            }
            if ( operation == RouteDbOperation.APPEND_TO_DEFAULT_WAYPOINTS ) {
                opDesc = "Appending to Default Way Points.";
                opDesc2 = "Please wait while we we append to default way points ...";
                _rdbo.setAppendWayptCollectionArgs( tracks );
            } else if ( operation == RouteDbOperation.DELETE_IMPORTED_ROUTE ) {
                _rdbo.setDeleteImportedRouteArgs( tracks );
            } else if ( operation == RouteDbOperation.DELETE_MY_TRACK ) {
                _rdbo.setDeleteMyTrackArgs( tracks );
            } else if ( operation == RouteDbOperation.REVERSE_MY_TRACK ||
                        operation == RouteDbOperation.REVERSE_IMPORTED_ROUTE ) {
                opDesc = "Reversing selected Tracks.";
                opDesc2 = "Please wait while we reverse selected tracks ...";
                _rdbo.setReverseTrackEntryArgs( tracks );
            } else if ( operation == RouteDbOperation.DELETE_ALL_MAPS ) {
                opDesc = "Deleting downloaded maps..";
                opDesc2 = "Please wait while we delete downloaded maps...";
            } else if ( operation == RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS ) {
                opDesc = "Deleting caches..";
                opDesc2 = "Please wait while we delete caches...";
            } else if ( operation == RouteDbOperation.DELETE_ALL_WEATHER_PREDICTIONS ) {
                opDesc = "Deleting Wind Predictions..";
                opDesc2 = "Deleting Wind Predictions...";
            } else if ( operation == RouteDbOperation.DUPLICATE_MY_TRACKS ||
                        operation == RouteDbOperation.DUPLICATE_IMPORTED_ROUTES ) {
                _rdbo.setDuplicateTrackEntryArgs( tracks );
                opDesc = "Duplicating selected Tracks.";
                opDesc2 = "Please wait while we duplicate selected tracks ...";
            }
            if ( _rdbo != null ) {
                // The progress dialog is shown before the thread starts, so it is up before any
                // result can arrive. PostRouteDbOperResult dismisses it and also releases the
                // screen-on setting made here.
                _activity.prepareNonCancellableProgressDialog( opDesc, opDesc2 );
                _activity.showDialog( 3 );
                if ( _keepScreenOnDuringOper )  MGLMapHelper.keepScreenOn( true, _activity );
                new Thread(_rdbo).start();
            }
        } catch (Exception iex) {
        }
    }
    
    /**
     * Both overloads record which kind of entry is being renamed; the boolean later decides which
     * rename operation and which cast onTextEntered uses.
     */
    public void rename( RouteDb.WayptCollectionEntry entry ) {
        renameAction(entry, true );
    }
    public void rename( TrackStore.TrackEntry track ) {
        renameAction(track, false );
    }

    private void renameAction( Object obj, boolean isWayptEntry ) {
        // A null selection ends with info dialog 1 and leaves the earlier rename state untouched.
        if ( obj == null ) {
            _activity.prepareInfoDialog( "Please select", "Nothing selected for renaming.", null );
            _activity.showDialog( 1 );
            return;
        }
        _wayOrTrack = obj;
        _wayptMode = isWayptEntry;
        // This object is the text listener, so the entered name comes back through onTextEntered;
        // the input starts empty.
        _activity.prepareTextInputDialog( "Rename", "Please enter a new name.", "", this, null );
        _activity.showDialog( 4 );
    }

    /**
     * Runs when Yes is pressed in dialog 2 from deleteAllMapsAfterAsking. The ask dialog is first
     * removed from the activity's managed dialogs, with any failure ignored, and then deletion
     * starts with a null list, which the empty-selection check lets through for this code.
     */
    private DialogInterface.OnClickListener _deletionConfirmed = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    _activity.removeManagedDialog( 2 );
                } catch (Exception iex) {
                }
                doRouteDbAction( null, RouteDbOperation.DELETE_ALL_MAPS );
            }
        };

    /**
     * Same pattern as _deletionConfirmed, for the cache deletion confirmed from
     * deleteAllBackgroundMapsAfterAsking.
     */
    private DialogInterface.OnClickListener _backgroundMapsDeletionConfirmed = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            try {
                _activity.removeManagedDialog( 2 );
            } catch (Exception iex) {
            }
            doRouteDbAction( null, RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS );
        }
    };
    
    public void deleteMyTracks( Vector trackEntryList ){
        doRouteDbAction( trackEntryList, RouteDbOperation.DELETE_MY_TRACK);
    }
    public void deleteImportedRoutes( Vector importedTrackEntries ) {
        doRouteDbAction( importedTrackEntries, RouteDbOperation.DELETE_IMPORTED_ROUTE );
    }

    public void deleteImportedWayptCollections( Vector importedWayptCollectionEntries ) {
        doRouteDbAction( importedWayptCollectionEntries, RouteDbOperation.DELETE_IMPORTED_WAYPT_COLLECTION );
    }
    public void appendToDefaultWayPoints( Vector importedWayptCollectionEntries ) {
        doRouteDbAction( importedWayptCollectionEntries, RouteDbOperation.APPEND_TO_DEFAULT_WAYPOINTS );
    }
    
    public void reverseMyTracks( Vector myTrackEntries ) {
        doRouteDbAction( myTrackEntries, RouteDbOperation.REVERSE_MY_TRACK );
    }

    public void reverseImportedRoutes( Vector importedTrackEntries ) {
        doRouteDbAction( importedTrackEntries, RouteDbOperation.REVERSE_IMPORTED_ROUTE );
    }

    public void duplicateMyTracks( Vector myTrackEntries ) {
        doRouteDbAction( myTrackEntries, RouteDbOperation.DUPLICATE_MY_TRACKS );
    }

    public void duplicateImportedRoutes( Vector importedTrackEntries ) {
        doRouteDbAction( importedTrackEntries, RouteDbOperation.DUPLICATE_IMPORTED_ROUTES );
    }

    /**
     * Only asks for confirmation; the deletion itself starts from _deletionConfirmed when Yes is
     * pressed.
     */
    public void deleteAllMaps() {
        deleteAllMapsAfterAsking();
    }
    
    public void deleteAllBackgroundMaps() {
        deleteAllBackgroundMapsAfterAsking();
    }

    /**
     * Unlike the two map deletions, wind predictions are deleted without a confirmation dialog.
     */
    public void deleteAllWeatherPredictions() {
        doRouteDbAction( null, RouteDbOperation.DELETE_ALL_WEATHER_PREDICTIONS );
    }

    @Override
    public void onTextEntered( String newName ) {
        // Null or empty input does nothing and does not dismiss dialog 4. Otherwise only the first
        // line is kept and then trimmed, so "  North loop \nold" becomes "North loop". If that
        // leaves nothing, an error dialog appears and no operation starts.
        if ( newName != null && !newName.equals( "" ) ) {
            int ix = newName.indexOf( '\n' );
            if ( ix != -1 ) {
                newName = newName.substring( 0, ix );
            }
            newName = newName.trim();
            if ( newName == null || newName.equals( "" ) ) {
                _activity.prepareInfoDialog( "Input Error", "Please enter a valid name.", null );
                _activity.showDialog( 1 );
                return;
            }
            try {
                // Dialog 4 is dismissed only once a usable name exists, and any failure to dismiss
                // it is ignored.
                _activity.dismissDialog( 4 );
            } catch (Exception iex) {
            }
            // The cast relies on renameAction having stored an entry of the type that matches
            // _wayptMode; track entries are renamed through the imported-route operation.
            if ( _wayptMode ) {
                RouteDb.WayptCollectionEntry srcEntry = (RouteDb.WayptCollectionEntry)_wayOrTrack;
                _rdbo = new RouteDbOperation( RouteDbOperation.RENAME_IMPORTED_WAYPT_COLLECTION, 
                                              RouteDbOperationUtil.this );
                _rdbo.setRenameImportedWayptCollectionArgs( srcEntry,  newName );
            } else {
                TrackStore.TrackEntry srcEntry = (TrackStore.TrackEntry)_wayOrTrack;
                _rdbo = new RouteDbOperation( RouteDbOperation.RENAME_IMPORTED_ROUTE, 
                                              RouteDbOperationUtil.this );
                _rdbo.setRenameImportedRouteArgs( srcEntry,  newName );
            }
            // Renaming does not set the screen-on state when it starts, but PostRouteDbOperResult
            // still switches it off whenever the flag is true.
            _activity.prepareNonCancellableProgressDialog( "Renaming", "Renaming..." );
            _activity.showDialog( 3 );
            new Thread(_rdbo).start();
        }
    }

    /**
     * Called on the UI thread with the operation code, and only after an operation succeeds.
     */
    public interface RouteDbOperationUtilClient {
        public void postOperBuildView( int operation );
    }

    @Override
    public void routeDbOperResult( final int operator, final boolean err, final String mesg ) {
        // Operations are started on their own Thread, so the result is moved to the UI thread
        // before any dialog is touched.
        _activity.runOnUiThread( new Runnable() {
                public void run() {
                    PostRouteDbOperResult( operator, err, mesg );
                }
            } );
    }

    /**
     * The order matters. Screen-on is released first, then _rdbo is cleared so a later pause does
     * not cancel a finished operation, and then progress dialog 3 is dismissed, with failures
     * ignored because it may no longer be showing.
     */
    private void PostRouteDbOperResult( int operation, boolean err, String mesg ) {
        if ( _keepScreenOnDuringOper )  MGLMapHelper.keepScreenOn( false, _activity );
        _rdbo = null;
        try {
            _activity.dismissDialog( 3 );  // may not have come through ...
        } catch (Exception iex) {
        }
        if ( err ) {
            // The prefix is joined to mesg with no separator, so DELETE_MY_TRACK with "disk full"
            // shows "Deletion error:disk full". A code not listed below shows only mesg, and a
            // null mesg leaves just the prefix.
            String fulmesg = "";
            switch ( operation ) {
            case RouteDbOperation.DELETE_IMPORTED_ROUTE:
            case RouteDbOperation.DELETE_MY_TRACK:
            case RouteDbOperation.DELETE_IMPORTED_WAYPT_COLLECTION:
            case RouteDbOperation.DELETE_ALL_WEATHER_PREDICTIONS:
            case RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS:
            case RouteDbOperation.DELETE_ALL_MAPS:
                fulmesg = "Deletion error:";
                break;
            case RouteDbOperation.RENAME_IMPORTED_ROUTE:
            case RouteDbOperation.RENAME_IMPORTED_WAYPT_COLLECTION:
                fulmesg = "Renaming error:";
                break;
            case RouteDbOperation.REVERSE_MY_TRACK:
            case RouteDbOperation.REVERSE_IMPORTED_ROUTE:
                fulmesg = "Reversing error:";
                break;
            case RouteDbOperation.DUPLICATE_MY_TRACKS:
            case RouteDbOperation.DUPLICATE_IMPORTED_ROUTES:
                fulmesg = "Duplication error:";
                break;    
            case RouteDbOperation.APPEND_TO_DEFAULT_WAYPOINTS:
                fulmesg = "Append Error";
                break;           
            }
            if ( mesg != null )  fulmesg += mesg;
            _activity.prepareInfoDialog( "Error", fulmesg, null );
            _activity.showDialog( 1 );
        } else {
            String fulmesg = "";
            switch ( operation ) {
            case RouteDbOperation.DELETE_IMPORTED_ROUTE:
            case RouteDbOperation.DELETE_MY_TRACK:
            case RouteDbOperation.DELETE_IMPORTED_WAYPT_COLLECTION:
            case RouteDbOperation.DELETE_ALL_WEATHER_PREDICTIONS:
            case RouteDbOperation.DELETE_ALL_BACKGROUND_MAPS:
            case RouteDbOperation.DELETE_ALL_MAPS:
                fulmesg = "Deletion successful.";
                break;
            case RouteDbOperation.RENAME_IMPORTED_ROUTE:
            case RouteDbOperation.RENAME_IMPORTED_WAYPT_COLLECTION:
                fulmesg = "Renaming successful.";
                break;
            case RouteDbOperation.REVERSE_MY_TRACK:
            case RouteDbOperation.REVERSE_IMPORTED_ROUTE:
                fulmesg = "Reversing successful.";
                if ( operation == RouteDbOperation.REVERSE_MY_TRACK ) {
                    fulmesg += " You selected a recorded track to reverse. The reversed track is now saved under Imported Routes. ";
                    fulmesg += "The reverse operation preserved all information with the exception of absolute time. Relative time info was preserved.";
                }
                break;
            case RouteDbOperation.DUPLICATE_MY_TRACKS:
            case RouteDbOperation.DUPLICATE_IMPORTED_ROUTES:
                fulmesg = "Duplication successful.";
                if ( operation == RouteDbOperation.DUPLICATE_MY_TRACKS ) {
                    fulmesg += " You selected a recorded track to duplicate. The duplicated track is now saved under Imported Routes.";
                }
                break;
            // Codes not named above fall back to the generic success text.
            default:
                fulmesg = "Operation Successful.";
            }
            // The success dialog is prepared before the client rebuilds, and the client is told
            // about every successful code.
            _activity.prepareInfoDialog( "Success", fulmesg, null );
            _activity.showDialog( 1 );
            // let the client rebuild its view
            if ( _listener != null ) {
                _listener.postOperBuildView(operation);
            }
        } 
    }
    
    /**
     * Cancels any running operation and clears _rdbo; exceptions thrown while cancelling are
     * ignored.
     */
    public void OnActivityPause() { // to be called from onPause of the base activity
        try {
            if ( _rdbo != null ) {
                _rdbo.cancel();
                _rdbo = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows yes/no dialog 2. Yes runs _deletionConfirmed, and No has no listener, so nothing
     * starts.
     */
    private void deleteAllMapsAfterAsking() {
        _activity.prepareCustomAskDialog( "Delete All Maps?", "This will delete all downloaded maps from your device. Continue?", "Yes", "No", _deletionConfirmed, null  );
        _activity.showDialog( 2 );
    }

    /**
     * Same as deleteAllMapsAfterAsking, except that Yes runs _backgroundMapsDeletionConfirmed.
     */
    private void deleteAllBackgroundMapsAfterAsking() {
        _activity.prepareCustomAskDialog( "Delete All Caches?", "This will only delete caches. Offline maps will not be deleted. Continue?", "Yes", "No", _backgroundMapsDeletionConfirmed, null  );
        _activity.showDialog( 2 );
    }
}
