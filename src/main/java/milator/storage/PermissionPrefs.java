/*
 * Keeps two integer permission settings, storage and device id, in a small XML file named
 * ".permopt" in the app's files directory. The constructor starts from the defaults and then reads
 * the file: an attribute replaces its default only if it is present and parses as a decimal int.
 * The setters change memory only, and savePermissionPrefs writes both values back.
 * getAlreadyAskedForPerms turns true once the file has been parsed or a save has gone through.
 * getInstance keeps the first Context it receives, so later calls ignore their argument.
 */
package milator.storage;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import milator.util.FileUtil;

public class PermissionPrefs 
{
	public static final int DEFAULT_MINUS_SDCARD_STORAGE_PERMS = 1;
	public static final int DEFAULT_MINUS_TELEPHONY_DEVICEID_PERMS = 1;
	public static final int DEFAULT_STORAGE_PERMS = 0;
	public static final int DEFAULT_DEVICEID_PERMS = 0;
	
	private static PermissionPrefs _singleton = null;
	private static String PERMS_FILE_NAME = ".permopt";
	
	private static String STORAGE_PERMS_KEY = "stor";
	private static String DEVICEID_PERMS_KEY = "did";
	
	private int _storagePerms = DEFAULT_STORAGE_PERMS;
	private int _deviceidPerms = DEFAULT_DEVICEID_PERMS;
	private String _topPackageDir = "";
	
	private boolean _permsAsked = false;

	/**
	 * Adds a "/" only when it is missing, so "dir" and "dir/" both give "dir/.permopt".
	 */
	private String getPermsFileUrl()
	{
		String topDir = _topPackageDir;
		if (topDir == null)
			topDir = "";
		if (!topDir.endsWith("/"))
			topDir = topDir + "/";
		return topDir + PERMS_FILE_NAME;
	}
	
	private void readFromFile()
	{
		// When the read yields null, the defaults stay and the asked flag stays false.
		String xmlFileContents = FileUtil.readStringFromFile(getPermsFileUrl());
		if (xmlFileContents != null)
		{
			try 
			{
				InputStream is;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
	      is = new ByteArrayInputStream(xmlFileContents.getBytes("UTF-8"));
	      Document doc;
	      doc = db.parse(is);
	      Element rootEle = doc.getDocumentElement();
	      rootEle.normalize(); 
      
	      String storageAttrStr = rootEle.getAttribute(STORAGE_PERMS_KEY);
	      String devidAttrStr = rootEle.getAttribute(DEVICEID_PERMS_KEY);
      
    		// In DOM, getAttribute gives "" for an absent attribute, so the empty check keeps the
    		// default.
    		if (storageAttrStr != null && !storageAttrStr.equals(""))
  			{
    		  // A non-numeric value is ignored, and the value already set stays.
    		  try
    		  {
    		    _storagePerms = Integer.parseInt(storageAttrStr, 10);
    		  }
    		  catch (Exception e) {}
  			}  
    		if (devidAttrStr != null && !devidAttrStr.equals(""))
  			{
    		  try
    		  {
    		    _deviceidPerms = Integer.parseInt(devidAttrStr, 10);
    		  }
    		  catch (Exception e) {}
  			}  

    		// This is set even when neither attribute was present, as long as the XML parsed;
    		// malformed XML skips it.
    		_permsAsked = true;
	    }
		  catch (Exception e) 
			{
		  }
	  }
	}
	
	public void savePermissionPrefs()
	{
		StringBuffer sb = new StringBuffer();

		// With both values 0 this writes <options  stor="0" did="0" ></options>, which
		// readFromFile parses back.
		sb.append("<options ");
		sb.append(" " + STORAGE_PERMS_KEY + "=\"" + _storagePerms + "\"");
		sb.append(" " + DEVICEID_PERMS_KEY + "=\"" + _deviceidPerms + "\"");
		sb.append(" >");
		sb.append("</options>");
		String keyStr = sb.toString();		
		try
		{
			FileUtil.writeStringToFile(getPermsFileUrl(), keyStr);
			// The flag changes only if the write did not throw.
			_permsAsked = true;
		}
		catch (Exception e)
		{
		}
	}
	
	public PermissionPrefs(Context context)
	{
		_storagePerms = DEFAULT_STORAGE_PERMS;
		_deviceidPerms = DEFAULT_DEVICEID_PERMS;
		// The files directory path is fixed at construction, so the singleton keeps the first
		// Context's directory.
		_topPackageDir = context.getFilesDir().getAbsolutePath(); 
		_permsAsked = false;
		readFromFile();
	}
	
	public boolean getAlreadyAskedForPerms()
	{
		return _permsAsked;
	}
	
	public int getStoragePerms()
	{
		return _storagePerms;
	}
	
	public void setStoragePerms(int sp)
	{
		_storagePerms = sp;
	}

	public int getDeviceIdPerms()
	{
		return _deviceidPerms;
	}
	
	public void setDeviceIdPerms(int did)
	{
		_deviceidPerms = did;
	}
	
	public static PermissionPrefs getInstance(Context context)
	{
		if (_singleton == null)
		{
			_singleton = new PermissionPrefs(context);
		}
		return _singleton;
	}
}
