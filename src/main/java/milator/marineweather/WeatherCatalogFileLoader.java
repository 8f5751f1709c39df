/*
 * Loads one marine weather catalog file on the calling thread and reports the outcome to a
 * listener. execute, or run when used as a Runnable, calls loadFile, which resolves the file path
 * and subtype through the WeatherDb singleton. It then hands the file to a station-table parser or
 * a key-value parser, passing itself as their listener. The parsed callbacks and the error
 * branches of loadFile all write the same three result fields. execute forwards those fields, with
 * the request arguments and the resolved subtype, unless cancel was called meanwhile.
 */
package milator.marineweather;

import java.util.Vector;

import milator.rnccatalog.KeyValueFileParser;
import milator.rnccatalog.KeyValueFileParserListener;
import milator.util.Cancellable;

public class WeatherCatalogFileLoader implements Cancellable, Runnable, KeyValueFileParserListener, 
    StationTableParserListener {

    private int _countryCode ; 
    private int _catalogType ; 
    private String _key ;
    private WeatherCatalogFileLoaderListener _listener ; 
    private int _catalogFileType ; 
	
    private boolean _err ; 
    private String _errMsg ; 
    private boolean _cancelled ; 
	
    private KeyValueFileParser _kvfp ; 
    private StationTableParser _stp ;

    private Vector _resultsV ; 
	
    public WeatherCatalogFileLoader (int countryCode, int catalogType, String key, 
                                     WeatherCatalogFileLoaderListener listener) {
        _countryCode = countryCode ; 
        _catalogType = catalogType ; 
        _key = key ; 
        _listener = listener ; 
        // Stays at the unknown value, and is reported as such, when the catalog type is rejected
        // before the subtype lookup.
        _catalogFileType = WeatherDb.UNKNOWN_CATALOG_FILE_TYPE ; 
		
        _err = false ; 
        _errMsg = "" ; 
        _cancelled = false ;


        _kvfp = null ; 
        _stp = null ; 

        _resultsV = null ; 
    }

    public void cancel() {
        _cancelled = true ; 
    }

    public boolean getCancelled() {
        return _cancelled ; 
    }

    /**
     * Only the three tide and current catalog types are accepted. With the WeatherDbImpl
     * singleton, a key ending in .stn resolves to subtype 1 and any other key to subtype 0, and
     * each catalog's station-list and key-value constants share those values. For example, tidal
     * currents key abc.stn goes to the station-table parser and key top.top goes to the key-value
     * parser.
     */
    private void loadFile()  {
        WeatherDb weatherDb = WeatherDb.getInstance() ; 

        String fileUrl = weatherDb.getFileUrl(_countryCode, _catalogType, _key) ; 

        if (_catalogType == WeatherDb.HIGH_LOW_TIDE_CATALOG || 
            _catalogType == WeatherDb.ACTIVE_CURRENTS_CATALOG ||
            _catalogType == WeatherDb.TIDAL_CURRENTS_CATALOG) {
            // change this to return enum?
            _catalogFileType = weatherDb.getCatalogFileType(_countryCode, _catalogType, _key) ; 

            if (_catalogFileType == WeatherDb.HIGH_LOW_TIDE_CATALOG_STATIONLIST_SUBTYPE || 
                _catalogFileType == WeatherDb.TIDAL_CURRENTS_CATALOG_STATIONLIST_SUBTYPE || 
                _catalogFileType == WeatherDb.ACTIVE_CURRENTS_CATALOG_STATIONLIST_SUBTYPE) {
                _stp = new StationTableParser(fileUrl, this, _catalogType) ; 
                _stp.execute() ; 
            } else if (_catalogFileType == WeatherDb.HIGH_LOW_TIDE_CATALOG_KEY_VALUE_SUBTYPE   || 
                       _catalogFileType == WeatherDb.TIDAL_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE || 
                       _catalogFileType == WeatherDb.ACTIVE_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE) {

                _kvfp = new KeyValueFileParser(fileUrl, this) ; 
                _kvfp.execute() ; 
            } else {
		    
                // Reached when the subtype lookup returns the unknown value, so neither parser
                // runs and the listener gets an error with null results.
                _err = true ; 
                _errMsg = "Unsupported catalog file type:" + _catalogFileType + 
                    "  for catalog type " + _catalogType  ; 
                _resultsV = null ; 
            }
        } else {
            _err = true ; 
            _errMsg = "Unsupported catalog type:" + _catalogType  ; 
            _resultsV = null ; 
        }
    }
	
    public void keyValueFileParsed (Vector results, 
                                    boolean err, 
                                    String errMsg) {

        _err = err  ; 
        _errMsg = errMsg ; 
        _resultsV = results ; 
    }

    public void stationTableFileParsed (Vector results, 
                                        boolean err, 
                                        String errMsg) {
        _err = err  ; 
        _errMsg = errMsg ; 
        _resultsV = results ; 
		
    }

    public void execute() {
        try {
            loadFile() ; 

            // Cancellation is checked only after loading ends; it suppresses the report but does
            // not stop a parse already under way.
            if (!getCancelled()) {
                if (_listener != null) {
                    _listener.weatherCatalogParsed(_countryCode, _catalogType, _key, 
                                                   _catalogFileType, 
                                                   _resultsV, _err, _errMsg) ; 
                }
            }
        } catch (Exception ex) {
            // catch exception and propagate error back
            _resultsV = null ; 
            _err = true ; 
            // Appends to any message already stored, so a parser's error text and the exception
            // text are both kept.
            _errMsg = _errMsg +  ex.toString() ; 

            if (!getCancelled()) {
                if (_listener != null) {
                    _listener.weatherCatalogParsed(_countryCode, _catalogType, _key, 
                                                   _catalogFileType, 
                                                   _resultsV, _err, _errMsg) ; 
                }
            }

        }
    }

    public void run() {
        execute() ;
    }

}
