/*
 * Draws a rectangle centered in the view, with a handle circle at each corner, and lets the user
 * resize it by dragging a handle. A press near a corner selects it. Each move then changes the
 * width and height by the finger's travel, with the sign flipped for the left and top corners so
 * dragging outward enlarges the rectangle. Releasing clears the selection. The size lives in
 * _width and _height, which the drawing code and getBoundingPixelCoordinates use as pixels.
 */
package milator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import milator.storage.DeviceContext;
import milator.util.MathUtil;

class ResizableRectangle extends View {
	
	private static final int RADIUS_CORNER_BUTTON = 8;
	private static final int INSET_PADDING = 10;
	private static final int WIDTH_BORDER_LINE = 3;
	private static final int BORDER_LINE_COLOR = 0xFF00ffff;
	private static final int BORDER_FILL_COLOR = 0x32707070;
	private static final int CORNER_BUTTON_COLOR = 0xFFffa500;
	private static final int CORNER_BUTTON_COLOR_WHEN_TAPPED = 0xff2dfb04;
	
	private static final int UNKNOWN_CORNER=-1;
	private static final int TOP_LEFT_CORNER = 0;
	private static final int TOP_RIGHT_CORNER= 1;
	private static final int BOTTOM_RIGHT_CORNER = 2;
	private static final int BOTTOM_LEFT_CORNER = 3;
	private Paint _borderPaint;
	private Paint _circlePaint;
	private Paint _rectFillPaint;
	private Context _context;
	private int _width;
	private int _height;
	/**
	 * Corner x,y pairs, indexed by corner constant times two, recomputed from the view size and
	 * the rectangle size on every draw.
	 */
	int[] _circlecenters;
	private int _radiusCornerButton;
	
	//state specific to a touch
	private int _lastx, _lasty;
	/**
	 * Index of the selected corner, or -1 while no handle is dragged; onDraw colors that handle
	 * differently.
	 */
	private int _lastType;
	
	/**
	 * The size arguments are stored as given and later used directly as pixel sizes.
	 */
	public ResizableRectangle(Context context, int widthAsPercentageOfScreenWidth, int heightAsPercentageOfScreenHeight){
		super(context);
		_circlecenters= new int[8];
		_radiusCornerButton = -1;
	    _lastx = -1; _lasty = -1; 
		_lastType  = -1;
		_context = context;
		 _width = widthAsPercentageOfScreenWidth;
		_height = heightAsPercentageOfScreenHeight;
		_borderPaint = new Paint(); 
		_borderPaint.setColor(BORDER_LINE_COLOR); 
		_borderPaint.setStyle(Paint.Style.STROKE);
		_borderPaint.setStrokeWidth(WIDTH_BORDER_LINE);
		_borderPaint.setAntiAlias(true);
		_rectFillPaint = new Paint(); 
		_rectFillPaint.setColor(BORDER_FILL_COLOR); 
		_rectFillPaint.setStyle(Paint.Style.FILL);
	   _rectFillPaint.setAntiAlias(true);
		_circlePaint = new Paint();
		_circlePaint.setColor(CORNER_BUTTON_COLOR); 
		_circlePaint.setAntiAlias(true);
		_circlePaint.setStyle(Paint.Style.FILL);
	}
	
	public void setWidthHeight(int widthInPixels, int heightInPixels){
		_width = widthInPixels;
		_height = heightInPixels;
	}
	
	/**
	 * Fills a four-int array as left, top, right, bottom. Example: a 400x300 view with a 200x100
	 * rectangle gives 100, 100, 300, 200.
	 */
	public void getBoundingPixelCoordinates(int[] returnBoundsInPixels){
		//We assume that the view is centered at the view itself.
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int centerX = viewWidth/2;
		int centerY = viewHeight/2;
		int x = centerX - _width /2;
		int y = centerY - _height /2;
		int width = _width;
		int height = _height;
		returnBoundsInPixels[0] = x;
		returnBoundsInPixels[1] = y;
		returnBoundsInPixels[2] = x + width;
		returnBoundsInPixels[3] = y + height;
	}
	
	private void fillCircleCenters(){
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		
		int centerX = viewWidth/2;
		int centerY = viewHeight/2;
		
		int x = centerX - _width /2;
		int y = centerY - _height /2;
		int width = _width;
		int height = _height;
		_circlecenters[0] = x;
		_circlecenters[1] = y;
		// The right and bottom handles sit at width-1 and height-1, one pixel inside the edges
		// that getBoundingPixelCoordinates reports.
		_circlecenters[TOP_RIGHT_CORNER*2] = x + width -1;
		_circlecenters[TOP_RIGHT_CORNER*2 + 1] = y;
		_circlecenters[BOTTOM_RIGHT_CORNER*2] = x + width -1;
		_circlecenters[BOTTOM_RIGHT_CORNER*2 + 1] = y + height -1 ;
		_circlecenters[BOTTOM_LEFT_CORNER*2] = x;
		_circlecenters[BOTTOM_LEFT_CORNER*2 + 1] = y + height -   1;
	}
	
