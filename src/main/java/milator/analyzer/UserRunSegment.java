/*
 * Holds one classified piece of a user's run (feature type, name and accumulated statistics) and
 * renders it as a text line or an XML fragment. UserAnalysisView builds these while grouping run
 * parts and merges lift statistics through the public _entry field.
 */
package milator.analyzer;

import milator.storage.FeatureAttributesTable;

public final class UserRunSegment {
	public short _type;
	private String _name;
	public TrailAnalysisEntry _entry;

	public UserRunSegment(short type, String name, TrailAnalysisEntry entry) {
		_type = type;
		_name = name;
		_entry = entry;
	}

	public String getName() {
		return _name;
	}

	public String toString() {
		// Every type other than LIFT, including RUN, is labelled TRAIL here.
		String result = (_type == FeatureAttributesTable.LIFT ? "LIFT" : "TRAIL");
		result += (" " + _name + ": ");
		result += _entry.toString();
		return result;
	}

	public boolean isLift() {
		return _type == FeatureAttributesTable.LIFT;
	}

	/**
	 * Lifts emit only their name; RUN and other types emit the statistics as attributes, with
	 * altitude as an absolute value, so a net drop of -120 is written as a="120".
	 */
	public String getXmlString() {
		String str = "";

		if (_type == FeatureAttributesTable.LIFT) {
			str += "<lift><![CDATA[";
			str += getName();
			str += "]]></lift>";
		} else if (_type == FeatureAttributesTable.RUN) {
			str += "<run d=\"" + _entry.distance + "\" max=\"" + _entry.max_speed + "\" avg=\""
					+ _entry.avg_speed + "\" t=\"" + _entry.totaltime + "\" a=\""
					+ Math.abs(_entry.altitude) + "\">";
		} else {
			String type = FeatureAttributesTable.getTypeString(_type);
			str += "<trail d=\"" + _entry.distance + "\" max=\"" + _entry.max_speed + "\" avg=\""
					+ _entry.avg_speed + "\" t=\"" + _entry.totaltime + "\" type=\"" + type
					+ "\" a=\"" + Math.abs(_entry.altitude) + "\"><![CDATA[";
			str += getName();
			str += "]]></trail>";
		}

		return str;
	}

}
