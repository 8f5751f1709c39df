/*
 * Callbacks may arrive on the getter's thread rather than the UI thread. errorOccured is true
 * exactly when no text came back.
 */
package milator.network;

/**
 * Receives the results of an AsynchronousHttpUrlGetter: one setUrlText per queued URL, then
 * exactly one of allUrlsFetched or unforeSeenException.
 */
public interface HttpUrlTextReceiver {
	public void setUrlText(Object tag, String url, String text,
			boolean errorOccured, String errorMessage);

	public void allUrlsFetched();

	public void unforeSeenException(String exceptionMessage);
}
