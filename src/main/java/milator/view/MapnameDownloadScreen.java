/*
 * Lets the user pick a map to download for the country named by the "country" launch extra,
 * showing all pages inside one ViewAnimator. The list of maps is a Tree held in MapDb. If no tree
 * is cached in memory it is read from the country's list file on a worker thread, and if no file
 * exists a Refresh button is shown instead. A refresh fetches the list over HTTP, writes the text
 * to that file and then rebuilds from the file, so every list the screen shows comes from the file
 * or the cache. Background results are applied on the UI thread through runOnUiThread. Tapping a
 * continent adds or reopens its expandable list, and tapping a resort calls downloadMap.
 */
package milator.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.util.HashMap;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.DownloadStatus;
import milator.network.HttpUrlTextReceiver;
import milator.network.MapDownloader;
import milator.storage.MapDb;
import milator.storage.ResortFilesLoadListener;
import milator.storage.ResortFilesLoadWorker;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.Tree;

public class MapnameDownloadScreen extends MapdownloadActivityBase implements HttpUrlTextReceiver, ResortFilesLoadListener {

    /**
     * Menu item ids handled in onOptionsItemSelected, next to the home entries.
     */
    private static final int REFRESH_ID = 0;
    private static final int REGISTER_ID = 1;

    private static final String REFRESH_MENU_STR = "Refresh";
    private static final String REGISTER_MENU_STR = "Register";
    private static final String REFRESH = "Refresh";
    
	/**
	 * Child 0 is the continent list, or the lone Refresh button when no list file exists; each
	 * continent's expandable list is appended after it.
	 */
	private ViewAnimator _viewContainer;
	// Index in _viewContainer of each continent's expandable list, by the continent's position.
	private HashMap<Integer, Integer> _continentViewIndices = new HashMap<Integer, Integer>();

    /**
     * Parsed from the "country" intent extra; every MapDb lookup on this screen is keyed by it.
     */
    private int _countryCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Make sure a valid country code has been passed to us!
        try {
            // Every failure lands in the catch, which toasts and finishes: a null extras bundle, a
            // non-numeric string (NumberFormatException) or a code rejected by isValidCountryCode.
            Bundle b = getIntent().getExtras();
            String ccString = b.getString("country");
            _countryCode = Integer.parseInt(ccString);
            if (!RestUrls.isValidCountryCode(_countryCode)) {
                throw new IllegalStateException("Invalid country code");
            }
            // A code of -1 gives a title with no country name in it.
            setTitle("Select " + ((_countryCode != -1) ? RestUrls.getInstance().getCountryName(_countryCode) : "")  + " map to download");
        }
        catch(Exception e) {
            issueErrorAndFinish();
            // Returning here skips building the view container while finish() takes effect.
            return;
        }

        _viewContainer = new ViewAnimator(this);
        _viewContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(_viewContainer);

