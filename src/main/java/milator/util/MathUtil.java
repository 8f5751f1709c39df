package milator.util;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

/**
 * Geometry helpers in degrees and metres, plus small self checks that log through Dbg.
 */
public class MathUtil {

	//const
	public static final double SQRT3 =1.7320508075688772;
	public static final double LOG10 =2.302585092994046;
	public static final double LOGdiv2 =-0.6931471805599453;
    public static final double EarthRadiusInMetres = 6371007.2;
	public static final double EVal = 2.718281828459045235360287; // e from calculus
    /**
     * Fixed half-height in degrees used by the three-argument getApproxRect.
     */
    private static final float LAT_DELTA = 0.00023f;

    private MathUtil() {}

	public static double acos(double value) { return Math.acos(value); }
	public static double asin(double value) { return Math.asin(value); }
	public static double atan(double value) {return Math.atan(value);	}
	public static double log(double value) {return Math.log(value);	}
	public static double pow(double value1,double value2) { return Math.pow(value1,value2); }
	public static final int abs(int value) { return Math.abs(value); }
	public static final long abs(long value) { return Math.abs(value);}
	public static final double abs(double value) {	return Math.abs(value);}

    public static String formatDouble(double val) {
        //truncate to 6 decimal places
        int ival = (int)(val * 1000000);
        return String.valueOf((double) ival/1000000);
    }

    //Haversine distance in metres between two lat/lon points.
    public static double distanceLatLongAccurate(double initialLatL, double initialLongL, double finalLatL, double finalLongL) {
        // Converts degrees to radians.
        double initialLat = initialLatL * (Math.PI/180);
        double initialLong = initialLongL * (Math.PI/180);
        double finalLat = finalLatL * (Math.PI/180);
        double finalLong = finalLongL * (Math.PI/180);

        double latSin = Math.sin((initialLat - finalLat) /2);
        double longSin = Math.sin((initialLong - finalLong) /2);

        latSin *= latSin;
        longSin *= longSin;
        
        double sqrt1 = latSin + Math.cos(initialLat)*Math.cos(finalLat)*longSin;
        double sqrt2 = Math.sqrt(sqrt1);
        return asin(sqrt2)*EarthRadiusInMetres*2;
    }
    
    /**
     * Flat approximation in metres that scales longitude by the cosine of the start latitude only.
     */
    public static double distanceLatLong(float initialLat, float initialLong, float finalLat, float finalLong) {
    	double latdiff = initialLat - finalLat;
    	double longdiff = initialLong - finalLong;
    	//account for the fact that longitude spacing is less due to the injudicious shape 
    	//of our home planet
    	longdiff *= Math.cos(Math.abs(initialLat)*0.0174532925); //radians
        double delta = Math.sqrt(latdiff*latdiff + longdiff*longdiff);
        delta *= 111195.18; //convert to meter roughly.
        return delta;
    }
    
    /**
     * One-entry static cache keyed by whole degree; (int) truncates toward zero, so -0.5 and 0.5
     * share degree 0, and MIN_VALUE forces a compute on the first call.
     */
    private static int lat_deg = Integer.MIN_VALUE;
    private static float one_hunderd_meter_lon_delta;
    public static float find_long_delta(float lat, int meters)
    {
    	//Longitude delta covering the given distance at a given latitude.
    	//The 100 meter delta is cached per whole degree of latitude.
    	final double half_circumference_at_equator = 2.0037508342789244E07; //meters
    	int int_lat;
    	
    	int_lat = (int)lat;
    	if (int_lat != lat_deg)
    	{
    		lat_deg = int_lat;
    		//meters per degree of longitude at this latitude
    		float meters_per_degree = (float) (Math.cos(int_lat * Math.PI / 180.0)
    				* half_circumference_at_equator / 180.0);

    		// At latitude 0 a degree is about 111319 m, so 100 m is about 0.000898 degrees; at 60
    		// it is about 0.0017966.
    		one_hunderd_meter_lon_delta = 100.0f / meters_per_degree;
    	}
    	
    	// Scales linearly, so 500 m at the equator gives about 0.00449 degrees.
    	return (one_hunderd_meter_lon_delta * (float)meters) /100.0f;
    }


