package milator.util;

import java.io.IOException;
import java.util.Locale;

/**
 * Unit conversions and coordinate parsing and formatting. The int unit constants are indexes into
 * the name arrays below.
 */
public class UnitUtil 
{
  private static final float CMS_IN_FEET = 30.48f;
  private static final float CMS_IN_METRE = 100;
  /** conversion constant from liter to gallon : 1 gallon = 3.78541 liter */
  public static final double LITERS_PER_GALLON = 3.78541;
  /**
   * This is not exactly the reciprocal of LBS_IN_KG, so converting kg to lb and back can differ
   * slightly in the last digits.
   */
  public static final double KGS_IN_LB = 0.45359237; // LB * 0.45359237 = KG
  public static final double LBS_IN_KG = 2.20462262; // KG * 2.20462262 = LB
  public static final double FEET_IN_METRE = 3.2808399;
  public static final double METERS_IN_MILE = 1609.344;
  public static final double METERS_IN_KM = 1000.0;
  public static final double METERS_IN_NAUTICALMILE = 1852.0;
  static double METERS_IN_FATHOM = 1.8288;
  public static final int NUM_SUPPORTED_UNITS = 3;
  public static final int DEFAULT_METRIC_UNIT = 0;
  /** Depth */
  public static final int FATHOM_UNIT = 2;
  /** FT */
  public static final int FT_UNIT = 0;
  /** Metre */
  public static final int METER_UNIT = 1;
  /** Signigies Km unit */
  public static final int KM_UNIT = FT_UNIT;
  /** Signigies Statute mile unit */
  public static final int MI_UNIT = 1;
  /** Signigies Nautical mile unit */
  public static final int NM_UNIT = 2;
  /** Degree unit seen on boat */
  public static final int DEGREES_MIN_SEC = 1;
  /**
   * DEGREES (0), DEGREES_MIN_SEC (1) and DEGREES_MIN (2) index DEGREE_UNITS, so that array's order
   * must match.
   */
  public static final int DEGREES_MIN = 2;

  /**
   * Fuel * */
  /** liter */
  public static final int LITER_UNIT = 0;
  /** gallon */
  public static final int GALLON_UNIT = 1;
  
  /** Number of supported fuel volume units. */
  public static final int NUM_VOLUME_UNITS = 2;
  /** Number of supported depth units. */
  public static final int NUM_DEPTH_UNITS = 3;
  
  /** Degree unit independent of map */
  public static final int DEGREES = 0;
  
  public static final String COORDINATES_TYPE = "Coordinates Type:";
  
  /** NORTH HEMISPHERE */
  public static final int NORTH_HEMISPHERE = 0;
  
  /** SOUTH HEMISPHERE */
  public static final int SOUTH_HEMISPHERE = 1;
  
  /** EAST HEMISPHERE */
  public static final int EAST_HEMISPHERE = 0;
  
  /** WEST HEMISPHERE */
  public static final int WEST_HEMISPHERE = 1;
  
  /** Degree unit supported on boat. */
  public static final String[] DEGREE_UNITS =
  {
   "Degrees", "Deg. Min. Sec.", "Deg. Min."
  };
  
  /**
   * Indexed by NORTH/SOUTH_HEMISPHERE and EAST/WEST_HEMISPHERE; both pairs use 0 and 1.
   */
  public static final String[] HEMIS_FOR_LATITUDE = {"North", "South"};
  public static final String[] HEMIS_FOR_LONGITUDE = {"East", "West"};

  /**
   * degreeMinuteSecondStringToDouble also uses this as arc seconds per degree.
   */
  public static final int SECOND_IN_HOUR = 3600;

  
  // The order in the following arrays must be maintained.
  /** Fuel units supported. The oder of this array should be same as the fuel
   * unit constants. */
  static String _supportedFuelUnits[] = {"Liters", "Gallons"};

  /** Light Scheme */
  public static final int DAY_SCHEME_BRIGHT = 0;
  /** Dark Scheme */
  public static final int DARK_SCHEME_DUSK = 1;
  /**
   * Indexed by DAY_SCHEME_BRIGHT and DARK_SCHEME_DUSK; the order must match.
   */
  static String _suppMapColorSchemes[] = { "Light", "Dark" };
  
  /**
   * -1 marks an unknown direction type; the valid types are 0 to 2.
   */
  public static final int DirectionTypeUnknown = -1;
  public static final int DirectionTypeTrue = 0;
  public static final int DirectionTypeRelative = 1;
  public static final int DirectionTypeMagnetic = 2;
  
  /**
   * Truncates toward zero to two decimals instead of rounding: 3218 m is 1.9996 mi, which gives
   * 1.99. The other two-decimal helpers do the same.
   */
  public static double metresToMiles(double meters)
  {
	  return ((long)((meters/METERS_IN_MILE)*100))/100.0;
  }

