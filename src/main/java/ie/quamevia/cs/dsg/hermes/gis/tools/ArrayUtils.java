package ie.quamevia.cs.dsg.hermes.gis.tools;

public class ArrayUtils {
	/**
	 * Returns the specified byte array if {@code off==0} and {@code
     * len==bytes.length}, or otherwise a new byte array of length {@code len}
     * holding the bytes starting at {@code off}.
	 * 
	 * @param bytes the source array.
	 * @param off the offset to trim.
	 * @param len the length. 
	 * 
	 */
	public static byte[] trim(byte bytes[],int off, int len) 
	{
		// len is not checked against the bytes left after off. The copy stops at the end of the
		// source, and any remaining bytes of the result stay zero.
		if ((off<0) || (len<0) || (off > bytes.length)) {
			throw new IndexOutOfBoundsException("max="+bytes.length+" off=" +off+" len="+len);
		}
		// A whole-array request returns the same instance, so writing to the result also changes
		// the source.
		if((off==0) && ((len)==bytes.length)) {
			return bytes;
		} else {
			byte newbytes[]= new byte[len];
			System.arraycopy(bytes, off, newbytes,0,Math.min(len, bytes.length-off));
			return newbytes;
		}
	}
	
	/**
	 * Check if a certain object is in an array
	 *  
	 * @param a any object array
	 * @param o the object you are looking for
	 * @return true if the object is in the array
	 */
	public static boolean contains(Object[] a, Object o) {
		for (int i = 0; i < a.length; i++) {
			// o.equals is called, so a null o throws NullPointerException on a non-empty array.
			if(o.equals(a[i])) {
				return true;
			}
		}
		return false;
	}
	
	public static float[] reverseArray( float[] a )
	{
		// Reverses the order of (x,y) pairs in place and keeps each pair's order: [1,2,3,4,5,6]
		// becomes [5,6,3,4,1,2].
		for ( int top=0, bottom = a.length-2 ; top<bottom ; top+=2, bottom-=2  )
		{
			float l = a[top];   
			a[top]=a[bottom];   
			a[bottom]=l;
			
			float r = a[top+1];   
			a[top+1]=a[bottom+1];   
			a[bottom+1]=r;
		}
		
		return a;
	}
	
	// Currently returns the given array unchanged.
	public static  Object growArray(Object a, int newsize) {
		return a;
	}
}
