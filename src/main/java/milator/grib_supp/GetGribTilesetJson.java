/*
 * Fetches the tileset JSON for one forecast type and turns it into the list of prediction times
 * offered to the user. fetch shows cancellable dialog 0 and runs the download on a new thread; the
 * bytes are decoded, parsed into Triplets of (Long seconds, description, level) and the JSON is
 * cached at the path given by preferences. When the network fails, the cached file is parsed
 * instead, and a parse that succeeds turns the result into a success. A changed updateTime clears
 * the forecast's prediction cache through RouteDbOperation. The result goes to the UI thread: a
 * success calls predictionTimeColumnArray at once, while an error shows dialog 1 and calls
 * tilesetErrorStatus only when that dialog is dismissed.
 */
package milator.grib_supp;

import android.content.DialogInterface;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import milator.appirater.FeatureFlag;
import milator.routeimport.RouteDbOperation;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.HttpUtil;
import milator.util.MapConsts;
import milator.util.Pair;
import milator.util.StringUtil;
import milator.util.Triplet;
import milator.view.ActivityWithBuiltInDialogs;

class GetGribTilesetJson {
	interface GetGribTilesetJsonListener {
		public void predictionTimeColumnArray(Vector predColMap);
		public void tilesetErrorStatus(int status);
	}

	static final int GribTileSetSuccess = 0;
	static final int GribTileSetError = 1;
	static final int GribDownloadCancelled = 2;
	
	private ActivityWithBuiltInDialogs _activity;
	private int _forecastType;
	
	private GetGribTilesetJsonListener _listener;
	
