/*
 * Renders a Mercator tile map onto an Android canvas and converts between screen pixels, Mercator
 * pixel coordinates and grid positions. drawMap projects the map center to a center tile and an
 * in-tile offset, lays out 512-pixel tiles around it from offset tables, fetches the visible ones
 * from the TileProvider in priority order and then draws them. Whenever the zoom or the center
 * tile changes, it first purges the provider's load queue. The coordinate methods treat the screen
 * middle as the map center and shift by Mercator pixel differences at the current zoom. The
 * opacity set through setOpacity fades bitmaps drawn with the shared paint and also decides
 * whether unavailable tiles are acceptable.
 */
package milator.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;

import milator.globalarea.TileIntervals;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.storage.DeviceContext;
import milator.util.Float11;
import milator.util.ProjectionUtil;

public class MercatorMapProvider extends AbstractMapProvider {

	/**
	 * Tile slots for unrotated and rotated drawing, created lazily by getDrawnTiles and reused on
	 * every frame so slots keep no state across a change of rotation mode.
	 */
	private DrawnTile mapTilesUnrotated[] = null; 
	private DrawnTile mapTilesRotated[] = null;  
	private TileProvider tileDownloader = null;
	
	/**
	 * Center tile and zoom of the previous drawMap call; -1 ensures the first draw counts as a
	 * change and purges the queue.
	 */
	private int _lastXCenter = -1;
	private int _lastYCenter = - 1;
	private int _lastZoom = -1;
	
	/**
	 * Alpha in 0..255 applied to _paint; values of 244 and above also allow unavailable tiles (see
	 * getUnavailableTilesOk).
	 */
	private int _opacity = 255;
	
	private Paint _paint;
	
	
	/**
	 * One slot per tile position: the fetched bitmap and its top-left canvas coordinates, indexed
	 * like the helper's offset and priority tables.
	 */
	private class DrawnTile
	{
		public int _tx = -1;
		public int _ty = -1;
		public Bitmap _bmp = null;
		
		DrawnTile()
		{
		}
	}
	
	
	
	public MercatorMapProvider(TileProvider tileDloader)
	{
		super();
		tileDownloader = tileDloader;
		mapTilesUnrotated = null;
		mapTilesRotated = null;
		_paint = new Paint();
		_paint.setFilterBitmap(true);
		
		_lastXCenter = -1;
		_lastYCenter = - 1;
		_lastZoom = -1;
		
		_opacity = 255;
	}
	
	
	
	/**
	 * Returns the slot array for the requested mode, allocating it once with the helper's tile
	 * count; after that the same array is returned, so its length must keep matching that count.
	 */
	private DrawnTile[] getDrawnTiles(boolean withRotation)
	{
		if (withRotation)
		{
			if (mapTilesRotated == null)
			{
				int numTiles = TileNumAndPriorityHelper.getNumTiles(withRotation);
				mapTilesRotated = new DrawnTile[numTiles];
				for(int i = 0; i < numTiles; i++)
					mapTilesRotated[i] = new DrawnTile();
			}
			
			return mapTilesRotated;
		}
		else
		{
			if (mapTilesUnrotated == null)
			{
				int numTiles = TileNumAndPriorityHelper.getNumTiles(withRotation);
				mapTilesUnrotated = new DrawnTile[numTiles];
				for(int i = 0; i < numTiles; i++)
					mapTilesUnrotated[i] = new DrawnTile();
			}
			
			return mapTilesUnrotated;
		}
		
	}
	
	
	private static boolean PURGE_LOAD_QUEUE_ON_SCROLL = true;
	
