/*
 * Shows a legend of wind speed ranges as a ListView filled by WindLegendAdapter. The adapter reads
 * WindRanges.getWindRangesKnots() on every call, so its count and rows follow that list. Each row
 * pairs the icon for its position with text giving the range converted from knots to m/s and
 * formatted in the user's speed unit. buildView only notifies the adapter so the list re-reads the
 * ranges.
 */
package milator.grib_supp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import milator.mbglintf.GetIconPaths;
import milator.storage.TrackStorePreferences;
import milator.util.BitmapUtil;
import milator.util.FloatPair;
import milator.util.UnitUtil;
import milator.view.R;

public class WindLegendBuilder {

	private View _topView;
	private ListView _listView;
	protected  WindLegendAdapter _listAdapter;

	public WindLegendBuilder(Context context)
	{
		this.initBuilder(context);
	}
	
	private void initBuilder(Context context)
	{
		// The ListView itself is the top view returned by getView.
		_topView = _listView = new ListView(context);

		_listAdapter = new WindLegendAdapter(context);
		_listView.setAdapter(_listAdapter);
	}

	public View getView()
	{
		return _topView;
	}

	public void buildView()
	{
		_listAdapter.notifyDataSetChanged();
	}

	class WindLegendAdapter extends BaseAdapter 
	{
		private LayoutInflater _inflater; 
		private Context _context;
		
		WindLegendAdapter(Context context)
		{
			_context = context;
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			return WindRanges.getWindRangesKnots().size();
		}

		@Override
		public Object getItem(int position) 
		{
			Vector windRangesKnots = WindRanges.getWindRangesKnots(); 
			Object retObj = null;
			// Returning null makes the row render with empty text and no icon.
			if(windRangesKnots == null)
				return retObj;
			
			int numVals = windRangesKnots.size();
			if(position >= 0  && position < numVals)
			{
				retObj = windRangesKnots.elementAt(position);
			}
			return retObj;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Android passes a recycled row when one is available; a new one is inflated only when
			// none is.
			if(convertView == null)
			{
				int resId = R.layout.wind_legend_entry;
				boolean attachToRoot = false;
				// inflate the view
				convertView = _inflater.inflate(resId, parent, attachToRoot);
			}
			
			// init the view
			TextView textView = (TextView)convertView.findViewById(R.id.textOnRight);
			ImageView imgView = (ImageView)convertView.findViewById(R.id.icon);
			
			Vector windRangesKnots = WindRanges.getWindRangesKnots();

			// Now set the View content
			
			Object obj = this.getItem(position);
			String text = "";
			Bitmap b = null;
			if(obj != null)
			{
				FloatPair pair = (FloatPair) obj;
				double rangeStartKnots = pair.first;
				double rangeEndKnots = pair.second;
				// The midpoint of the range, e.g. 10 and 20 knots give 15; the "[start-end)" text
				// shows the start as included and the end as excluded.
				double rangeAvgKnots = (rangeStartKnots + rangeEndKnots) / 2.0;
				
				double rangeStart = UnitUtil.knotsTometrespersecond(rangeStartKnots);
				double rangeEnd = UnitUtil.knotsTometrespersecond(rangeEndKnots);
				double rangeAvg = UnitUtil.knotsTometrespersecond(rangeAvgKnots);

				TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
				String rangeStartStr = trackStorePrefs.getSpeed(rangeStart);
				String rangeEndStr = trackStorePrefs.getSpeed(rangeEnd);
				String rangeAvgStr = trackStorePrefs.getSpeed(rangeAvg);
				String rangeUnitStr = trackStorePrefs.getSpeedUnits();
				
				text = "Avg " + rangeAvgStr + " " + rangeUnitStr + " " + "[" + rangeStartStr + "-" + rangeEndStr + ")";
				int collSize = windRangesKnots.size();
				// The last range is shown open-ended with only its start, e.g. ">= 20" followed by
				// the unit.
				if(position == (collSize - 1))
				{
					text = ">= " + rangeStartStr + " " + rangeUnitStr;
				}
				GetIconPaths.get_gribwind_icon_density();
				String iconPath = GetIconPaths.get_gribwind_icon_path(position);
				// The icon is chosen by list position, so the nth range gets the nth wind icon.
				b = BitmapUtil.getBitmapFromAsset(_context, iconPath);
			}
			textView.setText(text);
			// When no item exists b stays null, which clears any icon left on a recycled row.
			imgView.setImageBitmap(b);
			return convertView;
		}

	}
	
}