	/**
	 * Runs from the error dialog's button, so a failure reaches the listener only after the user
	 * dismisses it.
	 */
	private DialogInterface.OnClickListener _callbackOnFailure = 
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				_activity.removeManagedDialog(1);
			} catch (Exception e){
			}
			if (_listener != null) {
				_listener.tilesetErrorStatus(GribTileSetError);
			}
		}
	};
		
	/**
	 * Static, so it applies to every instance; while true only times inside the window from now to
	 * three days and three hours ahead are kept.
	 */
	private static boolean s_keepOnlyFuturePreds = true;
	
	/**
	 * Set by the dialog's cancel and cleared at the start of each fetch.
	 */
	private boolean _cancelled = false;
	private Cancellable _cancelJsonDownload = new Cancellable() {
		public void cancel() {
			cancelFetchOverNetwork();
		}
	};
	
	GetGribTilesetJson(ActivityWithBuiltInDialogs activity, GetGribTilesetJsonListener listener, int forecastType) {
		_activity  = activity;
		_listener = listener;
		_forecastType = forecastType;
	}

	
	private static Pair parseGribTilesetJson(String gribTilesetJson, int forecastType) {
		Vector predColmArray = null;	
		String lastUpdateTime = "";
		
		try {
			JSONObject jsonObj = new JSONObject(gribTilesetJson);
			java.util.Date date = new java.util.Date();
			// All times here are in seconds: the window ends 3*86400 + 3*3600 = 270000 s after
			// now.
			long currentTimestamp = date.getTime()/1000;
			long windEndStamp = currentTimestamp + 3*86400;
			long stopReadingTimestamp = windEndStamp + 3*3600;
			
			// A missing key makes getJSONArray throw, which ends in a null return.
			String windDataKey = MapConsts.WeatherForecastConsts.getPredColMapKeyInJson(forecastType);
			JSONArray jsonArray = jsonObj.getJSONArray(windDataKey);
			if (jsonArray != null) {
				predColmArray = new Vector();
				int numIndices = jsonArray.length();
				for (int i = 0; i < numIndices; i++) {
					JSONArray timeStampArray = jsonArray.getJSONArray(i);
					String timeString = timeStampArray.getString(0);
					String timeDescString = timeStampArray.getString(1);
					String levelString = null;
					
					// The level is optional and stays null when an entry has fewer than three
					// fields.
					if (timeStampArray.length() >= 3)
						levelString = timeStampArray.getString(2);
					
					long timeVal = Long.parseLong(timeString);
					if (s_keepOnlyFuturePreds) {
						if (timeVal < currentTimestamp) {
							// Past times are skipped, but the first time beyond the window ends
							// the loop, so later entries are not read even if they fall inside it.
							continue;
						} else if (timeVal > stopReadingTimestamp) {
							break;
						}
					}
					
					// Boxed as a Long so the first element can be read back as a Number when the
					// times are shown.
					Long val = new Long(timeVal);
					Triplet timeV = new Triplet(val, timeDescString, levelString);
					predColmArray.addElement(timeV);
				}
			}
			if (jsonObj.has("updateTime")) {
				lastUpdateTime = jsonObj.getString("updateTime");
			}
			// A Vector emptied by the time filter is still returned and counts as valid; null
			// comes back only when parsing throws.
			if (predColmArray != null)
				return new Pair(predColmArray, lastUpdateTime);
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Reads the updateTime of the cached file; any failure or a missing field gives an empty
	 * string.
	 */
	private static String getLastUpdateTime(int forecastType) {
		String updateTime = "";
		try {
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			String filePath = prefs.getGribTilesetJsonFilePath(forecastType);
			String text = FileUtil.readBlcTextFromFile(filePath);
			if (text != null) {
				Pair pair = parseGribTilesetJson(text, forecastType);
				if (pair != null) {
					updateTime = (String) pair.second;
				}
			}
		} catch (Exception e) {
			/*QuietException*/
		}
		return updateTime;
	}
	
	private void fetchOverNetwork() {
		boolean errFlag = false;
		String errorStr = "";
		
		byte[] bytes = null;
		try {
			String windGribTilesetJsonUrl = RestUrls.getInstance().getWindGribTilesetJsonUrl(_forecastType);
			HttpUtil httpUtil = new HttpUtil();
			bytes = httpUtil.fetchUrlData(windGribTilesetJsonUrl);
		} catch (Exception e) {
			errFlag = true;
			errorStr = e.toString();
		}
		
		setUrlData(bytes, errFlag, errorStr);
	}
	
	private void setUrlData(byte[] byteArray, boolean errorFlag, String errorStr) {
		boolean err = false;
		String errDescription = "";
		
		Vector predTimeStampsV = null;
		
		String newUpdateTime = "";
		
		if (errorFlag) {
			if (errorStr == null)
				errorStr = "";
			err = true;
			errDescription = errorStr;
			// Network failure: the cached file is parsed instead, and if that works the error is
			// cleared so the listener gets the cached times.
			try {
				TrackStorePreferences prefs = TrackStorePreferences.getInstance();
				String filePath = prefs.getGribTilesetJsonFilePath(_forecastType);
				String jsonText = FileUtil.readBlcTextFromFile(filePath);
				if (jsonText != null) {
					Pair pair = parseGribTilesetJson(jsonText, _forecastType);
					if (pair != null)
						predTimeStampsV = (Vector) pair.first;
				}
				if (predTimeStampsV != null) {
					err = false;
					errDescription = "";
				}
			} catch (Exception e) {
				/*QuietException*/
			}
		} else { 
			String jsonText = "";
			try {
				// Network bytes are decoded here the same way the cached file is read back with
				// readBlcTextFromFile.
				jsonText = StringUtil.BlcDataToNsString(byteArray);
				Pair pair = parseGribTilesetJson(jsonText, _forecastType);
				if (pair != null) {
					predTimeStampsV = (Vector) pair.first;
					newUpdateTime = (String)pair.second;
				}
			} catch (Exception e) {
				/*QuietException*/
			}
			if (predTimeStampsV == null) {
				err = true;
				errDescription = "Wind Grib Json is invalid.";
			} else {
				try {
					// Read before the new file is written, since getLastUpdateTime parses that
					// same file; an updateTime "A" cached and "B" fetched clears the cache, while
					// two missing fields compare equal and keep it.
					String oldUpdateTime = getLastUpdateTime(_forecastType);
					boolean deleteCache = !oldUpdateTime.equals(newUpdateTime);						
						
					TrackStorePreferences prefs = TrackStorePreferences.getInstance();
					String filePath = prefs.getGribTilesetJsonFilePath(_forecastType);
					// Saves the whole fetched text, not the filtered list, so later reads filter
					// against their own current time.
					FileUtil.writeBlcTextToFile(filePath, jsonText);
					
					if (deleteCache) {
						deleteWindPredictionCache();
					}
				} catch (Exception e) {
					err = true;
					errDescription = e.toString();
				}
			}
		}
		
		
		// Final copies so the Runnable can carry the results to the UI thread.
		final boolean errFlagArg = err;
		final String errStrArg = errDescription;
		final Vector predColMapArg = predTimeStampsV;
		
		_activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	PostTileJsonVerify(errFlagArg, errStrArg, predColMapArg);
		    }
		});
	}
	
	void PostTileJsonVerify(boolean error, String errDescription, Vector predColMap) {
		int status = GribTileSetError;
		// After a cancel the result is dropped: no dialog change and no callback.
		if (_cancelled) {
			return;
		}
		try {
			_activity.removeManagedDialog(0);
		} catch (Exception e){
		}
		
		if (error) {
			_activity.prepareInfoDialog("Error Fetching Wind Grib Json.", 
													errDescription, _callbackOnFailure);
			_activity.showDialog(1);
		} else {
			status = GribTileSetSuccess;
			_activity.significantEventForRating(FeatureFlag.WIND_OVERLAY_ENABLED, false);
		}
		// Only success reaches the listener here; an error is reported through _callbackOnFailure
		// once the user dismisses the error dialog.
		if (_listener != null && status == GribTileSetSuccess) {
			_listener.predictionTimeColumnArray(predColMap);
		}
	}

	private void cancelFetchOverNetwork() {
		// Only marks the fetch; the download thread keeps running and its result is discarded in
		// PostTileJsonVerify.
		_cancelled = true;
		try {
			_activity.removeManagedDialog(0);
		} catch (Exception e) {
		}
	}
		
	private void deleteWindPredictionCache() {
		final int windEcmwfPredictionDataForTrackFromServerPropertiesCache = 12;
		final int windGfsPredictionDataForTrackFromServerPropertiesCache = 13;
		final int waveEcmwfPredictionDataForTrackFromServerPropertiesCache = 15;
		final int wavePacwestPredictionDataForTrackFromServerPropertiesCache = 18;
		final int wavePnwPredictionDataForTrackFromServerPropertiesCache = 19;
		final int windEcmwfPptgPredictionDataForTrackFromServerPropertiesCache = 20;
		
		// Map the forecast type to the cache that holds its prediction data.
		int numCacheType = -1;
		// Checked in this order, so a type matching more than one test takes the first branch;
		// when none matches, -1 is passed on.
		if (_forecastType == 0)
			numCacheType = windEcmwfPredictionDataForTrackFromServerPropertiesCache;
		else if (1 == _forecastType)
			numCacheType = windGfsPredictionDataForTrackFromServerPropertiesCache;
		else if (MapConsts.WeatherForecastConsts.isPptgForecastType(_forecastType)) {
			numCacheType = waveEcmwfPredictionDataForTrackFromServerPropertiesCache;
		} else if (6 == _forecastType) {
			numCacheType = wavePacwestPredictionDataForTrackFromServerPropertiesCache;
		} else if (7 == _forecastType) {
			numCacheType = wavePnwPredictionDataForTrackFromServerPropertiesCache;
		} else if (MapConsts.WeatherForecastConsts.isECMWFPptgForecastType(_forecastType)) {
			numCacheType = windEcmwfPptgPredictionDataForTrackFromServerPropertiesCache;	
		}
		RouteDbOperation rdo = new RouteDbOperation(numCacheType,
				null);
		// Runs synchronously on the calling thread, here the download thread.
		rdo.run();
	}	
		
	void fetch() {
		String msg = "Fetching " + MapConsts.WeatherForecastConsts.getForecastTypeToName(_forecastType) + " Prediction Data...";
		// Reset so a cancel from an earlier fetch does not drop this result.
		_cancelled = false;
		// Cancelling the dialog routes to cancelFetchOverNetwork.
		_activity.prepareCancellableDialog(msg, msg, _cancelJsonDownload);
		_activity.showDialog(0);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				fetchOverNetwork();
			}
		});
		thread.start();
	}
}
