/*
 * Builds the map overlay settings dialog, prefilled from stored preferences, and saves the user's
 * choices through a chain of asynchronous checks. Saving runs in up to three stages. If relief
 * shading is being switched on, its tileset JSON is downloaded and verified first. Next, a changed
 * non-basemap background is verified over the network. Only then are preferences written and the
 * listener told whether the map needs a restart. Each check reports back through a listener
 * method, and a failed check ends the chain with the dialog still open. A preferences snapshot
 * taken at construction decides both which checks run and whether a restart is reported.
 */
package milator.grib_supp;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import milator.backgroundmaps.VerifyNetworkBaseMap;
import milator.mbglintf.TrackNavigatorActivity;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.tidegraph.DownloadTideDbUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class MapLayerSettings 
implements DownloadAndVerifyJsonUtil.DownloadAndVerifyJsonUtilListener,
           VerifyNetworkBaseMap.VerifyNetworkBaseMapListener,
           DownloadTideDbUtil.DownloadTideDbUtilListener
{
    /*
     * Interface to use callback to inform of settings change
     */
    public interface MapLayerSettingsListener
    {
        /**
         * The flag is true when any of the four saved settings differs from the snapshot taken
         * when this object was built.
         */
        void mapLayerSettingsSaved(boolean mapRequiresRestart);
    }

    private ActivityWithBuiltInDialogs _activity;
    private MapLayerSettingsListener _listener;
    
    private Spinner _bmapField;
    private CheckBox _enableReliefShadingSwitch;
    private CheckBox _enableFishingAISwitch;
    private CheckBox _tideCurrentsField;
    private BackgroundMapsSpinnerHelper _bmapHelper;
    private View _topView;
    
    /**
     * Taken once in the constructor. Every later comparison is against the values as they were
     * when the dialog was created.
     */
    private MapLayerSettingsBeforeSave _beforeSave;

    
    private void setTideDbProvider(boolean enableTideCurrentsTileProvider)
    {
        // Only ticking the box starts a non-forced tide database refresh. Unticking does nothing
        // here and is stored only on save.
        if (enableTideCurrentsTileProvider)
            refreshBlcWeatherDb(false);
    }
     
    private CompoundButton.OnCheckedChangeListener _tidesEnabledChangeListener = 
        new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setTideDbProvider(isChecked);
        }
    };
    

    public MapLayerSettings(ActivityWithBuiltInDialogs activity,
                            MapLayerSettingsListener listener)
    {
        _activity = activity;
        _listener = listener;
        LayoutInflater li = activity.getLayoutInflater();
        _topView = li.inflate(R.layout.map_layer_settings, null);

        TrackStorePreferences pref = TrackStorePreferences.getInstance();
        
        _enableReliefShadingSwitch = (CheckBox)_topView.findViewById(R.id.enableReliefShading);
        boolean reliefShadingEnabled = pref.getReliefShadingEnabled();
        _enableReliefShadingSwitch.setChecked(reliefShadingEnabled);
        
        _enableFishingAISwitch = (CheckBox)_topView.findViewById(R.id.enableFishingAI);
        // The checkbox shows the opposite of the stored disable flag; saveActionBody inverts it
        // back when storing.
        _enableFishingAISwitch.setChecked(!pref.getDisableFishingAI());
         
        _tideCurrentsField = (CheckBox)_topView.findViewById(R.id.enabletidecurrents);
        _tideCurrentsField.setChecked(pref.getTideCurrentsEnabled());
        // The listener is attached after setChecked, so restoring the stored value does not itself
        // start a tide database refresh.
        _tideCurrentsField.setOnCheckedChangeListener(_tidesEnabledChangeListener);
        
        _bmapField = (Spinner)_topView.findViewById(R.id.mapbackground);
        _bmapHelper = new BackgroundMapsSpinnerHelper(activity, _bmapField);
        
        Button saveButton = (Button)_topView.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                saveActionPress();
            }
        
        });
        
        Button cancelButton = (Button)_topView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                cancelActionPress();
            }
        
        });
        
        // The snapshot of current preferences that saveActionPress and mapRequiresRestart compare
        // against.
        _beforeSave = new MapLayerSettingsBeforeSave();
    }
    
    private void saveActionPress()
    {
        boolean validateReliefShadingTileset = false;
        
        // Verification runs only on a change from off to on. If relief shading was already on, or
        // is being turned off, the download is skipped and saving goes straight to the background
        // map step.
        if(!_beforeSave.reliefShadingEnabled && _enableReliefShadingSwitch.isChecked())
            validateReliefShadingTileset = true;
        
        if (!validateReliefShadingTileset) {
            saveActionPostReliefVerify();
        }
        else {
            String urlStr = RestUrls.getInstance().getReliefShadingTilesetJsonUrl();
            String localPath = TrackStorePreferences.getInstance().getReliefShadingTilesetJsonFilePath();
            DownloadAndVerifyJsonUtil downloadJson = 
                    new DownloadAndVerifyJsonUtil(_activity, this, urlStr, localPath, "Relief Shading", true);
            downloadJson.execute();
        }
    }
    
    /**
     * On failure nothing further happens: preferences are not written and the dialog stays open.
     */
    public void jsonDownloadedAndVerified(boolean success)
    {
        if (success) {
            saveActionPostReliefVerify();
        }
    }
    
    private void saveActionPostReliefVerify()
    {
        boolean needToVerifyNetworkUrl = false;
        String bmapKey = _bmapHelper.getSelectedBasemapSourceKey();
        
        boolean validSelection = _bmapHelper.isSelectedSourcekeyValid();
        // An invalid selection shows an info dialog and stops before any preference is written.
        if (!validSelection) {
            String errMsg = "Invalid Background map. " + bmapKey;
            _activity.prepareInfoDialog(errMsg, errMsg, null);
            _activity.showDialog(1);
            return;
        }
        
        // The key "basemap" never needs network verification. Any other key is verified only when
        // it differs from the snapshot. For example, a snapshot of "basemap" and a new selection
        // "x" triggers verification, while reselecting "x" when the snapshot is already "x" does
        // not.
        if (!bmapKey.equals("basemap") && !_beforeSave.sourceKeyBackgroundMap.equals(bmapKey)) {
            needToVerifyNetworkUrl = true;
        }
        
        if (!needToVerifyNetworkUrl) {
            saveActionBody();
        }
        else {
            VerifyNetworkBaseMap verifyNetworkBaseMap = 
                    new VerifyNetworkBaseMap(_activity, this, bmapKey);
            verifyNetworkBaseMap.execute();
        }
    }
    
    /**
     * On failure the chain stops here, with preferences unwritten and the dialog open.
     */
    public void networkBaseMapVerified(boolean success)
    {
        if (success) {
            saveActionBody();
        }
    }
    
    private void saveActionBody()
    {
        TrackStorePreferences pref = TrackStorePreferences.getInstance();
        pref.setReliefShadingEnabled(_enableReliefShadingSwitch.isChecked());
        pref.setDisableFishingAI(!_enableFishingAISwitch.isChecked());
        pref.setTideCurrentsEnabled(_tideCurrentsField.isChecked());
        // Any exception while storing the background key is ignored, so the other three settings
        // are still saved.
        try {
            pref.setBaseMapSourceKey(_bmapHelper.getSelectedBasemapSourceKey());
        }
        catch (Exception exc) {
            
        }
        pref.savePreferences();
        
        // Computed after savePreferences, so the new stored values are compared with the snapshot.
        // For example, if only relief shading was toggled the result is true, and saving with
        // nothing changed gives false.
        issueCallback(_beforeSave.mapRequiresRestart());
        cancelActionPress();
    }

    private void issueCallback(boolean mapRequiresRestart)
    {
        if (_listener != null) {
            _listener.mapLayerSettingsSaved(mapRequiresRestart);
        }
    }

    private void cancelActionPress()
    {
        // 11 is the dialog id that execute shows, so this closes the settings dialog for both
        // cancel and a completed save.
        _activity.removeManagedDialog(11);
    }
    
    public void execute()
    {
        _activity.prepareDialogWithCustomView_1("Map Overlays", _topView);
        _activity.showDialog(11);
    }
    
    void refreshBlcWeatherDb(boolean force)
    {
        ActivityWithBuiltInDialogs activity = _activity;
        DownloadTideDbUtil downloadTideDb = new DownloadTideDbUtil(activity, this);
        downloadTideDb.refreshBlcWeatherDb(force);
    }

    /**
     * If the refresh did not update, the box is unticked. That fires the change listener with
     * false, which starts nothing, so no refresh loop follows.
     */
    public void tideDbRefreshed(boolean updated, boolean readerPresent) {
        if (!updated)
            _tideCurrentsField.setChecked(false);
        
        // reset the reader so it picks up the new tide db
        if (updated && readerPresent) {
            // This cast is reached only when the database updated and a reader exists, and it
            // requires the activity to be a TrackNavigatorActivity.
            TrackNavigatorActivity trackNavigatorActivity = (TrackNavigatorActivity)_activity;
            trackNavigatorActivity._trackNavigator.getContainerMapView().getMapView().resetSharedTideDbReader();
        }
    }
    
    /**
     * Holds the four preference values read when the dialog was built, for comparison against the
     * edited ones.
     */
    private static class MapLayerSettingsBeforeSave
    {
        public boolean reliefShadingEnabled;
        public boolean fishingAIDisabled;
        public boolean tideCurrentsEnabled;
        public String sourceKeyBackgroundMap;
         
        MapLayerSettingsBeforeSave()
        {
            TrackStorePreferences pref = TrackStorePreferences.getInstance();
            fishingAIDisabled = pref.getDisableFishingAI();
            reliefShadingEnabled = pref.getReliefShadingEnabled();
            tideCurrentsEnabled = pref.getTideCurrentsEnabled();
            sourceKeyBackgroundMap = pref.getBaseMapSourceKey();
        }
        
        boolean mapRequiresRestart()
        {
            boolean restartNeeded = false;
            TrackStorePreferences pref = TrackStorePreferences.getInstance();
 
            if (fishingAIDisabled != pref.getDisableFishingAI() ||
                reliefShadingEnabled != pref.getReliefShadingEnabled() ||
                tideCurrentsEnabled != pref.getTideCurrentsEnabled() ||
                !sourceKeyBackgroundMap.equals(pref.getBaseMapSourceKey())) {
                restartNeeded = true;
            }
            
            return restartNeeded;
        }
    }
}
