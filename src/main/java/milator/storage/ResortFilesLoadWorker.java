/*
 * Loads a resort list file into a three-level tree of countries, states and ski resorts, then
 * reports the tree or an error to a listener. The file is line based: a marker line sets the level
 * and is followed by a name line, or for a resort a name line and then a key line. Each state
 * attaches to the most recent country, and each resort attaches to the most recent state. cancel
 * only suppresses the listener callback; the load itself still runs to the end.
 */
package milator.storage;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.Tree;

public class ResortFilesLoadWorker implements Runnable, Cancellable
{
    /**
     * Marker lines for the country, state and resort levels, matched by exact equality.
     */
    private static final String COUNTRY_START = "__L1";
    private static final String STATE_START = "__L2";
    private static final String SKI_START = "__L3";

    private static String COUNTRY_TAG = "country";
    private static String STATE_TAG = "state";
    private static String SKI_TAG = "ski";

    private static String NAME_ATTR = "name";
    private static String KEY_ATTR = "key";

    private String _fileName = "";
    private ResortFilesLoadListener _listener = null;
    private boolean _cancelled = false;
    private String _errorMessage = "";
    private Tree _resortTree = null;

    public ResortFilesLoadWorker(String fileName, ResortFilesLoadListener listener)
    {
        _fileName = fileName;
        _listener = listener;
        _resortTree = null;
        _errorMessage = "";
        _cancelled = false;
    }

    public void cancel()
    {
        _cancelled = true;
    }

    private boolean getCancelled()
    {
        return _cancelled;
    }

    public void run()
    {
        // Cancellation is checked only after loading ends, so a cancelled worker still reads the
        // whole file but reports nothing.
        boolean success = populateFromDisk(_fileName);
        boolean cancelled = getCancelled();
        if(success)
        {
            if(cancelled == false)
            {
                if(_listener != null)
                {
                    _listener.resortFileLoaded(true, _resortTree, "");
                }
            }
        }
        else
        {
            if(cancelled == false)
            {
                if(_listener != null)
                {
                    _listener.resortFileLoaded(false, null, _errorMessage);
                }
            }
        }
    }

    public boolean populateFromDisk(String fileName)
    {
        return populateLineBasedDataFromDisk(fileName);
    }

    public boolean populateLineBasedDataFromDisk(String fileName)
    {
        FileInputStream fstream = null;

        long start = System.currentTimeMillis();

        // A missing file fails without setting a message, so the listener receives the initial
        // empty error string.
        if(FileUtil.exists(fileName) == false) return false;

        try
        {
            // Each call starts a fresh tree and replaces any earlier result.
            _resortTree = Tree.makeNewTree();

            String name = "", key = "";
            Tree.TreeNode latestCountryNode = null;
            Tree.TreeNode latestStateNode = null;


            File trackFile = new File(fileName);
            fstream = new FileInputStream(trackFile);
            InputStreamReader reader = new InputStreamReader(fstream);
            LineNumberReader lnr = new LineNumberReader(reader);

            // Example: the lines __L1, X, __L2, Y, __L3, Z, k1 give root X with child Y, which has
            // a leaf holding the pair (Z, k1).
            while(true)
            {
                // readLine returns null at end of file, and that is the normal way out of the
                // loop.
                String line = lnr.readLine();
                if(line == null)
                {
                    break;
                }

                // Lines that match no marker, including blank lines, are skipped.
                if(line.equals(COUNTRY_START))
                {
                    name = lnr.readLine();
                    Tree.TreeNode countryNode = _resortTree.makeTreeNode(false);
                    countryNode.setData(name);

                    _resortTree.addRoot(countryNode);
                    latestCountryNode = countryNode;
                }
                else if(line.equals(STATE_START))
                {
                    name = lnr.readLine();
                    Tree.TreeNode stateNode = _resortTree.makeTreeNode(false);
                    stateNode.setData(name);
                    // A state marker before any country marker leaves latestCountryNode null; the
                    // resulting exception is caught below and the load returns false.
                    latestCountryNode.addChild(stateNode);
                    latestStateNode = stateNode;
                }
                else if(line.equals(SKI_START))
                {
                    name = lnr.readLine();
                    key = lnr.readLine();
                    Pair p = new Pair(name, key);
                    // Only resort nodes are created with true, and they carry a name and key Pair
                    // rather than a plain string.
                    Tree.TreeNode skiNode = _resortTree.makeTreeNode(true);
                    skiNode.setData(p);
                    latestStateNode.addChild(skiNode);
                }
            }

            long end = System.currentTimeMillis();

            System.out.println("Time taken = "+(end-start));

            if(fstream != null)
            {
                try
                {
                    fstream.close();
                }
                catch(Exception e){}
                fstream = null;
            }

            return true;
        }
        catch(EOFException eof)
        {
            // Reached only if a read throws EOFException; after the stream closes, control falls
            // through to the final return true, so this also counts as success.
            long end = System.currentTimeMillis();

            System.out.println("Time taken = "+(end-start));

            if(fstream != null) 
            {
                try 
                {
                    fstream.close();
                }
                catch(Exception e){}
                fstream = null;
            }
        }
        catch(Exception ex)
        {
            // Any other failure, such as an I/O error or the null-node case above, closes the
            // stream and reports failure without setting _errorMessage.
            if(fstream != null) 
            {
                try 
                {
                    fstream.close();
                }
                catch(Exception e){}
                fstream = null;
            }
            return false;
        }

        return true;
    }
}
