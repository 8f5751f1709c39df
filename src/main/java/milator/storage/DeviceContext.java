/*
 * Prepares storage paths, display density and a device identifier for the whole process and keeps
 * them in static fields. prepareDeviceContext needs an Activity and adds the density step on top
 * of prepareDeviceContextNoUI, which works with a plain Context. Each method sets its flag only
 * after all of its steps succeed, so later calls return at once and a failed call can be retried.
 * The top directory must be prepared before the device id, because the stored fallback id file
 * lives inside it. Getters return the static values, which keep their defaults until preparation
 * runs.
 */
package milator.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.util.UUID;

import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.Pair;

public class DeviceContext
{
    private static String MILATOR_DIR = ".vmarinemaps_";
    private static String LEGACY_MILATOR_DIR = ".marinemaps_";
    private static String OPTIONS_FILE = "opts";
    /**
     * Public and mutable; it picks both the directory preparation path and the options file
     * location that getOptionsFileUrl returns.
     */
    public static boolean SCOPED_STORAGE_ENABLED = true;
    private static boolean _contextPrepared = false;
    private static boolean _contextPreparedNoUI = false;
    /**
     * Stays 1.0 until prepareScaleFactor succeeds; a failed display read leaves it unchanged.
     */
    private static float _density = 1.0f; // Default density.
    private static String _deviceId;
    /**
     * The device id without the AppType suffix.
     */
    private static String _legacyDeviceId = "";
    private static String _trackDirectory;
    private static String _legacyTopDirectory;
    /**
     * Only the scoped-storage path sets this; otherwise it stays "".
     */
    private static String _optsFileUrl = "";
    
    public static boolean prepareDeviceContext(Activity activity)
    {
        // Returns early once both the UI and non-UI steps have succeeded; if an earlier
        // prepareDeviceContextNoUI call already did the non-UI half, only the density is read
        // here.
        if (_contextPrepared)
            return true;
        if (!prepareDeviceContextNoUI(activity))
            return false;
        if (!prepareScaleFactor(activity))
            return false;
        _contextPrepared = true;
        Dbg.println("mbgl:DeviceContext prepared successfully.");
        return true;
    }
    
    public static boolean prepareDeviceContextNoUI(Context activity)
    {
        if (_contextPreparedNoUI)
            return true;
        // Order matters: prepareDeviceInfo looks for its id file under the directory this call
        // sets.
        if (!prepareTopDirectory(activity))
            return false;
        if (!prepareDeviceInfo(activity))
            return false;
        _contextPreparedNoUI = true;
        Dbg.println("mbgl:DeviceContextNoUI prepared successfully.");
        return true;
        
    }

    private static boolean prepareScaleFactor(Activity activity)
    {
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = activity.getWindowManager();
            Display d = wm.getDefaultDisplay();
            d.getMetrics(metrics);
            _density = metrics.density;
            // A density at or below zero or above 100 is replaced with 1.6; a reading of 2.0 is
            // kept as it is.
            if (_density <=  0 || _density > 100)
                _density = 1.6f;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        
        
    }
    
    public static float getDensityScaleFactor()
    {
        return _density;
    }
    
    private static boolean isInvalidDeviceId(String deviceId)
    {
        if (deviceId == null)
            return true;
        // The trim is local, so "  0 " counts as invalid here while the caller's value keeps its
        // spaces.
        deviceId = deviceId.trim();
        if (deviceId.equals("") || deviceId.equals("0"))
            return true;
        return false;
    }
    
    private static boolean prepareDeviceInfo(Context activity)
    {
        // Tries each source in turn and keeps the first valid one: the stored id file, the
        // telephony id, the secure ANDROID_ID setting, the system ANDROID_ID setting, and finally
        // a newly generated id written to the id file so the next start reads it back first.
        _deviceId = getFakeDeviceId();
        if (isInvalidDeviceId(_deviceId))
        {
           _deviceId = getAndroidIdUsingPhoneManager(activity);
           if (isInvalidDeviceId(_deviceId))
           {
              _deviceId = getAndroidIdUsingSecure(activity);
              if (isInvalidDeviceId(_deviceId))
              {
                  _deviceId = getAndroidIdDeprecated(activity);
                  if (isInvalidDeviceId(_deviceId))
                  {
                     _deviceId = createFakeDeviceId();
                     if (isInvalidDeviceId(_deviceId))
                        return false;
                  }
              }
          }
       }
    
       if (_deviceId == null)
          _deviceId = "";
       _legacyDeviceId = _deviceId;
       // For a raw id "abc" and a suffix "-x", getLegacyDeviceId returns "abc" and getDeviceId
       // returns "abc-x".
       _deviceId = _deviceId + AppType.getDeviceIdSuffix();
        
       return true;
    }
    
