// Stand-in for the app's tile servers: how the weather, lake-temperature and relief TileJSON is keyed and encoded.
package localserver;

import java.nio.charset.StandardCharsets;

class WeatherJson
{
	/** The JSON key of the prediction-time array for a forecast path (wind, wave, pptg, ecmwf_wind, ...). */
	static String predictionKey(String type)
	{
		switch (type)
		{
			case "wind": case "wave": case "pptg": case "ecmwf_wind": case "ecmwf_wave": case "ecmwf_pptg":
				return type + "_predtimes";
			default:
				return null;
		}
	}

	/** The body as the app stores and reads it. */
	static byte[] encode(String json)
	{
		return json.getBytes(StandardCharsets.UTF_8);
	}
}
