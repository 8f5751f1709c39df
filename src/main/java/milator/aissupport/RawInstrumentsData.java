/*
 * Keeps the latest wind, depth and temperature readings taken from non-AIS NMEA sentences and
 * passes them on to screen data. handleNonAisMessage tries the wind, depth and temperature
 * handlers in turn. The first handler that recognises the sentence stores its values in the
 * underscore fields, and the matching bit is ORed into the caller's mask. Fields start as NaN
 * (wind type -1) through reinit and change only when a sentence supplies them, so readings persist
 * between sentences. copyData later moves only the valid fields into an
 * OnMapsScreenInstrumentsData, and the static isXxxMessage helpers test the mask that has built
 * up.
 */
package milator.aissupport;

import net.sf.marineapi.nmea.sentence.DBTSentence;
import net.sf.marineapi.nmea.sentence.DPTSentence;
import net.sf.marineapi.nmea.sentence.MTASentence;
import net.sf.marineapi.nmea.sentence.MTWSentence;
import net.sf.marineapi.nmea.sentence.MWDSentence;
import net.sf.marineapi.nmea.sentence.MWVSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Units;

import milator.util.MutableInteger;
import milator.util.UnitUtil;

class RawInstrumentsData
{
	/**
	 * Each message type is its own bit (1, 2, 4), so ORing them into one mask keeps every kind
	 * seen; for example, depth then wind gives 0x03.
	 */
	static int DepthMessageType = 0x01;
	static int WindMessageType = 0x02;
	static int WaterTempMessageType = 0x04;
	
	// machine may not have had time to produce these. So need to watch.
	double _windSpeed; // m/sec
	int _windDirectionType; // 0-true, 1-apparent, 2-magnetic 
	double _windDirection; // degrees
    double _depthBelowTransducer; // m
    double _depthWithOffset; // m
    double _offsetForDepth;  // m
    double _maxDepthDetectable; // m
    double _waterTemperature; // deg C
    double _airTemperature; // deg C
  
	RawInstrumentsData() {reinit();}

	/**
	 * Resets every reading to unknown: NaN for measurements and -1 for the wind direction type,
	 * the values that isValueValid and copyData treat as absent.
	 */
	void reinit() {
		_windSpeed = Double.NaN; // m/sec
		_windDirectionType = -1; // 0-true, 1-apparent, 2-magnetic 
		_windDirection = Double.NaN; // degrees
	    _depthBelowTransducer = Double.NaN; // m
	    _depthWithOffset = Double.NaN; // m
	    _offsetForDepth = Double.NaN;  // m
	    _maxDepthDetectable = Double.NaN; // m
	    _waterTemperature = Double.NaN; // deg C
	    _airTemperature = Double.NaN; // deg C
	}
	
	/**
	 * Prefers the DPT depth and falls back to the DBT depth below transducer; returns NaN if
	 * neither has arrived.
	 */
	double waterDepth()
	{
		return isValueValid(_depthWithOffset) ? _depthWithOffset : _depthBelowTransducer; 
	}

	double windSpeed()
	{
		return _windSpeed;
	}
	
	/**
	 * At most one handler claims a sentence, because the method returns right after setting that
	 * handler's bit. Existing bits in the mask are kept, so one MutableInteger can collect types
	 * over many calls. For null or unrecognised sentences it returns false and leaves the mask
	 * untouched.
	 */
	boolean handleNonAisMessage(Sentence nmeaSentence, MutableInteger messageTypeVector)
	{
		if (handleWindSentences(nmeaSentence))
		{
			int oldMask = messageTypeVector.intValue();
			messageTypeVector.setValue(oldMask | RawInstrumentsData.WindMessageType);
			return true;
		}

		if (handleDepthSentences(nmeaSentence))
		{
			int oldMask = messageTypeVector.intValue();
			messageTypeVector.setValue(oldMask | RawInstrumentsData.DepthMessageType);
			return true;
		}
		
		if (handleTemperatureSentences(nmeaSentence))
		{
			int oldMask = messageTypeVector.intValue();
			messageTypeVector.setValue(oldMask | RawInstrumentsData.WaterTempMessageType);
			return true;
		}

		return false;
	}
		
	/**
	 * Returns true for any MWD or MWV sentence even when none of its values are stored, so the
	 * wind bit is still set for it.
	 */
	boolean handleWindSentences(Sentence nmeaSentence)
	{
		boolean status = false;
		if (nmeaSentence != null)
		{
			if (nmeaSentence instanceof MWDSentence)
			{
				status = true;
				MWDSentence mwdSentence = (MWDSentence)nmeaSentence;
				double directionDeg = mwdSentence.getTrueWindDirection(); // 0-359						
				// True direction is used if present, otherwise magnetic; if both are NaN the
				// previous direction and type stay.
				if (!Double.isNaN(directionDeg))
				{
					_windDirection = directionDeg;
					_windDirectionType = 0;
				}
				else
				{
					directionDeg = mwdSentence.getMagneticWindDirection();
					if (!Double.isNaN(directionDeg))
					{
						_windDirection = directionDeg;
						_windDirectionType = 2;
					}
				}
				// Speed in m/s is preferred; knots are converted only when the m/s field is NaN.
				double windSpeed = mwdSentence.getWindSpeed();
				if (!Double.isNaN(windSpeed))
				{
					_windSpeed = windSpeed; // meters/s
				}
				else
				{
				  double windSpeedKnots = mwdSentence.getWindSpeedKnots();
					if (!Double.isNaN(windSpeedKnots))
					{
					     _windSpeed = UnitUtil.knotsTometrespersecond(windSpeedKnots); 
					}
				}									    
			}				
			else if (nmeaSentence instanceof MWVSentence)
			{
				status = true;
				MWVSentence mwvSentence = (MWVSentence)nmeaSentence;
				// MWV sentences whose status is not ACTIVE are accepted but change nothing.
				if (mwvSentence.getStatus() == DataStatus.ACTIVE) 
				{
					if (mwvSentence.isTrue()) 
					{
						_windDirection = mwvSentence.getAngle();
						_windDirectionType = 0;
					}
					else
					{
						_windDirection = mwvSentence.getAngle();
						_windDirectionType = 1;
					}
					double windSpeed = mwvSentence.getSpeed();
					Units windSpeedUnit = mwvSentence.getSpeedUnit();
					// Any speed unit other than km/h, knots or metres leaves the previous speed in
					// place.
					if (windSpeedUnit == Units.KMH)
					{
						_windSpeed = UnitUtil.kphTometrespersecond(windSpeed);
					}
					else if (windSpeedUnit == Units.KNOT)
					{
						_windSpeed = UnitUtil.knotsTometrespersecond(windSpeed);
					}
					else if (windSpeedUnit == Units.METER)
					{
						_windSpeed = windSpeed;
					}
				}
			}
		}

		return status;
	}

