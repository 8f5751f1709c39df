/*
 * Callbacks for track playback: each step gives the moving point, as a canvas point or a grid
 * position, with its attribute string. A step may also move the map centre, and animationDone ends
 * the run.
 */
package milator.map;

import milator.grid.GridPosition;

/**
 * Shows the moving point of a track played back by TrackAnimator.
 */
public interface TrackAnimationRenderer {
	public void setAnimatePoint(CanvasPoint point, String attrs);
	public void setAnimateLonLatPoint(GridPosition location, String attrs);
	public void changeMapCenter(GridPosition center);
	public void animationDone();
}
