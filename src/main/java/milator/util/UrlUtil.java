package milator.util;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStorePreferences;

/**
 * This is a class which contains various helpful url utilities.
 */
public class UrlUtil {

	/**
	 * If encoding throws, the raw string is used. URLEncoder turns spaces into '+'.
	 */
	private static String getEncodedValue(String in) {
		String out = in;
		try {
			out = URLEncoder.encode(in, "UTF-8");
		} catch (Exception e) {
			// treat as plain string then...
		}
		return out;
	}

	/**
	 * Elements must be Pairs of String key and value, or the casts fail. An empty vector gives "".
	 */
	public static String getUrlEncodedPostData(Vector keyValueVector) {
		StringBuffer sb = new StringBuffer();

		boolean bFirstTime = true;
		Enumeration elem = keyValueVector.elements();
		while (elem.hasMoreElements()) {
			Pair apair = (Pair) elem.nextElement();
			String key = (String) apair.first;
			String value = (String) apair.second;
			// A null value is sent as "key=" instead of the text "null".
			if (value == null) {
				value = "";
			}
			if (bFirstTime == false) {
				sb.append("&");
			}

			bFirstTime = false;

			sb.append(getEncodedValue(key));
			sb.append("=");
			sb.append(getEncodedValue(value));

		}
		return sb.toString();
	}

	/**
	 * The server setting: with -Dmilator.server=host:port (a server of this machine) every request
	 * goes to that server, over http, instead of to the fixed hosts the code names.
	 */
	public static final String SERVER_SETTING = "milator.server";

	public static String host(String fixedHost) {
		String server = System.getProperty(SERVER_SETTING);
		return server == null ? fixedHost : server;
	}

	/**
	 * 
	 * @param host
	 *            host portion
	 * @param port
	 *            port portion and if port<=0 then it will not be appended
	 * @param path
	 *            something like /php/myphp.php
	 * @param postDataCollection
	 *            Collection of pairs where first is key and second is value.
	 */
	public static String buildUrl(String host, int port, String path, Vector postDataCollection) {
		StringBuffer sb = new StringBuffer();

		// The scheme follows the stored preference (or the server setting) on every call.
		sb.append(getHttpOrHttps() + "://");

		sb.append(host(host));

		if (port > 0 && System.getProperty(SERVER_SETTING) == null) {
			sb.append(":");
			sb.append(port);
		}

		// The path is appended as given, so it needs its leading '/'.
		if (path != null) {
			sb.append(path);
		} else {
			sb.append("/");
		}

		// The pairs go into the query string. An empty collection adds no '?' and appends "".
		if (postDataCollection != null) {
			if (postDataCollection.size() > 0) {
				sb.append("?");
			}
			sb.append(getUrlEncodedPostData(postDataCollection));
		}

		return sb.toString();
	}

	public static String getHttpOrHttps() {
		if (TrackStorePreferences.getInstance().getUseHttpUrls()
				|| System.getProperty(SERVER_SETTING) != null) {
			return "http";
		}
		return "https";

	}

	/**
	 * A null address throws. Only the part after the first '@' is checked, and the '@' cannot be
	 * the first character.
	 */
	public static boolean isValidEmailAddress(String emailAddr) {
		int at = emailAddr.indexOf("@");

		if (at <= 0) {
			return false;
		}
		try {
			emailAddr = emailAddr.substring(at + 1, emailAddr.length());
		} catch (Exception ex) {
		}

		if (emailAddr.indexOf("..") >= 0) {
			return false;
		}
		int lastDot = emailAddr.lastIndexOf('.');
		if (lastDot == -1) {
			return false;
		}
		return true;

	}

}