	/**
	 * Any exception escaping the per-tile loop ends the frame silently, so callers never see
	 * drawing errors.
	 */
	public void drawMap(MapDrawContext mapDrawContext)
	{
		try
		{
			
			boolean unavailableTilesOk = getUnavailableTilesOk();
			Canvas canvas = mapDrawContext.getCanvas();
			
			final int screentlx = mapDrawContext.screentlx;
			final int screently = mapDrawContext.screently;
			final int screenbrx = mapDrawContext.screenbrx;
			final int screenbry = mapDrawContext.screenbry;
			
			// Integer middle of the screen rectangle; for example, tlx 0 and brx 481 give 240.
			int screenXmid = (screenbrx + screentlx)/2;
			int screenYmid = (screenbry + screently)/2;
			
			int tilestrip[];
			GridPosition middlePos = mapDrawContext.getMapCenter();
			WGS84Position gpos = middlePos.getAsWGS84Position();
			
			// Nothing is drawn without a center position or a started tile provider.
			if (gpos == null)
				return ;
			
			if (tileDownloader == null)
				return;
			
			if(!tileDownloader.isStarted())
			{
				return;
			}
			
			// tilestrip[0] and [1] are used below as the center tile indices, and [2] and [3] as
			// the cursor's pixel offset inside that tile.
			tilestrip = MapLocator.conv( gpos.getLatitude(),  gpos.getLongitude(), mapDrawContext.getZoomLevel());
			
			if (PURGE_LOAD_QUEUE_ON_SCROLL)
			{
				int newZoomLevel = mapDrawContext.getZoomLevel();
				// Pending loads from the old view are dropped when the zoom or the center tile
				// changes; moving within the same tile keeps the queue.
				if (newZoomLevel != _lastZoom)
					tileDownloader.purgeLoadQueue();
				else
				{
					boolean changedMapCenter = tilestrip[0] != _lastXCenter || tilestrip[1] != _lastYCenter;
					if (changedMapCenter)
					{
						tileDownloader.purgeLoadQueue();
					}
					
				}
				_lastZoom = newZoomLevel;
				_lastXCenter = tilestrip[0];
				_lastYCenter = tilestrip[1];
				
			}
			
			int editedtilestripxmid = tilestrip[0];
			int editedtilestripymid = tilestrip[1];
	
			int canvasXCursor = tilestrip[2];
			int canvasYCursor = tilestrip[3];
	
			// Canvas position of the center tile's top-left corner, chosen so that the cursor
			// pixel lands on the screen middle.
			int topLeftCanvasX = screenXmid - canvasXCursor;
			int topLeftCanvasY = screenYmid - canvasYCursor;
	
			int tmpCanvasX, tmpCanvasY;
		
			// Any non-zero rotation selects the rotated tables and slots, which may cover more
			// tiles so that corners stay filled.
			boolean withRotation = (mapDrawContext.rotationAngle != 0.0f);
			DrawnTile[] mapTiles = getDrawnTiles(withRotation);
			final int[] tilePriorityOrder = TileNumAndPriorityHelper.getTilePriorities(withRotation);
			final int[]  tileXStrips = TileNumAndPriorityHelper.getTileXoffsets(withRotation);
			final int[] tileYStrips = TileNumAndPriorityHelper.getTileYoffsets(withRotation);
			
			
			int numTiles = tilePriorityOrder.length;
			
			for (int i = 0; i < numTiles; i++)
			{
				// A failure on one tile does not stop the remaining tiles
				try
				{
					int tileIndex = tilePriorityOrder[i];
					
					{	
						// Offsets are in whole tiles of 512 pixels; for example, an x offset of -1
						// with topLeftCanvasX 100 puts the tile at x -412.
						tmpCanvasX = topLeftCanvasX + (tileXStrips[(tileIndex)]*512); 
						tmpCanvasY = topLeftCanvasY+(tileYStrips[(tileIndex)]*512);
						// Tiles that lie fully outside the screen rectangle are neither fetched
						// nor drawn.
						if( ((tmpCanvasX + 512) < screentlx) ||
								(tmpCanvasX >= screenbrx) ||
								((tmpCanvasY + 512) < screently) ||
								(tmpCanvasY >= screenbry))
						{
							// Clearing the bitmap stops the drawing loop from reusing a bitmap
							// left from an earlier frame.
							mapTiles[(tileIndex)]._bmp = null;
							continue;
							
						}
							
						
						
						// Fetches run in priority order, so the most important tiles are requested
						// first; the tile index is the center tile plus the slot's offset.
						mapTiles[(tileIndex)]._bmp = tileDownloader.fetchTile( (editedtilestripxmid+tileXStrips[(tileIndex)]),
											(editedtilestripymid+tileYStrips[(tileIndex)]),
											mapDrawContext.getZoomLevel(), unavailableTilesOk);
						
						
						
						// A null result leaves the slot empty, and the drawing loop skips it.
						if(mapTiles[(tileIndex)]._bmp != null)
						{
							mapTiles[(tileIndex)]._tx = tmpCanvasX;
							mapTiles[(tileIndex)]._ty  = tmpCanvasY;
						}
							
						
					}
				} catch(Exception ex)
				{
					
				}
			}
	
	
		// Drawing runs in slot index order rather than priority order, after every fetch has been
		// made.
		for (int i = 0; i < numTiles ; i++)
		{
			if (mapTiles[(i)]._bmp == null)
				continue;

			canvas.drawBitmap(mapTiles[(i)]._bmp, mapTiles[(i)]._tx, mapTiles[(i)]._ty, _paint);
		}

		} catch(Exception ex)
		{
			
		}
	}
	
