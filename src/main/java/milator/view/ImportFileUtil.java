/*
 * Runs GPX/KML route imports from a local file, a web URL or a content Uri, driving a chain of
 * dialogs on the host activity. Downloads and parsing each run on their own thread. Their
 * completion callbacks, downloadFinished and fileImported, hop back to the UI thread before
 * touching dialogs. A finished download feeds importFile, which picks GpxParser or KmlParser from
 * the path and ends in a success or failure info dialog. The running downloader and parser are
 * kept in fields so OnActivityPause can cancel them. Dialog ids are used by convention: 0
 * progress, 1 info, 4 URL input, 5 source choice, and 9 is dismissed when a file is selected.
 */
package milator.view;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import milator.appirater.FeatureFlag;
import milator.mbglintf.HelloActivity;
import milator.network.AsynchronousFileDownloader;
import milator.network.FileDownloader;
import milator.routeimport.FileImportListener;
import milator.routeimport.GpxParser;
import milator.routeimport.KmlParser;
import milator.routeimport.RouteDb;
import milator.storage.DeviceContext;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Pair;

public class ImportFileUtil implements FileImportListener, FileDownloader {
    /**
     * Host activity; every dialog is prepared and shown through it, and it also supplies the UI
     * thread and the content resolver.
     */
    private ActivityWithBuiltInDialogs _activity;
    
    private static final int IMPORT_FROM_FILE_MODE = 0;
    private static final int IMPORT_FROM_WEB_MODE = 1;
    
    /**
     * Shared by the in-app error dialog and getUnsupportedFileFormatError, so both import paths
     * show the same text.
     */
    private static String s_supportFileFmtMessage = 
        "Only GPX and KML files are supported for import.";
     
    
    /**
     * Order matters: index 0 leads to importFromDevice and index 1 to importFromWeb in
     * importGpxKmlUsing.
     */
    private static String[] IMPORT_CHOICES = {
    	"Import from File", 
    	"Import from Web"
	}; 
    
    
    /**
     * Current download, kept only so OnActivityPause can cancel it; null before any download and
     * after a pause.
     */
    private AsynchronousFileDownloader _asfd;
    /**
     * Parser currently running, held as Cancellable so the progress dialog and OnActivityPause can
     * stop it.
     */
    private Cancellable _cancellableFileImporter;

    
    public ImportFileUtil(ActivityWithBuiltInDialogs activity) {
    	_activity = activity;
    	_asfd = null;
    	_cancellableFileImporter = null;
    }
    
    /**
     * The progress dialog is given the downloader as the object its cancel acts on, and it is
     * shown before the worker thread starts.
     */
    private void downloadUrlFromNetwork(String url, String filePath) {
        _asfd = new AsynchronousFileDownloader(this, url, filePath, null);
        
        _activity.prepareCancellableDialog
        	("Downloading file", "Downloading file.....", _asfd);
        _activity.showDialog(0);
        Thread fd = new Thread(_asfd);
        fd.start();
    }

    /**
     * Called by the downloader from its own thread, so the result is reposted with runOnUiThread
     * before any dialog is touched.
     */
    public void downloadFinished(final String fUrl, final boolean errFlag, 
    		final String errMsg) {
		_activity.runOnUiThread(new Runnable() {
		   public void run() {
		       PostDownloadFinished(fUrl, errFlag, errMsg);
		   }
		});
    }
    
