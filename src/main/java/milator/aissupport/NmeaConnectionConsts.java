/*
 * Link type codes for NMEA connections; LINK_TYPE_STRINGS is indexed by these codes, so TCP must
 * stay 0 and UDP 1.
 */
package milator.aissupport;

public class NmeaConnectionConsts
{
    public final static int TCP = 0;
    public final static int UDP = 1;
	public static String[] LINK_TYPE_STRINGS = new String[]{"TCP", "UDP"};
    
    public static boolean isValidLinkType(int nmeaLinkType)
    {
    	return TCP == nmeaLinkType || UDP == nmeaLinkType;
    }

}
