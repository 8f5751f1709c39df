/*
 * Runs the user-facing flow for exporting recorded tracks through TrackExportService: it checks
 * preferences, asks for confirmation, starts and binds the service, and shows progress and result
 * dialogs on the hosting activity. Export arguments are stored in fields before binding, so that
 * onServiceConnected, which runs later, can pass them to the service and register this object as
 * its receiver. The service reports back through progressMessage and allTracksExported, after
 * which the service is cancelled, unbound and stopped. Dialog id 0 is the cancellable progress
 * dialog, 1 an info dialog and 2 a yes/no dialog. OnActivityPause and OnActivityResume detach from
 * and reattach to a running job.
 */
package milator.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.TrackExportService;
import milator.storage.CancellableTrackExporter;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.TrackExporterListener;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.JobStatus;
import milator.util.Pair;
import milator.util.UrlUtil;

public class CancellableTrackExporterUtil implements TrackExporterListener {

    /**
     * Reason codes for exportSelectedTracksAction: REASON_DO_NOT_SHOW_PROMPT exports at once, and
     * the other codes choose the share question in getMessageForReason.
     */
    public static final int REASON_DO_NOT_SHOW_PROMPT = -1;
	public static final int REASON_ROUTE_EDITED = 0;
	public static final int REASON_TRACK_RECORDED = 1;
	public static final int REASON_WAYPOINT_ADDED = 2;
	
	/**
	 * Tells onServiceConnected what to do once the asynchronous bind completes; connectToService
	 * sets it just before calling bindService.
	 */
	private static final short UNKNOWN = -1;
	private static final short EXPORT_TRACK = 0;
	private static final short REGISTER_CALLBACK_ONLY = 1;
	
	/**
	 * Last reason given to exportSelectedTracksAction, echoed to the listener by
	 * issueOperationDoneCallback; it stays REASON_DO_NOT_SHOW_PROMPT until that method is first
	 * called.
	 */
	private int _reasonForPrompt;
	/**
	 * Receives exportOperationDone and also serves as the button listener of the "Missing Email"
	 * dialogs; it may be null, which issueOperationDoneCallback checks.
	 */
	private CancellableTrackExporterUtilListener _pushOptionsView;
	private ActivityWithBuiltInDialogs _activity;
	
	public CancellableTrackExporterUtil(ActivityWithBuiltInDialogs activity, CancellableTrackExporterUtilListener pushOptionsView) {
		this._reasonForPrompt = REASON_DO_NOT_SHOW_PROMPT;
		this._activity = activity;
		this._pushOptionsView = pushOptionsView;
	}
	
	//
	// Notified with the reason for prompt once an export operation is done.
	public static interface CancellableTrackExporterUtilListener extends DialogInterface.OnClickListener {
		public void exportOperationDone(int reasonForPrompt);
	}
	

	/**
	 * Handles "no" on the share question: it closes yes/no dialog 2 and still reports the
	 * operation as done, so the listener can continue.
	 */
	private DialogInterface.OnClickListener _userClickedNoForExport = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
	        try {
	            // dismissDialog throws when no dialog with that id was shown, hence the swallowed
	            // exception here and at the other dismiss calls.
	            _activity.dismissDialog(2);
	        } catch (Exception e) {
	        }
	        
