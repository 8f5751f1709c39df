/*
 * Parses the tile-interval XML into a TileIntervalsImpl that answers whether a tile exists. The
 * expected input has exactly one zoomintervals element, whose i children (attributes l and h) give
 * the covered zoom ranges, plus zoom elements that each carry a z attribute. A zoom element with
 * xmin (and ymin, xmax, ymax) becomes a ZoomInfoLinearized filled from its i children as double
 * ranges. Any other zoom element becomes a ZoomInfoApprox filled from its first xintervals and
 * first yintervals. Every exception, and a missing or repeated zoomintervals element, yields null
 * instead of a thrown error.
 */
package milator.globalarea;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import milator.util.DoublePair;
import milator.util.FileUtil;
import milator.util.IntPair;

class ParseTileIntervalsXml {
	/**
	 * These element and attribute names define the file format, so renaming one stops existing
	 * files from being read.
	 */
	private static final String XMIN_ATTR = "xmin";
	private static final String ZOOMINTERVALS_ELEM = "zoomintervals";
	private static final String ZOOM_ATTR = "z";
	private static final String HIGH_ATTR = "h";
	private static final String LOW_ATTR = "l";
	private static final String INTERVAL_ELEM = "i";
	private static final String ZOOM_ELEM = "zoom";
	private static final String YMAX_ATTR = "ymax";
	private static final String YMIN_ATTR = "ymin";
	private static final String XMAX_ATTR = "xmax";
	private static final String YINTERVALS_ELEM = "yintervals";
	private static final String XINTERVALS_ELEM = "xintervals";
	
	private static TileIntervals parseTileIntervalsXml(String xmlStr){
		try {
			/* Build a DOM from the xml text. */
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			//do not resolve external entities
			try {
				// Turns off inclusion of external general and parameter entities; if the parser
				// rejects these feature names, the exception is ignored and parsing goes on with
				// its defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception fe){
				//parser does not support these features
			}
			dbf.setExpandEntityReferences(false);
			// The string is encoded to UTF-8 bytes for the parser; normalize merges adjacent text
			// nodes in the tree.
			Element docElem = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlStr.getBytes("UTF-8"))).getDocumentElement();
			docElem.normalize();
			TileIntervalsImpl tileIntervals = null;
			NodeList nl = docElem.getElementsByTagName(ZOOMINTERVALS_ELEM);
			// Anything other than exactly one zoomintervals element returns null at once, so no
			// zoom data is read without zoom bounds.
			if (nl != null && nl.getLength() == 1) {
				Element el = (Element) nl.item(0);
				tileIntervals = new TileIntervalsImpl();
				// getElementsByTagName searches all descendants; each i element here is one
				// inclusive zoom range, e.g. l="3" h="12" adds IntPair(3, 12).
				NodeList nlNodes = el.getElementsByTagName(INTERVAL_ELEM);
				int nEntries = nlNodes.getLength();
				for (int i = 0; i < nEntries; i++){
					Element iEl = (Element) nlNodes.item(i);
					IntPair ip = parseIntervalToIntPair(iEl);
					tileIntervals.addZoomInterval(ip);
				}
			}
			else {
				return null;
			}	
			
