package milator.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Enumeration;
import java.util.Vector;

import milator.map.AbstractMapProvider;
import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.marineweather.StationEntry;
import milator.util.MathUtil;

/**
 * Draws station icons over the map and opens a station's data when its icon is tapped.
 */
public class StationEntryOverlayLayer implements OverlayLayer
{
	private static final short OUTER_CIRCLE_RADIUS = 6;
	private static final short INNER_CIRCLE_RADIUS = 2;
	
	private static final int RECT_WIDTH_FOR_TAP_DETECT = 40;
	private static final int HALF_RECT_WIDTH_FOR_TAP_DETECT = 20;
	
	private static final short MAX_NUM_POINTS_TO_RESOLVE = 4; // In case there are several points,
															// stop after this many hits.
	private ActivityWithBuiltInDialogs _activity = null;
	protected Vector _results = null;
	private Paint _paint;

	public StationEntryOverlayLayer(ActivityWithBuiltInDialogs activity) {
		_activity = activity;
		_results = null;
		_paint = new Paint();
		_paint.setFilterBitmap(true);
	}
	
	public void setResults(Vector results) {
		_results = results;
	}
	
	public Vector getResults() {
		return _results;
	}
	
	private Bitmap getBitmapForStation(StationEntry stationEntry) {
		int stationEntryType = stationEntry.getType();
		switch(stationEntryType) {
		case 0: return LocationIconUtil.getIconBitmap(_activity, LocationIconUtil.RED_ICON);
		case 1: return LocationIconUtil.getIconBitmap(_activity, LocationIconUtil.DARKGREEN_ICON);
		case 2: return LocationIconUtil.getIconBitmap(_activity, LocationIconUtil.DARKVIOLET_ICON);
		// Unknown station types get the same icon as type 0.
		default: return LocationIconUtil.getIconBitmap(_activity, LocationIconUtil.RED_ICON);
		}
	}
	
	public void drawLayer(MapDrawContext mdc)
	{
		if(_results == null)
			return;
		
		try {
			Canvas c = mdc.getCanvas();
			CanvasPoint cp = mdc.getMapCenterMerc();
			int mapcenterx = cp.X;
			int mapcentery = cp.Y;
	
			int tlxScr = mdc.screentlx;
			int tlyScr = mdc.screently;
			int brxScr = mdc.screenbrx;
			int bryScr = mdc.screenbry;
			
			int midxScr = ((tlxScr + brxScr) / 2);
			int midyScr = ((tlyScr + bryScr) / 2);

			// For station drawing there are two zoomlevels we are dealing with. The DB
			// zoomlevel while storing the forecast data will be 20.
			// The current map zoomlevel will be <= 20.
			// For displaying things in correctly, we have to adjust the station point
			// index to that of the map center.
			// The dbZoom is Max Merc Zoom (20).
			int mapZoom = mdc.getZoomLevel();
			// Stations are stored at zoom 20, so coordinates are scaled by 2^(mapZoom-20). At zoom
			// 15 the shift is 5, so x = 3,200,000 becomes 100,000. At zoom 20 or above the shift
			// goes left, and at exactly 20 it is zero.
			int shift = mapZoom - StationEntry.ZOOM_TO_COMPUTE_MERCXY;
			boolean rightShift = false;
			if(shift < 0) {
				shift = -shift;
				rightShift = false;
			}
			else {
				rightShift = true;
			}

			Enumeration en = _results.elements();
			Bitmap stationIcon = null;
			while(en.hasMoreElements()) {
				StationEntry se = (StationEntry)en.nextElement();
				// station position is in database zoom.
				int x = se.getX();

				x = (rightShift)?(x << shift):(x >> shift);
				// Converts to screen pixels by placing the map center at the screen midpoint.
				x = x - mapcenterx + midxScr;
				
				// x is tested before y is read, so off-screen stations are skipped early.
				if(x < tlxScr || x >= brxScr)
					continue;
				int y = se.getY();
				
				y = (rightShift)?(y << shift):(y >> shift);
				y = y - mapcentery + midyScr;
				
				if(y < tlyScr || y >= bryScr)
					continue;

				stationIcon = getBitmapForStation(se);

				// the icon to be placed at the x, y.
				AbstractMapProvider.drawIcon(c, _paint, stationIcon, x, y);
			}
		}
		catch(Exception e) { } // No place to do something.
	}

	public boolean handleTap(MapDrawContext mdc, int tapx, int tapy)
	{
		
		if(_results == null)
			return false;

		CanvasPoint cp = mdc.getMapCenterMerc();
		int mapcenterx = cp.X;
		int mapcentery = cp.Y;

		int tlxScr = mdc.screentlx;
		int tlyScr = mdc.screently;
		int brxScr = mdc.screenbrx;
		int bryScr = mdc.screenbry;
		
		int midxScr = ((tlxScr + brxScr) / 2);
		int midyScr = ((tlyScr + bryScr) / 2);

		int mapZoom = mdc.getZoomLevel();
		int shift = mapZoom - StationEntry.ZOOM_TO_COMPUTE_MERCXY;
		boolean rightShift = false;
		if(shift < 0) {
			shift = -shift;
			rightShift = false;
		}
		else {
			rightShift = true;
		}

		// See the detailed comments in drawLayer routine.
		// The following loop is exactly the same except
		// that we detect the point.
		int numPoints = 0;
		StationEntry emarkedPoint = null;
		// This start value exceeds any Manhattan distance on screen, so the first hit always wins.
		// On a 480x800 screen it is 1290.
		int minDistance = Math.abs(bryScr - tlyScr) + Math.abs(brxScr - tlxScr) + 10;
		Enumeration en = _results.elements();

		while(en.hasMoreElements()) {
			StationEntry stationEntry = (StationEntry)en.nextElement();
			int x = stationEntry.getX();
			x = (rightShift)?(x << shift):(x >> shift);
			x = x - mapcenterx + midxScr;
			
			if(x < tlxScr || x >= brxScr)
				continue;
			int y = stationEntry.getY();
			
			y = (rightShift)?(y << shift):(y >> shift);
			y = y - mapcentery + midyScr;
			
			if(y < tlyScr || y >= bryScr)
				continue;

			// The tap box is 40x40 with its top-left at (x-20, y-40). It covers 20 px either side
			// of the point and only the area above it.
			if(MathUtil.getPointInRectangle(x - HALF_RECT_WIDTH_FOR_TAP_DETECT, y - RECT_WIDTH_FOR_TAP_DETECT,
					RECT_WIDTH_FOR_TAP_DETECT, RECT_WIDTH_FOR_TAP_DETECT, tapx, tapy))
			{
				int thisDistance = Math.abs(tapx - x) + Math.abs(tapy - y);
				if(thisDistance < minDistance) {
					minDistance = thisDistance;
					emarkedPoint = stationEntry;
				}
				numPoints++;
				// Searching stops after 4 hits, so the nearest of those first four is chosen, not
				// necessarily the nearest overall.
				if(numPoints >= MAX_NUM_POINTS_TO_RESOLVE) {
					break;
				}
			}
		}
		if(emarkedPoint != null) {
			showResults(emarkedPoint);
			return true;
		}
		else {
			return false;
		}
	}
	
	public void clear() {
		_results = null;
	}
	
	private void showResults(StationEntry se) {
		LaunchStationDataActivityUtil lsdau = new LaunchStationDataActivityUtil(_activity, se);
		lsdau.execute();
	}
}
