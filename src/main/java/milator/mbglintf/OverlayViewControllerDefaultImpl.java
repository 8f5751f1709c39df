/*
 * Gives every OverlayViewController method an empty body, with both touch handlers returning false
 * to mean not handled, so subclasses override only what they need.
 */
package milator.mbglintf;

public class OverlayViewControllerDefaultImpl implements OverlayViewController {
    @Override
    public void reposition_children(boolean changed, int l, int t, int r,
            int b) {
        
    }
    

    @Override
    public void mapViewStyleCallback(int styleType) {
        
    }

    @Override
    public boolean handleLongTouch(float x_screen, float y_screen) {
        return false;
    }


    @Override
    public void mapViewUpdated() {
        
    }


    @Override
    public boolean handleSingleTap(float x_screen, float y_screen) {
        return false;
    }
}
