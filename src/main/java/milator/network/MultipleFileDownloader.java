/*
 * Downloads a queued list of source URL and target file entries one after another on the calling
 * thread, reporting each start and finish to an optional receiver. Entries are queued with
 * addUrlFilePair before startDownloads, execute or run is called; as a Runnable it can be handed
 * to a Thread. A cancel flag checked before each entry ends the loop, and cancel also stops the
 * download in progress. The first exception ends the whole batch, so later entries are skipped.
 */
package milator.network;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.Triplet;

public class MultipleFileDownloader implements FileDownloader, Runnable, Cancellable {
	private MultipleFileDownloaderReceiver _receiver;
	private Vector _sourceTargetPairsV;
	private boolean _cancelled;
	private AsynchronousFileDownloader _asfd;
	
	public MultipleFileDownloader(MultipleFileDownloaderReceiver receiver) {
		_receiver = receiver;
		_sourceTargetPairsV = new Vector();
		_cancelled = false;
		_asfd = null;
	}
	
	public void addUrlFilePair(String src, String targ, Vector urlParams) {
		_sourceTargetPairsV.addElement(new Triplet(src, targ, urlParams));
	}

	public void startDownloads() {
		downloadAllFiles();
	}
	
	public void downloadFinished(String file, boolean failure, String errMsg) {
		
	}
	
	/**
	 * The receiver gets allFilesDownloaded only when no exception occurred; otherwise it gets
	 * downloadFinished with failure true and the last target file attempted, which is empty if the
	 * first downloader could not be built. Nothing is reported after cancellation.
	 */
	public void downloadAllFiles() {
		String lastFile = "";
		boolean failure = false;
		String errMsg = "";
		try {
			for (Enumeration e = _sourceTargetPairsV.elements(); e.hasMoreElements();) {
				Triplet pair = (Triplet)e.nextElement();
				String srcUrl = (String)pair.first;
				String targFile = (String)pair.second;
				Vector urlParams = (Vector)pair.third;
				if (getCancelled()) {
					break;
				}
				_asfd = new AsynchronousFileDownloader(this, srcUrl, targFile, urlParams);
				// A non-null parameter Vector switches the request to POST.
				if (urlParams != null) {
					_asfd.setUsePost(true);
				}
				lastFile = targFile;
				if (!getCancelled() && _receiver != null) {
					_receiver.downloadStarting(targFile);
				}
				_asfd.executeNoCallbacks();
				if (!getCancelled() && _receiver != null) {
					_receiver.downloadFinished (targFile, false, "");
				}
			}
		} catch (Exception e) {
			failure = true;
			errMsg = e.toString();
		}
		
		if (!getCancelled() && _receiver != null) {
			if (failure == false) {
				_receiver.allFilesDownloaded();
			}
			else {
				_receiver.downloadFinished(lastFile, true, errMsg);
			}
		}
	}
	
	public void cancel() {
		try {
			_cancelled = true;
			if (_asfd != null) {
				_asfd.cancel();
			}
		} catch (Exception e) {
		}
	}
	
	public boolean getCancelled() {
		return _cancelled;
	}
	
	public void execute() {
		startDownloads();
	}
	
	public void run() {
		execute();
	}
	
}