	// The bitmap to draw current location
	private static Bitmap _mylocBitmap = null;
	/**
	 * Size of the static location bitmap, cached when it is loaded; -1 until then.
	 */
	private static int _mylocWidth = -1;
	private static int _mylocHeight = -1;
	
	
	private Path _arrowSymbolPath = null;
	private static final int PREDICTED_PATH_COLOR = 0xFF4E387E;
	private static final int PREDICTED_ARC_COLOR = 0x776E7273;
	
	
	private Paint _predictedPathPaint = null;
	private RectF _ovalForPredictedPathArc = null;
	private Paint _predictedArcPaint = null;
	
	/**
	 * Density-scaled half sizes of the predicted-position oval, computed on first use with -1 as
	 * the not-yet-set marker.
	 */
	private int _ovalHalfWidth = -1;
	private int _ovalHalfHeight = -1;
	
	/**
	 * Arrow stamp for the dashed predicted path: a 8-pixel-wide shape whose tip is at (0, -8), so
	 * it points toward negative y, up the screen.
	 */
	private Path makePathDash()
	{
		if (_arrowSymbolPath == null)
		{
			Path p = new Path();
			int w2 = 4;
			int h2 = 4;
			p.moveTo(w2, h2);
			p.lineTo(w2, -h2);
			p.lineTo(0, -2 * h2);
			p.lineTo(-w2, -h2);
			p.lineTo(-w2, h2);
			p.lineTo(0, 0);
			p.close();
			_arrowSymbolPath = p;
		}
		return _arrowSymbolPath;
	}
	
	private Paint getPredictedPathPaint()
	{
		if (_predictedPathPaint == null)
		{
			_predictedPathPaint = new Paint();
			_predictedPathPaint.setAntiAlias(true);
			_predictedPathPaint.setStyle(Style.STROKE);
			_predictedPathPaint.setStrokeWidth(4.0f * DeviceContext.getDensityScaleFactor());
			_predictedPathPaint.setColor(PREDICTED_PATH_COLOR);
			// Stamps the arrow every 12 pixels with phase 1; TRANSLATE keeps the arrow upright
			// instead of turning it with the path.
			PathDashPathEffect pep = new PathDashPathEffect(makePathDash(), 12, 1, PathDashPathEffect.Style.TRANSLATE);
			_predictedPathPaint.setPathEffect(pep);
		}
		
		return _predictedPathPaint;
	}
	
	private Paint getPredictedArcPaint()
	{
		if (_predictedArcPaint == null)
		{
			_predictedArcPaint  = new Paint();
			_predictedArcPaint.setAntiAlias(true);
			_predictedArcPaint.setStyle(Style.FILL);
			_predictedArcPaint.setColor(PREDICTED_ARC_COLOR);
		}
		return _predictedArcPaint;
	}
	
