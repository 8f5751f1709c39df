package ie.quamevia.cs.dsg.hermes.gis.tools;

/** 
 * Exception signalling that an object cannot be cloned.
 */
public class RimCloneNotSupportedException extends Exception
{
	public RimCloneNotSupportedException(String s) 
	{
		super(s);
	}

	/**
	 * Only the cause's toString() is kept, as the message.
	 */
	public RimCloneNotSupportedException(Throwable t){
		super(t.toString());
	}
}
