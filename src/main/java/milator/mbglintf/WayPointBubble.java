/*
 * Waypoint bubble that adds nothing to its wind speed and direction parent; the constructor only
 * passes the context and map layout through.
 */
package milator.mbglintf;

import android.content.Context;

import milator.grib_supp.WindSpeedDirBubble;

public class WayPointBubble extends WindSpeedDirBubble {

    public WayPointBubble(Context cntxt, MapViewLayout mlv) {
        super(cntxt, mlv);
    }



}
