/*
 * Fetches one URL into a local file and reports the outcome to a FileDownloader, either through a
 * direct call to execute or as a Runnable on another thread. executeNoCallbacks does the HTTP work
 * on the calling thread. The _usePost flag chooses between a POST with the stored parameters and a
 * plain download. execute wraps that call and turns success or any exception into a single
 * downloadFinished call. cancel may be called from another thread: it sets the flag and stops
 * whichever helper is live, and a cancelled run reports nothing.
 */
package milator.network;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.SAXException;

import milator.util.Cancellable;
import milator.util.HttpPostUtil;
import milator.util.HttpUtil;

public class AsynchronousFileDownloader 
	implements Runnable, Cancellable
{
	private FileDownloader	_downLoader;
	private String			_httpUrl;
	private String			_fileUrl;
	private HttpUtil		_httpUtil;
	private boolean			_cancelled;
	private boolean			_usePost;
	private HttpPostUtil	_httpPostUtil;
	private Vector			_postParams;
		
	public AsynchronousFileDownloader(FileDownloader   downloader,
									  String			httpUrl,
									  String			fileUrl,
									  Vector			postParams)
	{
		_downLoader			= downloader;
		_httpUrl			= httpUrl;
		_fileUrl			= fileUrl;
		_httpUtil			= null;
		_cancelled			= false;
		_usePost			= false;
		_httpPostUtil		= null;
		_postParams			= postParams;
	}
	
	/**
	 * Must be set before execute runs, because both the request branch and cancel read it.
	 */
	public void setUsePost(boolean flag)
	{
		_usePost = flag;
	}
	
	public void executeNoCallbacks()
    	throws IOException, SAXException
    {
    	// A cancel that arrives before either helper exists is honoured only by this check.
    	if (getCancelled())
    		return;
    	
    	// http I/O should be on this thread
    	if (_usePost)
    	{
    		_httpPostUtil = new HttpPostUtil();
    		_httpPostUtil.post(_httpUrl, 
    					   	   _postParams,
    					   	   false,
    					   	   "", "", 
    					   	   _fileUrl);
    	}
    	else
    	{
    		_httpUtil	= new HttpUtil();
    		_httpUtil.downloadAndSave(_httpUrl, _fileUrl);	
    	}
    	
    }
	
	public void execute()
	{
    	try
    	{
    		executeNoCallbacks();
    	
    		if (!getCancelled())
    		{
    			// callback on this thread itself
    			if (_downLoader != null)
    				_downLoader.downloadFinished(_fileUrl, false, "");
    		}
    	} 
    	catch (Exception ex)
    	{
    		// Failures are reported with isErr true and the exception text, and are dropped after
    		// cancel.
    		if (!getCancelled() && _downLoader != null)
    			_downLoader.downloadFinished(_fileUrl,
										     true,
										     ex.toString());
    	}
	}
	
	public void run() 
	{
		execute();
	}
	
	public  boolean getCancelled()
	{
		return _cancelled;
	}
	
	public void cancel()
	{
		try
		{
			_cancelled	= true;
			if (_usePost)
			{
				if (_httpPostUtil != null)
					_httpPostUtil.cancel();
			}
			else
			{
				if (_httpUtil != null)
					_httpUtil.cancel();
			}
		}
		catch (Exception ex)
		{
			// nothing to do here
		}
	}
}
