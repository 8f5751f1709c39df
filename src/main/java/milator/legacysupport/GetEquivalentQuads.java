/*
 * Asks a REST endpoint for the new maps that stand in for legacy ones and parses the XML reply
 * into a Vector through CancellableSearcher. run() starts an AsynchronousHttpUrlGetter with one
 * URL. The getter calls back setUrlText, which parses the text or records the error, then notifies
 * the listener once. cancel() sets a flag that silences the listener and also cancels the getter.
 */
package milator.legacysupport;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.CancellableSearcher;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.util.Cancellable;

class GetEquivalentQuads implements HttpUrlTextReceiver, Cancellable, Runnable
{
	public GetEquivalentQuads(GetEquivalentQuadsListener listener)
	{
		_listener = listener;
		_cancelled = false;
		_errFlag = false;
		_errMesg = "";
		_ahug = null;
		_resultsV = null;
	}

	public void allUrlsFetched() 
	{
	}

	/**
	 * A transport error skips parsing; in both cases the listener is notified from here.
	 */
	public void setUrlText(Object is, String urlString, String urlText,
			boolean errorFlag, String errorMsg) 
	{
		if (errorFlag)
		{
			_errFlag = errorFlag;
			_errMesg = errorMsg;
		}
		else
		{
			parseResults(urlText);
		}
		emitCallback();
	}
	
	/**
	 * The text is re-encoded as UTF-8 bytes for the DOM parser; any failure, such as malformed
	 * XML, becomes the error and leaves _resultsV unset.
	 */
	private void parseResults(String urlText)
	{
		try
		{
			byte[] bytes = urlText.getBytes("UTF-8");
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the downloaded XML
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException pce)
			{
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document parsedDoc = db.parse(bais);
			Element docElem = parsedDoc.getDocumentElement();
			// Merges adjacent text nodes before the element tree is walked.
			docElem.normalize();			
			_resultsV = CancellableSearcher.parseDownloadedDSNsElement(docElem);
		}
		catch (Exception e)
		{
			_errFlag = true;
			_errMesg = e.toString();
		}
	}
	
	public interface GetEquivalentQuadsListener
	{
		void equivalentQuadsToDownload(boolean err, String errMsg, Vector resultsV);
	}
	
	/**
	 * Records the error only; unlike setUrlText it does not notify the listener.
	 */
	public void unforeSeenException(String errorMsg) 
	{
		_errFlag = true;
		_errMesg = errorMsg;
	}
	/**
	 * On success the message is always ""; the results are passed in both cases and are null if
	 * parsing never succeeded.
	 */
	private void emitCallback()
	{
		if (!getCancelled())
		{
			if (_listener != null)
			{
				if (_errFlag)
				{
					_listener.equivalentQuadsToDownload(true, _errMesg, _resultsV);
				}
				else
				{
					_listener.equivalentQuadsToDownload(false,  "",  _resultsV);
				}
			}
		}
	}
	/**
	 * The getter is kept in a field so cancel() can reach a request in flight.
	 */
	private void startOperation() 
	{
		String url = RestUrls.getInstance().getEquivalentQuadsForLegacyMapsUrl();
		_ahug = new AsynchronousHttpUrlGetter(this);
		_ahug.addUrl(null,url);
        
        _ahug.execute();
	}
	private void execute()
	{
		startOperation();
	}
    public boolean getCancelled()
    {
    	return _cancelled;
    }
    /**
     * The flag is set first, so even if cancelling the getter throws, no callback follows.
     */
    public void cancel() 
    {
    	try
    	{
    		_cancelled = true;
    		if (_ahug != null)
    		{
    			_ahug.cancel();
    		}
    	}
    	catch (Exception e)
    	{
    	}
    }
	private GetEquivalentQuadsListener _listener;
	private boolean _cancelled;
	private boolean _errFlag;
	private String _errMesg;
	private AsynchronousHttpUrlGetter _ahug;
	/**
	 * Null until a successful parse.
	 */
	private Vector _resultsV;

	public void run()
	{
		execute();
	}

}
