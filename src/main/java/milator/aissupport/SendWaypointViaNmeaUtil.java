/*
 * Sends points of interest to an NMEA receiver as WPL waypoint sentences. Each send first checks
 * that NMEA output is enabled in preferences. If it is not, an info dialog appears whose button
 * opens the NMEA settings dialog. All instances share one static SendToAutoPilot, so registration
 * with the connection manager happens once. Each send sets the current instance as listener, and
 * the first successful connection report removes it again.
 */
package milator.aissupport;

import android.content.DialogInterface;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiCollectionImpl;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.MGLMapHelper;
import milator.view.ActivityWithBuiltInDialogs;

public class SendWaypointViaNmeaUtil implements AisSettingsHelper.AisSettingsHelperListener, SendToAutoPilot.SendToAutoPilotListener
{
	  // for avoiding repeat connection
	private static SendToAutoPilot s_apobj = null;

	private ActivityWithBuiltInDialogs _activity;

	/**
	 * Closes the current info dialog, ignoring any failure if it is not showing, then opens the
	 * settings dialog.
	 */
	private DialogInterface.OnClickListener _showSettingsDialog =
     new DialogInterface.OnClickListener()
     {
       public void onClick(DialogInterface dialog, int which)
       {
    	   try
    	   {
	           SendWaypointViaNmeaUtil.this._activity.dismissDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    	   }
    	   catch (Exception ex)
    	   {
    	   }
           SendWaypointViaNmeaUtil.this.showAisSettingsDialog();
       }
     };

	public SendWaypointViaNmeaUtil(ActivityWithBuiltInDialogs activity)
	{
		_activity = activity;
	}
	
	private static SendToAutoPilot getStaticAutoPilotObject()
	{
		if (s_apobj == null)
		{
			s_apobj = new SendToAutoPilot();
		}
		return s_apobj;
	}
	
	/**
	 * Returns true when the caller must stop because the setup dialog was shown instead.
	 */
	private boolean pushSettingsControllerIfNecessary()
	{
		boolean ret = false;
		if (!TrackStorePreferences.getInstance().getAutoPilotEnabled())
		{
			_activity.prepareInfoDialog("NMEA Outut setup required", "Please enable NMEA Output/Auto Pilot under NMEA Instrument settings and retry.",  _showSettingsDialog);
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
			ret = true;
		}
		return ret;
	}

	private void showAisSettingsDialog()
	{
		new AisSettingsHelper(_activity, this, 1).execute();
	}

	public void sendWayPointCollection(PoiCollection pc)
	{
		if (pushSettingsControllerIfNecessary())
		{
			return;
		}
		
		SendToAutoPilot sapobj = getStaticAutoPilotObject();
		// The listener is set before starting, so errors raised while connecting reach this
		// instance.
		sapobj.setPilotListener(this);
		sapobj.startAutoPilot(); // starts/ignores connection based on internal state

		int numWp = pc.getSize();

		for (int i = 0; i < numWp; i++)
		{
			Poi pi = pc.elementAt(i);
			String wpNameToUse = pi.getName();
			// Each name is passed through FileUtil.sanitizedWptNameForAutoPilot together with its
			// index i and 32.
			wpNameToUse = FileUtil.sanitizedWptNameForAutoPilot(wpNameToUse, i, 32);
			sapobj.sendWplSentence(pi.getLongitude(), pi.getLatitude(), wpNameToUse, MGLMapHelper.getCurrentMapView());
		}
		_activity.prepareInfoDialog("Send via NMEA Scheduled", "WayPoints will be sent to NMEA receiver when connection is successful.", null);
		_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
	}
	
	public void connectionError(boolean isFatal, final String message)
	{
		// Non-fatal errors are ignored; fatal ones are posted to the UI thread and shown as a
		// dialog, whatever thread reports them.
		if (isFatal)
		{
			_activity.runOnUiThread(new Runnable()   
			{
				public void run()
				{
					SendWaypointViaNmeaUtil.this.PostConnectionError(message);
				}
			});
		}
		// else ignore
	}

	public void connectionSuccessful(boolean justNow)
	{
		// After the first success this instance stops receiving connection events; the next send
		// sets it as listener again.
		getStaticAutoPilotObject().setPilotListener(null);
	}

	private void PostConnectionError(String message)
	{
		giveErrorMessage(message);
	}

	public void nmeaSettingsSavedAndVerified()
	{
	}

	private void giveErrorMessage(String message)
	{
		_activity.prepareInfoDialog("Error", message, null);
		_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
	}

	/**
	 * Wraps the single point in a collection so it goes through the same checks and sending path.
	 */
	public void sendWayPoint(Poi wp)
	{
		PoiCollectionImpl apc = new PoiCollectionImpl();
		apc.addPoi(wp);
		sendWayPointCollection(apc);
	}
	

}
