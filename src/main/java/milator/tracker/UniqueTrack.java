/*
 * Records a track as canvas points at one fixed zoom. Each position is projected with
 * ProjectionUtil and kept in a LinkedHashSet, so first-seen order is preserved and a point equal
 * to one already stored is dropped.
 */
package milator.tracker;

import java.util.Enumeration;
import java.util.LinkedHashSet;

import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

/**
 * The distinct canvas points of a track at one zoom, in the order they were first reached.
 */
public class UniqueTrack {
	/**
	 * Fixed at construction; every added position is projected at this zoom.
	 */
	private final int _zoom;
	private final LinkedHashSet<CanvasPoint> _points = new LinkedHashSet<CanvasPoint>();

	public UniqueTrack(int zoom) {
		_zoom = zoom;
	}

	public void addPosition(GpsPosition pos) {
		_points.add(ProjectionUtil.toCanvasPoint(pos.latitude, pos.longitude, _zoom));
	}

	public int getZoom() {
		return _zoom;
	}

	public Enumeration getTrackPointsEnumeration() {
		// Enumerates the live set, so adding positions during an enumeration is not allowed.
		return java.util.Collections.enumeration(_points);
	}
}
