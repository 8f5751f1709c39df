package milator.network;

public interface FileDownloader {
	public void downloadFinished(String fileUrl, boolean isErr, String errMsg);
}
