/*
 * Draws search results over the map as filled, outlined polygons with an icon at each centroid,
 * and turns a tap near an icon into a chart download. Polygon points and centroids are integer
 * mercator values. drawLayer and handleTap convert them to screen pixels with the same arithmetic,
 * so the tap test matches what is drawn. The result Vector is set by setSearchResults and held by
 * reference, and clear empties it. The icon bitmap is loaded once and kept in static fields shared
 * by all instances.
 */
package milator.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Enumeration;
import java.util.Vector;

import milator.map.CanvasPoint;
import milator.map.MapDrawContext;
import milator.mbglintf.TrackListScreenNavigator;
import milator.network.SearchResult;
import milator.util.IntVector;
import milator.util.MathUtil;
import milator.util.Polygon;

public class SearchResultsOverlayLayer implements OverlayLayer
{
    protected ActivityWithBuiltInDialogs _activity;
    protected TrackListScreenNavigator _tnavig;
    protected Vector _results;
    private Paint _rectBorderPaint, _rectFillPaint, _paint;
    private int [] _4tmpints = new int[4];
    
    // constants
    private static final int WIDTH_BORDER_LINE = 3;
    /**
     * Paint colours are ARGB; the fill's small alpha lets the map show through the interior.
     */
    private static final int BORDER_LINE_COLOR = 0xff437c17;
    private static final int BORDER_FILL_COLOR  = 0x165efb6e;
    /**
     * Side, in pixels, of the square tap area at each icon; handleTap explains where it sits.
     */
    private static final int RECT_WIDTH_FOR_TAP_DETECT = 40;
    private static final int HALF_RECT_WIDTH_FOR_TAP_DETECT = (RECT_WIDTH_FOR_TAP_DETECT/2);    
    
    /**
     * Static, so every layer shares one bitmap. Sizes of -1 mean the bitmap has not been loaded.
     */
    private static Bitmap _iconBitmap;
    private static int _iconWidth = -1, _iconHeight = -1;    

    public SearchResultsOverlayLayer(ActivityWithBuiltInDialogs act, TrackListScreenNavigator tnavig) {
        _activity = act;
        _tnavig = tnavig;
        _results = null;
        
        _rectBorderPaint = new Paint();
        _rectBorderPaint.setColor(BORDER_LINE_COLOR); 
        _rectBorderPaint.setStyle(Paint.Style.STROKE);
        _rectBorderPaint.setStrokeWidth(WIDTH_BORDER_LINE);
        _rectBorderPaint.setAntiAlias(true);
        // interior fill
        _rectFillPaint = new Paint();
        _rectFillPaint.setColor(BORDER_FILL_COLOR);
        _rectFillPaint.setStyle(Paint.Style.FILL);
        _rectFillPaint.setAntiAlias(true);        
        // for icon rendering
        _paint = new Paint();
        _paint.setFilterBitmap(true);
    }
    
    protected void setSearchResults(Vector results)
    {
        // Stored by reference, so clear() also empties the caller's Vector.
        _results = results;
    }
   
    protected Vector getSearchResults()
    {
        return _results;
    }
    
    public void drawLayer(MapDrawContext mapDrawContext)
    {
        if (_results == null) {
            return;
        }
        Canvas canvas = mapDrawContext.getCanvas();
        // map center coord is available.
        CanvasPoint cp = mapDrawContext.getMapCenterMerc();
        // The centre is subtracted after the level shift below, so it is used in current-level
        // units.
        int mapCenterX = cp.X, mapCenterY = cp.Y;
        int canvasWidth, canvasHeight;
        {
        // canvasWidth and canvasHeight hold the midpoint of the screen rectangle, not its size;
        // for example tlx 0 and brx 480 give 240.
        int x1 = mapDrawContext.screentlx, y1 = mapDrawContext.screently, x2 = mapDrawContext.screenbrx, y2 = mapDrawContext.screenbry;
        // canvas Center
        canvasWidth = (x2+x1)/2;
        canvasHeight = (y2+y1)/2;
        }        
        int zoomLevel = mapDrawContext.getZoomLevel();
        
        // mercator coordinates are stored at level 17; shift them to the current level.
        int lvDiff = zoomLevel - 17;
        boolean lv_gr_17 = true; // zoomLevel >= 17
        // Zoom above 17 shifts left and zoom below 17 shifts right, each by |zoomLevel-17| bits.
        // For example, zoom 15 shifts right by 2, so x 1000 becomes 250.
        if (lvDiff < 0) {
            lv_gr_17 = !lv_gr_17;
            lvDiff = -lvDiff;
        }        
        int mapMogrampha = lvDiff;
        
        Polygon p;
        Enumeration e = _results.elements();
        while (e.hasMoreElements()) {
            SearchResult  sr = (SearchResult)e.nextElement();
            p = sr.getPolygon();
            if (p != null) {
                // For polygons
                IntVector xArray = p.getMercxArray();
                IntVector yArray = p.getMercyArray();
                int sz = xArray.size();
                // A new Path for each polygon: the first point starts it with moveTo, and the rest
                // are joined with lineTo.
                Path path = new Path();
                path.reset();
                int x,y;
                for(int i=0;i<sz;i++) {
                    x = xArray.elementAt(i);
                    x = lv_gr_17?(x<<mapMogrampha):(x>>mapMogrampha);
                    // Screen x is the scaled x minus the centre x plus the midpoint; for example
                    // 250 - 200 + 240 = 290.
                    x = x - mapCenterX+canvasWidth;
                    y = yArray.elementAt(i);
                    y = lv_gr_17?(y<<mapMogrampha):(y>>mapMogrampha);
                    y = y - mapCenterY+canvasHeight;
                    if (i == 0) {
                        path.moveTo(x,y);
                    } else {
                        path.lineTo(x,y);
                    }
                }
                // Fill comes before border, so the border is drawn on top of the translucent
                // interior.
                canvas.drawPath(path, _rectFillPaint);
                canvas.drawPath(path,_rectBorderPaint);               
            }
        }
        
        // draw icons at the end.
        e = _results.elements();
        // Icons are drawn in a second pass, so no later polygon fill covers an earlier icon.
        int x,y;
        while (e.hasMoreElements()) {
            SearchResult  sr = (SearchResult)e.nextElement();
            p = sr.getPolygon();
            if (p != null) {        
                // Uses the same shift and centring as the polygon points.
                x = p.getCentroidX();
                x = lv_gr_17?(x<<mapMogrampha):(x>>mapMogrampha);
                x = x - mapCenterX+canvasWidth;
                y = p.getCentroidY();
                y = lv_gr_17?(y<<mapMogrampha):(y>>mapMogrampha);
                y = y - mapCenterY+canvasHeight;
                drawIcon(canvas, x,y);                
            }
        }
    }