	        issueOperationDoneCallback();
		}
	};
	
    
	@Override
	public void progressMessage(final String message) {
		// The message is set on the UI thread, so this callback may be invoked from any thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_activity.getCancellableProgressDialog().setMessage(message);
			}
		});
	}
	
	@Override
	//
	// allTracksExported is called from a non-ui thread.  So, explicitly
	// do everything in ui thread
	//
	public void allTracksExported(final boolean error, final String message, final Vector exportedEntryFilePathPairV) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				//
				// Dismiss the exportng dialog, set a dialog for "route(s) successfully exported
				// to email" message.  That dialog jas ok button.  Upon pressing that, if sending
				// comfort level is ok, we send the file via email.
				//
				_exportedEntryFilePathPairV = exportedEntryFilePathPairV;
				
				try {
					_activity.dismissDialog(0);
				} catch (Exception e) {
					// Nothing to do here
				}
				
				try {
					DialogInterface.OnClickListener listener = null;
					
					// The listener stays null unless email export is allowed; in that case the Ok
					// button leads on to sendExportedRoutesViaEmail.
					if (okayToExportViaEmail()) {
						listener = _exportOkButtonClicked;
					}
						
					_activity.prepareCustomInfoDialog(
							error? "Track Export Error" : "Track Export Done",
							message,
							listener,
							"Ok");
					
					_activity.showDialog(1);
					// The done callback fires only if the result dialog was prepared and shown
					// without an exception.
					issueOperationDoneCallback();
				} catch (Exception e) {
					//
					// just catch any exceptions related to dismissing or showing dialog so that
					// we don't crash
					//
				}

				// Runs even when the dialogs failed: the job has ended, so the service is
				// cancelled, unbound and stopped.
				doneUsingDownloadService();
													
			}

		});
	}
    
	
	/**
	 * Checks the chosen target before exporting every track. File export needs the storage checks
	 * to pass and email export needs a valid address; otherwise a dialog explains the problem and
	 * nothing starts.
	 */
	private void exportAllTracksBody(boolean forceReExport) {
		TrackStorePreferences trackStorePreferences = TrackStorePreferences.getInstance();
		if (trackStorePreferences.getExportToFile()) {
		    //
		    // make sure we can write to device SdCard
		    //
			if (!okayToExporToSdCard()) {
				return;
			}
		} else {
	        String email = trackStorePreferences.getEmailAddress();
	        if (!UrlUtil.isValidEmailAddress(email)) {
	            // The Ok button of this dialog goes to _pushOptionsView, the listener that handles
	            // the move to the next screen.
	            _activity.prepareInfoDialog("Missing Email", "You need to set email address to export tracks via email. Please set email address in the next screen", _pushOptionsView);
	            _activity.showDialog(1);
	            return;
	        }
		}
		
		// A null exporter with exportSelectedTracks set to false asks the service to export all
		// tracks rather than a selection.
		exportTracks(null, forceReExport, false);		
	}

	/**
	 * Shows confirmation dialog 2 only when the database holds at least one track directory;
	 * otherwise it shows a toast instead.
	 */
	public void exportAllTracksAction(final boolean forceReExport) {
		
		boolean startExport;
	    if (canExportAllTracks()) {
	        startExport = MapDb.getInstance().numTrackDirs() > 0;
	    } else {
	        startExport = false;
	    }
		        
		if (startExport) {
			ExportAllTracks exportAllTracks = new ExportAllTracks(forceReExport);
			_activity.prepareAskDialog("Export all tracks", "This will export all tracks on the device. Continue?", exportAllTracks, null);
			_activity.showDialog(2);
		} else {
			Toast.makeText(_activity, "You do not have any tracks to export.", Toast.LENGTH_LONG).show();
		}
	}
	
	private static boolean canExportAllTracks() {
		return true;
	}
	
	/**
	 * Confirmation handler for export-all; it keeps the forceReExport flag captured when the
	 * prompt was built and runs exportAllTracksBody on "yes".
	 */
	private class ExportAllTracks implements DialogInterface.OnClickListener {

		private boolean _forceReExport;
		
		public ExportAllTracks(boolean forceReExport) {
			_forceReExport = forceReExport;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
	        try {
	            _activity.dismissDialog(2);
	        } catch (Exception e) {
	            //
	            // just catch any exceptions related to dismissing dialog so that
	            // we don't crash
	            //
	        }
	        exportAllTracksBody(_forceReExport);
		}
		
	}
	
    /**
     * Returns true only when the app has write permission, an SD card exists and the export
     * directory URL can be obtained; each failure shows info dialog 1 and returns false.
     */
    private boolean okayToExporToSdCard() {
        
        if (!DeviceContext.hasWritePermsToSdCard(_activity)) {
            _activity.prepareInfoDialog("Storage Permissions Error", "The application does not have permissions to access emulated storage. Please grant app Storage Permissions and retry.", null);
            _activity.showDialog(1);
            return false;
        } 

        TrackStorePreferences trackStorePreferences = TrackStorePreferences.getInstance();
	    if (!DeviceContext.getSdCardExists()) {
	        _activity.prepareInfoDialog("SDCard not found!!", "This device does not have SDCard.", null);
	        _activity.showDialog(1);
	        return false;
	    }
		
		String url;
        String msg;
		// An exception from getExportDirectoryUrl is shown to the user as text instead of being
		// propagated.
		try {
		    url = trackStorePreferences.getExportDirectoryUrl();
	    } catch (Exception e) {
	        _activity.prepareInfoDialog("Error preparing export directory!!", e.toString(), null);
            _activity.showDialog(1);
	        return false;
	    }
	    msg = "Selected tracks will be exported to file in directory. " + url;
	    
	    //
	    // toast
	    //
	    Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();
	    return true;
	}

	/**
	 * Runs the same target checks as exportAllTracksBody for the given exporter; a null exporter
	 * means nothing is selected, so only a "Select Tracks" dialog appears.
	 */
	public void exportSelectedTracksActionBody(CancellableTrackExporter selectedTrackExporter, boolean forceReExport) {
		
		boolean canExport = (selectedTrackExporter != null);
		
		if (canExport) {
			TrackStorePreferences trackStorePreferences = TrackStorePreferences.getInstance();
			if (trackStorePreferences.getExportToFile()) {
			    //
			    // make sure we can write to device SdCard
			    //
			    if (!okayToExporToSdCard()) {
			        return;
			    }
			} else {
		        String email = trackStorePreferences.getEmailAddress();
		        if (!UrlUtil.isValidEmailAddress(email)) {
		            _activity.prepareInfoDialog("Missing Email", "You need to set email address to export tracks to file. Please set email address in the next screen", _pushOptionsView);
		            _activity.showDialog(1);
		            return;
		        }
			}
			
			exportTracks(selectedTrackExporter, forceReExport, true);
		} else {
			_activity.prepareInfoDialog("Select Tracks", "Please select tracks to export.", null);
			_activity.showDialog(1);
		}
	}
	
	//
	// Determines if the current export action requires the arguments to be saved
	// on the saved instance
	//
	public boolean shouldSaveExportActionArgs(CancellableTrackExporter selectedTrackExporter) {
		// Returns true only for a non-null exporter with email export chosen and an invalid
		// address, the case where the export stops at the "Missing Email" dialog. For example,
		// with file export turned on it returns false whatever the address.
		boolean canExport = (selectedTrackExporter != null); 
		if (canExport) {
			TrackStorePreferences trackStorePreferences = TrackStorePreferences.getInstance();
			if (trackStorePreferences.getExportToFile()) {
				return false;
			}

			String emailAddress = trackStorePreferences.getEmailAddress();
			if (!UrlUtil.isValidEmailAddress(emailAddress)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Reports the stored reason rather than one passed in, so the listener learns which prompt the
	 * finished operation belonged to.
	 */
	private void issueOperationDoneCallback() {
		if (_pushOptionsView != null) {
			_pushOptionsView.exportOperationDone(_reasonForPrompt);
		}
	}
	
	/**
	 * Stores the reason, then either exports directly or first asks the share question; "yes" runs
	 * ExportSelectedTracksBody and "no" runs _userClickedNoForExport.
	 */
	public void exportSelectedTracksAction(CancellableTrackExporter selectedTrackExporter, boolean forceReExport, int reasonForPrompt) {
			
		this._reasonForPrompt = reasonForPrompt;
		
		if (_reasonForPrompt == REASON_DO_NOT_SHOW_PROMPT) {
			exportSelectedTracksActionBody(selectedTrackExporter, forceReExport);
		} else {
			String messageToPrompt = getMessageForReason(reasonForPrompt);
			ExportSelectedTracksBody exportSelectedTracksBody = new ExportSelectedTracksBody(selectedTrackExporter, forceReExport);
			_activity.prepareAskDialog("Share", messageToPrompt, exportSelectedTracksBody, this._userClickedNoForExport);
			_activity.showDialog(2);
		}
	}
	
	/**
	 * Builds the share question from the reason. For example, REASON_TRACK_RECORDED gives "Would
	 * you like to share the track you just finished recording?" followed by extraMsg; an unknown
	 * reason yields extraMsg alone, leading space included.
	 */
	private static String getMessageForReason(int reasonForPrompt) {
		String messageToPrompt = "";
		String doYou = "Would you like to share ";
		String extraMsg = " This provides you a backup copy of the same, enables sharing on Facebook & Twitter and facilitates easy import on any device/platform that we support.";
		switch (reasonForPrompt) {
		case REASON_ROUTE_EDITED:
			messageToPrompt = doYou + "edited route/track?";
			break;
		case REASON_TRACK_RECORDED:
			messageToPrompt = doYou + "the track you just finished recording?";
			break;
		case REASON_WAYPOINT_ADDED:
			messageToPrompt = doYou + "the waypoints/markers on your device?";
			break;
		default:
			break;
		}
		
		messageToPrompt += extraMsg;
		return messageToPrompt;
	}
	
	/**
	 * Confirmation handler for the share question; it holds the exporter and flag until the user
	 * answers, then runs exportSelectedTracksActionBody.
	 */
	private class ExportSelectedTracksBody implements DialogInterface.OnClickListener {

		private CancellableTrackExporter _cte;
		private boolean _forceReExport;

		public ExportSelectedTracksBody(CancellableTrackExporter selectedTrackExporter, boolean forceReExport) {
			_cte = selectedTrackExporter;
			_forceReExport = forceReExport;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
	        try {
	            _activity.dismissDialog(2);
	        } catch (Exception e) {
	            // just catch any exceptions related to dismissing dialog so that
	            // we don't crash
	        }
	        exportSelectedTracksActionBody(_cte, _forceReExport);
		}
	}

	///////////////////// export service implementations ///////////////////
	
	private TrackExportService _downloadService = null;
	/**
	 * Holds the bound service only between onServiceConnected and disconnection; the null checks
	 * on it guard both cancel and unbind.
	 */
	private short _currentAction = UNKNOWN;
	
    /**
     * Because bindService is asynchronous, the work requested by connectToService happens here
     * once the binder arrives. EXPORT_TRACK starts the export with the fields set by exportTracks,
     * and REGISTER_CALLBACK_ONLY reattaches to a job already running. Both show progress dialog 0
     * and register this object for progress and result calls.
     */
    private ServiceConnection _downloadServiceConnection = new ServiceConnection() {
    	
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            _downloadService = ((TrackExportService.LocalBinder)service).getService();
            if (_currentAction == EXPORT_TRACK) {
                jobInProgressAction(true);
                _downloadService.exportTracks(_selectedTrackExporter, _forceReExport, _exportSelectedTracks);
                _downloadService.registerReceiver(CancellableTrackExporterUtil.this);
            } else if (_currentAction == REGISTER_CALLBACK_ONLY) {
            	//
            	// push up the dialog
            	//
            	jobInProgressAction(true);
            	_downloadService.registerReceiver(CancellableTrackExporterUtil.this);
            }
        }

        // Clearing the reference keeps disconnectFromService from unbinding a connection that is
        // already gone.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            _downloadService = null;
        }
    };
    
    /**
     * Given to progress dialog 0; cancelling the dialog cancels, unbinds and stops the export
     * service.
     */
    private Cancellable _cancelTrackExport = new Cancellable() {
		
		@Override
		public void cancel() {
			//
			// cancel the track export service
			//
			doneUsingDownloadService();
		}
	};
    
    /**
     * Export arguments that exportTracks writes before binding and onServiceConnected reads
     * afterwards.
     */
    private boolean _forceReExport = false;
    private boolean _exportSelectedTracks = true;
	private CancellableTrackExporter _selectedTrackExporter = null;
    
	private Vector _exportedEntryFilePathPairV = null; // after a successful export, this has
	                                                   // contents of Vector of pairs with first memeber
	                                                   // being name of entry and second being the
	                                                   // path of the exportedfile
	
	private void connectToService(short currentAction) {

		// Establish a connection with the service.
		_currentAction = currentAction;
		_activity.bindService(new Intent(_activity, TrackExportService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void disconnectFromService() {
	
		if (_downloadService != null) {
			// Detach our existing connection.
			_activity.unbindService(_downloadServiceConnection);
			_downloadService = null;
		}
	}
	
	/**
	 * Ends this object's use of the service: it asks a bound service to cancel, unbinds, then
	 * calls stopService, which is sent even when nothing is bound.
	 */
	private void doneUsingDownloadService() {
		
		//
		// The following will allow the service to stop itself
		//
		if (_downloadService != null) {
		    _downloadService.cancel();
		}

		disconnectFromService();
		_activity.stopService(new Intent(_activity, TrackExportService.class));
	}
	

	/**
	 * Shows cancellable progress dialog 0, wired to _cancelTrackExport; errors from showing it are
	 * swallowed.
	 */
	private void jobInProgressAction(boolean connectedNow) {
		try {
			_activity.prepareCancellableDialog("Track Export", "Exporting selected tracks.....", _cancelTrackExport);
			_activity.showDialog(0);
		} catch (Exception e) {
			//
			// just catch any exceptions related to dismissing or showing dialog so that
			// we don't crash
			//
		}
	}

    /**
     * The fields must be set before connectToService, since onServiceConnected reads them later.
     */
    private void exportTracks(CancellableTrackExporter selectedTrackExporter, boolean forceReExport, boolean exportSelectedTracks) {
        _forceReExport = forceReExport;
        _exportSelectedTracks = exportSelectedTracks;
        _selectedTrackExporter = selectedTrackExporter;
        // A service that was started as well as bound keeps running after unbind until
        // stopService, so a job can continue while the activity is paused.
        _activity.startService(new Intent(_activity, TrackExportService.class));
        connectToService(EXPORT_TRACK);
    }
	
	/**
	 * Detaches when the activity pauses: it registers a null receiver with the service, unbinds
	 * without stopping the service, and removes dialogs 0, 1 and 2.
	 */
	public void OnActivityPause() {
		//
		// If the _downloadService is running this download, register
		// as callback with null
		//
		if (_downloadService != null) {
			_downloadService.registerReceiver(null);
			
			//
			// disconnect from service
			//
			disconnectFromService();
		}
		
        //
        // don't leave dialogs hanging around
        // 
        try {
            _activity.removeManagedDialog(1);
        } catch (Exception e) {
        }
        try {
            _activity.removeManagedDialog(0);
        } catch (Exception e) {
        }
        try {
            _activity.removeManagedDialog(2);
        } catch (Exception e) {
        }
	}
	
	/**
	 * Reads the service's static job status on resume. A running job is rebound with
	 * REGISTER_CALLBACK_ONLY; a finished job shows its message in dialog 1, clears the saved
	 * callbacks and reports done. Returns false only for JOB_NOT_STARTED.
	 */
	public boolean OnActivityResume() {

		JobStatus jobStatus = TrackExportService.getJobStatus();
		short status = jobStatus.getStatus();

		switch (status) {
		
			case JobStatus.JOB_IN_PROGRESS:
				
				//
				// push up the dialog
				//
                connectToService(REGISTER_CALLBACK_ONLY);
				return true;
				
			case JobStatus.JOB_FINISHED_WITH_SUCCESS:
			case JobStatus.JOB_FINISHED_WITH_ERROR:
			{
				String message = "";
				String title = "";
				if (status == JobStatus.JOB_FINISHED_WITH_SUCCESS) {
					message = jobStatus.getMessage();
					title = "Track Export Done";
				} else if (status == JobStatus.JOB_FINISHED_WITH_ERROR) {
					message = jobStatus.getMessage();
					title = "Track Export Error";
				}
				
				try {
					_activity.prepareInfoDialog(title, message, null);
					_activity.showDialog(1);
				} catch (Exception e) {
					//
					// just catch any exceptions related to dismissing or showing dialog so that
					// we don't crash
					//
				}
				
				TrackExportService.clearSavedCallbacks();
					
				issueOperationDoneCallback();

				return true;
			}
			
			case JobStatus.JOB_NOT_STARTED:
			{
				return false;
			}
			// Any other status is left alone but is still reported as handled.
			default:
			{
				//
				// we do nothing
				//
				return true;
			}
		}
	}

	////////////////// routines related to email of exported files /////////////////////
	
    private boolean okayToExportViaEmail() {
    	return false;
    }
    
	/**
	 * Ok handler of the result dialog: it closes dialog 1, then asks whether to send the exported
	 * files by email.
	 */
	private DialogInterface.OnClickListener _exportOkButtonClicked = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int buttonClicked) {
	        try {
	            _activity.dismissDialog(1);
	        } catch (Exception e) {
	        }
			//
			// The user has acked the export OK message.  So, is the user
			// comfortable with sending the export via Email.  Ask user now
			//
			sendExportedRoutesViaEmail();
		}
	};
	
	void sendExportedRoutesViaEmail() {

		if (okayToExportViaEmail()) {
			_activity.prepareAskDialog("Send via email.", "Would you like to share exported tracks via email. Continue?", _yesToExportViaEmail, null);
			_activity.showDialog(2);
		}
	}
	
	/**
	 * Collects the second member of each exported pair, the file path, and passes the list to
	 * ShareUtil for email; it relies on allTracksExported having stored
	 * _exportedEntryFilePathPairV.
	 */
	private DialogInterface.OnClickListener _yesToExportViaEmail = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
	        try {
	            _activity.dismissDialog(2);
	        } catch (Exception e) {
	        }
	    	Vector filePaths = new Vector();
			Enumeration exportedEntryFilePathPairV = _exportedEntryFilePathPairV.elements();
			while (exportedEntryFilePathPairV.hasMoreElements()) {
				Pair thisPair = (Pair) exportedEntryFilePathPairV.nextElement();
				filePaths.addElement((String) thisPair.second);
			}
			
	    	ShareUtil.shareFilesViaEmail(_activity, null,
	    			"GPX route/track/waypoint files attached.",
	    			"This email contains compressed GPX files for routes/tracks/waypoints. The file was exported by Gps Nautical Charts app for Android.\n\n\n--\nGps Nautical Charts - Marine navigation with voice prompts - Never get lost again!!  ( http://charts-app.example )",
	    			filePaths);
		}
	};

}
