/*
 * Keeps a list of favorite station entries without duplicates and saves it to, or loads it from, a
 * line-based text format. The format has a version line, then for each station a category name
 * line, a count line and the record lines that the station writes itself. Loading skips the
 * version line, reads category and count pairs, and passes the reader to
 * StationEntry.parseLineRecord for the known categories. The list is created on the first add, so
 * it is null until then.
 */
package milator.marineweather;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

public class FavoriteStationCollectionImpl implements
    FavoriteStationCollection {
  /**
   * Stays null until the first addStation call.
   */
  private Vector _tidalSationV = null;
  
  private static final String TIDAL_STATION_CATEGORY_NAME = "Tide Stations";
  private static final String ACTIVE_CURRENT_STATION_CATEGORY_NAME = "Active Current Stations";
  private static final String TIDAL_CURRENT_STATION_CATEGORY_NAME = "Tidal Current Stations";
  private static final int FAVORITE_STATION_FILE_VERSION = 0;

  public boolean addStation(StationEntry stationEntry) {
    if (_tidalSationV == null) {
      _tidalSationV = new Vector();
    }
    
    // Uses StationEntry.equals to detect duplicates; a duplicate is not added and false is
    // returned.
    if (!_tidalSationV.contains(stationEntry)) {
      _tidalSationV.addElement(stationEntry);
      return true;
    } else {
      System.out.println("Station already added.");
      return false;
    }
  }
  
  public boolean removeStation (StationEntry stationEntry) {
    if (hasStations()) {
      // Removes only the first element equal to the given entry.
      return _tidalSationV.removeElement(stationEntry);
    }
    
    return false;
  }

  public boolean hasStations() {
    if (_tidalSationV == null || _tidalSationV.size()==0) {
      return false;
    }
    
    return true;
  }

  public Vector getStationV() {
    // Returns the live list, which may be null, so callers can change the collection through it.
    return _tidalSationV;
  }

  public void serializeAsText(PrintStream out) throws IOException {
    int version = FAVORITE_STATION_FILE_VERSION;
    out.println(version);
    
    // Only version 0 is written, so this switch always takes case 0.
    switch (version) {
      case 0:
        String categoryName = null;
        if (hasStations()) {
          Enumeration e = getStationV().elements();
          while (e.hasMoreElements()) {
            StationEntry stationEntry = (StationEntry)e.nextElement();
            int stationType = stationEntry.getType();
            // Type 0 maps to tide stations, 1 to tidal current and 2 to active current; any other
            // type is skipped and writes nothing, not even a category line.
            switch (stationType) {
            case 0:
              categoryName = TIDAL_STATION_CATEGORY_NAME; 
              break;
            case 1:
              categoryName = TIDAL_CURRENT_STATION_CATEGORY_NAME;
              break;
            case 2:
              categoryName = ACTIVE_CURRENT_STATION_CATEGORY_NAME;
              break;
            default:
              System.out.println("Unhandled station type.");
              continue;              
            }
            
            out.println(categoryName);
            // The same count is passed to writeLineRecord, and loading hands it back to
            // parseLineRecord.
            int numToWrite = 5;
            out.println(numToWrite);
            stationEntry.writeLineRecord(out,numToWrite); 
          }
        }
      
        break;
    }
  }
  
  public void unserializeFromText(LineNumberReader reader) throws IOException {
    try {
      // Skip the file version line.
      reader.readLine();
      
      String categoryName;
      while ((categoryName = reader.readLine()) != null) {
        String numToReadStr = reader.readLine();
        // A missing count line at the end of the file makes parseInt receive null, which throws
        // NumberFormatException; it is reported as an IOException below.
        int numStations = Integer.parseInt(numToReadStr);
        
        boolean knownCategory = false;
        int catEnumVal = -1;
        if (categoryName.equals(TIDAL_STATION_CATEGORY_NAME)) {
          knownCategory = true;
          catEnumVal = 0;
        } else if (categoryName.equals(ACTIVE_CURRENT_STATION_CATEGORY_NAME)) {
          knownCategory = true;
          catEnumVal = 2;
        } else if (categoryName.equals(TIDAL_CURRENT_STATION_CATEGORY_NAME)) {
          knownCategory = true;
          catEnumVal = 1;
        }
        
        if (knownCategory) {
          StationEntry stationEntry = StationEntry.parseLineRecord(reader, numStations, catEnumVal);
          if (stationEntry != null) {
            addStation(stationEntry);
          }          
        } else {
          System.out.println("Unknown favorite station cateogry.");
          // Skips the section's lines so that the next read lands on the next category name.
          for (int i=0;i<numStations;i++) {
            reader.readLine();
          }
        }
      }
    } catch (EOFException eofe) {
      // we've got a unexpected EOF. Just ignore.
    } catch (Exception e) {
      // Any other failure is turned into an IOException whose message is the original exception's
      // text.
      throw new IOException(e.toString());
    }
  }
}