  /**
   * Example: 10 m/s is 22.369 mph, which truncates to 22.36.
   */
  public static double metrespersecondTomilesperhour(double meterspersecond)
  {
		return ((long)(((meterspersecond * 3600)/METERS_IN_MILE)*100))/100.0;
  }

  public static double metresToKm(double meters)
  {
		return ((long)((meters/METERS_IN_KM)*100))/100.0;
  }
  
  /**
   * Unlike the truncating helpers, the fathom conversions keep full precision.
   */
  public static double fathomToMetres(double fathom)
  {
	  return (fathom * METERS_IN_FATHOM);
  }
  
  public static double metresToFathom( double meters)
  {
	  return (meters)/METERS_IN_FATHOM;
  }

  /**
   * Example: 1 m gives 3.28 ft after truncation.
   */
  public static double metresToFeet(double meters)
  {
	  return (long)((meters * 3.2808399) * 100)/ 100.00;
  }
  
  public static double metrespersecondToKmperhour( double meterspersecond)
  {
	  return ((long)(((meterspersecond * 3600)/METERS_IN_KM)*100))/100.0;
  }

  /**
   * Example: 90000 ms gives 1.5 minutes.
   */
  public static double milliSecToMinutes(long milli)
  {
    return (milli / 1000.0) / 60;
  }
  
  /**
   * When secs is true the output is degrees and decimal minutes with no seconds, e.g. 45.5125
   * gives 45°30.75'N. When false it adds whole seconds: 45°30'45"N. Zero counts as N or E. Seconds
   * are floored, not rounded.
   */
  public static String degreesToDegreesMinSec(double degrees, boolean secs,
    boolean isLatitude)
  {
    String ret = "";
    try
    {

    String hem;
    if (isLatitude)
      hem = degrees >= 0 ? "N" : "S";
    else
      hem = degrees >= 0 ? "E" : "W";
    degrees = Math.abs(degrees);

    double deg = Math.floor(degrees);

    int idegrees = (int)deg;

    double minutes = (degrees-idegrees)*60;
    if (secs)
    {
      minutes = ((long)(minutes * 100.0))/100.0;
      return idegrees + StringUtil.DEGREE_SIGN + minutes + "'" + hem;
    }
    else
    {
      double min = Math.floor(minutes);
      int iminutes = (int)min;

      double seconds = (minutes-iminutes)*60;
      int iseconds = (int)Math.floor(seconds);

      ret = idegrees + StringUtil.DEGREE_SIGN + iminutes + "'" + iseconds + "\"" + hem;
    }
    }
    catch (Exception e)
    {
     ret ="" + degrees;
    }

    return ret;
  }
  
  /**
   * Range limits are inclusive. A missing value, a non-numeric value and an out-of-range value all
   * surface as IOException.
   */
  public final static double degreeStringToDouble(String degree, boolean isLatitude)
	throws IOException
  {
    try
    {
      double degd = 0;
      if (degree == null || degree.equals(""))
		throw new IOException("Empty degree string");
      degd = Double.parseDouble(degree);
      if (isLatitude)
	  {
		  if(degd < -90 || degd > 90)
		{
		  throw new IOException("Latitude degrees should be between -90" + StringUtil.DEGREE_SIGN + " and 90" + StringUtil.DEGREE_SIGN);
		}
	  }
	  else
	  {
		  if(degd < -180 || degd > 180)
		{
		  throw new IOException("Longitude degrees should be between -180" + StringUtil.DEGREE_SIGN + " and 180" + StringUtil.DEGREE_SIGN);
		}
	  }
      return degd;
    }
    catch(NumberFormatException nfe)
    {
		throw new IOException(nfe.toString());
    }
  }
    