    private String _mapKeyToDownload = "";
    private String _viewNameToDownload = "";    
    
    private DialogInterface.OnClickListener _yesClicked = new DialogInterface.OnClickListener()
    { 
        public void onClick(DialogInterface dialog, int id)
        {
            try {
                _activity.dismissDialog(2);
            } catch(Exception ex){}
            _tnavig.downloadChart(_mapKeyToDownload, _viewNameToDownload);       
        }        
    };
    
    // return value is false if tap was not handled.
    public boolean handleTap(MapDrawContext mapDrawContext, int x, int y)
    {
        // Without results the tap is reported as not handled.
        if (_results == null) {
            return false;
        }
        
        SearchResult resultToF = null;
        // map center coord is available.
        Polygon p;
        CanvasPoint cp = mapDrawContext.getMapCenterMerc();
        int mapCenterX = cp.X, mapCenterY = cp.Y;
        int canvasWidth, canvasHeight;
        {
        int x1 = mapDrawContext.screentlx, y1 = mapDrawContext.screently, x2 = mapDrawContext.screenbrx, y2 = mapDrawContext.screenbry;
        // canvas Center
        canvasWidth = (x2+x1)/2;
        canvasHeight = (y2+y1)/2;
        }
        int zoomLevel = mapDrawContext.getZoomLevel();
        
        int lvDiff = zoomLevel - 17;
        boolean lv_gr_17 = true;
        if (lvDiff < 0) {
            lv_gr_17 = !lv_gr_17;
            lvDiff = -lvDiff;
        }         
        int mapMogrampha = lvDiff;
        int centroidX, centroidY;
        Enumeration e = _results.elements();
        while (e.hasMoreElements()) {
            SearchResult  sr = (SearchResult)e.nextElement();
            p = sr.getPolygon();
            if (p != null) {
                // For polygons
                centroidX = p.getCentroidX();
                centroidX = lv_gr_17?(centroidX<<mapMogrampha):(centroidX>>mapMogrampha);
                centroidX = centroidX - mapCenterX+canvasWidth;
                centroidY = p.getCentroidY();
                centroidY = lv_gr_17?(centroidY<<mapMogrampha):(centroidY>>mapMogrampha);
                centroidY = centroidY - mapCenterY+canvasHeight;
                // The tap area is a 40x40 square centred horizontally on the centroid and ending
                // at it vertically, which matches the icon drawIcon places above the point. For
                // example, centroid (100,200) gives a box starting at (80,160), 40 px wide and 40
                // px high.
                if (MathUtil.getPointInRectangle(centroidX-HALF_RECT_WIDTH_FOR_TAP_DETECT, 
                        centroidY-RECT_WIDTH_FOR_TAP_DETECT, RECT_WIDTH_FOR_TAP_DETECT, RECT_WIDTH_FOR_TAP_DETECT, x, y)) {
                    resultToF = sr;
                    // When tap areas overlap, the first match in Vector order wins.
                    break;
                }
            }
        }
      
        if (resultToF != null) {            
            // The chosen key and name are stored in fields, where _yesClicked also reads them.
            _mapKeyToDownload = resultToF.getMapKey();
            _viewNameToDownload = resultToF.getViewName();
            // download chart right away -
            _tnavig.downloadChart(_mapKeyToDownload, _viewNameToDownload);            
            return true;
        }
        return false;        
    }

    private Bitmap getCenterIconBitmap()
    {
        // Loaded on first use. If loading returns null, nothing is drawn and the next draw tries
        // again.
        if (_iconBitmap == null) {
            _iconBitmap = LocationIconUtil.getIconBitmap(_activity, LocationIconUtil.YELLOW_ICON);
            if (_iconBitmap != null) {
                _iconWidth = _iconBitmap.getWidth();
                _iconHeight = _iconBitmap.getHeight();
            }
        }
        return _iconBitmap;
    }    
    
    private void drawIcon(Canvas canvas, int x, int y)
    {
        Bitmap iconBitmap = getCenterIconBitmap();
        if (iconBitmap != null) {
            y = y - _iconHeight; /* bitmap is drawn from top-left corner */
            // Centred horizontally so the icon's bottom-middle sits on the point.
            canvas.drawBitmap(iconBitmap, x - _iconWidth/2, y, _paint);
        }        
    }    
    
    public void clear() {
        if (_results != null) {
            // Empties the shared Vector rather than dropping it, so any other holder of the same
            // Vector also sees no results.
            _results.removeAllElements();
        }
    }
}
