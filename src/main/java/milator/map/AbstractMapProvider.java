/*
 * Draws map overlays on an Android Canvas (dot and line trails, edge distance and bearing labels,
 * POI markers with caption bubbles, editable and augmented routes, the map-centre crosshair and
 * icons) and hit-tests screen touches against POIs, route vertices and the current location.
 * Methods that read POI, track or route points convert them the same way: shift by the difference
 * between the view zoom and the data's zoom, then offset so the map-centre Mercator point lands on
 * the centre of the screen rectangle held by MapDrawContext. Paints, the bubble path and the dash
 * effect are created lazily and reused for the life of the instance, so drawPoiBubble and the
 * vertex circles depend on initPoiPaints having run through an earlier POI or route draw.
 * Hit-tests report either a return index or a two-slot mode-and-index array, and the
 * augmented-route modes 3 and 4 match the bubble layer types drawPoiBubble reads.
 */
package milator.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.util.Enumeration;
import java.util.Vector;

import milator.grid.WGS84Position;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.UniqueTrack;
import milator.util.BearingUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MathUtil;
import milator.view.MapViewParams;

/**
 * Declared abstract, so only subclasses are instantiated; they inherit all of the overlay drawing
 * and touch tests below.
 */
public abstract class AbstractMapProvider implements MapProvider {

    /**
     * Marker sizes in pixels: the ordinary POI marker has outer radius 6 and inner radius 3
     * (diameters halved by >> 1), and these are not scaled by screen density.
     */
    private static final short OUTER_DIA = 12;

    private static final short OUTER_RADIUS = OUTER_DIA >> 1;

    private static final short INNER_DIA = 6;

    private static final short INNER_RADIUS = INNER_DIA >> 1;

    private static final int OUTER_COLOR = 0xFF33_0000;

    private static final int INNER_COLOR = 0xFF00_0000 | 0x00FF_FFFF;

    /**
     * The highlighted marker uses an outer radius of 9 (18 >> 1) but keeps the ordinary inner
     * radius of 3.
     */
    private static final short BIGGER_OUTER_DIA = 18;

    private static final short BIGGER_OUTER_RADIUS = BIGGER_OUTER_DIA >> 1;

    private static final int BIGGER_OUTER_COLOR = 0xFFCD_3700;

    /**
     * Public and non-final, so other code can change the bubble fill; initPoiPaints reads it only
     * when it first creates _bubblePaint, so a later change does not reach an existing paint.
     */
    public static int BUBBLE_BACKGROUND_COLOR = 0xFFE0_FFFF;

    /**
     * Padding in pixels between the bubble edge and its caption; drawFilledBubble also uses it to
     * place the text baseline.
     */
    private static int BUBBLE_MARGIN = 10;

    /**
     * Base length of the crosshair ticks inside the centre circle, multiplied by the density scale
     * in getInwardsDelta.
     */
    private static final int LINE_DELTA = 2;

    /**
     * Height and base width of the pointer triangle under each bubble; the bubble body is kept at
     * least twice each value.
     */
    private static int TRIANGLE_HEIGHT = 10;

    private static int TRIANGLE_WIDTH = 10;

    /**
     * A 32 by 32 touch box whose corner is placed 16 pixels up and left of the touch point, so the
     * touch sits at its centre; every hit-test uses it.
     */
    private static final short CENTER_RECTANGLE_HEIGHT = 32;

    private static final short HALF_CENTER_RECTANGLE_HEIGHT = 16;

    private static final short CENTER_RECTANGLE_WIDTH = 32;

    private static final short HALF_CENTER_RECTANGLE_WIDTH = 16;

    /**
     * Radius in pixels of each dot drawn by the point-trail drawTrail.
     */
    private static int MIN_RADIUS = 2;

    /**
     * Unscaled radius of the map-centre circle; getCenterCircleRadius multiplies it by the density
     * scale.
     */
    private static final int MAP_CENTER_CIRCLE_RADIYS = 5;

    /**
     * Margin around marker labels: 2 pixels on each side, 4 in total across a dimension.
     */
    private static int HALF_MARGIN_LENGTH = 2;

    private static int TOTAL_MARGIN_LENGTH = 2 * HALF_MARGIN_LENGTH;

    private static final int CURRENT_LOC_CIRCLE_RADIUS = 7;

    /**
     * Hit-tests stop after this many candidates fall inside the touch box and return the closest
     * of those seen, which bounds the work in crowded areas.
     */
    private static final short MAX_NUM_POINTS_TO_RESOLVE = 4;

    /**
     * Static scratch array for Matrix.mapPoints in drawPoiBubble, shared by all instances so no
     * array is allocated per draw.
     */
    private static float[] _tmpTwoFloats = new float[2];


    //Center circle related fields
    private int _centerCircleRadius = -1;
    private int _inwardsDelta = -1;
    private int _outwardsLongerDelta = -1;

    //Paint for lineTrail
    private Paint _lineTrailPaint = null;

    //Paints for drawing text
    private Paint _textFgPaint = null;
    private Paint _textBgPaint = null;
    private Paint _textBoundaryPaint = null;

    //Dash path effect
    private DashPathEffect _dpe = null;

    //Paint for point trail
    private Paint _trailPaint = null;

    //POI paints
    protected Paint _circlePaint = null;
    /**
     * These and _circlePaint are protected so subclasses can reuse them; they stay null until
     * initPoiPaints runs.
     */
    protected Paint _bubblePaint = null;
    protected Paint _bubbleBoundaryPaint = null;
    protected Paint _textPaint = null;
    protected Path _bubblePath = null;

    /**
     * Hairline for the centre circle and its ticks; it is built in the constructor because
     * drawCenterCircle calls no initializer before using it.
     */
    protected Paint _thinBoundaryPaint;

    /**
     * The stroke width is 1 pixel times the density scale, for example 2.0 on a device whose scale
     * factor is 2.
     */
    public AbstractMapProvider() {
        _thinBoundaryPaint = new Paint();
        _thinBoundaryPaint.setColor(0xFF000000);
        _thinBoundaryPaint.setStyle(Paint.Style.STROKE);
        _thinBoundaryPaint.setStrokeWidth(1.0f * DeviceContext.getDensityScaleFactor());
        _thinBoundaryPaint.setAntiAlias(true);
    }

    /**
     * Draws a track as unconnected dots. Each stored point is shifted by pwr, the view zoom minus
     * the track zoom: view 15 and track 13 give pwr 2, so x 1000 becomes 4000, and with map-centre
     * x 4100 on a screen spanning 0 to 480 the dot lands at 4000 - 4100 + 240 = 140.
     */
    @Override
    public void drawTrail(MapDrawContext mapDrawContext, MapViewParams mapViewParams, 
                          UniqueTrack ut, int color) {
        Canvas g = mapDrawContext.getCanvas();

        if (null == _trailPaint)
            _trailPaint = new Paint();

        // The colour is applied before the null check, so the cached paint changes colour even
        // when no track is given.
        _trailPaint.setColor(color);

        if (null == ut) return;

        try {
            //Rectangular area on the canvas where the map is displayed
            CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
            int merccenterx = mapCenterMerc.X;
            int merccentery = mapCenterMerc.Y;
            int screentlx = mapDrawContext.screentlx;
            int screently = mapDrawContext.screently;
            int screenbrx = mapDrawContext.screenbrx;
            int screenbry = mapDrawContext.screenbry;
            int screencenterx = (screentlx + screenbrx) / 2;
            int screencentery = (screently + screenbry) / 2;

            int zoom = mapDrawContext.getZoomLevel();
            int pwr = zoom - ut.getZoom();
            boolean shiftLeft = true;
            // A negative difference means the view is zoomed out from the track's zoom; shifting
            // right by the magnitude divides by a power of two, and for negative values the
            // arithmetic shift rounds toward minus infinity.
            if (pwr < 0) {
                shiftLeft = false;
                pwr = -pwr;
            }
            int diam = MIN_RADIUS;

            Enumeration enumer = ut.getTrackPointsEnumeration();
            while (enumer.hasMoreElements()) {
                CanvasPoint cp = (CanvasPoint) (enumer.nextElement());
                int xc = cp.X;
                int yc = cp.Y;

                int newxc, newyc;

                if (shiftLeft) {
                    newxc = xc << pwr;
                    newyc = yc << pwr;
                } else {
                    newxc = xc >> pwr;
                    newyc = yc >> pwr;
                }
                newxc = newxc - merccenterx + screencenterx;
                newyc = newyc - merccentery + screencentery;

                // Screen bounds are half-open: a point exactly on screenbrx or screenbry is
                // skipped.
                if (newxc >= screentlx && newxc < screenbrx &&
                        newyc >= screently && newyc < screenbry) {
                    g.drawCircle(newxc, newyc, diam, _trailPaint);
                }
            }
        } catch (Exception e) {
            //Drawing errors are ignored
        }
    }

