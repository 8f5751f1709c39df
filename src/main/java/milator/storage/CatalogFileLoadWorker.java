/*
 * Loads a catalog list from an XML file on disk into a Vector of CatalogEntry objects, and is
 * meant to run on a background thread through run(). run calls populateFromDisk, which reads the
 * whole file, parses it with DOM and builds one entry per item element, keeping a message in
 * _errorMessage when something fails. The result then goes to the listener in a single call: the
 * filled vector on success, or null with the error text on failure. No call is made if cancel()
 * came first or no listener was given.
 */
package milator.storage;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import milator.util.Cancellable;
import milator.util.FileUtil;

public class CatalogFileLoadWorker implements Runnable, Cancellable
{
    /**
     * Values for the managed attribute; any other value, including the empty string DOM returns
     * for a missing attribute, leaves the entry managed.
     */
    private static String ISNOT_MANAGED_ATTR_VALUE = "0";
    private static String IS_MANAGED_ATTR_VALUE = "1";
    private static String ITEM_TAG = "item";
    private static String MANAGED_ATTR = "managed";
    private static String SKU_ATTR = "sku";
    
    private String     _fileName;
    private CatalogFileLoadListener  _listener;
    /**
     * Stays null until a parse starts; on success this same object, not a copy, is passed to the
     * listener.
     */
    private Vector     _vec;
    private String     _errorMessage;
    private boolean    _cancelled;
    
    public CatalogFileLoadWorker(String fileName, CatalogFileLoadListener listener)
    {
        _fileName      = fileName;
        _listener      = listener;
        _vec           = null;
        _errorMessage  = "";
        _cancelled     = false;
    }
    
    public void cancel()
    {
        // Only suppresses the listener call; a parse already under way still runs to the end.
        _cancelled = true;
    }
    
    private boolean getCancelled()
    {
        return _cancelled;
    }
    

    public void run()
    {
        // At most one listener call is made per run, on the thread executing run.
        if (populateFromDisk(_fileName))
        {
            if (!this.getCancelled())
            {
                if (_listener != null)
                {
                    _listener.catalogFileLoaded(true, _vec, "");
                }
            }
        }
        else 
        {
            if (!this.getCancelled())
            {
                if (_listener != null)
                {
                    // On failure any partly built vector is held back and the listener gets null
                    // with the message.
                    _listener.catalogFileLoaded(false, null, _errorMessage);
                }
            }
        }
    }
    
    public boolean populateFromDisk(String fileName) 
    {
        long startTime = System.currentTimeMillis();
        boolean retValue = false;
        // A missing file skips parsing and returns false, with a message naming _fileName rather
        // than the fileName argument.
        if(FileUtil.exists(fileName)) 
        {
            try 
            {
                DocumentBuilderFactory dbf =
                    DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // -- never resolve external entities.
                db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                ByteArrayInputStream is = new ByteArrayInputStream(FileUtil.readBytesFromFile(fileName));
                    
                Document doc = db.parse(is);
                _vec = new Vector();
                Element rootElem = doc.getDocumentElement();
                // Merges adjacent text nodes so that each item's title is read below as a single
                // text node.
                rootElem.normalize();
                
                // Matches item elements at any depth under the root, in document order.
                NodeList nl = rootElem.getElementsByTagName(ITEM_TAG);
                int numItems = nl.getLength();
                for(int i=0; i<numItems; i++)
                {
                    Node node = nl.item(i);
                    if(node.getNodeType() == Node.ELEMENT_NODE) 
                    {
                        Element item = (Element)node;
                        String sku =
                            item.getAttribute(SKU_ATTR);
                        String managed =
                            item.getAttribute(MANAGED_ATTR);
                        // Default used when the attribute is absent, empty or any value other than
                        // "1" or "0"; for example managed="yes" gives MANAGED.
                        CatalogEntry.Managed managedAttr = CatalogEntry.Managed.MANAGED;
                        if(managed != null)
                        {
                            if(managed.equals(IS_MANAGED_ATTR_VALUE))
                                managedAttr = CatalogEntry.Managed.MANAGED;
                            else if(managed.equals(ISNOT_MANAGED_ATTR_VALUE))
                                managedAttr = CatalogEntry.Managed.UNMANAGED;
                        }
                        // The title comes from the first child only; for <item
                        // sku="A1">Chart</item> it is "Chart", and an empty element gives "".
                        Node n = item.getFirstChild();
                        String title = "";
                        if(n != null)
                            title = n.getNodeValue();
                        CatalogEntry entry = new CatalogEntry(sku, title, managedAttr);
                        _vec.addElement(entry);
                    }
                }
                // Reached only if every item was built without an exception; a failure inside the
                // loop goes to the catch with _vec partly filled.
                retValue = true;
                long endTime = System.currentTimeMillis();
                System.out.println("Time taken = " + (endTime-startTime));
            }
            catch (Exception e) 
            {
                retValue = false;
                // The exception text is appended right after the fixed message, so the listener
                // receives both in one string.
                _errorMessage = "Error occured while parsing the catalog list file." + e.toString();
            }
        }
        else
        {
            _errorMessage = "File does not exist:" + _fileName;
        }
        return retValue;
    }
}