  /**
   * Degrees must not be negative, because the sign comes from hemIndex (SOUTH or WEST negate).
   * Minutes range from 0 to 60 inclusive. Example: "33", "30", SOUTH gives -33.5.
   */
  public final static double degreeMinuteStringToDouble(String degree, String minutes, int hemIndex, boolean isLatitude)
  throws IOException
  {
    double degd = 0, minutesd = 0;
    int multFactor = 1;
    try
    {
      if (degree == null || degree.equals(""))
	throw new IOException("Empty degree string");
      degd = Double.parseDouble(degree);
      // verify degrees are within expected range and figure out appropriate mult. factor
      if (isLatitude)
      {
	if(degd < 0)
	{
	  throw new IOException("Instead of negative degrees, please select south under hemisphere.");
	}	  
	  
	if(degd > 90)
	{
	  throw new IOException("Latitude degrees cannot be higher than 90" + StringUtil.DEGREE_SIGN + ".");
	}
	if (SOUTH_HEMISPHERE == hemIndex)
	{
	  multFactor = -1;
	}
	else if (NORTH_HEMISPHERE == hemIndex)
	{
	  multFactor = 1;
	}
	else
	{
	  throw new IOException("Invalid hemisphere selected for Latitude.");
	}
      }
      else
      {
	if(degd < 0)
	{
	  throw new IOException("Instead of negative degrees, please select west under hemisphere.");
	}

	if(degd > 180)
	{
	  throw new IOException("Longitude degrees cannot be higher than 180" + StringUtil.DEGREE_SIGN + ".");
	}
	if (WEST_HEMISPHERE == hemIndex)
	{
	  multFactor = -1;
	}
	else if (EAST_HEMISPHERE == hemIndex)
	{
	  multFactor = 1;
	}
	else
	{
	  throw new IOException("Invalid hemisphere selected for Longitude.");
	}
      }
    }
    catch(NumberFormatException nfe)
    {
      throw new IOException(nfe.toString());
    }
    
    try
    {
      if (minutes == null || minutes.equals(""))
	throw new IOException("Empty minute string");
      minutesd = Double.parseDouble(minutes);
      if(minutesd < 0 || minutesd > 60)
      {
	throw new IOException("Minutes should be between 0 and 60.");
      }	  
    }
    catch(NumberFormatException nfe)
    {
      throw new IOException(nfe.toString());
    }
    
    // The combined value is checked again because degrees at the limit plus minutes can exceed it,
    // e.g. 90 and 30' gives 90.5.
    double result = (degd + (minutesd/60)) * multFactor;
    
    // verify degrees are with expected range
    if (isLatitude)
	  {
		  if(result < -90 || result > 90)
		{
		  throw new IOException("Latitude in degrees evaluates to " +
			result + " which is outside -90" + StringUtil.DEGREE_SIGN + " and 90" + StringUtil.DEGREE_SIGN);
		}
	  }
    else
	  {
		  if(result < -180 || result > 180)
		{
		  throw new IOException("Longitude in degrees evaluates to " +
			result + " which is outside -180" + StringUtil.DEGREE_SIGN + " and 180" + StringUtil.DEGREE_SIGN);
		}
	  }
    return result;
  }
  
  public final static double degreeMinuteSecondStringToDouble(String degree, String minutes, String seconds, int hemIndex, boolean isLatitude)
  throws IOException
  {
    double degd = degreeMinuteStringToDouble(degree,minutes,hemIndex, isLatitude);
    // The sign is removed so seconds add to the magnitude and the sign is put back afterwards:
    // -33.5 with 36" gives -33.51.
    int multFactor = degd < 0 ? -1 : 1;
	degd = Math.abs(degd);
    double secondsd = 0;
        
    try
    {
      if (seconds == null || seconds.equals(""))
	throw new IOException("Empty seconds string");
      secondsd = Double.parseDouble(seconds);
      if(secondsd < 0 || secondsd > 60)
      {
	throw new IOException("Seconds should be between 0 and 60.");
      }	  
    }
    catch(NumberFormatException nfe)
    {
      throw new IOException(nfe.toString());
    }
    
    double result = (degd + (secondsd/SECOND_IN_HOUR)) * multFactor;
    
    // verify degrees are with expected range
    if (isLatitude)
    {
      if(result < -90 || result > 90)
      {
	throw new IOException("Latitude in degrees evaluates to " +
	  result + " which is outside -90" + StringUtil.DEGREE_SIGN + " and 90" + StringUtil.DEGREE_SIGN);
      }
    }
    else
    {
      if(result < -180 || result > 180)
      {
	throw new IOException("Longitude in degrees evaluates to " +
	  result + " which is outside -180" + StringUtil.DEGREE_SIGN + " and 180" + StringUtil.DEGREE_SIGN);
      }
    }
    return result;
  }

  
  /** Converts scale to string. */
  public final static String ScaleAsString(float scale)
  {
    String str;
    if(Float.isNaN(scale))
    {
	  str = "";
	}
    else
    {
	  // The scale is truncated to a whole number, e.g. 25000.7 gives "1:25000". NaN gives an empty
	  // string.
	  str = "1:" + (long)scale;
    }
    return str;
  }

  /** Takes distance in meters and converts it to nuatical miles. The precision
   * is set to two decimals. */
  public static double metresToNauticalMiles( double meters)
  {
	  return ((long)((meters/METERS_IN_NAUTICALMILE)*100))/100.0;
  }
  
