package milator.network;

/**
 * Result holder handed as the tag of a URL request. The fetched text is kept by default.
 */
public class DownloadStatus {
	public boolean _succ = false;
	public String _errMsg = "";
	public boolean _keepText = true;
	public String _text = null;
}