			// zoom elements are found across the whole document and kept in file order.
			// TileIntervalsImpl binary-searches that order by zoom, so the file must list them
			// with ascending z.
			nl = docElem.getElementsByTagName(ZOOM_ELEM);
			int nl_length = nl.getLength();
			for (int i = 0; i < nl_length; i ++) {
				Element el = (Element) nl.item(i);
				String zStr = el.getAttribute(ZOOM_ATTR);
				// A missing z gives "", and parseInt then throws, which makes the whole document
				// parse to null.
				int z = Integer.parseInt(zStr, 10);
				boolean isLinearized = false;
				ZoomInfo zinfo = null;
				// Only xmin decides the kind; once it is present, the other three bounds must be
				// present and numeric, or the whole parse returns null.
				if ( el.hasAttribute(XMIN_ATTR)){
						isLinearized = true;
						String xMinStr = el.getAttribute(XMIN_ATTR);
						String yMinStr = el.getAttribute(YMIN_ATTR);
						String xMaxStr = el.getAttribute(XMAX_ATTR);
						String yMaxStr = el.getAttribute(YMAX_ATTR);
						int xMin = Integer.parseInt(xMinStr, 10);						
						int yMin = Integer.parseInt(yMinStr, 10);											
						int xMax = Integer.parseInt(xMaxStr, 10);						
						int yMax = Integer.parseInt(yMaxStr, 10);						
						zinfo = new ZoomInfoLinearized(z, xMin, yMin, xMax, yMax);
				}
				else {
					zinfo  = new ZoomInfoApprox(z);
				}
				// The object is added before its intervals are filled; the vector holds the same
				// object, so it ends up complete.
				tileIntervals.addZoomInfo( zinfo);
				if ( isLinearized){
					ZoomInfoLinearized zil = (ZoomInfoLinearized) zinfo;
					// Here each i element is a range over the linear tile index, read as doubles.
					NodeList intervalNl =  el.getElementsByTagName(INTERVAL_ELEM);
 					int intervalNl_length = intervalNl.getLength();
 					for ( int j = 0; j < intervalNl_length; j++){
 						Element iEl = (Element) intervalNl.item(j);
 						DoublePair dp = parseIntervalToDoublePair(iEl);
 						zil.addInterval(dp);
 					}
				}
				else {
					ZoomInfoApprox zia = (ZoomInfoApprox) zinfo;
					//xinterval
					NodeList xIntervalsSr = el.getElementsByTagName(XINTERVALS_ELEM);
		 			// Only the first xintervals element is read; if there is none, item(0) is null
		 			// and the resulting exception makes the whole parse return null.
		 			Element xIntervals = (Element) xIntervalsSr.item(0);
		 			NodeList xIntervalNodes =  xIntervals.getElementsByTagName(INTERVAL_ELEM);
		 			int xIntervalNl_length = xIntervalNodes.getLength();
		 			for ( int j = 0; j < xIntervalNl_length; j++){
		 				Element iEl = (Element) xIntervalNodes.item(j);
		 				IntPair ip = parseIntervalToIntPair(iEl);
		 				zia.addXInterval( ip );
		 			}
		 			//yinterval
		 			NodeList yIntervalsSr = el.getElementsByTagName(YINTERVALS_ELEM);
		 			Element yIntervals = (Element) yIntervalsSr.item(0);
		 			NodeList yIntervalNodes =  yIntervals.getElementsByTagName(INTERVAL_ELEM);
		 			int yIntervalNl_length = yIntervalNodes.getLength();
		 			for ( int j = 0; j < yIntervalNl_length; j++){
		 				Element iEl = (Element) yIntervalNodes.item(j);
		 				IntPair ip = parseIntervalToIntPair(iEl);
		 				zia.addYInterval( ip);
		 			}
				}
			}
			return tileIntervals;
		} 
		catch (Exception e) {
			//exception parsing
		}
		// Reached after any exception during parsing, including bad numbers and missing elements.
		return null;
	}

	/**
	 * A read failure returns null just as a parse failure does, so callers must handle null.
	 */
	public static TileIntervals parseTileIntervalsXmlFromFile(String absoluteFilePath){
		try {
			String contents = FileUtil.readStringFromFile(absoluteFilePath);
			return parseTileIntervalsXml(contents);
		}
		catch (Exception e){
			//exception reading.
		}
		return null;
	}
	/**
	 * A missing attribute reads as "", which parseInt rejects; the exception ends the caller's
	 * parse with null.
	 */
	private static IntPair parseIntervalToIntPair(Element el){
		String lowStr = el.getAttribute(LOW_ATTR);
		String highStr = el.getAttribute(HIGH_ATTR);
		int low = Integer.parseInt(lowStr, 10);
		int high = Integer.parseInt(highStr, 10);
		return new IntPair(low, high);
	}

	/**
	 * Double.parseDouble accepts decimal and exponent forms, e.g. h="1.5E3" reads as 1500.0.
	 */
	private static DoublePair parseIntervalToDoublePair(Element el){
		String lowStr = el.getAttribute(LOW_ATTR);
		String highStr = el.getAttribute(HIGH_ATTR);
		double low = Double.parseDouble(lowStr);
		double high = Double.parseDouble(highStr);
		return new DoublePair(low, high);
	}
}
