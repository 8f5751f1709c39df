/*
 * Loads one country's tile intervals by first trying to refresh them over the network and then
 * reading whatever XML file is on disk. run starts a DownloadTileIntervals with this object as its
 * listener. Its downloadAndUnzipFinished callback parses the local file even when the download
 * failed, so a file from an earlier download still serves. The listener gets the parsed
 * TileIntervals or null, unless cancel was called first.
 */
package milator.globalarea;

import milator.network.DownloadAndUnzipListener;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.FileUtil;

public class LoadTileIntervalOverNetwork implements DownloadAndUnzipListener, Runnable, Cancellable {
	public interface LoadTileIntervalOverNetworkListener{
		void tileIntervalsLoaded(TileIntervals pti);
	}
	private DownloadTileIntervals _dti;
	private int _countryCode;
	private LoadTileIntervalOverNetworkListener _listener;
	private boolean _cancelled;
	
	public LoadTileIntervalOverNetwork(int countryCode, LoadTileIntervalOverNetworkListener l){
		_dti = null;
		_countryCode = countryCode;
		_listener = l;
		_cancelled = false;
	}
	
	/**
	 * The flag is set before the worker is cancelled, so a result arriving meanwhile is dropped
	 * rather than passed on.
	 */
	public void cancel() {
		_cancelled = true;
		if ( _dti != null){
			try {
				_dti.cancel();
			}
			catch (Exception e){
				//won't happen
			}
		}
	}
	
	private boolean getCancelled(){
		return _cancelled;
	}

	public void downloadAndUnzipFinished(String operOutput, boolean err,
			String errStr) {
	   // A download error is only logged; the code goes on and uses the existing file if one is
	   // there.
	   if ( err){
	     	Dbg.println("Will load cached if necessary.");
	     	Dbg.println(errStr);
 	   }
	   String tiUrl = GlobalAreaDb.getInstance().getFileUrlForTileIntervals(_countryCode);
	   TileIntervals pti = null;
	   // With no file on disk pti stays null, and the listener receives null.
	   if ( FileUtil.exists(tiUrl)){
		   //lookup this file.
		   pti = ParseTileIntervalsXml.parseTileIntervalsXmlFromFile(tiUrl);
	   }
	   // Checked after the parse, so a cancel that arrives during parsing still suppresses the
	   // callback.
	   if ( getCancelled()) return;
	   if ( _listener != null){
		   _listener.tileIntervalsLoaded(pti);
	   }
	}
	
	private void fetchAndUnzipTileIntervals() {
		_dti = new DownloadTileIntervals(_countryCode, this);
		_dti.execute();
	}
	
	private void execute(){
		try {
			fetchAndUnzipTileIntervals();
		}
		catch ( Exception e){
			// If starting the download throws, the listener receives null unless a cancel already
			// happened.
			if ( getCancelled()) return;
		   if ( _listener != null){
			   //null tile intervals
			   _listener.tileIntervalsLoaded(null);
		   }
		}
	}
	public void run() {
		execute();
		
	}

}
