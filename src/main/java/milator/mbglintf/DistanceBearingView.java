/*
 * Shows two draggable handles on the map joined by a line, with a bubble at the selected handle
 * giving the distance between them and the bearing toward it. Each handle is kept in three
 * parallel forms: screen pixels in _circlecenters, longitude and latitude in _lonlats, and zoom-21
 * Mercator pixels in _mercxy. Dragging edits the screen form, then updateLonLatFromScreenCoord
 * derives the other two and refreshes distance, course and declination. When the map moves,
 * mapViewUpdated goes the other way and projects the Mercator form back to screen, so the handles
 * stay on the same ground. Touch state lives in _lastx, _lasty and _lastType across down, move and
 * up events.
 */
package milator.mbglintf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.appirater.FeatureFlag;
import milator.grid.WGS84Position;
import milator.map.AbstractMapProvider;
import milator.map.CanvasPoint;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;

public class DistanceBearingView extends View implements OverlayViewController
{
    protected Paint _bubblePaint = null;
    protected Paint _bubbleBoundaryPaint = null;
    protected Paint _textPaint = null;
    protected Path _bubblePath = null;

	/**
	 * Indices of the two handles; handle i owns entries 2i and 2i+1 of the coordinate arrays
	 * below.
	 */
	final private static int POINT_1 = 0;
	final private static int POINT_2 = 1;
	
	/**
	 * Sizes in density-independent units, scaled and cached by getWidthBorderLine and
	 * getRadiusCornerButton.
	 */
	final private static int WIDTH_BORDER_LINE = 3;
	final private static int RADIUS_CORNER_BUTTON = 8;
	
	private Paint _circlePaintFrom, _circlePaintTo, _borderPaint;
        protected Paint _lineColorDarkMode = null;
	/**
	 * -1 means not yet computed; the getters fill these from the screen density on first use.
	 */
	private int _widthBorderLine = -1; // pixels
	private int _radiusCornerButton = -1; // pixels
	
	final private static int COLOR_ANGLE_FROM = 0xFFFF0000;
	final private static int COLOR_ANGLE_TO 	= 0xFF461B7E;
	
	final private static int BORDER_FILL_COLOR = 0x32707070;
	final private static int BORDER_LINE_COLOR = 0xFF000000;
	
	/**
	 * Value of _lastType while no handle is being dragged, matching the -1 that setAllUnknown
	 * writes.
	 */
	final private static int UNKNOWN_CORNER = -1;
	
	/**
	 * Handle the bearing points toward and where the bubble is drawn; it gets the "to" colour and
	 * becomes whichever handle the user last grabbed.
	 */
	private int _angleToPoint = POINT_2;

	/**
	 * _course[i] is the course toward handle i from the other handle, set by updateAngle;
	 * _magdecl[i] is the declination at handle i, or 0 when magnetic bearing is off.
	 */
	private double []_course = new double[2];
	private double []_magdecl = new double[2];
	/**
	 * NaN until updateDistance first runs, which the constructor triggers for both handles.
	 */
	private double _distance = Double.NaN;
	
	/**
	 * Mercator pixels are stored at this fixed, deep zoom so they don't depend on the map's
	 * current zoom while integer pixels stay fine-grained.
	 */
	final private static int ZOOM_LEVEL_FOR_MERC = 21;
	/**
	 * For handle i, _lonlats holds longitude at 2i and latitude at 2i+1; _mercxy and
	 * _circlecenters hold x at 2i and y at 2i+1.
	 */
	double _lonlats[] = new double[4];
	int _mercxy[] = new int[4];
	int _circlecenters[] = new int[4];
	
	/**
	 * Drag state: the last touch position and the index of the grabbed handle, or -1 for none.
	 */
	private int _lastx = -1, _lasty = -1, _lastType = -1;
	
	/**
	 * Half the side of the square touch target around a handle, computed lazily as three times the
	 * circle radius.
	 */
	private int _halfRectWidth = -1;
	final private static int INSET_PADDING = 10;
	
	private Context _context;
	private MapViewLayout _mlv;
	private int _height, _width;
	private float _density;
	/**
	 * Guards updateSigEvent so the rating event is reported at most once per view.
	 */
	private boolean _addedSigEvent = false;

