/*
 * Lists the downloaded maps and lets the user open one or delete several. In normal mode, tapping
 * a row opens the map in HelloActivity, or goes to the country list for the "Add Maps+" row. The
 * Edit menu item switches the same ListView to multiple choice and adds a Delete/Cancel footer.
 * Delete collects the checked keys and runs a StorageOpWorker on a new thread. Its operationDone
 * callback is posted to the UI thread, and _storageWorker also marks that a result is still
 * wanted, so pausing the activity makes any late result be dropped.
 */
package milator.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Vector;

import milator.mbglintf.HelloActivity;
import milator.storage.MapDb;
import milator.storage.StorageOpListener;
import milator.storage.StorageOpWorker;
import milator.util.Pair;

public class MapnameScreen extends ActivityWithBuiltInDialogs implements AdapterView.OnItemClickListener, StorageOpListener
{
    /**
     * EDIT_ID is both the menu item id and the key used to find that item again in
     * onPrepareOptionsMenu, where its title switches between the two strings below.
     */
    final private static int EDIT_ID = 0;
    final private static String EDIT_STR = "Edit";    
    final private static String CANCEL_EDIT_STR = "Cancel-Edit";    

    /**
     * This is the one list the activity shows, and its choice mode is the only record of whether
     * edit mode is on.
     */
    ListView _itemsView;
    /**
     * The same adapter is rebuilt on every mode switch rather than replaced.
     */
    MapnameListAdapter _mnla;
    private LayoutInflater mInflater;
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
       super.onCreate(savedInstanceState);
        
       mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

       _itemsView = new ListView(this);
       // The adapter must exist before switchToEditMode, which rebuilds it and attaches it to the
       // list; passing false starts with the plain tap-to-open list.
       _mnla = new MapnameListAdapter(this, MapnameListAdapter.MAPVIEW_MODE);
       switchToEditMode(false);

