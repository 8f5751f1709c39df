// Stand-in for the app's tile servers: how the weather, lake-temperature and relief TileJSON is keyed and encoded.
package localserver;

import java.nio.charset.StandardCharsets;
import milator.util.EncryptionUtil;
import milator.util.MapConsts.WeatherForecastConsts;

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

	/** The body as the app stores and reads it: UTF-8, encoded with the app's data-file key. */
	static byte[] encode(String json)
	{
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		EncryptionUtil.encrdecrinplace(data);
		return data;
	}
}
