/*
 * Contract for the user's favourite stations. addStation and removeStation each return a boolean
 * result, and getStationV returns the stations as an untyped Vector. The stations are saved by
 * writing them to a PrintStream and loaded by reading them back from a LineNumberReader. Both
 * steps may throw IOException.
 */
package milator.marineweather;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Vector;

/**
 * The user's favourite stations, kept as text.
 */
public interface FavoriteStationCollection {
	public boolean addStation(StationEntry stationEntry);

	public boolean removeStation(StationEntry stationEntry);

	public boolean hasStations();

	public Vector getStationV();

	public void serializeAsText(PrintStream out) throws IOException;

	public void unserializeFromText(LineNumberReader reader) throws IOException;
}
