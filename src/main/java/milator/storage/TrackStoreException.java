package milator.storage;

/**
 * This class represents any access problem with the track store.
 */
public class TrackStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Only e.toString() is kept as the message; the cause is not chained, so its stack trace is
     * not carried along.
     */
    public TrackStoreException (Throwable e) {
        super(e.toString());
    }

    public TrackStoreException (String err) {
        super(err);
    }

}
