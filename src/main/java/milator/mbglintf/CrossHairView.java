/*
 * Draws a thin black anti-aliased circle at the exact center of the view, with four dashes
 * crossing its edge left, right, up and down. Every size is a constant scaled by the device
 * density factor, worked out on first use and kept in a field that holds -1 until then.
 * setLongerCrossHairs only sets a flag that the next onDraw reads to pick how far the dashes reach
 * outside the circle.
 */
package milator.mbglintf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import milator.storage.DeviceContext;

class CrossHairView extends View {
	private final static int MAP_CENTER_CIRCLE_RADIYS = 5;
	private final static int CURRENT_LOC_CIRCLE_RADIUS = 7;
	private final static int LINE_DELTA = 2;
	
	//delta to extend outer dashes
	public final static int OUTER_LONGER_DELTA = 40;
	/**
	 * -1 means "not computed yet"; with a density factor of 2.0 the radius becomes 10 pixels and
	 * stays cached.
	 */
	private int _centerCircleRadius = -1;
	private int _inwardsDelta = -1;
	private int _outwardsLongerDelta = -1;
	
	private Paint _thinBoundaryPaint = new Paint();

	private boolean _longerCrossHairs = false;
	
	CrossHairView(Context ctxt) {
		super(ctxt);

		_thinBoundaryPaint.setColor(Color.BLACK);
		_thinBoundaryPaint.setStyle(Paint.Style.STROKE);
		_thinBoundaryPaint.setStrokeWidth(1.0f * DeviceContext.getDensityScaleFactor());
		_thinBoundaryPaint.setAntiAlias(true);

		_longerCrossHairs = false;
	}

	void setLongerCrossHairs(boolean longerCrossHairs) {
		_longerCrossHairs = longerCrossHairs;
	}
	
	private int getCenterCircleRadius() {
		if (-1 == _centerCircleRadius)
			_centerCircleRadius = (int)(DeviceContext.getDensityScaleFactor() * MAP_CENTER_CIRCLE_RADIYS);
		return _centerCircleRadius;
	}
	
	private int getInwardsDelta() {
		if (-1 == _inwardsDelta)
			_inwardsDelta = (int)(DeviceContext.getDensityScaleFactor() * LINE_DELTA);
		return _inwardsDelta;
		
	}
	
	/**
	 * Without longer cross-hairs the outer end of a dash reaches as far outside the circle as its
	 * inner end reaches inside; at density 2.0 that is 4 pixels, against 80 with longer ones.
	 */
	private int getOutwardsDelta(boolean longerCrossHairs) {
		if (!longerCrossHairs)
			return getInwardsDelta();
		
		if (_outwardsLongerDelta == -1)
			_outwardsLongerDelta = (int)(DeviceContext.getDensityScaleFactor() * OUTER_LONGER_DELTA);
		
		return _outwardsLongerDelta;
		
	}

	
	
	/**
	 * Each dash runs from circleRadius - inwardsDelta to circleRadius + outwardsDelta from the
	 * center, so it crosses the circle's line; with radius 10, inward 4 and outward 4, the right
	 * dash spans x offsets 6 to 14.
	 */
	private void drawCircleWithDashes(Canvas canvas, int centx, int centy, int circleRadius, int inwardsDelta, int outwardsDelta) 
	{	
		// center circle
		canvas.drawCircle((float) centx, (float) centy, (float)circleRadius, _thinBoundaryPaint);
		
		// plus around the center circle
        canvas.drawLine(
        		centx + circleRadius - inwardsDelta, centy, 
        		centx + circleRadius + outwardsDelta, centy,
        		_thinBoundaryPaint);
        canvas.drawLine(
        		centx - circleRadius - outwardsDelta, centy, 
        		centx - circleRadius + inwardsDelta, centy,
        		_thinBoundaryPaint);
        canvas.drawLine(
        		centx, centy- circleRadius - outwardsDelta, 
        		centx, centy- circleRadius + inwardsDelta,
        		_thinBoundaryPaint);
        canvas.drawLine(
        		centx, centy + circleRadius - inwardsDelta, 
        		centx, centy + circleRadius + outwardsDelta,
        		_thinBoundaryPaint);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Integer division, so on an odd size the center rounds down by half a pixel.
		int centy = this.getHeight()/2;
		int centx = this.getWidth()/2;


		drawCircleWithDashes(canvas, centx, centy, getCenterCircleRadius(), getInwardsDelta(), getOutwardsDelta(_longerCrossHairs));
	}
}
