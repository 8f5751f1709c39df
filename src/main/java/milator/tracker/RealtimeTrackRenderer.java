package milator.tracker;

/**
 * Told by RealtimeOverlayProvider each time the real-time track grows.
 */
public interface RealtimeTrackRenderer {
	public void movementOcurred();
}
