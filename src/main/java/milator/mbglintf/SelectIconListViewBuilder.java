/*
 * Builds a list of waypoint icons for a picker dialog and reports the tapped row's position to a
 * listener. The adapter reads a vector of Pair items, each holding an icon name, used to load the
 * bitmap, and a text shown next to it. The position passed to the listener is the row index in
 * that vector, so the listener must index a list in the same order.
 */
package milator.mbglintf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import milator.util.MGLMapHelper;
import milator.util.Pair;
import milator.view.R;

public class SelectIconListViewBuilder {

	/**
	 * Adapter over the given vector; a null vector behaves as an empty list, and positions outside
	 * the range give a null item.
	 */
	private static class SelectIconListViewAdapter extends BaseAdapter {
		private Vector _array;
		private LayoutInflater mInflater;
		private Context mContext;

		public SelectIconListViewAdapter(Context context, Vector array) {		
			mInflater = 
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
			_array = array;
		}

		public int getCount() {
			return (_array != null)? _array.size() : 0;
		}

		public Object getItem(int position) {
			if (_array != null && position >= 0 && position < _array.size()) {
				return _array.elementAt(position);
			}
			return null;
		}

		/**
		 * Row ids are simply the positions.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.nearby_object_entry, parent, false);     
			} 

			TextView mTextView = (TextView) convertView.findViewById(R.id.textOnRight);
			ImageView mImageView = (ImageView) convertView.findViewById(R.id.icon);

			// A null item leaves the row with empty text and no image, so a recycled row never
			// keeps its earlier content.
			Object listItem = getItem(position);
			Bitmap img = null;
			String mainText = "";
			if (listItem != null) {
				// Pair.first must be a String icon name and Pair.second a String description, or
				// these casts throw ClassCastException.
				Pair iconNameDescPair = (Pair) listItem;
				String iconName = (String) iconNameDescPair.first;
				img = MGLMapHelper.getImageForWayPointIcon(mContext, iconName);
				mainText = (String) (iconNameDescPair.second);
			} 
			mTextView.setText(mainText);
			mImageView.setImageBitmap(img);

			return convertView;
		}
	}
	

	private ListView _listView;
	private SelectIconListViewAdapter _adapter;
	private IconSelectedFromListListener _listener;
	private View _topView;

	public SelectIconListViewBuilder(Context ctx, Vector iconNameArr,
																					IconSelectedFromListListener li) {
		_adapter = new SelectIconListViewAdapter(ctx, iconNameArr);
		_listener = li;
		LayoutInflater factory = 
			(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the caller attaches it through getView. The blank empty view
		// is shown when the list has no items.
		_topView = factory.inflate(R.layout.list_view_empty_in_frame, null);
		_listView = (ListView) _topView.findViewById(R.id.list);
		TextView emptyTv = (TextView) _topView.findViewById(R.id.empty);
		emptyTv.setText("");
		_listView.setEmptyView(emptyTv);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> lv, View listItem, int position, long id) {
				ListItemClickBody((ListView)lv, listItem, position, id);
			}
		});
	}

	public View getView() {
		return _topView;
	}
	
	/**
	 * Receives the row position of the tapped icon.
	 */
	public interface IconSelectedFromListListener {
		public void setSelectedIconIndex(int iconIndex);
	}

	/**
	 * With a null listener, taps do nothing.
	 */
	private void ListItemClickBody(ListView lv, View listItem, int position, long id) {
		if (_listener != null) {
			_listener.setSelectedIconIndex(position);
		}
	}

}
