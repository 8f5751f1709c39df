package milator.grib_supp;

import android.content.DialogInterface;

import org.json.JSONObject;

import milator.routeimport.RouteDbOperation;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.HttpUtil;
import milator.util.Pair;
import milator.util.StringUtil;
import milator.view.ActivityWithBuiltInDialogs;

//
// A handler which sends a Json Fetch request to the network
//
// The request is performed in a background thread, and the result is reported on the UI thread.
//
class GetLakeTempJson {

  // Callback invoked once fetching the lake temp tileset Json has finished
  interface GetLakeTempJsonListener {
    /**
     * Called on the UI thread once both the raster (typeId 0) and vector (typeId 1) fetches have
     * finished. It receives true only if both succeeded. On failure it is called only after the
     * user dismisses the error dialog.
     */
    void lakeTempTileSetFetched(boolean success);
  }

  private ActivityWithBuiltInDialogs  _activity;
  private GetLakeTempJsonListener     _listener;

  /**
   * Per-type result state: _rasterStatus tracks typeId 0 and _vectorStatus tracks typeId 1.
   */
  int   _vectorStatus;
  int   _rasterStatus;

  private static final int   OperationInProgress = 0;
  private static final int   OperationFinishedWithSuccess = 1;
  private static final int   OperationFinishedWithError = 2;

  GetLakeTempJson(ActivityWithBuiltInDialogs activity,
                  GetLakeTempJsonListener listener)
  {
    this._activity = activity;
    this._listener = listener;

    // Both start in progress so the completion check waits for both threads before reporting.
    this._rasterStatus = OperationInProgress;
    this._vectorStatus = OperationInProgress;
  }

  static final int GribTileSetError       = 1;
  static final int GribTileSetSuccess     = 0;
  static final int GribDownloadCancelled  = 2;

  private DialogInterface.OnClickListener  _callbackOnFailure = new DialogInterface.OnClickListener()
  {
    public void onClick(DialogInterface dialog, int id)
    {
      try {
        // Dialog 1 is the error info dialog shown by PostCheckIfBothFinished. A failure to remove
        // it is ignored.
        _activity.removeManagedDialog(1);
      }
      catch (Exception nod) {
      }

      if (_listener != null) {
        _listener.lakeTempTileSetFetched(false);
      }
    }
  };

  private boolean     _cancelled = false;
  private Cancellable _cancelJsonDownload = new Cancellable() {
    public void cancel()
    {
      cancelFetchOverNetwork();
    }
  };

  // The user has cancelled the download - mark it and make the progress dialog disappear
  private void cancelFetchOverNetwork()
  {
    // Only marks the flag and closes the progress dialog. The fetch threads keep running, but
    // their results are dropped.
    _cancelled = true;
    try {
      _activity.removeManagedDialog(0);
    }
    catch (Exception nod) {
    }
  }

  /**
   * Returns Pair(TRUE, updateTime) when the text parses as a JSON object, with updateTime "" if
   * the key is absent. Returns null on any parse failure, so callers treat null as invalid.
   */
  private static Pair parseGribTilesetJson(String gribTilesetJson)
  {
    Boolean success;
    String  updateTime;
    Pair res = null;

    try {
      JSONObject  obj = new JSONObject(gribTilesetJson);
      if (obj.has("updateTime"))
        updateTime = obj.getString("updateTime");
      else
        updateTime = "";

      success = new Boolean(true);
      res = new Pair(success, updateTime);
    }
    catch (Exception nod) {
      res = null;
    }

    return res;
  }

  /**
   * Reads the cached tileset Json for typeId. Yields "" if the file is missing, unreadable or not
   * valid Json.
   */
  private static String getLastUpdateTime(int typeId)
  {
    String  updateTime = "";

    try {
      TrackStorePreferences p = TrackStorePreferences.getInstance();
      String filePath = p.getLakeTempTilesetJsonFilePath(typeId);
      String jsoncontents = FileUtil.readBlcTextFromFile(filePath);
      if (jsoncontents != null) {
        Pair parseResult = parseGribTilesetJson(jsoncontents);
        if (parseResult != null) {
          updateTime = (String) parseResult.second;
        }
      }
    }
    catch (Exception nod) {
    }

    return updateTime;
  }

  /**
   * Runs on a fetch thread; every outcome, including an exception, ends in setUrlData.
   */
  private void fetchOverNetwork(int typeId)
  {
    byte[]            gribTilesetJsonData = null;
    boolean           errFlag = true;
    String            errMsg = "";

    try {
      RestUrls          urls = RestUrls.getInstance();
      String gribTilesetUrl = urls.getLakeTempTilesetJsonUrl(typeId);

      HttpUtil fetchGribTilesetJson = new HttpUtil();

      gribTilesetJsonData = fetchGribTilesetJson.fetchUrlData(gribTilesetUrl);

      // errFlag is set to false even if the gribTilesetJsonData is null;
      // the subsequent analysis of the Json rectifies that (and marks errFlag to true if needed)
      errFlag = false;
      errMsg = "";
    }
    catch (Exception nod) {
      errFlag = true;
      errMsg = nod.toString();
      gribTilesetJsonData = null;
    }

    // Either success or failure, process the result and report it on the main thread
    setUrlData(gribTilesetJsonData, errFlag, errMsg, typeId);
  }

