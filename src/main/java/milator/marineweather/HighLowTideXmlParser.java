/*
 * Parses a tide-prediction XML file, optionally gzip-compressed, into a
 * HighLowTidePredictionContainer and reports the outcome to a HighLowTideXmlParserListener. run
 * calls execute, which calls executeBody and then parse; parse feeds the file through a SAX parser
 * from a shared static factory into the nested HighLowTideXmlHandler. The handler fills the
 * container with station fields and one entry per item element, and turns fault and error elements
 * into exceptions that parse maps onto _err, _errMsg and _errorCode. cancel marks both this object
 * and the handler, so later callbacks do nothing and execute skips the listener if it has not yet
 * reached it.
 */
package milator.marineweather;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import milator.util.Cancellable;
import milator.util.SAXExceptionWithErrorCode;

public class HighLowTideXmlParser implements Cancellable, Runnable
{	
	private String _filePath;
	private String _fileToParse;
	private HighLowTideXmlParserListener _listener;
	/**
	 * _err is set by parse and also gates executeBody, which only parses while it is false.
	 */
	private boolean _cancelled, _err;
	private String _errMsg;
	/**
	 * Stays null unless the SAX parse runs to the end; then it holds the handler's container even
	 * when _err is true.
	 */
	private HighLowTidePredictionContainer _retVal;
	/**
	 * -1 means no error code; parse sets 0 for a generic failure or takes the code carried by
	 * SAXExceptionWithErrorCode, which is 2 for the trial_expired reason.
	 */
	private int _errorCode;
	
	private static final String NODE_STATIONNAME		= "stationname";
	private static final String NODE_STATE 			= "state";
	private static final String NODE_STATIONID		= "stationid";
	private static final String NODE_STATIONTYPE		= "stationtype";
	private static final String NODE_DATAUNITS		= "dataUnits";
	private static final String NODE_TIMEZONE 		= "Timezone";
	private static final String NODE_DATUM 			= "Datum";
	private static final String NODE_ITEM 			= "item";
	private static final String NODE_DATE 			= "date";
	private static final String NODE_TIME 			= "time";
	private static final String NODE_DAY 			= "day";
	private static final String NODE_PRED 			= "pred";
	private static final String NODE_HIGHLOW 		= "highlow";
	
	private static final String NODE_FAULTCODE 		= "faultcode";
	private static final String NODE_FAULTSTRING 	= "faultstring";
	private static final String NODE_ERROR 			= "error";
	
	/**
	 * An error element whose reason attribute equals ATTR_VALUE_TRIAL_EXPIRED maps to error code
	 * 2; any other reason, or none, gives 0.
	 */
	private static final String ATTR_KEY_REASON = "reason";
	private static final String ATTR_VALUE_TRIAL_EXPIRED = "trial_expired";
	
	/**
	 * Handler of the parse in progress; cancel forwards to it and then clears the field.
	 */
	private HighLowTideXmlHandler mHandler;
	
	/**
	 * Shared by all instances; each parse asks it for a parser of its own.
	 */
	private static SAXParserFactory sParserFactory = SAXParserFactory.newInstance();
	static
	{
		// Namespace awareness makes SAX fill localName, which the handler compares against the
		// NODE_ constants; without it localName may be empty and no element would match.
		sParserFactory.setNamespaceAware(true);
		// external entities are not needed for the tide data
		try
		{
			// A parser that lacks these features throws here; the empty catch lets class
			// initialisation finish with the factory defaults.
			sParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
		}
	}
	
	public HighLowTideXmlParser(String filePath, HighLowTideXmlParserListener listener)
	{
		_filePath = filePath;
		// executeBody resets _fileToParse to _filePath before each parse.
		_fileToParse = filePath;
		_listener = listener;
		
		_cancelled = false;
		_err = false;
		_errMsg = "";
		_retVal = null;
		_errorCode = -1;
	}
	
