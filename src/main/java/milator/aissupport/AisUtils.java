/*
 * Turns a decoded AIS message, optionally merged with cached static info and overlay timing, into
 * an ordered list of label/value pairs for display, and picks icon paths for drawing targets.
 * AisMessageToKeyValuePairs does the main work: it tests which message interfaces the message
 * implements and falls back to the static info when the message itself lacks a field.
 * AisMessageToString reuses it with no static info or overlay, so only fields carried in the
 * message appear. Icon paths join a fixed folder, a prefix chosen by target class or age, and a
 * shape chosen by heading validity.
 */
package milator.aissupport;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.AisPositionMessage;
import dk.dma.ais.message.AisStaticCommon;
import dk.dma.ais.message.AisTargetType;
import dk.dma.ais.message.IDimensionMessage;
import dk.dma.ais.message.INameMessage;
import dk.dma.ais.message.IVesselPositionMessage;
import dk.dma.ais.message.ShipTypeCargo;
import dk.dma.enav.model.geometry.Position;

import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.util.Dbg;
import milator.util.Pair;

class AisUtils
{
	/**
	 * Builds pairs in a fixed display order: name, MMSI, target type, voyage data, report age,
	 * position, dimensions, ship type, motion, position-report extras, draught, DTE, then message
	 * ID and repeat. Either staticInfo or overlay may be null, and the rows that depend on it are
	 * then left out. Values from the message take priority; static info fills name, dimensions and
	 * type only for message types that do not carry them.
	 */
	public static Vector AisMessageToKeyValuePairs(AisMessage aisMsg, AisTargetStaticInfo staticInfo, AisTargetOverlay overlay)
	{
		boolean hasStaticInfo = ((staticInfo != null) ? true:false);
		Vector kvPairsV = new Vector();
		if (aisMsg instanceof INameMessage)
		{
			String name = ((INameMessage) aisMsg).getName();
			// If the message has a name field but it is null or empty, no Name row appears at all,
			// because the static info name is consulted only in the else branch.
			if ((name != null)  && (!name.equals("")))
				kvPairsV.addElement(new Pair("Name", name));
		}
		else
		{
			if (hasStaticInfo && staticInfo.hasName())
			{
				kvPairsV.addElement(new Pair("Name", staticInfo.getName()));
				Dbg.println("AisTargetStaticInfo used");
			}
		}
		
		kvPairsV.addElement(new Pair("User ID (MMSI)", "" + aisMsg.getUserId()));
		
		AisTargetType targetType = aisMsg.getTargetType();
		if (targetType != null)
		{
			// Stays "Unknown" when the enum value matches none of the five cases below.
			String ais_target_type_str = "Unknown";
			switch (targetType)
			{
			case A:
				ais_target_type_str = "Class A";
				break;
			case B:
				ais_target_type_str = "Class B";
				break;
			case BS:
				ais_target_type_str = "Basestation";
				break;
			case ATON:
				ais_target_type_str = "ATON (Aid To Navigation)";
				break;
			case SART:
				ais_target_type_str = "SART(Search & Rescue Target)";
				break;
			}
			kvPairsV.addElement(new Pair ("Ais Target Type", ais_target_type_str));
		}

		if (hasStaticInfo)
		{
			if (staticInfo.hasDest())
				kvPairsV.addElement(new Pair ("Dest.", staticInfo.getDest()));
			
			// The ETA row needs both the flag and a non-null date.
			if (staticInfo.hasEta() && (staticInfo.getEtaDate() != null))
				kvPairsV.addElement(new Pair("ETA (GMT+0000)", staticInfo.getEtaDate().toString()));

			if (staticInfo.hasCallsign() && ((staticInfo.getCallsign() != null) && (!staticInfo.getCallsign().equals(""))))
				kvPairsV.addElement(new Pair("Callsign", staticInfo.getCallsign()));
			
			if (staticInfo.hasImo())
				kvPairsV.addElement(new Pair("IMO Number", "" + (staticInfo.getImo()) + ""));
		}

		if (overlay != null)
		{
			// Age is wall-clock now minus the overlay's last update; for example, a difference of
			// 90000 ms is passed to DateTimeUtil.getTimeInterval for formatting.
			String age_report_str = DateTimeUtil.getTimeInterval(System.currentTimeMillis() - overlay.lastUpdateTime);
			kvPairsV.addElement(new Pair("Report Age", age_report_str));
		}

		Position pos = aisMsg.getValidPosition();
		if (pos != null)
		{
			// Coordinates are narrowed to float before the preferences format them in the user's
			// chosen latitude/longitude style.
			float lat = (float) pos.getLatitude();
			float lon = (float) pos.getLongitude();
			TrackStorePreferences prefs = TrackStorePreferences.getInstance();
			String position_str = prefs.getLatitude(lat) + "," + prefs.getLongitude(lon);
			kvPairsV.addElement(new Pair("Position", position_str));
		}

		// A dimension message always yields all four rows, while the static fallback adds only the
		// dimensions it holds.
		if (aisMsg instanceof IDimensionMessage)
		{
			IDimensionMessage dimMsg = (IDimensionMessage) aisMsg;
			kvPairsV.addElement(new Pair("Dim Bow", "" + dimMsg.getDimBow() + ""));
			kvPairsV.addElement(new Pair("Dim Stern", "" + dimMsg.getDimStern() + ""));
			kvPairsV.addElement(new Pair("Dim Port", "" + dimMsg.getDimPort() + ""));
			kvPairsV.addElement(new Pair("Dim Starboard", "" + dimMsg.getDimStarboard() + ""));
		}
		else
		{
			if (hasStaticInfo)
			{
				if (staticInfo.hasDimBow())
					kvPairsV.addElement(new Pair("Dim Bow", "" + (staticInfo.getDimBow()) + ""));
				if (staticInfo.hasDimStern())
					kvPairsV.addElement(new Pair("Dim Stern", "" + (staticInfo.getDimStern()) + ""));
				if (staticInfo.hasDimPort())
					kvPairsV.addElement(new Pair("Dim Port", "" + (staticInfo.getDimPort()) + ""));
				if (staticInfo.hasDimStarboard())
					kvPairsV.addElement(new Pair("Dim Starboard", "" + (staticInfo.getDimStarboard()) + ""));
			}
		}

		if (aisMsg instanceof AisStaticCommon)
		{
			int ship_type_int = ((AisStaticCommon) aisMsg).getShipType();
			// ShipTypeCargo decodes the raw ship type code, and its toString supplies the
			// displayed text.
			ShipTypeCargo cargo = new ShipTypeCargo(ship_type_int);
			String ship_type_str = cargo.toString();
			kvPairsV.addElement(new Pair("Type", ship_type_str));
		}
		else
		{
			if (hasStaticInfo)
			{
				if (staticInfo.hasShipType())
				{
					kvPairsV.addElement(new Pair("Type", staticInfo.getShipType()));
					Dbg.println("AisTargetStaticInfo used");
				}
			}
		}
		
		if (aisMsg instanceof IVesselPositionMessage)
		{
			IVesselPositionMessage vpm = (IVesselPositionMessage) aisMsg;
			// Heading, COG and SOG appear only when flagged valid, but RAIM and position accuracy
			// are always added for vessel position messages.
			if (vpm.isHeadingValid())
			{
				kvPairsV.addElement(new Pair("True heading", "" + vpm.getTrueHeading() + ""));
			}
			if (vpm.isCogValid())
			{
				kvPairsV.addElement(new Pair("COG", "" + vpm.getCog() + ""));
			}
			if (vpm.isSogValid())
			{
				kvPairsV.addElement(new Pair("SOG", "" + vpm.getSog() + ""));
			}
 
			kvPairsV.addElement(new Pair("RAIM", "" + vpm.getRaim() + ""));

			kvPairsV.addElement(new Pair("Position Accuracy", "" + vpm.getPosAcc() + ""));
		}

		if (aisMsg instanceof AisPositionMessage)
		{
			AisPositionMessage posMsg = (AisPositionMessage) aisMsg;
			if (posMsg.isRotValid())
			{
				kvPairsV.addElement(new Pair("ROT", "" + posMsg.getRot() + ""));
			}
			
			kvPairsV.addElement(new Pair("Spare", "" + posMsg.getSpare() + ""));
			
			kvPairsV.addElement(new Pair("Special manoeuvre indicator", "" + posMsg.getSpecialManIndicator() + ""));
			
			kvPairsV.addElement(new Pair("Navigational status", "" + posMsg.getNavStatus() + ""));
		}
		
		if (hasStaticInfo)
		{
			if (staticInfo.hasDraught())
			kvPairsV.addElement(new Pair("Draught", "" + (staticInfo.getDraught()) + ""));
			if (staticInfo.hasDte())
			{
				String dte_str = "Available";
				// A true DTE flag is shown as "Not Available" and a false one as "Available".
				if (staticInfo.getDte())
				{
					dte_str = "Not Available";
				}
				kvPairsV.addElement(new Pair("Data Terminal Equipment", dte_str));
			}
		}
		// Message ID and repeat indicator always close the list, whatever the message type.
		kvPairsV.addElement(new Pair("Message ID", "" + aisMsg.getMsgId() + ""));
		kvPairsV.addElement(new Pair("Repeat Indicator", "" + aisMsg.getRepeat() + ""));

		return kvPairsV;
	}