  /**
   * Still on the fetch thread, so file I/O and cache deletion happen off the UI thread. Only the
   * status update is posted.
   */
  private void setUrlData(final byte[] gribTilesetJsonData, boolean isError, String errMsg, final int typeId)
  {
    // In case of error, use the cached version.
    //
    // If the download was successful, then verify the Json and write it

    String msgCopy = errMsg;

    if (isError) {

      boolean cachedDataValid = false;

      if (msgCopy == null)
        msgCopy = "";

      // try using the cached version on error
      try {
        TrackStorePreferences p = TrackStorePreferences.getInstance();
        String filePath = p.getLakeTempTilesetJsonFilePath(typeId);
        String jsoncontents = FileUtil.readBlcTextFromFile(filePath);
        if (jsoncontents != null) {
          Pair parseResult = parseGribTilesetJson(jsoncontents);
          if (parseResult != null) {
            // A parseable cached file turns a network error into success, and the earlier tileset
            // stays in use.
            cachedDataValid = true;
          }
        }

        if (cachedDataValid) {
          msgCopy = "";
          isError = false;
        }
      }
      catch (Exception nod) {
      }
    }
    else {
      String jsonData = "";
      boolean    downloadedDataValid = false;
      String updateTime = "";

      try {
        jsonData = StringUtil.BlcDataToNsString(gribTilesetJsonData);
        Pair parseResult = parseGribTilesetJson(jsonData);
        if (parseResult != null) {
          updateTime = (String) parseResult.second;
          downloadedDataValid = true;
        }
      }
      catch (Exception nod) {
      }

      if (!downloadedDataValid) {
        msgCopy = "Wind Grib Json is invalid.";
        isError = true;
      }
      else {
        // Save the thing away - even in error, need to notify the main thread about completion
        try {
          // Before updating this file, compare with the old one - the updateTime field in this  new file
          // needs to be different, otherwise the prediction would be the same
          //
          String lastUpdateTime = getLastUpdateTime(typeId);
          // If both the old and new files lack updateTime, both sides are "" and the prediction
          // cache is kept.
          boolean freezePrediction = lastUpdateTime.equals(updateTime);
          TrackStorePreferences p = TrackStorePreferences.getInstance();
          // The new Json is written even when the update time is unchanged.
          FileUtil.writeBlcTextToFile(p.getLakeTempTilesetJsonFilePath(typeId), jsonData);
          if (!freezePrediction) {
            // The update time changed, so the cached prediction is stale
            deleteWindPredictionCache(typeId);
          }
        }
        catch (Exception nod) {
          msgCopy = nod.toString();
          isError = true;
        }
      }
    }

    final boolean errFlagSetFinal = isError;
    final String errMsgSetFinal = msgCopy;

    // The completion check runs on the UI thread, so the two results are counted one after the
    // other.
    _activity.runOnUiThread(new Runnable() {
          public void run() {
            GetLakeTempJson.this.PostTileJsonVerify(errFlagSetFinal, errMsgSetFinal, typeId);
          }
        });
  }

  void PostTileJsonVerify(boolean errFlag, String errMsg, int typeId)
  {
    // A typeId other than 0 or 1 changes no status, and the check keeps waiting.
    if (typeId == 0)
      _rasterStatus = (!errFlag) ? OperationFinishedWithSuccess : OperationFinishedWithError;
    else if (typeId == 1)
      _vectorStatus = (!errFlag) ? OperationFinishedWithSuccess : OperationFinishedWithError;

    PostCheckIfBothFinished();
  }

  private void PostCheckIfBothFinished()
  {
    if (_cancelled)
      return;
    // The first result to arrive returns here. Only the second closes the progress dialog and
    // reports.
    if ((_rasterStatus == OperationInProgress) || (_vectorStatus == OperationInProgress)) {
      Dbg.println("Waiting for some operation to finish");
      return;
    }

    try {
      _activity.removeManagedDialog(0);
    }
    catch (Exception nod) {
    }

    if ((_rasterStatus == OperationFinishedWithSuccess) && (_vectorStatus == OperationFinishedWithSuccess)) {
      if (_listener != null) {
        _listener.lakeTempTileSetFetched(true);
      }
    }
    else {
      _activity.prepareInfoDialog("Error Fetching Lake Temp Json.",
                                  "Error Fetching Lake Temp Json.",
                                  _callbackOnFailure);
      _activity.showDialog(1); // Show the new dialog

    }
  }

  private void deleteWindPredictionCache(int typeId)
  {
    // Cache ids of the raster and vector predictions
    int windPredictionId = -1;
    if (0 == typeId)
      windPredictionId = 16;
    else if (1 == typeId)
      windPredictionId = 17;

    RouteDbOperation   dbop = new RouteDbOperation(windPredictionId, null);
    dbop.run();
  }

  private void startNewThreadToFetch(final int typeId)
  {
    // Resets the status so a repeated fetch() waits for fresh results.
    if (typeId == 0)
      _rasterStatus = OperationInProgress;
    else if (typeId == 1)
      _vectorStatus = OperationInProgress;

    Thread  t = new Thread(new Runnable() {
        public void run() {
          fetchOverNetwork(typeId);
        }
      });
    t.start();
  }

  void fetch()
  {
    _cancelled = false;
    _activity.prepareCancellableDialog("Fetching Lake Temps Prediction Data...",
                                       "Fetching Lake Temps Prediction Data...",
                                       _cancelJsonDownload);

    _activity.showDialog(0);

    // Both types are fetched in parallel, each on its own thread.
    startNewThreadToFetch(0);
    startNewThreadToFetch(1);
  }
}
