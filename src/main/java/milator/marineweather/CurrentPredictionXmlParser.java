/*
 * Parses a tide and current prediction XML file with SAX into a container of prediction entries
 * and reports the outcome to a listener. Control runs from run or execute to executeBody to parse,
 * and parse builds a fresh handler for each file and streams the file through it. The handler
 * keeps element text in a buffer that is cleared at every start tag. It creates an entry at each
 * item start tag and adds it to the container at the item end tag, while station-level elements
 * set fields on the container. Error and faultstring elements stop the parse by throwing, and a
 * trial-expired reason travels as error code 2. cancel sets flags that make later handler
 * callbacks do nothing and stop the listener from being called if execute has not reached that
 * check.
 */
package milator.marineweather;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import milator.util.Cancellable;
import milator.util.SAXExceptionWithErrorCode;

/**
 * This class provides a mechanism for parsing Tide/Current prediction data in
 * XML format into a data structure.
 * 
 */
public class CurrentPredictionXmlParser implements Cancellable, Runnable {
  private static final String NODE_CURRENTDIRECTION = "CD";

  private static final String NODE_CURRENTSPEED = "CS";

  private static final String NODE_TIMEZONE = "timeZone";

  private static final String NODE_TIMESTAMP = "timeStamp";

  private static final String NODE_ITEM = "item";

  private static final String NODE_UNIT = "unit";

  private static final String NODE_STATIONNAME = "stationName";

  private static final String NODE_STATIONID = "stationId";

  private static final String NODE_LATITUDE = "latitude";

  private static final String NODE_LONGITUDE = "longitude";

  private static final String NODE_ERROR = "error";

  private static final String NODE_FAULTCODE = "faultcode";

  private static final String NODE_FAULTSTRING = "faultstring";

  private static final String ATTR_TYPESTRING = "type";

  private static final String ATTR_KEY_REASON = "reason";

  /**
   * Path given at construction; executeBody copies it into _fileToParse before parsing.
   */
  private String _filePath;

  private static final String ATTRVAL_FLOODSTRING = "flood";

  private static final String ATTRVAL_EBBSTRING = "ebb";

  private static final String ATTRVAL_SLACKSTRING = "slack";

  private static final String ATTR_VALUE_TRIAL_EXPIRED = "trial_expired";

  private String _fileToParse;

  private CurrentPredictionXmlParserListener _listener;

  /**
   * Passed to the handler as its usePhoneTimezone flag, which goes to each entry's setTimeStamp.
   */
  private boolean _activeStationData;

  /**
   * Shared by every instance; the static block below configures it once when the class loads.
   */
  private static SAXParserFactory sParserFactory = SAXParserFactory
      .newInstance();


  private boolean _cancelled;

  /**
   * Once true, executeBody skips parsing, so a later execute on the same object reports the
   * earlier failure again.
   */
  private boolean _err;

  private String _errMsg;

  /**
   * Stays -1 while no error has been recorded; parse sets 0 for a general failure and 2 for a
   * trial-expired error element.
   */
  private int _errorCode;

  /**
   * Stays null unless parse gets through the whole file without an exception.
   */
  private CurrentPredictionEntryContainer _retVal;

  public CurrentPredictionXmlParser(String filePath,
      CurrentPredictionXmlParserListener listener, boolean activeStationData) {
    _filePath = filePath;
    _fileToParse = _filePath;
    _listener = listener;
    _activeStationData = activeStationData;
    _cancelled = false;
    _err = false;
    _errMsg = "";
    _retVal = null;
    _errorCode = -1;
  }

