/*
 * Fetches current prediction data for one station, either from a cached file or by download,
 * parses it with CurrentPredictionXmlParser and reports the container and error state to a
 * listener. The object is also the downloader's and the parser's listener: downloadFinished starts
 * the parse, and fileParsed stores the container, the error flag, the message and the code. After
 * executeBody returns, execute hands the listener whatever those callbacks have stored. After a
 * successful parse of downloaded data, the temporary file is copied into the cache. The catalog
 * type chooses the date format, the parser's timestamp flag and which URL builder is used.
 */
package milator.marineweather;

import android.content.Context;

import java.util.Vector;

import milator.network.AsynchronousFileDownloader;
import milator.network.FileDownloader;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.DateTimeUtil;
import milator.util.FileUtil;

public class GetCurrentStationData implements Cancellable, Runnable, FileDownloader, CurrentPredictionXmlParserListener {
  /**
   * Interval types. CUSTOM gets no range in setBeginEndDate, so both dates come from the current
   * time until setInterval is called.
   */
  public static final int DAILY = 0;
  public static final int WEEKLY = 1;
  public static final int MONTHLY = 2;
  public static final int CUSTOM = 3;
  private String _stationId;
  private int _intervalType;
  private GetCurrentStationDataListener _listener;
  private boolean _cancelled;
  private boolean _err;
  private String _errMsg;
  private CurrentPredictionEntryContainer _container;
  private AsynchronousFileDownloader _asfd;
  private boolean _readCached;
  /**
   * Value 2 selects the active-station URLs, dates with no separator and the parser's
   * activeStationData flag; value 1 gives dates joined by "-". Any other value leaves the dates
   * empty.
   */
  private int _catalogType;
  private CurrentPredictionXmlParser _cpxmlparser;
  private int _errorCode;
  
  private String _beginDate;
  private String _endDate;
  /**
   * Holds the download's temporary path; it stays null for cached reads, so nothing is copied back
   * into the cache.
   */
  private String _copyToCacheFromFile;
  private Context _callingContext;
  
  private GetOrdersString _gos = null;
  
  public GetCurrentStationData(String stationId, int intervalType, GetCurrentStationDataListener listener,boolean readCached, int catalogType, Context callingContext) {
    _stationId = stationId;
    _intervalType = intervalType;
    _listener = listener;
    _readCached = readCached;
    _catalogType = catalogType;
    _callingContext = callingContext;
    _cancelled = false;
    _err = false;
    _errMsg = "";
    _errorCode = -1;
    _container = null;
    _asfd = null;
    _cpxmlparser = null;
    _beginDate = "";
    _endDate = "";
    _copyToCacheFromFile = null;
    
    setBeginEndDate(_intervalType);
  }

  private void setBeginEndDate (int intervalType) {
    long currentTime = System.currentTimeMillis();
    long beginTime = currentTime;
    long endTime = currentTime;
    if (intervalType == DAILY) {
      // 24 × 60 × 60 × 1000 ms, so the range ends exactly one day after now.
      long timeInADay = 86400000L;
      endTime = beginTime+timeInADay;
    } else if (intervalType == WEEKLY) {
      // 6 days
      long timeInWeek = 518400000L;
      endTime = beginTime + timeInWeek;
    } else if (intervalType == MONTHLY) {
      // 30 days
      long timeInMonth = 2592000000L;
      endTime = beginTime + timeInMonth;
    }
    
    setInterval(beginTime, endTime);
  }
  
  /**
   * Public, so a caller can replace the range after construction, for example for CUSTOM. A
   * catalog type other than 1 or 2 leaves the earlier strings unchanged.
   */
  public void setInterval(long beginTime, long endTime) {
    if (_catalogType == 2) {
      _beginDate = DateTimeUtil.timeAsYYYYMMDD(beginTime,"");
      _endDate = DateTimeUtil.timeAsYYYYMMDD(endTime,"");      
    } else if (_catalogType == 1) {
      _beginDate = DateTimeUtil.timeAsYYYYMMDD(beginTime,"-");
      _endDate = DateTimeUtil.timeAsYYYYMMDD(endTime,"-");
    }        
  }
  
  private boolean getCancelled () {
    return _cancelled;
  }
  
  /**
   * Set the object to cancelled status.
   */
  public void cancel() {
    _cancelled = true;
    // The downloader and the parser are cancelled in separate try blocks, so a failure in one does
    // not skip the other.
    try {
      if (_asfd != null) {
        _asfd.cancel();
        _asfd = null;
      }
    } catch (Exception e) {     
    }
    
    try {
      if (_cpxmlparser != null) {
        _cpxmlparser.cancel();
        _cpxmlparser = null;
      }
    } catch (Exception e) {
    }
  }
  
