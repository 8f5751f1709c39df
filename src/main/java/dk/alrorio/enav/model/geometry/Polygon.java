package dk.alrorio.enav.model.geometry;

import dk.dma.enav.model.geometry.Area;
import dk.dma.enav.model.geometry.CoordinateSystem;

/**
 * Area represented by a closed sequence of line segments (polygon)
 */
public class Polygon extends Area {

    private static final long serialVersionUID = 1L;
    
    /**
     * Only the coordinate system is passed on; this constructor stores no points.
     */
    public Polygon(CoordinateSystem srs) {
        super(srs);
    }
    
}
