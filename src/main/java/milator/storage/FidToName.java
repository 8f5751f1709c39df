/*
 * Builds and caches a feature attribute table for one map at a time, where each entry holds an id,
 * a name, a trail or lift type, a length and a segment count. getFeatureAttributesTable asks MapDb
 * for the map's feature file path and picks the text loader for a ".txt" path or the XML loader
 * otherwise. Both loaders decrypt the whole file into memory with EncryptionUtil and map each
 * record's MP_TYPE and MDLAYER strings to a type through getFeatureType. On success they end the
 * table with an extra entry of id -2 named "UNKNOWN"; on any failure they return null. A null
 * result is not kept as a cache hit, so the next request for the same map tries the load again.
 */
package milator.storage;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.util.EncryptionUtil;

public class FidToName 
{
	private static FidToName _singleton = null;
	private static final String TXT_EXT = ".txt";
	
	private String _lastResortName;
	private FeatureAttributesTable _lastResortFeatureTable; 
	 
	/**
	 * Creates the shared instance lazily on the first call, with no synchronization; the
	 * constructor is public, so separate instances can also exist.
	 */
	public static FidToName getInstance()
	{
		if (_singleton == null)
		{
			_singleton = new FidToName();
		}
		return _singleton;
	}
	
	public FidToName()
	{
		_lastResortName = null;
		_lastResortFeatureTable = null;
	}
	 
	
	/**
	 * Returns the type for a record, or -1 when mptype is not one of the known codes. A null
	 * mptype, or a null mdlayer under "0x0A" or "0x16", throws NullPointerException, which the
	 * loaders catch and turn into a null table.
	 */
	private static short getFeatureType(String mptype, String mdlayer)
	{
		// "0x05" gives LIFT whatever the layer is.
		if (mptype.equals("0x05"))
		{
			return FeatureAttributesTable.LIFT;			
		}
		else if (mptype.equals("0x0A"))
		{
			// For example, "0x0A" with "lot_dblblck" gives BLACK_TRAIL, and "0x0A" with any layer
			// not listed here gives BLUE_TRAIL.
			if (mdlayer.equals("ltr_green"))
				return FeatureAttributesTable.GREEN_TRAIL;
			else if (mdlayer.equals("ltr_blue"))
				return FeatureAttributesTable.BLUE_TRAIL;
			else if (mdlayer.equals("ltr_black"))
				return FeatureAttributesTable.BLACK_TRAIL;
			else if (mdlayer.equals("ltr_red"))
				return FeatureAttributesTable.RED_TRAIL;
				
			else if (mdlayer.equals("lot_green"))
				return FeatureAttributesTable.GREEN_TRAIL;
			else if (mdlayer.equals("lot_blue"))
				return FeatureAttributesTable.BLUE_TRAIL;
			else if (mdlayer.equals("lot_black"))
				return FeatureAttributesTable.BLACK_TRAIL;
			else if (mdlayer.equals("lot_dblblck"))
				return FeatureAttributesTable.BLACK_TRAIL;
			else if (mdlayer.equals("lot_red"))
				return FeatureAttributesTable.RED_TRAIL;
			// Unknown layers default to blue trails
			return FeatureAttributesTable.BLUE_TRAIL;
		}
		else if (mptype.equals("0x16"))
		{
			// Uses the same layer-to-type mapping as "0x0A", with the lot_ and ltr_ groups checked
			// in the other order.
			if (mdlayer.equals("lot_green"))
				return FeatureAttributesTable.GREEN_TRAIL;
			else if (mdlayer.equals("lot_blue"))
				return FeatureAttributesTable.BLUE_TRAIL;
			else if (mdlayer.equals("lot_black"))
				return FeatureAttributesTable.BLACK_TRAIL;
			else if (mdlayer.equals("lot_dblblck"))
				return FeatureAttributesTable.BLACK_TRAIL;
			else if (mdlayer.equals("lot_red"))
				return FeatureAttributesTable.RED_TRAIL;
			
			else if (mdlayer.equals("ltr_green"))
				return FeatureAttributesTable.GREEN_TRAIL;
			else if (mdlayer.equals("ltr_blue"))
				return FeatureAttributesTable.BLUE_TRAIL;
			else if (mdlayer.equals("ltr_black"))
				return FeatureAttributesTable.BLACK_TRAIL;
			else if (mdlayer.equals("ltr_red"))
				return FeatureAttributesTable.RED_TRAIL;
			
			// Unknown layers default to blue trails
			return FeatureAttributesTable.BLUE_TRAIL;			
		}
		else if (mptype.equals("0x0B"))
		{
			// "0x0B", "0x10" and "0x0C" set a fixed type and never look at mdlayer.
			return FeatureAttributesTable.BLUE_TRAIL;			
		}
		else if (mptype.equals("0x10"))
		{
			return FeatureAttributesTable.RED_TRAIL;			
		}
		else if (mptype.equals("0x0C"))
		{
			return FeatureAttributesTable.BLACK_TRAIL;
		}
		else 
			return -1;			
	}
	
