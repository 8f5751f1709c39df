/*
 * Reads a station catalog text file into a Vector of StationEntry objects and reports it to a
 * StationTableParserListener. run calls execute, which calls parseFile and then the listener
 * unless cancel was called. parseFile passes _catalogType on to StationEntry.parseLineRecord, so
 * makeStationEntry chooses the entry subclass; records whose coordinates do not parse come back
 * null and are skipped.
 */
package milator.marineweather;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.StringUtil;

public class StationTableParser implements Cancellable, Runnable
{
	private boolean _err;
	/**
	 * Handed to the listener even when _err is true, so it may hold the records read before a
	 * failure.
	 */
	private Vector _resultsV;
	private boolean _cancelled;
	private String _fileUrl; 
	private StationTableParserListener _listener;
	private int _catalogType;
	private String _errMsg;
	
	public StationTableParser(String fileUrl, StationTableParserListener listener, int catalogType)
	{
		_fileUrl = fileUrl;
		_catalogType = catalogType;
		_err = false;
		_errMsg = "";
		_cancelled = false;
		_listener = listener;
		_resultsV = new Vector();
	}

	// parses the station table from a local file
	private void parseFile(String filePath)
	{		
		FileInputStream fileInput = null;		
		try
		{
			File f = new File(filePath);
			fileInput = new FileInputStream(f);
			
			InputStreamReader isReader = null;
			try
			{
				// ISO-8859-1 is tried first; if that charset is unsupported the platform default
				// is used.
				isReader = new InputStreamReader(fileInput,"ISO-8859-1");
			}
			catch (UnsupportedEncodingException uee)
			{
				isReader = new InputStreamReader(fileInput);
			}
			
			LineNumberReader reader = new LineNumberReader(isReader);
			
			// the number of comma separated fields on the first line
			// gives the number of lines per station entry
			String firstLine = reader.readLine();
			// Example: a header with five comma-separated fields makes each record five lines: id,
			// name, longitude, latitude and one skipped line.
			String []fields = StringUtil.split(firstLine, ",");
			int numOfLines = fields.length;
			// No exit test: the loop ends when parseLineRecord throws EOFException at the start of
			// a record, caught below as a normal end.
			while (true)
			{
				StationEntry entry = StationEntry.parseLineRecord(reader, numOfLines, _catalogType);
				if (entry != null)
				{
					_resultsV.addElement(entry);
				}
			}
		}
		catch (EOFException eof)
		{			
		}
		catch (Exception e)
		{
			_err = true;
			_errMsg += e.toString();
		}
		finally
		{
			try
			{
				if (fileInput != null)
					fileInput.close();
			}
			catch(IOException ioe)
			{				
			}
		}
		return;
	}
	
	public void cancel()
	{
		_cancelled = true;
	}

	public boolean getCancelled()
	{
		return _cancelled;
	}
		
	public void execute()
	{
		try
		{
			parseFile(_fileUrl);
			if (!getCancelled())
			{
				if (_listener != null)
				{
					_listener.stationTableFileParsed(_resultsV, _err, _errMsg);
				}
			}
		}
		catch (Exception e)
		{
			if (!getCancelled())
			{
				if (_listener != null)
				{
					_err = true;
					_errMsg += e.toString();
					_listener.stationTableFileParsed(null, _err, _errMsg);
				}
			}			
		}
	}

	public void run()
	{		
		execute();
	}
}
