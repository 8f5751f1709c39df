/*
 * Downloads one zip file to a temporary path, unpacks it into a directory and reports a single
 * outcome to a DownloadAndUnzipListener. Subclasses supply preDownload, which must return true,
 * and can set both URLs through setHttpAndUnzipUrls first. execute creates the unzip directory and
 * has a MultipleFileDownloader fetch the zip, receiving its callbacks here. allFilesDownloaded
 * then unzips on the same thread with FileUnzipper and deletes the temporary file. Messages from
 * each stage are appended to _errMsg, and cancel stops whichever helper is running and suppresses
 * the listener call.
 */
package milator.network;

import java.io.IOException;

import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.FileUtil;

//////////////////////////////////////////////////
// class DownloadAndUnzipWorker
public abstract class DownloadAndUnzipWorker 
	implements Cancellable, Runnable, MultipleFileDownloaderReceiver, FileUnzipperWatcher
{
	private String							_httpUrl;
	private String							_unzipDirUrl;
	private DownloadAndUnzipListener		_listener;
	private boolean							_err;
	private String							_errMsg;
	private boolean							_cancelled;
	private MultipleFileDownloader			_mfd;
	private FileUnzipper					_fuz;
	
	public void downloadStarting(String httpUrl) {}
	
	public DownloadAndUnzipWorker(String					httpUrl,
						          String 					unzipDirUrl,
						          DownloadAndUnzipListener 	listener)
	{
		init();
			
		_httpUrl		= httpUrl;
		_unzipDirUrl 	= unzipDirUrl;
		_listener		= listener;
	}
	
	public DownloadAndUnzipWorker(DownloadAndUnzipListener listener)
	{
		init();
		
		_listener 	= listener;
	}
	
	/**
	 * Must be called before execute, because startDownloads and the listener callback read these
	 * fields.
	 */
	protected void setHttpAndUnzipUrls(String			httpUrl,
			  						   String 			unzipDirUrl)
	{
		_httpUrl		= httpUrl;
		_unzipDirUrl 	= unzipDirUrl;
	}
	
	private void init()
	{
		_httpUrl		= "";
		_unzipDirUrl	= "";
		_listener 		= null;
		_err			= false;
		_errMsg			= "";	
		_cancelled		= false;
		_mfd			= null;
		_fuz			= null;
	}
	
	protected abstract boolean preDownload();

	public void cancel()
	{
		try
		{
			_cancelled = true;
			if (_mfd != null)
			{
				_mfd.cancel();
				_mfd = null;
			}
		}
		catch (Exception ex)
		{
			// nothing to do here
		}
		
		try
		{
			if (_fuz != null)
			{
				_fuz.cancel();
				_fuz = null;
			}
		}
		catch (Exception ex)
		{
			// throw away exception
		}
	}
	
	public boolean getCancelled()
	{
		return _cancelled;
	}
	
	/**
	 * Always uses the same file name under the base directory and adds a separator if one is
	 * missing, so a base of /data/maps gives /data/maps/tmp.zip.
	 */
	protected String getTmpFileUrlForDownload()
	{
		String tmpFileUrl = TrackStorePreferences.getInstance().getBaseDirUrl();
		
		if (!tmpFileUrl.endsWith("/"))
			tmpFileUrl += "/";
		
		tmpFileUrl += "tmp.zip";
		
		return tmpFileUrl;
	}
	
	private void startDownloads()
	{
		String unzipDirUrl = _unzipDirUrl;

		// If the directory cannot be created, the error is left for execute to report and no
		// download starts.
		if (!FileUtil.createDir(unzipDirUrl))
		{
			_err    = true;
			_errMsg = "Could not create unzip dir:" + unzipDirUrl;
			return;
		}
	

		_mfd = new MultipleFileDownloader(this);
		
		// add the file to download
		String tmpFileUrl = getTmpFileUrlForDownload();
		_mfd.addUrlFilePair(_httpUrl, tmpFileUrl, null);		
		
		// execute downloads; this object receives the callbacks
		_mfd.execute();
	}

	/*****************************************************/
	public void downloadFinished(String 	fileUrl,
							     boolean 	isErr,
							     String 	errMsg)
	{
		// download finished for one file
		_err 	 	 =  isErr;
		// Messages are appended rather than replaced, so text from the download and unzip stages
		// ends up in one string.
		_errMsg 	+=  errMsg;
	}
	
	public void allFilesDownloaded()
	{
		// all files have been downloaded
		String tmpFileUrl = getTmpFileUrlForDownload();
		
		// Runs after the download, on the same thread, and finishes before execute reports.
		unzipFileInCurrentThread(tmpFileUrl, _unzipDirUrl);
		
		// delete temp zip file
		try
		{
			FileUtil.deleteIOneFile(tmpFileUrl);
		}
		catch (Exception ex)
		{
			// defensive catch block
		}
	}
	/*****************************************************/
	
	/*****************************************************/
	public void unzippingEntry(String entryUrl)
	{
		// nothing to do here
	}
	
	private void unzipFileInCurrentThread(String zippedUrl, 
	  		       						  String unzippedDirUrl)
	{
		// unzip on the downloading thread
		_fuz =  new FileUnzipper(this);
		_fuz.addFileToUnzip(zippedUrl, unzippedDirUrl);
		_fuz.runForCurrentThread();
	}
	
	public void unzippingFinished(boolean isErr, String errMsg)
	{
		_err 	 	 =  isErr;
		_errMsg 	+=  errMsg;
	}
	/*****************************************************/
	
	public void execute()
	{
		try
		{
			// A false return stops the work before any download, and the error is reported through
			// the catch below.
			if (!preDownload())
				throw new IOException("Error preapring for preDownload " + _unzipDirUrl);
			
			startDownloads();
			if (!getCancelled() && _listener != null)
				_listener.downloadAndUnzipFinished(_httpUrl, _err, _errMsg);
		}
		catch (Exception ex)
		{
			if (!getCancelled() && _listener != null)
			{
				_err = true;
				_errMsg += ex.toString();
				_listener.downloadAndUnzipFinished(_httpUrl, _err, _errMsg);
			}
		}
	}
	
	public void run()
	{
		execute();
	}
}