	/**
	 * Reads the XML form: each FEATURE element's child elements ID, NAME, MP_TYPE, MDLAYER, LENGTH
	 * and NUMSEGMENTS fill one entry, and other child tags are ignored. A bad record aborts the
	 * whole load, and any exception, parse errors included, yields null.
	 */
	private FeatureAttributesTable loadFeatureAttributesFile(String featureNamesFilePathName) 
	{
		InputStream is = null;
		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			// Decrypt the feature names file
			is = new java.io.FileInputStream(featureNamesFilePathName);
			
			File efile = new File(featureNamesFilePathName);
			long len = efile.length();
			byte[] decfile = EncryptionUtil.decrypt(EncryptionUtil.encryptionKey, is, (int)(len + 100));
			InputStream bais = new ByteArrayInputStream(decfile);
			Document doc = db.parse(bais);
			
			FeatureAttributesTable featureAttributesTable = new FeatureAttributesTable();
			
	    Element rootEle = doc.getDocumentElement();
	    
	    // normalize text representation
	    rootEle.normalize(); 
	      
	    // Get all the tag names for listed features
	    NodeList featuretags = rootEle.getElementsByTagName("FEATURE");
	    int totalFeatures = featuretags.getLength();
	    
	    for (int feacount = 0; feacount < totalFeatures; ++feacount)
	    {
	    	String attrstring;
        // The -1 defaults for id and length mark missing values, so a FEATURE without ID or LENGTH
        // fails the checks after the inner loop.
        int id = -1;
	    	String name = null;
	    	String mptype = null;
	    	String mdlayer = null;
	    	double length = -1;
	    	short numsegments = 0;
	    	
	    	Node fnode = featuretags.item(feacount);
	    	int featurenodetype = fnode.getNodeType();
        if (featurenodetype != Element.ELEMENT_NODE)
          throw new IOException("Invalid xml format type");
	    	Element featureele = (Element) fnode;
		    NodeList childnodelist = featureele.getChildNodes();
		    int numnamenodes = childnodelist.getLength();        
		    
		    for (int i = 0; i < numnamenodes; ++i)
		    {
		    	Node curnode = childnodelist.item(i);
		    	int nodetype = curnode.getNodeType();
		    	if (nodetype != Element.ELEMENT_NODE)
		    		continue;
		    	
		    	Element curele = (Element) curnode;
          // An empty element has no first child and reads as "", which makes parseInt or
          // parseDouble throw for ID, LENGTH or NUMSEGMENTS.
          Node firstchild = curele.getFirstChild();
          attrstring = "";
          if (firstchild != null)
            attrstring = firstchild.getNodeValue();

	    		String tagname = curele.getTagName();
	    		if (tagname.equals("ID"))
	    			id = Integer.parseInt(attrstring);
	    		else if (tagname.equals("NAME"))
	    			name = attrstring;
	    		else if (tagname.equals("MP_TYPE"))
	    			mptype = attrstring;
	    		else if (tagname.equals("MDLAYER"))
	    			mdlayer = attrstring;
	    		else if (tagname.equals("LENGTH"))
	    			length = Double.parseDouble(attrstring);
	    		else if (tagname.equals("NUMSEGMENTS"))
	    			numsegments = (short) Integer.parseInt(attrstring);
		    }
		    
		    short ftype;
		    // All child tags are gathered before these checks, so their order inside a FEATURE
		    // does not matter.
		    if ((ftype = getFeatureType(mptype, mdlayer)) == -1)
		    	throw new IOException("Invalid mptype or mdlayer ");
		    if (length < 0)
		    	throw new IOException("Invalid length ");
		    if (id < 0)
		    	throw new IOException("Invalid id ");
		    
		    if (name == null)
		    	name = "";
		    featureAttributesTable.addEntry(id, name, ftype, length, numsegments);
	    }
	    // The sentinel is added after the file entries; because file ids below zero are rejected,
	    // -2 cannot clash with them.
	    featureAttributesTable.addEntry(-2, "UNKNOWN", FeatureAttributesTable.UKNOWN_TRAIL, 0, (short) 0);
	    return featureAttributesTable;
		}
	  catch (Exception e) 
		{
	  }
	  finally 
		{
		  // Only the file stream is closed here; the decrypted bytes are held in a byte array
		  // stream.
		  if (is != null)
		  {
		  	try { is.close(); } catch (IOException ioe) {}
		  }
		}
		return null;
	}
	
	
	/**
	 * Reads the text form: a header line that is skipped, then records of seven lines each (id,
	 * name, MP_TYPE, MDLAYER, length, segment count, and a separator). The loop ends only by an
	 * exception. An EOFException is the normal end: it adds the sentinel and returns the table.
	 * Any other exception returns null.
	 */
	private FeatureAttributesTable loadTextFeatureAttributesFile(String featureNamesFilePathName) 
	{
		InputStream is = null;
		FeatureAttributesTable featureAttributesTable = null;
		try 
		{
			// Decrypt the feature names file
			File efile = new File(featureNamesFilePathName);
			long len = efile.length();
			is = new java.io.FileInputStream(efile);
			byte[] decfile = EncryptionUtil.decrypt(EncryptionUtil.encryptionKey, is, (int)(len + 100));
			InputStream bais = new ByteArrayInputStream(decfile);
      InputStreamReader isr = new InputStreamReader(bais);
      LineNumberReader lnr = new LineNumberReader(isr);
      // If the file is empty, the first record read also gets null, and the result is a table
      // holding only the UNKNOWN entry.
      lnr.readLine(); // Ignore the first line
			 
			featureAttributesTable = new FeatureAttributesTable();

	    while (true)
	    {
	    	String line, idstr, name = null, segnumsstr, mptype = null, mdlayer = null, lenstr; 
	    	double length;
	    	short numsegments;
	    	int id = -1;
	    	short ftype;
	    	
	    	// End of input at a record boundary counts as success. End of input inside a record
	    	// leaves fields null or throws on the missing length line, and both cases give null.
	    	if ((line = lnr.readLine()) == null)
  				throw new EOFException("EOF file reached.");
	    	idstr = line;
	    	
  			if ((line = lnr.readLine()) != null)
  				name = line;

	    	if ((line = lnr.readLine()) != null)
	    		mptype = line;

	    	if ((line = lnr.readLine()) != null)
	    		mdlayer = line;

	    	if ((line = lnr.readLine()) != null)
	    		lenstr = line;
	    	else 
	    		throw new IOException("Invalid file format (length) ");
      	
	    	if ((line = lnr.readLine()) != null)
	    		segnumsstr = new String(line);
	    	else 
	    		throw new IOException("Invalid file format (segnums)");
	    	
	    	// Skip the separator line
	    	lnr.readLine();
	    	
	    	length = Double.parseDouble(lenstr);
	    	// Short.parseShort rejects values outside short range, whereas the XML loader silently
	    	// wraps them.
	    	numsegments = Short.parseShort(segnumsstr);
	    	id = Integer.parseInt(idstr);
		    	
		    if ((ftype = getFeatureType(mptype, mdlayer)) == -1)
		    	throw new IOException("Invalid mptype or mdlayer ");
		    if (length < 0)
		    	throw new IOException("Invalid length ");
		    if (id < 0)
		    	throw new IOException("Invalid id ");

  			if (name == null)
  				name = "";
		    featureAttributesTable.addEntry(id, name, ftype, length, numsegments);
	    }
		}
	  catch (EOFException ee)
	  {
	    // The finally block still closes the file stream after this return.
	    featureAttributesTable.addEntry(-2, "UNKNOWN", FeatureAttributesTable.UKNOWN_TRAIL, 0, (short) 0);
	  	return featureAttributesTable;
	  }
	  catch (Exception e) 
		{
	  }
	  finally 
		{
		  if (is != null)
		  {
		  	try { is.close(); } catch (IOException ioe) {}
		  }
		}
		// Reached when a record is malformed, for example a non-numeric id or length.
		return null;
	}

	/**
	 * Returns the cached table when mapName matches the last request and that table is non-null.
	 * For example, requests for "A", "A", "B" load A, reuse it, then drop it and load B.
	 */
	public FeatureAttributesTable getFeatureAttributesTable(String mapName)
	{
		boolean reload = true;
		if (_lastResortName != null && _lastResortName.equals(mapName) && _lastResortFeatureTable != null)
			reload = false;
		else
			_lastResortName = mapName;
		if (reload)
		{
			if (_lastResortFeatureTable != null)
			{
				// This calls clear on a table that callers of an earlier request may still hold.
				_lastResortFeatureTable.clear();
				_lastResortFeatureTable = null;
			}
			String featurNamesFileUrl = MapDb.getInstance().getFeaturNamesFileUrl(mapName);
			// The suffix test is case-sensitive, so a path ending ".TXT" goes to the XML loader.
			if (featurNamesFileUrl.endsWith(TXT_EXT))
			{
				_lastResortFeatureTable = loadTextFeatureAttributesFile(featurNamesFileUrl);
			}
			else
			{
				_lastResortFeatureTable = loadFeatureAttributesFile(featurNamesFileUrl);
			}
		}
		
		return _lastResortFeatureTable;
	}
}