    private static final float LAT_DELTA_100M = 0.0009043717f;

    public static void getApproxRect(float lon, float lat, float[] latlonrect)
    {
        float lon_delta = find_long_delta(lat);
        float l_left = lon - lon_delta;
        float l_right = lon + lon_delta;
        float l_bottom = lat - LAT_DELTA;
        float l_top = lat + LAT_DELTA;
        // Output order is left, bottom, right, top, and the array needs at least four slots.
        latlonrect[0] = l_left;
        latlonrect[1] = l_bottom;
        latlonrect[2] = l_right;
        latlonrect[3] = l_top;
    }

    //differentiated from default fnction by finer grain deltas for longitude
    //depending on latitude of point.
    public static void getApproxRect(float lon, float lat, float[] latlonrect, int meters, int latdeg)
    {
        // For example, 250 m gives 2.5 × 0.0009043717, about 0.00226 degrees.
        float lat_delta = meters * LAT_DELTA_100M/100;
        float lon_delta = find_long_delta(lat, meters);
        float l_left = lon - lon_delta;
        float l_right = lon + lon_delta;
        float l_bottom = lat - lat_delta;
        float l_top = lat + lat_delta;
        latlonrect[0] = l_left;
        latlonrect[1] = l_bottom;
        latlonrect[2] = l_right;
        latlonrect[3] = l_top;
    }
    
    /**
     * Checks three points against the vector (0,0)->(5,5), then against the reversed vector, where
     * each expected sign must flip.
     */
    public static void testFindPointInRelationToVector()
    {
	    	double[] pt = new double[9];
	    	pt[0] = 3;
	    	pt[1] = 3;
	    	pt[2] = 0;
	    	
	    	pt[3] = 3;
	    	pt[4] = 0;
	    	pt[5] = 1;
	    	
	    	pt[6] = 0;
	    	pt[7] = 3;
	    	pt[8] = -1;
	    	
	    	boolean fFailed = false;
	    	int direction, exp_direction;
	    	
	    	for (int testing_negative = 0; testing_negative < 2; testing_negative++)
		    	for (int i = 0; i < 9; i += 3)
		    	{
		    		double x = pt[i];
		    		double y = pt[i+1];
		    		exp_direction = (int) pt[i + 2];
		    		
		    		if (testing_negative > 0)
		    			exp_direction = exp_direction * -1;
		    		
		    		if (testing_negative == 0)
		    			direction = MathUtil.findPointInRelationToVector(0, 0, 5, 5, x, y);
		    		else
		    			direction = MathUtil.findPointInRelationToVector(5, 5, 0, 0, x, y);
	    			
		    		if (direction != exp_direction)
		    		{
	    				if (testing_negative == 0)
			    			Dbg.println(String.format("Test failed:(%f,%f) -> (%f,%f), (%f,%f), expected=%d, found=%d\n", (double)0, (double)0, (double)5, (double)5, x, y, exp_direction, direction));
	    				else
			    			Dbg.println(String.format("Test failed:(%f,%f) -> (%f,%f), (%f,%f), expected=%d, found=%d\n", (double)5, (double)5, (double)0, (double)0, x, y, exp_direction, direction));
		    			fFailed = true;
		    		}
		    	}
	    	
	    	if (!fFailed)
	    		Dbg.println("testFindPointInRelationToVector:PASSED");
     }
    
    public static void testDistanceLatLon()
    {
    	double[] tests = new double[8];

    	// 37.308307,-121.957359 -> 37.308292,-121.955535   
    	tests[0] = 37.308307;
    	tests[1] = -121.957359;
    	tests[2] = 37.308292;
    	tests[3] = -121.955535;
    	
    	// Steps by 4 with a bound of 4, so only the single test pair runs.
    	for (int i = 0; i < 4; i += 4)
    	{
	    	double initialLat = tests[i];
			double initialLon = tests[i + 1];
			double finalLat = tests[i + 2];
			double finalLon = tests[i + 3];
			Dbg.println("mbgl:fastdist=" + Point.distanceLatLong((float)initialLat, (float)initialLon,
					(float)finalLat, (float)finalLon) + ":accurate dist=" + distanceLatLongAccurate(initialLat, initialLon, finalLat, finalLon));
    	}
    }
    
