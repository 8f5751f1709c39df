/*
 * Called on MapDownloader's thread. allFilesDownloaded receives the map key, not a file name.
 */
package milator.network;

/**
 * Receives the progress of a chart download.
 */
public interface MapDownloaderRunner {
	public void statusUpdate(String status);

	public void errorUpdate(String status, int error);

	public void allFilesDownloaded(String filename);
}
