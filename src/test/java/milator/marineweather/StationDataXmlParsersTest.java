/*
 * Tests the tide high/low and current prediction XML parsers on small documents written to
 * temporary files. Each parser takes a file path and a callback, and keep is passed as that
 * callback. The container, error flag, message and code therefore land in result, ready for the
 * asserts once execute returns.
 */
package milator.marineweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StationDataXmlParsersTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The slots are container, error flag, message and error code, overwritten by every callback.
   */
  private final Object[] result = new Object[4];

  private String file(String xml) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), xml.getBytes("UTF-8"));
    return f.getPath();
  }

  private void keep(Object container, boolean err, String msg, int code) {
    result[0] = container;
    result[1] = err;
    result[2] = msg;
    result[3] = code;
  }

  @Test
  public void tideParserReadsHighsAndLows() throws Exception {
    new HighLowTideXmlParser(file("<data><stationname>Boston</stationname>"
        + "<item><date>2024/05/01</date><day>Wed</day><time>10:30 AM</time><pred>1.2</pred>"
        + "<highlow>H</highlow></item><item><date>2024/05/01</date><day>Wed</day>"
        + "<time>04:15 PM</time><pred>-0.3</pred><highlow>L</highlow></item></data>"), this::keep)
        .execute();
    assertFalse((Boolean) result[1]);
    HighLowTidePredictionContainerImpl tides = (HighLowTidePredictionContainerImpl) result[0];
    assertEquals("Boston", tides.getStationName());
    HighLowTidePredictionEntry high = (HighLowTidePredictionEntry) tides.getHighLowPredictionEntriesVI().nextElement();
    // The date 2024/05/01 splits into year, month and day; "10:30 AM" comes back as 10:30AM; and
    // highlow H gives isLow false.
    assertEquals("2024-05-01 10:30AM 1.2 false", high.getYear() + "-" + high.getMonth() + "-"
        + high.getDay() + " " + high.getTime() + " " + high.getHeight() + " " + high.isLow());
  }

  @Test
  public void currentParserReadsFlood() throws Exception {
    new CurrentPredictionXmlParser(file("<data><stationName>The Race</stationName>"
        + "<item type=\"flood\"><timeStamp>2024-05-01T07:05:00</timeStamp><CS>2.5</CS><CD>45</CD></item>"
        + "</data>"), this::keep, false).execute();
    assertFalse((Boolean) result[1]);
    CurrentPredictionEntry flood = (CurrentPredictionEntry)
        ((CurrentPredictionEntryContainer) result[0]).getCurrentPredictionEntriesVI().nextElement();
    // The flood type maps to type 2, CD 45 is read as the double 45.0, and the seconds are dropped
    // from the time.
    assertEquals("2024-05-01 07:05 2.5 45.0 2", flood.getYear() + "-" + flood.getMonth() + "-"
        + flood.getDay() + " " + flood.getTime() + " " + flood.getSpeed() + " " + flood.getDirection()
        + " " + flood.getType());
  }

  @Test
  public void trialExpiredAnswerGivesErrorCodeTwo() throws Exception {
    String expired = file("<error reason=\"trial_expired\">Your trial has ended.</error>");
    new HighLowTideXmlParser(expired, this::keep).execute();
    assertTrue((Boolean) result[1]);
    // Reason trial_expired gives code 2, with the element's text as the message; any other reason
    // gives code 0.
    assertEquals("Your trial has ended. 2", result[2] + " " + result[3]);
    // The current parser maps the same answer to the same code.
    new CurrentPredictionXmlParser(expired, this::keep, false).execute();
    assertEquals("Your trial has ended. 2", result[2] + " " + result[3]);
    new HighLowTideXmlParser(file("<error reason=\"other\">Down</error>"), this::keep).execute();
    assertEquals(0, result[3]);
  }
}
