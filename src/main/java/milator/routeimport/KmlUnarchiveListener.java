/*
 * One-method callback that reports the location of the extracted KML file, or an error with its
 * message.
 */
package milator.routeimport;

/**
 * Told by KmlUnarchiver where the KML file of an unpacked KMZ archive lies.
 */
public interface KmlUnarchiveListener {
	public void unarchiveResults(String kmlFileUrl, boolean err, String errMsg);
}