    //first two arguments specify the vector as well as one point on it.
    //if the return value is positive means the third point lies to the left of the line
    //if its 0 it lies on the line,
    //if its negative to the right of the line.
    public static int findPointInRelationToVector(double cx1, double cy1, double cx2,
    												double cy2, double cx3, double cy3)
    {
    		// f is the cross product of (p2-p1) and (p3-p1), and the returned sign is the opposite
    		// of f's; for example, (0,0)->(5,5) with point (3,0) gives f = -15, which returns 1.
    		double f = ((cx2 - cx1) * (cy3 - cy1)) - ((cy2 - cy1) * (cx3 - cx1));
    		if (f < 0) 
    			return 1; //left of line
    		else
    			if (f> 0)
    				return -1; // right of line
    		 return 0; // on the line.
    }

	public static boolean getPointInRectangle(int left, int top,
			int width, int height, 
			int pt_x, int pt_y)
	{
		boolean in_x_bounds = false, in_y_bounds = false;
		// Half-open bounds: with left 0 and width 10, x = 9 is inside and x = 10 is not.
		if ((pt_x >= left) && (pt_x < left + width))
			in_x_bounds = true;
		
		if ((pt_y >= top) && (pt_y < top + height))
			in_y_bounds = true;
		
		if (in_x_bounds && in_y_bounds)
			return true;
		else
			return false;
	}
	
	/**
	 * Southern latitudes are mirrored; 30 falls in the first band, and 60 or above returns 0.0008.
	 */
	public static float find_long_delta(float lat)
	{
		//approximate longitude delta, stepped by latitude band.
		if (lat < 0.0f)
			lat = lat * -1;
	
		float delta;
		if (lat <= 30.0f)
		{
			delta = 0.00025f;
			return delta;
		} 
		
		if (lat < 40)
		{
			delta = 0.0003f;
			return delta;
		}
		
		if (lat  < 50)
		{
			delta = 0.00035f;
			return delta;
		}
		
		if (lat <  60)
		{
			delta = 0.0005f;
			return delta;
		}
		
		if (lat < 60)
		{
			delta = 0.00075f;
			return delta;
		}
		
		return 0.0008f;
	}
	
	/**
	 * Repeated multiplication, and the reciprocal for b < 0; b = 0 gives 1. An int exponent such as pow(x, 2)
	 * selects this overload instead of Math.pow.
	 */
	public static double pow(double a, int b) {
		boolean isNegative = ((b < 0) ? true : false);
		if (isNegative)
			b = -b;
		
		double result = (double)1;

		while  (b > 0) {
			result *= a;
			b--;
		}
		if (isNegative)
			return ((double)1) / result;
		else
			return result;
	}
	
    /**
     * All four edges are inclusive, unlike getPointInRectangle.
     */
    public static boolean rectangleContainsPoint(float minx, float miny,
                                                 float maxx, float maxy, float lon, float lat)
    {
        boolean value = true;
        if (!((lon >= minx) && (lon <= maxx)))
        {
            value = false;
        } else {
            if (!((lat >= miny) && (lat <= maxy)))
                    value=false;
        }
        return value;
    }
	
	/**
	 * Rectangles that only touch at an edge count as intersecting; longitude is not wrapped at
	 * ±180.
	 */
	public static boolean two_rects_intersect(float a_lon_min, float a_lat_min, float a_lon_max, float a_lat_max,
												float b_lon_min, float b_lat_min, float b_lon_max, float b_lat_max)
	{
		if (a_lon_max >= b_lon_min) //not a to the left
			if (a_lon_min <= b_lon_max) //not a to the right
				if (a_lat_max >= b_lat_min  ) //not a below
					if (a_lat_min <= b_lat_max ) //not a above
						return true;

		return false;
	}
	
	
}
