/*
 * Builds and refreshes a list of waypoint collections for display. buildView fills a
 * VectorBasedListAdapter from RouteDb's imported collection keys plus one fixed default entry. It
 * then sets up a shared ListView either for browsing or for multi-select editing with a
 * Delete/Cancel footer. In browse mode a tap shows a map through the TrackListScreenNavigator and
 * then that collection's waypoints. A long press records the row and opens an action list that
 * dispatches to view, rename, delete or export. Rename and delete go through a lazily created
 * RouteDbOperationUtil that gets this object as its client, and postOperBuildView rebuilds in
 * browse mode.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.routeimport.RouteDb;
import milator.util.Pair;

public class WayptCollectionsViewBuilder implements RouteDbOperationUtil.RouteDbOperationUtilClient {

    /**
     * Host activity: the source of the inflater service, the owner of every dialog shown here, and
     * the context handed to the adapter and to RouteDbOperationUtil.
     */
    private ActivityWithBuiltInDialogs _activity;
    private TrackListScreenNavigator _trackNavigator;
    /**
     * Created once by the first buildView call and returned by getView, so getView returns null
     * until buildView has run.
     */
    private FrameLayout _wayListContainerView;
    private ListView _wayListView;
    private VectorBasedListAdapter _wayListAdapter;
    private LayoutInflater _inflater;
    /**
     * Kept so the footer added in edit mode is the same instance that browse mode later removes.
     */
    private View _footerView = null;

    public WayptCollectionsViewBuilder(ActivityWithBuiltInDialogs activity, TrackListScreenNavigator navigator) {
        _activity = activity;
        _trackNavigator = navigator;
    }

    /**
     * Looks up the inflater service on first use and caches it for the footer and the container
     * layout.
     */
    LayoutInflater getInflater() {
        if (_inflater == null) {
            _inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return _inflater;
    }

    /**
     * Clears the adapter on every call so repeated builds do not duplicate rows. Imported
     * collections come first in enumeration order and the default entry comes last: with two
     * imported keys the list has three rows and the default is at position 2.
     */
    public void buildView(boolean editMode) {
        if (_wayListAdapter == null) {
            _wayListAdapter = new VectorBasedListAdapter(_activity);
        }
        _wayListAdapter.removeAllElements();
        Enumeration keys = RouteDb.getInstance().importedWayPointCollectionKeys();
        Pair pair = null;
        while (keys.hasMoreElements()) {
            // Each key is a Pair. Its first value is later passed to RouteDb as the country code,
            // and its second is both the displayed name and the collection name.
            pair = (Pair) keys.nextElement();
            WayptCollectionsListElement v1 = new WayptCollectionsListElement(pair);
            _wayListAdapter.addElement(v1);
        }
        // add default waypt collection.
        {
            // Added on every build, so the adapter always holds at least one row, even when
            // RouteDb has no imported collections.
            pair = new Pair("__default_waypt__", "Default Way Points");
            WayptCollectionsListElement v1 = new WayptCollectionsListElement(pair);
            _wayListAdapter.addElement(v1);
        }
        // Inflated only once; later builds reuse the same container and list and only change their
        // mode and adapter.
        if (_wayListContainerView == null) {
            _wayListContainerView = (FrameLayout) getInflater().inflate(R.layout.list_view_empty_in_frame, null);
            _wayListView = (ListView) _wayListContainerView.findViewById(R.id.list);
            View emptyView = _wayListContainerView.findViewById(R.id.empty);
            _wayListView.setEmptyView(emptyView);
        }
        if (editMode == false) {
            _wayListAdapter.setType(0);
            _wayListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            View footerView = getFooterView();
            // Removes any footer left by an earlier edit-mode build. The cached instance is used
            // so the removal matches the view that was added.
            _wayListView.removeFooterView(footerView);
            _wayListView.setAdapter(_wayListAdapter);
            AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int pos,
                        long id) {
                    ClickActionBody((ListView) parent, view, pos, id);
                }
            };
            _wayListView.setOnItemClickListener(clickListener);
            // Long presses open the per-row action list only in this branch; taps go to
            // ClickActionBody.
            _wayListView.setOnItemLongClickListener(_longClickListener);
        } else {
            _wayListAdapter.setType(2);
            _wayListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            View footerView = getFooterView();
            // The footer is added before setAdapter, which older Android list views require for
            // footers to appear.
            _wayListView.addFooterView(footerView);
            _wayListView.setAdapter(_wayListAdapter);
            // In edit mode a tap toggles the row's checked state under multiple choice instead of
            // opening the collection.
            _wayListView.setOnItemClickListener(null);
        }
    }

    /**
     * Inflates the two-button footer on first use and binds the labels and listeners once; later
     * calls return the cached view.
     */
    View getFooterView() {
        if (_footerView == null) {
            _footerView = getInflater().inflate(R.layout.two_horizontal_buttons, null);
            Button leftButton = (Button)_footerView.findViewById(R.id.leftButton);
            leftButton.setText("Delete");
            leftButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    deleteSelected();
                }
            });

            Button rightButton = (Button)_footerView.findViewById(R.id.rightButton);
            rightButton.setText("Cancel");
            rightButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // Cancel leaves edit mode by toggling through editAction.
                    cancelEditMode();
                }
            });
        }
        return _footerView;
    }

    /**
     * Derives the mode from the list's current choice mode rather than a separate flag, so it
     * always matches what buildView last set. It returns false before the first build.
     */
    public boolean isEditMode() {
        if (_wayListView != null) {
            return (_wayListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) ? false : true;
        }
        return false;
    }

    /**
     * Toggles the mode. Before any build, isEditMode is false, so the first call builds edit mode.
     */
    public void editAction() {
        if (isEditMode()) {
            buildView(false);
        } else {
            buildView(true);
        }
    }

    private void deleteSelected() {
    }

    private void cancelEditMode() {
        editAction();
    }

    /**
     * Needs a map to draw on. Without one it only shows an info dialog. Otherwise it opens the map
     * first and then asks the navigator to show the waypoints from the entry's URL.
     */
    private void viewAction(int inPosition) {        
        Pair anyCd = _trackNavigator.getAnyMapPairToShow();
        if (anyCd == null) {
            String msg;
            String dlgName = "Map not found";
            msg = "You do not have the map for: " + "Any Quad" +
                    ". " + "Please download the map for " + "Any Quad" +
                    " to view WayPoints.";

            _activity.prepareInfoDialog(dlgName, msg, null);
            _activity.showDialog(1);
        }
        else {
            // The pair's first value is passed as the map code and the second as the map id.
            String code = (String)anyCd.first;
            String mapId = (String)anyCd.second;
            _trackNavigator.showMapView(code, mapId);
            
            RouteDb.WayptCollectionEntry wpe = getWayptCollectionEntry(inPosition);
            // If no RouteDb entry matches the row, the map is still shown but no waypoints are
            // loaded.
            if (wpe != null) {
                String url = wpe.getURL();
                _trackNavigator.viewWayPointsAction(url);
            }
        }
    }

    private void ClickActionBody(ListView parent, View view, int position, long id) {
        viewAction(position);
    }

    public View getView() {
        return _wayListContainerView;
    }

    AdapterView.OnItemLongClickListener _longClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
            return LongClickBody(parent, view, position, id);
        }
    };

    /**
     * Row index remembered between the long press and the choice from the action dialog; -1 until
     * the first long press.
     */
    private int _longClickedIndex = -1;
    /**
     * The order must match the cases in LongClickActionListResponse: index 3 ("Share") exports
     * without overwrite and index 4 ("Re-Share") exports with overwrite.
     */
    private String[] _longClickActions = {"View", "Rename", "Delete", "Share", "Re-Share", "Cancel"};

    /**
     * Returns true to consume the long press, so the row's normal click does not also fire.
     */
    private boolean LongClickBody(AdapterView<?> parent, View view, int position, long id) {
        _longClickedIndex = position;
        _activity.prepareActionsListDialog(_longClickActions, "Select Action", _longClickActionResponder);
        _activity.showDialog(7);
        return true;
    }

    AdapterView.OnItemClickListener _longClickActionResponder = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view, int position,
                long id) {
            try {
                // Any exception from dismissing is ignored, so the chosen action still runs.
                _activity.dismissDialog(7);
            } catch (Exception e) {
            }
            // Ignores positions outside the action array; index 5 reaches the switch but does
            // nothing.
            if (position >= 0 && position < _longClickActions.length) {
                LongClickActionListResponse(_longClickedIndex, position);
            }
        }
    };

    private void LongClickActionListResponse(int index, int position) {
        switch (position) {
        case 0: { // View
                viewAction(index);
            }
            break;
        case 1: { // Rename
                renameAction(index);
            }
            break;
        case 2: { // Delete
                deleteAction(index);
            }
            break;
        case 3: { // Export
                exportAction(index, false);
            }
            break;
        case 4: { // Re-Export
                exportAction(index, true);
            }
            break;
        case 5: // Cancel
            break;
        }
    }

    /**
     * Adapter row wrapping a key Pair; the list shows the pair's second value.
     */
    private class WayptCollectionsListElement implements VectorBasedListAdapter.ListElement {
        Pair _pair;
        public WayptCollectionsListElement(Pair entry) {
            _pair = entry;
        }

        public String getName() {
            return (String) _pair.second;
        }
        
        public Pair getData() {
            return _pair;
        }
    }

    /**
     * Created on first use and dropped on pause, so the next operation after a pause gets a fresh
     * instance.
     */
    RouteDbOperationUtil _routedboperutil = null;
    RouteDbOperationUtil getRouteDbOperationUtil() {
        if (_routedboperutil == null) {
            _routedboperutil = new RouteDbOperationUtil(_activity, this);
        }

        return _routedboperutil;
    }

    public void OnActivityPause() {
        if (_routedboperutil != null) {
            _routedboperutil.OnActivityPause();
            _routedboperutil = null;
        }
    }

    /**
     * Maps a list position to a RouteDb entry by looking up the row's pair as country code and
     * collection name. For the default row that is ("__default_waypt__", "Default Way Points"). It
     * returns null when the adapter yields no item.
     */
    RouteDb.WayptCollectionEntry getWayptCollectionEntry(int index) {
        Object obj = _wayListAdapter.getItem(index);
        if (obj != null) {
            WayptCollectionsListElement el = (WayptCollectionsListElement) obj;
            Pair entryPair = el.getData();
            String countryCode  = (String)entryPair.first;
            String collectionName = (String)entryPair.second;

            RouteDb.WayptCollectionEntry wpe = RouteDb.getInstance().getWayptCollectionEntry(countryCode, collectionName);
            return wpe;
        } else {
            return null;
        }
    }

    private void renameAction(int index) {
        RouteDb.WayptCollectionEntry wpe = getWayptCollectionEntry(index);
        if (wpe != null) {
            // The default collection cannot be renamed; only an info dialog is shown.
            if (wpe.isDefaultCollectionEntry()) {
                String msg = "Only the imported waypoint files can be renamed.";
                _activity.prepareInfoDialog("Action not allowed", msg, null);
                _activity.showDialog(1);
            } else {
                RouteDbOperationUtil u = getRouteDbOperationUtil();
                u.rename(wpe);
            }
        }
    }

    private void deleteAction(int index) {
        RouteDb.WayptCollectionEntry wpe = getWayptCollectionEntry(index);
        if (wpe != null) {
            if (wpe.isDefaultCollectionEntry()) {
                String msg = "Only the imported waypoint files can be deleted.";
                _activity.prepareInfoDialog("Action not allowed", msg, null);
                _activity.showDialog(1);
            } else {
                // Wrapped in a one-element Vector because the delete call takes a collection of
                // entries.
                Vector wpev = new Vector();
                wpev.addElement(wpe);
                RouteDbOperationUtil u = getRouteDbOperationUtil();
                u.deleteImportedWayptCollections(wpev);
            }
        }
        
    }


    /**
     * Exports a single entry through the navigator; overwrite is true only for the "Re-Share"
     * choice.
     */
    private void exportAction(int index, boolean overwrite) {
        RouteDb.WayptCollectionEntry wpe = getWayptCollectionEntry(index);
        if (wpe != null) {
            Vector wpev = new Vector();
            wpev.addElement(wpe);
            _trackNavigator.exportAction(overwrite, wpev, null, -1);
        }
    }

    /**
     * Ignores the operation code and always rebuilds in browse mode, so a completed operation also
     * leaves edit mode.
     */
    @Override
    public void postOperBuildView(int op) {
        // Just reload the view.
        buildView(false);
    }
}