    /**
     * Draws the standard POI marker with the caller's paint and returns the y of the marker's top
     * edge (y - 6), which callers use as the tip of a bubble. The paint is left holding the inner
     * colour afterwards.
     */
    public final static int drawConcentricCircle(Canvas g, int x, int y, Paint p) {
        p.setColor(OUTER_COLOR);
        g.drawCircle((float) x, (float) y, (float) OUTER_RADIUS, p);

        p.setColor(INNER_COLOR);
        g.drawCircle((float) x, (float) y, (float) INNER_RADIUS, p);
        return y - OUTER_RADIUS;
    }
    
    /**
     * Same as drawConcentricCircle with caller-chosen colours and radii; the returned value is y
     * minus the outer radius.
     */
    public final static int drawCustomConcentricCircle(Canvas g, int x, int y, Paint p,
    		int outerColor, int innerColor, int outerRadius, int innerRadius) {
        p.setColor(outerColor);
        g.drawCircle((float) x, (float) y, (float) outerRadius, p);

        p.setColor(innerColor);
        g.drawCircle((float) x, (float) y, (float) innerRadius, p);
        return y - outerRadius;
    }

    /**
     * Highlighted marker for the index passed as bi to drawPoiCollection; returns y - 9.
     */
    private final static int drawBiggerFlashyConcentricCirlce(Canvas g, int x, int y, Paint p) {
        return drawCustomConcentricCircle(g, x, y, p, BIGGER_OUTER_COLOR, 
        		INNER_COLOR, BIGGER_OUTER_RADIUS, INNER_RADIUS);
    }

    /**
     * Builds a closed seven-point outline: the tip at (x, y), the triangle's two base corners, and
     * the box above them. With a caption measuring 59 pixels and text size 20: textWidth 60,
     * textHeight 21, bw = max(80, 20) = 80, bh = max(41, 20) = 41, so the box spans x - 40 to x +
     * 40 and y - 51 to y - 10, and the text starts at x - 30 with its baseline at y - 20.
     */
    public static void drawFilledBubble(Canvas g, int x, int y, String caption,
                                         Path bubblePath, Paint fillPaint, 
                                         Paint boundaryPaint, Paint textPaint) {        
        // Callers pass a reused path object, so it is cleared before new points are added.
        bubblePath.reset();

        int xf = x;
        int yf = y;

        int textWidth = (int) textPaint.measureText(caption, 0, caption.length()) + 1;
        int textHeight = (int) textPaint.getTextSize() + 1;

        // The max keeps the body at least twice the triangle's width and height, so a very short
        // caption still gives a bubble wider than its pointer.
        int bw = Math.max(textWidth + 2 * BUBBLE_MARGIN, 2 * TRIANGLE_WIDTH);
        int bh = Math.max(textHeight + 2 * BUBBLE_MARGIN, 2 * TRIANGLE_HEIGHT);

        int numPts = 7;
        int[] xpts = new int[numPts];
        int[] ypts = new int[numPts];

        xpts[0] = xf;
        xpts[1] = xf - TRIANGLE_WIDTH / 2;
        xpts[2] = xpts[3] = xf - bw / 2;
        xpts[4] = xpts[5] = xf + bw / 2;
        xpts[6] = xf + TRIANGLE_WIDTH / 2;

        ypts[0] = yf;
        ypts[1] = yf - TRIANGLE_HEIGHT;
        ypts[2] = yf - TRIANGLE_HEIGHT;
        ypts[3] = ypts[4] = yf - TRIANGLE_HEIGHT - bh;
        ypts[5] = ypts[6] = yf - TRIANGLE_HEIGHT;

        bubblePath.moveTo(xpts[0], ypts[0]);
        for (int i = 1; i < numPts; i++) {
            bubblePath.lineTo(xpts[i], ypts[i]);
        }
        bubblePath.lineTo(xpts[0], ypts[0]);

        // Fill first, then outline, so the border is not covered by the fill.
        g.drawPath(bubblePath, fillPaint);
        g.drawPath(bubblePath, boundaryPaint);

        // Text starts one margin inside the left edge; its baseline sits one margin above the box
        // bottom, leaving textHeight plus one margin above it inside the box.
        g.drawText(caption, x - bw / 2 + BUBBLE_MARGIN,
                (y - TRIANGLE_HEIGHT - BUBBLE_MARGIN),
                textPaint);
    }

    /**
     * Creates each POI paint and the bubble path only while still null, so repeated calls are
     * cheap and settings made at creation, including the colour read from BUBBLE_BACKGROUND_COLOR,
     * hold for the life of the instance.
     */
    private void initPoiPaints() {
        if (null == _circlePaint) {
            _circlePaint = new Paint();
            _circlePaint.setAntiAlias(true);
        }

        if (null == _bubblePaint) {
            _bubblePaint = new Paint();
			_bubblePaint.setAntiAlias(true);
            _bubblePaint.setColor(BUBBLE_BACKGROUND_COLOR);
			_bubblePaint.setStyle(Paint.Style.FILL);
        }

        if (null == _bubbleBoundaryPaint) {
            _bubbleBoundaryPaint = new Paint();
            _bubbleBoundaryPaint.setColor(0xFF000000);
            _bubbleBoundaryPaint.setStyle(Paint.Style.STROKE);
            _bubbleBoundaryPaint.setStrokeWidth(1);
            _bubbleBoundaryPaint.setAntiAlias(true);
        }

        if(null == _bubblePath) {
        	_bubblePath = new Path();
        }

        if (null == _textPaint) {
            _textPaint = new Paint();
            _textPaint.setColor(0xFF000000);
            _textPaint.setAntiAlias(true);
            _textPaint.setTextAlign(Paint.Align.LEFT);
            _textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            
            // The default text size is multiplied by the density scale once, at creation; repeated
            // calls do not compound the scaling because this block runs only while _textPaint is
            // null.
            float newTextSize = _textPaint.getTextSize();
            newTextSize = newTextSize * DeviceContext.getDensityScaleFactor();
            _textPaint.setTextSize(newTextSize);
        }

    }

