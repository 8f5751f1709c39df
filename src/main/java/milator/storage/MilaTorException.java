/*
 * Checked exception built from a message or from a cause's string form.
 */
package milator.storage;

public class MilaTorException extends Exception 
{ 
	public MilaTorException(Throwable cause) 
	{ 
		super(cause.toString()); 
	}

	public MilaTorException(String message) 
	{ 
		super(message); 
	}
}
