/*
 * Holds the view state that map items read while drawing: the canvas, the viewport rectangle, the
 * zoom level, the map center, the current location and a bearing reference. Each geographic
 * position is stored next to its projection into pixel space at the current zoom, made by
 * ProjectionUtil. The setters for a position or for the zoom redo that projection, so drawing code
 * reads cached points. A point's screen position is its projected point minus the projected center
 * plus the viewport midpoint, as in isCurrentLocationInScreen and getScreenCoordinates.
 */
package milator.map;

import android.graphics.Canvas;

import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.util.ProjectionUtil;

// The "MapDrawContext" class contains all the information needed
// by mapItems to be able to do their drawing.
public class MapDrawContext {

    ///////////////////////////////////////////////////
    private static final boolean ALLOW_ROTATION = true;
    /**
     * Target canvas for map items; it is public and also reachable through getCanvas and
     * setCanvas.
     */
    public Canvas g;
    // The map center uniquely corresponds to an absolute position of the map. Its pixel
    // co-ordinates at the current zoom level are cached in mercMapCenter and used for drawing,
    // so they are not recomputed every time a draw is requested.
    private GridPosition mapCenter;
    /**
     * The constructor, both setMapCenter overloads and setZoomLevel re-project this so it matches
     * zoomLevel. Assigning the public zoomLevel field directly skips that step.
     */
    private CanvasPoint mercMapCenter; // Current map centre in merc coordinates.

    // (screentlx, screently) -> (screenbrx, screenbry)
    // is the logical viewport screen rect.
    public int screentlx;
    public int screently;
    public int screenbrx;
    public int screenbry;
    /**
     * Change this through setZoomLevel so the cached merc points follow it.
     */
    public int zoomLevel;
    public GridPosition currLocation;
    /**
     * This is null whenever currLocation is null.
     */
    public CanvasPoint mercCurrLocation; // Where the current location maps to in merc coordinate space.
    public GridPosition bearingReference;
    public CanvasPoint mercBearingReference; // Where the bearing reference maps to in merc coordinate space.
    /**
     * Set only when a non-null bearing reference is given or re-projected. It stays 0.0 until then
     * and keeps its last value after the reference is cleared.
     */
    public double pixelSize;
    // Rotation in degrees.
    public float rotationAngle = 0.0f;
    public float densityScaleFactor = 1.0f;

    /**
     * mapCenter must not be null, since it is projected right away. Current location and bearing
     * reference start unset.
     */
    public MapDrawContext(Canvas canvas,
                          GridPosition mapCenter,
                          int zoomLevel,
                          int screentlx,
                          int screently,
                          int screenbrx,
                          int screenbry,
                          float scaleFactor) {
        super();
        this.g = canvas;
        this.mapCenter = mapCenter;
        this.screentlx = screentlx;
        this.screently = screently;
        this.screenbrx = screenbrx;
        this.screenbry = screenbry;
        this.zoomLevel = zoomLevel;
        this.mercMapCenter = ProjectionUtil.toCanvasPoint(this.mapCenter.getAsWGS84Position().getLatitude(), this.mapCenter.getAsWGS84Position().getLongitude(), zoomLevel);
        this.currLocation = null;
        this.mercCurrLocation = null;
        this.bearingReference = null;
        this.mercBearingReference = null;
        this.pixelSize = 0.0;
        this.rotationAngle = 0.0f;
        this.densityScaleFactor = scaleFactor;
    }

    public Canvas getCanvas() {
        return g;
    }

    public void setCanvas(Canvas canvas) {
        this.g = canvas;
    }

    public GridPosition getMapCenter() {
        return mapCenter;
    }

    /**
     * Takes a geographic center and projects it at the current zoom.
     */
    public void setMapCenter(GridPosition newMapCenter) {
        this.mapCenter = newMapCenter;
        this.mercMapCenter = ProjectionUtil.toCanvasPoint(this.mapCenter.getAsWGS84Position().getLatitude(), this.mapCenter.getAsWGS84Position().getLongitude(), this.zoomLevel);
    }

    // Differs from the above in that the new center is given in merc coordinates at zoom "newZoom".
    public void setMapCenter(CanvasPoint newMapCenter/* In merc coords at "newZoom" */, int newZoom) {
        // Stored as given. If newZoom equals zoomLevel, it is used as the cached center with no
        // re-projection.
        this.mercMapCenter = newMapCenter;
        // Converts back to a geographic position using the zoom the point was given in, not the
        // current zoom.
        this.mapCenter =
                ProjectionUtil.toGridPosition(newMapCenter, newZoom);
        // Re-project the center to the current zoom level.
        if (newZoom != this.zoomLevel) {
            this.mercMapCenter =
                    ProjectionUtil.toCanvasPoint(this.mapCenter.getAsWGS84Position().getLatitude(),
                            this.mapCenter.getAsWGS84Position().getLongitude(), this.zoomLevel);
        }
    }

