/*
 * Refreshes and shows the item catalog. refreshCatalogList posts the order string, the MapDb key
 * list and the country code to the catalog URL on a background thread, behind a cancellable
 * dialog. setUrlText writes a successful response to the catalog file. PostDownloadProcessor then
 * runs on the UI thread, and on success it reloads that file through CatalogFileLoadWorker on
 * another thread. The download callbacks share _ahug and _downloadStatus, and every worker
 * callback hops back to the UI thread through runOnUiThread before touching dialogs or views.
 */
package com.example.dungeons;

import java.util.Vector;

import android.view.View;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.DownloadStatus;
import milator.network.HttpUrlTextReceiver;
import milator.storage.CatalogFileLoadListener;
import milator.storage.CatalogFileLoadWorker;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.FileUtil;

public class CatalogRefreshUtil implements CatalogFileLoadListener, HttpUrlTextReceiver {
  /**
   * Replaced on each refresh. unforeSeenException writes to this field directly, while setUrlText
   * gets the same object back as the request tag.
   */
  private DownloadStatus _downloadStatus = null;
  /**
   * Non-null only while a download is in flight, so CancelItemRefreshFromNetwork can report
   * whether it stopped anything.
   */
  private AsynchronousHttpUrlGetter _ahug = null;
  private Dungeons _activity = null;
  private String _tideCountryCode = "";
  /**
   * Created and executed on first use only; every later refresh reuses the same instance.
   */
  private GetOrdersString _gos = null;
  /**
   * Given to the cancellable dialog so that cancelling stops the download and dismisses dialog 0.
   */
  private Cancellable _cancelItemRefreshFromNetwork = new Cancellable() {
     @Override public void cancel() { CancelItemRefreshFromNetwork(); }
  };

  public CatalogRefreshUtil(Dungeons activity, String tideCountryCode) {
    _activity = activity;
    _tideCountryCode = tideCountryCode;
    _downloadStatus = null;
    _ahug = null;
  }


  private String getOrdersString() {
    if(_gos == null) {
      _gos = new GetOrdersString();
      _gos.execute(_activity);
    }
    return _gos.getOrdersString();
  }


  public void refreshCatalogList() {
    RestUrls ru = RestUrls.getInstance(); 

    String orderString = getOrdersString();
    Vector keyList = MapDb.getInstance().getKeyList();
    String catalogHttpUrlBase = ru.getCatalogHttpUrlBase(); 
    Vector catalogHttpUrlParameters = ru.getCatalogHttpUrlParameters(orderString, keyList, _tideCountryCode);           
    
    // Set up the UI
    _activity.prepareCancellableDialog("Refreshing catalog list.", 
				  "Please wait while we refresh the list of available items...", _cancelItemRefreshFromNetwork);
    _activity.showDialog(0);

    // Launch the network operation
    _ahug = new AsynchronousHttpUrlGetter(this);
    _downloadStatus = new DownloadStatus();
    // The DownloadStatus passed to addPostUrl is the tag handed back in setUrlText, so success and
    // error land on this refresh's status.
    _ahug.setUsePost(true);
    _ahug.addPostUrl(_downloadStatus, catalogHttpUrlBase, catalogHttpUrlParameters);
    // The getter runs on its own thread, so setUrlText, allUrlsFetched and unforeSeenException
    // arrive off the UI thread.
    new Thread( _ahug ).start();
    return;
  }

  private boolean CancelItemRefreshFromNetwork() {
    boolean cancelledSomething = false;
    if(_ahug != null) {
      _ahug.cancel();
      cancelledSomething = true;
      _ahug = null;
    }

    // Activity.dismissDialog throws if that dialog was never shown, so the exception is swallowed.
    try {
      _activity.dismissDialog(0);
    }catch(Exception e) {}
    return cancelledSomething;
  }

  /**
   * Runs on the getter thread. Error text is appended to _errMsg rather than replacing it, so
   * several failures accumulate into one message.
   */
  public void setUrlText(Object tag, String url, String urlData, boolean error, String errString ) {
    DownloadStatus ds = (DownloadStatus)tag;
    if(error == true) {
      ds._succ = false;
      ds._errMsg += errString;
    } else {
      ds._succ = true;
      String fileUrl = RestUrls.getInstance().getCatalogFileUrl(_activity);
      try {
         FileUtil.writeStringToFile(fileUrl, urlData);
      } catch(Exception e) {
         ds._succ = false;
         String emsg = "Error writing catalog file to disk: " + e.toString() + "  +fileurl=" + fileUrl;
         ds._errMsg += emsg;
      }        
    }

    return;
  }