	// note this method will take a long time to execute
	// and we should not do directly on the UI thread
	public void parse(String filePath, boolean unzipped)
	{
		InputStream fileInput = null;		
		InputStream gzipIn = null;
		try
        {
            // Parser and handler are created per call, so each parse starts from an empty
            // container.
            SAXParser parser = sParserFactory.newSAXParser();
            mHandler = new HighLowTideXmlHandler();
            File f = new File(filePath);
            fileInput = new FileInputStream(f);
            
            InputStream in = null;
            in = fileInput;
            
            // When unzipped is true the file bytes pass through a GZIPInputStream before reaching
            // the parser; executeBody sets it for paths ending in .gz.
            if (unzipped)
            {
            	gzipIn = new GZIPInputStream(fileInput);
            	in = gzipIn;
            }
            
            // Blocks until the document ends or a callback throws; a thrown exception skips the
            // two lines below and leaves _retVal null.
            parser.parse(in, mHandler);
            
            // A document can parse to the end yet fail: a faultcode element or a recoverable
            // parser error clears the handler's success flag without throwing, so _err becomes
            // true with code 0 while the partly filled container is still returned.
            _err = !mHandler.getSuccess();
            _retVal = mHandler.getHighLowTidePredictionContainer();
            if (_err)
            	_errorCode = 0;
        }
        catch (SAXExceptionWithErrorCode hlx)
        {
    		_err = true;
        	_errorCode = hlx.getErrorCode();
        	// Code 2 replaces _errMsg with the bare text of the error element; other codes append
        	// the exception's toString, which includes its class name.
        	if (_errorCode==2)
        		// Exception should have a exception message already
        		_errMsg = hlx.getMessage();
        	else
        		_errMsg += hlx.toString();
        }
        catch (Exception e)
        {
    		// Any other failure, including a plain SAXException from a faultstring or non-trial
    		// error element, gets code 0 with its toString appended.
    		_err = true;
        	_errorCode = 0;
        	_errMsg += e.toString();
        }
		finally
		{
			// Each stream is closed in its own try, so a failing close neither hides the parse
			// result nor skips the other close.
			if (gzipIn != null)
			{
				try
				{
					gzipIn.close();					
				}
				catch(Exception e)
				{					
				}
			}
			if (fileInput != null)
			{
				try
				{
					fileInput.close();
				}
				catch(Exception e)					
				{}
			}
		}
	}
	
	public void cancel()
	{
		// The flag is set first, so execute skips the listener even if the handler call below
		// fails.
		_cancelled = true;
		try
		{
			// From here the handler ignores the remaining content callbacks, so the parse runs on
			// without filling the container.
			if (mHandler != null) mHandler.cancel();
			mHandler = null;
		}
		catch (Exception e)
		{			
		}
	}

	public boolean getCancelled()
	{
		return _cancelled;
	}
	
	public void executeBody() 
	{
		_fileToParse = _filePath;
		// True for a new object; after a failed run a later call skips parsing and execute reports
		// the earlier result again.
		if (!_err)
		{
			// Example: a path ending in tides.xml.gz gives true and the stream is inflated;
			// tides.xml gives false.
			boolean unzipped = _fileToParse.endsWith(".gz");
			parse(_fileToParse,unzipped);
		}
	}

	public void execute()
	{
		try
		{
			executeBody();
			if (!getCancelled())
			{			
				// Reached only when not cancelled; after a successful parse _errorCode is still
				// -1.
				_listener.fileParsed(_retVal,_err,_errMsg,_errorCode);
			}
		}
		catch (Exception e)
		{
			// Reached when executeBody or the listener call above throws, since parse catches its
			// own exceptions; the listener then gets a null container.
			if (!getCancelled())
			{			
				_err = true;
				_errMsg += e.toString();
				_listener.fileParsed(null,_err,_errMsg,_errorCode);
			}			
		}
	}
	
	public void run()
	{		
		execute();
	}
	
