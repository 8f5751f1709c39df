/*
 * Builds the import manager screen: it inflates a layout holding two list views, fills each with
 * typed entries, and sends each tap to the navigator. The constructor does all the building, so
 * the navigator passed in must already return a usable context. Taps on the first list go through
 * FirstSectionClickBody and taps on the second through SecondSectionClickBody. Both read the
 * tapped element's type code and call the matching navigator action, so the order of entries
 * within a list does not change which action runs.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import milator.mbglintf.TrackListScreenNavigator;

class ImportManagerViewBuilder
{
 //  The view to be drawn
 private View  _view;
 private TrackListScreenNavigator	_trackNavigator;

 //  Item types of the two sections in the import manager.
 private static final short IMPORT_GPX_KML = 0;
 private static final short IMPORTED_ROUTES_TRACKS = 1;
 private static final short IMPORTED_WAYPOINTS = 2;
 private static final short VIEW_RECORDED_TRACKS = 3;
 private static final short CREATE_NEW_ROUTE = 4;
 
 public ImportManagerViewBuilder(TrackListScreenNavigator trackNavigator)
 {
  _trackNavigator = trackNavigator;
  buildView();
 }

 private void buildView()
 { 
  Context context = _trackNavigator.getContext();
  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  // The layout is inflated with no parent, so the root takes no layout parameters from a
  // container; the caller attaches it through getView.
  View view = inflater.inflate(R.layout.import_manager_layout, null);
  _view = view;
  ListView listView = (ListView) view.findViewById(R.id.firstlist);
  VectorBasedListAdapter listAdapter = new VectorBasedListAdapter(context);
  listAdapter.removeAllElements();
  listAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(IMPORT_GPX_KML, "Import GPX/KML"));
  listAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(CREATE_NEW_ROUTE, "Create New Route"));
  listView.setAdapter(listAdapter);
  listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
  {
   public void onItemClick(AdapterView parent, View view, int position, long id)
   {
    // This cast holds because the listener is only set on a ListView.
    ListView firstListView = (ListView) parent;
    FirstSectionClickBody(firstListView, view, position, id);
   }
  });

  // The local variables are reused for the second list; the first list has already been given its
  // own adapter and listener.
  listView = (ListView) view.findViewById(R.id.secondlist);
  listAdapter = new VectorBasedListAdapter(context);
  listAdapter.removeAllElements();
  listAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(IMPORTED_ROUTES_TRACKS, "Routes"));
  listAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(IMPORTED_WAYPOINTS, "WayPoints"));
  listAdapter.addElement(new VectorBasedListAdapter.TypeNameListElement(VIEW_RECORDED_TRACKS, "Recorded Tracks"));
  listView.setAdapter(listAdapter);
  listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
  {
   public void onItemClick(AdapterView parent, View view, int position, long id)
   {
    ListView secondListView = (ListView) parent;
    SecondSectionClickBody(secondListView, view, position, id);
   }
  });

 }

 public void FirstSectionClickBody(ListView firstListView, View view, int position, long id)
 {
  /*
   * Use the position to find out which item is clicked get the right elements.
   */
  ListAdapter listAdapter = firstListView.getAdapter();
  // The position indexes the adapter, so the element found is the one drawn at the tapped row.
  Object item = listAdapter.getItem(position);
  // When the adapter returns no item there is nothing to act on, and the tap is ignored.
  if (item == null) 
   return;
  VectorBasedListAdapter.TypeNameListElement elem = (VectorBasedListAdapter.TypeNameListElement) item;
  /*
   * Get the type.
   */
  short type = elem.getType();
  // A type code with no case here does nothing, and that includes the codes from the second list.
  switch (type)
  {
   case IMPORT_GPX_KML :
    _trackNavigator.importGpxKmlAction();
    break;
    
   case CREATE_NEW_ROUTE:
	_trackNavigator.newRoutesAction();
	break;
  } 
 }
 
 
 public void SecondSectionClickBody(ListView secondListView, View view, int position, long id)
 {
  /*
   * Use the position to find out which item is clicked
   * get the right elements.
   */
  ListAdapter listAdapter = secondListView.getAdapter();
  // Lookup works as in the first section, but against the second list's adapter.
  Object item = listAdapter.getItem(position);
  if (item == null) return;
  VectorBasedListAdapter.TypeNameListElement elem = (VectorBasedListAdapter.TypeNameListElement) item;
  /*
   * Get the type.
   */
  short type = elem.getType();
  // A type code with no case here does nothing, and that includes the codes from the first list.
  switch (type)
  {
   case IMPORTED_ROUTES_TRACKS :
    _trackNavigator.showRoutesAction();
    break;
    
   case IMPORTED_WAYPOINTS:
	_trackNavigator.showWayptCollectionsAction();
	break;
   
   case VIEW_RECORDED_TRACKS:
	_trackNavigator.replayAction();
	break;
  } 

 }
 
/**
 * Returns the root view built once in the constructor, so repeated calls give the same instance.
 */
public View getView()
{
	return _view;
}

}
