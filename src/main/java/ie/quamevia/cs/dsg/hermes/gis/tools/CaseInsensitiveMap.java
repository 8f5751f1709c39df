/*
 * Case-insensitive map over Hashtable that stores each entry under its lowercased String key,
 * wrapped in a KeyAndValue that keeps the original key beside the value. get, put and remove
 * lowercase the key and unwrap the stored KeyAndValue, returning the plain value. Keys are cast to
 * String, and a null key yields false or null rather than reaching the table.
 */
package ie.quamevia.cs.dsg.hermes.gis.tools;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;

import java.util.Hashtable;

public class CaseInsensitiveMap extends Hashtable
{
	/**
	 * Keeps the caller's original key casing, since the table key itself is lowercased.
	 */
	private static class KeyAndValue 
	{
		private Object key;
		private Object value;
	
		public KeyAndValue(Object key, Object v) {
				this.key = key;
				this.value = v;
		}
		public Object getKey() {
				return this.key;
		}
		public Object getValue() {
				return this.value;
		}
		public void setValue(Object val) {
				this.value = val;
		}
	}

	public boolean containsKey(Object key) {

		if (key == null) {
				return false;
		} 
		else {
				// "Abc" and "ABC" both look up "abc".
				return (super.containsKey(((String)key).toLowerCase()));
		}
	}

	public Object get(Object key) 
	{
		if (key == null) {
			return null;
		} 
		else 
		{

			KeyAndValue kv = (KeyAndValue)super.get( ((String)key).toLowerCase() );
			if (kv == null) return null;
			return kv.getValue();
		}
	}

	public Object put(String key, Object v) 
	{
		KeyAndValue kv = null;
		
		try 
		{
			// super.put returns the wrapper it replaced, so the previous value under any casing
			// comes back; a null key fails in toLowerCase, is logged, and null is returned.
			kv = (KeyAndValue)super.put( key.toLowerCase() , new KeyAndValue(key,v));
		} 
		catch (Exception ex) { MobileGIS.log.error(ex.getMessage(), this) ; }
		if ( kv == null ) return null;
		return kv.getValue();
	}

	
	public Object remove(Object key) 
	{
		if (key == null) {
			return null;
		} 
		else 
		{
			KeyAndValue kv = (KeyAndValue)super.remove( ((String)key).toLowerCase() );
			if (kv == null) return null;
			return kv.getValue();
		}
	}
	
	public boolean equals(Object o)
	{
		if (this==o) return true;
		if (o == null || !(o.getClass().equals(CaseInsensitiveMap.class))) return false;
		CaseInsensitiveMap cim = (CaseInsensitiveMap)o;
		//TO DO: method is not fully implemented
		System.out.println("equals is not fully implemented yet");
		return false;
	}
	
}
