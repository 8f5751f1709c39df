/*
 * Runs favorite-station operations in the background behind a cancellable progress dialog and
 * reports the outcomes on the UI thread: loading favorites, adding a station and removing one.
 * Each public action builds a WeatherDbOper with an operation code and its arguments.
 * runInBackground records it as the current operation and starts it on a new thread. Its result
 * reaches weatherDbOperResult, which reposts to PostDbOperResult on the UI thread. That method
 * closes the dialog, then shows an error prefixed by the operation, or forwards station vectors to
 * the WeatherDbOperUtilListener and shows success dialogs. After OnActivityPause this instance
 * never reaches its listener again.
 */
package milator.view;

import java.util.Vector;

import milator.marineweather.FavoriteStationCollection;
import milator.marineweather.StationEntry;
import milator.marineweather.WeatherDb;
import milator.marineweather.WeatherDbOper;

public class WeatherDbOperUtil implements WeatherDbOper.WeatherDbOperListener {
    private ActivityWithBuiltInDialogs _activity;
    WeatherDbOperUtilListener _listener;
    public interface WeatherDbOperUtilListener {
        void listOfResults(Vector v, int type);
    }

    /**
     * Set by OnActivityPause and never reset, so every later emitCallback returns without
     * notifying the listener.
     */
    boolean _cancelled;
    /**
     * Most recently started operation. Each start overwrites it, so a pause cancels only the last
     * one.
     */
    WeatherDbOper _curroper;

    public WeatherDbOperUtil(ActivityWithBuiltInDialogs activity, WeatherDbOperUtilListener listener) {
        _activity = activity;
        _listener = listener;
        _cancelled = false;
        _curroper = null;
    }

    /**
     * Any exception from cancelling is swallowed so pause handling always completes.
     */
    public void OnActivityPause() {
        try {
            _cancelled = true;
            if (_curroper != null) {
                _curroper.cancel();
                _curroper = null;
            }
        } catch (Exception e) {
        }
    }

    private void emitCallback(Vector v, int type) {
        if (_cancelled) {
            return;
        }
        if (_listener != null) {
            _listener.listOfResults(v, type);
        }
    }

    /**
     * The dialog is shown before the thread starts, so PostDbOperResult can dismiss dialog 0 when
     * the result comes back.
     */
    private void runInBackground(WeatherDbOper oper, String message) {
        _curroper = oper;
        _activity.prepareCancellableDialog("Running operation", message, oper);
        _activity.showDialog(0);
        (new Thread(oper)).start();
    }

    public void showFavoriteStations() {
        {
            // Checks synchronously whether any favorites exist. If none do, it shows an info
            // dialog and starts no thread.
            WeatherDb wd = WeatherDb.getInstance();
            if (!wd.hasFavoriteStations()) {
                _activity.prepareInfoDialog("Info", "You have not added any favorites.", null);
                _activity.showDialog(1);
                return;
            }
        }

        WeatherDbOper oper = new WeatherDbOper(WeatherDbOper.LOAD_FAVORITE_STATIONS, this);
        runInBackground(oper, "Loading .....");
    }
    
    public void addFavoriteStation(StationEntry se) {
    	WeatherDbOper oper = new WeatherDbOper(WeatherDbOper.ADD_FAVORITE_AND_SAVE, this);
        oper.setArgsAddStationAndSave(se);
    	runInBackground(oper, "Saving .....");
    }
    
    public void removeFavoriteStation(StationEntry se) {
    	WeatherDbOper oper = new WeatherDbOper(WeatherDbOper.REMOVE_FAVORITE_AND_SAVE, this);
        oper.setArgsRemoveStationAndSave(se);
    	runInBackground(oper, "Deleting.....");
    }

    /**
     * Receives the operation's outcome, copies the arguments into final locals and reposts them to
     * the UI thread for dialog and listener work.
     */
    public void weatherDbOperResult(int operator, boolean err, String errstr, Object result) {
        final int oper_f = operator;
        final boolean err_f = err;
        final String errstr_f = errstr;
        final Object result_f = result;
        final WeatherDbOperUtil _this = this;
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _this.PostDbOperResult(oper_f, err_f, errstr_f, result_f);
            }
        });
    }

    private void PostDbOperResult(int operator, boolean err, String errstr, Object result) {
        try {
            // Dialog 0 is the progress dialog from runInBackground; a failure to dismiss it is
            // ignored.
            _activity.dismissDialog(0);
        } catch (Exception e) {
        }
        if (err == true) {
            // The prefix depends on the operation, and an unknown code leaves it empty. An add
            // failure with errstr "disk full" shows "Error adding to favorites:disk full".
            String msg = "";
            {
                switch (operator) {
                case WeatherDbOper.LOAD_FAVORITE_STATIONS:
                    {
                        msg = "Error loading favorites:";
                    }
                    break;
                case WeatherDbOper.ADD_FAVORITE_AND_SAVE:
                    {
                        msg = "Error adding to favorites:";
                    }
                    break;
                case WeatherDbOper.REMOVE_FAVORITE_AND_SAVE:
                    {
                        msg = "Error removing from favorites:";
                    }
                    break;
                }
            }

            if (errstr != null) {
                msg += errstr;
            }
            _activity.prepareInfoDialog("Error", msg, null);
            _activity.showDialog(1);
        } else {
        	
            switch (operator) {
            case WeatherDbOper.LOAD_FAVORITE_STATIONS:
                {
                    // The result is read as a FavoriteStationCollection, and the listener is
                    // called only when its station vector is non-null.
                    FavoriteStationCollection fsc = (FavoriteStationCollection) result;
                    Vector v = fsc.getStationV();
                    if (v != null) {
                    	emitCallback(v, WeatherDbOper.LOAD_FAVORITE_STATIONS);
                    }
               }
               break;
               
            case WeatherDbOper.ADD_FAVORITE_AND_SAVE:
                {
                	// A successful add only shows a dialog; the listener is not called.
                	_activity.prepareInfoDialog("Add to Favorite Successful", "Favorite station can be accessed via Route Manager -> Favorite Tide/Current Stations", null);
                	_activity.showDialog(1);
               	
                }
                break;
                
            case WeatherDbOper.REMOVE_FAVORITE_AND_SAVE:
                {
                    // A successful removal sends the updated station vector when a result is
                    // present, and shows the success dialog either way.
                    if (result != null) {
                        FavoriteStationCollection fsc = (FavoriteStationCollection) result;
                        Vector v = fsc.getStationV();
                        emitCallback(v, WeatherDbOper.REMOVE_FAVORITE_AND_SAVE);
                    }
                	_activity.prepareInfoDialog("Success", "Remove from favorites successfull.", null);
                	_activity.showDialog(1);
               	
                }
                break;                
                
            }

        }
    }

    
}
