/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

public class TreeException extends Exception {
    public TreeException(String message) {
        super(message);
    }

    public TreeException(Throwable cause) {
        super(cause);
    }
}
