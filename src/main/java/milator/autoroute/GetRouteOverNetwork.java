/*
 * Fetches an auto-route leg by leg for a list of longitude/latitude points and reports the joined
 * result to a listener. fetch shows a cancellable progress dialog and starts a worker thread that
 * runs fetchOverNetwork. That method requests each consecutive pair of points from a REST URL and
 * passes each reply through setUrlResponse and parseRouteXml, which fill the shared _array,
 * _errorOccured and _errorMessage fields. When the loop ends, PostAutoRouteFetch runs on the UI
 * thread, removes the dialog, shows any error and calls the listener. A user cancel sets
 * _cancelled, which the worker checks only between legs.
 */
package milator.autoroute;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import milator.routeimport.RouteDbOperation;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.HttpUtil;
import milator.util.Pair;
import milator.util.StringUtil;
import milator.util.Triplet;
import milator.view.ActivityWithBuiltInDialogs;

class GetRouteOverNetwork {

	/**
	 * The success and error callbacks come from the UI thread through PostAutoRouteFetch, while
	 * actionCanceledByUser comes from the progress dialog's cancel action.
	 */
	interface GetRouteOverNetworkListener {
		
		void foundRouteBetweenPoints(Vector results);
		
		void errorFindingRoute();
		
		void actionCanceledByUser();
		
	}
	
	final static int GribTileSetSuccess = 0;
	final static int GribTileSetError = 1;
	final static int GribDownloadCancelled = 2;

    /**
     * Handed to the progress dialog. Cancelling does not stop a request already in progress; the
     * worker sees the flag only at the start of the next leg.
     */
    private Cancellable _cancelJsonDownload = new Cancellable() {
    	public void cancel() {
    		cancelFetchOverNetwork();
    	}
    };
    
    /**
     * These four fields are written by the worker thread and read on the UI thread once the worker
     * has posted PostAutoRouteFetch.
     */
    private boolean _cancelled;
    private boolean _errorOccured;
    private String _errorMessage;
    private Vector _array;

	private double _minDepth;
	private boolean _disableRectrc;
	private double _depthOffset;

	private GetRouteOverNetworkListener _listener;

	private ActivityWithBuiltInDialogs _activity;