	/**
	 * Uses mlv's current width and height, so a layout of size zero puts handle 1 at its top-left
	 * corner.
	 */
	public DistanceBearingView(Context context, MapViewLayout mlv) {
		super(context);
	
		_context = context;
		_mlv = mlv;
		
		int left = 0, top = 0;
		int height = mlv.getHeight(), width = mlv.getWidth();
		int centerx, centery;
		
		centerx = (left + width)/2;
		centery = (top + height)/2;
		
		_circlecenters[0] = centerx;
		_circlecenters[1] = centery;
		
		// Handle 2 sits on handle 1's row, a third of the layout width to the right but at least
		// 100 pixels: a 900-pixel layout puts it 300 pixels right of centre, and for a 240-pixel
		// one the 80 is raised to 100.
		int maxBound = (int) (mlv.getWidth() * (1.0/3.0));
		if (maxBound < 100)
			maxBound = 100;
		
		_circlecenters[2] = centerx + maxBound;
		_circlecenters[3] = centery;
		
		// Both handles need screen positions before these calls, because each call recomputes
		// distance and course from both handles' entries.
		updateLonLatFromScreenCoord(0);
		updateLonLatFromScreenCoord(1);
		
		_borderPaint = new Paint();
		_borderPaint.setColor(BORDER_LINE_COLOR);
		_borderPaint.setStyle(Paint.Style.STROKE);
                _borderPaint.setStrokeWidth(getWidthBorderLine());
                _borderPaint.setAntiAlias(true);
		
                // Line paint used instead of _borderPaint when the dark colour scheme is on, with
                // the same width and style.
                _lineColorDarkMode = new Paint();
                _lineColorDarkMode.setColor(0xFFDAA520);
                _lineColorDarkMode.setStyle(Paint.Style.STROKE);
                _lineColorDarkMode.setStrokeWidth(getWidthBorderLine());
                _lineColorDarkMode.setAntiAlias(true);
		_circlePaintFrom = new Paint();
		_circlePaintFrom.setColor(COLOR_ANGLE_FROM);
		_circlePaintFrom.setAntiAlias(true);
		_circlePaintFrom.setStyle(Paint.Style.FILL);
		_circlePaintTo = new Paint();
		_circlePaintTo.setColor(COLOR_ANGLE_TO);
		_circlePaintTo.setAntiAlias(true);
		_circlePaintTo.setStyle(Paint.Style.FILL);
		
		if (_bubblePaint == null) {
            _bubblePaint = new Paint();
            _bubblePaint.setAntiAlias(true); 
            _bubblePaint.setColor(AbstractMapProvider.BUBBLE_BACKGROUND_COLOR);
            _bubblePaint.setStyle(Paint.Style.FILL);
        }
		
		if (_bubbleBoundaryPaint == null) {
            _bubbleBoundaryPaint = new Paint(); 
            _bubbleBoundaryPaint.setColor(0xFF000000); // opaque black
            _bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
            _bubbleBoundaryPaint.setStrokeWidth(1);
            _bubbleBoundaryPaint.setAntiAlias(true);
        }
		
		if (_bubblePath == null) {
            _bubblePath = new Path();
        }
        
        if (_textPaint == null)
        {
            _textPaint = new Paint();
            _textPaint.setColor(0xFF800517); // opaque dark red
            _textPaint.setAntiAlias(true); 
            _textPaint.setTextAlign(Paint.Align.LEFT);
            Typeface tf = Typeface.DEFAULT_BOLD;
            _textPaint.setTypeface(tf);
            float defaultTextSize = _textPaint.getTextSize();
            // Text is scaled by screen density and a further 1.8, so for example a size of 12 at
            // density 2 becomes 43.2.
            defaultTextSize = defaultTextSize * DeviceContext.getDensityScaleFactor() * 1.8f;
            _textPaint.setTextSize(defaultTextSize);
        }
		
		_density = DeviceContext.getDensityScaleFactor();
		_addedSigEvent = false;
	}
	
	/**
	 * Stroke width computed once: 3 units at density 2 gives 6 pixels, and the int cast truncates,
	 * so density 1.5 gives 4.
	 */
	private int getWidthBorderLine()
	{
		if (_widthBorderLine == -1)
		{
			_widthBorderLine = (int) (WIDTH_BORDER_LINE * DeviceContext.getDensityScaleFactor());
		}
		
		return _widthBorderLine;
	}
	
	/**
	 * Circle radius computed once: 8 units at density 2 gives 16 pixels.
	 */
	private int getRadiusCornerButton()
	{
		if (_radiusCornerButton == -1)
		{
			_radiusCornerButton = (int) (RADIUS_CORNER_BUTTON * DeviceContext.getDensityScaleFactor());
		}
		return _radiusCornerButton;
	}
	
