/*
 * Base adapter for lists of chart entries that each expose a name, a display name, a scale and a
 * map key. Subclasses fill the inherited _mapNamesV vector. orderByScale and orderByName re-sort
 * that vector in place and notify the list so rows redraw. getViewWithNameAndScale renders one
 * entry into a two-line row, and getAsKeyNamePairV exports the current order as key/name pairs.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Pair;
import milator.util.UnitUtil;

//abstract base for chart lists whose entries carry a name and a scale
abstract public class AbstractRncListWithScaleAdapter
    extends VectorBasedListAdapter
{
    /**
     * Contract that every element in the vector must meet: the comparators, the row builder and
     * the pair export all cast elements to this type, so any other element type fails with a
     * ClassCastException.
     */
    public static abstract class  AbstractRncListFieldWithScaleObject
        implements ListElement
    {
        public abstract String getName();
        public abstract String getViewName();
        public abstract float  getScale();
        public abstract String getMapKey();
    }

    public AbstractRncListWithScaleAdapter(Context context) {
        super(context);
    }

    protected void orderByScale()
    {
        // Sorting changes the shared vector itself, so positions passed to getItem afterwards
        // refer to the new order. notifyDataSetChanged is what makes the ListView ask for them
        // again.
        Collections.sort(_mapNamesV, _scaleComparator);
        notifyDataSetChanged();
    }

    protected void orderByName()
    {
        Collections.sort(_mapNamesV, _nameComparator);
        notifyDataSetChanged();
    }

    /**
     * Fills the three text views of a tleft_tright_bline row. A recycled convertView must come
     * from that same layout, or the cast and the findViewById lookups fail.
     */
    protected View getViewWithBothLinesFilled(View convertView, ViewGroup parent,
                                                          String topLeft, String topRight, String secondLine)
    {
        RelativeLayout lineLayout = null;

        // reuse the supplied row when there is one, otherwise inflate a new one
        if (convertView == null) {
            lineLayout = (RelativeLayout)mInflater.inflate(R.layout.tleft_tright_bline, parent, false); }
               else {
               lineLayout = (RelativeLayout)convertView;
           }

        TextView      topLeftTV = (TextView)lineLayout.findViewById(R.id.topLeft);
           TextView      topRightTV = (TextView)lineLayout.findViewById(R.id.topRight);
           TextView      secondLineTV = (TextView)lineLayout.findViewById(R.id.secondLine);

           topLeftTV.setText(topLeft);
           topRightTV.setText(topRight);
           secondLineTV.setText(secondLine);
           return lineLayout;
    }

    protected View getViewWithNameAndScale(int position, View convertView,
                                                ViewGroup parent)
    {
        // A null item gives a row with an empty name and scale instead of an exception. The
        // top-right slot is always left empty for these lists.
        Object o = getItem(position);
        String name = "";
        String scale = "";
        if (o != null) {
            AbstractRncListFieldWithScaleObject rlf = (AbstractRncListFieldWithScaleObject)o;
            name = rlf.getViewName();
            scale = UnitUtil.ScaleAsString(rlf.getScale());
        }

        return getViewWithBothLinesFilled(convertView, parent, name, "", scale);
    }


    /**
     * Returns null, not an empty vector, when there is no backing vector. Otherwise it returns one
     * Pair(mapKey, name) per entry, in the list's current sort order.
     */
    public Vector getAsKeyNamePairV()
    {
        if (_mapNamesV == null) {
            return null;
        }
        Enumeration mapNamesE = _mapNamesV.elements();
        Vector ret = new Vector();
        while (mapNamesE.hasMoreElements()) {
            AbstractRncListFieldWithScaleObject mapInfo =
                (AbstractRncListFieldWithScaleObject)mapNamesE.nextElement();
            String key = mapInfo.getMapKey();
            String name = mapInfo.getName();
            Pair p = new Pair(key, name);
            ret.addElement(p);
        }
        return ret;
    }


    private Comparator _scaleComparator = new Comparator() {
            public int compare(Object o1, Object o2)
            {
                AbstractRncListFieldWithScaleObject rlo1 =
                    (AbstractRncListFieldWithScaleObject)o1;
                AbstractRncListFieldWithScaleObject rlo2 =
                    (AbstractRncListFieldWithScaleObject)o2;
                float scale1 = rlo1.getScale();
                float scale2 = rlo2.getScale();
                // Sorts by ascending scale: for scales 5000 and 25000 the result is -1, so the
                // 5000 entry comes first.
                return (scale1 == scale2 ? 0
                        : (scale1 < scale2 ? -1 : 1));
            }
    };

    private Comparator _nameComparator = new Comparator() {
            public int compare(Object o1, Object o2)
            {
                AbstractRncListFieldWithScaleObject rlo1 =
                    (AbstractRncListFieldWithScaleObject)o1;
                AbstractRncListFieldWithScaleObject rlo2 =
                    (AbstractRncListFieldWithScaleObject)o2;
                String name1 = rlo1.getName();
                // Null names count as empty, so they sort before all others. compareTo is
                // case-sensitive, so "Zulu" sorts before "alpha".
                if (name1 == null) name1 = "";
                String name2 = rlo2.getName();
                if (name2 == null) name2 = "";
                return name1.compareTo(name2);
            }
    };
}