	private Vector _inpPoints;

	
	/**
	 * Per the casts in fetchOverNetwork, inpPoints must hold Pair objects with Double longitude
	 * first and Double latitude second.
	 */
	GetRouteOverNetwork(ActivityWithBuiltInDialogs activity, GetRouteOverNetworkListener listener, Vector inpPoints, double minDepth, boolean disableRectrc, double depthOffset) {
		_activity = activity;
		_listener = listener;
		_inpPoints = inpPoints;
		_minDepth = minDepth;
		_disableRectrc = disableRectrc;
		_depthOffset = depthOffset;
		_cancelled = false;
		_errorOccured = false;
		_errorMessage = "";
		_array = new Vector();

	}

	
	private void fetchOverNetwork() {

		double minDepth = _minDepth;
		boolean disableRectrc = _disableRectrc;
		int nPoints = _inpPoints.size();

		// There is one request per consecutive pair of points, so 4 points give 3 legs. With fewer
		// than two points no request is made and the listener receives an empty Vector.
		for (int i=0; i < nPoints-1; i++) {
			if (getCancelled()) {
				return;
			}
			Pair firstPt = (Pair) _inpPoints.elementAt(i);
			Pair secondPt = (Pair) _inpPoints.elementAt(i+1);

			double startLongitude = ((Double) firstPt.first).doubleValue();
			double startLatitude = ((Double) firstPt.second).doubleValue();
			double endLongitude = ((Double) secondPt.first).doubleValue();
			double endLatitude = ((Double) secondPt.second).doubleValue();

			String fetchUrl = RestUrls.getInstance().getFetchAutoRouteUrl(startLongitude,startLatitude,
					endLongitude,endLatitude,minDepth, disableRectrc, _depthOffset);

			// A network exception is captured as text instead of being thrown, so it takes the
			// same error path in setUrlResponse as a parse failure.
			HttpUtil httpObj = new HttpUtil();
			String urlResponse = null;
			boolean errorOccured = false;
			String errorText = "";

			try {
				urlResponse = httpObj.fetchUrlReturningTextContent(fetchUrl);
			}
			catch (Exception ex) {
				errorOccured = true;
				errorText = ex.toString();
			}

			boolean success = this.setUrlResponse(urlResponse, errorOccured, errorText);

			// If we can't get paths between a link, do not bother with the
			// rest of the journey.
			if (!success) {
				break;
			}
		}

		// Reached after a normal finish and after a break on a failed leg, but not after the early
		// cancel return. The dialog and listener work is posted to the UI thread.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostAutoRouteFetch();
			}
		});
    }

    void PostAutoRouteFetch() {
		// A cancel has already told the listener and removed the dialog.
		if (getCancelled()) {
			return;
		}
		// Remove the progress dialog.
		try {
			// Failures are ignored in case dialog 0 is no longer present.
			_activity.removeManagedDialog(0);
		}
		catch (Exception ex) {

		}
		// On error the info dialog is shown, and issueCallback is still called, which then reports
		// errorFindingRoute.
		if (_errorOccured) {
			String errMsg = _errorMessage;
    		// Put up an error dialog.
    		_activity.prepareInfoDialog("AutoRoute Error.", errMsg, null);
    		_activity.showDialog(1);
		}
    	issueCallback();
    }
    
    /**
     * On success the listener gets _array, which holds one Pair of coordinates and depths for each
     * leg in route order.
     */
    void issueCallback() {
    	if (_listener != null) {
    		if (_errorOccured) {
    			_listener.errorFindingRoute();
    		}
    		else {
    			_listener.foundRouteBetweenPoints(_array);
    		}
    	}
    }
    
    // Called from the worker thread.  
    private static Vector parseCommaDelimitedNumbers(String inpString) {

		// One bad element makes the whole result null. For example, "1.5,2" gives [1.5, 2.0], but
		// "1.5,x" gives null.
		Vector values = null;
		try {
			String[] elts = StringUtil.split(inpString,",");
			int numElts = elts.length;
			values = new Vector();
			for (int i=0; i < numElts; i++) {
				String jsonValue = elts[i];
				double doubleVal = Double.parseDouble(jsonValue);
				values.add(new Double(doubleVal));
			}
		}
		catch (Exception ex) {
			values = null;
		}
		
		return values;

    }
    
    /**
     * Returns a Triplet of coordinate Vector, depth Vector and error String. A non-null third
     * means failure, and first and second then stay null. The checks run in this order: the
     * server's error tag, then the coordinates tag, then the drval1 tag, then numeric parsing of
     * each. Any exception, including malformed XML, becomes third through toString.
     */
    static Triplet parseRouteXml(String routeXml) {
    	
    	Triplet retval = new Triplet(null, null, null);

		try {
	        DocumentBuilderFactory docfactory = DocumentBuilderFactory.newInstance();
	        
	        // Do not resolve DTDs or external entities in the server response.
	        try {
	        	// Each feature is set in its own try, so a parser that rejects one feature with
	        	// ParserConfigurationException still gets the others and still parses.
	        	docfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        }
	        catch (ParserConfigurationException ex) {
	        }
	        try {
	        	docfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        }
	        catch (ParserConfigurationException ex) {
	        }
	        try {
	        	docfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        }
	        catch (ParserConfigurationException ex) {
	        }
	        docfactory.setExpandEntityReferences(false);
	        
	        DocumentBuilder docbuilder = null;
	        
	        docbuilder = docfactory.newDocumentBuilder();

	        Document topdoc;
	        InputStream inpStream = null;
	        
	        // The reply string is turned back into UTF-8 bytes because the parser reads from a
	        // stream.
	        inpStream = new ByteArrayInputStream(routeXml.getBytes("UTF-8"));
	                		        
	        topdoc = docbuilder.parse(inpStream);
	        
	        if (topdoc == null) {
	        	retval.third = "An error occurred parsing returned route result.";
	        	return retval;
	        }
	        
	        Element documentElt = topdoc.getDocumentElement();
	        
	        String error = TrackStorePreferences.getTextFieldOfATag(documentElt, "error");
	        
	        if (error != null) {
	        	retval.third = error;
	        	return retval;
	        }
	        
	        String coords = TrackStorePreferences.getTextFieldOfATag(documentElt, "coordinates");
	        if (coords == null) {
	        	retval.third = "An error occurred parsing returned route coordinates.";
	        	return retval;
	        }
	        
	        String depths = TrackStorePreferences.getTextFieldOfATag(documentElt, "drval1");
	        if (depths == null) {
	        	retval.third = "An error occurred parsing returned route drval1.";
	        	return retval;
	        }

			Vector coordValues = null;
			Vector depthValues = null;
	        coordValues = parseCommaDelimitedNumbers(coords);
	        if (coordValues == null) {
	        	retval.third = "An error occurred parsing coordinates array.";
	        	return retval;
	        }
	        
	        depthValues = parseCommaDelimitedNumbers(depths);
	        if (depthValues == null) {
	        	retval.third = "An error occurred parsing drval1 array.";
	        	return retval;
	        }
	        
	        // Ok we have both coordinates and depths.
	        
	        retval.first = coordValues;
	        retval.second = depthValues;
	        
	        return retval;
		}
		catch (Exception ex) {
			retval.third = ex.toString();
        	return retval;			
		}    	
    }
    
    /**
     * Returns false after appending the error text to _errorMessage, or appends a Pair of
     * coordinates and depths to _array and returns true. A false return makes fetchOverNetwork
     * stop requesting further legs.
     */
    private boolean setUrlResponse(String urlResponse, boolean errorOccured, String errorMessage) {

		Vector coordValues = null;
		Vector depthValues = null;
		String errorFromParsing = null;

		if (errorOccured) {
			// Turning null into an empty string keeps the += below from appending the text "null".
			if (errorMessage == null) {
				errorMessage = "";
			}
			_errorOccured = true;
			_errorMessage += errorMessage;
			return false;
		}
		
		Triplet routeXmlTriplet = parseRouteXml(urlResponse);
		
		coordValues = (Vector) routeXmlTriplet.first;
		depthValues = (Vector) routeXmlTriplet.second;
		errorFromParsing = (String) routeXmlTriplet.third;

		if (errorFromParsing != null) {
			_errorOccured = true;
			_errorMessage += errorFromParsing;
			return false;
		}

		Pair resPair = new Pair(coordValues,depthValues);
		_array.addElement(resPair);
		return true;
    }
    
    
    private boolean getCancelled() {
    	return(this._cancelled);
    }
    
    private void cancelFetchOverNetwork() {
    	_cancelled = true;
    	if (_listener != null) {
    		_listener.actionCanceledByUser();
    	}
    	try {
    		_activity.removeManagedDialog(0);
    	}
    	catch (Exception ex) {

    	}
    }
    
    private void deleteWindPredictionCache() {
    	new RouteDbOperation(12, null).run();
    }

    /**
     * Dialog 0 is shown before the worker starts, so it exists when PostAutoRouteFetch or the
     * cancel action later removes it.
     */
    void fetch() {
		_activity.prepareCancellableDialog("Fetching Optimal Auto Route...", "Fetching Optimal Auto Route...",_cancelJsonDownload);
		_activity.showDialog(0);
		
		Thread worker = new Thread(new Runnable() {
			public void run() {
				fetchOverNetwork();
			}
		});
		worker.start();
    }

}
