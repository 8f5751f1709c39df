/*
 * Maps a wind speed to an icon layer index. A fixed table of knot ranges is built on first use and
 * converted once into integer hundredths of metres per second. get_gribwind_icon_layer_index scans
 * that table in order and returns the position of the first range containing the speed. Both
 * tables are static and are kept for the life of the class.
 */
package milator.grib_supp;

import java.util.Vector;

import milator.util.FloatPair;
import milator.util.IntPair;
import milator.util.UnitUtil;

public class WindRanges
{
    static Vector s_windRangesMpsX100 = null;
    
    /**
     * Fifteen contiguous, half-open ranges run from 0 to 9999 knots, each ending where the next
     * begins. After the first range of 3, the widths alternate 4 and 6.
     */
    static Vector getWindRangesKnots()
    {
        if(s_windRangesKnots == null)
        {
            s_windRangesKnots = new Vector();
            // Wind icons ranges for speed.
            s_windRangesKnots.addElement(new FloatPair(0.0f, 3.0f));
            s_windRangesKnots.addElement(new FloatPair(3.0f, 7.0f));
            s_windRangesKnots.addElement(new FloatPair(7.0f, 13.0f));
            s_windRangesKnots.addElement(new FloatPair(13.0f, 17.0f));
            s_windRangesKnots.addElement(new FloatPair(17.0f, 23.0f));
            s_windRangesKnots.addElement(new FloatPair(23.0f, 27.0f));
            s_windRangesKnots.addElement(new FloatPair(27.0f, 33.0f));
            s_windRangesKnots.addElement(new FloatPair(33.0f, 37.0f));
            s_windRangesKnots.addElement(new FloatPair(37.0f, 43.0f));
            s_windRangesKnots.addElement(new FloatPair(43.0f, 47.0f));
            s_windRangesKnots.addElement(new FloatPair(47.0f, 53.0f));
            s_windRangesKnots.addElement(new FloatPair(53.0f, 57.0f));
            s_windRangesKnots.addElement(new FloatPair(57.0f, 63.0f));
            s_windRangesKnots.addElement(new FloatPair(63.0f, 67.0f));
            s_windRangesKnots.addElement(new FloatPair(67.0f, 9999.0f));
        }
        
        return s_windRangesKnots;
    }

    static Vector s_windRangesKnots = null;
    
    static Vector getWindRangesMetersPersecX100()
    {
        if(s_windRangesMpsX100 == null)
        {
            s_windRangesMpsX100 = new Vector();
            
            Vector windRangesKnots = getWindRangesKnots();
            
            int numRanges = windRangesKnots.size();
            for(int i = 0; i < numRanges; i++)
            {
                FloatPair pair = (FloatPair)windRangesKnots.elementAt(i);
                
                float startKts = pair.first;
                float endKts = pair.second;
                
                // The converted speed is scaled by 100 and truncated by the int cast. Each
                // boundary comes from the same knot value for both neighbouring ranges, so the
                // converted ranges still meet with no gaps. Example: at about 0.5144 m/s per knot,
                // 3 knots gives 154.3, stored as 154.
                double startMpsX100 = (int)(UnitUtil.knotsTometrespersecond(startKts) * 100);
                double endMpsX100 = (int)(UnitUtil.knotsTometrespersecond(endKts) * 100);
                
                s_windRangesMpsX100.addElement(new IntPair((int)startMpsX100, (int)endMpsX100));
            }
        }
        return s_windRangesMpsX100;
    }

    /**
     * The input is in hundredths of m/s and each range is tested as start <= speed < end. A speed
     * below 0, or at or above the last end, falls through to the last layer.
     */
    public static int get_gribwind_icon_layer_index(int windSpeedX100Mps)
    {
        Vector windRangesMpsX100 = getWindRangesMetersPersecX100();
        
        int layerId = 0;
        
        int numRanges = windRangesMpsX100.size();
        for(int i = 0; i < numRanges; i++)
        {
            IntPair curRange = (IntPair)windRangesMpsX100.elementAt(i);
            int startMpsX100 = curRange.first;
            int endMpsX100 = curRange.second;
            
            if((windSpeedX100Mps >= startMpsX100) &&
               (windSpeedX100Mps < endMpsX100))                   
            {
                return layerId;
            }
            // layerId always equals i here, so a match returns the range's position in the table.
            layerId++;
        }
        
        // No range matched: use the last layer
        return numRanges - 1;
    }

}
