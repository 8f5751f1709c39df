/*
 * Clears the contents of the base map cache folder on a background thread and reports the result
 * to a listener. Errors are collected in _err and _errMsg and passed along in the callback. cancel
 * only stops the callback from being sent; it does not interrupt a deletion already in progress.
 */
package milator.storage;

import milator.util.Cancellable;
import milator.util.FileUtil;

public class BaseMapCacheDeleter
implements Runnable, Cancellable
{
	private BaseMapCacheDeleterListener _listener;
	private boolean _cancelled;
	private boolean _err;
	private String _errMsg;
	
	public BaseMapCacheDeleter(BaseMapCacheDeleterListener listener)
	{
		_listener = listener;
		
		_cancelled = false;
		_err = false;
		_errMsg = "";
	}

	public interface BaseMapCacheDeleterListener
	{
		public void cachedDeleted(boolean err, String errors);
	}
	
	public void cancel()
	{
		_cancelled = true;
	}
	
	private boolean getCancelled()
	{
		return _cancelled;
	}

	/**
	 * Only the folder's contents are removed, so the top folder stays in place for later use by
	 * BaseMap.
	 */
	private void deleteBaseMapCache()
	{
		try
		{
			String baseMapCacheTopDir = BaseMap.getBaseMapCacheTopDirUrl();
			if (FileUtil.exists(baseMapCacheTopDir))
			{
				FileUtil.deleteFolderContents(baseMapCacheTopDir);
			}
			
		}catch(Exception ex)
		{
			_err = true;
			_errMsg = _errMsg + ex.toString();
		}
	}
	

	
	private void execute() 
	{
		try
		{
			deleteBaseMapCache();
		
			if (_listener != null)
			{
				if (!getCancelled())
				{
					_listener.cachedDeleted(_err, _errMsg);
				}
			}
		}catch(Exception ex)
		{
			_err = true;
			// Adds this exception's text after any text already stored from deleteBaseMapCache.
			_errMsg = _errMsg + ex.toString();
			if (_listener != null)
			{
				if (!getCancelled())
				{
					_listener.cachedDeleted(_err, _errMsg);
				}
			}			
		}
	}

	public void run() 
	{
		execute();
	}

}
