/*
 * Stores ints in a growable array without boxing: _data is the backing array and _pos the count of
 * live elements, so only indexes below _pos are valid and slots beyond it hold stale values.
 * Removals shift the tail down and insertions shift it up; capacity only grows, except through
 * trimToSize. The sorted helpers assume ascending order, which addElementSorted keeps.
 */
package milator.util;

/**
 * IntVector: a class to represent a growable vector
 * 
 */

public class IntVector {
    private static final int DEFAULT_CAPACITY = 10;
    protected int [] _data;
    protected int _pos;
    
    /**
     * Reads the live vector by index, so changes made during an enumeration show up in it.
     */
    public static class IntVectorEnumeration {
        public IntVectorEnumeration(IntVector vec) {
            _vec = vec;
            _currIndex = 0;
        }
        public boolean hasMoreElements() {
            return (_currIndex < _vec.size());
        }
        public int nextElement() {
            int retVal = _vec.get(_currIndex);
            _currIndex++;
            return retVal;
        }
        IntVector _vec;
        int _currIndex;
    }

    public IntVector() {
        this(DEFAULT_CAPACITY);
    }
    public IntVector(int initialCapacity) {
        _data = new int[initialCapacity];
        _pos = 0;
    }
    public void ensureCapacity(int minCap) {
        if (minCap > _data.length) {
            // we need to increase the capacity of vector
            int newCap = Math.max(_data.length << 1, minCap);
            int [] tempArr = new int[newCap];
            System.arraycopy(_data, 0, tempArr, 0, _data.length);
            _data = tempArr;
        }
    }
    public boolean add(int elem) {
        ensureCapacity(_pos+1);
        _data[_pos++] = elem;
        return true;
    }
    public boolean addElement(int elem) {
        return add(elem);
    }
    
    public void insert(int elem, int index) {
        // Inserting at _pos is a plain append; other indexes move the tail one slot right first.
        if (index == _pos) {
            add(elem);
            return;
        }
        ensureCapacity(_pos+1);
        System.arraycopy(_data, index, _data, index+1, _pos-index);
        _data[index]=elem;
        _pos++;
        return;
    }

    public void insertElementAt(int elem, int index)  {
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
        // Only resets the count; the array keeps its length and old values.
        _pos = 0;
    }
    public int get(int index) {
        // Negative indexes fail on the array access with the same exception type.
        if (index >= _pos)
            throw new ArrayIndexOutOfBoundsException(index);
        return _data[index];
    }
    public int elementAt(int index) {
        return get(index);
    }
    public IntVectorEnumeration elements() {
        return new IntVectorEnumeration(this);
    }
    
    // exposes the internal array directly, use if you know what
    // you are getting in to
    public int[] getRawArray() {
        // The array may be longer than size(); only the first size() entries are valid.
        return _data;
    }
    /**
     * Removes the first occurrence of the value; the two-argument remove takes an index instead.
     */
    public boolean remove(int elem) {
        // search for this element
        for (int index=0; index < _pos; index++) {
            if (elem != _data[index])
                continue;
            remove(index,1);
            return true;
        }
        return false;
    }
    public void removeElementAt(int index) {
        removeAt(index);
    }

    public int removeAt(int index) {
        int retVal = get(index);
        remove(index, 1);
        return retVal;
    }
    public void remove(int index, int count) {
        if (count == 0)
            return;
        if (index < 0 || index >= _pos)
            throw new ArrayIndexOutOfBoundsException(index);
        // At index 0 the tail moves to the front; when the removed run ends at _pos no copy is
        // needed and only the count drops.
        if (index == 0) {
            System.arraycopy(_data, count, _data, 0, _pos-count);
        } else if (_pos-count != index) {
            System.arraycopy(_data,index+count,_data,index,_pos-index-count);
        }
        _pos -= count;
    }
    
