/*
 * Makes a fixed custom basemap source the saved basemap preference, as a one-time step skipped
 * when that source's basemap file already exists. run checks the app type, prepares the scoped
 * device context and asks BaseMapSources to refresh. The refresh callback starts a
 * GetTileJsonOverNetwork thread for the source's JSON URL, and that callback stores the key and
 * saves preferences. Each path ends in a listener call, which may arrive on whichever thread made
 * the last callback.
 */
package milator.migratetoscoped;

import android.content.Context;

import java.util.Vector;

import milator.backgroundmaps.BaseMapSources;
import milator.backgroundmaps.GetTileJsonOverNetwork;
import milator.storage.AppType;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

/*
* This will set baseMapSourceKey to "osmstreets" once, when its basemap file
* does not exist yet, regardless of what the key was before
 */
public class SetCustomBaseMap implements BaseMapSources.BaseMapSourcesRefreshListener,
        GetTileJsonOverNetwork.GetTileJsonOverNetworkListener, Runnable
{
    public interface SetCustomBaseMapListener
    {
        public void setCustomBaseMapFinished(boolean err, String errMessage);
    }

    private Context _context;
    private SetCustomBaseMapListener _listener;
    private static final String CUSTOM_BASEMAP_KEY = "osmstreets";

    public SetCustomBaseMap(Context context, SetCustomBaseMapListener listener)
    {
        _context = context;
        _listener = listener;
    }
    private void issueCallback(boolean err, String errMsg)
    {
        if (_listener != null)
            _listener.setCustomBaseMapFinished(err, errMsg);
    }
    private void executeBody()
    {
        // Other app types finish at once, with no error and no change.
        if (!AppType.getFishingAppWithNewLookFeel())
        {
            issueCallback(false, "");
            return;
        }
        // Stops with an error before any basemap lookup if the scoped device context cannot be
        // prepared.
        boolean scopedReady = DeviceContext.prepareDeviceContextNoUI(_context);
        if (!scopedReady)
        {
            issueCallback(true, "Error in DeviceContext.prepareDeviceContextNoUI");
            return;
        }
        String customMapUrl = BaseMapSources.getInstance().getFileUrlForBasemapSource(CUSTOM_BASEMAP_KEY);
        if (FileUtil.exists(customMapUrl))
        {
            //if the file already exists, there is nothing to do
            //one-time activity already done
            issueCallback(false, "");
            return;
        }
        refreshAvailableBaseMaps();
    }
    private void refreshAvailableBaseMaps()
    {
        BaseMapSources.getInstance().refreshAvailableSources(this);
    }

    @Override
    public void basemapSourcesRefreshed(Vector availableSources, boolean errRefreshing, String errMsg)
    {
        // A refresh error is passed on unchanged, and no JSON is fetched.
        if (errRefreshing)
        {
            issueCallback(errRefreshing, errMsg);
            return;
        }
        setCustomBaseMap(CUSTOM_BASEMAP_KEY);
    }
    private void setCustomBaseMap(String baseMapSourceId)
    {
        String jsonUrl = BaseMapSources.getInstance().getBaseMapJsonUrl(baseMapSourceId);
        // The source id travels with the request and comes back as downLoadedBaseMapSourceId.
        GetTileJsonOverNetwork helper = new GetTileJsonOverNetwork(this, jsonUrl, baseMapSourceId);
        new Thread(helper).start();
    }
    /**
     * The fetched JSON text is not used here; only the error flag and the returned id matter.
     */
    public void availableJsonAsText(String jsonText, boolean err, String errMsg,
                             String downLoadedBaseMapSourceId)
    {
        if (!err)
        {
            TrackStorePreferences ts = TrackStorePreferences.getInstance();
            // A failure to set the key is ignored; preferences are saved anyway and the callback
            // still reports success.
            try
            {
                //just set this preference and go
                ts.setBaseMapSourceKey(downLoadedBaseMapSourceId);
            }
            catch (Exception e)
            {}
            ts.savePreferences();
        }
        //there are two cases here.
        //1. err=false, everything is good
        //2. err = true, report the error
        issueCallback(err, errMsg);
    }
    private void execute()
    {
        executeBody();
    }
    public void run()
    {
        execute();
    }
}
