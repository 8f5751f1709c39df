package milator.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.SAXException;

import milator.storage.RestUrls;

/**
 * Posts form data over HttpURLConnection, either as multipart or URL-encoded. The connection and
 * streams live in fields so cancel() can close them from another thread, so one instance runs only
 * one post at a time.
 */
public class HttpPostUtil {
	HttpURLConnection _conn;
	OutputStream _os = null;
	InputStream _is = null;
	
	private Object _cancelObject=null;
	boolean _canModify=true;
	
	private static final String POST = "POST";
	private static String RAWFILE = "rawfile";
	private static String STATS_FILE = "statsfile";


	public HttpPostUtil() { }
	
	// boundary that is used in the multi-part request, AFAIK,
	// this can be anything as long as it doesn't collide
	// with the data in the file
	// Note: make this boundary unlikely to collide with any data
	// user might upload
	private static final String STR_BOUNDARY =
		"---------------------------7d273f7a0d3";
	
	/**
	 * Uses the platform default charset, unlike string values in writeParam, which are written as
	 * UTF-8.
	 */
	private static void writeBytes(OutputStream os, String str) 
	throws IOException
	{
		os.write(str.getBytes());
	}
	
	/**
	 * Expects the opening boundary line to be written already. Each part ends by writing the next
	 * boundary line, so parts can be chained directly.
	 */
	private void writeParam(String name, Object value, 
							OutputStream os, String boundary,
							String subType, String fileName) 
	throws IOException
	{
	/* Sample:
		--- ------- 1. Home Page -----
		27 - 3651378059
		Content - Disposition: form-data; name = "title"
		This is the title of the note that you are loading !
		--- ------- 1. Home Page -----
		27 - 3651378059
		Content - Disposition: form-data; name = "url"
		http://www.somewhere.example/home.html
		--- ------- 1. Home Page -----
		27 - 3651378059
		Content - Disposition: form-data; name = "fileToUpload"; filename = "myfile.zoo"
		Content - Type: application/octet-stream
		<Content of myfile.zoo goes HERE>
		--- ------- 1. Home Page -----
	*/
		String contentType=subType;

		// The stream is copied in 512-byte chunks until end of stream and is not closed here; the
		// caller owns it.
		if (value instanceof InputStream) {
			writeBytes(os, "Content-Disposition: form-data; name=\""+name+"\"; filename=\""+fileName+"\";\r\n");
			// A null or empty subType falls back to image/jpeg. The same type and fileName apply
			// to every file part in one request.
			if (contentType==null || contentType.equals("")) {
				contentType = "image/jpeg";
			}

			writeBytes(os, "Content-Type: " + contentType + "\r\n\r\n");
			
			InputStream is = (InputStream)value;
			byte[] b = new byte[512];
			int nRead = -1;
			while (-1 != (nRead = is.read(b))) {
				os.write(b, 0, nRead);
			}
			
			// write the boundary
			writeBytes(os, "\r\n--"+boundary+"\r\n");

		} 
		else if (value instanceof byte[]) {
			writeBytes(os, "Content-Disposition: form-data; name=\""+name+"\"; filename=\""+fileName+"\";\r\n");
			// in this case, we are uploading binary data
			if (contentType==null || contentType.equals("")) {
				contentType = "image/jpeg";
			}

			writeBytes(os, "Content-Type: " + contentType + "\r\n\r\n");
			os.write((byte[])value);
			
			// write the boundary
			writeBytes(os, "\r\n--"+boundary+"\r\n");
		} 
		else {
			// Any other value is cast to String. A ClassCastException here comes out of post() as
			// its IllegalArgumentException.
			writeBytes(os, "Content-Disposition: form-data; name=\""+name+"\"\r\n\r\n");
			os.write(((String)value).getBytes("UTF-8"));
			
			// write the boundary
	    	writeBytes(os, "\r\n--"+boundary+"\r\n");
		}				
	}

	
	/**
	 * Closes whatever post() has open, so a post blocked in I/O is typically ended with an
	 * exception. Each field is nulled so post()'s finally block skips it.
	 */
	public void cancel() {
		_cancelObject = new Integer(1); // anything but null indicates a cancel
		try {
			if (_is!=null) {
				_is.close();
				_is=null;
			}
		} catch (Exception e) {
		}
		
		try {
			if (_os!=null) {
				_os.close();
				_os = null;
			}
		} catch (Exception e) {
		}
		
		try {
			if (_conn!=null) {
				_conn.disconnect();
				_conn=null;
			}
		} catch (Exception e) {
		}
	}
	
