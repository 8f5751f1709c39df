/*
 * Feeds a list with the points of interest held in a PoiCollection: the row count and items come
 * straight from that collection, and each row shows the point's name, a location line formatted by
 * the stored preferences, and a waypoint icon when one is named. The collection is set after
 * construction through init, so until then the list reports no rows. Each row's info button
 * carries its position as a tag and hands it to the track navigator. sort reorders the collection
 * in place but does not redraw, so existing rows keep their old position tags until their views
 * are rebuilt.
 */
package milator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import milator.map.PoiDrawInfo;
import milator.mbglintf.TrackListScreenNavigator;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;
import milator.util.MGLMapHelper;

public class PoiAdapter  extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private PoiCollection _poiCollection;
	private PoiDrawInfo  _poiDrawInfo;
	private TrackListScreenNavigator _trackNavigator;
	private TrackStorePreferences _prefs;
	
	/**
	 * The inflater and the shared preferences instance are fetched once here; the collection stays
	 * null until init is called.
	 */
	public PoiAdapter(Context context, TrackListScreenNavigator trackNavigator) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        _trackNavigator = trackNavigator;
        _poiDrawInfo = null;
        _poiCollection = null;
        _prefs = TrackStorePreferences.getInstance();
	}
	
	public void init(PoiCollection poiCollection){
		 _poiCollection = poiCollection;
	}
	
	/**
	 * Zero rows while no collection is set, so the list can be attached before init.
	 */
	public int getCount() {
		if (_poiCollection != null)
			return _poiCollection.getSize();
		return 0;
	}

	/**
	 * Returns null instead of throwing when there is no collection or the position is outside 0 to
	 * size-1.
	 */
	public Object getItem(int position) {
		if ((_poiCollection != null)&&(position>=0)&&(position < _poiCollection.getSize()))
			return _poiCollection.elementAt(position);
		return  null;
	}

	/**
	 * The id is just the position, so the same point gets a different id after sort.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reuses convertView when the list offers one. Every field, including the icon, is written on
	 * each call, so a recycled row never keeps the previous point's text or image.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		 View view;
		 if (convertView == null){
			 view = mInflater.inflate(R.layout.poi_entry, parent, false);
		 }
		 else
			 view = convertView;
		
		TextView firstLineView = (TextView)view.findViewById(R.id.firstLine);
		TextView secondLineView = (TextView)view.findViewById(R.id.secondLine);
		String firstLine ="";
		String secondLine = "";
		Bitmap wptIcon = null;
		if (_poiCollection != null){
			  Poi poi = _poiCollection.elementAt(position);
			  if (poi != null){
				  firstLine = poi.getName();
				  float lat = poi.getLatitude(); 
				  float lon = poi.getLongitude(); 
				  float alt = poi.getAltitude();
				  secondLine = _prefs.getLocationString(lat, lon, alt);
				  String iconName = poi.getIconName();
				  // A null or empty icon name leaves wptIcon null, which clears the image below.
				  if ((iconName != null)&&(!iconName.equals(""))){
					  wptIcon = MGLMapHelper.getImageForWayPointIcon(mContext,iconName);
				  }
			  }
		}
		firstLineView.setText(firstLine);
		secondLineView.setText(secondLine);
		ImageView imgView = (ImageView)view.findViewById(R.id.icon);
		imgView.setImageBitmap(wptIcon);
		
		View infoView =  view.findViewById(R.id.infobutton);
		// The listener reads this tag when clicked, so the navigator receives the position the row
		// was last bound to.
		infoView.setTag(Integer.valueOf(position));
		infoView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Object tagObj = v.getTag();
				if ((tagObj != null)&&(tagObj instanceof Integer)){
					int idx = ((Integer)tagObj).intValue();
					_trackNavigator.showSinglePoiAvailableActions(idx); 
				}
			}
		});
		
		return view;
	}

	public PoiCollection getPoiCollection() {
		return _poiCollection;
	}
	
    public void sort(){
    	if (_poiCollection != null){
    		_poiCollection.sort();
    	}
    }
}
