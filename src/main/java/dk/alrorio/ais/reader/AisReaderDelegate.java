/*
 * Callbacks from the AisReader run loop; they run on the reader thread, so a slow implementation
 * delays reading.
 */
package dk.alrorio.ais.reader;

/**
 * Told by an AisReader about the state of its link. Every call comes on the reader's own thread.
 */
public interface AisReaderDelegate
{
	/** A fatal error ends the reader; after any other it retries. */
	public void connectionError(boolean fatal, String errorString);
	/**
	 * AisReader passes true here on every new socket.
	 */
	public void connectionSuccessful(boolean wasAlreadyConnected);
	/** About once a second while the link is up. */
	public void readerIsAlive();
	/** A line that is not part of an AIS message (e.g. $SDDBT,...). */
	public void unhandledMessage(String line);
}
