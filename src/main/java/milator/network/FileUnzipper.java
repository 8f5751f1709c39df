/*
 * Extracts each queued zip archive into its target directory and creates parent directories as
 * entries need them. Each file is written fresh, except when merging is on and a file with the
 * same name ending in PNG_EXTSNSION already exists; the decoded image is then merged into that
 * existing file. Callers queue pairs with addFileToUnzip. run or runForCurrentThread then extracts
 * and reports the outcome to the watcher, while execute extracts silently and leaves the result in
 * getErrorFlag and getErrorMessage. The first failing archive stops the loop, and cancel is
 * checked between archives and between entries.
 */
package milator.network;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import milator.util.BitmapUtil;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.StringUtil;

public class FileUnzipper implements Runnable, Cancellable {
    /**
     * Only entries whose target path ends with this suffix can be merged instead of copied.
     */
    private static final String PNG_EXTSNSION = ".ext";
    private static final String DIRECTORY_DELIMITER = "/";
    private boolean _errorOcurred;
    private String _errorStr;
    private FileUnzipperWatcher _watcher;
    private Vector  _sourceTargetPairsV;
    private boolean _cancelled;
    /**
     * The field is static, so setMergePngs on any instance changes the mode for every FileUnzipper
     * in the process.
     */
    private static boolean _mergePngs;

    public FileUnzipper(FileUnzipperWatcher watcher) {
        _watcher = watcher;
        _errorOcurred = false;
        _errorStr = "";
        _sourceTargetPairsV = new Vector();
        _cancelled = false;
    }

    public void setMergePngs(boolean mergePngs) {
        _mergePngs = mergePngs;
    }

    /**
     * The slash is added because target paths are later built by plain concatenation with entry
     * names. For example, "out" and "a/b.txt" must give "out/a/b.txt".
     */
    public void addFileToUnzip(String sourceZipFile, String targetDir) {
        if (!targetDir.endsWith(DIRECTORY_DELIMITER)) {
            targetDir += DIRECTORY_DELIMITER;
        }
        _sourceTargetPairsV.addElement(new Pair(sourceZipFile, targetDir));
    }