	/**
	 * At a density factor of 1.5 this gives 90 pixels; the value is fixed after the first call.
	 */
	private int getOvalHalfWidth()
	{
		if (_ovalHalfWidth == -1)
			_ovalHalfWidth = (int)(60.0f * DeviceContext.getDensityScaleFactor());
		return _ovalHalfWidth;
	}
	
	private int getOvalHalfHeight()
	{
		if (_ovalHalfHeight == -1)
			_ovalHalfHeight = (int)(80.0f * DeviceContext.getDensityScaleFactor());
		return _ovalHalfHeight;
	}
	
	// Return value array for converting floats to ints without creating objects
	private static float _tmpTwoFloats[] = new float[2];
	
	/**
	 * A location within 5 pixels of the screen middle on both axes counts as centered, and the
	 * transform is skipped.
	 */
	private static final int CENTER_DIST_EPSA = 5;
	
	/**
	 * Places the current location relative to the map center in Mercator pixels, optionally maps
	 * it through the transform, then draws the marker and, if asked, the predicted-direction wedge
	 * and arrow line.
	 */
	public void drawCurrentLocation(MapDrawContext mapDrawContext, Matrix centerOnScreenTransform, boolean predictedPosition)
	{
		CanvasPoint currLocMerc =  mapDrawContext.getCurrLocationMerc();
		if (currLocMerc == null)
			return;
		 Canvas aCanvas = mapDrawContext.getCanvas();
		 CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
		 
		 
		 int screentlx = mapDrawContext.screentlx;
			int screently = mapDrawContext.screently;
			int screenbrx = mapDrawContext.screenbrx;
			int screenbry = mapDrawContext.screenbry;
			
			int screenXmid = (screenbrx + screentlx)/2;
			int screenYmid = (screenbry + screently)/2;
			
			// For example, a screen middle of (240, 400) and a location 3 pixels right of the map
			// center give (243, 400), which is not displaced.
			int centerLocX = screenXmid + (currLocMerc.X - mapCenterMerc.X);
			int centerLocY = screenYmid + (currLocMerc.Y - mapCenterMerc.Y);
			
			// Any displacement from the center transform the location
			boolean displaced = (Math.abs(centerLocX - screenXmid) > CENTER_DIST_EPSA) ||
										(Math.abs(centerLocY - screenYmid) > CENTER_DIST_EPSA);
			
			if (displaced && (centerOnScreenTransform != null))
			{
				// A static buffer shared by all instances, reused so that no array is allocated
				// per call.
				float point[] = _tmpTwoFloats;
				point[0] = centerLocX;
				point[1] = centerLocY;
				centerOnScreenTransform.mapPoints(point);
				centerLocX = (int)point[0];
				centerLocY = (int) point[1];
			}
					
		 
			
			// The location is drawn before the wedge and line, so they are painted over it.
			drawMyLocation(aCanvas, centerLocX, centerLocY);
	
	
			
			if (predictedPosition)
			{
				if (_ovalForPredictedPathArc == null)
				{
					_ovalForPredictedPathArc = new RectF();
				}
				int ovalHalfWidth = getOvalHalfWidth();
				int ovalHalfHeight = getOvalHalfHeight();
				
				// The oval centered on the location spans 120 by 160 pixels at a density factor of
				// 1.
				_ovalForPredictedPathArc.left = centerLocX - ovalHalfWidth;
				_ovalForPredictedPathArc.bottom = centerLocY + ovalHalfHeight;
				
				_ovalForPredictedPathArc.right = centerLocX + ovalHalfWidth;
				_ovalForPredictedPathArc.top = centerLocY - ovalHalfHeight;
				
				Paint arcPaint = getPredictedArcPaint();
				// A 90-degree pie from 225 to 315 degrees; with angles clockwise from the positive
				// x axis, this wedge is centered straight up.
				aCanvas.drawArc(_ovalForPredictedPathArc, 225, 90, true, arcPaint);
				Paint pathPaint = getPredictedPathPaint();
				// The line runs up by twice the half height, the full oval height: 160 pixels at a
				// density factor of 1.
				aCanvas.drawLine(centerLocX, centerLocY, centerLocX, centerLocY-(ovalHalfHeight << 1), pathPaint);
		
			}
	}
	

