package milator.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class includes miscellaneous utility functions that deal
 * directly with the file system. Only the file system is under the
 * scope of the functions. No database operations are involved.
 */

public class FileUtil {

	public static boolean LEGACY_DATA_COPY_ENABLED = true;
	
	public final static boolean ALLOW_UNDERLYING_CHART_LAYER=false;

	public static boolean ALLOW_PROMPT_EXPORT = true;
	public static boolean AWS_FARM_TEST = false;
	public static boolean ENABLE_AUTO_ROUTE = true;
	public static boolean NEW_SHARING_ENABLED = true;
	public static boolean ALLOW_DEBUG_OPTIONS=false;
	public static final boolean SUPPORT_TOKEN_BASED_URLS = true;
	/**
	 * Default maximum length of a waypoint name for the autopilot.
	 */
	private static final int defaultMaxlenApName = 16;
	private FileUtil() {
	}

	/**
	 * Checks to see if the file exists
	 * 
	 * @param fPath the path of the file
	 * 
	 * @return true if the file exists, and false otherwise
	 */
	public static boolean exists(String fPath) {

		try {
			// A null path makes the File constructor throw, which is reported as false.
			return (new File(fPath)).exists();
		} catch (Exception e) {
			return false;

		}

	}

	/**
	 * Checks to see if the directory exists
	 * 
	 * @param fPath the path of the file
	 * 
	 * @return true if the directory exists, and false otherwise
	 */
	public static boolean directoryExists(String fPath) {
		try {
			File file = new File(fPath);

			return (file.exists() && file.isDirectory());
		} catch (Exception e) {
			return false;

		}

	}

	/**
	 * @param prefixPath
	 * @param fName
	 * @param suffix -for example, ".gpx"
	 * @return
	 * @throws FileNotFoundException, SecurityException
	 */
	public static FileOutputStream createFile(String prefixPath, String fName, String suffix)
		throws FileNotFoundException, SecurityException, IOException {

		// A slash is added only between prefix and name; e.g. "/sd", "track", ".gpx" gives
		// "/sd/track.gpx". The caller must close the returned stream.
		if (false == prefixPath.endsWith("/"))
			prefixPath += "/";

		String filepath = prefixPath + fName + suffix;

		File file = new File(filepath);

		FileOutputStream fos = new FileOutputStream(file);
		// Truncate the stream for cases when file exists.
		fos.getChannel().truncate(0);
		return fos;
	}

	/*
	* @param path The full path of the file including the filename.
	*/
	public static FileOutputStream createFile(String path)
		throws FileNotFoundException, SecurityException, IOException {

		File file = new File(path);

		FileOutputStream fos = new FileOutputStream(file);
		// Truncate the stream for cases when file exists.
		fos.getChannel().truncate(0);
		return fos;
	}


	/**
	 * Creates a single folder
	 *
	 * @param folder Full path of the folder to create. File name is not
	 *               allowed. Does not recursively create missing parent folders.
	 *               If a trailing "/" is missing, it would be added automatically.
	 * @return true if sucessful or folder already exists. false otherwise.
	 */
	public static boolean createDir(String folder) {

		//check for trailing /'s
		String fFolder = (folder.endsWith("/")) ? folder : (folder + "/");

		File f = new File(fFolder);
		try {
			if (f.exists() && f.isDirectory()) {
				return true;
			} else {
				// mkdir creates only the last level, so a missing parent makes this return false.
				return f.mkdir();
			}
		} catch (Exception e) {
			e.toString();
			boolean lRet = false;
			Log.e("FileUtil.createDir", e.toString());
			return lRet;
		}
	}

