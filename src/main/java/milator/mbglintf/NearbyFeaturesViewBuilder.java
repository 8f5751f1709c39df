/*
 * Builds, once per navigator, a frame holding a ListView backed by NearbyFeaturesAdapter, with a
 * blank empty view shown when there are no rows. Each new query result goes through buildView,
 * which hands it to the adapter and binds the adapter again so the list redraws. Row taps are
 * forwarded to the adapter.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.FeaturesAtPoint;

import milator.view.R;

/** View Builder for NearbyFeatures.
*/
class NearbyFeaturesViewBuilder {

    NearbyFeaturesViewBuilder(TrackListScreenNavigator trackNavigator) {   
        LayoutInflater inflater = (LayoutInflater) trackNavigator.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _adapter = new NearbyFeaturesAdapter(trackNavigator, inflater);
        // No parent is given, so the caller must attach the frame returned by getView.
        _topView = inflater.inflate(R.layout.list_view_empty_in_frame, null);
        _listView = (ListView) _topView.findViewById(R.id.list);
        TextView emptyTextView = (TextView)  _topView.findViewById(R.id.empty);
        // Blank text, so an empty result shows an empty frame rather than a message.
        emptyTextView.setText("");
        _listView.setEmptyView(emptyTextView);
        _listView.setAdapter(_adapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItemClickBody((ListView)parent, view , position, id);
            }
        }); 
    }
  
    private ListView _listView;
    private NearbyFeaturesAdapter _adapter;  
    private View _topView;
     
    void buildView(FeaturesAtPoint fap)
    {
        _adapter.setFeaturesAtPoint(fap);
        // Binding the adapter again makes the list re-read its count and rows for the new result.
        _listView.setAdapter(_adapter);
    }
    
    public View getView()
    {
        return _topView;
    }    
    
    private void ListItemClickBody(ListView l, View v, int position, long id) {
        _adapter.handleListItemClickAt(position);
    }
}