	/**
	 * Fills outputs[0..3] with the intermediate values of converting the shifted center's Mercator
	 * y back to latitude; outputs must hold at least four entries.
	 */
	public void  getSubExprsForLogging(MapDrawContext mapDrawContext, int dX, int dY, double outputs[])
	{
		// Outputs: ratio, exponential, atan, angle
		
		if (mapDrawContext.getMapCenter() == null)
			return; 
		
		WGS84Position midPos = mapDrawContext.getMapCenter().getAsWGS84Position();
		CanvasPoint mapCenterMerc = ProjectionUtil.toCanvasPoint(midPos.getLatitude(), midPos.getLongitude(), mapDrawContext.getZoomLevel());
		mapCenterMerc.Y += dY;
		mapCenterMerc.X += dX;
				
		// World size in pixels at this zoom with 512-pixel tiles: zoom 0 gives 512, zoom 3 gives
		// 4096.
		double dimension =  (1<<mapDrawContext.getZoomLevel())*512;
		
		double rhs = ((double)mapCenterMerc.Y)/dimension;
		double exponentialsine = Float11.exp(-(rhs  - 0.5)*2.0 * Math.PI);
		double atan = Float11.atan(exponentialsine);
		// Inverse Mercator in degrees; at y equal to half the world size, rhs is 0.5, the
		// exponential is 1, atan is π/4, and the angle is 0.
		double angle = 360.0*(atan-Math.PI/4.0)/Math.PI;
		outputs[0] = rhs;
		outputs[1] = exponentialsine;
		outputs[2] = atan;
		outputs[3] = angle;
		
	}
	
	
	
	/**
	 * Projects the center to Mercator pixels at the current zoom, shifts it by (dX, dY) and
	 * projects back; it returns null when there is no center.
	 */
	public GridPosition getCenterPositionWith2DMovement(MapDrawContext mapDrawContext, int dX, int dY)
	{
		if (mapDrawContext.getMapCenter() == null)
			return null;
		
		WGS84Position midPos = mapDrawContext.getMapCenter().getAsWGS84Position();
		
		CanvasPoint mapCenterMerc = ProjectionUtil.toCanvasPoint(midPos.getLatitude(), midPos.getLongitude(), mapDrawContext.getZoomLevel());
		
		mapCenterMerc.Y += dY;
		mapCenterMerc.X += dX;
		return ProjectionUtil.toGridPosition(mapCenterMerc, mapDrawContext.getZoomLevel());
		
		 
	}
	

	/**
	 * Returns the map center moved by the given number of pixels in the
	 * given direction (1 up, 2 down, 4 right, 8 left), computed in merc coordinates.
	 */
	public GridPosition getCenterPositionWhenMoving(MapDrawContext mapDrawContext, int eventDirection, int pixelsMoved)
	{
		if(mapDrawContext.getMapCenter() == null)
		{
			return null;
		}
		
		WGS84Position midPos = mapDrawContext.getMapCenter().getAsWGS84Position();
		
		CanvasPoint mapCenterMerc = ProjectionUtil.toCanvasPoint(midPos.getLatitude(), midPos.getLongitude(), mapDrawContext.getZoomLevel());
		
		
	    // Screen y grows downward, so up (1) decreases Y; any other code leaves the center unmoved
	    // apart from the projection round trip.
	    if(eventDirection == 8)
	    {
	    	mapCenterMerc.X -= pixelsMoved;
	    }
	    else
	    	if(eventDirection == 4)
	    	{
	    		mapCenterMerc.X += pixelsMoved;
	    	}
	    	else
	    		if(eventDirection == 1)
	    		{
	    			
	    			mapCenterMerc.Y -= pixelsMoved;
	    		}
	    		else 
    				if(eventDirection == 2)
            		{
    					mapCenterMerc.Y += pixelsMoved; 
            		}		 
	    			
		 return ProjectionUtil.toGridPosition(mapCenterMerc, mapDrawContext.getZoomLevel());
	}
	
