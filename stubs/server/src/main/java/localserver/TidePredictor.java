// Stand-in for the app's tide and current servers: predictions computed from a station's harmonic constituents
// (level = mean + sum of A cos(speed * hours since 2000-01-01 00:00 UTC - phase); no nodal corrections).
package localserver;

import java.util.ArrayList;
import java.util.List;

public class TidePredictor
{
	private static final long EPOCH_2000 = 946684800000L;
	private static final long STEP = 60000L; // one minute

	/** An extreme (high / low, or flood / ebb maximum) or a slack (zero crossing). */
	public static class Event
	{
		public long time;
		public double value;
		public boolean high, slack;
	}

	/** Angular speed in degrees per hour of a constituent. */
	static double speed(String constituent)
	{
		switch (constituent)
		{
			case "M2": return 28.9841042;
			case "S2": return 30.0;
			case "N2": return 28.4397295;
			case "K2": return 30.0821373;
			case "K1": return 15.0410686;
			case "O1": return 13.9430356;
			case "P1": return 14.9589314;
			case "Q1": return 13.3986609;
			case "M4": return 57.9682084;
			case "MS4": return 58.9841042;
			case "M6": return 86.9523127;
			default: throw new IllegalArgumentException("unknown constituent " + constituent);
		}
	}

	public static double level(ServerData.Station s, long millis)
	{
		double hours = (millis - EPOCH_2000) / 3600000.0;
		double h = s.meanLevel;
		for (int i = 0; i < s.constituents.length; i++)
		{
			double arg = speed(s.constituents[i]) * hours - s.phases[i];
			h += s.amplitudes[i] * Math.cos(Math.toRadians(arg % 360.0));
		}
		return h;
	}

	/** Highs and lows (and, when withSlack, zero crossings) between from and to, in time order. */
	public static List<Event> events(ServerData.Station s, long from, long to, boolean withSlack)
	{
		List<Event> out = new ArrayList<>();
		double prev = level(s, from - STEP), cur = level(s, from);
		for (long t = from; t < to; t += STEP)
		{
			double next = level(s, t + STEP);
			if ((cur > prev && cur >= next) || (cur < prev && cur <= next))
			{
				Event e = new Event();
				e.time = t;
				e.value = cur;
				e.high = cur > prev;
				out.add(e);
			}
			if (withSlack && ((cur <= 0 && next > 0) || (cur >= 0 && next < 0)))
			{
				Event e = new Event();
				e.time = Math.abs(cur) <= Math.abs(next) ? t : t + STEP;
				e.slack = true;
				out.add(e);
			}
			prev = cur;
			cur = next;
		}
		return out;
	}
}
