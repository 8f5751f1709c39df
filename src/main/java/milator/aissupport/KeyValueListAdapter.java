package milator.aissupport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import milator.util.Pair;
import milator.view.R;

/**
 * 
 * Adapter that supplies key value pairs to a list view.
*/
public class KeyValueListAdapter extends BaseAdapter 
{
	private Context							mContext;
	protected LayoutInflater		mInflater;
	protected Vector _mapNamesV;
	 
	/**
	 * Every element of data must be a Pair whose first and second are Strings, because getView
	 * casts them.
	 */
	public KeyValueListAdapter(Context context, Vector data)
	{
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		_mapNamesV = data;
	}
	   
	/**
	 * The number of items in the list is determined by the number of key value
	 * pairs in the vector.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() 
	{
		int count = 0;
		if (_mapNamesV != null)
			count = _mapNamesV.size(); 
		return count;
	}
	
	/**
	 * Returns the key value pair at the given position, or null if the
	 * position is out of range.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) 
	{
		Object obj = null;
		if ((position >= 0) && (position < _mapNamesV.size()))
		{
			obj = _mapNamesV.elementAt(position);
		}
		return obj;
	}
	   
	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) 
	{
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		// Reuses the recycled row view when the list offers one, and inflates a new row otherwise.
		if (convertView == null)
		{
	  	v = mInflater.inflate(R.layout.ais_target_detail_line_item, parent, false);
		}
		else
			v = convertView;
		
		TextView leftText = (TextView) v.findViewById(R.id.leftText);
		TextView rightText = (TextView) v.findViewById(R.id.rightText);
		// Only rows with an item get their text set.
		Object objectAtPos = getItem(position);
		if (objectAtPos != null)
		{
			String left = (String) ((Pair) objectAtPos).first;
			String right = (String) ((Pair) objectAtPos).second;
			leftText.setText(left);
			rightText.setText(right);
		}
		return v;
	}
}