	/**
	 * The bubble text uses the distance units and bearing format from TrackStorePreferences,
	 * turning the true course into a magnetic heading when that preference is on.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		int left, top, right, bottom;
		
		left = _circlecenters[0];
		top = _circlecenters[1];
		right = _circlecenters[2];
		bottom = _circlecenters[3];
		
		int radius = getRadiusCornerButton();
		// The selected handle gets the "to" colour and the other one the "from" colour.
		canvas.drawCircle(left, top, radius, _angleToPoint == POINT_1 ? _circlePaintTo : _circlePaintFrom);
		canvas.drawCircle(right, bottom, radius, _angleToPoint == POINT_2 ? _circlePaintTo : _circlePaintFrom);
		TrackStorePreferences pref = TrackStorePreferences.getInstance();
                Paint lineColor = pref.isDarkSchemeOn() ? _lineColorDarkMode : _borderPaint;

                canvas.drawLine(left, top, right, bottom, lineColor);
		
		// The course starts at the other point, so its declination is used
		boolean magneticBearing = pref.getMagneticBearingEnabled();
		double course = -1.0;
		int x = -1;
		int y = -1;
		// With handle 2 selected, course is _course[1], the course from handle 1 to handle 2,
		// corrected by handle 1's declination, and the bubble is drawn on handle 2.
		if (_angleToPoint == POINT_1)
		{
			course = _course[POINT_1];
			if (magneticBearing)
				course = BearingUtil.magneticHeadingFromTrueHeading(course, _magdecl[POINT_2]);
			
			x = left;
			y = top;
		}
		else
		{
			course = _course[POINT_2];
			if (magneticBearing)
				course = BearingUtil.magneticHeadingFromTrueHeading(course, _magdecl[POINT_1]);
			
			x = right;
			y = bottom;
		}

                String bubbleText = pref.getDistanceWithUnits(_distance) + ", " + pref.getBearing(course) + pref.getBearingTypeSuffix();
                AbstractMapProvider.drawFilledBubble(canvas, x, y, bubbleText, _bubblePath, _bubblePaint, _bubbleBoundaryPaint, _textPaint);
	}

	/**
	 * Returns true only while a handle is involved, so touches elsewhere are left for the map;
	 * moves that drag a handle also report the rating event once.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (touch_start(x, y))
				{
					invalidate();
					return true;
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				if (touch_move(x, y))
				{
					updateSigEvent();
					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touch_up(x, y))
				{
					invalidate();
					return true;
				}
				break;
		}
		return false;
	}

	private void setAngleToPoint(int whichPoint)
	{
		_angleToPoint = whichPoint;
	}
	
	/**
	 * Works from the Mercator pixels rather than longitude and latitude; y is negated because
	 * canvas y grows downward, and swapping the argument pairs yields the course toward handle 1
	 * in _course[0] and toward handle 2 in _course[1].
	 */
	private void updateAngle()
	{
		int x1 = _mercxy[0];
		int y1 = _mercxy[1];
		int x2 = _mercxy[2];
		int y2 = _mercxy[3];
		
		_course[0] = BearingUtil.getCourseFromPosition(-y2, x2, -y1, x1);
		_course[1] = BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
	}
	
	private void updateDistance()
	{
		double lat1 = _lonlats[0];
		double lon1 = _lonlats[1];
		double lat2 = _lonlats[2];
		double lon2 = _lonlats[3];
		
		// Rerun whenever either handle moves, since it reads both handles' entries.
		_distance = MathUtil.distanceLatLongAccurate(lon1, lat1, lon2, lat2);
	}
	
	/**
	 * Converts handle whichPoint's screen centre to a map position and refreshes every value
	 * derived from it; indices other than 0 and 1 are ignored. For handle 1, xoff is 2 and yoff 3.
	 */
	private void updateLonLatFromScreenCoord(int whichPoint)
	{
		if (whichPoint < POINT_1 || whichPoint > POINT_2)
			return;
		
		int xoff = whichPoint * 2;
		int yoff = xoff + 1;
		int x = _circlecenters[xoff];
		int y = _circlecenters[yoff];
		
		WGS84Position pos = _mlv.getLatLonFromPixel(x, y).getAsWGS84Position();
		double longitude = pos.longitude;
		double latitude = pos.latitude;
                
		TrackStorePreferences pref;
                pref= TrackStorePreferences.getInstance();
                // Declination is looked up at the handle's own position for the current time; with
                // magnetic bearing off it is stored as 0.
                if (pref.getMagneticBearingEnabled())
                    _magdecl[whichPoint] = _mlv.getMapView().declinationForCoordinateAtCurrTime(latitude, longitude, 0.0, 0L);
                else
                    _magdecl[whichPoint] = 0;
            
		_lonlats[xoff] = longitude; 
		_lonlats[yoff] = latitude;
		
		// This Mercator form is what mapViewUpdated later projects back to screen.
		CanvasPoint p = ProjectionUtil.toCanvasPoint(latitude, longitude, ZOOM_LEVEL_FOR_MERC);
		_mercxy[xoff] = p.X;
		_mercxy[yoff] = p.Y;
		updateDistance();
		updateAngle();
	}

	private void setAllUnknown()
	{
		_lastx = -1;
		_lasty = -1;
		_lastType = -1;
	}

