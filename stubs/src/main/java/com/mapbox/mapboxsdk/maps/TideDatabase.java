// Stand-in for the map library (com.mapbox.mapboxsdk): the tide database that MapView reads.
package com.mapbox.mapboxsdk.maps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tide and current stations of the file given to MapView.setTideDbFileUrl, with harmonic
 * prediction from their constituents.
 *
 * File format: UTF-8 text, one record a line, fields split at '|'. Blank lines and lines starting
 * with '#' are skipped.
 * <pre>
 * S|id|name|type|country|lon|lat|units|zone|datum|flood|ebb
 * C|name|speed|amplitude|phase
 * </pre>
 * S starts a station:
 * - type is StationRow's code: TH, TS, TU tide; CH, CS, CU current; TN, CN, AN network stations
 *   (their predictions come from the server, so they have no constituents).
 * - country: two-letter code (US, CA, GB, ...). lon, lat: degrees.
 * - units: the unit of datum and amplitudes: ft or m for tides, kn for currents.
 * - zone: the station's zone offset in seconds east of UTC; empty when unknown (times in UTC).
 * - datum: the mean level (tides) or mean signed speed (currents), in units.
 * - flood, ebb: current directions in degrees true; empty when unknown.
 * C lines are the harmonic constituents of the station above them:
 * - name: e.g. M2. speed: degrees per hour. amplitude: in the station's units.
 * - phase: degrees, referred to 1970-01-01 00:00 UTC, so the value at t seconds after it is
 *   datum + sum(amplitude * cos(speed * t / 3600 - phase)). The writer folds the nodal factors
 *   in; they stay constant over the few weeks predicted.
 * For currents the value is the signed speed: positive flood, negative ebb.
 * Example:
 * <pre>
 * S|9414290|San Francisco|TH|US|-122.465|37.807|ft|-28800|3.2||
 * C|M2|28.9841042|1.8|190.3
 * </pre>
 */
class TideDatabase {
    /** Prediction units as TideGraphBuilder asks for them: 0 ft, 1 m, 2 fathoms, 3 kph, 4 knots, 5 mph. */
    private static final String[] UNIT_CODES = { "ft", "m", "ftm", "kph", "kn", "mph" };
    /** Metres (or metres per second) in one of each UNIT_CODES entry. */
    private static final double[] UNIT_SIZES = { 0.3048, 1, 1.8288, 1 / 3.6, 1852 / 3600.0, 0.44704 };
    private static final int SAMPLE_SECS = 3600;
    private static final int EVENT_STEP_SECS = 60;

    static class Station {
        final StationRow row;
        final String units;
        final double datum;
        final List<double[]> constituents = new ArrayList<>(); // speed, amplitude, phase

        Station(StationRow row, String units, double datum) {
            this.row = row;
            this.units = units;
            this.datum = datum;
        }

        double valueAt(long t) {
            double v = datum;
            for (double[] c : constituents) {
                v += c[1] * Math.cos(Math.toRadians(c[0] * t / 3600.0 - c[2]));
            }
            return v;
        }
    }

    final Map<String, Station> stations = new LinkedHashMap<>();

    TideDatabase(String path) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path),
                                                                          StandardCharsets.UTF_8))) {
            Station station = null;
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\\|", -1);
                if (line.startsWith("S|") && f.length >= 12) {
                    double flood = number(f[10]), ebb = number(f[11]);
                    StationRow row = new StationRow(f[1], f[2], number(f[5]), number(f[6]), f[3],
                                                    !Double.isNaN(ebb), ebb, !Double.isNaN(flood), flood,
                                                    f[8].isEmpty() ? null : Long.valueOf(f[8].trim()), f[4]);
                    station = new Station(row, f[7], number(f[9]));
                    stations.put(f[1], station);
                } else if (line.startsWith("C|") && f.length >= 5 && station != null) {
                    station.constituents.add(new double[] { number(f[2]), number(f[3]), number(f[4]) });
                } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    throw new IOException("Bad line in tide database: " + line);
                }
            }
        }
    }

    private static double number(String s) {
        return s.trim().isEmpty() ? Double.NaN : Double.parseDouble(s.trim());
    }

    /**
     * Values every hour from the station's local midnight today for the given days, with highs
     * and lows (for currents: strongest flood and ebb, and slacks) found at one-minute steps.
     */
    StationPredictionVals predict(String id, int days, int unit, long nowSecs) {
        StationPredictionVals vals = new StationPredictionVals();
        Station st = stations.get(id);
        if (st == null) {
            vals.setErrorMessage("Station " + id + " is not in the tide database.");
            return vals;
        }
        int from = Arrays.asList(UNIT_CODES).indexOf(st.units);
        if (st.constituents.isEmpty() || from < 0 || unit < 0 || unit >= UNIT_CODES.length) {
            vals.setErrorMessage("No predictions for station " + id + ".");
            return vals;
        }
        double factor = UNIT_SIZES[from] / UNIT_SIZES[unit];
        boolean current = st.row.isCurrentStation();
        long zone = st.row.getZoneOffset() != null ? st.row.getZoneOffset() : 0;
        long start = Math.floorDiv(nowSecs + zone, 86400L) * 86400L - zone;
        long end = start + days * 86400L;
        vals.setStationName(st.row.getStationName());
        long absZone = Math.abs(zone);
        vals.setLocalTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", zone < 0 ? "-" : "+",
                                            absZone / 3600, absZone % 3600 / 60));
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (long t = start; t <= end; t += SAMPLE_SECS) {
            double v = st.valueAt(t) * factor;
            vals.addRawPredictionValue(t, v);
            if (st.row.isUkhoCurrentStation()) {
                vals.addTidalStreamBeaingValue(v >= 0 ? st.row.getFloodDir() : st.row.getEbbDir());
            }
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        double before = st.valueAt(start - EVENT_STEP_SECS), here = st.valueAt(start);
        for (long t = start; t < end; t += EVENT_STEP_SECS) {
            double after = st.valueAt(t + EVENT_STEP_SECS);
            if (here > before && here >= after) {
                vals.addEvent(StationPredictionVals.PredictionEvent.Prediction_max, t, here * factor);
            } else if (here < before && here <= after) {
                vals.addEvent(StationPredictionVals.PredictionEvent.Prediction_min, t, here * factor);
            }
            if (current && here < 0 && after >= 0) {
                vals.addEvent(StationPredictionVals.PredictionEvent.Prediction_slackrise, t + EVENT_STEP_SECS, 0);
            } else if (current && here >= 0 && after < 0) {
                vals.addEvent(StationPredictionVals.PredictionEvent.Prediction_slackfall, t + EVENT_STEP_SECS, 0);
            }
            before = here;
            here = after;
        }
        vals.setMinPredVal(min);
        vals.setMaxPredVal(max);
        return vals;
    }
}