	/**
	 * Computed once and cached. Example: 8 at a density factor of 1.5 gives a radius of 12.
	 */
	private int getRadiusCornerButton(){
		if (_radiusCornerButton == -1){
			float scaleFactor = DeviceContext.getDensityScaleFactor();
			_radiusCornerButton = (int)(RADIUS_CORNER_BUTTON *scaleFactor);
		}
		return _radiusCornerButton;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// The centers are refreshed here, so touch hit tests use the positions from the last draw.
		fillCircleCenters();
		int x = _circlecenters[0];
		int y = _circlecenters[1];
		int rightx = _circlecenters[BOTTOM_RIGHT_CORNER*2];
		int bottomy = _circlecenters[BOTTOM_RIGHT_CORNER*2 + 1];
		//First we draw the rectangle that we fill and the border.
		canvas.drawRect((float)x, (float)y, (float)(rightx), (float)(bottomy), _rectFillPaint);
		canvas.drawRect((float)x, (float)y, (float)(rightx), (float)(bottomy), _borderPaint);
		int numCircles = _circlecenters.length/2;
		//Now we draw a circle at each of the four corners.
		for (int i=0; i<numCircles;i++){
			int cx = _circlecenters[i*2];
			int cy = _circlecenters[i*2+1];
			int radius = getRadiusCornerButton();
			if (i== _lastType)
				_circlePaint.setColor(CORNER_BUTTON_COLOR_WHEN_TAPPED); 
			else
				_circlePaint.setColor(CORNER_BUTTON_COLOR); 
			canvas.drawCircle(cx, cy, radius, _circlePaint);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int endx = (int)event.getX();
		int endy = (int)event.getY();
		boolean returnVal = false;
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			returnVal = touch_start(endx, endy);
			break;
		case MotionEvent.ACTION_MOVE:
			returnVal = touch_move(endx, endy);
			break;
		case MotionEvent.ACTION_UP:
			returnVal = touch_up(endx, endy);
			break;
		}
		//Redraw only when the touch was handled.
		if (returnVal)
			invalidate();
		return returnVal;
	}
	
	private void setAllUnknown(){
		_lastx = -1; 
		_lasty = -1;
		_lastType = -1;
	}
	
	private boolean setLocationIfUnknown(int endx, int endy){
		int numCircles = _circlecenters.length/2;
		for (int i=0; i< numCircles; i++){
			int cx = _circlecenters[i*2];
			int cy = _circlecenters[i*2+1];
			// The box passed here starts 20 pixels left of and above the corner and spans 40 each
			// way. Corners are tried in order 0 to 3, so the first match wins when the boxes
			// overlap on a small rectangle.
			if (MathUtil.getPointInRectangle(cx-INSET_PADDING*2, cy-INSET_PADDING*2, INSET_PADDING*4, INSET_PADDING*4, endx, endy)){
				_lastx = endx;
				_lasty = endy;
				_lastType = i;
				return true;
			}
		}
		return false;
	}
	
	private boolean touch_start(int endx, int endy) {
		boolean returnVal = false;
		 setAllUnknown();
		 returnVal = setLocationIfUnknown(endx, endy);
		
		 return  returnVal;
	}

	private boolean touch_move(int endx, int endy) {
		boolean returnVal = false;
		
		// A move with no selected corner repeats the hit test, so a drag that starts off a handle
		// can pick one up when it reaches it.
		if (_lastType == UNKNOWN_CORNER){ 
			setAllUnknown();
			returnVal = setLocationIfUnknown(endx, endy);
			return returnVal;
		}
		
		// Example: dragging the top-left corner 5 pixels left gives diffx -5, flipped to +5, so
		// the width grows by 5. The rectangle stays centered, so each side moves out by half of
		// that.
		int diffx = (endx - _lastx); //Change in x
		if ((_lastType == 0)||(_lastType ==3))
			diffx=-diffx;
	
		// Width and height never drop below 1.
		_width = Math.max(1, _width +diffx);
		
		int diffy = (endy - _lasty);  //Change in y.
		if ((_lastType ==0)||(_lastType==1))
			diffy =-diffy;	
		_height = Math.max(1, _height + diffy);
		_lastx = endx;
		_lasty = endy;
		return true; 
	}

	/**
	 * Reports the event as handled only if a corner was being dragged; that triggers a final
	 * redraw, which draws the handle in its normal color again.
	 */
	private boolean touch_up(int endx, int endy) {
		boolean returnVal = false;
		if (_lastType != UNKNOWN_CORNER){
			returnVal = true;
			setAllUnknown();
		}
		return returnVal;
	}

}
