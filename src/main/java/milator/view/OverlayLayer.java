/*
 * Interface only: implementers get the same MapDrawContext for drawing and for tap tests, so a tap
 * can be matched against what was drawn.
 */
package milator.view;

import milator.map.MapDrawContext;

/**
 * A layer drawn over the map: draws itself in the map's context, may consume a tap at canvas
 * coordinates, and forgets what it shows on clear.
 */
public interface OverlayLayer {

    public void drawLayer(MapDrawContext mapDrawContext);

    /**
     * True when the tap was on this layer and is consumed.
     */
    public boolean handleTap(MapDrawContext mapDrawContext, int x, int y);

    public void clear();
}
