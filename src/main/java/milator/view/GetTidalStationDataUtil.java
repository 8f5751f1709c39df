/*
 * Fetches high and low tide predictions for one station and shows them in a table. showTidalData
 * runs GetTidalStationData on its own thread under a cancellable progress dialog (id 0).
 * tidalStationData posts the result to the UI thread, where HighLowTideTableViewBuilder fills the
 * table. An expired trial leads to a browser upgrade prompt. Any other error shows dialog 1, whose
 * button offers cached data through dialog 2 when the cache holds this station. Unlike the
 * current-station counterpart, the cache lookup passes type 0 rather than the entry's type.
 */
package milator.view;

import android.content.DialogInterface;

import milator.marineweather.GetTidalStationData;
import milator.marineweather.GetTidalStationDataListener;
import milator.marineweather.HighLowTidePredictionContainer;
import milator.marineweather.StationEntry;
import milator.marineweather.WeatherDb;
import milator.storage.AppType;
import milator.storage.RestUrls;

class GetTidalStationDataUtil implements GetTidalStationDataListener {
	private ActivityWithBuiltInDialogs _activity;
	private HighLowTideTableViewBuilder _builder;

	private GetTidalStationData _gsd = null;
	private StationEntry _stationEntry;

	public GetTidalStationDataUtil(ActivityWithBuiltInDialogs activity,
			                                HighLowTideTableViewBuilder builder, 
			                                 StationEntry sEntry) {
		_activity = activity;
		_builder = builder;
		_stationEntry = sEntry;
	}

	/**
	 * HighLowTideActivity passes modes 0, 1 and 2 from its Daily, Weekly and Monthly items with
	 * refresh false; the cached-data prompt passes mode 0 with refresh true.
	 */
	public void showTidalData(int mode, boolean refresh) {
		_gsd = new GetTidalStationData(_stationEntry.getStationId(),
				                                   mode, this, refresh, _activity);

		_activity.prepareCancellableDialog("Loading", "Fetching station data.....", _gsd);
		_activity.showDialog(0);

		// Each call starts a new thread and does not cancel an earlier task, so callers cancel
		// first, as HighLowTideActivity.loadData does through OnActivityPause.
		Thread thread = new Thread(_gsd);
		thread.start();
	}

	private void askAndShowCachedData(boolean checkCache) {
		if(checkCache) {
			WeatherDb db = WeatherDb.getInstance();
			// Station type 0 is passed here, not _stationEntry.getType().
			if(!db.getCacheExists(_stationEntry.getStationId(), 
					                    0)) {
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
			try {
				_activity.dismissDialog(2);
			}
			catch(Exception ex) {				
			}
			showTidalData(0, true);
		}
	};

	/**
	 * Attached to the error dialog, so after it closes the user can be offered cached data.
	 */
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
	public void tidalStationData(HighLowTidePredictionContainer data,
			                                         boolean error, String error_message,
			                                         int errCode) {
		final boolean err = error;
		final int errorCode = errCode;
		final String errMesg = error_message;
		final HighLowTidePredictionContainer container = data;
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostPredictionFileParse(container,err, errMesg, errorCode);
			}
		});
		// Cleared right after posting, so a later OnActivityPause won't cancel a task that has
		// already reported.
		_gsd = null;
	}

	private void PostPredictionFileParse(HighLowTidePredictionContainer data,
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
				String url = RestUrls.getInstance().getUpdateToPaidUrl("", name);
				AskAndLaunchBrowser alb = new AskAndLaunchBrowser(_activity, "Trial Version Expired", 
						errMesg, url);
				alb.execute();
			}
			else {
				// Builds "Error:" followed by the message, e.g. "Error:timeout"; a null message
				// leaves just "Error:".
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

	/**
	 * Called by HighLowTideActivity when it pauses, saves state or starts a new load.
	 */
	public void OnActivityPause() {
		if (_gsd != null) {
			_gsd.cancel();
			_gsd = null;
		}
	}
}
