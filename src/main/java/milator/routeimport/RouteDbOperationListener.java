/*
 * Callback that reports, per operation code, whether a route database operation failed and why.
 */
package milator.routeimport;

/**
 * Receives the outcome of a RouteDbOperation.
 */
public interface RouteDbOperationListener {
	public void routeDbOperResult(int operation, boolean err, String errMsg);
}