	// if itemName is null, the results are returned as string
	// otherwise, the results are written to that path
	// and an empty string is returned
	public String post(String url, Vector params, 
			boolean doMultipart, String contentType,
			String fileName, String itemName)
	throws IOException, SAXException
	{
			FileOutputStream fout=null;
			
			try {
				// params holds Pair entries. For multipart, first is the String name and second is
				// a String, byte[] or InputStream.
				URL u = new URL(url);
				 // A non-HTTP URL fails this cast, and the failure is rethrown as
				 // IllegalArgumentException.
				 _conn = (HttpURLConnection)u.openConnection();

				_conn.setDoOutput(true);
				 _conn.setRequestMethod(POST);
				 String language_id = "en-US";
				  _conn.addRequestProperty("Content-Language", language_id);

				  // put in the correct multipart data type, if need be
				  if (doMultipart) {
					// set the content type, this needs to be
					// 'multipart/form-data; boundary=<boundary>'
		    	    String contentTypeStr = "multipart/form-data; boundary="+STR_BOUNDARY;
		    	    _conn.addRequestProperty("Content-Type", contentTypeStr);
				  }
				  
				 // Request properties must be set before this point, because getOutputStream
				 // connects.
				 _os = _conn.getOutputStream();
				 

			     if (doMultipart) {
			    	 // Opening boundary. Each writeParam call writes the boundary that follows its
			    	 // part.
			    	 writeBytes(_os, "--"+STR_BOUNDARY+"\r\n" );
			    	 for (Enumeration enumer = params.elements();
			    	 	enumer.hasMoreElements();) {
			    		 Pair p = (Pair)enumer.nextElement(); 
			    		 writeParam((String)p.first, p.second, _os,
			    				 STR_BOUNDARY, contentType, fileName);
			    	 }			    	 
			     } else {
			    	 // not multi-part, write out regular post encoding
			    	 String postString = UrlUtil.getUrlEncodedPostData(params);
			    	 _os.write(postString.getBytes());
			     }

	            _os.flush();
	            
	            // Sends the request and waits. Only 200 is accepted, so other 2xx codes also
	            // throw.
	            int responseCode = _conn.getResponseCode(); // just to make sure
	            if (responseCode!=HttpURLConnection.HTTP_OK) {
	            	throw new IOException("HTTP response code: " + responseCode);
	            }
	            
	            _is = _conn.getInputStream();
	            
	            // if itemName if not null, then write to that
	            // else return the string
	            if (itemName!=null) {
		            File f = new File(itemName);
	            	fout = new FileOutputStream(f);
	            	fout.getChannel().truncate(0);
	            	
	            	byte[] b = new byte[256];
	            	int nRead=-1;
            		while ((-1!=(nRead=_is.read(b)))) {
            			fout.write(b, 0, nRead);
            		}
        	    	// When the response is saved to itemName the result is always "". The finally
        	    	// block closes the file.
        	    	return "";
	            }
	            
	    		// put the content of the input stream
	    		// into a string
	    		ByteArrayOutputStream val = new ByteArrayOutputStream();
	    	    byte[] b = new byte[256];
	    		int nRead=-1;
	    		while ((-1!=(nRead=_is.read(b)))) {
	    			val.write(b,0,nRead);
	    		}
	    		String temp = val.toString();
	    		System.out.println(temp);
	            return temp;
			}
			catch (ClassCastException cce) {
				throw new IllegalArgumentException("Not an HTTP URL");
			}
			finally {
				// Closes the input, the output, the connection and then the file. Each close
				// swallows its own failure so the rest still run. The fields are nulled so a later
				// cancel() finds nothing.
				try {
					if (_is!=null) {
						_is.close();
						_is=null;
					}
				} catch (Exception e) {
				}
				
				try {
					if (_os!=null) {
						_os.close();
						_os = null;
					}
				} catch (Exception e) {
				}

				try {
					if (_conn!=null) {
						_conn.disconnect();
						_conn=null;
					}
				} catch (Exception e) {
				}
				if (fout!=null) {
					try {
						fout.close();
					} catch (Exception e) {
					}
				}
			}
	}

	/**
	 * Uploads a gpx file and an optional stats file as multipart parts, both sent as
	 * application/gzip named trk.gpx.gz, and returns the server's reply. Any failure, including
	 * the IllegalArgumentException from post(), reaches the caller as IOException built from the
	 * original's toString.
	 */
	public String uploadGpxFile(String gpxFile, String statsFile,
			String trackType, boolean isPrivate, String description) throws IOException {
        InputStream inputStream = null;
        InputStream statsInputStream = null;
		try {
			// open the local stats file, if any
			File f = null;
			// With a null statsFile no stats part is sent.
			if (statsFile!=null) {
				try {
					f = new File(statsFile);
					statsInputStream = new FileInputStream(f);				
				} catch (ClassCastException cce) {
					throw new IllegalArgumentException("Not an HTTP URL");
				} catch (Exception e) {
					throw new IOException(e.toString());
				}
			}
			
			// open the local gpx file and upload it
			try {
				f = new File(gpxFile);
				inputStream = new FileInputStream(f);

				RestUrls restUrls = RestUrls.getInstance();
				Vector vec = restUrls.getParametersForExport(trackType, isPrivate, description);
				// The signature is computed before the real stream pairs are appended. The
				// placeholder pairs must mirror the file parts actually sent, so the stats
				// placeholder is added only when that file was opened.
				if (FileUtil.NEW_SHARING_ENABLED) {
					// To calculate the signature we need to add dummy pairs for the files.
					Vector extraPairs = new Vector();
					extraPairs.addElement( new Pair(RAWFILE, "trk.gpx.gz") );
					if (statsInputStream!=null)
						extraPairs.addElement( new Pair(STATS_FILE, "trk.gpx.gz") );
					vec.addElement( restUrls.getSignaturePair(vec,extraPairs) );
				}
				
				vec.addElement(new Pair(RAWFILE, inputStream));
				
				if (statsInputStream!=null)
					vec.addElement(new Pair(STATS_FILE, statsInputStream));
				
				String responseString = this.post(
						RestUrls.getInstance().getGpxPostUrl(), vec, true, "application/gzip", "trk.gpx.gz",null);
				
				// This drops the references to the streams; the finally block closes them.
				vec.removeAllElements();
				return responseString;
			}
			catch (ClassCastException cce) {
				throw new IllegalArgumentException("Not an HTTP URL");
			}
			catch (Exception e) {
				throw new IOException(e.toString());
			}
		}
		finally {
			// Closed here because writeParam never closes the streams it copies.
			if (inputStream!=null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			if (statsInputStream!=null) {
				try {
					statsInputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
