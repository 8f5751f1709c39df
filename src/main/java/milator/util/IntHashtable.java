/*
 * Maps int keys to objects by boxing each key into an Integer for a Hashtable, so Hashtable's
 * rules apply: put with a null value throws NullPointerException. keys() hands the keys back
 * already unboxed through IntEnumeration.
 */
package milator.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntHashtable {
    private Hashtable _table;
   
    public IntHashtable() {
       _table = new Hashtable();
    }
   
    public boolean containsKey(int key) {
        return _table.containsKey(new Integer(key));
    }
   
    public Object get(int key) {
        return _table.get(new Integer(key));
    }
   
    public IntEnumeration keys() {
        Enumeration enumer = _table.keys();
        return new IntEnumeration(enumer);
    }
   
    public Object put(int key, Object value) {
        return _table.put(new Integer(key), value);
    }
   
    public void clear() {
        _table.clear();
    }
   
    public int size() {
        return _table.size();
    }
}
