/*
 * Gives export code one view of an entry: its name, URL, key and exported flag, plus a GPX writer
 * that may throw TrackEmptyException.
 */
package milator.util;

import java.io.IOException;
import java.io.OutputStream;

import milator.storage.TrackEmptyException;

/**
 * An entry (track, route or waypoint collection) that can be written out as GPX.
 */
public interface Exportable {
    String getName();
    String getURL();
    String getKey();
    boolean getTrackExported();
    void setTrackExported(boolean exported);
    void serializeGpx(OutputStream out, Object caller) throws IOException, TrackEmptyException;
}
