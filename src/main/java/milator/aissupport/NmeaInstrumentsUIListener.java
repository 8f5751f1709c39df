package milator.aissupport;

import dk.dma.ais.message.AisMessage;

/** Listener for the NMEA instruments UI
 * 
 *  It gets some of its data from the NMEA, and displays the same on the UI
 *   
 * 
 */
public interface NmeaInstrumentsUIListener
{
	/** NMEA service callback on addition or update of a target
	 * 
	 * @param mmsi
	 * @param aisMessage
	 * @param currentRelativeTime
	 * @param isOld
	 */
	void targetAddedOrUpdated(final String mmsi, 
			final AisMessage aisMessage, final long currentRelativeTime, 
			final boolean isOld);
	
	/** NMEA service callback saying we ran out of memory
	 */
	void targetRemovedDueToOverflow(final String mmsi);
	
	
	/** callback that our connection to the host was
	 * successful. This can either be called from the connection
	 * related thread, so extra care must go into implementing 
	 * the callback. can be called from the passed in connection 
	 * if given.
	 *  
	 */
	void connectionSuccessful(boolean b);
	
	/** some error while trying to connect or post connection 
	 *  can be called from the passed in connection 
	 * if given
	 */
	void connectionError(boolean b, String message);
	

	/** Gets and sets other data that AIS overlay does not give,
	 * e.g such as wind speed,depth etc
	 * 
	 */
	void nonAisInstrumentsData(RawInstrumentsData parsedData);
	
	/** called when NMEA instrument gives us a new way point to plot
	 */
    void wayPointLocation(NmeaWayPoint newWayPoint);
}
