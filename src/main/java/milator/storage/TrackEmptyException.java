/*
 * Checked exception that holds a message or the text of a cause.
 */
package milator.storage;

public class TrackEmptyException extends Exception 
{ 
	public TrackEmptyException(Throwable cause) 
	{ 
		super(cause.toString()); 
	}

	public TrackEmptyException(String message) 
	{ 
		super(message); 
	}
}