	private int getHalfRectWidthForTouch()
	{
		if (_halfRectWidth == -1)
			_halfRectWidth = getRadiusCornerButton() * 3;

		return _halfRectWidth;
	}

	/**
	 * Tests each handle's square touch target in handle order and, on a hit, records the touch and
	 * grabs and selects that handle, so handle 1 wins where the squares overlap. With a 16-pixel
	 * radius the square is 96 pixels wide and centred on the handle.
	 */
	private boolean setLocationIfUnknown(int _x1, int _y1)
	{
		int widthRect = getHalfRectWidthForTouch() << 1;
		int totalCorners = _circlecenters.length/2;

		for (int i = 0; i < totalCorners ; i++)
		{
			int xoffset = i * 2;
			int yoffset = xoffset + 1;

			int centerx = _circlecenters[xoffset];
			int centery = _circlecenters[yoffset];

			int widthHalf = widthRect >> 1;
			int left , top;

			left = centerx - widthHalf;
			top = centery - widthHalf;

			// left,top is the point on boundary
			if (MathUtil.getPointInRectangle(left, top, widthRect, widthRect, _x1, _y1))
			{
				_lastx = _x1;
				_lasty = _y1;
				_lastType = i;
				setAngleToPoint(i);
				return true;
			}
		}
	
		return false;
	}
	
	private boolean touch_start(int x, int y)
	{
		setAllUnknown();
		return setLocationIfUnknown(x, y);
	}
	
	/**
	 * If no handle was grabbed at the down event, each move tries again, so a finger sliding onto
	 * a handle starts dragging it. Otherwise the handle moves by the change since the last event:
	 * a touch going from (100,200) to (110,195) shifts it 10 right and 5 up before its map
	 * position, distance and course are recomputed.
	 */
	private boolean touch_move(int x, int y)
	{
		if (_lastType == UNKNOWN_CORNER)
		{
			setAllUnknown();
			return setLocationIfUnknown(x, y);
		}
	
		int dx = x - _lastx;
		int dy = y - _lasty; 
		
		int xoffset = 2 * _lastType;
		_circlecenters[xoffset] = _circlecenters[xoffset] + dx;
		_circlecenters[xoffset + 1] = _circlecenters[xoffset + 1] + dy;
	
		updateLonLatFromScreenCoord(_lastType);
	
		_lastx = x;
		_lasty = y;
		
		return true;
	}
	
	/**
	 * Ends a drag; an up event is consumed only if a handle was grabbed.
	 */
	private boolean touch_up(int x, int y)
	{	
		if (_lastType != UNKNOWN_CORNER)
		{
			setAllUnknown();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Reused output buffer for getScreenCoordinates, avoiding an allocation on every call.
	 */
	private int _tmpints[] = new int[2];
	/**
	 * Projects the handle's stored Mercator pixels to current screen pixels without touching
	 * longitude and latitude, so the handle stays on the same ground while the map pans or zooms.
	 */
	private void updateScreenCoordinateUsingLonLat(MapView mapView, int whichPoint)
	{
		int xoff = whichPoint * 2;
		int yoff = xoff + 1;
		
		mapView.getScreenCoordinates(_mercxy[xoff],  _mercxy[yoff], ZOOM_LEVEL_FOR_MERC, _tmpints);
		_circlecenters[xoff] = _tmpints[0];
		_circlecenters[yoff] = _tmpints[1];
	}
	
	private void updateScreenCoordinates(MapView mapView)
	{
		updateScreenCoordinateUsingLonLat(mapView, POINT_1);
		updateScreenCoordinateUsingLonLat(mapView, POINT_2);
	}
	
	@Override
	public void mapViewStyleCallback(int newMode)
	{}
	
	@Override
	public boolean handleSingleTap(float x, float y)
	{
		return false;
	}
	
	@Override
	public boolean handleLongTouch(float x, float y)
	{
		return false;
	}
	
	@Override
	public void mapViewUpdated()
	{
		// Re-projects both handles after the map changes, then redraws.
		updateScreenCoordinates(_mlv._mapView);
		invalidate();
	}

	@Override
	public void reposition_children(boolean changed, int l, int t, int r, int b)
	{
		// Re-projects the handles after layout without requesting a redraw.
		updateScreenCoordinates(_mlv._mapView);
	}

	/**
	 * The cast requires the layout's context to be an ActivityWithBuiltInDialogs.
	 */
	private void updateSigEvent()
        {
            if (!_addedSigEvent)
            {
                _addedSigEvent = true;
                ((ActivityWithBuiltInDialogs)_mlv.getContext()).significantEventForRating(FeatureFlag.DISTANCE_BEARING_INTERACTED, false);
            }
        }
}
