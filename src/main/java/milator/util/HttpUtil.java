/*
 * Downloads an HTTP resource with a plain request (GET, the HttpURLConnection default) and
 * delivers the body to a file, a string or a byte array. Each fetch stores its connection and
 * stream in the shared fields, throws unless the response is 200, copies the body in 256-byte
 * chunks and closes everything in a finally block. cancel() only sets a flag that the read loops
 * check after each chunk, and nothing clears it, so an instance stays cancelled for all later
 * calls.
 */
package milator.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	HttpURLConnection _c = null;
	InputStream _is = null;
	FileOutputStream _dout = null;
	
	boolean _canModify=true;

    private boolean _cancelled=false;
    
    public HttpUtil() {
       
    }

    public void setCanModifyUrl(boolean canModify) {
    	this._canModify = canModify;
    }
    
    /**
     * Closes the input stream, connection and output file in turn, each in its own try so a
     * failure on one still lets the others close; the stream and connection fields are nulled only
     * when their close succeeds.
     */
    private void closeFileDownloadResources() {
    	if (_is!=null) {
			try {
				_is.close();
				_is=null;
			} catch (Exception e) {
			}
		}
    	
		if (_c!=null) {
			try {
				_c.disconnect();
				_c = null;
			} catch (Exception e) {
			}			
		}
		
		if (_dout!=null) {
			try {
				_dout.close();
			} catch (IOException e) {
			}
		}
    }
    
    /**
     * Fetches the data from the given URL and saves into given filename.
     */
	public void downloadAndSave(String url, String filename)
	throws IOException
	{
		try {
			// A cancelled instance returns before opening any connection, so no file is created.
			if (_cancelled)
				return;
			URL u = new URL(url);
			 _c = (HttpURLConnection)u.openConnection();
			_c.setUseCaches(false);

            // Non-200 responses throw before the output file is opened, so a failed request never
            // creates or empties the target file.
            int responseCode = _c.getResponseCode(); // just to make sure
            if (responseCode!=HttpURLConnection.HTTP_OK) {
            	throw new IOException("HTTP response code: " + responseCode);
            }
             
            File f = new File(filename);
             
            _dout = new FileOutputStream(f);
            _dout.getChannel().truncate(0);
            
            _is = _c.getInputStream();
            
            byte[] b = new byte[256];
            int nRead=-1;
    		while ((-1!=(nRead=_is.read(b)))) {
    			// On cancel the method returns normally with only the chunks read so far in the
    			// file; the finally block still closes it.
    			if (_cancelled) {
    				return;
    			}
    			_dout.write(b, 0, nRead);
    		}
		}
		catch (ClassCastException cce) {
			// openConnection gives a non-HTTP connection type for other schemes such as file:, so
			// the cast fails and is reported as a bad argument.
			throw new IllegalArgumentException("Not an HTTP URL");
		}
		finally {
			closeFileDownloadResources();
		}
	}

	/**
	 * fetches the contents from the given URL and returns
	 * the contents as a string.
	 * 
	 * @param url the URL to fetch
	 * @return the content, or an empty string if cancelled
	 * @throws IOException
	 */
	public String fetchUrlReturningTextContent(String url)
		throws IOException
	{
		ByteArrayOutputStream retString = new ByteArrayOutputStream();
		
		try {	
			URL u = new URL(url);
			_c = (HttpURLConnection)u.openConnection();
			
			_c.setUseCaches(false);

            int responseCode = _c.getResponseCode(); // just to make sure
            if (responseCode!=HttpURLConnection.HTTP_OK) {
            	throw new IOException("HTTP response code: " + responseCode);
            }
             
            _is = _c.getInputStream();
			
    		// put the content of the input stream
    		// into a string
    	    byte[] b = new byte[256];
    		int nRead=-1;
    		while ((-1!=(nRead=_is.read(b)))) {
    			if (_cancelled) {
    				// Cancelling discards everything read, even the chunk just read, and returns
    				// an empty string instead of partial text.
    				return "";
    			}
    			retString.write(b,0,nRead);
    		}			
		}
		catch (ClassCastException cce) {
			throw new IllegalArgumentException("Not an HTTP URL");
		}
		finally {
			if (_is!=null) {
				try {
					_is.close();
				} catch (Exception e) {
				}
			}
			
		
			if (_c!=null) {
				try {
					_c.disconnect();
				} catch (Exception e) {
				}
			}			
		}
        // Decodes the bytes with the platform default charset.
        return retString.toString();
	}
	
	public byte[] fetchUrlData(String url) throws IOException {
		ByteArrayOutputStream strm = new ByteArrayOutputStream();
		try {
			URL u = new URL(url);
			 _c = (HttpURLConnection)u.openConnection();
			_c.setUseCaches(false);

            int responseCode = _c.getResponseCode(); // just to make sure
            if (responseCode!=HttpURLConnection.HTTP_OK) {
            	throw new IOException("HTTP response code: " + responseCode);
            }

            _is = _c.getInputStream();
             
            byte[] b = new byte[256];
            int nRead=-1;
            while ((-1!=(nRead=_is.read(b)))) {
                if (_cancelled) {
                			// Unlike the text fetch, a cancel here keeps the bytes read so far and
                			// returns them as a partial result.
                			break;
                }
                strm.write(b,0,nRead);
            }
		} catch (ClassCastException cce) {
			throw new IllegalArgumentException("Not an HTTP URL");
		}
		finally {
			if (_is!=null) {
				try {
					_is.close();
				} catch (Exception e) {
				}
			}
			
		
			if (_c!=null) {
				try {
					_c.disconnect();
				} catch (Exception e) {
				}
			}			
		}
		return strm.toByteArray();
	}
	
    /** Cancels the connection if you want to stop fetching */
    public void cancel() {
        // Takes effect only between chunk reads or before downloadAndSave opens its connection; a
        // read already blocked is not interrupted.
        _cancelled=true;
    }
}