  static {
    // Namespace awareness makes the parser fill in localName, which is the value every element
    // check in the handler compares against.
    sParserFactory.setNamespaceAware(true);
    // Don't resolve external entities in the parsed data.
    try {
      // A parser that does not support this feature throws here; the exception is ignored and
      // parsing keeps that parser's default.
      sParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    } catch (Exception e) {
    }
    try {
      sParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (Exception e) {
    }
  }

  /**
   * Each parse creates a new handler, so no buffer, entry or error state carries over from one
   * file to the next.
   */
  private static class HighLowTideXmlHandler extends DefaultHandler {
    /**
     * Because it is cleared at each start tag, at an end tag it holds only the text read since the
     * most recent start tag, which is the full text of a leaf element.
     */
    private StringBuffer mStringAccumulator;

    private boolean _cancelled;

    private CurrentPredictionEntryContainerImpl _container;

    private CurrentPredictionEntryImpl _predEntry;

    /**
     * Set to false by a faultcode, faultstring or error element, or by the parser's error
     * callbacks.
     */
    private boolean mSuccess;

    private int _currentErrorCode;

    private boolean _usePhoneTimezone;
    
    public HighLowTideXmlHandler(boolean usePhoneTimezone) {
      _usePhoneTimezone = usePhoneTimezone;
      _cancelled = false;
      mSuccess = true;
      _currentErrorCode = -1;
      mStringAccumulator = new StringBuffer();
      _container = new CurrentPredictionEntryContainerImpl();
      _predEntry = null;
    }

    private boolean ignoreCallbacks() {
      if (_cancelled) {
        return true;
      }

      return false;
    }

    /**
     * A reason of "trial_expired" gives code 2; any other reason, or no reason at all, gives 0.
     * errorEndAction reads this code when the matching end tag arrives.
     */
    private void errorStartAction(Attributes attributes) {
      String reason = attributes.getValue(ATTR_KEY_REASON);
      if (reason != null) {
        if (reason.equals(ATTR_VALUE_TRIAL_EXPIRED)) {
          _currentErrorCode = 2;
        } else {
          _currentErrorCode = 0;
        }
      } else {
        _currentErrorCode = 0;
      }
    }

    /**
     * Any unfinished entry is replaced. The type attribute maps ebb to 1, flood to 2 and slack to
     * 0; a missing, empty or unknown type leaves the entry's type unset here.
     */
    private void itemStartAction(Attributes attributes) {
      _predEntry = new CurrentPredictionEntryImpl();
      String typeOfEntry = attributes.getValue(ATTR_TYPESTRING);

      if (typeOfEntry != null && !typeOfEntry.equals("")) {
        if (typeOfEntry.equals(ATTRVAL_EBBSTRING)) {
          _predEntry.setType(1);
        } else if (typeOfEntry.equals(ATTRVAL_FLOODSTRING)) {
          _predEntry.setType(2);
        } else if (typeOfEntry.equals(ATTRVAL_SLACKSTRING)) {
          _predEntry.setType(0);
        } else {
          System.out.println("Unknown type attributein item.");
        }
      }

    }

    public void startElement(String namespaceURI, String localName,
        String qName, Attributes attributes) throws SAXException {
      if (ignoreCallbacks()) {
        return;
      }

      try {
        if (NODE_ITEM.equals(localName)) {
          itemStartAction(attributes);
        } else if (NODE_ERROR.equals(localName)) {
          errorStartAction(attributes);
        }
      } catch (Exception e) {
        // Wrapping the exception stops the parse, and the text of the original exception becomes
        // the message.
        throw new SAXException(e.toString());
      } finally {
        // Start new accumulator string.
        mStringAccumulator.setLength(0);
      }

    }

    public void characters(char[] ch, int start, int len) throws SAXException {
      if (ignoreCallbacks()) {
        return;
      }

      // The character call might split a sequence of characters into multiple
      // calls. i.e This call to "characters" is not guaranteed it provides
      // them as a
      // a complete unit.So add to the accumulator string.
      mStringAccumulator.append(ch, start, len);
    }

    /**
     * Applies only inside an item; a timeStamp element outside any item is dropped.
     */
    private void timeStampEndAction() {
      String str = mStringAccumulator.toString();
      if (_predEntry != null) {
        _predEntry.setTimeStamp(str,_usePhoneTimezone);
      }

    }

    private void CSEndAction() {
      String str = mStringAccumulator.toString();
      if (_predEntry != null) {
        _predEntry.setSpeed(str);
      }

    }

    private void CDEndAction() {
      String str = mStringAccumulator.toString();
      if (_predEntry != null) {
        // Empty direction text is skipped, so the direction stays unset.
        if (str != null && !str.equals("")) {
          _predEntry.setDirection(str);
        }
      }

    }

    /**
     * Adds the entry and then clears it, so timeStamp, CS and CD elements that come before the
     * next item start tag are ignored.
     */
    private void itemEndAction() {
      if (_container != null && _predEntry != null) {
        _container.addCurrentPredictionEntry(_predEntry);
      }
      _predEntry = null;

    }

    private void stationnameEndAction() {
      if (_container != null) {
        String str = mStringAccumulator.toString();
        // The buffered text is stored as-is, including any surrounding whitespace.
        _container.setStationName(str);
      }
    }

    private void latitudeEndAction() {
      if (_container != null) {
        String str = mStringAccumulator.toString();
        _container.setLatitude(str);
      }
    }

    private void longitudeEndAction() {
      if (_container != null) {
        String str = mStringAccumulator.toString();
        _container.setLongitude(str);
      }
    }

    private void stationidEndAction() {
      if (_container != null) {
        String str = mStringAccumulator.toString();
        _container.setStationId(str);
      }

    }

    private void unitEndAction() {
      if (_container != null) {
        String str = mStringAccumulator.toString();
        _container.setUnit(str);
      }
    }

    private void timeZoneEndAction() {
      if (_container != null) {
        String str = mStringAccumulator.toString();
        _container.setTimeZone(str);
      }
    }

    /**
     * Only marks failure. Parsing goes on, and a later faultstring element ends it with its text
     * as the message.
     */
    private void faultcodeEndAction() {
      mSuccess = false;
    }

    private void faultstringEndAction() throws SAXException {
      mSuccess = false;
      String str = mStringAccumulator.toString();
      throw new SAXException(str);
    }

    /**
     * Code 2 is thrown as SAXExceptionWithErrorCode so parse can tell a trial expiry apart from
     * other errors; every other code gives a plain SAXException carrying the element text.
     */
    private void errorEndAction() throws SAXException {
      mSuccess = false;
      String str = mStringAccumulator.toString();
      if (_currentErrorCode == 2) {
        throw new SAXExceptionWithErrorCode(str, _currentErrorCode);
      } else {
        throw new SAXException(str);
      }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
      if (ignoreCallbacks()) {
        return;
      }

      try {
        if (NODE_STATIONNAME.equals(localName)) {
          stationnameEndAction();
        } else if (NODE_STATIONID.equals(localName)) {
          stationidEndAction();
        } else if (NODE_UNIT.equals(localName)) {
          unitEndAction();
        } else if (NODE_TIMEZONE.equals(localName)) {
          timeZoneEndAction();
        } else if (NODE_LATITUDE.equals(localName)) {
          latitudeEndAction();
        } else if (NODE_LONGITUDE.equals(localName)) {
          longitudeEndAction();
        } else if (NODE_ITEM.equals(localName)) {
          itemEndAction();
        } else if (NODE_TIMESTAMP.equals(localName)) {
          timeStampEndAction();
        } else if (NODE_CURRENTSPEED.equals(localName)) {
          CSEndAction();
        } else if (NODE_CURRENTDIRECTION.equals(localName)) {
          CDEndAction();
        } else if (NODE_FAULTCODE.equals(localName)) {
          faultcodeEndAction();
        } else if (NODE_FAULTSTRING.equals(localName)) {
          faultstringEndAction();
        } else if (NODE_ERROR.equals(localName)) {
          errorEndAction();
        }
      } catch (SAXException re) {
        // SAXExceptions are rethrown unchanged so the error-code subclass reaches parse intact;
        // any other exception is wrapped.
        throw re;
      } catch (Exception e) {
        throw new SAXException(e.toString());
      }
    }

    public void endDocument() throws SAXException {
      if (ignoreCallbacks()) {
        return;
      }
    }

    public void error(SAXParseException ex) throws SAXException {
      // Records the failure but does not throw; what the parser itself does after this callback is
      // unchanged.
      mSuccess = false;
      if (ignoreCallbacks()) {
        return;
      }
    }

    public void fatalError(SAXParseException ex) throws SAXException {
      mSuccess = false;
      if (ignoreCallbacks()) {
        return;
      }
    }

    public void cancel() {
      _cancelled = true;
    }

    boolean getSuccess() {
      return mSuccess;
    }

    CurrentPredictionEntryContainer getCurrentPredictionEntryContainer() {
      return _container;
    }
  }

  private HighLowTideXmlHandler mHandler;

  public void parse(String fileToParse) {
    InputStream is = null;
    SAXParser parser;
    try {
      // A new parser and a new handler are made for each call; only the factory is shared.
      parser = sParserFactory.newSAXParser();
      mHandler = new HighLowTideXmlHandler(_activeStationData);
      File datafile = new File(fileToParse);
      is = new FileInputStream(datafile);
      parser.parse(is, mHandler);
      // A fault or error that did not throw still counts as failure here. For example, a lone
      // faultcode element gives _err true and code 0, while the container is still returned.
      _err = !mHandler.getSuccess();
      _retVal = mHandler.getCurrentPredictionEntryContainer();
      if (_err) {
        _errorCode = 0;
      }
    } catch (SAXExceptionWithErrorCode e) {
      _err = true;
      _errorCode = e.getErrorCode();
      if (_errorCode == 2) {
        _errMsg = e.getMessage();
      } else {
        _errMsg += e.toString();
      }
    } catch (Exception e) {
      _err = true;
      _errorCode = 0;
      _errMsg += e.toString();
    } finally {
      try {
        if (is != null)
          is.close();
      } catch (Exception e) {

      }
    }

    if (_err) {
      HighLowTideXmlHandler handler = mHandler;
      handler = null;
    }
  }

  /**
   * Set the object to cancelled status.
   */
  public void cancel() {
    // Sets this flag first so execute stops calling the listener, then cancels the handler so its
    // remaining callbacks return at once.
    _cancelled = true;
    try {
      if (mHandler != null) {
        mHandler.cancel();
      }
      mHandler = null;
    } catch (Exception e) {

    }
  }

  /**
   * Return whether this object was cancelled or not.
   * @return whether cancelled or not.
   */
  public boolean getCancelled () {
    return _cancelled;
  }
  
  /**
   * Run the command which will parse the data.
   */
  public void executeBody() {
    // Parsing runs only while no earlier error is recorded.
    _fileToParse = _filePath;
    if (!_err) {
      parse(_fileToParse);
    }
  }

  /**
   * Run the parser command, notifying the listener as necessary.
   */
  public void execute() {
    try {
      executeBody();
      if (!getCancelled()) {
        // Passes the parsed container, or null if parsing threw, together with the error state
        // gathered by parse.
        _listener.fileParsed(_retVal, _err, _errMsg, _errorCode);
      }
    } catch (Exception e) {
      // Covers exceptions thrown by executeBody or by the listener call above; the listener then
      // receives a null container.
      if (!getCancelled()) {
        _err = true;
        _errMsg += e.toString();
        _listener.fileParsed(null, _err, _errMsg, _errorCode);
      }
    }
  }

  /**
   * Lets the parser run on its own thread through a Runnable.
   */
  public void run() {
    execute();
  }
}
