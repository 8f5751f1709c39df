package milator.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date and time strings: GPX time stamps (ISO 8601, UTC), intervals, ETAs and ski seasons.
 */
public class DateTimeUtil {

    /**
     * Run files written before this time (1 Jan 2015 UTC) come from an older analyser and are
     * analysed again.
     */
    private static final long ANALYZER_UPDATE_DATE = 1420070400000L;

    /** A season starts in August (Calendar month 7) and runs into the next year. */
    private static final int SEASON_START_MONTH = 7;

    private static final Pattern ISO_STAMP = Pattern.compile(
            "\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
            + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?\\s*");

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f;
    }

    /** "2024-03-05T14:07:09Z": the GPX time of the given epoch milliseconds. */
    public static String getUniversalDateStamp(long ms) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC")).format(new Date(ms));
    }

    /**
     * Epoch milliseconds of an ISO 8601 stamp such as "2024-03-05T14:07:09Z",
     * "2024-03-05T14:07:09.250+01:00" or "2024-03-05 14:07Z". A stamp without a zone is UTC.
     * Returns 0 when the stamp does not parse.
     */
    public static long parseUniversalDateStamp(String stamp) {
        if (stamp == null)
            return 0;
        Matcher m = ISO_STAMP.matcher(stamp);
        if (!m.matches())
            return 0;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long ms = cal.getTimeInMillis();
        if (m.group(7) != null)
            ms += (long) (Double.parseDouble("0." + m.group(7)) * 1000);
        String zone = m.group(8);
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.substring(1).replace(":", "");
            int minutes = Integer.parseInt(digits.substring(0, 2)) * 60
                    + (digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0);
            ms -= (zone.charAt(0) == '-' ? -1 : 1) * minutes * 60000L;
        }
        return ms;
    }

    /** "1:05:09" for an interval of at least an hour, else "5:09". */
    public static String getTimeInterval(long ms) {
        long secs = Math.max(0, ms) / 1000;
        long h = secs / 3600, m = (secs / 60) % 60, s = secs % 60;
        if (h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /** The local date of ms as year, month and day joined by sep, e.g. "2024-03-05". */
    public static String timeAsYYYYMMDD(long ms, String sep) {
        return format("yyyy'" + sep + "'MM'" + sep + "'dd", TimeZone.getDefault()).format(new Date(ms));
    }

    /** The local date and time, for default waypoint names. */
    public static String getCurrentDateTimeForWpt() {
        return format("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()).format(new Date());
    }

    public static String currentTimeInAmPm() {
        return format("h:mm a", TimeZone.getDefault()).format(new Date());
    }

    /**
     * Fills utcTime with the current UTC time as [year, month, day, hour, minute, second]; the
     * month counts from 1 when monthFromOne is set, else from 0.
     */
    public static void getCurrentTimeUtc(int[] utcTime, boolean monthFromOne) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        utcTime[0] = cal.get(Calendar.YEAR);
        utcTime[1] = cal.get(Calendar.MONTH) + (monthFromOne ? 1 : 0);
        utcTime[2] = cal.get(Calendar.DAY_OF_MONTH);
        utcTime[3] = cal.get(Calendar.HOUR_OF_DAY);
        utcTime[4] = cal.get(Calendar.MINUTE);
        utcTime[5] = cal.get(Calendar.SECOND);
    }

    public static long getAnalyzerUpdateDate() {
        return ANALYZER_UPDATE_DATE;
    }

    /** Season of a day, month counted from 0: "2023-2024" for any day from Aug 2023 to Jul 2024. */
    public static String getSeasonName(int day, int month, int year) {
        int startYear = month >= SEASON_START_MONTH ? year : year - 1;
        return startYear + "-" + (startYear + 1);
    }

    public static boolean inCurrentSeason(int day, int month, int year) {
        return getSeasonName(day, month, year).equals(getCurrentSeasonName());
    }

    public static String getCurrentSeasonName() {
        Calendar now = Calendar.getInstance();
        return getSeasonName(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH), now.get(Calendar.YEAR));
    }

    /** "ETA: 14:05", or "ETA: 2:05 PM" in am/pm mode, for an arrival secsFromNow seconds ahead. */
    public static String timeToETAString(long secsFromNow, boolean ampm) {
        Date eta = new Date(System.currentTimeMillis() + secsFromNow * 1000);
        return "ETA: " + format(ampm ? "h:mm a" : "HH:mm", TimeZone.getDefault()).format(eta);
    }
}
