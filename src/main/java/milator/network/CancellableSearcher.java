/*
 * Runs one map search against the server and hands either the results or an error to a
 * SearchQueryListener. Each constructor sets up one kind of search (name and state, point with
 * optional map key, bounding box, or point with zoom) and fills only its own fields, so the rest
 * stay as empty strings from initCommon. execute builds the POST parameters in startSearch and
 * runs the AsynchronousHttpUrlGetter on the same thread. The reply arrives through setUrlText,
 * which parses the XML into MapSearchResult objects or records an error. After the request
 * returns, execute reports _errMesg or _searchV to the listener unless cancel was called.
 */
package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.Pair;
import milator.util.Polygon;

public class CancellableSearcher 
	implements Cancellable, Runnable, HttpUrlTextReceiver
{
	private SearchQueryListener				_listener;
	private GetOrdersString					_gos;
	private boolean							_cancelled;
	private boolean							_errFlag;
	private String							_errMesg;
	/**
	 * Filled by the parsers and null until a response parses; execute passes it to the listener
	 * only when _errFlag is clear.
	 */
	private Vector							_searchV;
	private String							_zoom;
	private String							_fname;
	private String							_latitude;
	private String							_longitude;
	private String							_state;
	private String							_countryName;
	private String							_mapKey;
	private String							_topLeftLongitude;
	private String							_topLeftLatitude;
	private String							_bottomRightLongitude;
	private String							_bottomRightLatitude;	
	private Context							_callingContext;
	private boolean							_visualSearchMode;
	private AsynchronousHttpUrlGetter		_ahug;
	
    public CancellableSearcher(SearchQueryListener  slistener,
    						   String				fname,
    						   String				state,
    						   int					countryCode,
    						   Context				context)
    {
    	// initCommon must run first because it blanks every field, including _callingContext,
    	// which each constructor then sets.
    	initCommon();
    	_ahug = new AsynchronousHttpUrlGetter(this);
    	_listener			= slistener;
		_fname				= fname;
		_state				= state;
		// The numeric country code is turned into the server's country name through RestUrls.
		_countryName		= RestUrls.getInstance().getServerSideCountryName(countryCode);
    	_gos				= null;
    	_callingContext		= context;
    }
    
    public CancellableSearcher(SearchQueryListener  slistener,
    						   double				latitude,
							   double				longitude,
							   String				mapKey,
							   Context				context)
    {
    	initCommon();
    	_ahug = new AsynchronousHttpUrlGetter(this);
    	_listener			= slistener;
    	// Coordinates are sent as decimal text, so 37.5 becomes "37.5".
    	_latitude			= "" + latitude;
		_longitude			= "" + longitude;
		// A null map key leaves the empty string that initCommon set.
		if (mapKey != null)
		{
			_mapKey				= mapKey;
		}
    	_gos				= null;
    	_callingContext		= context;
    }
    
    public CancellableSearcher(SearchQueryListener  slistener,
    						   float				topLeftLongitude,
							   float				topLeftLatitude,
							   float				bottomRightLongitude,
							   float				bottomRightLatitude,
							   Context				context)
    {
    	initCommon();
    	// Set after initCommon, which resets it to false.
    	_visualSearchMode = true;
    	_ahug = new AsynchronousHttpUrlGetter(this);
    	_listener			= slistener;
    	_topLeftLongitude	= topLeftLongitude + "";
		_topLeftLatitude	= topLeftLatitude + "";
		_bottomRightLongitude	= bottomRightLongitude + "";
		_bottomRightLatitude	= bottomRightLatitude + "";
		
    	_gos				= null;
    	_callingContext		= context;
    }
    
    public CancellableSearcher(SearchQueryListener  slistener,
    						   double				latitude,
    						   double 				longitude,
    						   double				zoom,
    						   String				fname,
    						   Context				context)
    {
    	initCommon();
    	
    	_ahug = new AsynchronousHttpUrlGetter(this);
    	_listener			= slistener;
    	_latitude			= "" + latitude;
    	_longitude			= "" + longitude;
    	_zoom				= "" + zoom;
    	_fname				= fname;
    	_gos				= null;
    	_callingContext		= context;
    }
    
    private void initCommon()
    {
    	_visualSearchMode			= false;
    	_cancelled					= false;
		_errFlag					= false;
		_errMesg					= "";
		_searchV					= null;
		_latitude					= "";
    	_longitude					= "";
    	_zoom						= "";
		_fname						= "";
		_state						= "";
		_countryName				= "";
		_mapKey						= "";
		_topLeftLongitude			= "";
		_topLeftLatitude			= "";
		_bottomRightLongitude		= "";
		_bottomRightLatitude		= "";
		_callingContext				= null;
    }
    
    /**
     * Builds the orders string once per searcher with the calling context, then reuses the cached
     * GetOrdersString on later calls.
     */
    private String getOrdersString()
    {
    	if (_gos == null)
    	{
    		_gos = new GetOrdersString();
	    	_gos.execute(_callingContext);
    	}
    	
    	return _gos.getOrdersString();
    }
    
    private void startSearch()
    {
    	String 		searchUrl;
    	Vector		searchParams;
    	RestUrls	restUrls = RestUrls.getInstance();
    	Vector		dsnKeys = MapDb.getInstance().getKeyList();
    	
		searchUrl	= restUrls.getSearchUrlBase();
	
		// Every criterion is passed, including the fixed blank slots. Criteria this searcher's
		// constructor did not set are empty strings, so one parameter list serves all four kinds
		// of search.
		searchParams	= 
			 restUrls.getSearchUrlParameters(
										 _fname,
								     	 _state,
								     	 "1",
								     	 "",
								     	 "",
								     	 "",
								     	 "",
								     	 "",
								     	 "",
								     	 "",
								     	 _latitude,
								     	 _longitude,
								     	 _zoom,
								     	 _countryName,
								     	 _mapKey, 
								     	 dsnKeys,
								     	 _topLeftLongitude,
								     	 _topLeftLatitude,
								     	 _bottomRightLongitude,
								     	 _bottomRightLatitude,
								     	 getOrdersString());
		
		// Queues a single POST with no tag, and the reply comes back through setUrlText.
		_ahug.addPostUrl(null, searchUrl, searchParams);
		_ahug.setUsePost(true);
		
		
		// Skips the request if cancel arrived while the parameters were being built.
		if (getCancelled())
			return;
		
		// use this thread to call back
		_ahug.execute();
    }
    
    /***************************************************/
 	public void allUrlsFetched()
 	{
 		// nothing to do here
 	}
 	/***************************************************/
 	public void setUrlText(Object	urlTag,
						String	url, 
						String	resultText,
						boolean	isErr,
						String	errMesg)
	{
		// A failed fetch only records the message, and execute reports it later.
		if (isErr)
		{
			_errFlag	= true;
			_errMesg	= errMesg;
		}
		else
		{
			parseSearchResultsGroupedByMap(resultText);
		}
	}
 	
	/**
	 * Records an error passed in by the getter outside a normal fetch result; execute reports it
	 * like any other error.
	 */
	public void unforeSeenException(String errMesg)
	{
		_errFlag	= true;
		_errMesg	= errMesg;
	}
	
	/***************************************************/
	private void parseSearchResults(String searchResultResp)
	{
		String 				tagName;
		int 				count;
		Element 			root;
		NodeList 			nodes;		
		Node 				node;
		Element 			feature;
		int 				featureCount;
		int 				featureIndex;
		SearchResultImpl 	sr;
		String 				featureName;
		String 				quadNumber;
		String 				state;
		String 				dsn;
		String				nodeValue;
		
		// Parses the USGS result format into one SearchResultImpl per USGS element, built from its
		// FEATURE_NAME, CELL_NAME, STATE_EQUIVALENT_NAME and DSN children. A USGS node that is not
		// an element aborts the parse through the catch below.
		try
		{
			byte[]  		content  	= searchResultResp.getBytes("UTF-8");
			DocumentBuilderFactory dbf 	= DocumentBuilderFactory.newInstance();
			DocumentBuilder db 			= dbf.newDocumentBuilder();
			Document doc 				= db.parse(new ByteArrayInputStream(content));
			root 						= doc.getDocumentElement();
			root.normalize();
			
	 		nodes			= root.getElementsByTagName("USGS");
	 		count			= nodes.getLength();
	 		_searchV 		= new Vector();
			
	 		for (int i = 0; i < count; i++) 
			{
				node = nodes.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
				{
					throw new IOException("Invalid xml format type");
				}
				feature = (Element) node;
				// This DSN value is kept when the element has no DSN child.
				dsn				= "o37119g5.t";
				state			= featureName = quadNumber = "";
				
				NodeList nlist = feature.getChildNodes();
				featureCount = nlist.getLength();
				for (featureIndex = 0; featureIndex < featureCount; featureIndex++) 
				{
					node = nlist.item(featureIndex);
					if (node.getNodeType() !=  Node.ELEMENT_NODE)
						continue;
					feature = (Element) node;
					// Only the first child's value is read, so an element with no text gives an
					// empty value.
					node 	= feature.getFirstChild();
					
					if (node != null)
						nodeValue = node.getNodeValue();
					else
						nodeValue = "";
					
					tagName = feature.getTagName();
					if (tagName.equals("FEATURE_NAME"))
					{
						featureName = nodeValue;
					}
					else if (tagName.equals("CELL_NAME"))
					{
						quadNumber = nodeValue;
					}
					else if (tagName.equals("STATE_EQUIVALENT_NAME"))
					{
						state = nodeValue;
					} 
					else if (tagName.equals("DSN"))
					{
						dsn = nodeValue;
					}
					
				}// for each feature attribute
				
				sr = new SearchResultImpl(dsn, quadNumber, featureName, state);
				
				_searchV.addElement(sr);
			} // for each usgs quad
			
			/* get here if no results were found */
			if (count == 0)
			{
				NodeList errorNodeList = root.getElementsByTagName("ERROR");
				
				if (errorNodeList.getLength() > 0)
				{
					node			= errorNodeList.item(0);
					_errFlag		= true;
					
					if (node.getNodeType() != Node.ELEMENT_NODE)
						_errMesg =  " ERROR tag in result not an element.";
					else
					{
						feature 		= (Element) node;
						node 			= feature.getFirstChild();
						
						if (node != null)
							_errMesg = node.getNodeValue();
					}
				}
			}
		} catch (Exception ex) {
			// Any encoding or parse failure becomes an error carrying the exception text.
			_errFlag	= true;
			_errMesg	= ex.toString();
		}
	}
	
	/**
	 * Returns the text of an error element, or null if there is none. It checks the root itself
	 * when it is named error, and otherwise its first descendant named error. An error element
	 * with no text gives "Empty Error Tag."; a non-element match or an exception gives null, which
	 * the caller treats as no error.
	 */
	private String getErrorString(Element e)
	{
		NodeList	el;
		String		tmpStr;
		String		tagName;
		Node 		enode;
		Element 	feature;
		
		tmpStr		= "Empty Error Tag.";
		
		try
		{
			tagName = e.getTagName();
			if (tagName != null && tagName.equals("error"))
			{
				enode 	= e.getFirstChild();
				
				if (enode != null)
					tmpStr = enode.getNodeValue();
				
				return tmpStr;
			}
			
			
	 		el	= e.getElementsByTagName("error");
	 		if (el.getLength() > 0)
			{
	 			enode = el.item(0);
				if (enode.getNodeType() != Node.ELEMENT_NODE)
					return null;
						
				feature 		= (Element) enode;
				enode 			= feature.getFirstChild();
						
				if (enode != null)
					tmpStr = enode.getNodeValue();
				
				return tmpStr;
			}
		} 
		catch (Exception ex)
		{
		}
		
		return null;
	}
	
	/**
	 * Names used by parseDownloadedDSNsElement to find keydsn elements and read their key and dsn
	 * attributes.
	 */
	private static String KEY_DSN_ELEM_NAME = "keydsn";
	private static final String DOWNLOAD_DSNS_ELEM = "DOWNLOAD_DSNS";
	private static String KEY_ATTRIBUTE = "key";
	private static String DSN_ATTRIBUTE = "dsn";
	
	/**
	 * Parses the grouped response that the search uses. An error element ends parsing with its
	 * message. Otherwise each Q element becomes one MapSearchResult in _searchV, in document
	 * order.
	 */
	private void parseSearchResultsGroupedByMap(String searchResultResp)
	{
		String 						tagName;
		String						tmpStr;
		int 						count;
		Element 					root;
		NodeList 					nodes;		
		Node 						node;
		Element 					feature;
		int 						featureCount;
		int 						featureIndex;
		MapSearchResult				mapSearchResult;
		String 						unknown;
		Polygon						polyToSet;
		float						centroidX;
		float						centroidY;
		boolean						gotCentroidX;
		boolean						gotCentroidY;
		float						f;
		short						s;
	
		gotCentroidX	= gotCentroidY = false;
		
			
		try
		{
			byte[]  		content  	= searchResultResp.getBytes("UTF-8");
			DocumentBuilderFactory dbf 	= DocumentBuilderFactory.newInstance();
			DocumentBuilder db 			= dbf.newDocumentBuilder();
			Document doc 				= db.parse(new ByteArrayInputStream(content));
			root 						= doc.getDocumentElement();
			root.normalize();
			
			if ((tmpStr = getErrorString(root)) != null)
			{
				_errFlag		= true;
				_errMesg		= tmpStr;
				return;
			}
			
	 		// getElementsByTagName matches Q at any depth, not only among the root's direct
	 		// children.
	 		nodes			= root.getElementsByTagName("Q");
	 		count			= nodes.getLength();
	 		_searchV 		= new Vector();
			
	 		for (int i = 0; i < count; i++) 
			{
				node = nodes.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
				{
					throw new IOException("Invalid xml format type");
				}
				
				feature 			= (Element) node;
				mapSearchResult 	= new MapSearchResult();
				
				NodeList nlist = feature.getChildNodes();
				featureCount = nlist.getLength();
				polyToSet = null;
				// Polygon and centroid are reset for each Q, so values never carry over from one
				// result to the next.
				centroidX = centroidY = 0;
				gotCentroidX	= gotCentroidY 	= false;
				for (featureIndex = 0; featureIndex < featureCount; featureIndex++) 
				{
					node = nlist.item(featureIndex);
					if (node.getNodeType() !=  Node.ELEMENT_NODE)
						continue;
					feature = (Element) node;
					node 	= feature.getFirstChild();
					
					// Text of the child's first node, or empty when it has none.
					unknown = "";
					if (node != null)
						unknown = node.getNodeValue();
					
					tagName = feature.getTagName();
					if (tagName.equals("CN"))
					{
						mapSearchResult.setViewName(unknown);
					}
					else if (tagName.equals(DOWNLOAD_DSNS_ELEM))
					{
						mapSearchResult.setMapKeys(parseDownloadedDSNsElement(feature));
					}
					else if (tagName.equals("ST"))
					{
						mapSearchResult.setState(unknown);
					}
					else if (tagName.equals("F"))
					{
						mapSearchResult.addFeature(feature.getAttribute("N"));
					}
					else if (tagName.equals("SC"))
					{
						// Unparsable numbers for SC, DM and ID are ignored, so the result keeps
						// its default for that field.
						try
						{
							f = Float.parseFloat(unknown);
							mapSearchResult.setScale(f);
						}
						catch (Exception ex)
						{
						}
					}
					else if (tagName.equals("DM"))
					{
						try
						{
							f = Float.parseFloat(unknown);
							mapSearchResult.setDistance(f);
						}
						catch (Exception ex)
						{
						}
					}
					else if (tagName.equals("ID"))
					{
						try
						{
							// ID must fit a short, so a value of 40000 fails to parse and is
							// skipped.
							s = Short.parseShort(unknown);
							mapSearchResult.setId(s);
						}
						catch (Exception ex)
						{
						}
					}
					else if (tagName.equals("POLYGON"))
					{
						Polygon poly = new Polygon();
						// A polygon that fails to parse clears any earlier polygon from the same
						// Q.
						if (poly.parseCommaDelimitedLonLats(unknown))
						{
							polyToSet = poly;
						}
						else
						{
							polyToSet = null;
						}
					}
					else if (tagName.equals("XCENTROID"))
					{
						try
						{
							centroidX = Float.parseFloat(unknown);
							gotCentroidX = true;
						}
						catch (Exception ex)
						{
							gotCentroidX = false;
						}
					}
					else if (tagName.equals("YCENTROID"))
					{
						try
						{
							centroidY = Float.parseFloat(unknown);
							gotCentroidY = true;
						}
						catch (Exception ex)
						{
							gotCentroidY = false;
						}
					}
				}// for each feature attribute
				
				// The centroid is applied only when there is a polygon and both X and Y parsed; an
				// XCENTROID of "abc" leaves the polygon without a centroid.
				if (polyToSet != null)
				{
					mapSearchResult.setPolygon(polyToSet);
					if (gotCentroidX && gotCentroidY)
						polyToSet.setCentroid(centroidX, centroidY);
				}
				
				_searchV.addElement(mapSearchResult);
			} // for each map search result
		} catch (Exception ex) {
			// A failure partway through leaves earlier results in _searchV, but execute then
			// reports only the error, with a null vector.
			_errFlag	= true;
			_errMesg	= ex.toString();
		}
	}
	
 	public void execute()
 	{
 		try
    	{
 			startSearch();
 			
	    	// Results are read only after startSearch returns, so setUrlText must have been called
	    	// by then. A cancelled search never calls the listener.
	    	if (!getCancelled())
	    	{
	    		if (_errFlag)
	    			_listener.searchFinished(true, _errMesg, null);
	    		else
	    			_listener.searchFinished(false, "", _searchV);
	    	}
    	}
    	catch (Exception ex)
    	{
    		// Exceptions from building or sending the request are reported as errors unless the
    		// search was cancelled.
    		if (!getCancelled())
    			_listener.searchFinished(true, ex.toString(), null);
    	}
 	}
 	
 	public boolean getCancelled()
 	{
 		return _cancelled;
 	}
 	
 	public void cancel()
 	{
 		try
 		{
 			// The flag is set before the getter is stopped, so execute sees it and skips the
 			// listener.
 			_cancelled = true;
 			if (_ahug != null)
 				_ahug.cancel();
 		}
 		catch (Exception ex)
 		{
 		 //nothing to do here
 		}
 	}
 	
 	public void run()
 	{
 		execute();
 	}
 	
 	
 	/**
 	 * Collects a (key, dsn) Pair from every keydsn element under the given element. Returns null
 	 * when there are none or when reading them throws.
 	 */
 	static public Vector parseDownloadedDSNsElement(Element savedToDsnNodeParent)
 	{
 		Vector	v;
		NodeList nlist;
		int 	dsnsI, dsnsCount;
		Element dsn;
		String	keyStr, dsnStr;

 		try
 		{
 			nlist = savedToDsnNodeParent.getElementsByTagName(KEY_DSN_ELEM_NAME);
 			dsnsCount = nlist.getLength();
 			if (dsnsCount <= 0)
 				return null;
 			
 			v = new Vector();
 			for (dsnsI = 0; dsnsI < dsnsCount; dsnsI++) 
 			{
 				dsn 		= (Element) nlist.item(dsnsI);
				keyStr	= dsn.getAttribute(KEY_ATTRIBUTE);
				dsnStr	= dsn.getAttribute(DSN_ATTRIBUTE);
				if (keyStr != null && dsnStr != null)
					v.addElement(new Pair(keyStr, dsnStr));
 			}
 			
 			return v;
 		}
 		catch (Exception ex)
 		{
 			return null; 
 		}
 	}
}