       setContentView(_itemsView);
	}

	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView parent, View v, int position, long id) 
	{
		// Each row is a Pair whose first holds the map key and whose second holds the display
		// name.
		Object theObj = ((ListAdapter)parent.getAdapter()).getItem(position);
		if (theObj != null) 
		{
		    Pair mapDesc = (Pair)theObj;
            String mapKey = (String)mapDesc.first;
			
			// The row keyed "Add Maps+" leads to the country list; finish() is called first so
			// this screen is not left on the back stack beneath it.
			if(mapKey.equals("Add Maps+")) 
			{
			    finish();
                startActivity(new Intent(this, CountryListActivity.class));
                return;
			}
			
            String mapname = (String)mapDesc.second;
            MapDb mapDb = MapDb.getInstance();
            // A listed key can lack map data in storage, and in that case an error dialog is shown
            // instead of opening the viewer.
            boolean mapExists = mapDb.mapExists(mapKey);
            if(!mapExists) {
                prepareInfoDialog("Error - Missing map", "This map is missing. Please re-download.", null);
                showDialog(1);
                return;
            }
			
			// The viewer is given the mode "mm" plus the key and name as extras.
			Intent msg = new Intent(this, HelloActivity.class);
			msg.putExtra("mode", "mm");
			msg.putExtra("key", mapKey);
			msg.putExtra("name", mapname);
			startActivity(msg);
		}
	}

	private boolean isEditMode()
	{
	    // Edit mode is read from the list itself: any choice mode other than none counts as on, so
	    // no separate flag has to be kept in sync.
	    return _itemsView.getChoiceMode() != ListView.CHOICE_MODE_NONE;
	}
	
	/**
	 * Flips between the two modes and is called from the Edit menu item.
	 */
	private void toggleEditMode() 
	{
	    int mode = _itemsView.getChoiceMode();

	    if(!isEditMode())
	    {
	        //enable edit
	        switchToEditMode(true);
	    }
	    else
	    {
	        switchToEditMode(false);
	    }
	}

    /**
     * Rebuilds the adapter with the requested type and reconfigures the list. In edit mode (type
     * 2) the list allows multiple checks, shows the footer, and has no item listener, so taps only
     * toggle checks. In normal mode (type 0) the footer is removed and taps open maps again.
     */
    private void switchToEditMode(boolean editOn)
	{
        int mode;
        
        if (editOn)
        {
            mode = ListView.CHOICE_MODE_MULTIPLE;
            _mnla.setType(2);
            _mnla.buildAdapter();
            _itemsView.setChoiceMode(mode);

            // The footer is removed before it is added, so repeated switches never attach it
            // twice. It is added before setAdapter because older ListView releases accept footers
            // only before an adapter is set.
            View footerView = getFooterView();
            _itemsView.removeFooterView(footerView);
            _itemsView.addFooterView(footerView);

            _itemsView.setAdapter(_mnla);
            _itemsView.setOnItemClickListener(null);
        }
        else
        {
            mode = ListView.CHOICE_MODE_NONE;
            _mnla.setType(0);
            _mnla.buildAdapter();

            _itemsView.setChoiceMode(mode);

            View footerView = getFooterView();
            _itemsView.removeFooterView(footerView);

            // Setting the adapter again makes the list pick up both the rebuilt contents and the
            // footer change.
            _itemsView.setAdapter(_mnla);
            _itemsView.setOnItemClickListener(this);
        }
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        menu.add(0, EDIT_ID, 0, EDIT_STR);
        addHomeButtonToMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // The title follows the current mode, so it reads Cancel-Edit while rows are checkable. If
        // the item is not found, returning false keeps the menu from showing.
        MenuItem editItem = menu.findItem(EDIT_ID);
        if(editItem != null)
        {
            if(isEditMode())
            {
                editItem.setTitle(CANCEL_EDIT_STR);
            }
            else
            {
                editItem.setTitle(EDIT_STR);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int itemId = item.getItemId();

        switch (itemId) 
        {
            case EDIT_ID:
                toggleEditMode();
                return true;
                
            case android.R.id.home:
                return actionBarButtonClick();
                
            case HOME_MENU_ID:
                return goToHomeScreen(this);
        }
        
        // Ids not handled above return false.
        return false;
    }

    protected boolean actionBarButtonClick()
    {
        return defaultBackButtonAction();
    }
    
    /////////Footer
    View _footerView = null;
    
    /**
     * The footer is inflated once on first use and cached, so removeFooterView in switchToEditMode
     * always gets the same instance that was added. The left button deletes the checked maps and
     * the right button leaves edit mode.
     */
    public View getFooterView() 
    {
        Button b;
        if(_footerView == null) 
        {
            _footerView = mInflater.inflate(R.layout.two_horizontal_buttons, null);
            b =(Button)_footerView.findViewById(R.id.leftButton);
            b.setText("Delete");
            b.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    deleteSelected();
                }
            });
            
            b =(Button)_footerView.findViewById(R.id.rightButton);
            b.setText("Cancel");
            b.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    cancelEditMode();
                }
            });
        }
        return _footerView;
    }
    
    ////Handle delete
    private StorageOpWorker _storageWorker = null;
    
    /**
     * Collects the keys of checked rows and starts the deletion on a background thread. With
     * nothing checked it shows a prompt and starts nothing.
     */
    private void deleteSelected() 
    {
        _storageWorker = null;
        int i;

        int count = _mnla.getCount();
        Vector keysToDelete = new Vector();

        // With five adapter entries the loop visits indexes 0 to 3; if 0 and 2 are checked,
        // keysToDelete ends up holding those two keys.
        for(i = 0; i < (count - 1); ++i)
        {
            //Choice mode is multiple; the last adapter entry is left out
            if(_itemsView.isItemChecked(i))
            {
                Pair mapDesc = (Pair)_mnla.getItem(i);
                keysToDelete.addElement((String)mapDesc.first);
            }
        }
        if(keysToDelete.size() == 0)
        {
            prepareInfoDialog("Select maps", "Please select maps to delete.", null);
            showDialog(1);
            return;
        }

        // The progress dialog (id 3) cannot be dismissed by the user; it is closed in
        // PostDeleteBody or removed on pause.
        prepareNonCancellableProgressDialog("Deleting selected maps.", "Please wait while we delete the selected maps...");
        showDialog(3);

        // The worker is given this activity as its listener and reports back through
        // operationDone.
        _storageWorker = new StorageOpWorker(this, 4);
        _storageWorker.setDeleteMapArgs(keysToDelete);
        (new Thread(_storageWorker)).start();	    
    }

    private void cancelEditMode() 
    {
        switchToEditMode(false);
    }

    /**
     * Called on the worker's thread, so the handling is posted to the UI thread, where dialogs and
     * the list may be touched.
     */
    public void operationDone(final int opType, final boolean succ, final String mesg)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                PostDeleteBody(opType, succ, mesg);
            }
        });
    }

    private void PostDeleteBody(int opType, boolean succ, String mesg)
    {
        // A null worker means the activity paused or no delete is pending, so the result is
        // dropped without touching any dialogs.
        if(_storageWorker == null)
        {
            return;
        }
        _storageWorker = null;

        try
        {
            // Dismissal can fail if the dialog was already removed; the exception is swallowed so
            // the result is still reported.
            dismissDialog(3);
        }
        catch(Exception e)
        {
        }

        String title;
        if(succ)
        {
            title = "Deletion successful";
            // On success the worker's message is replaced by a fixed one; on failure its message
            // is shown as is.
            mesg = "Selected maps deleted successfully.";
        }
        else
        {
            title = "Deletion failed";
        }
        prepareInfoDialog(title, mesg, null);
        showDialog(1);
        // Leaving edit mode rebuilds the adapter, so the list is refreshed after the deletion.
        switchToEditMode(false);
    }

    /**
     * Shared by onPause and onSaveInstanceState. Dropping the worker reference makes
     * PostDeleteBody ignore the result, but the thread itself is not stopped. Managed dialogs 3
     * and 1 are removed so the activity does not restore them.
     */
    private void OnActivityPause()
    {
        if(_storageWorker != null)
        {
            _storageWorker = null;
        }
        //Just in case they are not already dismissed
        try
        {
            removeManagedDialog(3);
        }
        catch(Exception e)
        {
        }
        
        try
        {
            removeManagedDialog(1);
        }
        catch(Exception e)
        {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        OnActivityPause();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause()
    {
        OnActivityPause();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
