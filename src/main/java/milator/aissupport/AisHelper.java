/*
 * Holds one NmeaController and one NmeaInstrumentsUI, created together on first need, and forwards
 * every action to both, UI first and controller second. Whether AIS is on is read from
 * NmeaInstrumentsService rather than stored here, so the switch follows the service's state.
 */
package milator.aissupport;

import milator.mbglintf.TrackListScreenNavigator;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * The map screen's NMEA/AIS switch. Turning on shows the connection settings first; once they are
 * saved the on-map instruments (NmeaInstrumentsUI) and the background service (NmeaController)
 * start. Turning off stops both. Pause and resume are handed on to both.
 */
public class AisHelper implements AisSettingsHelper.AisSettingsHelperListener {
    private TrackListScreenNavigator _navigator;
    private NmeaController _nmeaController = null;
    private NmeaInstrumentsUI _nmeaInstrumentsUI = null;

    public AisHelper(TrackListScreenNavigator navigator) {
        _navigator = navigator;
    }

    private ActivityWithBuiltInDialogs getActivity() {
        // The navigator's context must be an ActivityWithBuiltInDialogs, or this cast fails.
        return (ActivityWithBuiltInDialogs) _navigator.getContext();
    }

    /**
     * The UI needs the map view, so both parts are made on first use.
     */
    private NmeaInstrumentsUI getNmeaInstrumentsUI() {
        if (_nmeaController == null)
            _nmeaController = new NmeaController(getActivity());
        if (_nmeaInstrumentsUI == null)
            _nmeaInstrumentsUI = new NmeaInstrumentsUI(_navigator, _nmeaController);
        return _nmeaInstrumentsUI;
    }

    public void toggleAis() {
        if (NmeaInstrumentsService.getNmeaInstrumentsOn()) {
            getNmeaInstrumentsUI().stopAis();
            // getNmeaInstrumentsUI on the line above has created _nmeaController, so it is not
            // null here.
            _nmeaController.stopAis();
        } else {
            // Nothing starts yet; starting waits for the settings helper to call back
            // nmeaSettingsSavedAndVerified.
            new AisSettingsHelper(getActivity(), this).execute();
        }
    }

    @Override
    public void nmeaSettingsSavedAndVerified() {
        getNmeaInstrumentsUI().startAis();
        _nmeaController.startAis();
    }

    /**
     * Both parts are created here if they do not exist yet, even when AIS was never turned on.
     */
    public void OnActivityPause() {
        getNmeaInstrumentsUI().OnAisActivityPause();
        _nmeaController.OnActivityPause();
    }

    public void OnActivityResume() {
        getNmeaInstrumentsUI().OnAisActivityResume();
        _nmeaController.OnActivityResume();
    }
}
