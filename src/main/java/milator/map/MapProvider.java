/*
 * Every method takes the MapDrawContext it draws on or measures against, so a tap is tested
 * against geometry drawn with the same context. Results come back three ways: an int from
 * findPointToBubble, a boolean from isCurrentLocationClicked, or values written into the caller's
 * modeAndIndex array. The tile intervals and the state prefix are set separately before drawing.
 */
package milator.map;

import android.graphics.Matrix;

import milator.globalarea.TileIntervals;
import milator.grid.GridPosition;
import milator.pois.PoiCollection;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.UniqueTrack;
import milator.view.MapViewParams;

/**
 * Draws the raster map's overlays (trails, POIs, routes, bubbles) on a MapDrawContext and finds
 * what a tap hits. Implemented by AbstractMapProvider.
 */
public interface MapProvider {
	public void drawTrail(MapDrawContext mapDrawContext, MapViewParams mapViewParams, UniqueTrack ut, int color);
	/**
	 * Overload for EdgeUniqueTrack, which adds a flag for drawing a line to the map centre.
	 */
	public void drawTrail(MapDrawContext mapDrawContext, MapViewParams mapViewParams,
			EdgeUniqueTrack ut, int lineTrailColor, boolean drawLineToCenter);
	public void drawPoiCollection(MapDrawContext mapDrawContext, PoiCollection pc, int st, int end, int bi);
	public void drawPois(PoiDrawInfo pdi, MapDrawContext mapDrawContext, short mode);
	public int findPointToBubble(MapDrawContext mapDrawContext, PoiCollection pc, int x, int y);
	public int findPointToBubble(MapDrawContext mapDrawContext, PoiDrawInfo pdi, int mode, int x, int y);
	public boolean isCurrentLocationClicked(MapDrawContext mapDrawContext, int x, int y);
	public void paintPoiCreateInfo(MapDrawContext mapDrawContext, PoiCreateInfo pci);
	public void drawCenterCircle(MapDrawContext mapDrawContext, boolean showDiff);
	/**
	 * Here extendToCenter is an int, while drawTrail takes a boolean for its line to the centre.
	 */
	public void drawEditableRoute(MapDrawContext mapDrawContext, MapViewParams mapViewParams,
			EditableRoute editableRoute, int lineTrailColor, int extendToCenter);
	/**
	 * Returns nothing; the hit goes into the caller-supplied modeAndIndex array.
	 */
	public void getPointClickedOnEditableRoute(MapDrawContext mapDrawContext,
			EditableRoute editableRoute, int x, int y, int[] modeAndIndex);
	public void drawAugmentedRoute(MapDrawContext mapDrawContext, MapViewParams mapViewParams,
			EditableRoute editableRoute, int lineTrailColor);
	/**
	 * Writes its result into modeAndIndex, like the editable-route test.
	 */
	public void getPointClickedOnAugmentedRoute(MapDrawContext mapDrawContext,
			EditableRoute editableRoute, int x, int y, int[] modeAndIndex);
	public void drawPoiBubble(PoiDrawInfo pdi, MapDrawContext mapDrawContext,
			EditableRoute editableRoute, EdgeUniqueTrack oldTrack, Matrix transformMatrix);
	public void setTileIntervals(TileIntervals tileIntervals);
	public void setState(int prefix);
	/**
	 * Takes any GridPosition, so callers need not convert to WGS84 first.
	 */
	public CanvasPoint convertPositionToScreen(MapDrawContext mapDrawContext, GridPosition pos);
}
