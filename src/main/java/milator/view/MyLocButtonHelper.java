/*
 * Interface with no code: implementers take the button used while routing, switch location display
 * on and off, and report whether the map is being moved.
 */
package milator.view;

import android.widget.ImageButton;

/**
 * Owner of the my-location button shown while a route is followed.
 */
public interface MyLocButtonHelper {

    public void setMyLocDuringRoutingButton(ImageButton mylocbutton);

    public void enableMyLocation();

    public void disableMyLocation();

    /**
     * True while the user is moving the map around instead of following the location.
     */
    public boolean getInteractingWithMap();
}