  private void saveToCacheIfNecessary () {
    // if we read from the cache, our data was already in there.
    if (!_readCached) {
      try {
        if (_copyToCacheFromFile != null) {
          WeatherDb weatherDb = WeatherDb.getInstance();
          if (!weatherDb.prepareCacheDir()) {
            // can't get cache dir ready.
            return;
          }
          
          String cacheFile = weatherDb.getCacheFileUrl(_stationId,_catalogType);
          // A failed copy is ignored; caching does not change the result reported to the listener.
          FileUtil.CopyFile(_copyToCacheFromFile, cacheFile);
        }
      } catch (Exception e) {
        
      }
    }
  }
  
  // File parser listener implementation.
  public void fileParsed (CurrentPredictionEntryContainer container, boolean err, String errMsg, int errorCode) {
    // The code is always overwritten, while messages are appended, so download and parse messages
    // pile up. On success the cache copy is made before the container is stored.
    _err = err;
    _errorCode = errorCode;
    if (err) {
      _errMsg += errMsg;
    } else {
      saveToCacheIfNecessary();
      _container = container;
    }
  }

  private void parseDataFromFile(String filepath) {
    //Call to the XML parser  passing this object as a # listener # object
    boolean activeStationData = _catalogType == 2;
    _cpxmlparser = new CurrentPredictionXmlParser(filepath,this,activeStationData); //create parser objecy
    // Runs the parser on the current thread, so unless it is cancelled, fileParsed has run before
    // this returns.
    _cpxmlparser.execute(); //execute
  }
  
  public void downloadFinished(String filePath, boolean err, String errMsg) {
    // On failure the parser is never started, so _container stays null.
    _err = err;
    if (err) {
      _errMsg += errMsg;
    }
    else {
      //The file has been correctly downloaded so we
      // just call the Parse Method passing the name of the file
      // downloaded as parameter
      parseDataFromFile(filePath);
    }
  }

  private void readCachedData() {
    WeatherDb weatherDb = WeatherDb.getInstance();

    String cachedFile = weatherDb.getCacheFileUrl(_stationId,_catalogType);
    if (!FileUtil.exists(cachedFile)) {
      // This message replaces any earlier text instead of adding to it.
      _err = true;
      _errMsg = "Cached data does not exist for this station.";
    } else {
      parseDataFromFile(cachedFile);
    }
  }
  
  private String getOrdersString() {
    // Built once and reused; both URL builders below call this method.
    if (_gos == null) {
      _gos = new GetOrdersString();
      _gos.execute(_callingContext);
    }
    
    return _gos.getOrdersString();
  }
  /**
   * Read the station data from the cache or download and parse it.
   */
  private void executeBody() {
    if (_readCached) {
      readCachedData();
    } else {
      // go get the data.
      WeatherDb weatherDb = WeatherDb.getInstance();
      
      // Without the temporary directory nothing is downloaded, and execute reports the error.
      if (!weatherDb.prepareWeatherDb()) {
        _err = true;
        _errMsg += "Error creating tmp weather cache dir.";
        return;
      }
      
      String destFile = weatherDb.getTmpFileUrl();
      Vector keyList = MapDb.getInstance().getKeyList();

      RestUrls restUrls = RestUrls.getInstance();      
      
      String urlBase = null;
      Vector parameters = null;
      // Active stations (catalog 2) use the current-station URL without the date range; every
      // other catalog uses the tidal-current URL with the begin and end dates.
      if (_catalogType == 2) {
        urlBase = restUrls.getCurrentStationUrlBase();
        parameters = restUrls.getCurrentStationUrlParameters(keyList, _stationId, getOrdersString());
      } else {
        urlBase = restUrls.getTidalCurrentStationDataHttpUrlBase();
        parameters = restUrls.getTidalCurrentStationDataHttpUrlParameters(keyList,_stationId,_beginDate,_endDate,getOrdersString());       
      }
      
      // Recorded so that fileParsed can copy this file into the cache once it parses without
      // error.
      _copyToCacheFromFile = destFile;
      _asfd = new AsynchronousFileDownloader(this,urlBase,destFile,parameters);
      // Parameters are sent as a POST request.
      _asfd.setUsePost(true);
      _asfd.execute();
    }
  }

  /**
   * Fetch the station data, notifying the listener as necessary.
   */
  public void execute() {
    try {
      executeBody();
      if (!getCancelled()) {
        // Reports whatever the downloader and parser callbacks have stored by now; _container is
        // still null if they have not run.
        _listener.currentStationData(_container, _err, _errMsg, _errorCode);
      }
    } catch (Exception e) {
      // Exceptions from executeBody or from the listener call above lead to one more call with a
      // null container.
      if (!getCancelled()) {
        _err = true;
        _errMsg += e.toString();
        _listener.currentStationData(null, _err, _errMsg, _errorCode);        
      }
    }
  } // execute method
  
  /**
   * Lets the fetch run on its own thread through a Runnable.
   */
  public void run() {
    execute();
  }
}