    /**
     * Draws markers for indices st through end inclusive; the index equal to bi gets the larger
     * highlighted marker, and -1 highlights none. An empty collection passed as 0 to size - 1
     * gives end -1 and draws nothing, and off-screen markers are skipped with the same half-open
     * bounds as the dot trail.
     */
    @Override
    public void drawPoiCollection(MapDrawContext mapDrawContext, PoiCollection pc, 
                                  int st, int end, int bi) {

        // Ensures _circlePaint exists before any marker is drawn.
        initPoiPaints();
        Canvas g = mapDrawContext.getCanvas();

        //Rectangular area on the canvas where the map is displayed
        CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
        int merccenterx = mapCenterMerc.X;
        int merccentery = mapCenterMerc.Y;
        int screentlx = mapDrawContext.screentlx;
        int screently = mapDrawContext.screently;
        int screenbrx = mapDrawContext.screenbrx;
        int screenbry = mapDrawContext.screenbry;
        int screencenterx = (screentlx + screenbrx) / 2;
        int screencentery = (screently + screenbry) / 2;

        int zoom = mapDrawContext.getZoomLevel();
        int pwr = zoom - pc.getZoom();
        boolean shiftLeft = true;
        if (pwr < 0) {
            shiftLeft = false;
            pwr = -pwr;
        }

        int sz = pc.getSize();
        for (int i = st; i <= end; i++) {
            Poi p = pc.elementAt(i);
            int x = p.getX();
            int y = p.getY();

            int newxc, newyc;

            if (shiftLeft) {
                newxc = x << pwr;
                newyc = y << pwr;
            } else {
                newxc = x >> pwr;
                newyc = y >> pwr;
            }
            newxc = newxc - merccenterx + screencenterx;
            newyc = newyc - merccentery + screencentery;

            if (newxc >= screentlx && newxc < screenbrx &&
                    newyc >= screently && newyc < screenbry) {
                if (i != bi) {
                    drawConcentricCircle(g, newxc, newyc, _circlePaint);
                } else {
                    drawBiggerFlashyConcentricCirlce(g, newxc, newyc, _circlePaint);
                }
            }
        }
    }

    /**
     * Draws the collection for the given mode. For mode 1 a range that starts below 0 or ends past
     * the last element aborts the whole draw rather than being clamped.
     */
    @Override
    public void drawPois(PoiDrawInfo pdi, MapDrawContext mapDrawContext, short mode) {
        PoiCollection pc = pdi.getPoisForMode(mode);
        int st, end;
        st = 0;
        end = pc.getSize() - 1;

        //Route mode draws only the selected index range
        if (1 == mode) {
            st = pdi.getStartIndex();
            end = pdi.getEndIndex();

            if (st < 0 || end >= pc.getSize()) {
                return;
            }
        }
        drawPoiCollection(mapDrawContext, pc, st, end, -1);
    }

    /**
     * Returns the index of the visible POI in st..end that is closest to the touch (x, y) by
     * Manhattan distance among those inside the touch box, or -1. For a touch at (100, 100), a POI
     * drawn at (110, 95) scores 10 + 5 = 15.
     */
    private int findPointInCollectionToBubble(MapDrawContext mapDrawContext, 
    		PoiCollection pc, int x, int y, int st, int end) {
        CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
        int merccenterx = mapCenterMerc.X;
        int merccentery = mapCenterMerc.Y;
        int screentlx = mapDrawContext.screentlx;
        int screently = mapDrawContext.screently;
        int screenbrx = mapDrawContext.screenbrx;
        int screenbry = mapDrawContext.screenbry;
        int screencenterx = (screentlx + screenbrx) / 2;
        int screencentery = (screently + screenbry) / 2;

        int zoom = mapDrawContext.getZoomLevel();
        int pwr = zoom - pc.getZoom();
        boolean shiftLeft = true;
        if (pwr < 0) {
            shiftLeft = false;
            pwr = -pwr;
        }

        int sz = pc.getSize();
        int foundIndex = -1;
        int offsetxc = x - HALF_CENTER_RECTANGLE_WIDTH;
        int offsetyc = y - HALF_CENTER_RECTANGLE_HEIGHT;
        // The starting best is the screen's width plus height plus 10, larger than the Manhattan
        // distance between any two points of the screen rectangle, so the first hit always
        // replaces it.
        int currAreaCovered = Math.abs(screenbry - screently) + 
								Math.abs(screenbrx - screentlx);
        currAreaCovered = 10 + currAreaCovered;
        int numEncountered = 0;
        for (int i = st; i <= end; i++) {
            Poi p = pc.elementAt(i);
            int xc = p.getX();
            int yc = p.getY();

            int newxc, newyc;

            if (shiftLeft) {
                newxc = xc << pwr;
                newyc = yc << pwr;
            } else {
                newxc = xc >> pwr;
                newyc = yc >> pwr;
            }

            newxc = newxc - merccenterx + screencenterx;
            newyc = newyc - merccentery + screencentery;

            if (newxc >= screentlx && newxc < screenbrx &&
                    newyc >= screently && newyc < screenbry) {

                //See if the newxc, newyc falls within the CENTER_RECTANGLE_WIDTH
                //and CENTER_RECTANGLE_HEIGHT of the offsetx and offsety. If yes,
                //track the one that is closest
                if (MathUtil.getPointInRectangle(offsetxc, offsetyc,
                        CENTER_RECTANGLE_WIDTH, CENTER_RECTANGLE_HEIGHT,
                        newxc, newyc)) {
                    int newAreaCovered = Math.abs((x - newxc)) +
                            Math.abs((y - newyc));
                    // Strict less-than keeps the earlier index when two points are equally close.
                    if (newAreaCovered < currAreaCovered) {
                        currAreaCovered = newAreaCovered;
                        foundIndex = i;
                    }
                    numEncountered += 1;
                    // The early exit returns the best of the first four hits, even if a closer
                    // point appears later in the range.
                    if (numEncountered >= MAX_NUM_POINTS_TO_RESOLVE) return foundIndex;
                }
            }
        }
        return foundIndex;
    }

    /**
     * A null collection gives -1; otherwise the whole collection is searched.
     */
    @Override
    public int findPointToBubble(MapDrawContext mapDrawContext, PoiCollection pc, int x, int y) {

        if (null == pc) return -1;

        return findPointInCollectionToBubble(mapDrawContext, pc, x, y, 0, pc.getSize() - 1);
    }

    /**
     * Mode 1 limits the search the same way drawPois limits drawing, and an invalid range yields
     * -1 instead of a search.
     */
    @Override
    public int findPointToBubble(MapDrawContext mapDrawContext, PoiDrawInfo pdi, int mode, int x, int y) {

        PoiCollection pc = pdi.getPoisForMode(mode);

        if (null == pc) return -1;

        int st, end;
        st = 0;
        end = pc.getSize() - 1;

        //Route mode searches only the selected index range
        if (1 == mode) {
            st = pdi.getStartIndex();
            end = pdi.getEndIndex();

            if (st < 0 || end >= pc.getSize()) {
                return -1;
            }
        }
        return findPointInCollectionToBubble(mapDrawContext, pc, x, y, st, end);
    }

    /**
     * Projects the current location with the map-centre offset only, applying no zoom shift, and
     * tests it against the touch box; with no current location it returns false.
     */
    @Override
    public boolean isCurrentLocationClicked(MapDrawContext mapDrawContext, int x, int y) {
        CanvasPoint currLocationMerc = mapDrawContext.getCurrLocationMerc();
		if ( currLocationMerc != null ) {
			int screentlx = mapDrawContext.screentlx;
			int screently = mapDrawContext.screently;
			int screenbrx = mapDrawContext.screenbrx;
			int screenbry = mapDrawContext.screenbry;
			int screencenterx = (screentlx + screenbrx) / 2;
			int screencentery = (screently + screenbry) / 2;
			CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
			return MathUtil.getPointInRectangle(x - HALF_CENTER_RECTANGLE_WIDTH, y - HALF_CENTER_RECTANGLE_HEIGHT,
					CENTER_RECTANGLE_WIDTH, CENTER_RECTANGLE_HEIGHT,
					( currLocationMerc.X - mapCenterMerc.X + screencenterx ),
					( currLocationMerc.Y - mapCenterMerc.Y + screencentery ) );
		}
		return false;
    }

