/*
 * Loads tile intervals for one country code over the network on a background thread while a
 * cancellable progress dialog is shown. The loader itself acts as the dialog's cancel handler.
 * When it reports back, the result is moved onto the UI thread, the dialog is dismissed and the
 * intervals are handed to the navigator.
 */
package milator.view;

import milator.globalarea.LoadTileIntervalOverNetwork;
import milator.globalarea.TileIntervals;
import milator.mbglintf.TrackListScreenNavigator;

class LoadTileIntervalsHelper implements LoadTileIntervalOverNetwork.LoadTileIntervalOverNetworkListener
{
	private int _countryCode;
	private ActivityWithBuiltInDialogs _activity;
	private TrackListScreenNavigator _navigator;
	private LoadTileIntervalOverNetwork _lti;
	
	LoadTileIntervalsHelper(ActivityWithBuiltInDialogs activity, TrackListScreenNavigator navigator, int countryCode)
	{
		_activity = activity;
		_countryCode = countryCode;
		_navigator = navigator;
		_lti = null;
	}
	
	void execute()
	{
	    _lti = new LoadTileIntervalOverNetwork(_countryCode, this);
	    _activity.prepareCancellableDialog("Initializing", "Initializing.....", _lti);
	    _activity.showDialog(0);
	    Thread t = new Thread(_lti);
	    t.start();		
	}

	public void tileIntervalsLoaded(final TileIntervals tileIntervals)
	{
		// The callback arrives on the loader thread, so the dialog and navigator work is posted to
		// the UI thread.
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				PostTileIntervalsLoad(tileIntervals);
			}
		});
	}
	
	private void PostTileIntervalsLoad(TileIntervals tileIntervals)
	{
	    try
	    {
	    	// The dialog may already be gone; the empty catch keeps the intervals from being
	    	// dropped.
	    	_activity.dismissDialog(0);
	    }
	    catch (Exception e)
	    {
	    }
	    _navigator.setTileIntervals(tileIntervals);
	}
} // End of LoadTileIntervalsHelper
