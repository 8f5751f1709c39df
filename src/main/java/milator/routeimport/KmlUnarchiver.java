package milator.routeimport;

import milator.network.FileUnzipper;
import milator.network.FileUnzipperWatcher;
import milator.util.Cancellable;
import milator.util.FileUtil;

/**
 * Extracts a .kmz archive into a directory with a FileUnzipper on the calling thread and records
 * the first entry whose name ends in ".kml". The result goes to the listener's unarchiveResults.
 * It is an error when the directory cannot be created, the unzipper reports one, or no .kml entry
 * is seen.
 */
public class KmlUnarchiver implements Cancellable, Runnable, FileUnzipperWatcher {

  private String _kmzFileUrl;
  private String _unarchiveDirUrl;
  private String _kmlFileUrl;
  private boolean _cancelled;
  private boolean _err;
  private String _errMsg;
  private KmlUnarchiveListener _listener;
  private FileUnzipper _fuz;

  public KmlUnarchiver (KmlUnarchiveListener listener,
                        String unarchiveDirUrl, String kmzFileUrl) {
    _listener = listener;
    _unarchiveDirUrl = unarchiveDirUrl;
    _kmzFileUrl = kmzFileUrl;
    _cancelled = false;
    _err = false;
    _errMsg = "";
    _kmlFileUrl = "";
    _fuz = null;
  }

  public boolean getCancelled() { return _cancelled; }

  public void cancel() {
    _cancelled = true;
    try {
      if (_fuz != null) {
        _fuz.cancel();
      }
    } catch (Exception e) {}
  }

  /**
   * Only the first entry ending in ".kml" is kept, and the match is case-sensitive. The directory
   * URL is joined to the entry name with no separator added.
   */
  public void unzippingEntry(String entryName) {
    if (!_kmlFileUrl.equals("")) {
      return;
    }
    if (entryName == null) {
      return;
    }
    if (entryName.endsWith(".kml")) {
      _kmlFileUrl = _unarchiveDirUrl + entryName;
    }
  }

  /**
   * The unzipper's result replaces _err and _errMsg; executeBody checks them after the run
   * returns.
   */
  public void unzippingFinished (boolean err, String errMsg) {
    _err = err;
    _errMsg = errMsg;
  }

  private void executeBody() {
      boolean status = FileUtil.createDir(_unarchiveDirUrl);
      if (!status) {
        _err = true;
        _errMsg = "Error creating KMZ unarchive directory:" +
          _unarchiveDirUrl;
        return;
      }
      _fuz = new FileUnzipper(this);
      // Disable PNG merging
      _fuz.setMergePngs(false);
      _fuz.addFileToUnzip(_kmzFileUrl, _unarchiveDirUrl);
      // Runs synchronously, so the unzippingEntry and unzippingFinished callbacks have finished
      // before the checks below.
      _fuz.runForCurrentThread(); // Directly run this operation in this thread
      if (!_err) {
        if (_kmlFileUrl.equals("")) {
          _err = true;
          _errMsg = "No KML file found in the .kmz archive";
        }
      }
  }


  /**
   * Notifies the listener unless cancelled; an exception is appended to the message and reported
   * as an error with whatever .kml path was found.
   */
  public void execute() {
    try {
      executeBody();
      if (!getCancelled()) {
        _listener.unarchiveResults(_kmlFileUrl, _err, _errMsg);
      }
    } catch (Exception e) {
      if (!getCancelled()) {
        _err = true;
        _errMsg += e.toString();
        _listener.unarchiveResults(_kmlFileUrl, _err, _errMsg);
      }
    }
  }

  public void run() {
    execute();
  }
}
