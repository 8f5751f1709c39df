/*
 * Extends an editable route with the extra data that route assistance needs: its assist points as
 * a POI collection and the node the route starts at.
 */
package milator.routeassist;

import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.tracker.EditableRoute;

/**
 * A route prepared for route assistance: its assist points and its start node.
 */
public interface RouteAugmentedWithAssistance extends EditableRoute {
	public PoiCollection getRouteAssistPoints();
	public CanvasPoint getStartNode();
}