		// Passing false reuses a tree already cached in MapDb, so the file is read only when this
		// country has no tree in memory.
		buildResortViewFromFileIfExists(false);
	}

    /**
     * Reached only when the launch extras fail the checks in onCreate.
     */
    private void issueErrorAndFinish() {
        // Issue a toast, and finish the activity.
        Toast t = Toast.makeText(this, "Illegal country code use for starting the activity : MapnameDownloadScreen.", Toast.LENGTH_LONG);
        t.show();
        finish();
    } 

    private LinearLayout getLinearLayout() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

	@Override
	public void onConfigurationChanged(Configuration conf) {
	    super.onConfigurationChanged(conf);
	}

	 /**
	  * Attached to the Refresh button shown when the country has no list file yet.
	  */
	 private View.OnClickListener _refreshClickListener = new View.OnClickListener() {
		    public void onClick(View v) {
		    	refreshMapList();
		    }
		};

	/**
	 * Ends in one of three ways: the cached tree is shown, the file is loaded on a worker thread
	 * under dialog 3, or a Refresh button becomes the only child. With overwriteExisting true the
	 * file is reloaded even when a tree is cached, which is needed after a refresh has rewritten
	 * the file.
	 */
	private void buildResortViewFromFileIfExists(boolean overwriteExisting) {
		MapDb mapDb = MapDb.getInstance();
		Tree t = mapDb.getResortTree(_countryCode);
		if ((t == null) || (overwriteExisting == true)) {
			String fileUrl = mapDb.getResortListFileUrl(_countryCode);
			if (FileUtil.exists(fileUrl)) {
				prepareNonCancellableProgressDialog(
						"Loading from disk.", 
						"Please wait while we load the list of available maps from file...");
				// Dialog 3 stays up until PostMapListFromFileRefreshedBody dismisses it.
				showDialog(3);
				// The worker reports through resortFileLoaded, which reposts the result to the UI
				// thread because it changes views.
				ResortFilesLoadWorker mwr = new ResortFilesLoadWorker(fileUrl, this);
				Thread t1 = new Thread(mwr);
				t1.start();
			}
			else {
				_viewContainer.removeAllViews();
				Button refreshButton = new Button(this);
				refreshButton.setText(REFRESH);
				_viewContainer.addView(refreshButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				_viewContainer.setDisplayedChild(0);
				refreshButton.setOnClickListener(_refreshClickListener);
			}
		}
		else {
			buildResortPanel(t);
		}
	}

	void buildResortPanel(Tree t) {
		// Clearing also drops every expandable list built before, together with their indices.
		_viewContainer.removeAllViews();
		_continentViewIndices.clear();
		// After the clear the top-level list is the only child, so its index is 0, which the back
		// key and the action-bar button rely on.
		ListView topLevelListView = buildTopLevelListView(t);
		_viewContainer.addView(topLevelListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	int topLevelListViewIndex = _viewContainer.indexOfChild(topLevelListView);
    	_viewContainer.setDisplayedChild(topLevelListViewIndex);
	}
	
	/**
	 * Shows cancellable dialog 0, then fetches the country's list URL on a new thread; the outcome
	 * arrives through setUrlText, allUrlsFetched or unforeSeenException.
	 */
	private void refreshMapList() {
		MapDb mdb = MapDb.getInstance();
		String listOfMapsUrl = mdb.getResortListHttpUrl(_countryCode);
		prepareCancellableDialog(
				"Refreshing map list.", 
				"Please wait while we refresh the list of available maps...",
				_cancelMapRefreshFromNetwork);
		showDialog(0);
		// Set up to fetch the list of maps from the remote location.
		_ahug = new AsynchronousHttpUrlGetter(this);
		// A new status is made for each refresh and passed as the token, so setUrlText fills the
		// same object that PostDownloadProcessor later reads.
		_downloadStatus = new DownloadStatus();
		_ahug.addUrl(_downloadStatus, listOfMapsUrl);
		Thread t = new Thread(_ahug);
		t.start();		
	}
	
	private DownloadStatus _downloadStatus = null;
	private AsynchronousHttpUrlGetter _ahug = null;
	
	private Cancellable _cancelMapRefreshFromNetwork = new Cancellable() {
		public void cancel() {
			CancelMapRefreshFromNetwork();
		};
	};
	
	/**
	 * Returns true only if a fetch was running (_ahug non-null) and was cancelled. Dismissing
	 * dialog 0 is tried either way, and the exception thrown when it is not showing is ignored.
	 * Called from the dialog's cancel action and on pause.
	 */
	private boolean CancelMapRefreshFromNetwork() {
		boolean succ = false;
		if (_ahug != null) {
			_ahug.cancel();
			_ahug = null;
			succ = true;
		}
		try {
			dismissDialog(0);
		}
		catch(Exception e) {
		}
		return succ;
	}

    /**
     * On success the fetched text is written to the country's list file, so the rebuild that
     * follows goes through the file path; a failed write turns the status into a failure. Error
     * texts are appended to _errMsg rather than replacing it.
     */
    public void setUrlText(Object token, String url, String text, boolean failed, String errorMessage) {
    	DownloadStatus ds = (DownloadStatus) token;
    	if (failed == true) {
    		ds._succ = false;
    		ds._errMsg += errorMessage;
    	}
    	else {
    		ds._succ = true;
    		// The whole text was read.  Write it to the corresponding file.
			MapDb mdb = MapDb.getInstance();
			String path = mdb.getResortListFileUrl(_countryCode);
			try {
				FileUtil.writeStringToFile(path, text);
			}
			catch(Exception e) {
				ds._succ = false;
				ds._errMsg += "Error writing resort file to disk: " + e.toString() + "  +fileurl=" + path;						
			}
    	}
    }

    public void allUrlsFetched() {
    	// Post-processing touches dialogs and views, so it is posted with runOnUiThread.
    	schedulePostDownloadProcessor();
    }

    public void unforeSeenException(String errorMessage) {
    	_downloadStatus._succ = false;
    	_downloadStatus._errMsg += errorMessage;
    	schedulePostDownloadProcessor();
    }

    private void schedulePostDownloadProcessor() {
    	PostDownloadProcessor pdd = new PostDownloadProcessor(_downloadStatus);
    	runOnUiThread(pdd);
    }

    /**
     * Clearing _ahug first means a later pause no longer counts as cancelling a refresh. On
     * success the screen is rebuilt from the newly written file with overwrite set; on failure
     * info dialog 1 shows the collected errors.
     */
    private class PostDownloadProcessor implements Runnable {
    	DownloadStatus _ds;
    	public PostDownloadProcessor(DownloadStatus ds) {
    		_ds = ds;
    	}
    	public void run() {
    		_ahug = null;
			try {
    			dismissDialog(0);
			}
			catch(Exception e) {
			}
    		if (_ds._succ == true) {
    			// Successfully downloaded the list of maps file from the remote servers.
    			buildResortViewFromFileIfExists(true);
    		}
    		else {
    			String missionResult = "Error occured while refresing the map list." + _ds._errMsg;
    			
    			prepareInfoDialog("Error", missionResult, null);
    			showDialog(1);
    		}
    	}
    };
	
	// For unmanaging the dialog, we have to maintain a reference to this progress dialog.
	CancellableProgressDialog _mapDownloadProgressDialog = null;
	CancellableProgressDialog getMapDownloadProgressDialog() { return _mapDownloadProgressDialog; }
	
	private String _mapNameBeingDownloaded = "";
	////////////////////////////////////
	// Response to ResortFilesLoadListener
	////////////////////////////////////
    public void resortFileLoaded(boolean succ, Tree resortTree, String errorMesg) {
		// Called by ResortFilesLoadWorker; the result is applied on the UI thread because it
		// changes views.
		PostMapListFromFileRefreshed processData = new PostMapListFromFileRefreshed(succ, resortTree, errorMesg);
		runOnUiThread(processData);
    }

    private class PostMapListFromFileRefreshed implements Runnable {
    	boolean _succ; Tree _tree; String _mesg;
    	public PostMapListFromFileRefreshed(boolean succ, Tree tree, String mesg) {
    		_succ = succ; _tree = tree; _mesg = mesg;
    	}
    	public void run() { PostMapListFromFileRefreshedBody(_succ, _tree, _mesg); }
    }
    
    /**
     * Dialog 3 is closed first in every case. A success that carries a null tree only closes the
     * dialog and leaves the current view as it is. A loaded tree is cached in MapDb, so a later
     * visit to this country skips the disk read.
     */
    private void PostMapListFromFileRefreshedBody(boolean succ, Tree resortTree, String errorMesg) {
		// Close the loading progress dialog; it may already be gone.
		try {
			dismissDialog(3);
		}
		catch(Exception e) {
		}
		if (succ) {
		    // Cache the results in memory.
			if (resortTree != null) {
				MapDb mapDb = MapDb.getInstance();
				mapDb.setResortTree(resortTree, _countryCode);
				buildResortPanel(resortTree);
			}
		}
		else {
    		// Encountered an error.
			prepareInfoDialog("Error", errorMesg, null);
			showDialog(1);
		}
    }

    /////////////////////////////////////////////
    private String _mapKeyToDownload = "";
    private String _viewNameToDownload = "";

	MapDownloader _mdr = null;

	Pair _currMapForWhichKeyEntered = null;
    
    //////////////////////////////
    public void ContinentClickBody(ListView parent, View v, int position, long id) {
        // When clicked, set ExpandableListViewAdapter as the new view
        // First look up whether the ExpandableListView for the given continent has already been
        // built. Its index is kept by position, as the row view v may be recycled for another one.
        Object continentListTag = _continentViewIndices.get(position);
        ExpandableListView elv = null;
        // A recorded index means the list was built before, so it is only shown again. Example:
        // with only the top list present, the first tap on position 2 adds that continent's list
        // at index 1 and records 2→1; a second tap on 2 shows child 1 without rebuilding.
        if (continentListTag != null) {
            int i = (Integer) continentListTag;
            _viewContainer.setDisplayedChild(i);
            return;
        }
        Object o = parent.getAdapter().getItem(position);
        // A position outside the roots gives a null item and the click is ignored.
        if (o == null) {
            return;
        }
        Tree.TreeNode tn = (Tree.TreeNode) o;
        if (tn != null) {
            elv = buildExpandableView(tn);
        }
        _viewContainer.addView(elv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Children are stored as of id=0 counting with step 1.
        int index = _viewContainer.getChildCount() - 1;
        _continentViewIndices.put(position, index);
        _viewContainer.setDisplayedChild(index);
        return;
    }
    
	/**
	 * One row per tree root, labelled with the node's String data; a click passes the row position
	 * on to ContinentClickBody.
	 */
	ListView buildTopLevelListView(final Tree resortTree) {
		ListView headList = new ListView(this);
		TopLevelViewAdapter mla = new TopLevelViewAdapter(this);
		mla.setTree(resortTree);
		headList.setAdapter(mla);
		AdapterView.OnItemClickListener headClick = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				MapnameDownloadScreen.this.ContinentClickBody((ListView)parent, v, position, id);
			}
		};
		headList.setOnItemClickListener(headClick);
		return headList;
	}
	
	/**
	 * Groups are the children of the continent node and the rows under each group are their
	 * children; resort taps go to _skiResortClickListener.
	 */
	ExpandableListView buildExpandableView(Tree.TreeNode topLevelTreeNode) {
		MyExpandableListAdapter mela = new MyExpandableListAdapter();
		mela.setGroupParent(topLevelTreeNode);
		ExpandableListView elv = new ExpandableListView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		elv.setLayoutParams(params);
		elv.setAdapter(mela);
		elv.setOnChildClickListener(_skiResortClickListener);
		return elv;
	}

    /**
     * Maps tree roots to rows. With no tree the count is 0; getItem returns null for out-of-range
     * positions, and getView then shows an empty label.
     */
    private class TopLevelViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Tree _tree;

        public TopLevelViewAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _tree = null;
        }
        
        public void setTree(Tree t) {
        	_tree = t;
        }

        public int getCount() { 
        	return (_tree != null) ? _tree.getNumRoots() : 0;
        }

        public Object getItem(int position) { 
        	Object item = null;
        	if ((_tree != null) &&
        		(position >= 0) &&
        		(position < _tree.getNumRoots()) ) {
        		item = _tree.getRootAt(position);
        	}
        	return item; 
        }

        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) {
        	TextView tv = null;
        	if (convertView == null) {
                // A recycled row is reused as is; a new one is inflated only when there is none.
                tv = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
        	else {
        		tv = (TextView) convertView;
        	}
        	Object item = getItem(position);
        	String label = (item != null) ? 
        					((String) ((Tree.TreeNode)item).getData()) : "";
    		tv.setText(label);
    		return tv;
        }
    }

    /**
     * Child node data is a Pair of map key (first) and display name (second). Returns true,
     * consuming the click, only when a download is started; a missing node or missing data returns
     * false.
     */
    private ExpandableListView.OnChildClickListener _skiResortClickListener = new ExpandableListView.OnChildClickListener() {
    	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    		Object o = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
    		if (o != null) {
    			Object data = ((Tree.TreeNode)o).getData();
    			if (data != null) {
    				Pair mapKeyResortNamePair = (Pair) data;
    				String mapKey = (String)mapKeyResortNamePair.first;
    				String viewName = (String)mapKeyResortNamePair.second;
    				downloadMap(mapKey, viewName);
    				return true;
    			}
    		}
    		return false;
    	}
    };

    
    
    /**
     * groupPosition indexes the continent's children and childPosition indexes their children.
     * With no parent set, or a missing group node, counts are 0 and lookups return null.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
    	
    	private Tree.TreeNode _groupParent = null;
    	
    	public void setGroupParent(Tree.TreeNode topLevelTreeNode) {
    		_groupParent = topLevelTreeNode;
    	}
    	
        //Child level
        public Object getChild(int groupPosition, int childPosition) { 
        	Object o = null;
        	if (_groupParent != null) {
        		Tree.TreeNode t = _groupParent.getChildAt(groupPosition);
        		if (t != null) {
        			o = t.getChildAt(childPosition);
        		}
        	}
        	return o;
        }

        /**
         * Ids are plain positions; child ids repeat from one group to the next.
         */
        public long getChildId(int groupPosition, int childPosition) { return childPosition; }

        // Return the number of children for the TopLevel nth item.
        public int getChildrenCount(int groupPosition) { 
        	int numChildren = 0;
        	if (_groupParent != null) {
        		Tree.TreeNode t = _groupParent.getChildAt(groupPosition);
        		if (t != null) {
        			numChildren = t.getNumChildren();
        		}
        	}
        	return numChildren;
        }
         
        /**
         * Builds row views for both levels: 64 pixels tall with 36 pixels of left padding, both
         * raw pixel values.
         */
        public TextView getGenericView() {
            //Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, 64);

            TextView textView = new TextView(MapnameDownloadScreen.this);
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(36, 0, 0, 0);
            return textView;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)  {
        	TextView textView = null;
        	if (convertView == null) {
               	textView = getGenericView();
            }
        	else {
        		textView = (TextView) convertView;
        	}
        	Object o = getChild(groupPosition, childPosition);
			// A resort node's data must be a Pair, and its second element is the name shown.
			String viewName = (o != null) ? (String) ((Pair)((Tree.TreeNode)o).getData()).second : "";
        	textView.setText(viewName);
            return textView;
        }

        //Group level
        public Object getGroup(int groupPosition) { 
        	Object o = null;
        	if (_groupParent != null){
        		o = _groupParent.getChildAt(groupPosition);
        	}
        	return o;
        }

        public long getGroupId(int groupPosition) { return groupPosition; }

        public int getGroupCount() { 
        	int count = 0; 
        	if (_groupParent != null) {
        		count = _groupParent.getNumChildren();
        	}
        	return count; 
        }

        
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        	TextView textView = null;
        	if (convertView == null) {
               	textView = getGenericView();
            }
        	else {
        		textView = (TextView) convertView;
        	}
        	Tree.TreeNode tn = (Tree.TreeNode) getGroup(groupPosition);
        	// Group node data is the group's label String; a missing node shows an empty label.
        	String groupName = (tn != null) ? (String)tn.getData() : "";
    		textView.setText(groupName);
        	return textView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
        //For the id's to persist, the hasStableId should return true
        public boolean hasStableIds() { return true; }
    }    

	////////////////////////////
	// For management of activity when it is started and paused.
	/////////////////////////
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Handles state saving like a pause: any refresh still running is cancelled.
    	OnActivityPause();
    }
    
    /**
     * The toast and the removal of managed dialogs happen only when a fetch was actually
     * cancelled.
     */
    private void OnActivityPause() {
    	boolean refreshTerminated = CancelMapRefreshFromNetwork();
    	if (refreshTerminated == true) {
    		// Issue an information message to communicate with the user.
    		Toast toast = Toast.makeText(this, "Map refresh cancelled since activity paused by system.", Toast.LENGTH_LONG);
    		toast.show();
    		removeAllManagedDialogs();
    	}    	
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	OnActivityPause();
    	super.onPause();
    };

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, REFRESH_ID, Menu.NONE, REFRESH_MENU_STR);
    	menu.add(Menu.NONE, REGISTER_ID, Menu.NONE, REGISTER_MENU_STR);
    	addHomeButtonToMenu(menu);
    	return true;
    }

    /**
     * On a continent page it returns to child 0; on child 0 it finishes the activity. Always
     * returns true.
     */
    @Override
    protected boolean actionBarButtonClick() {
    	// Determine whether we are in a sub page and must return to the top page.
    	if (_viewContainer.getDisplayedChild() != 0) {
    		_viewContainer.setDisplayedChild(0);
    	}
    	else {
    		finish();
    	}
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Unknown ids return false so the framework can handle them.
    	boolean legalCommand = true;
    	switch(item.getItemId()) {
		case REFRESH_ID: {
			refreshMapList();
			break;
		}
		case REGISTER_ID: {
			registerNewKey();
			break;			
		}
		case 9999: {
			legalCommand = goToHomeScreen(this);
			break;
		}
    	case android.R.id.home: {
    		legalCommand = actionBarButtonClick();
    		break;
    	}
		default:
			legalCommand = false;
			break;
    	}
    	return legalCommand;    	
    }

    /**
     * Back on a continent page returns to child 0 and consumes the key; otherwise the default
     * handling applies.
     */
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    	boolean processed = false;
    	if (       (keyCode == KeyEvent.KEYCODE_BACK) 
    			&& (_viewContainer.getDisplayedChild() != 0)) {
    		_viewContainer.setDisplayedChild(0);
    		processed = true;
    	}
    	if (processed == false) {
    		processed = super.onKeyDown(keyCode, event);
    	}
    	return processed;
    }
}