  /** Takes distance in meters and converts it to nuatical miles. The precision
   * is determined by the precision parameter. */
  public static double metresToNauticalMilesForPrecision(double meters, int precision)
  {
	  double nauticalMiles;
	  double roundofFactor;
	  if (precision == 2)
	  {
		  // 2 decimal places
		  roundofFactor = 100;
		  nauticalMiles = (long)((meters/METERS_IN_NAUTICALMILE)*100);
	  }
	  else if (precision == 3)
	  {
		  // 3 decimal places
		  roundofFactor = 1000;
		  nauticalMiles = (long)((meters/METERS_IN_NAUTICALMILE)*1000);
	  }
	  else if (precision == 4)
	  {
		  // 4 decimal places
		  roundofFactor = 10000;
		  nauticalMiles = (long)((meters/METERS_IN_NAUTICALMILE)*10000);
	  }
	  else
	  {
		  // 5 decimal places
		  roundofFactor = 100000;
		  nauticalMiles = (long)((meters/METERS_IN_NAUTICALMILE)*100000);
	  }
	  return (nauticalMiles)/roundofFactor;
  }
  /**
   * Example: 10 m/s is 19.438 knots, which truncates to 19.43.
   */
  public static double metrespersecondToKnots( double meterspersecond)
  {
	  return ((long)(((meterspersecond * 3600)/METERS_IN_NAUTICALMILE)*100))/100.0;
  }
  
  /** Get the fuel unit as text. If unit is invalid return an empty string. */
  public static String getFuelUnitAsText(final int unit)
  {
	// Checked against the array length, so an invalid unit gives "" instead of throwing.
	if (unit >= 0 && unit < _supportedFuelUnits.length)
	{
	  return _supportedFuelUnits[unit];
	}
	return "";
  }
  
  /** Get the fuel unit per hour as text. If unit is invalid, return an empty
	  string. */
  public static String getFuelConsumptionUnitAsText(final int unit)
  {
      // An invalid unit gives " per hour" with no unit name.
      return getFuelUnitAsText(unit) + " per hour";
  }
  
  /** Get the fuel volume as text. Input value must be in gallons.
	  Return string is in the required format. */
  public static String getFuelVolumeAsText(double gallons, final int desiredUnit)
  {
    // Only LITER_UNIT converts; every other value, valid or not, shows gallons. This rounds to two
    // places rather than truncating, e.g. 1 gallon gives "3.79".
    double displayValue = gallons;
    if (desiredUnit == LITER_UNIT)
    {
      displayValue = gallonToLiters(gallons);
    }
    /** fuel is in gallons, we need to show it to two decimal places */
    return (String.format(Locale.US, "%.2f", displayValue));
  }
  
   /**
    * Returns the shared array itself, so a caller's changes affect every later lookup.
    */
   public static String[] getSupportedFuelUnits()
  {
	return _supportedFuelUnits;
  }
  
  public static String[] getSupportedMapColorSchemes()
  {
	return _suppMapColorSchemes;
  }
  
  public static float centimetresToFeet(float centimeters)
  {
	  return (long)((centimeters / CMS_IN_FEET) * 100) / 100.0f;
  }
  
  public static float centimetresToMetres(float centimeters)
  {
	  // Truncates like the other helpers: 123.9 cm gives 1.23 m.
	  return (long)((centimeters / CMS_IN_METRE) * 100) / 100.0f;
  }
  
  /** Converts feet to metres. */
  public static double feetToMetres(double feet)
  {
	  return feet / FEET_IN_METRE;
  }
  
  /** Converts gallon to liter. */
  public static double gallonToLiters(double gallons)
  {
	  return gallons * LITERS_PER_GALLON;
  }
  
  /** Converts liters to gallon. */
  public static double litersToGallon(double liters)
  {
	  return liters / LITERS_PER_GALLON;
  }
  
  /** Converts Kgs to pound. */
  public static double kgsToPound(double kilograms)
  {
	  return (kilograms * LBS_IN_KG);
  }
  
  /** Converts pounds to kg */
  public static double poundsToKg(double pounds)
  {
    return (pounds * KGS_IN_LB);
  }
  
  /** Converts mph to meters per second. */
  public static double mphTometrespersecond(double mph)
  {
    return (mph * METERS_IN_MILE) / SECOND_IN_HOUR;
  }
  
  /** Converts kph to meters per second. */
  public static double kphTometrespersecond(double kph)
  {
    return (kph * METERS_IN_KM) / SECOND_IN_HOUR;
  }
  
  public static double knotsTometrespersecond(double knots)
  {
    return (knots * METERS_IN_NAUTICALMILE) / SECOND_IN_HOUR;
  }
  
  public static boolean isValidMapColorScheme(final int mapColorScheme)
  {
	switch (mapColorScheme)
	{
	  case DAY_SCHEME_BRIGHT:
	  case DARK_SCHEME_DUSK:
		return true;
	  default:
		return false;
	}
  }
  /** Check if the given unit is valid. */
  public static boolean isValidFuelUnit(final int unit)
  {
	// Uses NUM_VOLUME_UNITS while getFuelUnitAsText uses the array length; the two must stay
	// equal.
	if (unit >= 0 && unit < NUM_VOLUME_UNITS)
	  return true;
	return false;
  }
  
}
