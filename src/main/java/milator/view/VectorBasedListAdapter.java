/*
 * Rows come from _mapNamesV, filled by addElement and emptied by removeAllElements. Each added
 * element gets the next _nextId as its row id, keyed by identity, so equal but distinct elements
 * still get their own ids. sort reorders in place and refreshes, and because hasStableIds is true
 * a list keeps its checks attached to the same elements. getView picks the row layout from _type
 * and fills it through getRowView, reusing a recycled view when one is given.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * List adapter over a Vector of ListElements; each row shows the element's name. The type
 * controls only how rows are drawn: 2 gives multiple-choice rows, any other value plain text rows.
 */
public class VectorBasedListAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    /**
     * Raw Vector whose elements must be ListElements, because getRowView casts them.
     */
    protected Vector _mapNamesV;
    // Each element's row id, given when it is added, so that a list view's ticks follow their rows through a sort.
    private IdentityHashMap<Object, Long> _ids = new IdentityHashMap<>();
    /**
     * Not reset by removeAllElements, so ids keep rising and are never reused after a clear.
     */
    private long _nextId = 0;
    private int _type;
    private Context _context;

    public Context getContext() {
        return _context;
    }

    /**
     * An element of the list: the name is the text of its row.
     */
    public interface ListElement {
        public String getName();
    }

    /**
     * A row carrying a type code that the click handlers dispatch on.
     */
    public static class TypeNameListElement implements ListElement {
        private short _type;
        private String _name;

        public TypeNameListElement(short type, String name) {
            _type = type;
            _name = name;
        }

        public short getType() {
            return _type;
        }

        public String getName() {
            return _name;
        }
    }

    /**
     * A row for a catalog entry: the key is handed on when the row is tapped, the value is shown.
     */
    public static class KeyValueListElement implements ListElement {
        private String _key;
        private String _value;

        public KeyValueListElement(String key, String value) {
            _key = key;
            _value = value;
        }

        public String getKey() {
            return _key;
        }

        public String getValue() {
            return _value;
        }

        public String getName() {
            return _value;
        }
    }

    public VectorBasedListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
        _mapNamesV = new Vector();
        _type = 0;
    }

    public void setType(int type) {
        _type = type;
    }

    public void addElement(ListElement element) {
        _mapNamesV.addElement(element);
        // Example: adding A, B and C gives ids 0, 1 and 2; after sorting to C, A, B, getItemId(0)
        // returns 2. Adding the same object twice gives both of its rows the later id.
        _ids.put(element, _nextId++);
    }

    public void removeAllElements() {
        _mapNamesV.removeAllElements();
        _ids.clear();
    }

    public void sort(Comparator comparator) {
        // Collections.sort is stable, so elements that the comparator treats as equal keep their
        // order.
        Collections.sort(_mapNamesV, comparator);
        notifyDataSetChanged();
    }

    public int getCount() {
        return ((_mapNamesV != null) ? _mapNamesV.size() : 0);
    }

    /**
     * Null for a position outside the list.
     */
    public Object getItem(int position) {
        Object item = null;
        if ((position >= 0) && (position < _mapNamesV.size())) {
            item = _mapNamesV.elementAt(position);
        }
        return item;
    }

    public long getItemId(int position) {
        // Unlike getItem there is no bounds check, so an out-of-range position throws.
        return _ids.get(_mapNamesV.elementAt(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (_type == 2) view = getCheckedTextView(position, convertView, parent);
        else view = getTextView(position, convertView, parent);
        return view;
    }

    protected View getTextView(int position, View convertView, ViewGroup parent) {
        return getRowView(android.R.layout.simple_list_item_1, position, convertView, parent);
    }

    protected View getCheckedTextView(int position, View convertView, ViewGroup parent) {
        return getRowView(android.R.layout.simple_list_item_multiple_choice, position, convertView, parent);
    }

    private View getRowView(int layout, int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
            // Inflated against the parent without attaching it, so the parent's layout params
            // apply and the list view adds the row itself.
            tv = (TextView) mInflater.inflate(layout, parent, false);
        }
        else {
            tv = (TextView) convertView;
        }
        ListElement element = (ListElement) getItem(position);
        // A position outside the list yields null from getItem and an empty row text.
        tv.setText((element != null) ? element.getName() : "");
        return tv;
    }
}