    private static final boolean TEST_FAKE_ID = false;
    private static final String TEST_FAKE_ID_VALUE = "0";
    
    
    /**
     * Returns the telephony device id, or an empty string if the device id
     * permission was denied or the id could not be read.
     */
    public static String getAndroidIdUsingPhoneManager(Context activity)
    {    
        String deviceId = null;
        boolean readPermission = true;
        try
        {
          if (readPermission)
          {
            PermissionPrefs perm = PermissionPrefs.getInstance(activity);
            // The telephony lookup is skipped, returning "", when the stored device-id preference
            // equals 1.
            readPermission = (perm.getDeviceIdPerms() != 1);
            if (!readPermission)
                return "";
          }
          TelephonyManager tmgr = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
          // A missing telephony service, a null id or any thrown exception all come back as "",
          // which the caller treats as invalid.
          deviceId = (tmgr != null) ? tmgr.getDeviceId() : "";
          if (deviceId == null)
              deviceId = "";
        }
        catch (Exception e)
        {
            deviceId = "";
        }
        return deviceId;
    }
    
    public static String getAndroidIdUsingSecure(Context activity)
    {
        String androidId = null;
        try
        {
          // Null and failures become "" so that prepareDeviceInfo moves on to the next source.
          androidId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
          if (androidId == null)
              androidId = "";
          
        }
        catch (Exception e)
        {
            androidId = "";
        }
        return androidId;
    }
     
    
    public static String getAndroidIdDeprecated(Context activity)
    {
        String androidId = null;
        try
        {
            androidId = Settings.System.
                 getString(activity.getContentResolver(), Settings.System.ANDROID_ID);
            if (androidId == null)
                androidId = "";
        }
        catch (Exception e)
        {
            androidId = "";
        }
        return androidId;
    }
    
    
    private static boolean prepareTopDirectory(Context activity)
    {
        if (SCOPED_STORAGE_ENABLED)
        {
            return prepareTopDirectoryScopedStorage(activity);
        }

        boolean sdExists = false;
        PermissionPrefs perm = PermissionPrefs.getInstance(activity);
        // External storage is checked only when the stored storage preference is not 1; otherwise
        // internal files storage is used from the start.
        boolean deny = (perm.getStoragePerms() != 1);
        if (deny)
            sdExists = getSdCardExists();
        if (sdExists)
        {
            _trackDirectory = 
                Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else
            _trackDirectory = activity.getFilesDir().getAbsolutePath();
        // The slash is added only when missing, so "/a/files" becomes "/a/files/.vmarinemaps_/"
        // below.
        if (_trackDirectory.endsWith("/") == false)
            _trackDirectory += "/";
        
        // -- check for directory existence.
        _trackDirectory += MILATOR_DIR + "/";
        boolean doesExist = false;

        // Creating the directory also serves as the existence check; the internal fallback below
        // is used if creation fails or write permission is not granted.
        doesExist = FileUtil.createDirectory(_trackDirectory);
        boolean hasWritePermission = (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!doesExist || !hasWritePermission)
        {
            // -- sdcard cannot be used. revert to using private internal memory.
            _trackDirectory = null;
            _trackDirectory = activity.getFilesDir().getAbsolutePath();
            if (_trackDirectory.endsWith("/") == false)
                _trackDirectory += "/";
            _trackDirectory += MILATOR_DIR + "/";
            doesExist = FileUtil.createDirectory(_trackDirectory);
            if (!doesExist)
                _trackDirectory = null;
        }
        // Failing here stops preparation, so the device id is never resolved and the NoUI flag
        // stays false.
        if (_trackDirectory == null)
            return false;
        try
        {
            // Swaps in the older directory name, so "/a/files/.vmarinemaps_/" becomes
            // "/a/files/.marinemaps_/"; only this non-scoped path sets the legacy directory, so
            // after scoped preparation it stays null.
            _legacyTopDirectory = _trackDirectory.replace(
                    MILATOR_DIR, LEGACY_MILATOR_DIR);
        }
        catch (Exception ex)
        {
        }
        return true;
        
    }


    private static boolean prepareTopDirectoryScopedStorage(Context activity)
    {
        boolean sdExists = false;
        PermissionPrefs perm = PermissionPrefs.getInstance(activity);
        boolean deny = (perm.getStoragePerms() != 1);
        if (deny)
            sdExists = getSdCardExists();
        if (sdExists)
        {
            // Uses the app-specific external directory rather than the shared storage root that
            // the non-scoped path uses.
            _trackDirectory =
                    activity.getExternalFilesDir(null).getAbsolutePath();
        }
        else
            _trackDirectory = activity.getFilesDir().getAbsolutePath();
        if (_trackDirectory.endsWith("/") == false)
            _trackDirectory += "/";

        // -- check for directory existence.
        _trackDirectory += MILATOR_DIR + "/";
        boolean doesExist = false;

        doesExist = FileUtil.createDirectory(_trackDirectory);
        boolean hasWritePermission = (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!doesExist || !hasWritePermission)
        {
            // -- sdcard cannot be used. revert to using private internal memory.
            _trackDirectory = null;
            _trackDirectory = activity.getFilesDir().getAbsolutePath();
            if (_trackDirectory.endsWith("/") == false)
                _trackDirectory += "/";
            _trackDirectory += MILATOR_DIR + "/";
            doesExist = FileUtil.createDirectory(_trackDirectory);
            if (!doesExist)
                _trackDirectory = null;
        }
        if (_trackDirectory == null)
            return false;

        // set the path for the opts file.
        _optsFileUrl = activity.getFilesDir().getAbsolutePath();
        if (_optsFileUrl.endsWith("/") == false)
            _optsFileUrl += "/";
        _optsFileUrl += OPTIONS_FILE;

        return true;
    }

    public static String getOptionsFileUrl()
    {
        if (SCOPED_STORAGE_ENABLED)
            return _optsFileUrl;
        else
            return getNonScopedOptionsFileUrl();
    }

    /**
     * Builds the path from the prepared top directory, so the top directory must already be set.
     */
    public static String getNonScopedOptionsFileUrl()
    {
        String path = getTopDirectory();
        if (path.endsWith("/") == false)
            path += "/";
        path += OPTIONS_FILE;
        return path;
    }

    public static String getOptionsFileName()
    {
        return OPTIONS_FILE;
    }

    /**
     * Works out the non-scoped directory the same way as prepareTopDirectory but creates nothing
     * and changes no state; the first value of the pair tells whether external storage was chosen.
     */
    public static Pair getNonScopedTopDirectory(Context activity)
    {
        boolean sdExists = false;
        PermissionPrefs perm = PermissionPrefs.getInstance(activity);
        boolean deny = (perm.getStoragePerms() != 1);
        if (deny)
            sdExists = getSdCardExists();
        String trackDirectory = null;
        if (sdExists)
        {
            trackDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else
            trackDirectory = activity.getFilesDir().getAbsolutePath();
        if (trackDirectory.endsWith("/") == false)
            trackDirectory += "/";
        
        trackDirectory += MILATOR_DIR + "/";
        return new Pair(new Boolean(sdExists), trackDirectory);
    }

    public static boolean hasWritePermsToSdCard(Context activity)
    {
        return (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
    
    public static boolean getSdCardExists()
    {
       // Only storage in the mounted state counts as present; read-only or unmounted states count
       // as absent.
       return(Environment.getExternalStorageDirectory() != null &&
              Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }
    
    public static String getTopDirectory()
    {
        return _trackDirectory;
    }
    
    public static String getLegacyTopDirectory()
    {
        return _legacyTopDirectory;
    }

    public static String getLegacyDeviceId()
    {
        return _legacyDeviceId;
    }
    
    public static String getDeviceId()
    {
        return _deviceId;
    }
    
  
    private static final String FAKE_ID_PREFIX = "bistllc_";
    private static final String FAKE_ID_FILE = ".bistidf";
    
    /**
     * Returns "" when no top directory is set, so the existence check in getFakeDeviceId fails.
     */
    private static final String getFakeIdFileUrl()
    {
        String path = "";
        if (_trackDirectory != null)
        {
           path = _trackDirectory;
           if (path.endsWith("/") == false)
               path += "/";
           path += FAKE_ID_FILE;
        }
        return path;
    } 
    
    public static final String getFakeDeviceId()
    {
        String path = getFakeIdFileUrl();
        
        if (FileUtil.exists(path))
        {
            // A null read deletes the file so that a fresh id can be created later; the content is
            // returned untrimmed.
            String FAKE_ID = FileUtil.readStringFromFile(path);
            if (FAKE_ID == null)
            {
                try
                {
                   FileUtil.deleteIOneFile(path);
                }
                catch (Exception e) {}
            }
            else 
               return FAKE_ID;
        }
        return "";
    } 
    
    private static final String createFakeDeviceId()
    {
        if (_trackDirectory == null)
           return "";
        String path = getFakeIdFileUrl();
        
        String FAKE_ID;
        try
        {
           // A random UUID behind a fixed prefix, written to disk before it is returned so later
           // starts reuse it.
           FAKE_ID = FAKE_ID_PREFIX + UUID.randomUUID().toString();
           FileUtil.writeStringToFile(path, FAKE_ID);
           return FAKE_ID;
        }
        catch (Exception e)
        {
           // If the write fails, any partial file is removed and "" is returned, which makes
           // prepareDeviceInfo fail.
           try { FileUtil.deleteIOneFile(path); } catch (Exception ex) {}
           return "";
        }
    }
    
}
