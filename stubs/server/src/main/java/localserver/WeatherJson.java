// Stand-in for the app's tile servers: how the weather, lake-temperature and relief TileJSON is keyed and encoded, and
// the weather forecast tiles (Mapbox Vector Tiles, encoded by com.wdtinc mapbox-vector-tile) made from weather.txt.
package localserver;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtEncoder;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsMvt;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import milator.util.EncryptionUtil;
import milator.util.MapConsts.WeatherForecastConsts;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

class WeatherJson
{
	/** The forecast types each weather path serves (one file holds every pptg type). */
	static int[] forecastTypes(String path)
	{
		switch (path)
		{
			case "wind": return new int[] { 0 };
			case "wave": return new int[] { 1 };
			case "pptg": return new int[] { 2, 3, 4, 5 };
			case "ecmwf_wind": return new int[] { 6 };
			case "ecmwf_wave": return new int[] { 7 };
			case "ecmwf_pptg": return new int[] { 8, 9 };
			default: return null;
		}
	}

	/** The JSON key of a forecast type's prediction times, as the app reads it. */
	static String predictionKey(int forecastType)
	{
		return WeatherForecastConsts.getPredColMapKeyInJson(forecastType);
	}

	/** Wind and wave predictions carry a direction field besides the value field. */
	static boolean hasDirection(int forecastType)
	{
		return WeatherForecastConsts.isWindMapOverlay(forecastType) || WeatherForecastConsts.isWaveMapOverlay(forecastType);
	}

	/** Prediction times every three hours from now on for four days (epoch seconds). */
	static long[] predictionTimes()
	{
		long[] times = new long[33];
		for (int i = 0; i < times.length; i++)
			times[i] = (System.currentTimeMillis() / 1000 + 10799) / 10800 * 10800 + i * 10800L;
		return times;
	}

	/** The property holding a forecast type's value (or, with dir, its direction) at a time, times 100. */
	static String property(int forecastType, boolean dir, long time)
	{
		return predictionKey(forecastType) + (dir ? "_dir_" : "_") + time;
	}

	/**
	 * The tile z/x/y of a weather path: layer blc_windpred, a 16 by 16 grid of points, each with the
	 * properties of its forecast types at every prediction time.
	 */
	static byte[] tile(ServerData data, int[] types, int z, int x, int y)
	{
		GeometryFactory gf = new GeometryFactory();
		List<Geometry> points = new ArrayList<>();
		long[] times = predictionTimes();
		for (int i = 0; i < 16; i++)
		{
			for (int j = 0; j < 16; j++)
			{
				Geometry p = gf.createPoint(new Coordinate(i * 256 + 128, j * 256 + 128));
				double wx = (x + (i + 0.5) / 16) / (1 << z), wy = (y + (j + 0.5) / 16) / (1 << z);
				double lon = wx * 360 - 180, lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
				Map<String, Object> values = new HashMap<>();
				for (int ft : types)
				{
					for (long t : times)
					{
						double[] v = data.weatherAt(predictionKey(ft), lon, lat, t);
						values.put(property(ft, false, t), Math.round(v[0] * 100));
						if (hasDirection(ft))
							values.put(property(ft, true, t), Math.round(v[1] * 100));
					}
				}
				p.setUserData(values);
				points.add(p);
			}
		}
		return MvtEncoder.encode(new JtsMvt(new JtsLayer("blc_windpred", points)));
	}

	/** The body as the app stores and reads it: UTF-8, encoded with the app's data-file key. */
	static byte[] encode(String json)
	{
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		EncryptionUtil.encrdecrinplace(data);
		return data;
	}
}
