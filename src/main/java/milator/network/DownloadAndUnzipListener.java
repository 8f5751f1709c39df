package milator.network;

public interface DownloadAndUnzipListener {
	public void downloadAndUnzipFinished(String httpUrl, boolean err, String errMsg);
}
