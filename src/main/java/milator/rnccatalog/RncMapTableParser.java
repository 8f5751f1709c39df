/*
 * Reads a map-table text file into RncMapEntry objects and writes such a table back out. execute,
 * or run on another thread, parses the file at the given URL and reports the entries, the error
 * flag and the messages to the listener once parsing ends. writeMapTableToFile writes the layout
 * that parseFile reads: a header line, then one line each for key, view name and scale.
 */
package milator.rnccatalog;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.StringUtil;

public class RncMapTableParser implements Cancellable, Runnable {
	
	private String _fileUrl;
	private boolean _err;
	private String _errMsg;
	private boolean _cancelled;
	private RncMapTableParserListener _listener;
	/**
	 * Gets an RncMapEntry for each complete record whose scale parses.
	 */
	private Vector _resultsV;
	/**
	 * Positions of the key, value and scale lines within each record. Any lines after index 2 are
	 * read and dropped.
	 */
	private static final short KEY_INDEX = 0;
	private static final short VALUE_INDEX = 1;
	private static final short SCALE_INDEX = 2;
	
	public RncMapTableParser(String fileUrl, RncMapTableParserListener listener) {
		_fileUrl = fileUrl;
		_err = false;
		_errMsg = "";
		_cancelled = false;
		this._listener = listener;
		_resultsV = new Vector();
	}
	
	// parse a file with a header line followed by key, value and scale lines per entry,
	// collecting entries with a valid scale
	private void parseFile(String fileUrl) {
		FileInputStream fis = null;
		int numFields;
		float scaleFloat;
		
		try {
			File file = new File(fileUrl);
			fis = new FileInputStream(file);
		} catch (Exception ex) {
			_err = true;
			_errMsg = _errMsg + ex.toString();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
				}
			}

			return;
		}		

		InputStreamReader isReader = new InputStreamReader(fis);	
		LineNumberReader lineReader = new LineNumberReader(isReader);
		
		//suck up the first line of the file and determine the number of lines to read per rnc
		String line = null;
		try {
			line = lineReader.readLine();
			// The number of comma-separated fields in the header sets how many lines each record
			// takes. "//key,value,scale" gives 3. With only 2 fields, scaleVal stays "", the parse
			// fails, and no entries are produced.
			String [] fields = StringUtil.split(line, ",");
			numFields = fields.length;
		} catch (EOFException ee) {
			try {
				fis.close();
			} catch (IOException ioe) {
			}
			return;
		} catch (Exception e2) {
			_err = true;
			_errMsg = _errMsg + e2.toString();
			try {
				fis.close();
			} catch (IOException ioe) {
			}
			return;
		}
		
		boolean eofReached=false;
		while(true) {
			String keyVal = "";
			String valueVal = "";
			String scaleVal = "";
			boolean validScale = false;
			for (int i=0;i<numFields;i++) {
				eofReached=false;
				try {
					if (i == KEY_INDEX) {
						keyVal = lineReader.readLine();
						if (keyVal == null) 
							eofReached = true;						
					}
					else if (i == VALUE_INDEX) {
						valueVal = lineReader.readLine();
						if (valueVal == null)
							eofReached = true;						
					}
					else if (i == SCALE_INDEX) {
						scaleVal = lineReader.readLine();
						if (scaleVal == null)
							eofReached = true;						
					}
					else {
						String dummy = lineReader.readLine();
						if (dummy == null) 
							eofReached = true;						
					}
				} catch (EOFException ee) {
					try {
						fis.close();
					} catch (IOException ioe) {
					}
					return;
				} catch (Exception e2) {
					_err = true;
					_errMsg = _errMsg + e2.toString();
					try {
						fis.close();
					} catch (IOException ioe) {
					}
					return;
				}
				
				// Stops reading inside a record as soon as the file ends.
				if (eofReached)
					break;
			}
			
			// A record cut short by end of file is dropped, and this is the normal way parsing
			// ends.
			if (eofReached) {			
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ex)
					{
					}
				}
	
				return;
			}
			
			scaleFloat = 0.0f;
			try {
				// If the scale does not parse, only that record is skipped and reading goes on
				// with the next one.
				scaleFloat = Float.parseFloat(scaleVal);
				validScale = true;
			}
			catch (Exception e) {
			}
			
			if (validScale)
			{
				RncMapEntry mapEntry = new RncMapEntry(keyVal, valueVal, scaleFloat);
				_resultsV.addElement(mapEntry);				
			}
		}
	}

	@Override
	public void cancel() {
		_cancelled = true;
	}

	public boolean getCancelled() {
		return _cancelled;
	}

	/**
	 * Calls the listener only when not cancelled. The cancel flag is checked after parsing
	 * finishes, so cancel does not stop a parse that is already running. On an exception the
	 * listener gets null results and the error flag set.
	 */
	public void execute() {
		// Parse the file and create RncMapEntry objects
		try {
			parseFile(_fileUrl);
				if (!getCancelled()) {
					if (_listener != null) {
						_listener.rncMapTableFileParsed(_resultsV, _err, _errMsg);
					}
				}
		} catch (Exception ex) {
			if (!getCancelled()) {
				if (_listener != null) {
					_err = true;
					_errMsg = _errMsg + ex.toString();
					_listener.rncMapTableFileParsed(null, _err, _errMsg);
				}
			}
		}
	}
	
	//runnable implementation
	@Override
	public void run() {
		execute();
	}
	
	/**
	 * Writes the header "//key,value,scale", which has three fields, so parseFile reads three
	 * lines per record. Each scale is printed with Float's string form so Float.parseFloat can
	 * read it back.
	 */
	public static void writeMapTableToFile(String fileUrl, Vector mapTableEntries) throws IOException {

		PrintStream ps = null;
		FileOutputStream fos = null;
		try {
			fos  = FileUtil.createFile(fileUrl);
			ps = new PrintStream(fos);
			ps.println("//key,value,scale");
			Enumeration entries = mapTableEntries.elements();
			while (entries.hasMoreElements())
			{
				RncMapEntry mapEntry = (RncMapEntry)entries.nextElement();
				String mapKey = mapEntry.getMapKey();
				String viewName = mapEntry.getViewName();
				float scale = mapEntry.getScale();
				ps.println(mapKey);
				ps.println(viewName);
				ps.println(scale);
			}
		}
		catch (Exception ex) {
			// Any failure is rethrown as an IOException that carries the original message.
			throw new IOException(ex.toString());
		}
		finally {
			try {
				ps.close();
			} catch (Exception e) {
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