	/**
	 * Without a map center, the pixel size at latitude and longitude 0 is used instead.
	 */
	public double getPixelSize(MapDrawContext mapDrawContext)
	{
		GridPosition middlePos = mapDrawContext.getMapCenter();
		if (middlePos != null)
		{
			WGS84Position wgs84Position = middlePos.getAsWGS84Position();
			return ProjectionUtil.pixelSize(wgs84Position.getLatitude(), wgs84Position.getLongitude(), mapDrawContext.getZoomLevel());
		}
		else
			return ProjectionUtil.pixelSize(0, 0, mapDrawContext.getZoomLevel());
		
	}
	
	
	/**
	 * Inverse of pixelCoordsToGridPosition: with a center at Mercator (1000, 2000), a screen
	 * middle at (240, 400) and a position at (1100, 1950), the result is (340, 350).
	 */
	public CanvasPoint convertPositionToScreen(MapDrawContext mapDrawContext, GridPosition pos)
	{
	
		CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
		
		 WGS84Position wgs84Position = pos.getAsWGS84Position();
		 CanvasPoint posMerc = ProjectionUtil.toCanvasPoint(wgs84Position.getLatitude(), wgs84Position.getLongitude(), mapDrawContext.getZoomLevel());
		
		 int screentlx = mapDrawContext.screentlx;
			int screently = mapDrawContext.screently;
			int screenbrx = mapDrawContext.screenbrx;
			int screenbry = mapDrawContext.screenbry;
			
			int screenXmid = (screenbrx + screentlx)/2;
			int screenYmid = (screenbry + screently)/2;
			
			int centerLocX = screenXmid + (posMerc.X - mapCenterMerc.X);
			int centerLocY = screenYmid + (posMerc.Y - mapCenterMerc.Y);
		 
			return new CanvasPoint(centerLocX, centerLocY);
	}

	
	
   /**
    * Loaded from the tile provider on first use and kept in a static field for every instance; a
    * null result is retried on the next call.
    */
   private Bitmap getMylocationBitmap()
   {
	   if (_mylocBitmap == null)
	   {
		   _mylocBitmap = tileDownloader.getMylocationBitmap();
		   if (_mylocBitmap != null)
		   {
			   _mylocWidth = _mylocBitmap.getWidth();
			   _mylocHeight = _mylocBitmap.getHeight();
		   }
	   }
	   return _mylocBitmap;
   }

	/**
	 * Anchors the bitmap at its bottom-center point, so its lower edge sits on the location.
	 */
	private void drawMyLocation(Canvas canvas, int zx, int zy)
	{
		Bitmap myloc = getMylocationBitmap();
		if (myloc != null)
		{
			zy -= _mylocHeight;
			zx -= (_mylocWidth/2);
			canvas.drawBitmap(myloc, zx, zy, _paint);
		}
	}

	
	private static final int CURRENT_LOC_CIRCLE_RADIUS = 7;
	private static final int LINE_DELTA = 2;
	
	private void drawCircleWithDashes(Canvas canvas, int cx, int cy, int radius, int nDashes)
	{
		
	}

	
	private void drawFilledCircle(Canvas canvas, int cx, int cy, int radius, int color)
	{

	}
	
	public void drawMapUsingExistingTiles(MapDrawContext mapDrawContext)
	{
	}
	
	private static final int MAP_CENTER_CIRCLE_RADIYS = 5;

