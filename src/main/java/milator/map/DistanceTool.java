/*
 * Draws a measuring overlay around a bearing reference point: labelled concentric circles, a star
 * marker on the point and a line to the screen centre. It also returns a distance-and-bearing
 * text. draw turns the reference into screen coordinates and measures the true distance.
 * drawDistanceCircles picks the starting radius and label distances, and drawConcentricCircles
 * strokes each ring and labels it where it crosses the screen. The ring spacing comes from init,
 * which the constructor runs only when it is given a draw context; otherwise the spacing stays 0
 * until init is called.
 */
package milator.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import milator.grid.WGS84Position;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.MathUtil;

public class DistanceTool {
	private TrackStorePreferences _prefs;
	private int _circleRadiusInPixels;
	private static int CIRCLE_COLOR = 0xff461b7e;
	private Paint _circlePaint;
	private Paint _circleLabelTextPaint;
	private Paint _circleLabelBgPaint;
	private static final short MAX_CIRCLES = 3;
	public DistanceTool(MapDrawContext mdc) {
		_prefs = TrackStorePreferences.getInstance();
		_circleRadiusInPixels = 0;
		if (mdc!=null) {
			int topx = mdc.screentlx;
			int topy = mdc.screently;
			int botx = mdc.screenbrx;
			int boty = mdc.screenbry;
			int width = Math.abs(botx-topx);
			int height = Math.abs(boty-topy);
			init(width, height);
		}
		_circlePaint = new Paint();
		_circlePaint.setColor(CIRCLE_COLOR);
		_circlePaint.setStyle(Paint.Style.STROKE);
		_circlePaint.setStrokeWidth(2);
		_circlePaint.setAntiAlias(true);
		
		_circleLabelTextPaint = new Paint();
		_circleLabelTextPaint.setColor(Color.BLACK);
		_circleLabelTextPaint.setStyle(Paint.Style.STROKE);
		_circleLabelTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		_circleLabelTextPaint.setAntiAlias(true);
		
		_circleLabelBgPaint = new Paint();
		_circleLabelBgPaint.setColor(Color.WHITE);
		_circleLabelBgPaint.setStyle(Paint.Style.FILL);
		_circleLabelBgPaint.setAntiAlias(true);		
	}
	public void init(int width, int height) {
		// A quarter of the drawing area's diagonal: a 480x800 area gives sqrt(870400), about 933,
		// so the spacing is 233 pixels.
		_circleRadiusInPixels = (int)(Math.sqrt(width*width + height*height)/4); 
	}
	private void drawConcentricCircles(MapDrawContext mdc,
			Canvas g, 
			int startCircleRadius, 
			int circleRadiusInPixels, 
			int numCircles,
			int originx, 
			int originy, 
			boolean inYDirection,
			float startDistance,
			float distanceIncrement,
			boolean backwardDirection) 
	{
		int radiusInPixels = startCircleRadius;
		float distance = startDistance;
		// Going backward makes both the pixel step and the distance step negative, so the rings
		// shrink toward the origin. The loop stops once a radius reaches 0 or below.
		if (backwardDirection==true) {
			circleRadiusInPixels = -circleRadiusInPixels;
			distanceIncrement = -distanceIncrement;
		}
		for (int i=0; i<numCircles; i++, radiusInPixels += circleRadiusInPixels, distance = distance+distanceIncrement) {
			if (radiusInPixels<=0) break;
			g.drawCircle(originx, originy, radiusInPixels, _circlePaint);
			int pointx = originx;
			int pointy = originy;
			if (inYDirection)
				pointy = originy + radiusInPixels;
			else
				pointx = originx + radiusInPixels;
			int screentlx = mdc.screentlx;
			int screently = mdc.screently;
			int screenbrx = mdc.screenbrx;
			int screenbry = mdc.screenbry;
			int screenw = Math.abs(screenbrx-screentlx);
			int screenh = Math.abs(screenbry-screently);
			String distanceStr = null;
			// A label is drawn only if its crossing point lies inside the screen rectangle. The
			// text is built at most once per ring and reused for the opposite crossing below.
			if (MathUtil.getPointInRectangle(screentlx, screently, screenw, screenh, pointx, pointy)==true) {
				distanceStr = _prefs.getDistance(distance) + " " + _prefs.getDistanceUnits();
				AbstractMapProvider.drawMarker(g, distanceStr, pointx, pointy, _circleLabelTextPaint, _circleLabelBgPaint);
			}
			// need to draw the other point
			int pointx2 = originx;
			int pointy2 = originy;
			if (inYDirection)
				pointy2 = originy - radiusInPixels;
			else
				pointx2 = originx - radiusInPixels;
			if (MathUtil.getPointInRectangle(screentlx, screently, screenw, screenh, pointx2, pointy2)==true) {
				if (distanceStr==null)
					distanceStr = _prefs.getDistance(distance) + " " + _prefs.getDistanceUnits();
				AbstractMapProvider.drawMarker(g, distanceStr, pointx2, pointy2, _circleLabelTextPaint, _circleLabelBgPaint);
			}
		}
	}
	public void drawDistanceCircles(MapDrawContext mdc, 
			Canvas g, 
			int originx, 
			int originy, 
			int endx, 
			int endy,
			float endDistanceFromCenter) 
	{
		int screentlx = mdc.screentlx;
		int screently = mdc.screently;
		int screenbrx = mdc.screenbrx;
		int screenbry = mdc.screenbry;
		int screenw = Math.abs(screenbrx-screentlx);
		int screenh = Math.abs(screenbry-screently);
		// center of draw part of screen. calculate dist from center to mouse pointer.
		// keep drawing circles until this distance exceeds circle radius
		int centerx = (screentlx + screenbrx)/2;
		int centery = (screently + screenbry)/2;
		float distanceEachCircle= 0;
		boolean originInDrawPart = MathUtil.getPointInRectangle(screentlx, screently, screenw, screenh, originx, originy);
		int startCircleRadius;
		boolean inYDirection = true;
		
		// Origin on screen: the first ring sits one step out and is labelled with that step
		// converted by pixelSize. The rings therefore read one, two and three steps.
		if (originInDrawPart==true) {
			startCircleRadius = _circleRadiusInPixels;
			double d = startCircleRadius;
			d *= mdc.pixelSize;   //startCircleRadius*mdc.pixelSize;
			distanceEachCircle = (float)d;
		}
		else {
			// Origin off screen: the first ring passes through the screen centre, so its radius is
			// the pixel distance to the centre and its label is endDistanceFromCenter. Labels go
			// on the axis of the larger offset; an origin 300 px left of and 100 px above the
			// centre is labelled along X.
			int distanceToMouseInPixels = 0;
			int distx = Math.abs(originx - centerx); //distance of end point from mid pt of screen
			int disty = Math.abs(originy - centery);  //distance of end point from mid pt of screen
			if (distx>disty)
				inYDirection = false;
			else 
				inYDirection = true;
			distanceToMouseInPixels = (int)(Math.sqrt(distx*distx + disty*disty)); 
			distanceEachCircle = endDistanceFromCenter;
			startCircleRadius = distanceToMouseInPixels;
		}		
		int circleRadiusInPixels = _circleRadiusInPixels;
		double d = circleRadiusInPixels;
		d *= mdc.pixelSize;  //circleRadiusInPixels*mdc.pixelSize;
		float distanceIncrementPerCircle = (float)d;
		int numCircles = MAX_CIRCLES;
		drawConcentricCircles(mdc,g,startCircleRadius, circleRadiusInPixels, numCircles, originx, originy, inYDirection, distanceEachCircle, distanceIncrementPerCircle, false);
		// Only an off-screen origin also gets MAX_CIRCLES-1 rings inside the first one, shrinking
		// by the same step, so rings appear on both sides of the screen centre.
		if (originInDrawPart==false) {
			numCircles = MAX_CIRCLES-1;
			drawConcentricCircles(mdc,g,startCircleRadius, circleRadiusInPixels, numCircles, originx, originy, inYDirection, distanceEachCircle, distanceIncrementPerCircle, true);
		}
		// The origin gets a star label and is joined to the end point by a line in the ring
		// colour.
		String largeWhiteDot = "*"; 
		AbstractMapProvider.drawMarker(g, largeWhiteDot, originx, originy, _circleLabelTextPaint, _circleLabelBgPaint);
		g.drawLine(originx, originy, endx, endy, _circlePaint);
	}
	public String draw(MapDrawContext mdc) {
		//Get converted points for the bearing reference and the center of screen.
		//use it to compute distance and bearing.
		Canvas g = mdc.g;
		int screentlx = mdc.screentlx;
		int screently = mdc.screently;
		int screenbrx = mdc.screenbrx;
		int screenbry = mdc.screenbry;
		
		int sx = (screentlx + screenbrx)/2;
		int sy = (screently + screenbry)/2;
		// screen position of the bearing reference, relative to the map center
		CanvasPoint mp = mdc.mercBearingReference;
		CanvasPoint centMerc = mdc.getMapCenterMerc();
		// The reference's offset from the map centre is added to the screen centre. For example,
		// reference (1200,900), map centre (1000,1000) and screen centre (240,400) give (440,300).
		int ex = mp.X - centMerc.X + sx;
		int ey = mp.Y - centMerc.Y + sy;
		
		WGS84Position centPos = mdc.getMapCenter().getAsWGS84Position(); 
		WGS84Position mPos = mdc.bearingReference.getAsWGS84Position();
		// The displayed distance is measured from geographic coordinates, not pixels. It also
		// labels the ring that passes through the screen centre.
		double distMtrs = MathUtil.distanceLatLongAccurate((float)centPos.getLatitude(), (float)centPos.getLongitude(), (float)mPos.getLatitude(), (float)mPos.getLongitude());
		String distStr = _prefs.getDistance(distMtrs) + " " + _prefs.getDistanceUnits();
		
		// The reference is the origin and the screen centre is the end, so the line runs from the
		// reference point to the centre.
		drawDistanceCircles(mdc,g,ex,ey,sx,sy,(float)distMtrs);
		// get bearing.
		double bearing = BearingUtil.getCourseFromPosition(-ey,ex,-sy,sx);
		String bearingStr = "Bearing:" + _prefs.getBearing(bearing);
		return "Dist:" + distStr + " " + bearingStr;
	}
}
