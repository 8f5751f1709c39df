/*
 * Callback that reports an operation code, whether it succeeded, and a message.
 */
package milator.storage;

/**
 * Receives the outcome of a StorageOpWorker operation.
 */
public interface StorageOpListener {
	public void operationDone(int operation, boolean succ, String mesg);
}
