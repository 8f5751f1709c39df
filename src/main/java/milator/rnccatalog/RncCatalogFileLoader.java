/*
 * Loads one catalog file, chosen by key for a country. The RncCatalog singleton gives its type and
 * path. Maps catalog files go to RncMapTableParser and all others to KeyValueFileParser, which
 * runs in the same thread. The parser's callback overwrites _err, _errMsg and _resultsV, and
 * execute then passes type, results and error state to the listener unless cancelled.
 */
package milator.rnccatalog;

import java.util.Vector;

import milator.util.Cancellable;

public class RncCatalogFileLoader 
	implements Cancellable, Runnable, KeyValueFileParserListener, RncMapTableParserListener {
	
	public RncCatalogFileLoader (
			int xCountryCode, String xKey,
			RncCatalogFileLoaderListener listener)
	{
		this._countryCode = xCountryCode;
		this._key = xKey;
		this._listener = listener;
		_err = false;
		_errMsg = "";
		_cancelled = false;
		_kvfp = null;
		_rmtp = null;
		_resultsV = null;
	}
	
	private boolean _err;
	private String _errMsg;
	private boolean _cancelled;
	private RncCatalogFileLoaderListener _listener;
	/**
	 * Passed to the listener so it knows which parser produced the results.
	 */
	private int _catalogType;
	private int _countryCode;
	private String _key;
	private KeyValueFileParser _kvfp;
	private RncMapTableParser _rmtp;
	private Vector _resultsV;

	
	public void cancel() {
		_cancelled = true;
	}
	public boolean getCancelled() {
		return _cancelled;
	}

	
	private void loadFile() {
		RncCatalog rncCatalog = RncCatalog.getInstance();
		int catType = rncCatalog.getCatalogFileType(_key);
		_catalogType = catType;
		// For an unknown type no parser runs, and the listener gets null results with the error
		// set.
		if (catType == RncCatalog.UNKNOWN_TYPE_CATALOG_FILE) {
			_err = true;
			_errMsg = "Unknown RNC catalog file type";
			_resultsV = null;
			return;
		}
		
		String fileUrl = rncCatalog.getFileUrl(_countryCode, _key);
		
		// The parser is run with execute(); its results come back
		// through the listener callbacks below
		if (catType == RncCatalog.MAPS_CATALOG_FILE) {
			_rmtp = new RncMapTableParser(fileUrl, this);
			_rmtp.execute();
		} else {
			// KeyValueFileParser.execute calls keyValueFileParsed before returning, so the results
			// are set when loadFile returns.
			_kvfp = new KeyValueFileParser(fileUrl, this);
			_kvfp.execute();
		}
	}
	
	// From KeyValueFileParserListener
	public void keyValueFileParsed(Vector xResultsV, boolean xErr, String xErrMsg) {
		// Replaces the error text rather than appending to it.
		_err = xErr;
		_errMsg = xErrMsg;
		_resultsV = xResultsV;
	}
	// From RncMapTableParserListener
	public void rncMapTableFileParsed(Vector xResultsV, boolean xErr, String xErrMsg) {
		_err = xErr;
		_errMsg = xErrMsg;
		_resultsV = xResultsV;
	}
	
	public void execute() {
		try {
			loadFile();
			// Parsing has already finished in this thread, so cancelling only stops the report.
			if (!getCancelled()) {
				if (_listener != null) {
					_listener.rncCatalogFileParsed(_catalogType, _resultsV, _err, _errMsg);
				}
			}
		} catch (Exception e) {
			// Drops partial results and appends the exception text to any message a callback
			// already set.
			_resultsV = null;
			_err = true;
			_errMsg += e.toString();
			if (!getCancelled()) {
				if (_listener != null) {
					_listener.rncCatalogFileParsed(_catalogType, _resultsV, _err, _errMsg);
				}
			}
		}
	}

	
	
	public void run() {
		execute();
	}

}
