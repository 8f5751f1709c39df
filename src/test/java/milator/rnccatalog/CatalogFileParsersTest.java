/*
 * Feeds three line-based catalog parsers small files, written in ISO-8859-1 to a temporary folder,
 * and checks what each parser keeps. In each file the first line is a comma-separated header, and
 * its field count sets how many of the following lines make up one record. Each parser's callback
 * stores its result Vector in results, which is read right after execute returns.
 */
package milator.rnccatalog;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import milator.marineweather.StationEntry;
import milator.marineweather.StationTableParser;
import milator.util.Pair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatalogFileParsersTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Vector results;

  private String file(String text) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    return f.getPath();
  }

  @Test
  public void keyValueFileGivesOnePairPerRecordOfHeaderLength() throws Exception {
    // The header has three fields, so each record is three lines, and only the first two lines
    // (key and value) form the Pair. The lone "half" line is an incomplete record, so the count is
    // 2.
    new KeyValueFileParser(file("key,value,extra\nusa.grp\nUnited States\nx\nme.maps\nMaine\ny\nhalf\n"),
        (v, err, msg) -> results = v).execute();
    assertEquals(2, results.size());
    Pair second = (Pair) results.get(1);
    assertEquals("me.maps=Maine", second.first + "=" + second.second);
  }

  @Test
  public void chartTableKeepsChartsWithAScale() throws Exception {
    // The header still counts three fields despite its leading "//". The second chart's scale
    // "none" is not a number, so it is dropped, and 25000 comes back as the decimal 25000.0.
    new RncMapTableParser(file("//key,value,scale\nUS5MA1AM\nBoston Harbor\n25000\nUS4MA1AM\nBay\nnone\n"),
        (v, err, msg) -> results = v).execute();
    assertEquals(1, results.size());
    RncMapEntry chart = (RncMapEntry) results.get(0);
    assertEquals("US5MA1AM Boston Harbor 25000.0", chart.getMapKey() + " " + chart.getViewName()
        + " " + chart.getScale());
  }

  @Test
  public void stationTableSkipsStationsWithoutCoordinates() throws Exception {
    // The header has five fields. Nowhere's three empty lines give it no coordinates, so it is
    // skipped, which leaves Woods Hole at index 1.
    new StationTableParser(file("id,name,lon,lat,blank\n8443970\nBoston\n-71.05\n42.35\n\n"
        + "9999\nNowhere\n\n\n\n8447930\nWoods Hole\n-70.67\n41.52\n\n"), (v, err, msg) -> results = v, 0)
        .execute();
    assertEquals(2, results.size());
    StationEntry last = (StationEntry) results.get(1);
    assertEquals("8447930 Woods Hole 41.52", last.getStationId() + " " + last.getStationName()
        + " " + last.getLatitude());
  }
}
