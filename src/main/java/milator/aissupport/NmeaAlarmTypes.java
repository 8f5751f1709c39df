/*
 * Bit flags for NMEA alarm kinds, one distinct bit each, so several can be combined with OR.
 */
package milator.aissupport;

public class NmeaAlarmTypes
{
	public static final int MinDepthNmeaAlarm = 0x01;
	public static final int MaxDepthNmeaAlarm = 0x02;

	public static final int MinWindSpeedNmeaAlarm = 0x04;
	public static final int MaxWindSpeedNmeaAlarm = 0x08;
}
