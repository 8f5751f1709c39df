/*
 * Runs one favorite-station operation (load, add and save, or remove and save), chosen by the
 * operator code given to the constructor, and reports it to a listener. Add and remove need their
 * station passed in first through the matching setter. execute, or run when used as a Runnable,
 * dispatches on the operator. Each operation reads favorites through the WeatherDb singleton, add
 * and remove also rewrite them, and every operation records its outcome in shared error and result
 * fields. The listener receives those fields afterwards unless cancel was called.
 */
package milator.marineweather;

import milator.util.Cancellable;

// loads and saves favorite stations as a Runnable, reporting to a listener


public class WeatherDbOper implements  Cancellable, Runnable {

    public final static int LOAD_FAVORITE_STATIONS  = 0 ; 
    public final static int ADD_FAVORITE_AND_SAVE  = 1 ; 
    public final static int REMOVE_FAVORITE_AND_SAVE  = 2 ; 

    private int _operator ; 
    private WeatherDbOperListener _listener ; 

    // input args
    StationEntry _stationEntry ; 

    FavoriteStationCollection _collection ; 

    private boolean _err ; 
    private String _errMsg ;

    private boolean _cancelled ; 

    /**
     * Holds the updated FavoriteStationCollection on success and stays null otherwise, so a null
     * result with no error means nothing was loaded or changed.
     */
    private Object _result ; 

    private HighLowTidePredictionContainer _tidalData ; 
    private String _stationid; 

    public WeatherDbOper(int operator, WeatherDbOperListener listener) {
        _operator = operator ; 
        _listener = listener ;

        _stationEntry = null ; 
        _collection = null ; 

        _err = false ; 
        _errMsg = "" ;
        _cancelled = false ; 
        _result = null ; 
        _tidalData = null ;
        _stationid = "";
    }

    // args for ADD_FAVORITE_AND_SAVE operation
    public void setArgsAddStationAndSave(StationEntry st) {
        _stationEntry = st ; 
    }

    // args for REMOVE_FAVORITE_AND_SAVE operation
    public void setArgsRemoveStationAndSave(StationEntry st) {
        _stationEntry = st ; 
    }

    public void cancel() {
        _cancelled = true ; 
    }

    public boolean getCancelled() {
        return _cancelled ; 
    }

    // leaves the result null when no favorite stations exist, so that
    // the no-stations case is told apart from the error case
    private void loadFavoriteStations() {

        try {
            WeatherDb weatherDb = WeatherDb.getInstance();

            if (weatherDb.hasFavoriteStations()) {
                _result = weatherDb.loadFavorites() ; 
            }
            return ; 
        } catch (Exception ex) {
            _err = true ; 
            _errMsg = ex.toString();
            return ;  
        }
    }

    /**
     * Starts from the saved collection or, when no favorites file exists, from a new empty one.
     * The file is written only when addStation reports true. A null station or a false result
     * leaves the file and the result untouched, which the listener sees as no error with a null
     * result.
     */
    private void addStationAndSave() {
        try {
            WeatherDb weatherDb = WeatherDb.getInstance();
            FavoriteStationCollection stationCollection = null ;

            if (weatherDb.hasFavoriteStations()) {
                stationCollection = weatherDb.loadFavorites() ; 
            }

            boolean added = false ; 

            // orphan scenario - first time add, make a new collection
            if (stationCollection == null) {
                stationCollection = weatherDb.makeFavoriteStationCollection() ; 
            }
				
            if (_stationEntry != null) {
                added = stationCollection.addStation(_stationEntry) ; 
                if (added) {
                    // addition was succesful, so save it
                    weatherDb.saveFavorites(stationCollection) ; 

                    // pass the updated favorite station collection
                    _result = stationCollection ;
                }
            } 
            return ; 

        } catch (Exception ex) {
            _err = true ; 
            _errMsg = ex.toString();
            return ;  
        }
    }

    /**
     * Unlike add, nothing happens without an existing favorites file and a non-null station; the
     * file is rewritten only when removeStation reports true.
     */
    private void removeStationAndSave() {

        try {
            WeatherDb weatherDb = WeatherDb.getInstance();
            FavoriteStationCollection stationCollection = null ;

            if (weatherDb.hasFavoriteStations() && _stationEntry != null) {
                stationCollection = weatherDb.loadFavorites() ; 
            } 

            if (stationCollection != null) {
                boolean removed = stationCollection.removeStation(_stationEntry) ; 

                if (removed) {
                    // removal was succesful, so save it
                    weatherDb.saveFavorites(stationCollection) ; 
                    _result = stationCollection ; 
                }
            }
            return ; 

        } catch (Exception ex) {
            _err = true ; 
            _errMsg = ex.toString();
            return ;  
        }
    }


    /**
     * An operator code other than the three constants does nothing, and the listener then gets no
     * error and a null result.
     */
    private void executeBody() {
        if (_operator == LOAD_FAVORITE_STATIONS) {
            loadFavoriteStations() ; 
        } else if (_operator == ADD_FAVORITE_AND_SAVE) {
            addStationAndSave() ; 
        } else if (_operator == REMOVE_FAVORITE_AND_SAVE) {
            removeStationAndSave() ; 
        }
    }

    public void execute() {

        try {
            executeBody() ; 

            // Cancellation is checked only after the operation, so a save still happens; cancel
            // only suppresses the callback.
            if (!getCancelled()) {
                if (_listener != null) {
                    _listener.weatherDbOperResult(_operator, _err, 
                                                  _errMsg, _result) ; 

                }
            }
        } catch (Exception ex) {
            // catch exception and propagate error back
            if (!getCancelled() && _listener != null) {
                // Error fields are updated only when a report will be made, and the message is
                // appended to any earlier one.
                _err = true ; 
                _errMsg = _errMsg +  ex.toString() ; 
                _listener.weatherDbOperResult(_operator, _err, 
                                              _errMsg, _result) ; 
            }
        }
    }

    public void run() {
        execute() ;
    }

    public interface WeatherDbOperListener {
        public void weatherDbOperResult(int operator, boolean err, 
                                        String errMsg, Object result) ;

    }
}
