package dk.alrorio.enav.util.compass;

public final class CompassUtils {
    
    /**
     * Returns the minimal absolute angle difference between direction1 and direction2 found by adding or subtracting 360 degrees
     */
    public static float absoluteDirectionalDifference(float direction1, float direction2) {
        float abs1 = directionInCompassRange(direction1);
        float abs2 = directionInCompassRange(direction2);

        // Both inputs are already in [0, 360), so this is the plain gap before wrapping.
        float difference = (abs1 > abs2) ? abs1 - abs2 : abs2 - abs1;
        
        // Gaps of 180 or more are shorter going the other way: 350 and 10 differ by 340, which is
        // reported as 20.
        if (difference >= 180) {
            return 360 - difference;
        }

        return difference;
    }
    
    /**
     * Converts from a Cartesian coordinate system angle to a compass angle
     * 
     * @param degrees
     *            the Cartesian angle
     * @return the compass angle
     */
    public static double cartesian2compass(double degrees) {
        // For inputs in [0, 360) the mapping 90 − d (mod 360) is its own inverse, so the same
        // formula converts back.
        return compass2cartesian(degrees);
    }
    
    /**
     * Converts from a compass angle to a Cartesian angle
     * 
     * @param degrees
     *            the compass angle
     */
    public static double compass2cartesian(double degrees) {
        double factor = 450.0;
        // 0 to 90 gives 90 − d and larger angles give 450 − d. For example, compass 180 becomes
        // Cartesian 270.
        if (degrees >= 0 && degrees <= 90) {
            factor = 90.0;
        }
        return factor - degrees;
    }

    /**
     * Normalizes the direction in degrees to the compass range [0:360[
     */
    public static float directionInCompassRange(float direction) {
        float range = direction % 360.0f;
        // Java's % keeps the sign of the dividend, so -90 stays -90 here and is shifted to 270.
        return range < 0.0f ? range + 360.0f : range;
    }
    
}
