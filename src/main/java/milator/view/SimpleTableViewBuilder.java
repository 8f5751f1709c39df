package milator.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Base for a screen made of a heading row above a list with a footer. Subclasses supply the column
 * count, headings, footer text and click handling. getNumColumns() must not exceed the number of
 * TextViews in either row layout.
 */
public abstract class SimpleTableViewBuilder {
	private View _topView;
	
	protected SimpleTableViewListAdapter _listAdapter;
	
	private LayoutInflater _inflater;
	
	private ListView _listView;
	
	
	class SimpleTableViewListAdapter extends VectorBasedListAdapter {

		SimpleTableViewListAdapter(Context context) {
			super(context);
		}
		
		@Override
		public View getView(final int position, final View convertView, ViewGroup parent) {
			LinearLayout linearLayout = null;
	        if (convertView == null) {
	    		
	        	// Use this inflater to inflate a view
	        	linearLayout = (LinearLayout)mInflater.inflate(R.layout.textviews_in_row, parent, false);

	        } else {
	            linearLayout =  (LinearLayout) convertView;
	        }
	        
	        Object listObj = getItem(position);
	        if (listObj != null) {
	        	TableViewRowElement kve = (TableViewRowElement)listObj;
	        	
	        	int numColumns = SimpleTableViewBuilder.this.getNumColumns();
	    		int numChildren = linearLayout.getChildCount();
	    		
	        	int i = 0;
	        	for (; i < numColumns; i++) {
	        		TextView tv = (TextView)linearLayout.getChildAt(i);
	        		tv.setTypeface(Typeface.DEFAULT_BOLD); 
	        		String columnVal = kve.getColumn(i);
	        		tv.setText(columnVal);
	        	}
	    		// Extra cells are hidden and never made visible again. This holds because the
	    		// column count stays the same for every row, including recycled ones.
	    		if (numChildren > numColumns) {
	    			for (; i < numChildren; i++) {
	    	    		TextView tv = (TextView)linearLayout.getChildAt(i);
	    	    		tv.setVisibility(View.GONE);
	    			}
	    		}
	        }
	        
	        return linearLayout;
	    }		
	}	
	
	protected void buildView(Context context) {
	
		// Create the linear layout 
		LinearLayout linearLayout = new LinearLayout(context);
		_topView = linearLayout;
		
		{
			int width  = ViewGroup.LayoutParams.FILL_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;

			LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(width, height);
			linearLayout.setLayoutParams(layoutParameters);
		}
 		
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
        _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Use the "textviews_in_row_large" view as the header.
        // It is essentially a linear layout, with the children
        // being text views.
        LinearLayout headingLayout = (LinearLayout)_inflater.inflate(R.layout.textviews_in_row_large, null);
        linearLayout.addView(headingLayout); // add the heading layout specified in textviews_in_row_large to the top level linear layout.
		
        // We check if the headingLayout has right number of child TextViews (required by the API on its fixed layout)
		// and then set the headings.
		int numColumns = this.getNumColumns();
					
		int numChildren = headingLayout.getChildCount();
		
		// Only the heading layout is checked here. The row layout used by the adapter is not
		// checked.
		if  (numColumns > numChildren) {
			throw new IllegalStateException("At max " + numChildren + " columns are supported for now.");
		}
		
		for (int i = 0; i < numColumns; i++) {
			TextView tv = (TextView)headingLayout.getChildAt(i);
			String heading = getColumnHeading(i);
			SpannableString sp = new SpannableString(heading);
			sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
			tv.setText(sp);
		}
		
		if (numChildren > numColumns) {
			// hide the header items beyond the columns
			// we actually have
			for(int i = numColumns; i < numChildren; i++) {
				TextView tv = (TextView)headingLayout.getChildAt(i);
				tv.setVisibility(View.GONE);
			}
		}
		
		// Create a listview in which we will display our vector of items.
		{
			_listView = new ListView(context);
			_listAdapter = new SimpleTableViewListAdapter(context);
				
			// The footer is added as selectable, so a click on it also arrives here, with a
			// position one past the last row.
			_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, 
										final View view,
										final int position, 
										long id) {
					ListItemClickBody((ListView)parent, view, position, id);
				}

			});
			
			{
				// Add a footer to the list view.		
				TextView tv2 = (TextView)_inflater.inflate(android.R.layout.simple_list_item_1, null);
				tv2.setBackgroundColor(android.graphics.Color.GRAY);
				tv2.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				tv2.setText(getFooterMessage());
				// The footer is added before setAdapter, which older Android versions require.
				_listView.addFooterView(tv2);
			}
			
			_listView.setAdapter(_listAdapter);	

			linearLayout.addView(_listView);			
		}
	}
	
	/**
	 * Returns null until buildView has run.
	 */
	public View getView() {
		return _topView;
	}
	
	public abstract String getFooterMessage();
	
	public abstract int getNumColumns();
	
	public abstract String getColumnHeading(int numCol);
	
	public abstract void ListItemClickBody(ListView listView, final View view, int position, long id);

	
	// A list row made of column values
	public static interface TableViewRowElement extends VectorBasedListAdapter.ListElement {
		public String getColumn(int numCol);
	}
}
