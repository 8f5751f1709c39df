package milator.rnccatalog;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.StringUtil;

/**
 * Reads a header line of comma-separated column names, then records laid out one line per column.
 * Column 0 is the key and column 1 the value.
 */
public class KeyValueFileParser implements Cancellable, Runnable {

	public KeyValueFileParser (String fileUrl, KeyValueFileParserListener listener) {
		this(fileUrl, listener, false /* not a asset file */, null);
	}
	public KeyValueFileParser (String fileUrl, KeyValueFileParserListener listener, boolean isAssetFile, Context callingContext) {
		_fileUrl = fileUrl;
		_err = false;
		_errMsg = "";
		_cancelled = false;
		_listener = listener;
		_resultsV = new Vector();
		_isassetfile = isAssetFile;
		_callingContext = callingContext;
	}
	
	private boolean _err;
	private String _errMsg;
	private boolean _cancelled;
	
	private KeyValueFileParserListener _listener;
	private String _fileUrl;
	private Vector _resultsV;
	

	private boolean _isassetfile = false;
	private Context _callingContext = null;
	
	public void cancel() {
		_cancelled = true;
	}
	public boolean getCancelled() {
		return _cancelled;
	}
	
	// returns a vector. Each element is a key-value pair
	public Vector getParsedResults() {
		return _resultsV;
	}
	public boolean getError() {
		return _err;
	}
	private static final short KEY_INDEX = 0;
	private static final short VALUE_INDEX = 1;
	
	private void parseFile(String xFileUrl) {
		InputStream aIs = null;
		try {
			if (_isassetfile) {
				// Asset files are opened through the Context, so a non-null context is required
				// when isAssetFile is true.
				aIs = _callingContext.getAssets().open(xFileUrl);
			}
			else {
				File file = new File(xFileUrl);
				aIs = new FileInputStream(file);
			}
			InputStreamReader isr = new InputStreamReader(aIs);
			LineNumberReader lnr = new LineNumberReader(isr);
			
			// The first line contains the headers as follows
			// key,value
			String firstLine = lnr.readLine();
			// The header's column count sets how many lines make one record. Example:
			// "key,value,extra" gives 3 lines per record, and the third is discarded.
			String[] vals = StringUtil.split(firstLine, ",");
			int numElements = vals.length;
			
			boolean reachedEof = false;
			for (;;) {
				String key = "";
				String value = "";
				String readVal;
				for (int i=0; i<numElements; i++) {
					if (i==KEY_INDEX) {
						readVal = lnr.readLine();
						// End of input partway through a record drops that partial record; records
						// already parsed are kept.
						if (readVal == null) {
							reachedEof = true;
							break;
						}
						key = readVal;
					} else if (i==VALUE_INDEX) {
						readVal = lnr.readLine();
						if (readVal == null) {
							reachedEof = true;
							break;
						}
						value = readVal;
					} else { 
						// Here we can handle the case when we have more elements
						readVal = lnr.readLine();
						if (readVal == null) {
							reachedEof = true;
							break;
						}
					}
				}
				// This is the normal way out of the loop; finally still closes the stream.
				if (reachedEof) {
					return;
				}
				// Each put should have 2 elements in it
				// But if more than two are in file, then code
				// below will need to be changed
				// But for now, we throw away the additional elements
				Pair p = new Pair(key, value);
				_resultsV.addElement(p);
			}
		} catch (EOFException eof) {
			// Catch this exception an just return
		} catch (Exception e) {
			// Records parsed before the failure stay in _resultsV alongside the error.
			_err = true;
			_errMsg += e.toString();
			return;
		} finally {
			if (aIs != null) {
				try {
					aIs.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public void execute() {
		try {
			parseFile(_fileUrl);
			// Cancellation is only checked after parsing finishes; it suppresses the callback but
			// does not stop the parse.
			if (!getCancelled()) {
				if (_listener != null) {
					_listener.keyValueFileParsed(_resultsV, _err, _errMsg);
				}
			}
		} catch (Exception e) {
			if (!getCancelled()) {
				if (_listener != null) {
					_err = true;
					_errMsg += e.toString();
					_listener.keyValueFileParsed(null, _err, _errMsg);
				}
			}
		}
	}
	
	public void run() {
		execute();
	}
	
	// Static function -- so usable even if no state
	// Writes a simple file whose first line is the header "key,value",
	// followed by each key and its value on separate lines
	public static void writeKeyValuesToFile(String xFileUrl, Vector xKeyValuePairsV) 
		throws IOException {
		PrintStream fos = null;
		OutputStream theFos = null;
		try {
			theFos = FileUtil.createFile(xFileUrl);
			fos = new PrintStream(theFos);
			fos.println("key,value");
			Enumeration keys = xKeyValuePairsV.elements();
			while (keys.hasMoreElements()) {
				Pair keyAndValue = (Pair) keys.nextElement();
				String key = (String) keyAndValue.first;
				String value = (String) keyAndValue.second;
				fos.println(key);
				fos.println(value);
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			// closing the outputstream
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception strEx) {
					// Nothing to do, really
				}
			}
			if (theFos != null) {
				try {
					theFos.close();
				} catch (Exception opsEx) {
					// Nothing to do, really
				}
			}
		}
	}
}
