/*
 * Builds a menu screen made of two lists from an inflated layout and sends row clicks on to
 * navigator actions. Each row is a TypeNameListElement that pairs a short type code with a label.
 * The constructor stores the navigator and then builds the view at once, so getView is usable as
 * soon as construction returns. The first list offers GPX/KML import and new route creation. The
 * second list offers routes, waypoints, recorded tracks and favorite stations. Each list's click
 * handler looks up the clicked row's element and switches on its type code.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import milator.view.R;
import milator.view.TidesAndCurrentsActivity;
import milator.view.VectorBasedListAdapter;
import milator.view.VectorBasedListAdapter.TypeNameListElement;

class ImportManagerViewBuilder {

    public View getView()
    {
	return _view;
    }

    /**
     * The navigator must be stored before buildView runs, because buildView reads its context.
     */
    public ImportManagerViewBuilder(TrackListScreenNavigator navigator)
    {
	_trackNavigator = navigator;
	buildView();
    }

    private View _view;
    private TrackListScreenNavigator _trackNavigator;

    /**
     * These codes are stored in the rows, and the click handlers switch on them, not on the row
     * position. Rows can therefore be reordered without touching the handlers. A code only needs
     * to be unique within its own list.
     */
    private final static short IMPORT_GPX_KML = 0;
    private final static short IMPORTED_ROUTES_TRACKS = 1;
    private final static short IMPORTED_WAYPOINTS = 2;
    private final static short VIEW_RECORDED_TRACKS = 3;
    private final static short CREATE_NEW_ROUTE = 4;
    private final static short VIEW_FAVORITE_STATIONS = 5;
    
    /**
     * Unlike the other labels, this one is a fixed string and not a string resource, so it is not
     * localized.
     */
    private final static String VIEW_FAVORITE_STATIONS_STR = "Favorite Tide/Current Stations";


    private void buildView()
    {
	Context context = _trackNavigator.getContext();

	LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	_view = inflater.inflate(R.layout.import_manager_layout, null);

	ListView firstSectionListView = (ListView) _view
		.findViewById(R.id.firstlist);

        // Each list gets its own adapter, so the first list's codes never reach the second list's
        // handler.
        VectorBasedListAdapter firstSectionListViewAdapter = new VectorBasedListAdapter(context);

	firstSectionListViewAdapter.removeAllElements();
	firstSectionListViewAdapter.addElement(new TypeNameListElement(
		IMPORT_GPX_KML, ViewUtil.getString(context,
			R.string.import_gpx_kml)));
	firstSectionListViewAdapter.addElement(new TypeNameListElement(CREATE_NEW_ROUTE,
        ViewUtil.getString(context, R.string.create_new_route)));
	firstSectionListView.setAdapter(firstSectionListViewAdapter);

	firstSectionListView.setOnItemClickListener(new OnItemClickListener() {

	      @Override
	      public void onItemClick(AdapterView adapter, View view, int position, long arg) {
		  // The AdapterView passed in is the ListView this listener was attached to, so the cast
		  // holds.
		  ListView lv = (ListView) adapter;
		  FirstSectionClickBody(lv, view, position, arg);
	      }

	});

	ListView secondSectionListView = (ListView) _view
		.findViewById(R.id.secondlist);

        VectorBasedListAdapter secondSectionListViewAdapter = new VectorBasedListAdapter(context);
	secondSectionListViewAdapter.removeAllElements();
	secondSectionListViewAdapter.addElement(new TypeNameListElement(
		IMPORTED_ROUTES_TRACKS, ViewUtil.getString(context, R.string.routes)));
	secondSectionListViewAdapter.addElement(new TypeNameListElement(
		IMPORTED_WAYPOINTS, ViewUtil.getString(context, R.string.waypoints)));
	secondSectionListViewAdapter.addElement(new TypeNameListElement(
		VIEW_RECORDED_TRACKS, ViewUtil.getString(context, R.string.recorded_tracks)));
    secondSectionListViewAdapter.addElement(new TypeNameListElement(
        VIEW_FAVORITE_STATIONS, VIEW_FAVORITE_STATIONS_STR));
	secondSectionListView.setAdapter(secondSectionListViewAdapter);

	secondSectionListView.setOnItemClickListener(new OnItemClickListener() {

	      @Override
	      public void onItemClick(AdapterView adapter, View view, int position, long arg) {
		  ListView lv = (ListView) adapter;
		  SecondSectionClickBody(lv, view, position, arg);
	      }

	});
    }

    /**
     * A null item does nothing. A type code that no case matches is ignored as well, so a new row
     * also needs a case here.
     */
    public void FirstSectionClickBody(ListView lv, View view, int position, long arg) {
	ListAdapter adapter = lv.getAdapter();

	Object element = adapter.getItem(position);

	if (element != null)
	{
	    TypeNameListElement typeNameElem = (TypeNameListElement) element;

	    switch (typeNameElem.getType())
	    {
	    case IMPORT_GPX_KML:
		_trackNavigator.importGpxKmlAction();
		break;
        case CREATE_NEW_ROUTE:
	    _trackNavigator.newRoutesAction();
	    break;
	    }
	}
    }

    /**
     * This works like FirstSectionClickBody but over the second list's codes. Only rows added to
     * the second adapter can reach it.
     */
    public void SecondSectionClickBody(ListView lv, View view, int position, long arg) {
	ListAdapter adapter = lv.getAdapter();

	Object element = adapter.getItem(position);

	if (element != null)
	{
	    TypeNameListElement typeNameElem = (TypeNameListElement) element;

	    switch (typeNameElem.getType())
	    {
	    case IMPORTED_ROUTES_TRACKS:
		_trackNavigator.showRoutesAction();
		break;
	    case IMPORTED_WAYPOINTS:
		_trackNavigator.showWayptCollectionsAction();
		break;
	    case VIEW_RECORDED_TRACKS:
            _trackNavigator.replayAction();
	    break;
        case VIEW_FAVORITE_STATIONS:
            // The navigator's context must be an Activity, or the cast throws ClassCastException.
            TidesAndCurrentsActivity.favoriteStationsAction((Activity)_trackNavigator.getContext());
        break;
	    }
	}
    }
}
