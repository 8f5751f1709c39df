/*
 * Builds, fills and validates a dialog for the NMEA instrument connection settings, and stores any
 * changed values in TrackStorePreferences. execute() calls setUpAisAndStart, which inflates the
 * layout, keeps its widgets in fields and fills them through loadHostAndPortFromSavedPrefs. The
 * two spinners' listeners refill the fields or change which rows are visible. The OK button runs
 * verifyArgsAndStartAis, which may stop at a confirmation dialog whose Yes handler runs the checks
 * again. The widget fields are shared state, and every method except the constructors and execute
 * expects setUpAisAndStart to have assigned them.
 */
package milator.aissupport;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class AisSettingsHelper {

    private ActivityWithBuiltInDialogs _activity;
    private AisSettingsHelperListener _listener;
    /**
     * Only SAVE_SETTINGS_ONLY_MODE has an effect: the OK button is relabelled "Save". Validation
     * and saving are the same in every mode.
     */
    private int _mode;
    
    public final static int SETTINGS_MODE_NONE = 0;
    public final static int SAVE_SETTINGS_ONLY_MODE = 1;
    
    /**
     * Called after the settings pass validation and the setup dialog is removed. It is also called
     * when nothing changed and no save was made.
     */
    public interface AisSettingsHelperListener
    {
        public void nmeaSettingsSavedAndVerified();
    }
    
    public AisSettingsHelper(ActivityWithBuiltInDialogs owner, AisSettingsHelperListener listener)
    {
    	this(owner, listener, SETTINGS_MODE_NONE);
    }
    
    
    public AisSettingsHelper(ActivityWithBuiltInDialogs owner, AisSettingsHelperListener listener, int Mode)    
    {
        _activity = owner;
        _listener = listener;
        _mode = Mode;
    }
    
    /**
     * These stay null until setUpAisAndStart inflates the layout and assigns them.
     */
    private Spinner _predefinedConnectionSettings = null;
    private Spinner _linkTypeField = null;
    private View _hostFieldContainer= null;
    private EditText _hostField  = null;
    private EditText _portField  = null;
    private EditText _targetLostThresholdField  = null;
    private CheckBox _useNmeaGpsField = null;
    private CheckBox _enableApSwitch = null;
    private EditText _talkeridField  = null;
    private LinearLayout _nmeaSentenceSwitchesContainer = null;
    /**
     * Index i of this array is the same index passed to getEnabledFlagForOutputNmea and
     * setEnabledFlagForOutputNmea: 0 RMB, 1 RMC, 2 APB, 3 XTE, 4 BWC.
     */
    private CheckBox[] _nmeaSentenceSwitches = null;
    
    private ActivityWithBuiltInDialogs getActivityWithBuiltInDialogs()
    {
        return _activity;
    }

    
    /**
     * Validation returns right after this call, so the setup dialog stays open for the user to
     * correct the value.
     */
    private void giveErrorMessage(String message)
    {
        ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
        activity.prepareInfoDialog("Error", message, null);
        activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }

    /**
     * The configuration decides only link type, host and port. The lost threshold and the NMEA GPS
     * checkbox are always read from preferences. The adapter and listener are installed again on
     * every call.
     */
    private void loadHostAndPortFromSavedPrefs(NmeaConnectionConfiguration connConfig)
    {
        // We are called with a configuration. This may refer to the last 
        // configuration used by the user or a predefined configuration.
        // For the last configuration the values come from the saved preferences,
        // otherwise from the configuration itself.
        
        boolean isLastConfig = connConfig.isLastConnectionSettingsConfiguration();
        ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
        
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        
        // Spinner positions are used directly as link type values, both here for setSelection and
        // later when the selection is read back.
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (activity,
                    android.R.layout.simple_spinner_item,
                    NmeaConnectionConsts.LINK_TYPE_STRINGS);
        adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        _linkTypeField.setAdapter(adapter);

        int linkType = isLastConfig ? prefs.getNmeaLinkType() : connConfig.getLinkType();
        try
        {
            // An unknown stored link type falls back to position 0. Exceptions from setSelection
            // are ignored and leave the current selection.
            if (NmeaConnectionConsts.isValidLinkType(linkType))
                _linkTypeField.setSelection(linkType);
            else
                _linkTypeField.setSelection(0);
        }
        catch (Exception ex)
        {
            
        }
        
        
        // Each selection change passes the position to LinkTypeClickBody, which shows or hides the
        // host row and the autopilot controls.
        _linkTypeField.setOnItemSelectedListener (new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                LinkTypeClickBody(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }});
        
        String hostName = isLastConfig ? prefs.getAisHostName() : connConfig.getHostName();
        if ((hostName != null) && (!hostName.equals("")))
            _hostField.setText (hostName);
        else
            _hostField.setText("");
        
        // A negative port means no port and leaves the field empty. For example, -1 gives "" and
        // 2000 gives "2000".
        int port = isLastConfig ? prefs.getAisPort() : connConfig.getPort();
        if (port < 0)
        {
            _portField.setText("");
        }
        else
        {
            String portStr = "" + port;
            _portField.setText(portStr);
        }
        
        _targetLostThresholdField.setText(""+prefs.getAisTargetLostThreshold());
        
        // Geolocator type 1 means GPS over NMEA.
        if (prefs.getGeolocatorType() == 1)
            _useNmeaGpsField.setChecked(true);
        else
            _useNmeaGpsField.setChecked(false);
    }
    
    /**
     * The order of steps matters. The link type, host, port, threshold and GPS widgets must be
     * found before loadHostAndPortFromSavedPrefs writes into them. The autopilot widgets are
     * assigned afterwards, so setVisibilityAutoPilotSettings does nothing until both exist,
     * because of its null check.
     */
    private void setUpAisAndStart()
    {
        ActivityWithBuiltInDialogs activity = getActivityWithBuiltInDialogs();
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.ais_setup, null);
        
        _predefinedConnectionSettings = (Spinner)v.findViewById(R.id.predfinedConnectionSettings);
        String[] configNames = NmeaConnectionConfiguration.getPredefinedConfigurationsNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (activity,
                android.R.layout.simple_spinner_item, configNames);
        adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        _predefinedConnectionSettings.setAdapter(adapter);
        // Starting on the last-connection entry makes the first fill match the saved preferences.
        int selIdx = NmeaConnectionConfiguration.getLastConnectionSettingsIndex();
        _predefinedConnectionSettings.setSelection(selIdx);
        
        _predefinedConnectionSettings.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                
                PredefinedConnectionSettingsClickBody (position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }});
        
        _linkTypeField = (Spinner)v.findViewById(R.id.linktype);
        _hostFieldContainer = (View)v.findViewById(R.id.hostfieldcontainer);
        _hostField = (EditText)v.findViewById(R.id.hostfield);
        _portField = (EditText)v.findViewById(R.id.portfield);
        _targetLostThresholdField = (EditText)v.findViewById(R.id.lostthresholdfield);
        _useNmeaGpsField = (CheckBox)v.findViewById(R.id.usenmeagps);
        
        NmeaConnectionConfiguration connConfig = NmeaConnectionConfiguration.getLastConnectionSettingsConfiguration();
        
        loadHostAndPortFromSavedPrefs(connConfig);
        
        _enableApSwitch = (CheckBox)v.findViewById(R.id.enable_auto_pilot);        
        TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
        _enableApSwitch.setChecked(trackStorePrefs.getAutoPilotEnabled());
        _nmeaSentenceSwitchesContainer = (LinearLayout)v.findViewById (R.id.auto_pilot_settings);

        
        _talkeridField = (EditText)v.findViewById(R.id.talkeridfield);
        String talkerId = trackStorePrefs.getTalkerId();
        _talkeridField.setText(talkerId);
        
        _nmeaSentenceSwitches = new CheckBox[5];
        _nmeaSentenceSwitches[0] = (CheckBox)v.findViewById(R.id.enable_rmb);
        _nmeaSentenceSwitches[1] = (CheckBox)v.findViewById(R.id.enable_rmc);
        _nmeaSentenceSwitches[2] = (CheckBox)v.findViewById(R.id.enable_apb);
        _nmeaSentenceSwitches[3] = (CheckBox)v.findViewById(R.id.enable_xte);
        _nmeaSentenceSwitches[4] = (CheckBox)v.findViewById(R.id.enable_bwc);
        
        // The bound 4 covers the five switches assigned above, with the same indices as the
        // preference flags.
        for (int i = 0; i <= 4; ++i)
        {
            boolean isEnabled = trackStorePrefs.getEnabledFlagForOutputNmea(i);
            _nmeaSentenceSwitches[i].setChecked(isEnabled);
        }
        
        // Applies the starting visibility now that the switch and its container both exist.
        setVisibilityAutoPilotSettings();
        
        _enableApSwitch.setOnClickListener(new OnClickListener() {
            
            public void onClick(View view) {
                setVisibilityAutoPilotSettings();
            }
        });
        
        
        Button okButton = (Button)v.findViewById(R.id.start_ais);
        okButton.setOnClickListener (new OnClickListener()
        {
            public void onClick(View view) {
                // true allows the GPS-over-NMEA confirmation to be shown. The Yes handler calls
                // again with false.
                verifyArgsAndStartAis(true);
            }
        });
        
        if (_mode == SAVE_SETTINGS_ONLY_MODE)
            okButton.setText ("Save");
        
        Button cancelButton = (Button)v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener (new OnClickListener()
        {
            public void onClick(View view) {
                cancelAisAction();
            }
        });
        
        // The dialog is managed under CUSTOM_VIEW_DIALOG_1. It is removed by Cancel or by a
        // successful verification, and stays open after any validation error.
        activity.prepareDialogWithCustomView_1 ("NMEA Instruments Set Up", v);
        activity.showDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1);
    }

    /**
     * Closes the setup dialog without writing anything. Any exception from the removal is ignored.
     */
    private void cancelAisAction()
    {
        try
        {
            getActivityWithBuiltInDialogs().removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1);
        }
        catch (Exception ex)
        {
            
        }
    }
    
    /**
     * The Yes answer removes the ask dialog and verifies again with the confirmation turned off,
     * so the question is not asked twice. The setup dialog is still open, so its fields can be
     * read. No is passed as null.
     */
    private DialogInterface.OnClickListener _okayToUseNmeaGps = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
                _activity.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
            }
            catch (Exception e) { }
                
            verifyArgsAndStartAis(false);
        }
    };
    
    /**
     * The checks run in this order: link type, host (for non-UDP links only), port, threshold, GPS
     * confirmation, talker id. Each failure shows an error and returns before savePreferences is
     * called.
     */
    private void verifyArgsAndStartAis(boolean checkForUseNmeaGps)
    {
        int linkType = _linkTypeField.getSelectedItemPosition();

        if (!NmeaConnectionConsts.isValidLinkType(linkType))
        {
            giveErrorMessage("Link Type can only be TCP or UDP");
            return;
        }

        String remoteHost = "";
        boolean remoteHostIsNeeded = false;

        // Now check whether host name is required or not. Link type 1 needs no host.
        if (linkType != NmeaConnectionConsts.UDP)
        {
            remoteHostIsNeeded = true ;
        }

        if (remoteHostIsNeeded)
        {
            remoteHost = _hostField.getText().toString();
            if ((remoteHost == null) ||(remoteHost = remoteHost.trim()).equals(""))
            {
                // We do not have a valid host. We can't proceed.

                giveErrorMessage("Please enter a valid hostname e.g. 192.168.0.17");
                return;

            }
        }

        // Any text that Integer.parseInt accepts passes, so "2000" gives 2000. Empty, blank or
        // "20a" leave validPort false.
        int port = -1;
        boolean validPort = false;
        String portvalStr = _portField.getText().toString();

        if ((portvalStr != null) &&
                (!(portvalStr = portvalStr.trim()).equals("")))
        {
            try
            {
                port = Integer.parseInt(portvalStr, 10);
                validPort = true;
            }
            catch (Exception ex)
            {

            }
        }

        if (!validPort)
        {
            giveErrorMessage("Invalid port: Must be an integer value.");
            return;
        }

        TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance ();

        boolean validThreshold = false;
        // The old value is kept so that the change test below can compare against it.
        double oldThreshold = trackStorePrefs.getAisTargetLostThreshold();
        double targetLostThreshold = oldThreshold;
        String lostThresStr = _targetLostThresholdField.getText().toString();

        try
        {
            // "2.5" gives 2.5. Empty or non-numeric text throws, which leaves validThreshold
            // false.
            targetLostThreshold = Double.parseDouble(lostThresStr.trim());
            validThreshold = true;
        }
        catch (Exception ex)
        {

        }

        if (!validThreshold)
        {
            giveErrorMessage("Invalid AIS Target lost after threshold. Please enter a valid value.");
            return;
        }

        boolean useNmeaGpsForLocation = _useNmeaGpsField.isChecked();

        boolean settingsAlreadyUseNmeaGps = false;
        if (trackStorePrefs.getGeolocatorType() == 1)
            settingsAlreadyUseNmeaGps = true;

        // The confirmation appears only when the option is being switched on. The return leaves
        // the setup dialog open until the user answers.
        if (checkForUseNmeaGps && useNmeaGpsForLocation && (!settingsAlreadyUseNmeaGps))
        {
            _activity.prepareCustomAskDialog(
                        "Use GPS over NMEA Instruments",
                        "You have selected the option to use GPS over NMEA instruments. " +
                        "App will only use GPS over NMEA. It will not use built in GPS receiver. " +
                        " Are you sure?",
                        "Yes", "No",
                        _okayToUseNmeaGps, null);
            _activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
            return;
        }

        // Almost done. Now we just need to verify the status of the auto pilot settings view.
        boolean nmeaSettingsChanged = false;
        boolean isApEnabled = _enableApSwitch.isChecked();
        // The checkbox state is read even when it is hidden for a non-TCP link. When it is
        // unchecked, the stored talker id and sentence flags are left unchanged.
        if (isApEnabled)        // Autopilot off etc. ignore talker id.
        {
            String talkerId = _talkeridField.getText().toString();
    
            // Must be only two character.
            if (talkerId.length() != 2)
            {
                giveErrorMessage("Invalid Talker ID. It must be two characters long. E.g. EC or GP");
                return;
            }
    
            if (!trackStorePrefs.getTalkerId().equals(talkerId))
            {
                nmeaSettingsChanged = true;
                trackStorePrefs.setTalkerId(talkerId);
            }

            // Now check the sentence configuration switches.
            for (int i = 0; i < _nmeaSentenceSwitches.length; ++i)
            {
                boolean isSelected = _nmeaSentenceSwitches[i].isChecked();
                boolean wasSelected = trackStorePrefs.getEnabledFlagForOutputNmea(i);
                trackStorePrefs.setEnabledFlagForOutputNmea(i, isSelected);
                if (wasSelected != isSelected)
                    nmeaSettingsChanged = true;
            }
        }

        boolean autoPilotChanged = (trackStorePrefs.getAutoPilotEnabled() != isApEnabled) ;

        if (autoPilotChanged)
        {
            trackStorePrefs.setAutoPilotEnabled(isApEnabled);
            nmeaSettingsChanged = true;
        }

        // Everything seems to be in order. Let us proceed.

        int oldPort = trackStorePrefs.getAisPort();
        String oldHostName = trackStorePrefs.getAisHostName();

        // Preferences are saved only when some value differs. The host is compared only for
        // non-UDP links. For example, a UDP link with the same port and threshold and no autopilot
        // change skips the save, and the stored host is left untouched.
        if ((trackStorePrefs.getNmeaLinkType() != linkType) || (remoteHostIsNeeded && (!remoteHost.equals(oldHostName))) ||
                (oldPort != port) || (oldThreshold != targetLostThreshold) ||
                (settingsAlreadyUseNmeaGps != useNmeaGpsForLocation) || nmeaSettingsChanged)
        {
            trackStorePrefs.setNmeaLinkType(linkType);
            if (remoteHostIsNeeded)
                trackStorePrefs.setAisHostName(remoteHost);
            trackStorePrefs.setAisPort(port);
            trackStorePrefs.setAisTargetLostThreshold(targetLostThreshold);

            // The checkbox is stored as geolocator type 1 when checked and 0 when not.
            if (useNmeaGpsForLocation)
                trackStorePrefs.setGeolocatorType(1);
            else
                trackStorePrefs.setGeolocatorType(0);

            trackStorePrefs.savePreferences();
        }

        // Done. But first we have to remove the dialog.

        try
        {
            // The dialog is removed and the listener notified whether or not anything was saved.
            getActivityWithBuiltInDialogs().removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1);
            }
            catch (Exception ex)
            {

            }

            if (_listener != null) {
                _listener.nmeaSettingsSavedAndVerified();
            }
    }

    /** 
     * Shows the NMEA instruments set up dialog, which lets the user choose the
     * link type, remote host, port and related options and saves them when
     * they have changed.
     *
     * The NMEA link type can only be TCP or UDP currently.
     */
    public void execute()
    {
        setUpAisAndStart();
    }

    /**
     * Disable or enable the host field based on the link type.
     *
     * For UDP links the remote host is not needed.
     */
    public void LinkTypeClickBody (int itemIndex)
    {
        // The spinner position is the link type value, the same mapping
        // loadHostAndPortFromSavedPrefs uses.
        int newLinkType = itemIndex;

        // Let us check whether we actually need a remote host or not.
        boolean remoteHostIsNeeded = false;

        // Now check whether host name is required or not.
        if (newLinkType != NmeaConnectionConsts.UDP)
        {
            remoteHostIsNeeded = true ;
        }

        // GONE rather than INVISIBLE, so the hidden host row takes no space for UDP.
        if (_hostFieldContainer != null)
            _hostFieldContainer.setVisibility(remoteHostIsNeeded ? View.VISIBLE : View.GONE);
        
        setVisibilityAutoPilotSettings();
    }

    /**
     * The position in the predefined spinner is used directly as an index into
     * getPredefinedConfigurations. The last-settings entry reloads from preferences. Any other
     * in-range index loads that configuration. A null list or an out-of-range index changes
     * nothing.
     */
    void PredefinedConnectionSettingsClickBody (int index)
    {
        int lastConfigIndex = NmeaConnectionConfiguration.getLastConnectionSettingsIndex();

        if (index == lastConfigIndex)
        {
            loadHostAndPortFromSavedPrefs(
                    NmeaConnectionConfiguration.getLastConnectionSettingsConfiguration());
            return;
        }

        // Now the user has tapped something other then the "last connection settings used"
        // Setting. Has to be an index other then lastConfigIndex.

        Vector<NmeaConnectionConfiguration> predefinedConfigs =
            NmeaConnectionConfiguration.getPredefinedConfigurations ();

        if (predefinedConfigs != null)
        {
            int configCount = predefinedConfigs.size();
            if ((index >= 0) && (index < configCount))
            {
                loadHostAndPortFromSavedPrefs(predefinedConfigs.elementAt(index));
            }
        }
    }

    /**
     * The autopilot checkbox is shown only for TCP. The sentence switches are shown only for TCP
     * with that checkbox ticked. Runs at setup, on every link type change and on every click of
     * the checkbox.
     */
    private void setVisibilityAutoPilotSettings()
    {
        if ((_enableApSwitch != null) && (_nmeaSentenceSwitchesContainer != null))
        {
            int linkType = _linkTypeField.getSelectedItemPosition();
            if (linkType == NmeaConnectionConsts.TCP)
            {
                _enableApSwitch.setVisibility(View.VISIBLE);
                boolean showNmeaSettings = _enableApSwitch.isChecked();
                if (showNmeaSettings)
                {
                    _nmeaSentenceSwitchesContainer.setVisibility(View.VISIBLE);
                }
                else
                {
                    _nmeaSentenceSwitchesContainer.setVisibility(View.GONE);
                }
            }
            else
            {
                _enableApSwitch.setVisibility(View.GONE);
                _nmeaSentenceSwitchesContainer.setVisibility(View.GONE);
            }
        }
    }

}