	/**
	 * Creates a folder recursively. Missing parent folders are created.
	 *
	 * @param folder Full path of the folder to create. File name is not
	 *               allowed. If a trailing "/" is missing, it would
	 *               be added automatically.
	 * @return true if sucessful or folder already exists. false otherwise.
	 */
	public static boolean createDirRecursive(String folder) {

		//check for trailing /'s
		String fFolder = (folder.endsWith("/")) ? folder : (folder + "/");

		File f = new File(fFolder);
		try {
			if (f.exists() && f.isDirectory()) {
				return true;
			} else {
				// mkdirs creates missing parents; if it fails partway, parents already created
				// remain.
				return f.mkdirs();
			}
		} catch (Exception e) {
			e.toString();
			boolean lRet = false;
			Log.e("FileUtil.createDirRecursive", e.toString());
			return lRet;
		}
	}


	/**
	 * If folder is actually a file, only the file will be deleted
	 *
	 * @param path full path of the folder
	 * @exception IOException
	 **/
	public static void deleteFolder(String path) throws IOException {
		try {

			File file = new File(path);

			if (file.exists()) {
				if (file.isDirectory()) {
					if (path.endsWith("/") == false) {
						path += "/";
					}

					// Children are deleted before their folder because File.delete() only removes
					// empty folders. If list() returns null, the resulting exception is rethrown
					// as an IOException like any other failure.
					String[] files = file.list();
					int count = files.length;
					for (int i = 0; i < count; i++) {
						deleteFolder(path + files[i]);
					}

					// the folder is empty now and can be deleted
					file.delete();
				} else {
					file.delete();
				}
			}

		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * If the file does not exist, nothing is done. The call is expected to only work for files.
	 * @param path
	 * @throws IOException
	 */
	public static void deleteIOneFile(String path ) throws IOException {

		try {

			File file = new File(path);

			if (file.exists()) {
					file.delete();
			}

		} catch (Exception e) {
			throw new IOException(e.toString());
		}

	}
	/*
	Replaces every character that is not alphanumeric with '_'.
	*/

	public static String makeFilesystemSafe(String badChars) {
		char[] theChars = badChars.toCharArray();
		for (int i = 0; i < theChars.length; i++) {
			// Only ASCII letters and digits survive; accented letters, dots and slashes all become
			// '_' and the length stays the same, e.g. "a b.gpx" gives "a_b_gpx". Because slashes
			// are replaced too, the result is a single name, not a path.
			if ((theChars[i] < 'a' || theChars[i] > 'z') &&
				(theChars[i] < 'A' || theChars[i] > 'Z') &&
				(theChars[i] < '0' || theChars[i] > '9')) {
				theChars[i] = '_';
		}

		}
		return new String(theChars);

	}


	public static boolean rename(String one, String two) {

		try {

			File file1 = new File(one);
			File file2 = new File(two);
			return file1.renameTo(file2);
		} catch (Exception e) {
			//do nothing
			return false;
		}

	}
	/**
	* Writes the string as UTF-8, replacing any previous contents of the file.
	*/
	public static void writeStringToFile(String fullPath, String sVal) throws IOException {

		FileOutputStream fout = null;

		try {

			File file = new File(fullPath);
			fout = new FileOutputStream(file);
			// truncate file
			fout.getChannel().truncate(0);
			// Failures are rethrown as IOException carrying only the original exception's text;
			// errors while closing are ignored.
			byte[] data = sVal.getBytes("UTF-8");
			fout.write(data,0,data.length);

		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {

			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public static boolean createDirectory(String fullPathDir) {
		return createDir(fullPathDir);
	}

	/**
	 * @return the file contents, or null if the file does not exist or cannot be read
	 */
	public static String readStringFromFile(String fullPath) {

		FileInputStream fis = null;

		try {

			int ch = -1;
			ByteArrayOutputStream str = new ByteArrayOutputStream();
			File file = new File(fullPath);

			if (file.exists() == false) {
				return null;
			}

			fis = new FileInputStream(file);

			byte[] a = new byte[256];

			while (-1 != (ch = fis.read(a))) {// to allow the initial read to be void

				// All bytes are collected first and decoded once with UTF-8 by name, as in
				// writeStringToFile.
				str.write(a, 0, ch);
			}

			return str.toString("UTF-8");

		} catch (Exception e) {
			return null;
		} finally {

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}

	}
	/**
	* Writes the bytes, replacing any previous contents of the file.
	*/

	public static void writeBytesToFile(String fname, byte[] buf) throws IOException {

		FileOutputStream fos=null;
		try {
			File file = new File(fname);
			fos = new FileOutputStream(file);
			fos.getChannel().truncate(0);
			fos.write(buf,0,buf.length);
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
	}
	/**
	* @return the file contents, or null if the file does not exist or cannot be read
	*/
	public static byte[] readBytesFromFile(String fname) {
		FileInputStream fis = null;
		try {

			int ch = -1;
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			File file = new File(fname);

			// A missing file gives null, while an existing empty file gives an empty array.
			if (file.exists() == false) {
				return null;
			}

			fis = new FileInputStream(file);
			byte[] a = new byte[256];

			while (-1 != (ch = fis.read(a))) {// to allow the initial read to be void
				bos.write(a, 0, ch);
			}
			return bos.toByteArray() ;

		} catch (Exception e) {
			return null;
		} finally {

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
	}
	/**
	* Reads a file in the BLC data format and converts it to a string.
	*/
	public static String readBlcTextFromFile(String fname) {

		byte[] a=readBytesFromFile(fname);
		if(null==a) {
			return null;
		}
		return StringUtil.BlcDataToNsString(a);

	}
	/**
	* Encrypts the string and writes it in the BLC data format.
	*
	*/
	public static void writeBlcTextToFile(String fname, String sVal) throws IOException {

		// A null string writes nothing and leaves any existing file unchanged.
		if(sVal != null){
			byte[] data = sVal.getBytes("UTF-8");
			EncryptionUtil.encrdecrinplace(data);
			FileUtil.writeBytesToFile(fname,data);
		}
	}

	/**
	 * The caller owns fileStream; only the input stream opened here is closed.
	 */
	private static void appendFile(OutputStream fileStream, String fPath)
		throws IOException {

		InputStream fis = null;

		try {

			File file = new File(fPath);
			if (false == file.exists()) {
				throw new IOException("Source file to append does not exist. " + fPath);
			}

			fis = new FileInputStream(file);

			byte[] a = new byte[256];
			int ch = -1;

			while (-1 != (ch = fis.read(a))) {// to allow the initial read to be void
				fileStream.write(a, 0, ch);
			}

		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}

	}
	/*!
	* Cats the files referenced by the second parameter and stores the result in the first one.
	* The location of input files is implied by the vector passed in.
	*/
	public static void CatFiles(String fPathTarget, Vector v)
		throws IOException {

		FileOutputStream fout = null;

		try {

			File file = new File(fPathTarget);
			fout = new FileOutputStream(file);
			// truncate file
			fout.getChannel().truncate(0);

			for (Enumeration e = v.elements(); e.hasMoreElements(); ) {

				String fPathIn = (String)e.nextElement();
				// A missing or unreadable input stops the concatenation with an IOException; the
				// target keeps whatever was appended before it. Elements must be String paths or
				// the cast fails.
				appendFile(fout, fPathIn);
			}

		} catch (Exception e) {

			throw new IOException(e.toString());
		} finally {

			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * the contents of the source are copied from beginning to end and the remaining
	 * contents in target (if exist) are erased. If the target file does not exist,
	 * it is created.
	 *
	 * @param fPathSource The file to copy from.
	 * @param fPathTarget The file to copy to.
	 */
	public static void CopyFile(String fPathSource, String fPathTarget)
		throws IOException {

		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {

			File fileOut = new File(fPathTarget);
			File file = new File(fPathSource);
			boolean targetExists = fileOut.exists();

			// Opening the stream creates or empties the target before the source is checked, so a
			// missing source still leaves an empty target behind.
			fos = new FileOutputStream(fileOut);

			// truncate file only if file exists
			if (targetExists) {
				fos.getChannel().truncate(0);
			}

			if (file.exists() == false) {
				throw new IOException("Source file does not exist.");
			}

			fis = new FileInputStream(file);

			byte[] a = new byte[256];
			int ch = -1;

			while (-1 != (ch = fis.read(a))) {// to allow the initial read to be void
				fos.write(a, 0, ch);
			}

		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {

			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public static void writeStringToOutputStream(String txt, OutputStream fos) throws IOException {

		try {
			fos.write(txt.getBytes("UTF-8"));
	}
		catch(Exception e){
			throw new IOException(e.toString());
		}
	}

	/**
	 * Creates all missing folders recursively.
	 *
	 * @param parentName Full path to parent where recursive folders are to be created.
	 * @param folders    String array containing ordered list of folders to recurively create
	 *                   under the parent.
	 * @return true if sucessful or folder already exists. false otherwise.
	 */
	public static boolean createDirsRecursively(String parentName, String[] folders) {

		//check for trailing /'s
		String fFolder = (parentName.endsWith("/")) ? parentName : (parentName + "/");

		// Levels are created one at a time; for parent "/sd" and {"a","b"} this creates "/sd/a/"
		// and then "/sd/a/b/". The parent must already exist, since createDir does not create
		// missing parents. The first level that cannot be created returns false, and levels
		// created before it stay.
		int count = folders.length;
		for (int i = 0; i < count; i++) {

			fFolder = fFolder + folders[i];
			fFolder = (fFolder.endsWith("/")) ? fFolder : (fFolder + "/");

			boolean created = createDir(fFolder);

			if (created == false)
				return false;
		}

		return true;
	}


	/**
	 * @param fileinfo
	 * 		Must contain a slash. A trailing slash is ignored.
	 * @return the part after the last slash
	 */
	public static String getFileNameFromUrl(String fileinfo) {
		if (fileinfo.endsWith("/"))
			fileinfo = fileinfo.substring(0, fileinfo.lastIndexOf('/'));

		int slashIdx = fileinfo.lastIndexOf('/');

		if (slashIdx == -1)
			throw new IllegalArgumentException("fileinfo must have a slash");

		return fileinfo.substring(slashIdx + 1);
	}

	/**
	 * Deletes everything inside the folder but keeps the folder itself.
	 * Nothing is done if the path is not an existing folder.
	 *
	 * @param path of folder
	 * @exception IOException
	 */
	public static void deleteFolderContents(String path) throws IOException {

		File file = new File(path);

		if (file.exists()) {
			if (file.isDirectory()) {

				// if path already has '/', this call will do nothing
				if (path.endsWith("/") == false) {
					path += "/";
				}

				// The folder itself is kept; each entry goes through deleteFolder, which handles
				// both files and subfolders.
				String[] files = file.list();
				int count = files.length;
				for (int i = 0; i < count; i++) {
					FileUtil.deleteFolder(path + files[i]);
				}
			}
		}
	}


	/**
	 * @param fileName
	 * @return size in bytes
	 */
	public static long getFileSize(String fileName) {

		File f = new File(fileName);
		// File.length() returns 0 for a missing file, so a missing file and an empty one look the
		// same.
		return f.length();
	}

	/**
	 * Retrieves the extension of the file. An extension includes the period
	 * as the first character - for example: .blclb
	 *
	 * @param fileName
	 * @return The extension if found. Null if not found or if an error occurs.
	 */
	public static String getExtensionFromName(String fileName) {
		try {
			// The last dot anywhere in the string counts, so "a.tar.gz" gives ".gz" and a dot in a
			// folder name, as in "/x.y/file", gives ".y/file". A name without a dot, or null,
			// gives null.
			int idx = fileName.lastIndexOf(".");
			if (idx != -1)
				return fileName.substring(idx);
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * @param fullPath -with the filename
	 * @return the asset contents, or null if it cannot be read
	 */
	public static String readStringFromAsset(Context context, String fullPath) {


		InputStream fis = null;

		try {

			// Only IOException is caught, so other failures such as a null context propagate.
			fis = context.getAssets().open(fullPath);

			byte[] a = new byte[256];
			int ch = -1;
			StringBuffer str = new StringBuffer();

			while (-1 != (ch = fis.read(a))) {// to allow the initial read to be void
				str.append(new String(a, 0, ch));
			}

			return str.toString();

		} catch (IOException e) {
			return null;
		} finally {

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/*!
	 * Renames the file or folder to a unique temporary name next to it
	 * and returns the new path.
	 */

	private static String moveToTemporaryDirectory(String sVal) throws IOException {

		try{
		// The trailing slash is dropped so the suffix extends the folder name itself; for example
		// "/data/maps/" becomes "/data/maps.tmp" followed by the current time in milliseconds.
		if(sVal.endsWith("/") == true){
			sVal = sVal.substring(0,sVal.length()-1);
		}
		String toPath=sVal+".tmp"+System.currentTimeMillis();
		File file = new File(sVal);
		File newFile = new File(toPath);
		if(file.renameTo(newFile) == false){
			throw new IOException("Error moveToTemporaryDirectory");
		}
		return toPath;
	}
		catch (Exception e)
		{
			throw new IOException(e.toString());
		}

	}

	/**
	 * Every existing folder is renamed first and only then deleted, so the original paths are free
	 * as soon as the renames finish, before any slow recursive delete starts. Paths that do not
	 * exist are skipped. If a rename fails, the exception stops the method before any deletion,
	 * and folders already renamed stay under their temporary names.
	 */
	public static void deleteFoldersAfterRename(Vector folderstoRename) throws IOException{

  Vector tempNames = new Vector();
  String aFolder;
  String tempName;
  //first rename all existing folders to temporary names
  for (Enumeration e1 = folderstoRename.elements(); e1.hasMoreElements();) {
      aFolder = (String) e1.nextElement();
      if(FileUtil.exists(aFolder) == true){
          tempName = FileUtil.moveToTemporaryDirectory(aFolder);
          tempNames.addElement(tempName);
      }
  }
  //Delete the temporary folders
  for (Enumeration e1 = tempNames.elements(); e1.hasMoreElements();) {
      aFolder = (String) e1.nextElement();
       FileUtil.deleteFolder(aFolder);
  }
}

private static boolean copyModifiedTime(File fileOrig, File fileNew) {
	try {
		return fileNew.setLastModified(fileOrig.lastModified());
	} catch (Exception e) {
		return false;
	}

}

private static void CopyFile(File fileSource, File fileTarget,boolean keepModifiedTime)
	throws IOException {

	FileInputStream fis = null;
	FileOutputStream fos = null;

	try {

		boolean targetExists = fileTarget.exists();

		fos = new FileOutputStream(fileTarget);

		// truncate file only if file exists
		if (targetExists) {
			fos.getChannel().truncate(0);
		}

		if (fileSource.exists() == false) {
			throw new IOException("Source file does not exist.");
		}

		fis = new FileInputStream(fileSource);

		byte[] a = new byte[256];
		int ch = -1;

		while (-1 != (ch = fis.read(a))) {// to allow the initial read to be void
			fos.write(a, 0, ch);
		}
		if(keepModifiedTime){
		copyModifiedTime(fileSource,fileTarget);
	}

	} catch (Exception e) {
		throw new IOException(e.toString());
	} finally {

		try {
			if (fos != null) {
				fos.close();
			}
		} catch (IOException e) {
		}

		try {
			if (fis != null) {
				fis.close();
			}
	} catch (IOException e) {}

	}
}

/**
 * Unlike the String overload, this one also copies the source's modification time to the target.
 */
public static void CopyFile(File fileSource, File fileTarget)
	throws IOException {
	CopyFile(fileSource, fileTarget,true);
}



private static void CopyFolder(File src, File dest,boolean keepModifiedTime, CancellationSignal cancellationSignal ) throws IOException{

	if(cancellationSignal != null && cancellationSignal.isCanceled() == true){
		return;
	}

	if(src.isDirectory()){
		//if directory not exists, create it
		if(!dest.exists()){
			dest.mkdirs();
		}

		//list all the directory contents
		String files[] = src.list();

		for (String file : files) {
			// Cancellation is checked before each entry; a cancelled copy returns without error
			// and leaves what was already copied in place.
			if(cancellationSignal != null  && cancellationSignal.isCanceled() == true){
				return;
			}
			//construct the src and dest file structure
			File srcFile = new File(src, file);
			File destFile = new File(dest, file);
			//recursive copy
			CopyFolder(srcFile,destFile,keepModifiedTime,cancellationSignal);
		}
		// The folder's time is set only after its children are copied, because creating files
		// inside dest updates its modification time and would overwrite an earlier setting.
		if(keepModifiedTime){
			copyModifiedTime(src,dest);
		}
	}else{
		//if file, then copy it
		if(cancellationSignal != null  && cancellationSignal.isCanceled() == true){
			return;
		}
		CopyFile(src,dest,keepModifiedTime);
	}
}

public static void CopyFolder(File src, File dest, CancellationSignal cancellationSignal ) throws IOException{
	CopyFolder( src, dest,true,cancellationSignal );
}

public static void CopyFolder(File src, File dest ) throws IOException{
	CopyFolder( src, dest,null );
}

private static String stringByRemovingUnsafeCharacters(String badString){
			String result;
			StringBuffer sb;
			int count;

			sb = new StringBuffer();
			char[] chars = badString.toCharArray();
			count = chars.length;
			// Unlike makeFilesystemSafe, characters outside [a-zA-Z0-9] are dropped rather than
			// replaced, so the length can shrink.
			for (int i = 0; i<count; i++){
				if((chars[i] >= 'a' && chars[i] <= 'z') ||
				 (chars[i] >= 'A' && chars[i] <= 'Z') ||
				 (chars[i] >= '0' && chars[i] <= '9')){
				 sb.append(chars[i]);
			   }
			}
			result = sb.toString();

			return result;
		}
public static String sanitizedWptNameForAutoPilot(String wptName, int idxWpt, int maxLen)
{
   String result;
	 String temp;

   /**
	* pass1: shorten to maxLen characters
	*/
	if(wptName == null || wptName.equals("")){
		temp = "WP"+idxWpt;
	}
	else{
		// Truncation happens before unsafe characters are removed, so the result can be shorter
		// than maxLen: "The Quick Brown Fox Jump" is cut to its first 16 characters "The Quick
		// Brown " and becomes "TheQuickBrown", 13 characters. A name made only of unsafe
		// characters gives an empty string, not the "WP" fallback.
		if(wptName.length() > maxLen)
			temp = wptName.substring(0,maxLen);
		else
			temp = wptName;
	}
	/**
	 * pass2: remove all non [a-zA-Z0-9] characters
	 */
	result = stringByRemovingUnsafeCharacters(temp);
	return result;
}
public static String sanitizedWptNameForAP(String wptName,int idxWpt){
		return sanitizedWptNameForAutoPilot(wptName,idxWpt, defaultMaxlenApName);
}

public static void testSanitizeWptName(){
	String[] aa = {
			"Man_",    "Man",
			"0123456789abcd_fghijk", "0123456789abcdf",
			null , "WP0",
			"Bist", "Bist",
			"The Quick Brown Fox Jump", "TheQuickBrown"
		};
	int len = aa.length;
  boolean somethingFailed = false;
	// Entries are input/expected pairs, so the array length must stay even; index 0 is used, so
	// null maps to "WP0".
	for(int i = 0; i < len; i+=2){
		String inp = aa[i];
		String ref = aa[i+1];
		String out = sanitizedWptNameForAP(inp, 0);
		if(out.equals(ref) == true)
    {
      Dbg.println(String.format("Test passed: inp=%s,out=%s",inp,out));
    }
		else
    {
      Dbg.println(String.format("Test failed: inp=%s,out=%s, ref=%s",inp,out,ref));
      somethingFailed = true;
    }
	}
  if(somethingFailed == false)
    Dbg.println("testSanitizeWptName:All tests passed");
}

}
