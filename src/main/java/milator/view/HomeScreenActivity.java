/*
 * Builds the app's home screen as a list of menu entries, each tagged with a short type code, and
 * sends a tap on an entry to another activity, a dialog or a browser. onCreate builds the list and
 * then, unless preferences record that the terms were accepted, shows a three-button terms dialog
 * whose listeners save acceptance, close the app, or open the terms page and close. A track export
 * started from the menu is held in _cteutil: pausing or saving state hands it to the exporter's
 * pause hook and drops it, and each resume builds a new exporter that is kept only if its resume
 * hook returns true. Dialogs are prepared with inherited helpers and then shown by number.
 */
package milator.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.example.dungeons.Dungeons;

import milator.mbglintf.HelloActivity;
import milator.storage.AppType;
import milator.storage.BaseMap;
import milator.storage.DeviceContext;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;

/**
 * Defines the home screen for this application.
 *
 */
public class HomeScreenActivity extends ActivityWithBuiltInDialogs 
                                implements AdapterView.OnItemClickListener 
{			
	/**
	 * While false, createHomeScreenOptions leaves out the share entry, so ShareActionType never
	 * appears in the list and its branch in onItemClick is never reached.
	 */
	private static final boolean ALLOW_APP_SHARING = false;
	
	private static final String COPYRIGHT_SIGN = "\u00A9";

    /** 
     * Here we define the different menu options that the user will get on the 
     * home screen of the application.
     */
    private static final short MapnameScreenType = 0;

    /**
     * Each code must differ from the others, because onItemClick picks the action by comparing the
     * tapped entry's code with these constants. The values do not set list position;
     * createHomeScreenOptions decides the order.
     */
    private static final short MapnameDownloadScreenType = 1;

    private static final short TrackListPerResortType = 2;

    private static final short OptionsType = 3;
    
    private static final short ExportAllTracksType = 4;

    private static final short SeasonSummaryActionType = 5;
    
    private static final short CheckForUpdatesType = 6;
    
    private static final short AboutActionType = 7;

    private static final short ImportManagerType= 8;

    private static final short TidesAndCurrentsType = 9;
    
    /**
     * This entry is added only when AppType reports that in-app billing is needed.
     */
    private static final short InAppActionType = 10;
    
    private static final short ShareActionType = 11;
    
    private static final short FavoriteStationActionType = 12;
    
    /**
     * Flag that indicates whether or not we should support Tides and Currents.
     */
    private static final boolean SUPPORT_TIDES_AND_CURRENTS = true;

	/**
	 * Filled once in onCreate and set as the list's adapter, so its element order is the on-screen
	 * menu order.
	 */
	private VectorBasedListAdapter _homeScreenAdapter = null;

	/**
	 * Listener handed to every CancellableTrackExporterUtil this activity creates;
	 * exportOperationDone ignores the count, and onClick closes dialog 1 and then opens the
	 * options screen.
	 */
	class CallBackToPushOptionsView implements CancellableTrackExporterUtil.CancellableTrackExporterUtilListener
	{
		public void exportOperationDone(int numberOfTracksExported)
		{
		}

		public void onClick(DialogInterface dialog, int which)
        {
            // Remove old dialog.
            try
            {
                // dismissDialog throws if that dialog was never shown, so the exception is
                // swallowed and the jump to options still happens.
                HomeScreenActivity.this.dismissDialog(1);
            }
            catch (Exception ignorableException)
            {
            }

            optionsAction();
        }
	};		
	
	/**
	 * One shared instance, passed both when an export starts and when OnActivityResume rebuilds
	 * the exporter.
	 */
	CallBackToPushOptionsView _pushOptionsView = new CallBackToPushOptionsView();

	/**
	 * Null whenever no export is being tracked; set when an export starts or a resume finds one,
	 * cleared on pause.
	 */
	CancellableTrackExporterUtil _cteutil = null;

	/**
	 * Listener for the terms dialog's "Yes" button.
	 */
	DialogInterface.OnClickListener _acceptTos = 
		new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int whichButton) {
            // Everything runs in one try block, so a failure while saving preferences or opening
            // About silently skips the remaining steps.
            try
            {
                // Dialog 8 is the terms dialog shown by checkForTos.
                HomeScreenActivity.this.dismissDialog(8);

                // Remember that they accepted the tos.
                TrackStorePreferences prefs = TrackStorePreferences.getInstance();
                // Saving the flag makes checkForTos return early on every later onCreate, so the
                // dialog is not shown again.
                prefs.setTosAccepted(true);
                prefs.savePreferences();
                // Acceptance leads straight into the About dialog with its help text.
                aboutAction();
                
            }
            catch (Exception ignorableException) 
            {
            }
            
        }
    };

	DialogInterface.OnClickListener _rejectTos = 
		new DialogInterface.OnClickListener() 
    {
        // Listener for the "No" button; acceptance is not saved, so the terms dialog returns on
        // the next launch.
        public void onClick(DialogInterface dialog, int whichButton) {
            try
            {
                HomeScreenActivity.this.dismissDialog(8);
            }
            catch (Exception ignorableException) 
            {
            }
            
            // Terminate the app.
            finish();
        }
    };

	DialogInterface.OnClickListener _viewTos = 
		new DialogInterface.OnClickListener() 
	{
		// Listener for the "TOS" button.
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			try
			{
				HomeScreenActivity.this.dismissDialog(8);
			}
			catch (Exception ignorableException) 
			{
			}
			
			// Same URL that the dialog's message text shows.
			String tosUrl = RestUrls.getInstance().getTosUrl();
			
			// Launch a browser and view the url.
	    	Intent launcherIntent = 
	    			new Intent(Intent.ACTION_VIEW, Uri.parse(tosUrl));
	    	// The browser is started before finish, and acceptance is not saved, so the next
	    	// launch shows the terms dialog again.
	    	HomeScreenActivity.this.startActivity(launcherIntent);				
	        
	        // Terminate the app.
			finish();
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	// Runs first in onCreate, before the title, list or terms check.
    	DeviceContext.prepareDeviceContext(this);
    
    	setTitle("Welcome to Gps Nautical Charts");
        ListView l = new ListView(this);
		_homeScreenAdapter = createHomeScreenOptions();
        l.setAdapter(_homeScreenAdapter);
        l.setOnItemClickListener(this);
        setContentView(l); 
        
        // Called after setContentView, so the terms dialog appears over the finished menu.
        checkForTos();
    }
    
    public void onItemClick(AdapterView av, View v, int position, long id) {
        HomeListFieldObject obj;
        // position indexes the adapter; a null element returns without doing anything.
        ListAdapter adapter = (ListAdapter) av.getAdapter();
        obj = (HomeListFieldObject) adapter.getItem(position);
        if (obj == null)
            return;
        // Chain of comparisons against the type constants; a code matching no branch leaves the
        // screen unchanged.
        short type = obj.getType();
        if (type == ImportManagerType)
        {
        	importManagerAction();
        }
        else if (type == TidesAndCurrentsType)
        {
        	tidesAndCurrentsAction();
        }
        else if (type == FavoriteStationActionType) 
        {
        	// Static helper on TidesAndCurrentsActivity, given this activity to start from.
        	TidesAndCurrentsActivity.favoriteStationsAction(this);
        }
        else if (type == MapnameScreenType) 
        {
            Intent intent = new Intent(this, MapnameScreen.class);
            startActivity(intent);
        }
        else if (type == MapnameDownloadScreenType) 
        {
        	Intent intent = new Intent(this, CountryListActivity.class);
            startActivity(intent);

        }
        else if (type == OptionsType) 
        {
            optionsAction();            
        }
        else if (type == SeasonSummaryActionType) 
        {
            showSeasonSummaryAction();
        }
        else if (type == ExportAllTracksType) 
        {
            exportAllTracksAction();
        }
        else if (type == TrackListPerResortType) {
        	Intent intent = new Intent(this, HelloActivity.class);
        	// The "mode" extra tells HelloActivity what to do; importManagerAction sends "im" to
        	// the same class.
        	intent.putExtra("mode", "tm");
        	startActivity(intent);
        }
        else if (type == CheckForUpdatesType) {
            checkForUpdates();
        }
        else if (type == ShareActionType) {
            shareAction();            
        }
        else if (type == InAppActionType) {
            // Static, so it can be called with any activity, not only this one.
            inAppAction(this);
        }
        else if (type == AboutActionType) {
        	aboutAction();
        }
    } 

    public static void inAppAction(Activity a)
    {
        Intent intent = new Intent(a, Dungeons.class);
        a.startActivity(intent);        
    }

    private void optionsAction()
    {
        Intent intent = new Intent(this, OptionsActivity.class);
        startActivity(intent);
    }

	private void showSeasonSummaryAction() 
	{
		Intent intent = new Intent(this, MapnamesForSeasonSummary.class);
        startActivity(intent);
	}

    private void exportAllTracksAction() 
    {
    	// A new exporter replaces any earlier reference without pausing it first.
    	_cteutil = new CancellableTrackExporterUtil(this, _pushOptionsView);
    	_cteutil.exportAllTracksAction(false);            
    }

    private void OnActivityPause()
    {
    	// Guard so a pause with no running export does nothing.
    	if (_cteutil != null)
    	{
    		_cteutil.OnActivityPause();
    		// Cleared so that onSaveInstanceState and onPause, which both call this, do not pause
    		// the same exporter twice.
    		_cteutil = null;
    	}
    	return;
    }

    private void OnActivityResume()
    {
    	// Built on every resume, even if no export ran; OnActivityResume's false result discards
    	// it, leaving _cteutil null.
    	_cteutil = new CancellableTrackExporterUtil(this, _pushOptionsView);
    	if (!_cteutil.OnActivityResume())
    	{
    		_cteutil = null;
    	}
    	return;
    }

	/**
	 * Pauses any running track export before the state is saved.
	 * @param savedInstanceState
	 */
	protected void onSaveInstanceState(Bundle savedInstanceState) 
	{
		OnActivityPause();
		super.onSaveInstanceState(savedInstanceState);	
	}

	protected void onPause() 
	{
		OnActivityPause();
		super.onPause();	
	}
		
	protected void onResume() 
	{
		// The exporter is restored before super.onResume runs.
		OnActivityResume();
		super.onResume();
	}

	private void testDialog()
	{
		prepareTextInputDialog("Activation key",
				"Please enter your activation key.",
				"", 
				null, // listener 
				null);
		// Dialog 4 shows the text input prepared just above, with null listeners.
		showDialog(4);
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	private String getAboutTitle()
	{
		StringBuffer sb = new StringBuffer();

		// Example: name "App" and version "1.2" give "App (v1.2)"; if the version lookup fails,
		// the title is "App (v)".
		String v = getVersionName();
		String name = getAppName();
        RestUrls urls = RestUrls.getInstance();

		String vName = sb.append(name + " " + "(v" + v + ")")
				         .toString();
		
		return vName;
	}
	
    private void aboutAction()
    {
    	String message = 
    	
    	"<table>" + 
     	
    	"<tr><td><b>Help/Tips" + "" + "</a></td></tr>"+
    	"<tr<td><ul>" +
    	" <li>Start by adding your favorite charts via <b>'Add Maps+'</b></li><br>" +
    	"<li>For demo videos/help/FAQs visit "+
    	"<a href=\"http://www.vendor.example\">Vendor Website (vendor dot example) </a></li><br>" +
    	"<li>Open the chart and press <b>menu button</b> to access all features</li> <br>" +
    	"<li>For support email us at <b>support AT vendor dot example</b>."+ 
    	"</a></li><br>" +
    	" <li>Select <b>'Help/About Us'</b> to view this message any time.</li><br>" +
    	" </ul>" + 
    	"</td></tr>" +    	
    			
    	"</table>"
    	;
    	    	
        prepareWebViewDialog(getAboutTitle(), 
        					 message,
        					 getCopyRightMessage(),
                             null // Icon.
                             );
        showDialog(10);                		
    }
        
    public String getVersionName()
    {
    	try
    	{
    		// Reads versionName from the package manager; any exception yields an empty string
    		// instead of failing.
    		return getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;    		
    	}
    	catch (Exception e)
    	{
    		return "";
    	}
    } 
    
    public String getAppName()
    {
    	return AppType.getAppName();
    } 
    
    private String getAboutMessage()
    {
    	StringBuffer sb = new StringBuffer();

		String v = getVersionName();
		String name = getAppName();
        RestUrls urls = RestUrls.getInstance();

		// Example: "App Version 1.2:" is followed with no space by the support sentence built from
		// RestUrls' email and website.
		String vName = sb.append(name + " Version " + v + ":")
				         .toString();
		StringBuffer sb2 = new StringBuffer();
        String supportString = sb2.append("For technical support, please email " 
        		+ urls.getSupportEmail() + " or visit " + urls.getWebsite() + ".")
        		         .toString();

        StringBuffer sb3 = new StringBuffer();
        sb3.append(vName);
		sb3.append(supportString);
		
		return sb3.toString();
	}

	private void checkForUpdates()
    {
    	// When AppType forbids website updates, an info dialog shown as dialog 1 replaces the
    	// browser.
    	if (!AppType.okayToUpdateFromWebsite())
    	{
            prepareInfoDialog("Update", 
            		"Please check AppWorld for updates.", 
            		null // Icon. 
            		);
            showDialog(1);    	    		
    	}
    	else
    	{
	        // Open the update check page in a browser.
		    String restInvoke = RestUrls.getInstance().getUpdateCheckUrl(getVersionName());
		    Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(restInvoke));
	        startActivity(emailIntent);    		
    	}
    }	
    
	private void checkForTos()
    {
		// If they have accepted the ToS - skip this test.
    	boolean tosAccepted = TrackStorePreferences.getInstance().getTosAccepted();
    	// Accepted terms end the check here, so no dialog is prepared or shown.
    	if (tosAccepted)
    	{
    		return;
    	}

		// The three buttons map in order to _acceptTos, _rejectTos and _viewTos.
		prepareThreeButtonDialog("Terms of Service",
				"You must accept terms of service to use this software. " +
				"You can read the terms either by clicking on the " + 
				"following \"TOS\" button. " +
				"The terms of service can also be accessed at " +
				RestUrls.getInstance().getTosUrl() + ".",
				"Yes", // Button One: 
				"No", // Button two.
				"TOS", // Button three.
				_acceptTos, 
				_rejectTos,
				_viewTos
				);
        showDialog(8); 
    }

    VectorBasedListAdapter createHomeScreenOptions() 
    {
        // The order of addElement calls is the menu order. Tides & Currents depends on a constant
        // that is true, Check For Updates appears only when no market check is needed, the
        // purchase entry only when billing is needed, the share entry only with ALLOW_APP_SHARING,
        // and About is always last.
        VectorBasedListAdapter adapter = new VectorBasedListAdapter(this);
        adapter.addElement(new HomeListFieldObject(MapnameScreenType,
                "Select Chart"));
        adapter.addElement(new HomeListFieldObject(MapnameDownloadScreenType,
                "Add Charts+"));
        adapter.addElement(new HomeListFieldObject(ImportManagerType,
        		"Route Manager"));
        
        if (SUPPORT_TIDES_AND_CURRENTS)
        {
            adapter.addElement(new HomeListFieldObject(TidesAndCurrentsType,
                    "Tides & Currents"));   
        }

        adapter.addElement(new HomeListFieldObject(FavoriteStationActionType,
        		"Favorite Stations"));   

        adapter.addElement(new HomeListFieldObject(TrackListPerResortType,
                "View Tracks"));
        adapter.addElement(new HomeListFieldObject(OptionsType, "Options"));
        if (!AppType.getNeedsMarketCheck())
        {
            adapter.addElement(new HomeListFieldObject(CheckForUpdatesType,
                    "Check For Updates"));            	
        }
        if (AppType.getInAppBillingNeeded())
        {
        	adapter.addElement(new HomeListFieldObject(InAppActionType,
        			"Purchase Chart Folios"));
        }
        
        if (HomeScreenActivity.ALLOW_APP_SHARING)
        {
            adapter.addElement(new HomeListFieldObject(ShareActionType,
                    "Share Free Version Of This App"));
        }
        
        adapter.addElement(new HomeListFieldObject(AboutActionType, 
        		                                   "About"));

        return adapter;
    }

    private void importManagerAction() 
    {
    	Intent intent = new Intent(this, HelloActivity.class);
    	intent.putExtra("mode", "im");
    	startActivity(intent);
	}

    private void tidesAndCurrentsAction() 
    {
    	Intent intent = new Intent(this, WeatherCountryListActivity.class);
    	startActivity(intent);
	}

    private void testBaseMap()
    {
    	Intent intent = new Intent(this, HelloActivity.class);
    	intent.putExtra("mode", "mm");
    	// The map key and view name come from BaseMap and travel as the "key" and "name" extras
    	// together with mode "mm".
    	String mapkey = BaseMap.getMapKey(4, 1);
    	String mapname = BaseMap.getViewName(4);
    	intent.putExtra("key", mapkey);
    	intent.putExtra("name", mapname);
    	startActivity(intent);    	
    }
    
    /**
     * Menu element pairing a type code with its label; implementing ListElement lets
     * VectorBasedListAdapter hold it, and onItemClick reads the code back with getType.
     */
    class HomeListFieldObject implements VectorBasedListAdapter.ListElement 
    {
        short _type;

        String _name;

        public HomeListFieldObject(short type, String name) {
            _type = type;
            _name = name;
        }

        public short getType() 
        {
            return _type;
        }

        public String getName() {
            return _name;
        }
    }
	
	private void shareAction() 
	{
		// Delegates to ShareUtil with this activity.
		ShareUtil.shareApp(this);
	}
	
	protected void customizeActionBar()
	{		
		// Turns off the up arrow in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Only android.R.id.home is handled; every other item returns false, meaning it was not
        // handled here.
        switch (item.getItemId())
        {
        case android.R.id.home:
            return actionBarButtonClick();      
        }

        return false;
    }

    protected boolean actionBarButtonClick()
    {
	    // Returns true, so the home button's click counts as handled without doing anything.
	    return true;
    } 
    
    private void testVectorMap()
    {
		// Uses the same "mm" mode as testBaseMap but passes no map key or name.
		Intent intent = new Intent(this, milator.mbglintf.HelloActivity.class);
    	intent.putExtra("mode", "mm");
    	startActivity(intent);    	    	
    }
    
    private String getCopyRightMessage()
    {
        StringBuffer sb = new StringBuffer();

        // Fixed notice text shown as the About dialog's footer.
        String message = 
        		sb.append("Copyright " + COPYRIGHT_SIGN + " 2009 Example Company Inc. All Rights Reserved. ")
        		  .append("This product has been derived in part from material from 3rd Parties. ")
        		  .append("For detailed copyright notices and acknowledgements of 3rd parties, please visit http://www.vendor.example/main/tos")
        		  .toString();  
        return message;
    }
}
