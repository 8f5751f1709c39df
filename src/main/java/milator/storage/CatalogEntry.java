package milator.storage;

public class CatalogEntry 
{
	//Whether this item is managed or not.
	public enum Managed  {MANAGED, UNMANAGED};
	
	public String sku;
	public String displayName;
	public Managed managed;
	
	//The price, such as $0.99.
	public String price = "";
	
	public  CatalogEntry(String sku, 
			String displayName, 
			Managed managedType) 
	{
		this.sku = sku;
		this.displayName = displayName;
		this.managed = managedType;
		price = "";
	}
	
	public void setPrice(String price)
	{
		// Null is ignored, so the previous price, empty by default, stays in place.
		if (price != null)
			this.price = price;
		
	}
	
}