    /**
     * Only state 1 draws anything: a marker at the touch point and a bubble whose tip rests on the
     * marker's top edge.
     */
    @Override
    public void paintPoiCreateInfo(MapDrawContext mapDrawContext, PoiCreateInfo pci) {
        Canvas g = null;
        //State 1: a new waypoint is being created
        if (pci._state == 1) {
            g = mapDrawContext.g;

            initPoiPaints();

            int xc = pci._xscreen;
            int yc = pci._yscreen;

            // yc becomes the marker's top (y - 6), so the bubble tip touches the circle instead of
            // covering its centre.
            yc = drawConcentricCircle(g, xc, yc, _circlePaint);
            drawFilledBubble(g, xc, yc, "Click for New WayPoint", _bubblePath,
                    _bubblePaint, _bubbleBoundaryPaint, _textPaint);
        }
    }

    /**
     * Draws a label in a box centred on (x, y). Widths are halved with integer division before
     * becoming floats: a 40-pixel measure gives strl 41 and (41 + 4) / 2 = 22, so the box spans x
     * - 22 to x + 22. The foreground paint draws both the outline and the text, and the return
     * value is y minus that half-width.
     */
    public static int drawMarker(Canvas g, String label, int x, int y, 
            Paint textForegroundPaint, Paint textBackgroundPaint) {

        int xc = x;
        int yc = y;

        int strl = (int) textForegroundPaint.measureText(label, 0, label.length()) + 1;
        int strh = (int) (textForegroundPaint.getTextSize()) + 1;

        float halfwidth = (strl + TOTAL_MARGIN_LENGTH)/2;
        float halfheight = (strh + TOTAL_MARGIN_LENGTH)/2;

        float minx = xc - halfwidth;
        float maxx = xc + halfwidth;
        float miny = yc - halfheight;
        float maxy = yc + halfheight;

        g.drawRect(minx, miny, maxx, maxy, textBackgroundPaint);
        g.drawRect(minx, miny, maxx, maxy, textForegroundPaint);

        g.drawText(label, xc - strl/2, yc + strh/2, textForegroundPaint);

        return (int) (yc - halfwidth);
    }

	/**
	 * Draws a label box whose top edge sits 2 pixels above y and which hangs below it: with text
	 * size 20 the height is 21 + 4 = 25, so the box spans y - 2 to y + 25 and the baseline is y +
	 * 21. The foreground paint colours only the text and the boundary paint draws the outline; the
	 * box top, y - 2, is returned.
	 */
	public static int drawMarkerCenterTop(Canvas g, String label, int x, int y, 
		Paint textForegroundPaint, Paint textBackgroundPaint, Paint textBoundaryPaint) {

		int xc = x;
		int yc = y;

		int strl = (int) textForegroundPaint.measureText(label, 0, label.length()) + 1;
		int strh = (int) (textForegroundPaint.getTextSize()) + 1;

		float halfwidth = (strl + TOTAL_MARGIN_LENGTH)/2;
		float fullheight = strh + TOTAL_MARGIN_LENGTH;

		float minx = xc - halfwidth;
		float maxx = xc + halfwidth;
		float miny = yc - HALF_MARGIN_LENGTH;
		float maxy = yc + fullheight;

		g.drawRect(minx, miny, maxx, maxy, textBackgroundPaint);
		g.drawRect(minx, (yc - HALF_MARGIN_LENGTH), maxx, maxy, textBoundaryPaint);

		g.drawText(label, xc - strl/2, yc + strh, textForegroundPaint);

		return (yc - HALF_MARGIN_LENGTH);
	}

	/**
	 * Draws the crosshair circle at the centre of the screen rectangle; showDiff lengthens the
	 * outward ticks.
	 */
	@Override
	public void drawCenterCircle(MapDrawContext mapDrawContext, boolean showDiff) {
		Canvas g = mapDrawContext.getCanvas();

		int screentlx = mapDrawContext.screentlx;
		int screently = mapDrawContext.screently;
		int screenbrx = mapDrawContext.screenbrx;
		int screenbry = mapDrawContext.screenbry;
		int centerx = (screentlx + screenbrx) / 2;
		int centery = (screently + screenbry) / 2;

		drawCircleWithDashes(g,
					centerx, centery, getCenterCircleRadius(),
					getInwardsDelta(), getOutwardsDelta(showDiff));
	}

	/**
	 * Computes the density-scaled radius on first use and caches it, with -1 meaning unset; at
	 * scale 1.5, 5 × 1.5 = 7.5 truncates to 7. Later changes to the scale factor are not seen.
	 */
	private int getCenterCircleRadius() {
		//Calculate the center circle radius if not yet done
		if ( -1 == _centerCircleRadius ) {
			_centerCircleRadius = (int)(MAP_CENTER_CIRCLE_RADIYS * DeviceContext.getDensityScaleFactor());
		}
		return _centerCircleRadius;
	}

	/**
	 * Cached like the radius: at scale 1.5, 2 × 1.5 truncates to 3.
	 */
	private int getInwardsDelta() {
		//Calculate inwards delta if not yet done
		if ( -1 == _inwardsDelta ) {
			_inwardsDelta = (int)(LINE_DELTA * DeviceContext.getDensityScaleFactor());
		}
		return _inwardsDelta;
	}

	/**
	 * Without showDiff the outward ticks match the inward ones; with it they use a separate cached
	 * 40 × scale length, 60 at scale 1.5.
	 */
	private int getOutwardsDelta(boolean showDiff) {
		int  outDelta;

		if (!showDiff) {
			outDelta = getInwardsDelta();
		} else {
			//Calculate outwards showDiff delta if not yet done
			if ( _outwardsLongerDelta == -1 ) {
				_outwardsLongerDelta = (int)(40 * DeviceContext.getDensityScaleFactor());
			}
			outDelta = _outwardsLongerDelta;
		}
		return outDelta;
	}

    /**
     * Draws the circle and four ticks at its right, left, top and bottom crossings, each reaching
     * inwardDelta inside the circle and outwardDelta outside; with radius 7, inward 3 and outward
     * 60, the right tick runs from x + 4 to x + 67.
     */
    private void drawCircleWithDashes(Canvas g, int x, int y, int radius,
                                        int inwardDelta, int outwardDelta) {
        float xf, yf;
        xf = (float) x;
        yf = (float) y;

		g.drawCircle(xf, yf, radius, _thinBoundaryPaint);

        int minx = x - radius;
        int maxx = x + radius;
        int miny = y - radius;
        int maxy = y + radius;

        //Paint Width
        g.drawLine(maxx - inwardDelta, yf, maxx + outwardDelta, yf, _thinBoundaryPaint);
        g.drawLine(minx - outwardDelta, yf, minx + inwardDelta, yf, _thinBoundaryPaint);

        //Paint Height
        g.drawLine(xf, miny - outwardDelta, xf, miny + inwardDelta, _thinBoundaryPaint);
        g.drawLine(xf, maxy - inwardDelta, xf, maxy + outwardDelta, _thinBoundaryPaint);
    }