	/**
	 * Returns the keyvalues of an AisMessage as a string. The keys and values are separated by an '=' key. Each key/value
	 * pair is separated from each other by 4 '@' characters.
	 * 
	 * @param aisMsg
	 * @return the key value pair as a string.
	 */
	public static String AisMessageToString(AisMessage aisMsg)
	{
		// A separator follows every pair, the last one included, so two pairs give "Name=X@@@@User
		// ID (MMSI)=123@@@@".
		Vector kVPairs = AisMessageToKeyValuePairs(aisMsg, null, null);
		int n = kVPairs.size();
		StringBuffer kvPairsBuf = new StringBuffer();
		for (int i = 0; i < n; i++)
		{
			Pair kv_i = (Pair) kVPairs.elementAt(i);
			kvPairsBuf.append(((String) kv_i.first));
			kvPairsBuf.append("=");
			kvPairsBuf.append(((String) kv_i.second));
			kvPairsBuf.append("@@@@");
		}
		return kvPairsBuf.toString();
	}

	/**
	 * "aged_" overrides any class prefix, and "rest_" is kept when the target type is null or
	 * matches no case.
	 */
	private static String getPrefixForIcon(AisMessage aisMsg, boolean isAged)
	{
		String prefix_str = "rest_";
		if (isAged)
			prefix_str = "aged_";
		else
		{
			AisTargetType targetType = aisMsg.getTargetType();
			if (targetType != null)
			{
				switch (targetType)
				{
				case A:
					prefix_str = "classa_";
					break;
				case B:
					prefix_str = "classb_";
					break;
				case BS:
					prefix_str = "bs_";
					break;
				case ATON:
					prefix_str = "aton_";
					break;
				case SART:
					prefix_str = "sart_";
					break;
				}
			}
		}

		return prefix_str;
	}

	/**
	 * Only vessel position messages get class-specific icons; a class A target with a valid
	 * heading maps to "styles/naut_images/classa_ais_extended.png", while other messages get the
	 * plain aged or rest circle.
	 */
	public static String get_ais_target_icon_path(AisMessage aisMsg, boolean isAged)
	{
		String imagesFolder = "styles/naut_images/";
		if (aisMsg instanceof IVesselPositionMessage)
		{
			IVesselPositionMessage target = (IVesselPositionMessage) aisMsg;
			String prefix = getPrefixForIcon(aisMsg, isAged);
			if (target.isHeadingValid())
				return imagesFolder + prefix + "ais_extended.png";
			else
				return imagesFolder + prefix + "ais_circle.png";

		}

		if (isAged)
			return imagesFolder + "aged_ais_circle.png";
		else
			return imagesFolder + "rest_ais_circle.png";
	}

	/**
	 * Returns 3.0 for every message and age.
	 */
	public static float get_ais_target_density(AisMessage aisMsg, boolean isAged)
	{
		return 3.0f;
	}
}