  public void allUrlsFetched() {
    schedulePostDownloadProcessor();
  }

  public void unforeSeenException(String exception) { 
    _downloadStatus._succ = false;
    _downloadStatus._errMsg += exception;
    schedulePostDownloadProcessor();
  }

  /**
   * Dialogs and views may only be touched on the UI thread, hence the hop through runOnUiThread.
   */
  private void schedulePostDownloadProcessor() {
    PostDownloadProcessor pdp = new PostDownloadProcessor(_downloadStatus);    
    _activity.runOnUiThread(pdp);
  }

  private class PostDownloadProcessor implements Runnable {
    DownloadStatus _ds = null;
    public PostDownloadProcessor(DownloadStatus ds) {
       _ds = ds;
    }
    public void run() {
      // Clearing this first means a late cancel after completion reports nothing cancelled.
      _ahug = null;
      try {
         _activity.dismissDialog(0);
      }  catch(Exception e){}

      // present error if there is any, otherwise continue on.

      if( _ds._succ == true) {
          // Passing true forces a reload of the file just written, even if MapDb still holds an
          // older catalog.
          buildCatalogViewFromFileIfExists(true);
      } else {
        String msg = "Error occured while refresing the map list." + _ds._errMsg;
	_activity.prepareInfoDialog("Error", msg, null);
        _activity.showDialog(1);
      }
      return ;
    }
  }

  /**
   * Shows the refresh button at once; it is hidden again only after a catalog loads successfully
   * from file.
   */
  public void setUpView() {
    _activity.setRefreshButtonVisibility(View.VISIBLE);
    buildCatalogViewFromFileIfExists(false);
  }

  /**
   * Shows the catalog already held in MapDb unless a refresh happened;
   * otherwise loads the catalog file, if present, on a worker thread.
   */
  private void buildCatalogViewFromFileIfExists(boolean refreshed) {
    Vector catalog = MapDb.getInstance().getCatalog();
    if( (catalog != null) && (refreshed == false) ) {
      _activity.updateCatalog(catalog);
      return;
    }
    
    String fileUrl = RestUrls.getInstance().getCatalogFileUrl(_activity);
    // Without a cached file, only the refresh button is left for the user.
    if(FileUtil.exists(fileUrl) == false) {
      // No cached catalog, so continue with refresh in app option. 
      _activity.setRefreshButtonVisibility(View.VISIBLE);
      return;
    }

    // Load the file in the background while a progress dialog is shown.
    _activity.prepareNonCancellableProgressDialog("Loading from disk.",
                                     "Please wait while we load the list of available items from file...");
    _activity.showDialog(3);

    // The worker reports back through catalogFileLoaded.
    CatalogFileLoadWorker  clfw = new CatalogFileLoadWorker(fileUrl, this);
    new Thread(clfw).start();
    return;
  }

  // Called from the worker thread; the result is handled on the UI thread.
  public void catalogFileLoaded(boolean succ, Vector vec, String mesg) {
    PostCatalogListFromFileRefreshed pf = new PostCatalogListFromFileRefreshed(succ, vec, mesg);
    _activity.runOnUiThread(pf);
  }

  private class PostCatalogListFromFileRefreshed implements Runnable {
    boolean _succ;
    Vector _vec = null;
    String _mesg = null;

    PostCatalogListFromFileRefreshed(boolean succ, Vector vec, String mesg) {
       _succ = succ;
       _vec = vec;
       _mesg = mesg;
    }
    public void run() {
      PostCatalogListFromFileRefreshedBody(_succ, _vec, _mesg);
    }
  }

  /**
   * A failure shows the worker's message in dialog 1. A success with a null vector only dismisses
   * the progress dialog. Otherwise the catalog is stored in MapDb, so the next setUpView shows it
   * without reading the file, and billing is prepared only after the list is displayed.
   */
  private void PostCatalogListFromFileRefreshedBody(boolean succ, Vector vec, String errorMesg) {
    try {
      _activity.dismissDialog(3);
    } catch (Exception e) {}


    if(succ == false) {
      _activity.prepareInfoDialog("Error", errorMesg, null);
      _activity.showDialog(1);
    } else {
      // Delegate setting of the list to the Dungeons class.
      if(vec != null) {
	_activity.setRefreshButtonVisibility(View.GONE);
	MapDb.getInstance().setCatalog(vec);
        _activity.updateCatalog(vec);
	_activity.prepareInAppBilling();
      }
    }
    
    return;
  }
}