    /**
     * Exceptions that are not IOException, for example from decoding, are rewrapped as IOException
     * so unzipFile handles every failure in its one catch. The bitmap is decoded from the zip
     * stream positioned at the current entry.
     */
    private void mergeFile(String targetFileUnzip, InputStream is) 
        throws IOException {
        try {
            BitmapUtil.mergeBitmapToFile(
                    targetFileUnzip, BitmapFactory.decodeStream(is));
        } catch (IOException ce) {
            throw ce;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    private void copyFile(String targetFileUnzip, InputStream is) 
    throws IOException{
        FileOutputStream fos = null;
        try {
            File targetF = new File(targetFileUnzip);
            fos = new FileOutputStream(targetF);
            fos.getChannel().truncate(0);
            byte[] data = new byte[256];
            int readLength = 0;
            // For a ZipInputStream, read returns -1 at the end of the current entry rather than
            // the whole archive, so exactly one entry is copied.
            while (-1 != (readLength = is.read(data))) {
                fos.write(data, 0, readLength);
            }
        } catch (Exception e) {
            throw new IOException(e.toString());
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Both paths are made canonical, so ".." segments are resolved before they are compared. The
     * entry passes if it names the directory itself or lies beneath it. The separator is appended
     * to the base so that, for example, base "/data/out" does not accept "/data/outside/x".
     */
    private static boolean isWithinDir(String dir, String entryName)
        throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(dir, entryName).getCanonicalPath();
        if (target.equals(base)) {
            return true;
        }
        String prefix = base.endsWith(File.separator)
            ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private void unzipFile(String sourceZipFile, String targetDir) {
        ZipInputStream zis = null;
        InputStream fis = null;
        try {
            File zfile = new File(sourceZipFile);
            fis = new FileInputStream(zfile);
            zis = new ZipInputStream(fis);
            ZipEntry entry = null;
            String prevEntryDirName = null;
            // prevEntryDirName holds the parent directory of the last entry that had one, so
            // consecutive entries in the same folder skip the disk check.
            while (null != (entry = zis.getNextEntry())) {
                if (getCancelled()) {
                    return;
                }

                String entryName = entry.getName();
                // A rejected entry aborts this archive and, through runBody, all archives queued
                // after it. Files already written stay on disk.
                if (!isWithinDir(targetDir, entryName)) {
                    throw new IOException(
                            "Invalid entry path " + entryName);
                }

                /**
                 * If I see "abc/xyz.png" and 
                 * "abc/def.png", I want to check
                 * "target/abc" dir exists only once.
                 */
                String entryDirName = null;
                int length = entryName.length();
                int lastDirectoryDelimiterIndex = 
                    entryName.lastIndexOf('/');
                // A directory entry such as "abc/" has its last slash at index 3, so entryDirName
                // becomes "abc" and the directory is created here before the skip below.
                if (-1 == lastDirectoryDelimiterIndex) {
                    /**
                     * If iter entry has no directory parts, 
                     * then none of zipped files need to be checked
                     * for their parent dirs.
                     */
                    entryDirName = null;
                } else {
                    boolean checkIfParentDirExists = true;

                    entryDirName = entryName.substring(
                            0, lastDirectoryDelimiterIndex);

                    // Only a directory different from the previous entry's is looked up on disk,
                    // and it is created only when it is missing.
                    if ((null != prevEntryDirName)
                            && prevEntryDirName.equals(entryDirName)) {
                        checkIfParentDirExists = false;
                    } else {
                        String candidateDirStr = 
                            targetDir + entryDirName;
                        if (!candidateDirStr.endsWith(
                                    DIRECTORY_DELIMITER)) {
                            candidateDirStr += DIRECTORY_DELIMITER;
                        }
                        if (FileUtil.exists(candidateDirStr)) {
                            checkIfParentDirExists = false;
                        } else {
                            checkIfParentDirExists = true;
                        }
                    }
                    if (checkIfParentDirExists) {
                        // The entry's directory path is split on "/" and created beneath
                        // targetDir; a failure aborts the archive.
                        if (!FileUtil.createDirsRecursively(
                                    targetDir, 
                                    StringUtil.split(entryDirName, "/"))) {
                            throw new IOException(
                                    "Error creating dirs for " + entryName);
                        }
                    }
                    prevEntryDirName = entryDirName;
                }

                /**
                 * Skip the checking of directory again
                 */
                if (entry.isDirectory()) {
                    continue;
                }


                String targetFileUnzip = targetDir + entryName;

                /**
                 * If the file already exists, 
                 * do not unzip, instead update its pixels with that 
                 * being unzipped.
                 * If the source file is not of image type, 
                 * use the other alternative. 
                 */
                boolean mustCopy = true;

                // Merging needs all three conditions. In every other case the entry is copied,
                // which overwrites any existing file.
                boolean mustMerge =
                    (_mergePngs 
                     && 
                     targetFileUnzip.endsWith(PNG_EXTSNSION)
                     && 
                     FileUtil.exists(targetFileUnzip));

                if (!mustMerge) {
                    mustCopy = true;
                } else {
                    mustCopy = false;
                }

                // This second cancel check keeps a file write from starting when cancel was set
                // during the directory work above.
                if (getCancelled()) {
                    return;
                }

                if (mustCopy) {
                    // The watcher is told about each entry before it is written. A merge is
                    // announced with the prefixed name.
                    _watcher.unzippingEntry(entryName);
                    copyFile(targetFileUnzip, zis);
                } else {
                    _watcher.unzippingEntry("Mosaicing " + entryName);
                    mergeFile(targetFileUnzip, zis);
                }
            }
        } catch (Exception e) {
            // Only the exception's text is kept. The early returns on cancel leave the error flag
            // false, so a cancelled run reports success to the watcher.
            _errorStr = e.toString();
            _errorOcurred = true;
        } finally {
            if (null != zis) {
                try {
                    zis.close();
                } catch (Exception ioe) { }
            }
            if (null != fis) {
                try {
                    fis.close();
                }  catch (Exception ioe) { }
            }
        }
    }

    private void runBody() {
        Enumeration e = _sourceTargetPairsV.elements();
        while (e.hasMoreElements()) {
            Pair p = (Pair) e.nextElement();
            String sourceZipFile = (String) p.first;
            String targetDir = (String) p.second;
            if (getCancelled()) {
                return;
            }
            unzipFile(sourceZipFile, targetDir);
            // Stops at the first archive that fails and leaves the remaining pairs unextracted.
            if (_errorOcurred) {
                break;
            }
        }
    }

    /**
     * Extracts on the calling thread, then calls unzippingFinished once with the error flag and
     * message.
     */
    public void runForCurrentThread() {
        runBody();
        if (_errorOcurred) {
            _watcher.unzippingFinished(true, _errorStr);
        } else {
            _watcher.unzippingFinished(false, "");
        }
    }

    public void run() {
        runForCurrentThread();
    }

    /**
     * Does not call unzippingFinished, although unzippingEntry is still called for each entry;
     * callers read the error getters afterwards.
     */
    public void execute() {
        runBody();
    }

    public boolean getErrorFlag() {
        return _errorOcurred;
    }

    public String getErrorMessage() {
        return _errorStr;
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * Only sets the flag. Extraction stops at the next check, so a file already being written is
     * finished first.
     */
    public void cancel() {
        _cancelled = true;
    }
}