	/**
	 * Callback target for a single parse; content callbacks return early once cancel has been
	 * called.
	 */
	private static class HighLowTideXmlHandler extends DefaultHandler
	{
		private boolean _cancelled = false;
		/**
		 * Starts true and is cleared by faultcode, faultstring and error elements and by parser
		 * errors; parse reads it through getSuccess.
		 */
		private boolean mSuccess;
		/**
		 * Set when an error element starts and read when it ends.
		 */
		private int _currentErrorCode;
		/**
		 * Holds the text since the most recent start tag, which for a leaf element is exactly its
		 * content.
		 */
		private StringBuffer mStringAccumulator;
		private HighLowTidePredictionContainerImpl _container;
		/**
		 * Non-null only between the start and end of an item element, so date, time, day, pred or
		 * highlow values outside an item are dropped.
		 */
		private HighLowTidePredictionEntryImpl _predEntry;
		
		public HighLowTideXmlHandler()
		{
			_cancelled = false;
			mSuccess = true;
			_container = new HighLowTidePredictionContainerImpl();
			_predEntry = null;
			_currentErrorCode = -1;
			mStringAccumulator = new StringBuffer();
		}
		
		private boolean ignoreCallbacks()
		{
			return _cancelled;
		}
		
		private void errorStartAction(Attributes atts)
		{
			String reason = atts.getValue(ATTR_KEY_REASON);
			// A missing reason attribute makes getValue return null, which takes the else branch
			// and gives code 0.
			if (reason != null && reason.equals(ATTR_VALUE_TRIAL_EXPIRED))
			{
				_currentErrorCode = 2;
			}
			else
			{
				// unknown error code
				_currentErrorCode = 0;
			}
		}

