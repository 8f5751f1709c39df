/*
 * Fetches high/low tide predictions for one station, either by parsing a previously cached file or
 * by POSTing a request to a REST endpoint, saving the response to a temp file, parsing it, and
 * copying that file into the station's cache slot on success. execute() drives the flow: the
 * downloader calls downloadFinished, which starts the parser, which calls fileParsed. Results
 * build up in the shared fields _err, _errMsg, _errorCode and _container and go to the listener
 * after executeBody returns, unless cancel() was called first. The listener only gets a parsed
 * container if those callbacks have run before executeBody returns.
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

public class GetTidalStationData implements Cancellable, Runnable, FileDownloader, HighLowTideXmlParserListener {

    /**
     * Interval types choose how far the end date lies past the current time in setBeginEndDate;
     * CUSTOM leaves begin and end both at today until the caller supplies its own range through
     * setInterval.
     */
    public static final int DAILY = 0;
    public static final int WEEKLY = 1;
    public static final int MONTHLY = 2;
    public static final int CUSTOM = 3;

    private String _stationId;

    private int _intervalType;

    private GetTidalStationDataListener _listener;

    private boolean _readCached;

    private Context _callingContext;

    private boolean _cancelled;
    private boolean _err;
    private String _errMsg;
    private int _errorCode;

    private HighLowTidePredictionContainer _container;

    //Instances used by the execute() method
    private AsynchronousFileDownloader _asfd;
    private HighLowTideXmlParser _hltxmlparser;

    private String _beginDate;
    private String _endDate;

    /**
     * Temp download path, set only on the network path, and copied into the cache after a
     * successful parse; it stays null when reading from the cache.
     */
    private String _copyToCacheFromFile;

    /**
     * Created lazily by getOrdersString so its execute call runs at most once per instance.
     */
    private GetOrdersString _gos = null;

    public GetTidalStationData(String stationId, int intervalType, GetTidalStationDataListener listener,
            boolean readCached, Context callingContext) {

        _stationId = stationId;
        _intervalType = intervalType;
        _listener = listener;
        _readCached = readCached;
        _callingContext = callingContext;

        _cancelled = false;
        _err = false;
        _errMsg = "";
        _errorCode = -1;
        _container = null;

        _asfd = null;
        _hltxmlparser = null;

        _beginDate = "";
        _endDate = "";

        _copyToCacheFromFile = null;

        // Dates are taken from the clock at construction time, so a CUSTOM caller must call
        // setInterval before execute.
        setBeginEndDate(_intervalType);

    }

    private void setBeginEndDate(int interval) {

        //Get current date
        long startMillis = System.currentTimeMillis();

        long endMillis = startMillis;

        switch(interval) {

        case DAILY:
            // 86400000 ms is 24 * 60 * 60 * 1000, one day, so a DAILY range runs from today to
            // tomorrow.
            endMillis += 86400000L;
            break;

        case WEEKLY:
            //Six days past today
            endMillis += 518400000L;
            break;

        case MONTHLY:
            // 2592000000 ms is 30 days; the L suffix is required because the value exceeds the int
            // range.
            endMillis += 2592000000L;
            break;

        case CUSTOM:
            //Whoever created this interval type has to call setInterval themselves to set the dates!
            break;
        }

        // For CUSTOM, and for any unrecognised interval, start and end are equal, giving a one-day
        // range.
        setInterval(startMillis, endMillis);


    }

    /* Allow the start and end date to be explicitly specified */
    public void setInterval(long startMillis, long endMillis) {

        // Both bounds are reduced to date strings with "-" separators; the time of day is dropped
        // before they reach the request parameters.
        _beginDate =  DateTimeUtil.timeAsYYYYMMDD(startMillis, "-");
        _endDate = DateTimeUtil.timeAsYYYYMMDD(endMillis, "-");

    }

    private boolean getCancelled() {
        return _cancelled;
    }

    @Override
    public void cancel() {

        // The flag is set before stopping the workers so that execute suppresses the listener call
        // even if a callback is still running; failures while cancelling are ignored.
        _cancelled = true;

        try {
            if(_asfd != null) {
                _asfd.cancel();
                _asfd = null;
            }
        } catch (Exception e) {}

        try {
            if(_hltxmlparser != null) {
                _hltxmlparser.cancel();
                _hltxmlparser = null;
            }
        } catch (Exception e) {}

    }


    /**
     * Only the network path caches; if the cache dir cannot be prepared or the copy fails, the
     * error is swallowed so the parse result still reaches the listener.
     */
    private void saveToCacheIfNecessary() {

        //Execute only if the file was not read from the cache
        if(!_readCached) {

            try {

                //Save this file to the cache
                if(_copyToCacheFromFile != null) {

                    WeatherDb weatherDb = WeatherDb.getInstance();

                    if(!weatherDb.prepareCacheDir()) return;

                    // Index 0 selects the single cache slot per station that readCachedData also
                    // reads.
                    String targetCachedFileUrl = weatherDb.getCacheFileUrl(_stationId, 0);

                    FileUtil.CopyFile(_copyToCacheFromFile, targetCachedFileUrl);
                }

            } catch (Exception e) {}

        }

    }

    /**
     * Parser callback; the error flag and code overwrite earlier values while messages are
     * appended, and the file is cached before the container is stored, only when parsing
     * succeeded.
     */
    public void fileParsed(HighLowTidePredictionContainer container, boolean err, String errMessage, int errorCode) {

        _err = err;
        _errorCode = errorCode;

        if(err) {
            _errMsg += errMessage;
        } else {

            this.saveToCacheIfNecessary();

            _container = container;

        }

    }

    private void parseDataFromFile(String doneFileName) {

        _hltxmlparser = new HighLowTideXmlParser(doneFileName, this);
        _hltxmlparser.execute();

    }

    /**
     * Downloader callback; _errorCode is not touched here, so a failed download reports the
     * initial -1.
     */
    public void downloadFinished(String doneFileName, boolean err, String errMsg) {

        _err = err;

        if(err) {
            _errMsg += errMsg;
        } else {
            parseDataFromFile(doneFileName);
        }

    }

    //Read data from a cached file
    private void readCachedData() {

        //Obtain the cached file name
        WeatherDb weatherDb = WeatherDb.getInstance();
        String cachedFileUrl = weatherDb.getCacheFileUrl(_stationId, 0);

        // A missing cache file is an error that replaces any earlier message, and no parser runs,
        // so the listener receives a null container.
        if(!FileUtil.exists(cachedFileUrl)) {
            _err = true;
            _errMsg = "Cached data does not exist for this station.";
        } else {
            parseDataFromFile(cachedFileUrl);
        }

    }

    private String getOrdersString() {

        if(_gos == null) {
            _gos = new GetOrdersString();
            _gos.execute(_callingContext);
        }

        return _gos.getOrdersString();

    }

    private void executeBody() {

        if(_readCached) {
            readCachedData();
            return;
        }

        WeatherDb weatherDb = WeatherDb.getInstance();

        // Failing to create the temp dir aborts before any request is built.
        if(!weatherDb.prepareWeatherDb()) {
            _err = true;
            _errMsg += "Error creating tmp weather cache dir.";
            return;
        }

        String outputFileUrl = weatherDb.getTmpFileUrl();

        RestUrls restUrls = RestUrls.getInstance();

        ////////
        //Append the key list.
        MapDb mappingDb = MapDb.getInstance();
        Vector keyV = mappingDb.getKeyList();
        ///////

        _copyToCacheFromFile = outputFileUrl;

        String httpUrlBase = restUrls.getHighLowTideStationDataHttpUrlBase();

        //Obtain the list of parameters
        Vector urlParameterList = restUrls.getHighLowTideStationDataHttpUrlParameters(keyV, _stationId,
                _beginDate, _endDate, this.getOrdersString());


        _asfd = new AsynchronousFileDownloader(this, httpUrlBase, outputFileUrl, urlParameterList);
        // Parameters are sent as a POST body rather than in the query string.
        _asfd.setUsePost(true);
        _asfd.execute();

    }

    //This function blocks until the download is complete.
    public void execute() {

        try {

            this.executeBody();

            // The container may be null here when _err is set.
            if(!getCancelled()) {
                _listener.tidalStationData(_container, _err, _errMsg, _errorCode);
            }

        } catch(Exception e) {

            // Any exception from the body is turned into an error result with a null container,
            // again only when not cancelled.
            if(!getCancelled()) {
                _err = true;
                _errMsg += e.toString();

                //Invoke the listener only if the operation was not canceled!
                _listener.tidalStationData(null, _err, _errMsg, _errorCode);
            }

        }

    }

    public void run() {
        this.execute();
    }

}
