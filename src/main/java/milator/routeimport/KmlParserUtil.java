/*
 * Parses KML coordinate text made of whitespace-separated "longitude,latitude[,altitude]" tuples.
 * createCanonicalKmlCoordString first reduces the text to tuples separated by single spaces, and
 * parseSingleCoordinateTuple turns one tuple into floats. A Poi takes the whole string as one
 * tuple, while a Track gets one GpsPosition for each space-separated tuple. parseCoordinates
 * prints the valid tuples to standard output.
 */
package milator.routeimport;

import milator.pois.Poi;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.StringUtil;

public class KmlParserUtil {

  /**
   * States of the whitespace-collapsing scanner: before any content, inside a value, after
   * whitespace, after a comma.
   */
  private static final int JUST_STARTING = 0;
  private static final int DEFAULT = 1;
  private static final int SEEN_WHITESPACE = 2;
  private static final int SEEN_COMMA = 3;

  /**
   * Drops leading whitespace and any whitespace after a comma, and turns each other run of spaces,
   * tabs or line breaks into one space. Example: "  1.5, 2.5\n  3,4 " becomes "1.5,2.5 3,4 ".
   * Whitespace before a comma is kept as one space, so "1 ,2" stays "1 ,2", which Float.parseFloat
   * still reads because it trims its input.
   */
  public static final String createCanonicalKmlCoordString (String origCoordString) {
    StringBuffer buf = new StringBuffer();
	int state = JUST_STARTING;
	int i;
    char c;
	char[] charArray = origCoordString.toCharArray();
	for (i = 0; i <charArray.length; ++i) {
      c = charArray[i];
      if (state == JUST_STARTING) {
		if (isSpace(c) || isNewLine(c)) {
		  // Ignore them
		} else if (isComma(c)) {
		  buf.append(c);
		  state = SEEN_COMMA;
		} else {
		  buf.append(c);
		  state = DEFAULT;
		}
	  } else if (state == DEFAULT) {
        if (isSpace(c) || isNewLine(c)) {
		  buf.append(' ');
		  state = SEEN_WHITESPACE;
        } else if (isComma(c)) {
          buf.append(c);
          state = SEEN_COMMA;
        } else {
          buf.append(c);
        }
      } else if (state == SEEN_WHITESPACE) {
        if (isSpace(c) || isNewLine(c)) {
          // Ignore
        } else if (isComma(c)) {
          buf.append(c);
          state = SEEN_COMMA;
        } else {
          buf.append(c);
          state = DEFAULT;
        }
      } else if (state == SEEN_COMMA) {
        if (isSpace(c) || isNewLine(c)) {
          // Ignore
        } else {
          buf.append(c);
          state = DEFAULT;
        }
      }
    }
    return buf.toString();
  }

  /**
   * Needs values of length at least 3. Fewer than two fields, or any field that is not a float,
   * throws IllegalArgumentException and leaves values untouched. A missing altitude is stored as
   * NaN, and fields after the third are ignored; for example "10.5,47.2" gives 10.5, 47.2, NaN.
   */
  private static void parseSingleCoordinateTuple (String singleCoordinateTuple, float[] values, boolean makeCanonical) throws IllegalArgumentException {
    if (makeCanonical) {
      singleCoordinateTuple = createCanonicalKmlCoordString(singleCoordinateTuple);
    }
    String[] coordStrTuple = StringUtil.split(singleCoordinateTuple, ",");
    int coordinateInfoIndex = 0;
    boolean invalid = false;
    if (coordStrTuple.length < 2) {
      throw new IllegalArgumentException("At least longitude and latitude must be specified for each coordinate" + singleCoordinateTuple);
    }
    String xCoordStr = coordStrTuple[coordinateInfoIndex++];
    float currCoordX = Float.NaN;
    try {
      currCoordX = Float.parseFloat(xCoordStr);
    } catch (Exception e) { invalid = true; }
    String yCoordStr = coordStrTuple[coordinateInfoIndex++];
    float currCoordY = Float.NaN;
    try {
      currCoordY = Float.parseFloat(yCoordStr);
    } catch (Exception e) { invalid = true; }
    float currCoordZ = Float.NaN;
    if (coordStrTuple.length >= 3) {
      String zCoordStr = coordStrTuple[coordinateInfoIndex++];
      try {
        currCoordZ = Float.parseFloat(zCoordStr);
      } catch (Exception e) { invalid = true; }
    }

    if (invalid) {
      throw new IllegalArgumentException("Invalid coordinate string" +
                          ":" + singleCoordinateTuple);
    }
    values[0] = currCoordX;
    values[1] = currCoordY;
    values[2] = currCoordZ;
  }

