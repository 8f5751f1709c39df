// Stand-in for the app's servers: the small data set they answer from (charts, stations, places, depth grid,
// base maps, weather fields), read from the files in stubs/server/data. Lines starting with '#' are comments.
package localserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerData
{
	public static class Chart
	{
		public String key, dsn, name, state, country;
		public double scale;
		public String[] features;
		public double[] polygon; // lon,lat pairs

		public double[] bbox()
		{
			double[] b = { 180, 90, -180, -90 };
			for (int i = 0; i + 1 < polygon.length; i += 2)
			{
				b[0] = Math.min(b[0], polygon[i]);
				b[1] = Math.min(b[1], polygon[i + 1]);
				b[2] = Math.max(b[2], polygon[i]);
				b[3] = Math.max(b[3], polygon[i + 1]);
			}
			return b;
		}

		public double[] centroid()
		{
			double[] b = bbox();
			return new double[] { (b[0] + b[2]) / 2, (b[1] + b[3]) / 2 };
		}
	}

	public static class Station
	{
		public String id, kind, country, state, name, timeZone, units, datum;
		public double lon, lat, meanLevel;
		public double floodDir, ebbDir;
		public String[] constituents;
		public double[] amplitudes, phases;
	}

	public static class Place
	{
		public String name, osmValue, county, state, countryCode, country;
		public double lon, lat;
	}

	public static class BaseMap
	{
		public String key, name, tiles;
		public int minZoom, maxZoom;
	}

	public final File dir;
	public final List<Chart> charts = new ArrayList<>();
	public final List<Station> stations = new ArrayList<>();
	public final List<Place> places = new ArrayList<>();
	public final List<BaseMap> baseMaps = new ArrayList<>();
	// weather fields by prediction key: mean, swing, direction, period in hours (weather.txt)
	public final Map<String, double[]> weather = new HashMap<>();
	// depth grid: origin, step, size and values in metres (negative is land)
	public double gridLon0, gridLat0, gridStep;
	public int gridCols, gridRows;
	public double[] depths;

	public ServerData(File dir) throws IOException
	{
		this.dir = dir;
		for (String[] f : records("charts.txt"))
		{
			Chart c = new Chart();
			c.key = f[0];
			c.dsn = f[1];
			c.name = f[2];
			c.state = f[3];
			c.country = f[4];
			c.scale = Double.parseDouble(f[5]);
			c.features = f[6].split(",");
			c.polygon = numbers(f[7].split(","));
			charts.add(c);
		}
		for (String[] f : records("stations.txt"))
		{
			Station s = new Station();
			s.id = f[0];
			s.kind = f[1];
			s.country = f[2];
			s.state = f[3];
			s.name = f[4];
			s.lon = Double.parseDouble(f[5]);
			s.lat = Double.parseDouble(f[6]);
			s.timeZone = f[7];
			s.units = f[8];
			if (s.kind.equals("tide"))
			{
				s.datum = f[9];
			}
			else
			{
				String[] dirs = f[9].split(",");
				s.floodDir = Double.parseDouble(dirs[0]);
				s.ebbDir = Double.parseDouble(dirs[1]);
			}
			s.meanLevel = Double.parseDouble(f[10]);
			String[] cons = f[11].split(";");
			s.constituents = new String[cons.length];
			s.amplitudes = new double[cons.length];
			s.phases = new double[cons.length];
			for (int i = 0; i < cons.length; i++)
			{
				String[] p = cons[i].split(":");
				s.constituents[i] = p[0];
				s.amplitudes[i] = Double.parseDouble(p[1]);
				s.phases[i] = Double.parseDouble(p[2]);
			}
			stations.add(s);
		}
		for (String[] f : records("places.txt"))
		{
			Place p = new Place();
			p.name = f[0];
			p.osmValue = f[1];
			p.county = f[2];
			p.state = f[3];
			p.countryCode = f[4];
			p.country = f[5];
			p.lon = Double.parseDouble(f[6]);
			p.lat = Double.parseDouble(f[7]);
			places.add(p);
		}
		for (String[] f : records("basemaps.txt"))
		{
			BaseMap b = new BaseMap();
			b.key = f[0];
			b.name = f[1];
			b.tiles = f[2];
			b.minZoom = Integer.parseInt(f[3]);
			b.maxZoom = Integer.parseInt(f[4]);
			baseMaps.add(b);
		}
		for (String[] f : records("weather.txt"))
			weather.put(f[0], numbers(new String[] { f[1], f[2], f[3], f[4] }));
		List<String> grid = lines("depth.txt");
		double[] head = numbers(grid.get(0).trim().split("\\s+"));
		gridLon0 = head[0];
		gridLat0 = head[1];
		gridStep = head[2];
		gridCols = (int) head[3];
		gridRows = (int) head[4];
		depths = new double[gridCols * gridRows];
		for (int r = 0; r < gridRows; r++)
		{
			double[] row = numbers(grid.get(r + 1).trim().split("\\s+"));
			System.arraycopy(row, 0, depths, r * gridCols, gridCols);
		}
	}

	/** Depth in metres at a point (bilinear between grid nodes), NaN outside the grid. */
	public double depthAt(double lon, double lat)
	{
		double x = (lon - gridLon0) / gridStep, y = (lat - gridLat0) / gridStep;
		if (x < 0 || y < 0 || x > gridCols - 1 || y > gridRows - 1)
			return Double.NaN;
		int c = Math.min((int) x, gridCols - 2), r = Math.min((int) y, gridRows - 2);
		double fx = x - c, fy = y - r;
		double d00 = depths[r * gridCols + c], d10 = depths[r * gridCols + c + 1];
		double d01 = depths[(r + 1) * gridCols + c], d11 = depths[(r + 1) * gridCols + c + 1];
		return (d00 * (1 - fx) + d10 * fx) * (1 - fy) + (d01 * (1 - fx) + d11 * fx) * fy;
	}

	/** A weather field's value and direction at a point and time (epoch seconds), as weather.txt describes. */
	public double[] weatherAt(String key, double lon, double lat, long time)
	{
		double[] f = weather.get(key);
		double w = Math.sin(2 * Math.PI * time / 3600.0 / f[3] + Math.toRadians(lon) + Math.toRadians(lat));
		return new double[] { f[0] + f[1] * w, ((f[2] + 45 * w) % 360 + 360) % 360 };
	}

	public Chart chartByKey(String key)
	{
		for (Chart c : charts)
			if (c.key.equals(key))
				return c;
		return null;
	}

	public Station station(String id)
	{
		for (Station s : stations)
			if (s.id.equals(id))
				return s;
		return null;
	}

	/** Great-circle distance in metres. */
	public static double distance(double lon1, double lat1, double lon2, double lat2)
	{
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The text of a data file without its comment lines. */
	public String text(String name) throws IOException
	{
		return String.join("\n", lines(name)) + "\n";
	}

	private List<String> lines(String name) throws IOException
	{
		List<String> out = new ArrayList<>();
		for (String l : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8))
			if (!l.startsWith("#") && !l.trim().isEmpty())
				out.add(l);
		return out;
	}

	private List<String[]> records(String name) throws IOException
	{
		List<String[]> out = new ArrayList<>();
		for (String l : lines(name))
			out.add(l.split("\\|", -1));
		return out;
	}

	private static double[] numbers(String[] s)
	{
		double[] d = new double[s.length];
		for (int i = 0; i < s.length; i++)
			d[i] = Double.parseDouble(s[i].trim());
		return d;
	}
}