    /**
     * Only the viewport changes; no cached projection depends on it.
     */
    public void setupViewRectangle(int screentlx,
                                   int screently,
                                   int screenbrx,
                                   int screenbry) {
        this.screentlx = screentlx;
        this.screently = screently;
        this.screenbrx = screenbrx;
        this.screenbry = screenbry;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
    public void setZoomLevel(int zoomLevel) {
        // When the zoom is unchanged this does nothing, and the cached projections are kept.
        if (this.zoomLevel != zoomLevel) {
            this.zoomLevel = zoomLevel;
            this.mercMapCenter = ProjectionUtil.toCanvasPoint(this.mapCenter.getAsWGS84Position().getLatitude(), this.mapCenter.getAsWGS84Position().getLongitude(), this.zoomLevel);

            // Re-projects each stored position at the new zoom; an unset position keeps a null
            // merc point.
            if (this.currLocation != null) {
                this.mercCurrLocation =
                        ProjectionUtil.toCanvasPoint(this.currLocation.getAsWGS84Position().getLatitude(),
                                this.currLocation.getAsWGS84Position().getLongitude(),
                                this.zoomLevel);
            } else {
                this.mercCurrLocation = null;
            }

            if (this.bearingReference != null) {
                WGS84Position w = this.bearingReference.getAsWGS84Position();
                final double brLat = w.getLatitude();
                final double brLng = w.getLongitude();

                this.mercBearingReference =
                        ProjectionUtil.toCanvasPoint(brLat,
                                brLng, this.zoomLevel);
                // Pixel size depends on both latitude and zoom, so it is recomputed together with
                // the bearing point.
                this.pixelSize =
                        ProjectionUtil.pixelSize(brLat, brLng, this.zoomLevel);
            } else {
                this.mercBearingReference = null;
            }
        }
    }

    public CanvasPoint getMapCenterMerc() {
        return this.mercMapCenter;
    }

    /**
     * Passing null clears both the location and its cached merc point.
     */
    public void setCurrLocation(GridPosition gp) {
        this.currLocation = gp;
        if (this.currLocation != null) {
            this.mercCurrLocation =
                    ProjectionUtil.toCanvasPoint(this.currLocation.getAsWGS84Position().getLatitude(),
                            this.currLocation.getAsWGS84Position().getLongitude(),
                            this.zoomLevel);
        } else {
            this.mercCurrLocation = null;
        }
    }

    public CanvasPoint getCurrLocationMerc() {
        return this.mercCurrLocation;
    }

    /**
     * Besides projecting the point, this refreshes pixelSize at the reference's latitude. Clearing
     * it leaves pixelSize unchanged.
     */
    public void setBearingReference(GridPosition gp) {
        this.bearingReference = gp;
        if (this.bearingReference != null) {
            WGS84Position w = this.bearingReference.getAsWGS84Position();
            final double brLat = w.getLatitude();
            final double brLng = w.getLongitude();

            this.mercBearingReference =
                    ProjectionUtil.toCanvasPoint(brLat,
                            brLng, this.zoomLevel);
            this.pixelSize =
                    ProjectionUtil.pixelSize(brLat, brLng, this.zoomLevel);
        } else {
            this.mercBearingReference = null;
        }
    }

    /**
     * Example: viewport (0,0)-(480,800) gives a midpoint of (240,400). With center merc
     * (1000,2000) and location merc (1100,1900), the location maps to (340,300), which is inside.
     * Returns false when no location is set.
     */
    public boolean isCurrentLocationInScreen() {
        CanvasPoint locMerc = this.getCurrLocationMerc();

        if (locMerc != null) {
            CanvasPoint mapCenterMerc = this.getMapCenterMerc();
            int centerX = (this.screentlx + this.screenbrx)/2;
            int centerY = (this.screently + this.screenbry)/2;

            int screenX = locMerc.X - mapCenterMerc.X + centerX;
            int screenY = locMerc.Y - mapCenterMerc.Y + centerY;
            // The rectangle is half-open, so a point exactly on screenbrx or screenbry counts as
            // off screen.
            return (screenX >= this.screentlx && screenX < this.screenbrx &&
                    screenY >= this.screently && screenY < this.screenbry);
        }
        return false;
    }

    public void setAngleRotation(float angle) {
        this.rotationAngle = angle;
    }

    public float getAngleRotation() {
        return rotationAngle;
    }

    public float getDensityScaleFactor() {
        return densityScaleFactor;
    }

    /**
     * Converts pixel coordinates given at srcZoom into screen coordinates at the context's zoom
     * and writes x and y into retXY[0] and retXY[1]. retXY needs at least two slots.
     */
    static public void getScreenCoordinates(MapDrawContext mapDrawContext, int xPixels, int yPixels, int srcZoom, int[] retXY) {
        int dstZoom = mapDrawContext.zoomLevel;

        if (srcZoom != dstZoom) {
            /* Handle Zoom conversion. */
            int zoomDelta = dstZoom - srcZoom;
            int nShiftAmount = zoomDelta;
            // Check if we are zooming in or out.
            boolean shiftLeft = true;

            // Each zoom step doubles or halves pixel coordinates, so the difference in zoom
            // becomes a shift. From srcZoom 10 to zoom 12, x 100 becomes 400; from 12 to 10, 400
            // becomes 100.
            if (nShiftAmount < 0) {
                nShiftAmount = (0 - nShiftAmount);
                shiftLeft = false;
            }

            if (shiftLeft) {
                xPixels = (xPixels << nShiftAmount);
                yPixels = (yPixels << nShiftAmount);
            } else {
                // The right shift drops the low bits, so the result is rounded down.
                xPixels = xPixels >> nShiftAmount;
                yPixels = yPixels >> nShiftAmount;
            }
        }

        CanvasPoint mapCenterMerc = mapDrawContext.getMapCenterMerc();
        int xoff = xPixels;
        int yoff = yPixels;
        int xcenter = mapCenterMerc.X;
        int ycenter = mapCenterMerc.Y;
        int slx = mapDrawContext.screentlx;
        int sly = mapDrawContext.screently;
        int srx = mapDrawContext.screenbrx;
        int sry = mapDrawContext.screenbry;
        int xScreenCenter = (slx + srx)/2;
        int yScreenCenter = (sly + sry)/2;

        // The same center-offset mapping as isCurrentLocationInScreen, with no rotation applied.
        int sx = xoff - xcenter + xScreenCenter;
        int sy = yoff - ycenter + yScreenCenter;

        retXY[0] = sx;
        retXY[1] = sy;
    }
}
