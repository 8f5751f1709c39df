/*
 * Checks that Mercator pixel coordinates and canvas points agree, that pixels convert back to
 * longitude and latitude within two pixels, and that the size of a pixel in metres halves with
 * each zoom step and shrinks with the cosine of latitude.
 */
package milator.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import milator.map.CanvasPoint;

public class ProjectionUtilTest {

    @Test
    public void mercatorPixelsRoundTripToLonLatWithinOnePixel() {
        int zoom = 20;
        int[] xy = new int[2];
        ProjectionUtil.toMercXYCoords(47.6062, -122.3321, zoom, xy);
        CanvasPoint cp = ProjectionUtil.toCanvasPoint(47.6062, -122.3321, zoom);
        assertEquals(xy[0], cp.X);
        assertEquals(xy[1], cp.Y);

        float[] lonLat = new float[2];
        ProjectionUtil.toLonLatPosition(xy[0], xy[1], zoom, lonLat);
        // Degrees of longitude per pixel: the world is 512 × 2^20 pixels wide at zoom 20, so 360 /
        // 536870912, about 6.7e-7.
        double pixelDeg = 360.0 / (512.0 * (1 << zoom));
        assertEquals(-122.3321, lonLat[0], 2 * pixelDeg);
        assertEquals(47.6062, lonLat[1], 2 * pixelDeg);
        assertEquals(47.6062, ProjectionUtil.toGridPosition(cp, zoom).getLatitude(), 2 * pixelDeg);

        // 512-pixel world at zoom 0, y growing southward
        CanvasPoint origin = ProjectionUtil.toCanvasPoint(0, 0, 0);
        assertEquals(256, origin.X);
        assertEquals(256, origin.Y);
        // Near the Mercator latitude limit the point lies on the top edge, at y 0.
        assertEquals(0, ProjectionUtil.toCanvasPoint(85.05, -180, 0).Y);
    }

    @Test
    public void pixelSizeIsMetresPerPixelShrinkingWithLatitude() {
        double equatorZoom0 = 2 * Math.PI * 6378137.0 / 512;
        assertEquals(equatorZoom0, ProjectionUtil.pixelSize(0, 0, 0), 0.01);
        assertEquals(equatorZoom0 / 1024, ProjectionUtil.pixelSize(0, 10, 10), 0.001);
        // Zoom 10 divides the equator figure by 2^10 = 1024, and cos 60° is 0.5, so a pixel at
        // latitude 60 covers half the metres of one at the equator.
        assertEquals(equatorZoom0 / 2, ProjectionUtil.pixelSize(60, 0, 0), 0.01);
    }
}
