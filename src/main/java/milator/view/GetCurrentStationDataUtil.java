/*
 * Fetches current predictions for one station on a background thread and shows the outcome in an
 * activity. showData starts a GetCurrentStationData task behind a cancellable progress dialog (id
 * 0). Its callback is moved onto the UI thread, where the dialog is dismissed and the data goes to
 * CurrentPredictionTableViewBuilder. Error code 2 opens an upgrade prompt in the browser; other
 * errors show an info dialog (id 1) whose button leads, if a cache exists, to a question dialog
 * (id 2) that reloads with refresh set. OnActivityPause cancels a fetch still running.
 */
package milator.view;

import android.content.DialogInterface;

import milator.marineweather.CurrentPredictionEntryContainer;
import milator.marineweather.GetCurrentStationData;
import milator.marineweather.GetCurrentStationDataListener;
import milator.marineweather.StationEntry;
import milator.marineweather.WeatherDb;
import milator.storage.AppType;
import milator.storage.RestUrls;

class GetCurrentStationDataUtil implements GetCurrentStationDataListener {
	private ActivityWithBuiltInDialogs _activity;
	private CurrentPredictionTableViewBuilder _builder;

	/**
	 * Holds the running task; it is null once its callback fires or after OnActivityPause cancels
	 * it.
	 */
	private GetCurrentStationData _gsd = null;
	private StationEntry _stationEntry;

	public GetCurrentStationDataUtil(ActivityWithBuiltInDialogs activity,
			                                CurrentPredictionTableViewBuilder builder, 
			                                 StationEntry sEntry) {
		_activity = activity;
		_builder = builder;
		_stationEntry = sEntry;
	}

	public void showData(int mode, boolean refresh) {
		int stationType = _stationEntry.getType();

		_gsd = new GetCurrentStationData(_stationEntry.getStationId(),
				                                   mode, this, refresh, 
				                                   stationType, _activity);

		// The task is passed as the dialog's cancel target, so cancelling the progress dialog can
		// stop the fetch.
		_activity.prepareCancellableDialog("Loading", "Fetching station data.....", _gsd);
		_activity.showDialog(0);

		Thread thread = new Thread(_gsd);
		thread.start();
	}

	/**
	 * With checkCache true, returns silently when the database has no cache for this station id
	 * and type, so the offer is made only when there is something to view.
	 */
	private void askAndShowCachedData(boolean checkCache) {
		if(checkCache) {
			WeatherDb db = WeatherDb.getInstance();
			int stationType = _stationEntry.getType();
			if(!db.getCacheExists(_stationEntry.getStationId(), 
					                    stationType)) {
				return;
			}
		}
		_activity.prepareAskDialog("View Cached Data?", 
				                       "Would you like to view cached data for this station?",
				                       _viewCachedData, null);
		_activity.showDialog(2);
	}

	private DialogInterface.OnClickListener _viewCachedData = 
		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dlg, int which) {
			// Dismissing can throw when dialog 2 isn't showing; that is ignored so the reload
			// still runs.
			try {
				_activity.dismissDialog(2);
			}
			catch(Exception ex) {				
			}
			showData(0, true);
		}
	};

	private DialogInterface.OnClickListener _askAndShowCachedData =
		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dlg, int which) {
			try {
				_activity.dismissDialog(1);
			}
			catch(Exception ex) {				
			}			
			askAndShowCachedData(true);
		}
	};

	@Override
	public void currentStationData(CurrentPredictionEntryContainer data,
			boolean error, String error_message, int errCode) {
		final boolean err = error;
		final int errorCode = errCode;
		final String errMesg = error_message;
		final CurrentPredictionEntryContainer container = data;
		// The callback may arrive on the worker thread, so dialog and view work is posted to the
		// UI thread, with the arguments copied to finals for the runnable.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostCurrentPredictionFileParse(container,err, errMesg, errorCode);
			}
		});
		_gsd = null;
	}

	private void PostCurrentPredictionFileParse(CurrentPredictionEntryContainer data,
			                                     boolean error,
			                                     String errMesg, int errorCode) {
		try {
			_activity.dismissDialog(0);
		} catch (Exception ex) {
		}
		if (error) {
			// error code 2: trial version expired
			if(errorCode == 2) {
				String name = AppType.getPackageName();
				// The empty first argument and the package name from AppType select the upgrade
				// URL.
				String url = RestUrls.getInstance().getUpdateToPaidUrl("", name);
				AskAndLaunchBrowser alb = new AskAndLaunchBrowser(_activity, "Trial Version Expired", 
						errMesg, url);
				alb.execute();
			}
			else {
				String err = "Error:";
				if (errMesg != null) {
					err += errMesg;
				}

				_activity.prepareInfoDialog("Error", err, _askAndShowCachedData);
				_activity.showDialog(1);				
			}
		} else if (data != null) {
			_builder.buildView(data);
		}
	}

	public void OnActivityPause() {
		if (_gsd != null) {
			_gsd.cancel();
			_gsd = null;
		}
	}
}