  // Prints each valid coordinate tuple to standard output
  public static void parseCoordinates (String coords) {
    coords = createCanonicalKmlCoordString(coords);
    String[] coordV = StringUtil.split(coords, " ");
    for (int i = 0; i < coordV.length; ++i) {
      String currCoordStr = coordV[i];
      String[] coordStrTuple = StringUtil.split(currCoordStr, ",");
      int coordinateInfoIndex = 0;
      boolean invalid = false;
      if (coordStrTuple.length < 2) {
        System.out.println("At least longitude and latitude must be specified for each coordinate");
        continue;
      }
      String xCoordStr = coordStrTuple[coordinateInfoIndex++];
      float currCoordX = Float.NaN;
      try {
        currCoordX = Float.parseFloat(xCoordStr);
      } catch (Exception e) { invalid = true; }
      String yCoordStr = coordStrTuple[coordinateInfoIndex++];
      float currCoordY = Float.NaN;
      try {
        currCoordY = Float.parseFloat(yCoordStr);
      } catch (Exception e) { invalid = true; }
      float currCoordZ = Float.NaN;
      if (coordStrTuple.length >= 3) {
        String zCoordStr = coordStrTuple[coordinateInfoIndex++];
        try {
          currCoordZ = Float.parseFloat(zCoordStr);
        } catch (Exception e) { invalid = true; }
      }

      if (invalid) {
        continue;
      }
      System.out.println(currCoordX + "," + currCoordY + "," + currCoordZ);
    }
  }

  /**
   * The whole string is read as a single tuple. Longitude and latitude are always set, and
   * altitude only when a third field was present.
   */
  public static void parseKmlCoordinateString (Poi poi, String kmlCoordinateString) throws IllegalArgumentException {
    float[] coordinateArray = new float[3];
    parseSingleCoordinateTuple(kmlCoordinateString, coordinateArray,
                               true);
    poi.setLonLat(coordinateArray[0],
      coordinateArray[1]);
    if (!Float.isNaN((coordinateArray[2]))) {
      poi.setAltitude(coordinateArray[2]);
    }
  } 

  /**
   * Tuples get times 0, 1000, 2000 and so on in document order. GpsPosition receives latitude
   * before longitude. A bad tuple throws, and positions added before it stay in the track.
   */
  public static void parseKmlCoordinateString (Track track, String kmlCoordinateString) throws IllegalArgumentException {
    float[] coordinateArray = new float[3];
	
	kmlCoordinateString = createCanonicalKmlCoordString(kmlCoordinateString);
    String[] coordinateStringArray = StringUtil.split(kmlCoordinateString, " ");
    float currCoordX;
    float currCoordY;
    float currCoordZ;
    int currCoordTime = 0;
    for (int i = 0; i < coordinateStringArray.length; ++i) {
      String currCoordStr = coordinateStringArray[i];
      // The string was canonicalized once above, so each tuple is parsed without doing it again.
      parseSingleCoordinateTuple(currCoordStr, coordinateArray, false);
      currCoordX = coordinateArray[0];
      currCoordY = coordinateArray[1];
      currCoordZ = coordinateArray[2];
      GpsPosition gps = new GpsPosition(currCoordY, currCoordX, Float.NaN,
                                        currCoordTime, Float.NaN, currCoordZ);
      track.addPosition(gps);
      currCoordTime += 1000;
    }
  }

  private static final boolean isComma (char c) {
    return (c == ',');
  }

  private static final boolean isNewLine(char c) {
    return (c == '\r' || c == '\n');
  }

  private static final boolean isSpace(char c) {
    return (c == ' ' || c == '\t');
  }
}
