package milator.aissupport;

import dk.dma.ais.message.AisMessage;

/**
 * Holds a target's latest AIS message, marker handle and last update time.
 */
class AisTargetOverlay
{
    AisMessage aisMessage;
    long markerPtr;
    long lastUpdateTime;    // Used to remember the time at which the overlay was last
                            // updated.
    
    AisTargetOverlay(AisMessage msg, long ptr, long time)
    {
        aisMessage = msg;
        markerPtr = ptr;
        lastUpdateTime = time;
    }
}
