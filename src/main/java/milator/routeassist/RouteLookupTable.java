/*
 * Finds the edge of an EdgeUniqueTrack nearest to a position by scanning every edge, without a
 * spatial index. Each edge is first tested by its bounding rectangle in canvas coordinates at the
 * track's zoom. Only edges whose rectangle contains the position are then measured exactly in
 * latitude and longitude. The scratch buffers are static, so all instances share them.
 */
package milator.routeassist;

import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;

import java.util.Enumeration;

import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.tracker.EdgeUniqueTrack;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

class RouteLookupTable
{
    
    RouteLookupTable(EdgeUniqueTrack trackToFollow)
    {
        _trackToFollow = trackToFollow;
    }

    // nearestEdge receives distance and intersecting point of the closest edge.
    public EdgeUniqueTrack.Edge findNearestEdge(float lon, float lat, float[] nearestEdge)
    {
        // Stays null when no edge rectangle contains the position; nearestEdge then holds
        // Float.MAX_VALUE at index 0, and its other slots are untouched. nearestEdge needs at
        // least three slots.
        EdgeUniqueTrack.Edge rval = null;

        nearestEdge[0] = Float.MAX_VALUE;

        int zoom = _trackToFollow.getZoom();
        CanvasPoint cp = ProjectionUtil.toCanvasPoint(lat, lon, zoom);
        int cpx = cp.X;
        int cpy = cp.Y;

        Enumeration edgeEnum = _trackToFollow.getEdgesEnumeration();
        while (edgeEnum.hasMoreElements())
        {
            EdgeUniqueTrack.Edge edge = (EdgeUniqueTrack.Edge)edgeEnum.nextElement();

            if (MathUtil.rectangleContainsPoint(
                    edge.getMinX(), edge.getMinY(),
                    edge.getMaxX(), edge.getMaxY(),
                    cpx, cpy))
            {
                // Edge endpoints are canvas coordinates, converted back to latitude and longitude
                // so the distance is measured in the same frame as the query.
                s_cp1.X = edge.x1;
                s_cp1.Y = edge.y1;
                WGS84Position p1 = ProjectionUtil.toGridPosition(s_cp1, zoom);
                s_cp2.X = edge.x2;
                s_cp2.Y = edge.y2;
                WGS84Position p2 = ProjectionUtil.toGridPosition(s_cp2, zoom);
                
                RTreeSpatialIndex.findNearestDistanceAndIntersectingPoint(
                        (float)p1.latitude, (float)p1.longitude,
                        (float)p2.latitude, (float)p2.longitude, lat, lon, _tmp3floats);

                // The strict comparison keeps the earlier edge in enumeration order when two are
                // equally near.
                if (_tmp3floats[0] < nearestEdge[0])
                {
                    nearestEdge[0] = _tmp3floats[0];
                    nearestEdge[1] = _tmp3floats[1];
                    nearestEdge[2] = _tmp3floats[2];
                    rval = edge;
                }
            }
        }

        return rval;
    }
    
    public void indexRoute()
    {
    }
    private static float[] _tmp3floats = new float[3];

    private static CanvasPoint s_cp1 = new CanvasPoint(-1,-1);
    private static CanvasPoint s_cp2 = new CanvasPoint(-1,-1);

    private EdgeUniqueTrack       _trackToFollow;

}
