package milator.network;

public interface FileUnzipperWatcher {
	public void unzippingEntry(String entryName);

	public void unzippingFinished(boolean isErr, String errMsg);
}
