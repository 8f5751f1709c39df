/*
 * Copies the old, non-scoped top folder and options file into scoped storage on a background
 * thread, then writes a marker file in the app's internal files directory so the copy is not
 * repeated. execute (or run) creates a cancellation signal and runs the steps in order: prepare
 * the scoped device context, copy the options file, copy the folder, write the marker. It then
 * reports through the listener. Each step catches its own failure and sets the error fields, and
 * the later steps still run. cancel sets a flag and forwards to the signal, which only the folder
 * copy receives.
 */
package milator.migratetoscoped;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.CancellationSignal;
import milator.util.FileUtil;
import milator.util.Pair;

class CopyToScoped implements Runnable, Cancellable
{
    /**
     * Shared by every step: a failing step sets _err and rebuilds the message from its step name,
     * the earlier message and the exception text.
     */
    private String _errMsg;
    private boolean _err;
    private boolean _cancelled;
    /**
     * Assigned in execute, not in the constructor, so a cancel before execute only sets
     * _cancelled.
     */
    private CancellationSignal _cancelSignal = null;
    private Context _context;
    private CopyToScopedListener _listener;
    /**
     * Marker name, resolved against the app's internal files directory rather than the scoped top
     * directory.
     */
    private static String DATA_COPIED_FILENAME = "scopedmig.txt";

    CopyToScoped(Context context, CopyToScopedListener listener)
    {
        _context = context;
        _listener = listener;
    }
    private void setUpScoped() throws IOException
    {
        // Throwing lets executeBody record this step as failed in the same way as the copy steps.
        boolean scopedReady = DeviceContext.prepareDeviceContextNoUI(_context);
        if (!scopedReady)
        {
            throw new IOException("DeviceContext for new scoped storage could not be prepared");
        }
    }

    private void copyTopFolder() throws IOException
    {
        Pair tdInfo = DeviceContext.getNonScopedTopDirectory(_context);
        boolean tdExists = false;
        String tdPath = null;
        // first says whether an old top directory is known, and second is read as its path only in
        // that case.
        if ((Boolean)tdInfo.first == true)
        {
            tdPath = (String)tdInfo.second;
            tdExists = FileUtil.directoryExists(tdPath);
        }
        if (tdExists)
        {
            String newTopDir = DeviceContext.getTopDirectory();

            // The only step that receives the signal, so cancel can stop this copy but not the
            // options file copy.
            FileUtil.CopyFolder(new File(tdPath), new File(newTopDir),
                    _cancelSignal);
        }
    }
    private void copyPrefsFile() throws IOException
    {
            Pair tdInfo = DeviceContext.getNonScopedTopDirectory(_context);
            boolean tdExists = false;
            if ((Boolean)tdInfo.first == true)
            {
                String tdPath = (String)tdInfo.second;
                // Adds a trailing slash so the options file name joins onto the directory, e.g.
                // /a/b becomes /a/b/ plus the name.
                if (!tdPath.endsWith("/"))
                    tdPath += "/";
                String optionsFileUrl = tdPath + DeviceContext.getOptionsFileName();
                tdExists = FileUtil.exists(optionsFileUrl);
                if (tdExists)
                {
                    //now create the new one
                    String scopedOptionsFileUrl = DeviceContext.getOptionsFileUrl();
                    File optionsFile = new File(optionsFileUrl);
                    FileUtil.CopyFile(optionsFile, new File(scopedOptionsFileUrl));

                    // Makes the preferences singleton read the newly copied options file.
                    TrackStorePreferences.getInstance().reload();
                }
            }
    }
    /**
     * Package-visible so the helper can write the marker outside execute; failures go into the
     * error fields instead of propagating.
     */
    void createDoneFileAction()
    {
        try
        {
            createDoneFile();
        }
        catch (Exception e)
        {
            _err = true;
            _errMsg = "createDoneFile" + _errMsg +  e.toString();
        }
    }
    private void executeBody()
    {
        // A marker from an earlier run skips every step, and execute then reports with the error
        // fields untouched.
        if (getOldDataAlreadyCopied(_context))
        {
            return;
        }
        try
        {
            // A failure here is recorded, but the copy steps below still run.
            setUpScoped();
        }
        catch (Exception e)
        {
            _err = true;
            _errMsg = "setUpScoped" + _errMsg + e.toString();
        }
        try
        {
            //this is not cancellable
            copyPrefsFile();
        }
        catch (Exception e)
        {
            _err = true;
            _errMsg = "copyPrefsFile" + _errMsg +  e.toString();
        }
        try
        {
            copyTopFolder();
        }
        catch (Exception e)
        {
           _err = true;
            _errMsg = "copyTopFolder" + _errMsg +  e.toString();
        }

        //need to create this regardless of what happened
        createDoneFileAction();
    }
    public void cancel()
    {
        _cancelled = true;
        if (_cancelSignal != null)
            _cancelSignal.cancel();
    }
    private boolean getCancelled()
    {
        return _cancelled;
    }
    /**
     * A cancelled run reports no error even if steps failed, so the listener cannot tell a cancel
     * from success by these arguments.
     */
    private void issueCallBack()
    {
        if (_listener != null)
        {
            if (!getCancelled())
            {
                _listener.copyToScopedFinished(_err, _errMsg);
            }
            else
                _listener.copyToScopedFinished(false, "");//cancelled - no error exists!
        }
    }
    public void execute()
    {
        try
        {
            // Assigned before the body so cancel can reach the folder copy of this run.
            _cancelSignal = new CancellationSignal();
            executeBody();
            issueCallBack();
        }
        catch (Exception e)
        {
            // Catches anything escaping the body or the first callback and reports it, though a
            // cancelled run still reports no error.
            _err = true;
            _errMsg+= e.toString();
            issueCallBack();
        }
    }
    @Override
    public void run()
    {
        execute();
    }
    public interface CopyToScopedListener
    {
        public void copyToScopedFinished(boolean err, String errMsg);
    }

    /**
     * Builds the marker path, e.g. a files directory /d/files gives /d/files/scopedmig.txt.
     */
    private static String getDataCopiedFileUrl(Context context)
    {
        String fn = context.getFilesDir().getAbsolutePath();
        if (!fn.endsWith("/"))
            fn += "/";
        fn += DATA_COPIED_FILENAME;
        return fn;
    }
    private void createDoneFile() throws IOException
    {
        String fileUrl = getDataCopiedFileUrl(_context);
        FileUtil.writeStringToFile(fileUrl, "DONE");
    }
    /**
     * Static so the helper can check the marker before creating a copier; only the file's
     * existence matters, not its contents.
     */
    public static boolean getOldDataAlreadyCopied(Context context)
    {

        String fileUrl = getDataCopiedFileUrl(context);
        return FileUtil.exists(fileUrl);
    }
}
