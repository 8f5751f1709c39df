package milator.view;

public class DetectAvailability 
{
	// Static initializer - fails if ScaleGestureDetector is not available.
	static
    {
        try
        {
        	Class.forName("android.view.ScaleGestureDetector");
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Calling this loads the class and runs the static check, which fails with
	 * ExceptionInInitializerError when ScaleGestureDetector is missing.
	 */
	public static void checkAvailable()
	{
	}
}
