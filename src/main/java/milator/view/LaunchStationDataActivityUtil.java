/*
 * Opens the tide or current detail screen for one station, but may first require an activation
 * key. execute passes the stored entry to selectAction, which calls okayToMakeRequest. When no
 * keys are stored and the app type checks for keys, the key entry flow starts instead and no
 * screen opens. OnActivityPause forwards the pause to any running key flow.
 */
package milator.view;

import android.content.Intent;

import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.storage.AppType;
import milator.storage.MapDb;

public class LaunchStationDataActivityUtil
{
  private StationEntry _entry;
  /**
   * Holds the key flow started here, so that a pause can cancel it.
   */
  private KeyVerificationUtil  _kvu = null;
  private ActivityWithBuiltInDialogs _activity;
  public LaunchStationDataActivityUtil(ActivityWithBuiltInDialogs activity, StationEntry entry)
  {
  	_activity = activity;
  	_entry = entry;
  	_kvu = null;
  }

  public void OnActivityPause()
  {
  	if (_kvu != null)
  	{
  		_kvu.OnActivityPause();
  		_kvu = null;
  	}
  }

  private boolean okayToMakeRequest()
  {
	  MapDb mp = MapDb.getInstance();
	  Vector keyList = mp.getKeyList();
	  boolean noKeyListOrEmptyKeyList = ((keyList == null) || (keyList.size() == 0));
	  boolean checkforKey = AppType.getCheckForKeys();
	  // For example, when keys are stored or key checks are off, the request goes ahead.
	  if ((noKeyListOrEmptyKeyList) && checkforKey)
	  {
		  // take user to add activation key screen
		  _kvu = new KeyVerificationUtil(_activity, null);
		  _kvu.execute();
		  return false;
	  }
	  else
	  {
	    return true;
	  }
  }
  
  public void registerAction()
  {
	  // take user to add activation key screen
	  _kvu = new KeyVerificationUtil(_activity, null);
	  _kvu.execute();
  }
  
  private void selectAction(StationEntry stationEntry)
  {
    if (!okayToMakeRequest())
    {
      return;
    }

    // Need to figure out if this is a current station or a tide station
    // and set things up accordingly.
    Class<?> klass = null;
    int type = stationEntry.getType();
	// Type 0 opens the tide screen, types 1 and 2 open the current screen, and any other type
	// opens nothing.
	if (type == 0)
    {
      klass = HighLowTideActivity.class;
    }
    else if ((type == 1) || (type == 2))
    {
      klass = CurrentStationActivity.class;
    }
    
    if (klass != null)
    {
      Intent i = new Intent(_activity, klass);
      i.putExtra("stationid", stationEntry.getStationId());
      i.putExtra("stationname", stationEntry.getStationName());
      // Coordinates and type are sent as strings, built by joining them to an empty string.
      i.putExtra("longitude", "" + stationEntry.getLongitude());
      i.putExtra("latitude", "" + stationEntry.getLatitude());
      i.putExtra("type", "" + type);
      _activity.startActivity(i);
    }
  }

  public void execute()
  {
  	if (_entry != null)
  		selectAction(_entry);
  }
} // end of LaunchStationDataActivityUtil
