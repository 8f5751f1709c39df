/*
 * Converts weather readings between units of temperature, speed, pressure and precipitation, and
 * supplies display suffixes and lists of unit choices. Each type has a base unit with code 0, and
 * every conversion passes through it. A convertFromX method first divides by that unit's factor to
 * reach the base unit, then a base-unit method multiplies by the target unit's factor.
 * convertValueAcrossUnits picks the type, and the type dispatcher picks the source unit. Unit
 * codes are only unique within a type, so the type must always travel with the unit. A
 * table-driven self-test checks conversions and logs each result.
 */
package milator.util;

import java.util.Vector;

public class UnitUtilPptg
 {
    
    /**
     * Speed unit codes; METERS_PER_SEC (0) is the base unit that all speed conversions pass
     * through.
     */
    public static final int KNOTS= 3;
    public static final int KILOMETRES_PER_HOUR= 2;
    public static final int MILES_PER_HOUR= 1;
    public static final int METERS_PER_SEC= 0;

    /**
     * Pressure unit codes; PASCAL (0) is the base unit for pressure conversions.
     */
    public static final int PASCAL = 0;
    public static final int MILLI_BARS = 1;
    public static final int MILLIMETRES_OF_MERCURY = 2;
    public static final int INCHES_OF_MERCURY = 3;

    /**
     * Temperature unit codes; KELVIN (0) is the base unit, and the same numbers also mean other
     * units in other types, e.g. 0 is also PASCAL.
     */
    public static final int KELVIN = 0;
    public static final int FARENHEIT = 1;
    public static final int CELSIUS = 2;
 
    /**
     * Precipitation unit codes; code 0 is the base unit that precipitation conversions pass
     * through.
     */
    public static final int KILOGRAM_PER_SQ_KM = 0;
    public static final int INCHES_OF_RAIN = 1;
    public static final int MILLIMETRES_OF_RAIN = 2;


    /**
     * Unit-type selectors, passed as unitType so the unit codes above can be read in the right
     * family.
     */
    public static final int TEMPERATURE_UNIT = 0;
    public static final int SPEED_UNIT = 1;
    public static final int PRESSURE_UNIT = 2;
    public static final int PRECIPITATION_UNIT = 3;

    /**
     * Shifts Celsius onto the Kelvin scale so convertFromKelvin can finish, e.g. 100 C becomes
     * 373.15 K.
     */
    private static double convertFromCelsius(double val,int toUnit) {
        return convertFromKelvin(val+273.15,toUnit);        
    }
    
    /**
     * Goes Fahrenheit to Celsius and then on through Kelvin, e.g. 212 F gives (212-32)*5/9 = 100
     * C, then 373.15 K, then whatever toUnit asks for.
     */
    private static double convertFromFarenheit(double val,int toUnit) {
        return convertFromCelsius( (val-32.0)*5.0/9.0, toUnit);
    }
    
    /**
     * An unrecognised fromUnit matches no case and the input comes back unchanged.
     */
    private static double convertTemperatureAcrossUnits(double from,int fromUnit,int toUnit) {
        double converted = from;
        switch(fromUnit) {
        case CELSIUS:
            converted = convertFromCelsius(from,toUnit);
            break;
        case FARENHEIT:
             converted = convertFromFarenheit(from,toUnit);
            break;
        case KELVIN:
             converted = convertFromKelvin(from,toUnit);
            break;
        }
        return converted;
    }
    /**
     * Dividing by the m/s-to-mph factor gives metres per second, e.g. 11.1847 / 2.23694 ≈ 5 m/s,
     * which convertFromMetersPerSec then scales to toUnit.
     */
    private static double convertFromMilesPerHour(double val,int toUnit) {
        double factor = 2.23694;
        return convertFromMetersPerSec(val/factor, toUnit);
    }
    /**
     * Example: 18 kph / 3.6 = 5 m/s before scaling to the target.
     */
    private static double convertFromKilometresPerHour(double val,int toUnit) {
        double factor = 3.6;
        return convertFromMetersPerSec(val/factor, toUnit);
    }
    /**
     * Uses the same factor that convertFromMetersPerSec multiplies by for KNOTS, so a round trip
     * returns the starting value.
     */
    private static double convertFromKnots(double val,int toUnit) {
        double factor = 1.94384;
        return convertFromMetersPerSec(val/factor, toUnit);
    }

    /**
     * The default branch leaves an unknown source unit's value as it was.
     */
    private static double convertSpeedAcrossUnits(double from,int fromUnit,int toUnit) {
        double converted = from;
        switch(fromUnit) {
        case KNOTS:
            converted = convertFromKnots(from,toUnit);
            break;
        case KILOMETRES_PER_HOUR:
            converted = convertFromKilometresPerHour(from,toUnit);
            break;
        case MILES_PER_HOUR:
             converted = convertFromMilesPerHour(from,toUnit);
            break;
        case METERS_PER_SEC:
             converted = convertFromMetersPerSec(from,toUnit);
            break;
        default: break;
        }
        return converted;
    }
    /**
     * The factor is 0.01, so dividing multiplies by 100: 0.05 mbar becomes 5 Pa.
     */
    private static double convertFromMilliBars(double val,int toUnit) {
        double factor = 1/100.0;
        return convertFromPascal(val/factor, toUnit);
    }
    /**
     * Example: 0.0375031 mmHg / 0.00750062 ≈ 5 Pa, then scaled to toUnit by convertFromPascal.
     */
    private static double convertFromMilliMetresOfMercury(double val,int toUnit) {

        double factor = 0.00750062;
        return convertFromPascal(val/factor, toUnit);
    }
    private static double convertFromInchesOfMercury(double val,int toUnit) {

        double factor = 0.0002953;
        return convertFromPascal(val/factor, toUnit);
    }
    /**
     * Same shape as the other dispatchers: an unknown fromUnit returns the input untouched.
     */
    private static double convertPressureAcrossUnits(double from,int fromUnit,int toUnit) {
        double converted = from;
        switch(fromUnit) {
        case PASCAL:
            converted = convertFromPascal(from,toUnit);
            break;
        case MILLI_BARS:
             converted = convertFromMilliBars(from,toUnit);
            break;
        case MILLIMETRES_OF_MERCURY:
             converted = convertFromMilliMetresOfMercury(from,toUnit);
            break;
        case INCHES_OF_MERCURY:
             converted = convertFromInchesOfMercury(from,toUnit);
            break;
        }
        return converted;
    }
    
    /**
     * Example: 0.2 inches / 0.04 = 5 in the base precipitation unit.
     */
    private static double convertFromInchesOfRain(double val,int toUnit) {
        double factor = 0.04;
        return convertFromKilogramPerSqM(val/factor, toUnit);
        
    }
    /**
     * A factor of 1 passes millimetres to the base unit unchanged, so only the target factor
     * affects the result.
     */
    private static double convertFromMilliMetresOfRain(double val,int toUnit) {
        double factor = 1.00;
        return convertFromKilogramPerSqM(val/factor, toUnit);
        
    }
    /**
     * Routes on the precipitation source code; an unknown code returns the input unchanged.
     */
    private static double convertPrecipitationAcrossUnits(double from,int fromUnit,int toUnit) {
        double converted = from;
        switch(fromUnit) {
        case KILOGRAM_PER_SQ_KM:
            converted = convertFromKilogramPerSqM(from,toUnit);
            break;
        case INCHES_OF_RAIN:
            converted = convertFromInchesOfRain(from,toUnit);
            break;
       case MILLIMETRES_OF_RAIN:
            converted = convertFromMilliMetresOfRain(from,toUnit);
            break;
        }
        return converted;
    }
    
    /**
     * Entry point: unitType chooses which dispatcher reads fromUnit and toUnit, and an unknown
     * unitType returns from as is. Example: (18, KILOMETRES_PER_HOUR, MILES_PER_HOUR, SPEED_UNIT)
     * gives 18 / 3.6 = 5, then 5 * 2.23694 = 11.1847.
     */
    public static double convertValueAcrossUnits(double from,int fromUnit,int toUnit,int unitType) {
        double converted = from;
        switch(unitType) {
            case TEMPERATURE_UNIT:
                converted = convertTemperatureAcrossUnits(from,fromUnit,toUnit);
                break;
            case SPEED_UNIT:
                converted = convertSpeedAcrossUnits(from,fromUnit,toUnit);
                break;
            case PRESSURE_UNIT:
                converted = convertPressureAcrossUnits(from,fromUnit,toUnit);
                break;
            case PRECIPITATION_UNIT:
                converted = convertPrecipitationAcrossUnits(from,fromUnit,toUnit);
                break;
            default: break;
        }
        return converted;
    }


    /**
     * Returns "Illegal" for an unknown unitType; each per-type helper returns the same text for a
     * code outside its type.
     */
    public static String getSuffixForUnit(int unit,int unitType) {
        String s = "Illegal";
        switch(unitType) {
            case TEMPERATURE_UNIT:
                s = getSuffixForTemperature(unit);
                break;
            case SPEED_UNIT:
                s = getSuffixForSpeed(unit);
                break;
            case PRESSURE_UNIT:
                 s = getSuffixForPressure(unit);
                 break;
            case PRECIPITATION_UNIT:
                 s = getSuffixForPrecipitation(unit);
                 break;
            default:
                    break;
        }
        
        return s;     
    }
     
    
    /**
     * Builds one Pair per code in input order, pairing the boxed unit code with its suffix for
     * unitType; an empty array gives an empty Vector.
     */
    private static Vector convertUnitsToNSArray(int[] unitsInType,int unitType) {
        Vector vecArr = new Vector(unitsInType.length);
        for(int i = 0; i < unitsInType.length; ++i) {
            int unit = unitsInType[i];
            String unitStr = UnitUtilPptg.getSuffixForUnit(unit, unitType);
            Pair pair = new Pair(new Integer(unit),unitStr);
            vecArr.addElement(pair);
        }
        return vecArr;
    }

    /**
     * Returns null, not an empty Vector, when unitType matches none of the four types, so callers
     * must check. Each array fixes the order in which units are offered.
     */
    public static Vector getSupportedUnitsForType(int unitType) {
        Vector unitsArr = null;
        if(unitType == TEMPERATURE_UNIT) {
            int arr[] = {KELVIN,FARENHEIT,CELSIUS};
            unitsArr = UnitUtilPptg.convertUnitsToNSArray(arr, unitType); 
        } else if(unitType == PRESSURE_UNIT) {
            int arr[] = {PASCAL,MILLI_BARS,MILLIMETRES_OF_MERCURY,INCHES_OF_MERCURY};
            unitsArr = UnitUtilPptg.convertUnitsToNSArray(arr, unitType); 
        } else if(unitType == PRECIPITATION_UNIT) {
            int arr[] = {INCHES_OF_RAIN,MILLIMETRES_OF_RAIN};
            unitsArr = UnitUtilPptg.convertUnitsToNSArray(arr, unitType); 
        } else if(unitType == SPEED_UNIT) {
            int arr[] = {MILES_PER_HOUR,KILOMETRES_PER_HOUR,KNOTS};
            unitsArr = UnitUtilPptg.convertUnitsToNSArray(arr, unitType); 
        }
        return unitsArr;
    }
    
    /**
     * Reads arr as rows of four values: input, source code, target code, expected output, with the
     * codes stored as doubles and cast back to int. The length must be a multiple of 4, or
     * arr[i+1..i+3] runs past the end. A row passes when the result is within 0.0001 of the
     * expected value, and the log names the type and row number i/cols.
     */
    private static void runTestForUnit(double arr[],int unitType) {
        int cols = 4;
        int elems = arr.length;
        for(int i = 0; i < elems; i += cols) {
            double inVal = arr[i];
            int fromUnit = (int)arr[i+1];
            int toUnit = (int)arr[i+2];
            double outValRef = arr[i+3];
            
            double outVal = UnitUtilPptg.convertValueAcrossUnits(inVal, fromUnit, toUnit, unitType);
            if(Math.abs(outVal-outValRef) <= 0.0001) {
                Dbg.println("TEST PASSED:"+unitType+":" + (i/cols));                
            } else {
                Dbg.println("TEST FAILED:"+unitType+":" + (i/cols)+ "mylog="+outVal+",reflog="+outValRef);                
            }
        }
    }
    private static void testTemperatureUnit() {
        // Covers every ordered pair of the three temperature units, using the freezing and boiling
        // points of water.
        double arr[] = {0,CELSIUS,KELVIN,273.15,
                        100,CELSIUS,KELVIN,373.15,
                        0,CELSIUS,FARENHEIT,32, 
                        100,CELSIUS,FARENHEIT,212,
                        32,FARENHEIT,CELSIUS,0,
                        212,FARENHEIT,CELSIUS,100,
                        
                        32,FARENHEIT,KELVIN,273.15,
                        212,FARENHEIT,KELVIN,373.15,
                        273.15,KELVIN,CELSIUS,0,
                        373.15,KELVIN,CELSIUS,100,
 
                        273.15,KELVIN,FARENHEIT,32,
                        373.15,KELVIN,FARENHEIT,212,
                        };
        int unitType = TEMPERATURE_UNIT;
       UnitUtilPptg.runTestForUnit(arr, unitType);                
    }
    private static void testSpeedUnit() {
        // The expected values are rounded, so cases that start from them, such as 11.1847 mph to
        // 18 kph, depend on the 0.0001 tolerance.
        double arr[] = {5,METERS_PER_SEC,MILES_PER_HOUR,11.1847,
                        5,METERS_PER_SEC,KILOMETRES_PER_HOUR,18,
                        5,METERS_PER_SEC,KNOTS,9.71922,
                        
                        11.1847,MILES_PER_HOUR,METERS_PER_SEC,5,
                        11.1847,MILES_PER_HOUR,KILOMETRES_PER_HOUR,18,
                        11.1847,MILES_PER_HOUR,KNOTS,9.71922,

                        18,KILOMETRES_PER_HOUR,METERS_PER_SEC,5,
                        18,KILOMETRES_PER_HOUR,MILES_PER_HOUR,11.1847,
                        18,KILOMETRES_PER_HOUR,KNOTS,9.71922,
                        
                        9.71922,KNOTS,METERS_PER_SEC,5,
                        9.71922,KNOTS,MILES_PER_HOUR,11.1847,
                        9.71922,KNOTS,KILOMETRES_PER_HOUR,18
                        };
        int unitType = SPEED_UNIT;
        UnitUtilPptg.runTestForUnit(arr, unitType);                
    }
    private static void testPressureUnit() {
        // Covers all twelve directions among the four pressure units, starting from 5 Pa and its
        // converted values.
        double arr[] = {5,PASCAL,MILLI_BARS,0.05,
                        5,PASCAL,MILLIMETRES_OF_MERCURY,0.0375031,
                        5,PASCAL,INCHES_OF_MERCURY,0.0014765,
                        
                        0.05,MILLI_BARS,PASCAL,5,
                        0.05,MILLI_BARS,MILLIMETRES_OF_MERCURY,0.0375031,
                        0.05,MILLI_BARS,INCHES_OF_MERCURY,0.0014765,
                        
                        0.0375031,MILLIMETRES_OF_MERCURY,PASCAL,5,
                        0.0375031,MILLIMETRES_OF_MERCURY,MILLI_BARS,0.05,
                        0.0375031,MILLIMETRES_OF_MERCURY,INCHES_OF_MERCURY,0.0014765,

                        0.0014765,INCHES_OF_MERCURY,PASCAL,5,
                        0.0014765,INCHES_OF_MERCURY,MILLI_BARS,0.05,
                        0.0014765,INCHES_OF_MERCURY,MILLIMETRES_OF_MERCURY,0.0375031,
                        };
        int unitType = PRESSURE_UNIT;
        UnitUtilPptg.runTestForUnit(arr, unitType);                
    }
    private static void testPrecipitationUnit() {
        // Covers all six ordered pairs of the three precipitation codes, starting from 5 in the
        // base unit.
        double arr[] = {5,KILOGRAM_PER_SQ_KM,INCHES_OF_RAIN,0.2,
                        5,KILOGRAM_PER_SQ_KM,MILLIMETRES_OF_RAIN,5,
                        
                        0.2,INCHES_OF_RAIN,KILOGRAM_PER_SQ_KM,5,
                        0.2,INCHES_OF_RAIN,MILLIMETRES_OF_RAIN,5,
                        
                        5,MILLIMETRES_OF_RAIN,INCHES_OF_RAIN,0.2,
                        5,MILLIMETRES_OF_RAIN,KILOGRAM_PER_SQ_KM,5,
                        };
        int unitType = PRECIPITATION_UNIT;
        UnitUtilPptg.runTestForUnit(arr, unitType);                
    }
    
    /**
     * Runs the four table tests in turn; results go only to the Dbg log, and nothing is returned
     * or thrown.
     */
    public static void testUnitConversion() {
        UnitUtilPptg.testTemperatureUnit();

        UnitUtilPptg.testSpeedUnit();

        UnitUtilPptg.testPressureUnit();
        
        UnitUtilPptg.testPrecipitationUnit();

    }
    /**
     * Second half of every temperature conversion. Any toUnit other than FARENHEIT or CELSIUS,
     * KELVIN included, returns the Kelvin value. Example: 373.15 K to FARENHEIT is (100 * 1.8) +
     * 32 = 212.
     */
    private static double convertFromKelvin(double val,int toUnit) {
        switch(toUnit) {
        case FARENHEIT:
               //degrees_f = (degrees_k - 273.15) * 1.8 + 32.0
               return ((val-273.15) * 1.8) + 32.0;
       case CELSIUS:
               //degrees_c = degrees_k - 273.15
                return (val-273.15);
       default:
               break;
        }
        return val;
    }

    /**
     * MILLIMETRES_OF_RAIN and any unknown target keep a factor of 1. Example: 5 * 0.04 = 0.2
     * inches.
     */
    private static double convertFromKilogramPerSqM(double val,int toUnit) {
        double factor = 1;
        switch(toUnit) {
        case INCHES_OF_RAIN:
               factor = 0.04;
           break;
        default:
               break;
        }
        return val*factor;
    }

    /**
     * METERS_PER_SEC and unknown targets keep a factor of 1. These factors must stay equal to the
     * divisors in the speed convertFromX methods, or round trips stop matching.
     */
    private static double  convertFromMetersPerSec(double val,int toUnit) {
        double factor = 1;
        switch(toUnit) {
        case MILES_PER_HOUR:
               factor = 2.23694;
               break;
        case KNOTS:
               factor = 1.94384;
               break;
        case KILOMETRES_PER_HOUR:
               factor = 3.6;
               break;
        default:
               break;
        }
        return val*factor;
    }

    /**
     * Example: 5 Pa * 0.0002953 = 0.0014765 inHg; PASCAL and unknown targets keep a factor of 1.
     */
    private static double convertFromPascal(double val,int toUnit) {
        double factor = 1;
        switch(toUnit) {
        case INCHES_OF_MERCURY:
               factor = 0.0002953;
               break;
     case MILLIMETRES_OF_MERCURY:
               factor = 0.00750062;
               break;
     case MILLI_BARS:
               factor = 0.01;
               break;
         default:
               break;
        }
        return val*factor;
    }  
    /**
     * Returns 0 for each known type, the code of the base unit every conversion passes through,
     * and -1 for any other value.
     */
    public static int getBaseUnitForThisUniType(int unitType) {
        //need to change if default base unit is changed elsewhere
        int defaultBaseUnit = -1;
        switch(unitType)
        {
            case TEMPERATURE_UNIT:
            case SPEED_UNIT:
            case PRESSURE_UNIT:
            case PRECIPITATION_UNIT:
                 defaultBaseUnit = 0;
                 break;
        }
        return defaultBaseUnit;        
    }

    /**
     * Codes outside the precipitation type fall back to "Illegal".
     */
    private static String getSuffixForPrecipitation(int unit) {
        String suffix = "Illegal";
        switch(unit) {
            case KILOGRAM_PER_SQ_KM:
                suffix = "kg/m^2";
                break;
        case INCHES_OF_RAIN:
                suffix = "inches";
                break;
        case MILLIMETRES_OF_RAIN:
                suffix = "mm";
                break;
        }
        return suffix;
    }

    /**
     * Pressure suffixes use the same "Illegal" fallback for codes outside the type.
     */
    private static String getSuffixForPressure(int unit) {
        String suffix = "Illegal";
        switch(unit) {
            case PASCAL:
                suffix = "pa";
                break;
        case MILLI_BARS:
                suffix = "millibars";
                break;
        case MILLIMETRES_OF_MERCURY:
                suffix = "mmHG";
                break;
        case INCHES_OF_MERCURY:
                suffix = "inchHG";
                break;
        }
        return suffix;
    }  
    
    private static String getSuffixForSpeed(int unit) {
        String suffix = "Illegal";
        switch(unit) {
            case METERS_PER_SEC:
                suffix = "m/s";
                break;
        case MILES_PER_HOUR:
                suffix = "mph";
                break;
        case KILOMETRES_PER_HOUR:
                suffix = "kph";
                break;
        case KNOTS:
                suffix = "knots";
                break;
        }
        return suffix;
    } 

    private static String getSuffixForTemperature(int unit) {
        String suffix = "Illegal";
        switch(unit) {
            case KELVIN:
                suffix = "K";
                break;
        case FARENHEIT:
                suffix = "F";
                break;
        case CELSIUS:
                suffix = "C";
                break;
        }
        return suffix;
    }  

}