		private void itemStartAction(Attributes atts)
		{
			// A fresh entry per item, so values of one item never carry into the next.
			_predEntry = new HighLowTidePredictionEntryImpl();
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException 
		{
			if (ignoreCallbacks()) return;
			
			try
			{				
				if (NODE_ITEM.equals(localName))
				{
					itemStartAction(atts);
				}
				else if (NODE_ERROR.equals(localName))
				{
					errorStartAction(atts);
				}
			}
			catch(Exception e)
			{
				throw new SAXException(e.toString());
			}
			finally
			{
				// Example: for a pred element holding 1.2 the start clears the buffer, characters
				// appends 1.2 and endElement passes 1.2 to setHeight.
				mStringAccumulator.setLength(0);
			}
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if (ignoreCallbacks()) return;
			
			// SAX may split one text node over several calls, so chunks are appended rather than
			// assigned.
			mStringAccumulator.append(ch, start, length);
		}
		
		private void dateEndAction()
		{
			String s = mStringAccumulator.toString();
			if(_predEntry != null) _predEntry.setMMDDYYYY(s);
		}

		private void dayEndAction()
		{
			String s = mStringAccumulator.toString();
			if(_predEntry != null) _predEntry.setWeekday(s);
		}

		private void timeEndAction()
		{
			String s = mStringAccumulator.toString();
			if(_predEntry != null) _predEntry.setTime(s);
		}

		private void predEndAction()
		{
			String s = mStringAccumulator.toString();
			if(_predEntry != null) _predEntry.setHeight(s);
		}

		private void highlowEndAction()
		{
			String s = mStringAccumulator.toString();
			if(_predEntry != null) _predEntry.setHighLow(s);
		}

		private void itemEndAction()
		{
			// An item end with no open entry adds nothing; clearing afterwards stops later leaf
			// elements from changing an entry already in the container.
			if (_container != null && _predEntry != null)
			{
				_container.addHighLowTidePredictionEntry(_predEntry);
			}
			_predEntry = null;
		}

		private void stationnameEndAction()
		{
			if (_container != null)
			{
				String s = mStringAccumulator.toString();
				_container.setStationName(s);
			}
		}
		
		private void stateEndAction()
		{
			if (_container != null)
			{
				String s = mStringAccumulator.toString();
				_container.setState(s);
			}
		}

		private void stationidEndAction()
		{
			if (_container != null)
			{
				String s = mStringAccumulator.toString();
				_container.setStationId(s);
			}
		}

		private void stationtypeEndAction()
		{
			if (_container != null)
			{
				String s = mStringAccumulator.toString();
				_container.setStationType(s);
			}
		}

		private void dataUnitsEndAction()
		{
			if (_container != null)
			{
				String s = mStringAccumulator.toString();
				_container.setDataUnits(s);
			}
		}

		private void TimezoneEndAction()
		{
			if (_container != null)
			{
				String s = mStringAccumulator.toString();
				_container.setTimeZone(s);
			}
		}

		private void DatumEndAction()
		{
			if (_container != null)
			{
				String s = mStringAccumulator.toString();
				_container.setDatum(s);
			}
		}

		private void faultcodeEndAction()
		{
			mSuccess = false;
		}

		private void faultstringEndAction() throws SAXException
		{
			mSuccess = false;
			String s = mStringAccumulator.toString();
			// Ending a faultstring element aborts the parse with its text as the message, which
			// parse reports with code 0.
			throw new SAXException(s);
		}

		private void errorEndAction() throws SAXException
		{
			mSuccess = false;
			String s = mStringAccumulator.toString();
			// Only the trial_expired case carries a code; every other error element becomes a
			// plain SAXException, which parse reports with code 0.
			if (_currentErrorCode == 2)
			{
				throw new SAXExceptionWithErrorCode(s,_currentErrorCode);
			}
			else
			{
				throw new SAXException(s);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			if (ignoreCallbacks()) return;
			
			try
			{
				// Dispatch is by local name only; elements with any other name change nothing.
				if (NODE_STATIONNAME.equals(localName))
				{
					stationnameEndAction();
				}
				else if (NODE_STATE.equals(localName))
				{
					stateEndAction();
				}
				else if (NODE_STATIONID.equals(localName))
				{
					stationidEndAction();
				}
				else if (NODE_STATIONTYPE.equals(localName))
				{
					stationtypeEndAction();
				}
				else if (NODE_DATAUNITS.equals(localName))
				{
					dataUnitsEndAction();
				}
				else if (NODE_TIMEZONE.equals(localName))
				{
					TimezoneEndAction();
				}
				else if (NODE_DATUM.equals(localName))
				{
					DatumEndAction();
				}
				else if (NODE_ITEM.equals(localName))
				{
					itemEndAction();
				}
				else if (NODE_DATE.equals(localName))
				{
					dateEndAction();
				}
				else if (NODE_DAY.equals(localName))
				{
					dayEndAction();
				}
				else if (NODE_TIME.equals(localName))
				{
					timeEndAction();
				}
				else if (NODE_PRED.equals(localName))
				{
					predEndAction();
				}
				else if (NODE_HIGHLOW.equals(localName))
				{
					highlowEndAction();
				}
				else if (NODE_FAULTCODE.equals(localName))
				{
					faultcodeEndAction();
				}
				else if (NODE_FAULTSTRING.equals(localName))
				{
					faultstringEndAction();
				}
				else if (NODE_ERROR.equals(localName))
				{
					errorEndAction();
				}			
			}
			catch(SAXException e)
			{
				// SAXExceptions from the end actions propagate as they are; any other exception,
				// such as one from a setter, is wrapped in a plain SAXException carrying its text.
				throw (e);
			}
			catch (Exception e)
			{
				throw new SAXException(e.toString());
			}			
		}
		
		public void error(SAXParseException ex) throws SAXException
		{			
			// recoverable errors
			mSuccess = false;
			// mSuccess is cleared before the cancel check, so a parser error counts even after
			// cancel; nothing is thrown from here.
			if (ignoreCallbacks()) return;
		}
		
		public void fatalError(SAXParseException ex) throws SAXException
		{
			// fatal errors, non-recoverable
			mSuccess = false;
			if (ignoreCallbacks()) return;
		}
		
		public void endDocument() throws SAXException
		{
			if (ignoreCallbacks()) return;
		}
		
		public void cancel()
		{
			_cancelled = true;
		}
		
		boolean getSuccess()
		{
			return mSuccess;
		}

		
		HighLowTidePredictionContainer getHighLowTidePredictionContainer()
		{
			// May hold only some entries when parsing stopped part way.
			return _container;
		}
	}

}
