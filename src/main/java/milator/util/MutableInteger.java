/*
 * Holds an int that can be changed in place, so every holder sees updates.
 */
package milator.util;

public class MutableInteger
{
    private int _val;

    public MutableInteger(int _val)
    {
        this._val = _val;
    }

    public void setValue(int _val)
    {
        this._val = _val;
    }

    public int intValue()
    {
        return _val;
    }
}