    private void PostDownloadFinished(String fUrl, boolean errFlag, 
    		String errMsg) {
        // A failed dismissal is ignored, for instance after OnActivityPause removed dialog 0, so
        // the result is still reported.
        try {
            _activity.dismissDialog(0);
        } catch (Exception e) {
        }
        
        if (errFlag) {
            String title = "Download error";
            // A null errMsg gives just the prefix, so the user still sees an error dialog.
            String msg = (errMsg != null)?("Download error:" + errMsg):
                ("Download error:");
            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);
        } else {
        	importFile(fUrl);
        }        
    }
    
    /**
     * Ok handler of the success dialog: closes dialog 1 and records a GPX import event toward the
     * rating prompt.
     */
    DialogInterface.OnClickListener _askForRating = new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		try {
    			_activity.dismissDialog(1); 
    		} catch (Exception e) {
    		}
    		_activity.significantEventForRating(FeatureFlag.GPX_IMPORT);
    	}
    };
    
    /**
     * Receives the picker's result: closes dialog 9 and imports the chosen absolute path; picker
     * errors become an info dialog.
     */
    FileDialogBuilder.FileSelectedListener _fileSelected = new FileDialogBuilder.FileSelectedListener() {
    	public void selectedFile(File file) {
    		try {
    			_activity.dismissDialog(9);
    		} catch (Exception e) {
    		}
    		String filePath = file.getAbsolutePath();
    		importFile(filePath);
    	}
    	
    	public void fileDialogError(String error) {
    		_activity.prepareInfoDialog("Error", error, null);
    		_activity.showDialog(1);
    	}
    };
    
    /**
     * Called by the parser when it ends; importedData is not used here, and only the error state
     * is carried to the UI thread.
     */
    public void fileImported (boolean err, String error, ArrayList<Object> importedData) {
		_activity.runOnUiThread(new Runnable() {
		   public void run() {
		       PostFileImport(err, error);
		   }
		});    	
    }
    
    private void PostFileImport (boolean err, String error) {
        try {
            _activity.dismissDialog(0);
        } catch (Exception e) {
        }
        
        // Both null and empty error text fall back to the bare prefix.
        if (err) {
            String title = "Import failed";
            String msg = ((error != null) && (!error.equals("")))?
            		("Import failed:" + error):
            		("Import failed:");
            _activity.prepareInfoDialog(title, msg, null);
            _activity.showDialog(1);
        } else {
            final String msg = "File imported successfully.";
            // Only the success dialog gets _askForRating, so rating events follow successful
            // imports only.
            _activity.prepareInfoDialog("Import successful", msg, _askForRating);
            _activity.showDialog(1);
        }
    }
    
	/**
	 * GPX is checked before KML, so a path both checks accept is parsed as GPX. Unsupported paths
	 * show an error and start nothing. The chosen parser runs on a new thread and reports back
	 * through fileImported; it is also stored so the progress dialog or OnActivityPause can cancel
	 * it.
	 */
	public void importFile (String filePath) {
		GpxParser gpxParser = null;
		KmlParser kmlParser = null; 
		Runnable importingProcess = null;
		
		if (GpxParser.isGpxFile(filePath)) {
			gpxParser = new GpxParser(filePath, this);
			_cancellableFileImporter = gpxParser; 
			importingProcess = gpxParser;
		} else {
			if (KmlParser.isKmlFile(filePath)) {
				kmlParser = new KmlParser(filePath, this);
				_cancellableFileImporter = kmlParser;
				importingProcess = kmlParser;
			} else {
				giveUnsupportedFileFormatError();
				return;
			}
		}
		
		_activity.prepareCancellableDialog
			("Importing file", "Importing file.....", _cancellableFileImporter);
		_activity.showDialog(0);
		Thread fd = new Thread(importingProcess);
		fd.start();		
	}
    
    /* Starting directory for file import, or null when there is no SD card. */
    static public File getStartPathForFileImport() {
        File startPath = null;
        
        if (DeviceContext.getSdCardExists()) {
            startPath = Environment.getExternalStorageDirectory();
        }
        
        return startPath;
    }
    
    public void importFromDevice() {
    	// Can be upleveled, this is HelloActivity specific.
    	((HelloActivity)_activity).importGpxKmlFileAction();
    }
    
    /**
     * Returns (title, message) so code without an instance, such as the email import, can show the
     * same error.
     */
    public static Pair getUnsupportedFileFormatError () {
    	return new Pair("Unsupported file format", s_supportFileFmtMessage);
    }
      
    private void giveUnsupportedFileFormatError () {
        final String msg = s_supportFileFmtMessage;
        _activity.prepareInfoDialog("Unsupported file format", msg, null);
        _activity.showDialog(1);   	
    }
    
    /* Utility to import from http/https. */
    public void importFromNetwork (String urlString) {
		// Stays empty unless a temp path is obtained below; the download is still started with it
		// in that case.
		String filePath = "";
		
		if ((urlString == null) || (urlString.equals("")) ||
				!(urlString.startsWith("http://") || 
				  urlString.startsWith("https://"))) {
			_activity.prepareInfoDialog("URL error", 
					"URLs must begin with http:// or https://", 
					null);
			_activity.showDialog(1);
			return;
		}
		
		// The URL input dialog is closed only after the scheme check passes, so a rejected URL
		// leaves it open beneath the error.
		try {
			_activity.dismissDialog(4);
		} catch (Exception e) {
		}
		
		// If the type check itself throws, the download starts at once with the empty path instead
		// of rejecting the URL.
		try { 
			boolean validType = (KmlParser.isKmlFile(urlString) ||
					GpxParser.isGpxFile(urlString));
			if (!validType) {
				giveUnsupportedFileFormatError();
				return;
			}
		} catch (Exception e) {
			downloadUrlFromNetwork(urlString, filePath);
			return;
		}
		
		try {
			boolean failed = false;
			String fileName = "";
			
			try {
				fileName = FileUtil.getFileNameFromUrl(urlString);
			} catch (Exception e) {
				failed = true;
			}
			
			// A missing or empty file name is reported as an unsupported format.
			if (failed || (fileName == null) || (fileName.equals(""))) {
				giveUnsupportedFileFormatError();
				return;
			}
			// The temp path comes from RouteDb for the extracted name, and any file already there
			// is deleted before downloading.
			filePath = RouteDb.getInstance().
				getTempUrlForNetworkImport(fileName);
			// file should anyway be temp, but for safety
			FileUtil.deleteIOneFile(filePath);
		} catch (Exception e) {
			// the download is attempted anyway
		}
		downloadUrlFromNetwork(urlString, filePath);
    }

    /**
     * Receives the text typed into dialog 4 and passes it unchanged to importFromNetwork, which
     * does all validation.
     */
    ActivityWithBuiltInDialogs.TextInputListener 
    	_httpUrlEnteredCallback =
    	new ActivityWithBuiltInDialogs.TextInputListener () {
    		public void onTextEntered (String text) {
    			// Try to download
    			importFromNetwork(text);
    		}
    	};

    /* Asks for the http url to import from. */
    public void importFromWeb() {
        _activity.prepareTextInputDialog("Import from web", 
            "Please enter http url where the track/route file is located.", 
            "", _httpUrlEnteredCallback, null);
        
        _activity.showDialog(4);            
    } 
    
    ActivityWithBuiltInDialogs.ChoiceSelectedListener 
    	_choiceSelectedListener =
    	new ActivityWithBuiltInDialogs.ChoiceSelectedListener () {
    		public void onSelected (int which) {
    			importGpxKmlUsing(which); 
    		}
    	}; 
    
    /**
     * Dialog 5 is closed first; any index other than 0 or 1 does nothing.
     */
    private void importGpxKmlUsing (int which) {
    	try {
    		_activity.dismissDialog(5);
    	} catch (Exception e) {
    	}
    	if (which == 0) {
    		importFromDevice ();
    	} else {
    		if (which == 1) {
    			importFromWeb ();
    		}
    	}
    }
       
    // Lets the user choose between importing from a file or from the web.
    public void importGpxKml () {
    	// The selected index reaches importGpxKmlUsing through _choiceSelectedListener.
    	_activity.prepareChoicesDialog
    	   (IMPORT_CHOICES, "Please select how you want to import file.", 
    			   _choiceSelectedListener, null, 0);
        _activity.showDialog(5);       
    }
    
    // To be called by activity's onPause callback.
    public void OnActivityPause() {
        // Each step has its own try, so a failure cancelling one worker does not stop the others
        // or the dialog removal. Fields are nulled so a later pause does not cancel them again.
        try {
            if (_asfd != null) {
                _asfd.cancel();
                _asfd = null;
            }
        } catch (Exception e) {}
        
        try {
        	if (_cancellableFileImporter != null) {
        		_cancellableFileImporter.cancel();
        		_cancellableFileImporter = null;
        	}
        }  catch (Exception e) {}
        
        try {
        	// Dialog 0 is the progress dialog shared by download and import.
        	_activity.removeManagedDialog(0);
        } catch (Exception e) {}
    }

    /*
     *  Also used by ImportFromEmailBase.
     */
    public static boolean isImportableFile (String f) {
    	// Uses the same two checks as importFile, so any name accepted here gets a parser there.
    	boolean importable = (GpxParser.isGpxFile(f) ||
    		   KmlParser.isKmlFile(f));
    	
    	return importable;
    }

    // To import from a content provider, e.g. an email attachment
    // or a file manager: the content is copied to a temp file
    // which is then imported.
    public void importGpxKmlFromUri (Uri emailFileUri) {
        // Declared outside the try so finally can close them on every exit, including the early
        // returns.
        InputStream is = null;
        FileOutputStream fos = null;
        
        try {
            // The name is resolved from the content display name first, then from the last segment
            // of the Uri path. With neither, an error is shown and nothing is read.
            ContentResolver cr = _activity.getContentResolver();
            String fileTitle = ImportFromEmailBase.getContentName(cr, emailFileUri);
            
            if (fileTitle == null) {
                // try from path
                String path = emailFileUri.getPath();
                if ((path != null) && (!path.equals(""))) {
                    try {
                        fileTitle = FileUtil.getFileNameFromUrl(path);
                    } catch (Exception ex) {
                        fileTitle = null;
                    }
                }
                
                if (fileTitle == null) {
                    final String msg = 
                        "Unable to extract name of the file to import.";
                    _activity.prepareInfoDialog("Unable to access name", msg, null);
                    _activity.showDialog(1);
                    return;
                }
            }
            
            // Only the last name segment is used for the temp file.
            fileTitle = new File(fileTitle).getName();
           
            // Checked by name before the stream is opened, so unsupported files are never copied.
            if (!isImportableFile(fileTitle)) {
                final Pair msgPair = getUnsupportedFileFormatError();
                
                final String title = (String)(msgPair.first);
                final String msg = (String)(msgPair.second);
                _activity.prepareInfoDialog(title, msg, null);
                _activity.showDialog(1);
                return;                
            }
            
            is = cr.openInputStream(emailFileUri);
            
            if (is != null) {
                // The copy goes to the same temp location used for network imports, keyed by the
                // file title.
                String toUse = 
                    RouteDb.getInstance().getTempUrlForNetworkImport(fileTitle);
          
                fos = new FileOutputStream(toUse);
                fos.getChannel().truncate(0);
                
                int len;
                
                // Copied in 256-byte chunks; a 600-byte stream may be written as 256, 256 and 88
                // bytes before read returns -1.
                byte [] buffer = new byte[256];
                 
                while ((len = is.read(buffer)) != -1)
                {
                  fos.write(buffer, 0, len);
                }
                
                Toast toast1 = 
                    Toast.makeText(_activity, 
                        "File copied to." + toUse, 
                        Toast.LENGTH_SHORT);
                
                toast1.show();
                // The import runs on its own thread, so this method returns while parsing
                // continues.
                importFile(toUse);
            } else {
                final String msg = "InputStream from ContentResolver is not available.";
                _activity.prepareInfoDialog("InputStream not accessible.", msg, null);
                _activity.showDialog(1);
                return;
            }
        } catch (FileNotFoundException ex2) {
            final String msg = "File Not Found Error." + ex2.toString();
            _activity.prepareInfoDialog("File Not Found", msg, null);
            _activity.showDialog(1);
            return;
        } catch (Exception ex2) {
            final String msg = "Error:" + ex2.toString();
            _activity.prepareInfoDialog("Error", msg, null);
            _activity.showDialog(1);
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex2) {
                }
            }
            
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {}
            }
        }
    }
}