    /** returns index to insert an element at.  -1 means at the end */
    public static int indexOfNextLargestElementInSortedArray(int elem,
                int [] arr, int arrSize, int beginIndex) {
        // Finds the first element strictly greater than elem, so equal values are passed over and
        // a new one goes after them; beginIndex -1 means start at 0. For {1,3,3,5} and elem 3: mid
        // 1 and mid 2 match so left becomes 3, mid 3 holds 5 so retIndex is 3. It stays -1 when no
        // element is greater.
        int  retIndex=-1, midIndex;
        int left = (beginIndex == -1) ? 0 : beginIndex;
        int right = arrSize-1;
        
        while (left <= right) {
            midIndex = (left+right)/2;
            if (arr[midIndex] > elem) {
                retIndex = midIndex;
                right = midIndex-1;
            } else if (arr[midIndex] < elem) {
                left = midIndex+1;
            } else {
                // match
                left = midIndex+1;
            }
        }
        return retIndex;
    }
    
    /* Returns the index the element was added at;
     * assumes that the elements are already sorted.
     * 
     * Goes through elements and adds this element in sorted order.
     * Uses binary search to find the location to insert.  */
    public int addElementSorted(int elem) {
        int arrSize = getSize();
        int insertAt = indexOfNextLargestElementInSortedArray(
                elem, _data, arrSize, 0);
        
        if (insertAt == -1) {
            addElement(elem);
            return getSize()-1;
        } else {
            insertElementAt(elem, insertAt);
            return insertAt;
        }
    }

    public void trimToSize() {
        if (_data.length <= size())
            return;
        // need to create a new array
        int[] newArr = new int[size()];
        // Copies the live elements into an array of exactly size() slots; on an empty vector len
        // is 0 and the new array is empty.
        toArray(newArr,0,size());
        _data = newArr;
    }
    
    public int[] toArray(int [] dest, int start, int len) {
        if (len == 0) {
            return dest;
        }
        if (start < 0 || start >= _pos)
            throw new ArrayIndexOutOfBoundsException(start);
        System.arraycopy(_data, start, dest, 0, len);
        return dest;
    }
    

    /**
     * Returns the index of some matching element, not necessarily the first when values repeat, or
     * -1; needs ascending order.
     */
    public int findIndexByBinarySearch(int elem) {
        int low, high, mid;
        low = 0;
        high = getSize()-1;

        while (low <= high) {
            mid = (low+high)/2;
            
            if (_data[mid] == elem) {
                return mid;
            } else if (elem > _data[mid]) {
                low = mid+1;
            } else {
                high = mid-1;
            }
        }
        return -1;
    }

    public void print() {
        System.out.print("(");
        final int elemCount = getSize();
        for (int i=0; i < elemCount; i++) {
            System.out.print(elementAt(i));
            if (i != elemCount-1)
                System.out.print(",");
        }
        System.out.print(")");
    }

    public int replace(int elem, int index) {
        if (index >= _pos)
            throw new ArrayIndexOutOfBoundsException(index);
        int oldVal = _data[index];
        _data[index] = elem;
        return oldVal;
    }
    public int setElementAt(int elem, int index) {
        return replace(elem, index);
    }
    
    /**
     * Equal only when both hold the same values in the same order; capacities don't matter.
     */
    public boolean compare(IntVector vec2) {
        int mysize = getSize();
        if (mysize != vec2.getSize())
            return false;
        for (int i=0; i < mysize; i++) {
            if (elementAt(i) != vec2.elementAt(i))
                return false;
        }
        return true;
    }
    
    
    public void reverse() {
        int firstIndex = 0, lastIndex= size()-1;
        int tempElem;
        // Swaps inward from both ends; the middle element of an odd count stays put.
        while (firstIndex < lastIndex)  {
            tempElem = elementAt(firstIndex);
            setElementAt(elementAt(lastIndex), firstIndex);
            setElementAt(tempElem, lastIndex);
            firstIndex++;
            lastIndex--;
        }
    }
}
