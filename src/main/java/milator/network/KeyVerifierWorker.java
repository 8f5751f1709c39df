/*
 * Checks a user-entered key against a verification URL built by the map database. If the server's
 * reply shows a remaining count of zero or more, it stores the key and reports success to a
 * listener. execute or run starts one asynchronous GET whose client object is a fresh
 * DownloadStatus. setUrlText fills that object, and allUrlsFetched or unforeSeenException then
 * processes it. The reply is read line by line: the first line is the remaining count and the
 * later lines are collected into KeyInfo. The listener is not called once the worker is cancelled.
 */
package milator.network;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.MapDb;
import milator.util.Cancellable;

public class KeyVerifierWorker implements HttpUrlTextReceiver, 
       Cancellable, Runnable {
    private MapDb _mapDb;
    private String _userEnteredKey;
    private KeyVerifierListener _listener;
    private boolean _allowAccess;
    private DownloadStatus _downloadStatus;
    private boolean _cancelled;
    private AsynchronousHttpUrlGetter _ahug;

    public KeyVerifierWorker(
            MapDb mapDb, String userEnteredKey, KeyVerifierListener listener) {
        _mapDb = mapDb;
        _userEnteredKey = userEnteredKey;
        _listener = listener;
        _allowAccess = false;
        _downloadStatus = null;
        _cancelled = false;
        _ahug = null;
    }

    public void cancel() {
        try {
            _cancelled = true;
            if (null != _ahug) {
                _ahug.cancel();
            }
        } catch (Exception e) {
        }
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * A new DownloadStatus is created for each request and passed as the client object, so
     * setUrlText gets the same object back as status.
     */
    private void verifyKey(String keyStr) {
        String urlStr = _mapDb.getKeyVerifyHttpUrl(
                keyStr, AppType.getPackageName());
        _ahug = new AsynchronousHttpUrlGetter(this);
        _downloadStatus = new DownloadStatus();
        _ahug.addUrl(_downloadStatus, urlStr);
        _ahug.execute();
    }

    public void execute() {
        verifyKey(_userEnteredKey);
    }
    
    public void run() {
        execute();
    }

    @Override
    public void setUrlText(
            Object status, String urlString, String urlText, 
            boolean errorOccured, String errorMessageIf) {
        // Error text is appended rather than replaced, so a later unforeseen exception adds to any
        // message set here. The reply is stored only when _keepText is set on the status.
        DownloadStatus ds = (DownloadStatus) status;   
        if (errorOccured) {
            ds._succ = false;
            ds._errMsg += errorMessageIf;
        } else {
            ds._succ = true;
            if (ds._keepText) {
                ds._text = urlText;
            }
        }
    }

    @Override
    public void allUrlsFetched() {
        schedulePostHttpGetProcessor();
    }

    @Override
    public void unforeSeenException(String exceptionMessage) {
        // _downloadStatus is created in verifyKey, so this handler relies on verifyKey having run
        // first.
        _downloadStatus._succ = false;
        _downloadStatus._errMsg += exceptionMessage;
        schedulePostHttpGetProcessor();
    }

    private void schedulePostHttpGetProcessor() {
        PostHttpGetProcessorBody(_downloadStatus);
    }

    /**
     * A reply whose first line is not a number yields a count of -1 and takes the invalid-key
     * branch. For example, "3\nabc" grants access, while "x" or an empty reply is rejected. Adding
     * the key to the database is not guarded by the cancel check; only the listener call is.
     */
    private void PostHttpGetProcessorBody(DownloadStatus ds) {
        if (ds._succ) {
            KeyInfo keyInfo = extractKeyInfoFromString(ds._text);
            if (null != keyInfo) {
                keyInfo.print();
                int numLeft = keyInfo.getNumLeft();
                // Zero counts as valid, so a reply of "0" still grants access.
                if (numLeft >= 0) {
                    _allowAccess = true;
                    _mapDb.addKey(_userEnteredKey);
                    if ((!getCancelled()) 
                            && (null != _listener)) {
                        _listener.keyVerified(
                                _allowAccess, 
                                "Activation key successfully verified!!");
                    }
                } else {
                    if ((!getCancelled()) 
                            && (null != _listener)) {
                        String errMsg = "Key " + _userEnteredKey 
                            + " is invalid or is in use on a different device.";
                        _listener.keyVerified(false, errMsg);
                    }
                }
            } else {
                if ((!getCancelled()) 
                        && (null != _listener)) {
                    String errMsg = "Error parsing key verify result.";
                    _listener.keyVerified(false, errMsg);
                }
            }
        } else {
            if ((!getCancelled()) 
                    && (null != _listener)) {
                _listener.keyVerified(false, ds._errMsg);
            }
        }
    }
    
    /**
     * A missing or non-numeric first line leaves the count at -1, the KeyInfo default. A read
     * failure keeps whatever was parsed before it.
     */
    private KeyInfo extractKeyInfoFromString(String text) {
        KeyInfo ret = new KeyInfo();
        try {
            LineNumberReader lnr = new LineNumberReader(
                    new StringReader(text));
            String line = null;
            boolean firstLine = true;
            while (null != (line = lnr.readLine())) {
                if (firstLine) {
                    int numLeft = -1;
                    try {
                        // Integer.parseInt rejects surrounding spaces, so a first line of " 5"
                        // gives -1.
                        numLeft = Integer.parseInt(line);
                    } catch (Exception e) { }
                    ret.setNumLeft(numLeft);
                    firstLine = false;
                } else {
                    ret.addResortKey(line);
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Holds the parsed reply: the remaining count, with -1 when it is missing or unparsable, and
     * the lines after the first. The vector is created on the first addResortKey, so it stays null
     * for a one-line reply.
     */
    class KeyInfo {
        int _numLeft;
        Vector _downloadedMapsV;

        public KeyInfo() {
            _numLeft = -1;
            _downloadedMapsV = null;
        }
        
        public void addResortKey(String str) {
            if (null == _downloadedMapsV) {
                _downloadedMapsV = new Vector();
            }
            _downloadedMapsV.addElement(str);
        }

        int getNumLeft() {
            return _numLeft;
        }

        void setNumLeft(int numLeft) {
            _numLeft = numLeft;
        }

        /**
         * Writes the count and then each stored line to standard output.
         */
        void print() {
            System.out.println("numLeft:" + _numLeft);
            if (null != _downloadedMapsV) {
                Enumeration e = _downloadedMapsV.elements();
                while (e.hasMoreElements()) {
                    String str = (String) e.nextElement();
                    System.out.println(str);
                }
            }
        }
    }
}