	/**
	 * Shared 6-pixel stroke paint for every trail and route line; callers set its colour on each
	 * use, and drawEditableRoutePath sets and then clears a path effect on it.
	 */
	private Paint getLineTrailPaint() {
		// Set up lineTrailPaint.
		if ( _lineTrailPaint == null ) {
			_lineTrailPaint = new Paint();
			_lineTrailPaint.setAntiAlias(true);
			_lineTrailPaint.setStyle(Paint.Style.STROKE);
			_lineTrailPaint.setStrokeWidth(6);
		}
		return _lineTrailPaint;
	}

	/**
	 * Label paints are created on first use and reused; unlike _textPaint, this foreground paint
	 * keeps the default text size with no density scaling.
	 */
	private Paint getTextForegroundPaint() {
		// Create text Foreground Paint if not yet done
		if ( _textFgPaint == null ) {
			_textFgPaint = new Paint();
			_textFgPaint.setColor(0xFF000000);
			_textFgPaint.setAntiAlias(true);
			_textFgPaint.setTextAlign(Paint.Align.LEFT);
			_textFgPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return _textFgPaint;
	}

	private Paint getTextBackgroundPaint() {
		// Create text Background paint if not yet done
		if ( _textBgPaint == null ) {
			_textBgPaint = new Paint();
			_textBgPaint.setAntiAlias(true);
			_textBgPaint.setColor(0xFFFFFFFF);
			_textBgPaint.setStyle(Paint.Style.FILL);
		}
		return _textBgPaint;
	}

	private Paint getTextBoundaryPaint() {
		// Create text Boundary paint if not yet done
		if ( _textBoundaryPaint == null ) {
			_textBoundaryPaint = new Paint();
			_textBoundaryPaint.setAntiAlias(true);
			_textBoundaryPaint.setColor(0xFF000000);
			_textBoundaryPaint.setStyle(Paint.Style.STROKE);
		}
		return _textBoundaryPaint;
	}

    /**
     * Draws a track as line segments, optionally labelling each with its distance and bearing, and
     * optionally joining the end of the last edge to the track's end node. Labels need both edge
     * vectors to exist and the preference to be enabled.
     */
    @Override
    public void drawTrail(MapDrawContext mapDrawContext, MapViewParams mapViewParams, 
                          EdgeUniqueTrack ut, int lineTrailColor, boolean drawLineToCenter) {
        Canvas g = mapDrawContext.getCanvas();

		// Set up lineTrailPaint.
		Paint lineTrailPaint = getLineTrailPaint();
		lineTrailPaint.setColor(lineTrailColor);

        if (null == ut) return;

        try {
            //Fetch the edgeDistances and directions
            FloatVector edgeDistances = ut.getEdgeDistances();
            FloatVector edgeDirections = ut.getEdgeDirections();

            // Stays -1 when there are no distances; labels are then off anyway because they need
            // both vectors.
            int numElements = -1;

            if (null != edgeDistances) {
                numElements = edgeDistances.getSize();
            }

            TrackStorePreferences trackStorePreferences = TrackStorePreferences.getInstance();
            int drawEdgeDistAndBearing = 0;
            if (null != edgeDistances && null != edgeDirections) {
                //Check if this needs to be drawn
                if (trackStorePreferences.getDrawEdgeDistAndDirection()) {
                    drawEdgeDistAndBearing = 1;
                }
            }

            String distanceUnits = null;
            Paint textForegroundPaint = null;
            Paint textBackgroundPaint = null;
            Paint textBoundaryPaint = null;

            // Units and label paints are fetched only when labels will be drawn and stay null
            // otherwise; the label branch below checks the same flag.
            if (drawEdgeDistAndBearing == 1) {
                distanceUnits = trackStorePreferences.getDistanceUnits();

                textForegroundPaint = getTextForegroundPaint();
                textBackgroundPaint = getTextBackgroundPaint();
                textBoundaryPaint = getTextBoundaryPaint();
            }

            //Rectangular area on the canvas where the map is displayed
            CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
            int merccenterx = mapCenterMerc.X;
            int merccentery = mapCenterMerc.Y;
            int screentlx = mapDrawContext.screentlx;
            int screently = mapDrawContext.screently;
            int screenbrx = mapDrawContext.screenbrx;
            int screenbry = mapDrawContext.screenbry;
            int screencenterx = (screentlx + screenbrx) / 2;
            int screencentery = (screently + screenbry) / 2;

            int zoom = mapDrawContext.getZoomLevel();
            int pwr = zoom - ut.getZoom();
            boolean shiftLeft = true;
            if (pwr < 0) {
                shiftLeft = false;
                pwr = -pwr;
            }

            Enumeration enumer = ut.getEdgesEnumeration();
			// Starts at -1 and is incremented before use, so the first edge has index 0 and
			// matches element 0 of the distance and direction vectors.
			int segmentCount = -1;
            while (enumer.hasMoreElements()) {
                EdgeUniqueTrack.Edge e = (EdgeUniqueTrack.Edge) (enumer.nextElement());
				segmentCount++;
                int sx = e.x1;
                int sy = e.y1;
                int ex = e.x2;
                int ey = e.y2;

                int sxt, syt, ext, eyt;

                if (shiftLeft) {
                    sxt = sx << pwr;
                    syt = sy << pwr;
                    ext = ex << pwr;
                    eyt = ey << pwr;
                } else {
                    sxt = sx >> pwr;
                    syt = sy >> pwr;
                    ext = ex >> pwr;
                    eyt = ey >> pwr;
                }
                sxt = sxt - merccenterx + screencenterx;
                syt = syt - merccentery + screencentery;
                ext = ext - merccenterx + screencenterx;
                eyt = eyt - merccentery + screencentery;
                boolean draw = true;

                //See if both of the points are not inside the screen rectangle
                if ((sxt < screentlx && sxt >= screenbrx) || (syt < screently && syt >= screenbry)) {
                    draw = false;
                }

                if (!draw && (ext >= screentlx || ext < screenbrx) && (eyt >= screently || eyt < screenbry)) {
                    draw = true;
                }

                if (draw) {
                    g.drawLine(sxt, syt, ext, eyt, lineTrailPaint);

					// Edges past the number of stored distances get no label, so a shorter
					// distance vector suppresses labels instead of being read past its end.
					if ((drawEdgeDistAndBearing == 1) && (segmentCount < numElements)) {
						// The label is centred horizontally on the segment midpoint with its box
						// top 2 pixels above it; with ends at (0, 0) and (100, 50) it hangs from
						// (50, 25).
						int xc = (sxt + ext)/2;
						int yc = (syt + eyt)/2;

						float currEdgeDistance = edgeDistances.elementAt(segmentCount);
						float currEdgeDirection = edgeDirections.elementAt(segmentCount);

						String distanceStr = (trackStorePreferences.getDistance(currEdgeDistance)) + " " + distanceUnits;
						String directionStr = trackStorePreferences.getBearing(currEdgeDirection);
						
						String helpStr = distanceStr + ", " + directionStr;

						drawMarkerCenterTop(g, helpStr, xc, yc, textForegroundPaint, 
										textBackgroundPaint, textBoundaryPaint);	
					}
                }

            }

            // The connecting line starts at the last edge's end point; with no edges it falls back
            // to the start node, and if neither exists nothing is drawn.
            if (drawLineToCenter) {
                //Draw the end point if possible
                CanvasPoint endNodeCP = ut.getEndNode();
                if (null != endNodeCP) {
                    Vector edges = ut.getEdges();
                    boolean startNodeOK = false;
                    int startNodeXt = -1;
                    int startNodeYt = -1;
                    if (null != edges) {
                        int vecsz = edges.size();
                        if (vecsz > 0) {
                            EdgeUniqueTrack.Edge lastEdge = (EdgeUniqueTrack.Edge) edges.elementAt(vecsz - 1);
                            startNodeXt = lastEdge.x2;
                            startNodeYt = lastEdge.y2;
                            startNodeOK = true;
                        }
                    }
                    if (!startNodeOK) {
                        CanvasPoint startNodeCP = ut.getStartNode();
                        if (null != startNodeCP) {
                            startNodeXt = startNodeCP.X;
                            startNodeYt = startNodeCP.Y;
                            startNodeOK = true;
                        }
                    }

                    if (startNodeOK) {

                        int endNodeXt = endNodeCP.X;
                        int endNodeYt = endNodeCP.Y;

                        // Both endpoints are in the track's stored coordinates, so they get the
                        // same zoom shift and screen offset as the edges.
                        if (shiftLeft) {
                            startNodeXt = startNodeXt << pwr;
                            startNodeYt = startNodeYt << pwr;
                            endNodeXt = endNodeXt << pwr;
                            endNodeYt = endNodeYt << pwr;
                        } else {
                            startNodeXt = startNodeXt >> pwr;
                            startNodeYt = startNodeYt >> pwr;
                            endNodeXt = endNodeXt >> pwr;
                            endNodeYt = endNodeYt >> pwr;
                        }
                        startNodeXt = startNodeXt - merccenterx + screencenterx;
                        startNodeYt = startNodeYt - merccentery + screencentery;
                        endNodeXt = endNodeXt - merccenterx + screencenterx;
                        endNodeYt = endNodeYt - merccentery + screencentery;

                        boolean draw = false;
                        //See if either of the points is inside the screen rectangle
                        if ((startNodeXt >= screentlx || startNodeXt < screenbrx) &&
                            (startNodeYt >= screently || startNodeYt < screenbry)) {
                            draw = true;
                        }

                        if (!draw && (endNodeXt >= screentlx || endNodeXt < screenbrx) &&
                            (endNodeYt >= screently || endNodeYt < screenbry)) {
                            draw = true;
                        }
                        if (draw) {
                            g.drawLine(startNodeXt, startNodeYt, endNodeXt, endNodeYt, lineTrailPaint);
                        }
                    }
                }
            }

        } catch (Exception e) {
            //Drawing errors are ignored
        }
    }

	/**
	 * Built once: 5-pixel dashes with 5-pixel gaps, phase 0.
	 */
	private DashPathEffect getDashPathEffect() {
		if (null == _dpe) {
			float cellSpacing = 5;
			_dpe = new DashPathEffect(new float[] {cellSpacing, cellSpacing}, 0);
		}
		return _dpe;
	}

    /**
     * Draws the route as segments between consecutive vertices, with optional marker circles at
     * vertices, optional distance and bearing labels and, when extendToCenter is 1, a dashed
     * segment from the last vertex to the screen centre. disableLabelDrawing turns every label off
     * regardless of the preference.
     */
    private void drawEditableRoutePath(MapDrawContext mapDrawContext, MapViewParams mapViewParams, 
                          EditableRoute editableRoute, int lineTrailColor, 
						  int extendToCenter, boolean drawVertices, boolean disableLabelDrawing) {
		//Some of this code to draw the distance and direction is the same as in drawTrail
		//Hence if any fixes etc happens to this code remember to makes changes over there

        //Fetch the edgeDistances and directions
        FloatVector edgeDistances = editableRoute.getEdgeDistances();
        FloatVector edgeDirections = editableRoute.getEdgeDirections();

        int numElements = -1;

        if (null != edgeDistances) {
            numElements = edgeDistances.getSize();
        }

        TrackStorePreferences trackStorePreferences = TrackStorePreferences.getInstance();
		int drawEdgeDistAndBearing = 0;
		if (trackStorePreferences.getDrawEdgeDistAndDirection()
			&& ( !disableLabelDrawing )) {
			drawEdgeDistAndBearing = 1;
		}
		String distanceUnits = null;
        Paint textForegroundPaint = null;
        Paint textBackgroundPaint = null;
        Paint textBoundaryPaint = null;
		if (drawEdgeDistAndBearing == 1) {

			distanceUnits = trackStorePreferences.getDistanceUnits();

			textForegroundPaint = getTextForegroundPaint();
			textBackgroundPaint = getTextBackgroundPaint();
			textBoundaryPaint = getTextBoundaryPaint();
		}			

        Canvas g = mapDrawContext.getCanvas();

		// Set up lineTrailPaint.
		Paint lineTrailPaint = getLineTrailPaint();
		lineTrailPaint.setColor(lineTrailColor);

        //Rectangular area on the canvas where the map is displayed
        CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
        int merccenterx = mapCenterMerc.X;
        int merccentery = mapCenterMerc.Y;
        int screentlx = mapDrawContext.screentlx;
        int screently = mapDrawContext.screently;
        int screenbrx = mapDrawContext.screenbrx;
        int screenbry = mapDrawContext.screenbry;
        int screencenterx = (screentlx + screenbrx) / 2;
        int screencentery = (screently + screenbry) / 2;

        int zoom = mapDrawContext.getZoomLevel();
        int pwr = zoom - editableRoute.getZoom();
        boolean shiftLeft = true;
        if (pwr < 0) {
            shiftLeft = false;
            pwr = -pwr;
        }

        IntVector mercXArray = editableRoute.getMercxArray();
        IntVector mercYArray = editableRoute.getMercyArray();
        int size = mercXArray.getSize();

        // Mismatched coordinate arrays throw; drawEditableRoute's handler catches this, while
        // drawAugmentedRoute lets it reach its caller.
        if (size != mercYArray.getSize()) {
            throw new IllegalStateException("Number of mercx and mercy coordinates " +
                    "must be same.");
        }

        // An empty route draws nothing, not even the centre extension.
        if (0 == size) {
            return;
        }

        // Only the first size entries of the raw arrays are read.
        int[] xRawPoints = mercXArray.getRawArray();
        int[] yRawPoints = mercYArray.getRawArray();

        int sx = xRawPoints[0];
        int sy = yRawPoints[0];

        int sxt, syt;

        if (shiftLeft) {
            sxt = sx << pwr;
            syt = sy << pwr;
        } else {
            sxt = sx >> pwr;
            syt = sy >> pwr;
        }

        sxt = sxt - merccenterx + screencenterx;
        syt = syt - merccentery + screencentery;
		
		// The first vertex is marked unconditionally; later vertices are marked only when the
		// segment ending at them is drawn. _circlePaint must already exist, which
		// drawEditableRoute ensures by calling initPoiPaints.
		if (drawVertices) drawConcentricCircle(g, sxt, syt, _circlePaint);

		for ( int i=1; i < size; i++ ) {
			// Segment i runs from vertex i - 1 to vertex i, so its label uses element i - 1 of the
			// distance and direction vectors.
			int elementNum = i - 1;

            int ex = xRawPoints[i];
            int ey = yRawPoints[i];

            boolean draw = true;
            //See if both of the points are not inside the screen rectangle
            if ((sxt < screentlx && sxt >= screenbrx) || (syt < screently && syt >= screenbry)) {
                draw = false;
            }

            int ext, eyt;

            if (shiftLeft) {
                ext = ex << pwr;
                eyt = ey << pwr;
            } else {
                ext = ex >> pwr;
                eyt = ey >> pwr;
            }
            ext = ext - merccenterx + screencenterx;
            eyt = eyt - merccentery + screencentery;

            if (!draw && (ext >= screentlx || ext < screenbrx) && (eyt >= screently || eyt < screenbry)) {
                draw = true;
            }

			if (draw) {
				g.drawLine(sxt, syt, ext, eyt, lineTrailPaint);

				if (drawVertices) drawConcentricCircle(g, ext, eyt, _circlePaint);

				if ( ( 1 == drawEdgeDistAndBearing ) && ( elementNum < numElements ) ) {
					int xc = (sxt + ext) / 2;
					int yc = (syt + eyt) / 2;

					float currEdgeDistance = edgeDistances.elementAt(elementNum);
					float currEdgeDirection = edgeDirections.elementAt(elementNum);

					String distanceStr = (trackStorePreferences.getDistance(currEdgeDistance)) + " " + distanceUnits;
					String directionStr = trackStorePreferences.getBearing(currEdgeDirection);

					String helpStr = distanceStr + ", " + directionStr;

					drawMarkerCenterTop(g, helpStr, xc, yc, textForegroundPaint, 
							textBackgroundPaint, textBoundaryPaint);	

				}
			}

            //The end point becomes the start of the next segment
            sxt = ext;
            syt = eyt;
        }

		// After the loop sxt and syt hold the last vertex's screen position, where the dashed
		// extension starts.
		if (extendToCenter == 1) {
			//Draw line to center
			lineTrailPaint.setPathEffect(getDashPathEffect());

			g.drawLine(sxt, syt, screencenterx, screencentery, lineTrailPaint);

			// The dash effect is cleared at once because the line paint is shared; left set, it
			// would dash every later trail and route line.
			lineTrailPaint.setPathEffect(null);

			if (drawEdgeDistAndBearing == 1 && !disableLabelDrawing) {

				int xc = (sxt + screencenterx)/2;
				int yc = (syt + screencentery)/2;

				FloatVector longitudes = editableRoute.getLongitudeArray();
				FloatVector latitudes = editableRoute.getLatitudeArray();

				// The last longitude's index is also used for the latitudes, so both arrays are
				// expected to have the same length.
				int numLats = longitudes.getSize();

				float currLatitude = latitudes.elementAt(numLats - 1);
				float currLongitude = longitudes.elementAt(numLats - 1);

				// The distance label is the geographic distance from the last vertex's latitude
				// and longitude to the map centre, not the on-screen length of the dashed line.
				WGS84Position centerWGS84 = mapDrawContext.getMapCenter().getAsWGS84Position();

				double dist = (float) Point.distanceLatLong(currLatitude,
					  currLongitude, (float)centerWGS84.latitude, (float)centerWGS84.longitude);

				// Distances below 0.01 get no label, which hides it when the last vertex is at or
				// very near the centre.
				if (dist >= 0.01){

					// The bearing comes from screen positions with y negated, so upward on screen
					// counts as positive; the last vertex is passed first and the screen centre
					// second.
					float currEdgeDirection = (float)(BearingUtil.getCourseFromPosition
						((-syt), sxt,	(-screencentery), screencenterx));

					String distanceStr = (trackStorePreferences.getDistance(dist)) + " " + distanceUnits;
					String directionStr = trackStorePreferences.getBearing(currEdgeDirection);
					String helpStr = distanceStr + ", " + directionStr;

					drawMarkerCenterTop(g, helpStr, xc, yc, textForegroundPaint, 
									textBackgroundPaint, textBoundaryPaint);	
				}
			}		
		}
    }

    /**
     * Initializes the POI paints first because vertex markers use _circlePaint; vertices are drawn
     * and labels follow the preference. Along-route waypoints are drawn after the path, so their
     * markers sit on top of the line, with none highlighted.
     */
    @Override
    public void drawEditableRoute(MapDrawContext mapDrawContext, MapViewParams mapViewParams, 
                          EditableRoute editableRoute, int lineTrailColor, int extendToCenter) {

		initPoiPaints();

        if (null == editableRoute) return;

        try {
			drawEditableRoutePath(mapDrawContext, mapViewParams, editableRoute, lineTrailColor, extendToCenter, true, false);
			//Draw along route WayPoints
			PoiCollection alongRouteWayPoints = editableRoute.getAlongRouteWayPoints();
			if (null != alongRouteWayPoints) {
				drawPoiCollection(mapDrawContext, alongRouteWayPoints, 0, 
						alongRouteWayPoints.getSize() - 1, -1);
			}

        } catch (Exception e) {
            //Drawing errors are ignored
        }
    }

    /**
     * Writes the result into modeAndIndex, which needs at least two slots: mode 0 with a vertex
     * index, mode 1 with an along-route waypoint index, or -1 in both when nothing is hit.
     */
    @Override
    public void getPointClickedOnEditableRoute(MapDrawContext mapDrawContext, 
            EditableRoute editableRoute, int x, int y, int[] modeAndIndex) {
        // Both slots are reset first, so a miss leaves -1, -1 even if the array held an earlier
        // result.
        modeAndIndex[0] = -1;
        modeAndIndex[1] = -1;

        //Rectangular area on the canvas where the map is displayed
        CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
        int merccenterx = mapCenterMerc.X;
        int merccentery = mapCenterMerc.Y;
        int screentlx = mapDrawContext.screentlx;
        int screently = mapDrawContext.screently;
        int screenbrx = mapDrawContext.screenbrx;
        int screenbry = mapDrawContext.screenbry;
        int screencenterx = (screentlx + screenbrx) / 2;
        int screencentery = (screently + screenbry) / 2;

        int zoom = mapDrawContext.getZoomLevel();
        int pwr = zoom - editableRoute.getZoom();
        boolean shiftLeft = true;
        if (pwr < 0) {
            shiftLeft = false;
            pwr = -pwr;
        }

        IntVector mercxArray = editableRoute.getMercxArray();
        IntVector mercyArray = editableRoute.getMercyArray();
        int size = mercxArray.getSize();

        int clickedPointIndex = -1;

        int offsetxc = x - HALF_CENTER_RECTANGLE_WIDTH;
        int offsetyc = y - HALF_CENTER_RECTANGLE_HEIGHT;
        int currAreaCovered = Math.abs(screenbry - screently) +
				Math.abs(screenbrx - screentlx);
        currAreaCovered = 10 + currAreaCovered;
        int numEncountered = 0;

        // Vertices are scanned from last to first, so the four-hit limit favours later vertices,
        // and among equally close ones the higher index wins.
        for (int i = size - 1; i >= 0; i--) {
            int xc = mercxArray.elementAt(i);
            int yc = mercyArray.elementAt(i);

            int newxc, newyc;

            if (shiftLeft) {
                newxc = xc << pwr;
                newyc = yc << pwr;
            } else {
                newxc = xc >> pwr;
                newyc = yc >> pwr;
            }

            newxc = newxc - merccenterx + screencenterx;
            newyc = newyc - merccentery + screencentery;

            if (newxc >= screentlx && newxc < screenbrx &&
                    newyc >= screently && newyc < screenbry) {

                //See if the newxc, newyc falls within the CENTER_RECTANGLE_WIDTH
                //and CENTER_RECTANGLE_HEIGHT of the offsetx and offsety. If yes,
                //track the one that is closest
                if (MathUtil.getPointInRectangle(offsetxc, offsetyc,
                        CENTER_RECTANGLE_WIDTH, CENTER_RECTANGLE_HEIGHT,
                        newxc, newyc)) {
                    int newAreaCovered = Math.abs((x - newxc)) +
                            Math.abs((y - newyc));
                    if (newAreaCovered < currAreaCovered) {
                        currAreaCovered = newAreaCovered;
                        clickedPointIndex = i;
                    }
                    numEncountered += 1;
                    if (numEncountered >= MAX_NUM_POINTS_TO_RESOLVE) break;
                }
            }
        }

        // A vertex hit returns at once, so along-route waypoints are searched only when no vertex
        // is inside the touch box.
        if (-1 != clickedPointIndex) {
            //Mode 0: route point
            modeAndIndex[0] = 0;
            modeAndIndex[1] = clickedPointIndex;
            return;
        }

		PoiCollection alongRouteWayPoints = editableRoute.getAlongRouteWayPoints();

		if (null != alongRouteWayPoints) {
			int poiIndex  = findPointInCollectionToBubble(mapDrawContext, alongRouteWayPoints, 
									  x, y, 0, alongRouteWayPoints.getSize() -1 );
			if (-1 != poiIndex) {
				//Mode 1: along route WayPoint
				modeAndIndex[0] = 1;
				modeAndIndex[1] = poiIndex;
			}			
		}

    }

	/**
	 * Draws the route path without vertex circles, labels or centre extension, then the route
	 * points with the index from getUserIntData highlighted, then the along-route waypoints.
	 * editableRoute is read without a null check, so callers must pass one.
	 */
	@Override
	public void drawAugmentedRoute(MapDrawContext mapDrawContext, MapViewParams mapViewParams, 
                          EditableRoute editableRoute, int lineTrailColor) {

        drawEditableRoutePath(mapDrawContext, mapViewParams, editableRoute, lineTrailColor, 
				0, false, true);

        PoiCollection routePoints = editableRoute.getRoutePoints();
        if (null != routePoints) {
			drawPoiCollection(mapDrawContext, routePoints, 0, 
					routePoints.getSize() - 1, editableRoute.getUserIntData());
		}

        PoiCollection alongRouteWayPoints = editableRoute.getAlongRouteWayPoints();
		if (null != alongRouteWayPoints) {
            drawPoiCollection(mapDrawContext, alongRouteWayPoints, 0,
                    alongRouteWayPoints.getSize() - 1, -1);
		}
	}

	/**
	 * Route points are tested before along-route waypoints and a hit on one returns immediately;
	 * both searches use the same touch box and four-hit limit as findPointToBubble.
	 */
	@Override
	public void getPointClickedOnAugmentedRoute(MapDrawContext mapDrawContext, 
            EditableRoute editableRoute, int x, int y, int[] modeAndIndex) {
        modeAndIndex[0] = -1;
        modeAndIndex[1] = -1;

		//See if the click was on the POI
        PoiCollection routePoints = editableRoute.getRoutePoints();

		if (null != routePoints) {
			int poiIndex  = findPointInCollectionToBubble(mapDrawContext, routePoints, 
								  x, y, 0, routePoints.getSize() -1 );
			if (-1 != poiIndex) {
				//Mode 3: augmented route point
				modeAndIndex[0] = 3;
				modeAndIndex[1] = poiIndex;
				return;
			}	
		}

		//See if the click was on the along route WayPoint
		PoiCollection alongRouteWayPoints = editableRoute.getAlongRouteWayPoints();

		if (null != alongRouteWayPoints) {
			int poiIndex  = findPointInCollectionToBubble(mapDrawContext, alongRouteWayPoints, 
									  x, y, 0, alongRouteWayPoints.getSize() -1 );
			if (-1 != poiIndex) {
				//Mode 4: augmented route along route WayPoint
				modeAndIndex[0] = 4;
				modeAndIndex[1] = poiIndex;
			}			
		}
    }

    /**
     * Finds the POI selected by the bubble layer type and index, then draws its caption bubble
     * above its marker. Layer types 0 to 2 come from pdi, 3 and 4 from the editable route and 5
     * from the old track; an unknown type, a missing source or an index outside the collection
     * draws nothing. The bubble paints and path come from initPoiPaints, so a POI or route draw
     * must have run first.
     */
    @Override
    public void drawPoiBubble(PoiDrawInfo pdi, MapDrawContext mapDrawContext, 
                              EditableRoute editableRoute, EdgeUniqueTrack oldTrack,
							  Matrix transformMatrix) {

        Poi clickedPoi = null;
        // -1 means no collection was found; a found collection's zoom replaces it.
        int zoom = -1;
        int bubbleLayerType = pdi.getBubbleLayerType();

        //-1 means no bubble to draw
        if (-1 == bubbleLayerType) return;

        int bubbleIndex = pdi.getBubbleIndex();
        if (bubbleIndex != -1) {
            PoiCollection pc = null;
            switch (bubbleLayerType) {
                case 0:
                case 1:
                case 2:
                    pc = pdi.getPoisForMode(bubbleLayerType);
                    break;
				case 3:
					if (null != editableRoute) {
						pc = editableRoute.getRoutePoints();
					}
					break;	
				case 4:
					if (null != editableRoute) {
						pc = editableRoute.getAlongRouteWayPoints();
					}
					break;	
				case 5:
					if (null != oldTrack) {
						pc = oldTrack.getPois();
					}
					break;	
            }
            if (null != pc) {
                int sz = pc.getSize();
                if (bubbleIndex >= 0 && bubbleIndex < sz) {
                    clickedPoi = pc.elementAt(bubbleIndex);
                    zoom = pc.getZoom();
                }
            }
        }

        if (clickedPoi != null && zoom != -1) {
            Canvas g = mapDrawContext.getCanvas();

            //Rectangular area on the canvas where the map is displayed
            CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
            int merccenterx = mapCenterMerc.X;
            int merccentery = mapCenterMerc.Y;
            int screentlx = mapDrawContext.screentlx;
            int screently = mapDrawContext.screently;
            int screenbrx = mapDrawContext.screenbrx;
            int screenbry = mapDrawContext.screenbry;
            int screencenterx = (screentlx + screenbrx) / 2;
            int screencentery = (screently + screenbry) / 2;

            int abszoom = mapDrawContext.getZoomLevel();
            int pwr = abszoom - zoom;
            boolean shiftLeft = true;
            if (pwr < 0) {
                shiftLeft = false;
                pwr = -pwr;
            }

            int xc = clickedPoi.getX();
            int yc = clickedPoi.getY();

            int newxc, newyc;

            if (shiftLeft) {
                newxc = xc << pwr;
                newyc = yc << pwr;
            } else {
                newxc = xc >> pwr;
                newyc = yc >> pwr;
            }
            newxc = newxc - merccenterx + screencenterx;
            newyc = newyc - merccentery + screencentery;

            if (newxc >= screentlx && newxc < screenbrx &&
                    newyc >= screently && newyc < screenbry) {
                // Raising the tip by 6, the ordinary marker's outer radius, puts it on the
                // marker's top edge, matching what paintPoiCreateInfo gets from
                // drawConcentricCircle's return value.
                newyc = newyc - 6;
				// The optional matrix maps the projected point after the visibility test, so
				// visibility is judged on untransformed coordinates; the mapped result is
				// truncated back to int.
				if (transformMatrix != null) {
					_tmpTwoFloats[0] = (float)newxc;
					_tmpTwoFloats[1] = (float)newyc;
					transformMatrix.mapPoints(_tmpTwoFloats);
					newxc = (int)(_tmpTwoFloats[0]);
					newyc = (int)(_tmpTwoFloats[1]);
				}

                drawFilledBubble(g, newxc, newyc, clickedPoi.getName(), _bubblePath, 
                		_bubblePaint, _bubbleBoundaryPaint, _textPaint);
            }
        }
    }

	/**
	 * Centres the bitmap horizontally on x with its bottom edge on y, so the point marks the
	 * icon's bottom centre; a null bitmap draws nothing.
	 */
	public static void drawIcon(Canvas g, Paint paint, Bitmap alphaImage, int x, int y) {
		if ( alphaImage != null ) {
			int xc = x;
			int yc = y;
			int imageh = alphaImage.getHeight();
			g.drawBitmap(alphaImage, ((float)(xc - alphaImage.getWidth()/2)), 
							((float) (yc - imageh)), paint);
		}
	}
}
