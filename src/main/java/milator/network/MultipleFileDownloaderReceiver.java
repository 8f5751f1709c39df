/*
 * Start and finish callbacks for each file, the finish with an error flag and message, then one
 * call when the whole batch is done.
 */
package milator.network;

public interface MultipleFileDownloaderReceiver {
	public void downloadStarting(String fileUrl);

	public void downloadFinished(String fileUrl, boolean isErr, String errMsg);

	public void allFilesDownloaded();
}
