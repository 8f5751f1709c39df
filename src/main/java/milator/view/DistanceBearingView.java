/*
 * Draws two draggable markers over the map, joined by a line, with a bubble at the selected marker
 * that shows the distance between them and a bearing. A touch inside a square around a marker
 * grabs it, and each move shifts it by the finger's delta. Each move then converts the marker's
 * screen point to latitude/longitude and to Mercator pixels at a fixed zoom, and recomputes the
 * distance and both courses. When the map zooms, moves, rotates or lays out again, the stored
 * Mercator pixels are projected back to screen pixels so each marker stays on the same ground
 * point. _circlecenters, _mercxy and _lonlats share one layout: the x-like value then the y-like
 * value for point 0, followed by the same pair for point 1.
 */
package milator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import milator.grid.WGS84Position;
import milator.map.AbstractMapProvider;
import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.OverlayViewController;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

public class DistanceBearingView extends View implements OverlayViewController {

    private Context _context;
    private MapViewLayout _mlv;
    protected Paint _bubblePaint = null;
    protected Paint _bubbleBoundaryPaint = null;
    protected Paint _textPaint = null;
    protected Path _bubblePath = null;

    private final static int POINT_1 = 0;
    private final static int POINT_2 = 1;
    private final static int UNKNOWN_CORNER = -1;
    private final static int BORDER_FILL_COLOR = 0x32707070;
    private final static int BORDER_LINE_COLOR = 0xFF000000;
    private final static int COLOR_ANGLE_FROM = 0xFFFF0000;
    private final static int COLOR_ANGLE_TO = 0xFF461B7E;

    private final static int WIDTH_BORDER_LINE= 3;
    /**
     * -1 means the density-scaled width has not been computed yet; getWidthBorderLine fills it on
     * first use.
     */
    private int _widthBorderLine = -1;
    private final static int RADIUS_CORNER_BUTTON = 8;
    private int _radiusCornerButton = -1;
    
    private final static int INSET_PADDING = 10;
    private final static int ZOOM_LEVEL_FOR_MERC = 18;

    private Paint _borderPaint;
    private Paint _circlePaintFrom;
    private Paint _circlePaintTo;
    private int _width;
    private int _height;
    /**
     * Index of the marker that the bubble is drawn at and whose course is shown; touching a marker
     * selects it, and the second marker is selected at start.
     */
    private int _angleToPoint = POINT_2;
    /**
     * _course[0] is computed with point 2 as the first position and point 1 as the second, and
     * _course[1] with the order swapped, so each entry belongs to the marker it points to.
     */
    private double[] _course = new double[2];
    /**
     * NaN until updateDistance runs; the constructor triggers it, so onDraw sees a computed value.
     */
    private float _distance = Float.NaN;

    /**
     * Converts the 3-unit width to device pixels once and caches it; the cast truncates, so a
     * scale of 1.5 gives 4 (from 4.5) and 2.0 gives 6.
     */
    private int getWidthBorderLine() {
        if (_widthBorderLine == -1) {
            final float scaleFactor = DeviceContext.getDensityScaleFactor();
            _widthBorderLine = (int)(WIDTH_BORDER_LINE * scaleFactor);
        }
        return _widthBorderLine;
    }

    /**
     * Same lazy scaling as the border width: a radius of 8 at scale 1.5 gives 12 pixels.
     */
    private int getRadiusCornerButton() {
        if (_radiusCornerButton == -1) {
            final float scaleFactor = DeviceContext.getDensityScaleFactor();
            _radiusCornerButton = (int)(RADIUS_CORNER_BUTTON * scaleFactor);
        }
        return _radiusCornerButton;
    }

