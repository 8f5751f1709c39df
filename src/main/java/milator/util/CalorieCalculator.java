/*
 * Estimates energy burned from elapsed time, body weight and an activity level, through one lazily
 * made shared instance.
 */
package milator.util;

/**
 * Energy estimate from the activity's MET value: kcal = MET x weight in kg x hours.
 */
public class CalorieCalculator {
    /** MET by the user's activity type (0 leisurely, 1 moderate, 2 vigorous). */
    private static final double[] MET = {5.0, 7.0, 9.0};
    private static CalorieCalculator s_instance;

    public static synchronized CalorieCalculator getInstance() {
        if (s_instance == null)
            s_instance = new CalorieCalculator();
        return s_instance;
    }

    public double getCaloriesBurned(double distanceMetres, long timeMs, double weightKg, int activityType) {
        // Out-of-range types are clamped to the table, so -1 uses index 0 and 5 uses index 2.
        double met = MET[Math.max(0, Math.min(MET.length - 1, activityType))];
        // Dividing milliseconds by 3,600,000 gives hours: MET 7, 70 kg and 1,800,000 ms give 7 x
        // 70 x 0.5 = 245 kcal.
        return met * weightKg * timeMs / 3600000.0;
    }
}
