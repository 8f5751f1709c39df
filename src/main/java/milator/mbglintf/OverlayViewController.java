package milator.mbglintf;

/** 
 * Manage Overlay views.
 */
public interface OverlayViewController {
    void reposition_children (boolean changed, int l, int t, int r, int b);
    
    void mapViewStyleCallback(int styleType);
    
    /**
     * Returns true if the long touch was handled.
     */
    boolean handleLongTouch(float x_screen, float y_screen);
    
    /**
     * Returns true if the single tap was handled.
     */
    boolean handleSingleTap(float x_screen, float y_screen);
    
    void mapViewUpdated();
}