    /**
     * Places point 1 at the screen center and point 2 to its right by a third of the screen width,
     * at least 100 pixels, then derives both points' geographic and Mercator coordinates.
     */
    public DistanceBearingView(Context c, MapViewLayout mlv) {
        super(c);
        _context = c;
        _mlv = mlv;
        final MapDrawContext mdc = _mlv._mapView.getMapDrawContext();
        final int tlx = mdc.screentlx;
        final int tly = mdc.screently;
        final int brx = mdc.screenbrx;
        final int bry = mdc.screenbry;
        final int midx = (tlx + brx) / 2;
        final int midy = (tly + bry) / 2;

        _circlecenters[0] = midx;
        _circlecenters[1] = midy;
        // For a screen from 0 to 1080 wide, the center x is 540 and the offset is max(100, 360) =
        // 360, so point 2 starts at x 900.
        _circlecenters[2] = midx + Math.max(100, (int)(MathUtil.abs(mdc.screenbrx - mdc.screentlx) * 0.3333333333333333));
        _circlecenters[3] = midy;
        // Both calls are needed: the first one recomputes distance and courses before point 2's
        // lon/lat are stored, and the second recomputes them with both points filled in.
        updateLonLatFromScreenCoord(0);
        updateLonLatFromScreenCoord(1);

        _borderPaint = new Paint();
        _borderPaint.setColor(BORDER_LINE_COLOR);
        _borderPaint.setStyle(Paint.Style.STROKE);
        _widthBorderLine = -1;
        _borderPaint.setStrokeWidth(getWidthBorderLine());
        _borderPaint.setAntiAlias(true);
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
            _bubblePaint.setAntiAlias( true);
            _bubblePaint.setColor( AbstractMapProvider.BUBBLE_BACKGROUND_COLOR);
            _bubblePaint.setStyle( Paint.Style.FILL);
        }
        if (_bubbleBoundaryPaint == null) {
            _bubbleBoundaryPaint = new Paint();
            _bubbleBoundaryPaint.setColor(BORDER_LINE_COLOR);
            _bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
            _bubbleBoundaryPaint.setStrokeWidth( 1);
            _bubbleBoundaryPaint.setAntiAlias( true);
        }
        if (_bubblePath == null) {
            _bubblePath = new Path();
        }
        if (_textPaint == null) {
            _textPaint = new Paint();
            _textPaint.setColor( 0xFF800517);
            _textPaint.setAntiAlias( true);
            _textPaint.setTextAlign( Paint.Align.LEFT);
            _textPaint.setTypeface( Typeface.DEFAULT_BOLD);
            // The text is the Paint's default size times the density scale times 1.8; for example,
            // 12 at scale 2.0 gives 43.2.
            final float textScaleFactor = DeviceContext.getDensityScaleFactor();
            final float textSize = _textPaint.getTextSize() * textScaleFactor * 1.8f;
            _textPaint.setTextSize( textSize);
        }
    }

    /**
     * The selected marker gets the "to" color and the other marker the "from" color. The bubble is
     * anchored at the selected marker and shows the distance in the user's units plus the bearing
     * stored for that marker.
     */
    @Override
    public void onDraw(Canvas canvas) {
        final int x1 = _circlecenters[0];
        final int y1 = _circlecenters[1];
        final int x2 = _circlecenters[2];
        final int y2 = _circlecenters[3];
        final int rcb = getRadiusCornerButton();
        canvas.drawCircle(x1, y1, rcb, (_angleToPoint == POINT_1 ? _circlePaintTo : _circlePaintFrom));
        canvas.drawCircle(x2, y2, rcb, (_angleToPoint == POINT_2 ? _circlePaintTo : _circlePaintFrom));
        canvas.drawLine(x1, y1, x2, y2, _borderPaint);

        final int x;
        final int y;
        final double theta;
        if(_angleToPoint == POINT_2){
            x = x2;
            y = y2;
            theta = _course[POINT_2];
        } else {
            x = x1;
            y = y1;
            theta = _course[POINT_1];
        }
        // Unit conversion and bearing formatting come from the preference singleton, so the text
        // follows the user's settings at every draw.
        TrackStorePreferences tsp1 = TrackStorePreferences.getInstance();
        final String distStr = tsp1.getDistance(_distance) + " " + tsp1.getDistanceUnits();
        final String bubbleText = distStr + ", " + tsp1.getBearing(theta);
        AbstractMapProvider.drawFilledBubble(canvas, x, y, bubbleText, _bubblePath,
                                             _bubblePaint, _bubbleBoundaryPaint, _textPaint);
    }

    private void setAngleToPoint(int pointIndex){
        _angleToPoint = pointIndex;
    }

    /**
     * _circlecenters holds screen pixels and _mercxy holds Mercator pixels at ZOOM_LEVEL_FOR_MERC;
     * both store x then y for each point.
     */
    int[] _circlecenters = new int[4];
    int[] _mercxy = new int[4];
    
    /**
     * Stores longitude before latitude for each point, matching the x-then-y layout of the other
     * arrays.
     */
    float[] _lonlats = new float[4];
    /**
     * Last touch position, used to move the grabbed marker by deltas; _lastType is the grabbed
     * marker's index, or UNKNOWN_CORNER when no marker is grabbed.
     */
    private int _lastx = -1;
    private int _lasty = -1;
    private int _lastType = UNKNOWN_CORNER;

    /**
     * Courses come from screen positions rather than from lat/lon, after both centers pass through
     * the map view's rotated-axis conversion. Screen y is negated so that moving up the screen
     * gives a larger value.
     */
    private void updateAngle() {
       final MyMapView mv = _mlv._mapView;
       mv.getCoordinatesWithRespectToRotatedAxis(_circlecenters[0],_circlecenters[1],_tmpints);
       // _tmpints is a shared scratch buffer, so the first point must be copied out before the
       // second call overwrites it.
       final int x1 = _tmpints[0];
       final int y1 = _tmpints[1];
       mv.getCoordinatesWithRespectToRotatedAxis(_circlecenters[2],_circlecenters[3],_tmpints);
       final int x2 = _tmpints[0];
       final int y2 = _tmpints[1];
       _course[0] = BearingUtil.getCourseFromPosition(-y2, x2, -y1, x1);
       _course[1] = BearingUtil.getCourseFromPosition(-y1, x1, -y2, x2);
    }
    
    private void updateDistance() {
        final float lon1 = _lonlats[0];
        final float lat1 = _lonlats[1];
        final float lon2 = _lonlats[2];
        final float lat2 = _lonlats[3];
        // Distance is computed from the stored lat/lon pairs; onDraw formats it into the user's
        // units.
        _distance = (float)MathUtil.distanceLatLongAccurate(lat1, lon1, lat2, lon2);
    }

    private void updateLonLatFromScreenCoord(int pointNumber) {
        // Indexes other than 0 and 1 are ignored, so the arrays cannot be written out of range.
        if (pointNumber < POINT_1 || pointNumber > POINT_2) {
            return;
        }
        // Point 1 maps to indexes 2 and 3, and point 0 to indexes 0 and 1.
        final int xidx = 2*pointNumber;
        final int yidx = xidx+1;
        final int midx = _circlecenters[xidx];
        final int midy = _circlecenters[yidx];
        WGS84Position wgs84 = _mlv.getLatLonFromPixel(midx,midy).getAsWGS84Position();
        final float lon = (float)wgs84.longitude;
        final float lat = (float)wgs84.latitude;
        _lonlats[xidx] = lon;
        _lonlats[yidx] = lat;
        // The fixed-zoom Mercator pixels are what updateScreenCoordinateUsingLonLat later uses to
        // put the marker back on screen after the map changes.
        final CanvasPoint cp = ProjectionUtil.toCanvasPoint(lat, lon, ZOOM_LEVEL_FOR_MERC);
        _mercxy[xidx] = cp.X;
        _mercxy[yidx] = cp.Y;
        updateDistance();
        updateAngle();
    }

    private void setAllUnknown() {
        _lastx = -1;
        _lasty = -1;
        _lastType = UNKNOWN_CORNER;
    }

    /**
     * The touch square's half-width is three marker radii; a 12-pixel radius gives 36, so the
     * square is 72 pixels wide.
     */
    private int _halfRectWidth = -1;
    private int getHalfRectWidthForTouch() {
        if (_halfRectWidth == -1) {
            final int rcb = getRadiusCornerButton();
            _halfRectWidth = 3 * rcb;
        }
        return _halfRectWidth;
    }

    /**
     * Point 0 is tested first, so it wins when both squares contain the touch. A hit records the
     * touch position and makes that marker the selected one.
     */
    private boolean setLocationIfUnknown(int x, int y) {
       final int len = _circlecenters.length/2;
       for (int i = 0; i < len; i++) {
          final int midx = _circlecenters[2 * i];
          final int midy = _circlecenters[2 * i + 1];
          final int hrw = getHalfRectWidthForTouch();
          final int rw = 2*hrw;
          if(MathUtil.getPointInRectangle(midx - hrw, midy - hrw, rw, rw, x, y)) {
             _lastx = x;
             _lasty = y;
             _lastType = i;
             setAngleToPoint( _lastType);
             return true;
          }
       }
       return false;
    }

    /**
     * @param x the x-coordinate of the screen point
     * @param y the y-coordinate of the screen point
     *
     * @return true if something was done (if the canvas needs to be repainted); 
     * 		   false otherwise
     */
    private boolean touch_start(int x, int y) {
       // Clears any drag left from an earlier gesture before testing the press.
       setAllUnknown();
       return setLocationIfUnknown(x, y);
    }

    /**
     * @param x the x-coordinate of the screen point
     * @param y the y-coordinate of the screen point
     *
     * @return true if something was done (if the canvas needs to be repainted); 
     * 		   false otherwise
     */
    private boolean touch_move(int x, int y) {
        // A move with no marker grabbed tries to grab one, so a drag that starts off a marker can
        // pick one up when it passes over it.
        if (_lastType == UNKNOWN_CORNER) {
           setAllUnknown();
           return setLocationIfUnknown(x,y);
        }
        // Moving by the delta keeps the finger's offset from the marker center; a marker grabbed
        // 10 pixels left of its center stays 10 pixels to the right of the finger.
        final int dx = x - _lastx;
        final int dy = y - _lasty;
        _circlecenters[2*_lastType] += dx;
        _circlecenters[2*_lastType+1] += dy;
        // Refreshes lat/lon and Mercator pixels so the new position survives later zoom or pan,
        // and so distance and courses follow the drag.
        updateLonLatFromScreenCoord(_lastType);
        _lastx = x;
        _lasty = y;
        return true;
    }

    /**
     * @param x the x-coordinate of the screen point
     * @param y the y-coordinate of the screen point
     *
     * @return true if something was done (if the canvas needs to be repainted); 
     * 		   false otherwise
     */
    private boolean touch_up(int x, int y) {
       // A release with nothing grabbed returns false and leaves the event unconsumed.
       if (_lastType == UNKNOWN_CORNER) {
          return false;
       }
       setAllUnknown();
       return true;
    }

    /**
     * Scratch buffer shared by updateAngle and updateScreenCoordinateUsingLonLat.
     */
    private int[] _tmpints = new int[2];
    /**
     * Projects the stored Mercator pixels to current screen pixels; lat/lon and the distance are
     * left unchanged.
     */
    private void updateScreenCoordinateUsingLonLat(MyMapView mv, int pointNumber) {
        final int xidx = 2*pointNumber;
        final int yidx = xidx+1;
        mv.getScreenCoordinates(_mercxy[xidx], _mercxy[yidx], ZOOM_LEVEL_FOR_MERC, _tmpints);
        _circlecenters[xidx] = _tmpints[0];
        _circlecenters[yidx] = _tmpints[1];
    }

    private void updateScreenCoordinates(MyMapView mv) {
        updateScreenCoordinateUsingLonLat(mv, POINT_1);
        updateScreenCoordinateUsingLonLat(mv, POINT_2);
    }

    /**
     * Returns true only when a handler changed something. If ACTION_DOWN is not consumed, Android
     * delivers no further events of that gesture here, so touches away from the markers pass to
     * the map beneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
       final float x = event.getX();
       final float y = event.getY();
       switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
             if (touch_start((int)x, (int)y)) {
                invalidate();
                return true;
             }
             break;
          case MotionEvent.ACTION_MOVE:
             if (touch_move((int)x, (int)y)) {
                invalidate();
                return true;
             }
             break;
          case MotionEvent.ACTION_UP:
             if (touch_up((int)x, (int)y)) {
                invalidate();
                return true;
             }
             break;
       }
       return false;
    }


    /**
     * Zoom, pan and rotation each re-project both markers from their stored Mercator pixels and
     * request a redraw.
     */
    @Override
    public void changeZoom(MyMapView mv)
    {
        updateScreenCoordinates(mv);
        invalidate();
    }

    @Override
    public void mapMoved(MyMapView mv, boolean moved)
    {
        updateScreenCoordinates(mv);
        invalidate();
    }

    @Override
    public void mapRotated(MyMapView mv)
    {
        updateScreenCoordinates(mv);
        invalidate();
    }

    /**
     * Re-projects after layout without calling invalidate.
     */
    @Override
    public void reposition_children(boolean changed, int left, int top, int right, int bottom)
    {
        final MyMapView mv = _mlv._mapView;
        updateScreenCoordinates(mv);
    }
}
