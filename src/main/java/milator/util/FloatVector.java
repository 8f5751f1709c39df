package milator.util;

/**
 * FloatVector: a growable vector of floats, the float twin of IntVector.
 */
public class FloatVector {
    private static final int DEFAULT_CAPACITY = 10;
    protected float [] _data;
    protected int _pos;

    public FloatVector() {
        this(DEFAULT_CAPACITY);
    }
    public FloatVector(int initialCapacity) {
        _data = new float[initialCapacity];
        _pos = 0;
    }
    public void ensureCapacity(int minCap) {
        if (minCap > _data.length) {
            int newCap = Math.max(_data.length << 1, minCap);
            float [] tempArr = new float[newCap];
            System.arraycopy(_data, 0, tempArr, 0, _data.length);
            _data = tempArr;
        }
    }
    public boolean add(float elem) {
        ensureCapacity(_pos+1);
        _data[_pos++] = elem;
        return true;
    }
    public boolean addElement(float elem) {
        return add(elem);
    }
    /**
     * index must be in 0.._pos.
     */
    public void insert(float elem, int index) {
        if (index == _pos) {
            add(elem);
            return;
        }
        ensureCapacity(_pos+1);
        System.arraycopy(_data, index, _data, index+1, _pos-index);
        _data[index]=elem;
        _pos++;
    }
    public void insertElementAt(float elem, int index)  {
        insert(elem, index);
    }
    public int size() {
        return _pos;
    }
    public int getSize() {
        return size();
    }
    public boolean isEmpty() {
        return (_pos == 0);
    }
    public void removeAllElements() {
        _pos = 0;
    }
    public float get(int index) {
        if (index >= _pos)
            throw new ArrayIndexOutOfBoundsException(index);
        return _data[index];
    }
    public float elementAt(int index) {
        return get(index);
    }
    // exposes the internal array directly; only the first size() entries are valid
    public float[] getRawArray() {
        return _data;
    }
    public void removeElementAt(int index) {
        removeAt(index);
    }
    public float removeAt(int index) {
        float retVal = get(index);
        System.arraycopy(_data, index+1, _data, index, _pos-index-1);
        _pos--;
        return retVal;
    }
    public float setElementAt(float elem, int index) {
        float oldVal = get(index);
        _data[index] = elem;
        return oldVal;
    }
    /**
     * Compares size and elements in order; capacity is ignored.
     */
    public boolean compare(FloatVector vec2) {
        int mysize = getSize();
        if (mysize != vec2.getSize())
            return false;
        for (int i=0; i < mysize; i++) {
            if (elementAt(i) != vec2.elementAt(i))
                return false;
        }
        return true;
    }
}
