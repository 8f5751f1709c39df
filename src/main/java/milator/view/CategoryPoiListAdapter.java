/*
 * Groups a PoiCollection into an expandable list in which each group is a run of consecutive POIs
 * that share one category. buildView scans the collection once and records each run as an
 * IntTriplet of category, first index and last index in _allrootsV. A child is looked up by adding
 * its position to its group's start index and reading that POI straight from the collection. Every
 * adapter getter first calls rebuildIfNecessary, which rebuilds when the collection's size differs
 * from the size recorded at the last build. POIs of one category that are not adjacent in the
 * collection become separate groups.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;

/*
 * List Adapter for viewing Category Pois 
 */
public class CategoryPoiListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	/**
	 * One IntTriplet per group, in collection order; it stays null until a non-null collection is
	 * first built.
	 */
	private Vector _allrootsV;
	private             PoiCollection _poiCollection = null;
	/**
	 * Collection size at the last completed build, compared by rebuildIfNecessary to detect a
	 * change.
	 */
	private             int _numPois = 0;
	private LayoutInflater _inflater;

	public CategoryPoiListAdapter( Context ctx) {
		_context = ctx;
		_allrootsV = null;
		_poiCollection = null;
		_numPois = 0;
		_inflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	/**
	 * Returns true when the groups were rebuilt, cleared or left as they were, and false if an
	 * exception escaped the scan.
	 */
	public boolean buildView( PoiCollection poiCollection)
	{
		try{
            long startTime = System.currentTimeMillis();
			
			// A null collection clears the groups but keeps the Vector object for reuse.
			if(poiCollection == null)
			{
				// nothing to display
				_poiCollection = null;
				if(_allrootsV != null)
					_allrootsV.removeAllElements();
				_numPois = 0;
				return true;
			}
			
			// A rebuild is skipped only for the same non-empty instance with an equal key and the
			// size of the last build, so an empty or changed collection always rebuilds.
			if(poiCollection.getSize() != 0 && poiCollection.getSize() == _numPois &&
					_poiCollection == poiCollection &&
					poiCollection.getKey().equals(_poiCollection.getKey()))
			{
				// nothing to do
				return true;
			}
			_poiCollection = poiCollection;
			if(_allrootsV != null)
				_allrootsV.removeAllElements();
			else
				_allrootsV = new Vector();
	
			int pos = 0;
			IntTriplet category = null;
            // Sentinel so that the first POI opens a new group, unless its category is -100.
            int lastCategory = -100;
			
			Enumeration poisE = poiCollection.getPois();
			while(poisE.hasMoreElements())
			{
				Poi poi = (Poi)poisE.nextElement();
                int poiCategory = poi.getCategory();
				// Only the previous POI's category is compared, so categories 3,3,5,3 give the
				// triplets (3,0,1), (5,2,2) and (3,3,3).
				if( poiCategory != lastCategory)
				{
					// new category
					if(category != null)
						// mark end of previous category positions
						category.third = pos - 1;
						
					// The end index stays -1 until the next category or the end of the scan closes
					// the run.
					category = new IntTriplet( poiCategory, pos, -1);
					_allrootsV.addElement(category);
				}
				
				pos++;
				lastCategory = poiCategory;
			}
			
			// mark end of last category
			if(category != null)
				category.third = pos - 1;
			
			// for Category POi lists, set poicollection size
			_numPois = _poiCollection.getSize();
	
			long endTime = System.currentTimeMillis();
	
			// Prints the build time in milliseconds to standard output.
			System.out.println("Time taken = " + (endTime-startTime));
			return true;
		} 
		catch (Exception ex)
		{
			return false;
		}
		
	}
	
	/**
	 * Rebuilds when there is no collection or its size changed; a same-size change in content is
	 * not detected here.
	 */
	private void rebuildIfNecessary()
	{
        if (_poiCollection == null ||
			_poiCollection.getSize() != _numPois)
		{
			buildView( _poiCollection);
		}
	}

	/**
	 * Maps a group and child position to a collection index and writes category, start, end and
	 * that index into cpArray, which needs at least four slots. For example, group (5,2,2) with
	 * child 0 gives 2. An out-of-range group sets all four slots to -1 and returns -1; the child
	 * position is not range-checked.
	 */
	public int getRealChildPosition( int groupPosition, int childPosition, int[] cpArray)
	{
		if((groupPosition < 0) || (groupPosition >= _allrootsV.size()))
		{
			cpArray[0] = -1;
			cpArray[1] = -1;
			cpArray[2] = -1;
			cpArray[3] = -1;
			return -1;
		}
		
		IntTriplet category = (IntTriplet)_allrootsV.elementAt(groupPosition);
		int categoryType = category.first;
		int startPos = category.second;
		int endPos = category.third;
		
		int retVal = childPosition + startPos;
		
		cpArray[0] = categoryType;
		cpArray[1] = startPos;
		cpArray[2] = endPos;
		cpArray[3] = retVal;
		
		return retVal;
	}
	
	@Override
	public Object getChild( int groupPosition, int childPosition)
	{
		rebuildIfNecessary();

		if((groupPosition < 0) || (groupPosition >= _allrootsV.size()))
		{
			return null;
		}
		
		IntTriplet category = (IntTriplet)_allrootsV.elementAt(groupPosition);
		
		// let's find the actual index in the Vector...
		int startPos = category.second;
		// The child's collection index is its group's start plus its offset: start 2 with child 0
		// reads element 2.
		int actualCPos = childPosition + startPos;
		return (Object)(_poiCollection.elementAt(actualCPos));
	}

	@Override
	public int getChildrenCount( int groupPosition)
	{
		rebuildIfNecessary();

		if((groupPosition < 0) || (groupPosition >= _allrootsV.size()))
		{
			return 0;
		}
		
		IntTriplet category = (IntTriplet)_allrootsV.elementAt(groupPosition);
		int startPos = category.second;
		int endPos = category.third;
		
		// The end index is inclusive, so (3,0,1) has 2 children.
		return endPos - startPos + 1;
	}
	 
	 
     /**
      * Passing a null parent to inflate means the row is built without a parent ViewGroup.
      */
     public LinearLayout getGenericView()
	 {
		 // Inflate a row layout with a text and an icon
		 return (LinearLayout)_inflater.inflate(R.layout.padded_text_image, null);
	 }

	@Override
     public View getChildView( int groupPosition, final int childPosition, boolean isLastChild,
                              View convertView, ViewGroup parent) {

		 LinearLayout ll;
		 
		 rebuildIfNecessary();
		 
		 // Both branches inflate a new row, so convertView is not reused for child rows.
		 if( convertView == null)
		 {
			 ll = getGenericView();
		 }
		 else
		 {
			 ll = getGenericView();
		 }
		 
		 // Update the row based on content
		 TextView textView = (TextView) ll.findViewById(R.id.leftText);
		 Poi childPoi = (Poi) getChild(groupPosition, childPosition);
		 String text = (childPoi != null ? childPoi.getName(): "");
		 textView.setText(text);
		 
		 ImageView imageView = (ImageView)ll.findViewById(R.id.rightIcon);
		 // Resource id 0 leaves child rows without an icon.
		 imageView.setImageResource(0);
		 
		 return ll;
	 }

	@Override
	public Object getGroup( int groupPosition)
	{
		rebuildIfNecessary();

		if((groupPosition < 0) || (groupPosition >= _allrootsV.size()))
		{
			return null;
		}

		return _allrootsV.elementAt(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		rebuildIfNecessary();
		if(_allrootsV != null)
			return _allrootsV.size();
		
		return 0;
	}
	
	@Override
     public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
     {
		 LinearLayout ll;
		 
		 rebuildIfNecessary();

		 if( convertView == null)
		 {
			 ll = getGenericView();
		 }
		 else
		 {
			 // A recycled group row is cast back to LinearLayout and has its text and icon
			 // overwritten below.
			 ll = (LinearLayout)convertView;
		 }
		 
		 // Update the row based on content
		 TextView textView = (TextView) ll.findViewById(R.id.leftText);
		 IntTriplet category = (IntTriplet) getGroup(groupPosition);
		 String label = "";
		 if(category != null)
		 {
			 int categoryType = category.first;
			 // The category number is narrowed to short for the collection's getTypeString, with
			 // null as the first argument.
			 label = _poiCollection.getTypeString( null, (short)categoryType);
		 }
		 textView.setText(label);

		 Object grpObj = getGroup(groupPosition);
		 if(grpObj != null)
		 {
			 int categoryType = ((IntTriplet)grpObj).first;
			 ImageView imageView = (ImageView)ll.findViewById(R.id.rightIcon);
			 setCategoryIcon( imageView, categoryType);
		 }
		 
		 return ll;
	 }

	private void setCategoryIcon( ImageView imageView, int categoryType)
	{
		imageView.setImageResource( categoryToResource( categoryType));
		
		return;
	}
	 
	/**
	 * first holds the category, second the first collection index of the run, and third its last
	 * index, inclusive.
	 */
	public class IntTriplet
	{
		public IntTriplet(int f, int s, int t)
		{
			first = f;
			second = s;
			third = t;
		}
			
		public int first;
		public int second;
		public int third;
	};

	 /**
	  * Returns 0 for every category, which setCategoryIcon passes on and which leaves the group
	  * icon empty.
	  */
	 public static int categoryToResource( int category)
	 {
		return 0;
	 }
	 
	 /**
	  * Child ids are their positions within the group, and group ids are their group positions.
	  */
	 public long getChildId( int groupPosition, int childPosition) { return childPosition; }

	 public long getGroupId( int groupPosition) { return groupPosition; }

     public boolean hasStableIds() { return true; }

	 public boolean isChildSelectable( int groupPosition, int childPosition) {
		 return true;
	}	
}
