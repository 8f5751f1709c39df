/*
 * Keeps its elements packed in data[0] to data[count-1]; both fields are public, so callers may
 * read them directly. When an add needs more room than data holds, the array is passed through
 * ArrayUtils.growArray and the result replaces data. Index methods signal failure with -1 and
 * success with 0.
 */
package ie.quamevia.cs.dsg.hermes.gis.tools;

public final class SimpleList 
{
	public Object[] data;
	public int count;

	public SimpleList(int size) {
		data= new Object[size <= 0 ? 10 : size]; // 10 is the default capacity
		count= 0;
	}
	
	/** Removes all elements from the list, count set to zero, capacity
	 * reset to 10 */
	public void clear() {
		this.data=new Object[10];
		this.count=0;
	}
		
	/**
	 * Copies the whole backing array, capacity included, so the new list shares element references
	 * with sl.
	 */
	public SimpleList(SimpleList sl) {
		count=sl.count;
		data= new Object[sl.data.length];
		System.arraycopy(sl.data,0,this.data,0,data.length);
	}
	
	public int indexOf(Object a, int i) {
		if (a==null)
			return -1;
		for(;i<count;i++)
			if (a.equals(data[i]))
				return i;
		return -1;
	}
		
	/**
	 * Searches backward from i; a start at or past count returns -1.
	 */
	public int lastIndexOf(Object a, int i) {
		if(i>=count)
			return -1;
		for(;i>=0;i--)
			if(a.equals(data[i]))
				return i;
		return -1;
	}
	
	public int removeElementAt(int index) {
		if(index>=count || index <0) {
			return -1; // err...
		}
		// With count 5 and index 1, k is 3: data[2..4] shift to data[1..3] and data[4] is cleared.
		int k= count-index-1;
		if(k>0) {
			System.arraycopy(data, index+1, data, index, k);
		}
		data[--count]=null;// Let gc do its work
		return 0;
	}
	
	public int insertElementAt(Object element,int index) {
		// An index equal to count is allowed and appends at the end.
		if(index>=(count+1)) {
			return -1; // err
		}
		if((count+1)>data.length){
			data = (Object[])ArrayUtils.growArray(data,index);
		}
		System.arraycopy(data,index,data,index+1,count-index);
		data[index]=element;
		count++;
		return 0;
	}
	
	public void addElement(Object o) {
		if (count+1>data.length) {
			data=(Object[])ArrayUtils.growArray(data,count+1);
		}
		data[count++]= o;
	}
	
	public void addAll(SimpleList a) {
		if(count+a.count>data.length) {
			data=(Object[])ArrayUtils.growArray(data,count+a.count);
		}
		for(int i=count;i<(count+a.count);i++) {
			// The source index reduces to i - count, so a.data[0] onward lands right after the
			// existing elements.
			data[i]=a.data[i-(count+a.count-a.count)];
		}
		count=count+a.count;
	}
}