	boolean handleDepthSentences(Sentence nmeaSentence)
	{
		boolean status = false;
		if (nmeaSentence != null)
		{			
			if (nmeaSentence instanceof DPTSentence)
			{
				status = true;
				DPTSentence dptSentence = (DPTSentence)nmeaSentence;
				// DPT values are copied without a NaN check, unlike the DBT branch, which
				// overwrites only when one of its unit fields holds a number.
				_depthWithOffset = dptSentence.getDepth();
				_offsetForDepth = dptSentence.getOffset();
				_maxDepthDetectable = dptSentence.getMaximum();
			}
			else if (nmeaSentence instanceof DBTSentence)
			{
				status = true;
				DBTSentence dbtSentence = (DBTSentence)nmeaSentence;
				double depth = dbtSentence.getDepth();
				// Tries metres, then fathoms, then feet, converting to metres; the first field
				// that is not NaN wins.
				if (!Double.isNaN(depth))
				{
					_depthBelowTransducer = depth;
				}
				else
				{
					double fathoms = dbtSentence.getFathoms();
					if (!Double.isNaN(fathoms))
					{
						_depthBelowTransducer = UnitUtil.fathomToMetres(fathoms);
					}
					else
					{
						double feet = dbtSentence.getFeet();
						if (!Double.isNaN(feet))
						{
							_depthBelowTransducer = UnitUtil.feetToMetres(feet);
						}
					}
				}
			}
		}

		return status;
	}
	
	boolean handleTemperatureSentences(Sentence nmeaSentence)
	{
		boolean status = false;
		if (nmeaSentence != null)
		{			
			// MTW fills the water temperature and MTA the air temperature; either one returns
			// true, so handleNonAisMessage sets WaterTempMessageType for both.
			if (nmeaSentence instanceof MTWSentence)
			{
				status = true;
				MTWSentence mtwSentence = (MTWSentence)nmeaSentence;
				_waterTemperature = mtwSentence.getTemperature();
			}
			else if (nmeaSentence instanceof MTASentence)
			{
				status = true;
				MTASentence mtaSentence = (MTASentence)nmeaSentence;
				_airTemperature = mtaSentence.getTemperature();
			}
		}
		return status;
	}

	/**
	 * True only if every bit of bitMask is set: mask 0x03 with bit 0x02 gives 0x02 == 0x02, true,
	 * while mask 0x01 with bit 0x04 gives 0, false.
	 */
	private static boolean isSpecificMessageType(MutableInteger messageTypeMask, int bitMask)
	{
		int typeMask = messageTypeMask.intValue();
		return ((typeMask & bitMask) == bitMask);
	}

	static boolean isDepthMessage(MutableInteger messageTypeMask)
	{
		return isSpecificMessageType(messageTypeMask, RawInstrumentsData.DepthMessageType);
	}

	static boolean isWindMessage(MutableInteger messageTypeMask)
	{
		return isSpecificMessageType(messageTypeMask, RawInstrumentsData.WindMessageType);
	}

	static boolean isWaterTempMessage(MutableInteger messageTypeMask)
	{
		return isSpecificMessageType(messageTypeMask, RawInstrumentsData.WaterTempMessageType);
	}
	
	static boolean isValueValid(double val)
	{
		return !Double.isNaN(val);
	}

	/**
	 * Writes only fields that hold valid readings, so values already in ret survive when this
	 * object has none; call reinit on ret first to clear older values.
	 */
	void copyData(OnMapsScreenInstrumentsData ret)
	{
		if (isValueValid(_windSpeed))
		{
			ret.windSpeed = _windSpeed;
		}
		// Direction and its type are copied together, and only when both are known, so ret never
		// gets a direction without its reference.
		if (_windDirectionType != -1 && isValueValid(_windDirection))
		{
			ret.windDirectionType = _windDirectionType;
			ret.windDirection = _windDirection;
		}

		// Same preference as waterDepth: the offset depth first, then the depth below the
		// transducer.
		if (isValueValid(_depthWithOffset))
		{
			ret.waterDepth = _depthWithOffset;
		}
		else if (isValueValid(_depthBelowTransducer))
		{
			ret.waterDepth = _depthBelowTransducer;
		}

		if (isValueValid(_waterTemperature))
		{
			ret.waterTemperature = _waterTemperature;
		}				
	}

}