	/**
	 * Draws a circle and a text bubble at the screen middle, building each paint once on the first
	 * call and reusing it afterward.
	 */
	public void drawMapTest(MapDrawContext mapDrawContext)
	{
		Canvas canvas = mapDrawContext.getCanvas();
		
		int screentlx = mapDrawContext.screentlx;
		int screently = mapDrawContext.screently;
		int screenbrx = mapDrawContext.screenbrx;
		int screenbry = mapDrawContext.screenbry;
		
		int screenXmid = (screenbrx + screentlx)/2;
		int screenYmid = (screenbry + screently)/2;
		
		
		
		if (_circlePaint == null)
		{
			_circlePaint  = new Paint();
			_circlePaint.setAntiAlias(true);
		}
		
		drawConcentricCircle(canvas, screenXmid, screenYmid, _circlePaint);
		
		if (_bubblePaint == null)
		{
			_bubblePaint  = new Paint();
			_bubblePaint.setAntiAlias(true);
			_bubblePaint.setColor(BUBBLE_BACKGROUND_COLOR);
			_bubblePaint.setStyle(Style.FILL);
		}
		
		
		if (_bubbleBoundaryPaint == null)
		{
			_bubbleBoundaryPaint = new Paint();
			_bubbleBoundaryPaint.setColor(Color.BLACK);
			_bubbleBoundaryPaint.setStyle(Style.STROKE);
			_bubbleBoundaryPaint.setStrokeWidth(1.0f);
			_bubbleBoundaryPaint.setAntiAlias(true);
		}
	
		if (_bubblePath == null)
		{
			_bubblePath = new Path();
		}
		
		if (_textPaint == null)
		{
			_textPaint = new Paint();
			_textPaint.setColor(Color.BLACK);
			_textPaint.setAntiAlias(true);
			_textPaint.setTextAlign(Align.LEFT);
			_textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		
		drawFilledBubble(canvas, screenXmid, screenYmid, "blah", _bubblePath, _bubblePaint, _bubbleBoundaryPaint, _textPaint);
		
		
	}

	public GridPosition pixelCoordsToGridPosition(MapDrawContext mapDrawContext, int px, int py)
	{
		CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
		
		
		 int screentlx = mapDrawContext.screentlx;
			int screently = mapDrawContext.screently;
			int screenbrx = mapDrawContext.screenbrx;
			int screenbry = mapDrawContext.screenbry;
			
			int screenXmid = (screenbrx + screentlx)/2;
			int screenYmid = (screenbry + screently)/2;
		 
			// Adds the tap's offset from the screen middle to the center's Mercator pixels; for
			// example, px 340 with a middle of 240 and a center X of 1000 gives 1100.
			int queryX = mapCenterMerc.X + (px-screenXmid);
			int queryY = mapCenterMerc.Y + (py-screenYmid);
			return ProjectionUtil.toGridPosition(new CanvasPoint(queryX, queryY), mapDrawContext.zoomLevel);
		
	}

	/**
	 * Without a tile provider, the answer is false; below the opacity threshold it is always true,
	 * without asking the provider.
	 */
	public boolean isCenterTileAvailableAtLowerZoom(MapDrawContext mapDrawContext)
	{
		// There should be a tile downloader
		if (tileDownloader != null)
		{
			if (!getUnavailableTilesOk())
				return true;
			else
				return tileDownloader.isCenterTileAvailableAtLowerZoom(mapDrawContext);	
		}
		else
				return false;
	}

	@Override
	public void setTileIntervals(TileIntervals tileIntervals)
	{
		if (tileDownloader != null)
		{
			tileDownloader.setTileIntervals(tileIntervals);
		}
		
	}



	/**
	 * Threshold used by drawMap and isCenterTileAvailableAtLowerZoom; for example, an opacity of
	 * 128 gives false.
	 */
	private boolean getUnavailableTilesOk() {
		return _opacity >=244;
	}
	
	public void setOpacity(int opacity)
	{
		// Values outside 0..255 are ignored, and the previous opacity stays in effect.
		if (opacity >= 0 && opacity <= 255)
		{
			_opacity = opacity;
			_paint.setAlpha(_opacity);
		}
			
	}



	@Override
	public void setState(int prefix) {
		
	}
	
}
