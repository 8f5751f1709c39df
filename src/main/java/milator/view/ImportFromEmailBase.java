/*
 * Handles a file handed to the app by another app, such as an email attachment, from an activity's
 * onCreate. OnCreateBody takes the launch Intent's Uri, clears it, and calls importData. For
 * content Uris, importData resolves a display name, checks that it is GPX or KML, and copies the
 * stream into a tmpattach folder under the track store's base directory. It then finishes its
 * activity and starts HelloActivity with the copied path. Failures show a one-button dialog whose
 * Ok finishes the activity.
 */
package milator.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import milator.mbglintf.HelloActivity;
import milator.routeimport.GpxParser;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.Pair;

public class ImportFromEmailBase {    
	private static String TMP_ATTACHMENTS_DIR_NAME = "tmpattach";
    
    /**
     * Builds <baseDir>/tmpattach/<safe name><ext> and creates the folder; for example, a base of
     * "/data/tracks" gives "/data/tracks/tmpattach/" followed by the name. If createDir returns
     * false, an IOException is thrown, which importData reports as an error.
     */
    private static String getTmpFileUrlToSaveAttachment (String fileName) throws IOException {
    	String baseDirUrl = TrackStorePreferences.getInstance().getBaseDirUrl(); 
    	if (!baseDirUrl.endsWith("/")) {
    		baseDirUrl += "/";
    	}
    	
    	baseDirUrl += TMP_ATTACHMENTS_DIR_NAME + "/";
    	
    	boolean created = FileUtil.createDir(baseDirUrl);
    	
    	if (!created) {
    		throw new IOException
    		    ("Error creating temp directory for copying attachments." + baseDirUrl);
    	}
    	
    	// For GPX, the extension is the one GpxParser recommends for compressed or plain files,
    	// chosen from the original name before it is made safe. Other names keep the extension
    	// taken from their original name.
    	if (GpxParser.isGpxFile(fileName)) {
    		String ext = 
    			GpxParser.getRecommendedExtension
    			    (GpxParser.isCompressedGpxFile(fileName));
    		fileName = FileUtil.makeFilesystemSafe(fileName);
    		fileName += ext;
    	} else {
    		String ext = 
    			FileUtil.getExtensionFromName(fileName);
    		// Have to watchout for email client sending
    		// us junk file names, avoid breaking saved file names!
    		fileName = FileUtil.makeFilesystemSafe(fileName);
    		fileName = fileName + ext;
    	}
    	baseDirUrl += fileName;
    	
    	return baseDirUrl;
    }

    
    
    // Hands the copied file over to HelloActivity for import.
    private static void launchActivityForImport(Activity importFromEmailActivity, 
    		String tmpFileUrl) {
		// The copied path travels in the "if" extra, alongside mode "im".
		Intent i = new Intent(importFromEmailActivity, HelloActivity.class);
		i.putExtra("mode", "im");
		i.putExtra("if", tmpFileUrl);
		importFromEmailActivity.startActivity(i);
    }
    
    /**
     * Uses dialog 1 with an Ok button; pressing it runs FinishActivity, which closes this
     * activity.
     */
    private static void giveMessageAndFinishActivity (ActivityWithBuiltInDialogs activity,
            String title, String msg) {
    	DialogInterface.OnClickListener exitOnkl =
    		new FinishActivity(activity);
    	
    	activity.prepareCustomInfoDialog(title, msg, exitOnkl, "Ok");
    	activity.showDialog(1);        
    }
    
    
	    // Copies the attachment to a temp file and launches the import.
	    private static void importData(Uri emailFileUri, ActivityWithBuiltInDialogs activity) {
	        // Only content Uris are handled; any other scheme returns without a message and
	        // without finishing.
	        if ("content".equals(emailFileUri.getScheme())) {
	            InputStream is = null;
	            FileOutputStream fos = null;
	            
	            try {
	                ContentResolver cr = activity.getContentResolver();
	                // Unlike importGpxKmlFromUri, there is no fallback to the Uri path here;
	                // without a display name, the user is told to save the file and use Import
	                // from File.
	                String fileTitle = ImportFromEmailBase.getContentName(cr, emailFileUri);
	                
	                if (fileTitle == null) {
	                    final String msg = 
	                        "Unable to extract title of the email attachment." +
	                        " Please save the file to your SDCard/device storage and use Import from File.";
	                    
	                    giveMessageAndFinishActivity(activity, "Unable to access name", msg);
	                    
	                    return;
	                }
	               
	                if (!ImportFileUtil.isImportableFile(fileTitle)) {
	                	Pair prr = ImportFileUtil.getUnsupportedFileFormatError();
	                    
	                    final String title = (String)(prr.first);
	                    final String msg = (String)(prr.second);
	                    
	                    giveMessageAndFinishActivity(activity, title, msg);
	                    
	                    return;                
	                }
	                
	                is = cr.openInputStream(emailFileUri);
	                
	                if (is != null) {
	                    String toUse = 
	                    	getTmpFileUrlToSaveAttachment(fileTitle);
	              
	                    fos = new FileOutputStream(toUse);
	                    fos.getChannel().truncate(0);
	                    
	                    int len;
	                    
	                    // Copied in 256-byte chunks until read returns -1.
	                    byte [] buffer = new byte[256];
	                     
	                    while ((len = is.read(buffer)) != -1)
	                    {
	                      fos.write(buffer, 0, len);
	                    }
	                    
	                    Toast toast1 = 
	                        Toast.makeText(activity, 
	                            "File copied to." + toUse, 
	                            Toast.LENGTH_SHORT);
	                    
	                    toast1.show();
	                    // finish is called before startActivity, and the finishing activity still
	                    // launches HelloActivity. The streams are closed afterwards by finally.
	                    activity.finish();
	                    launchActivityForImport(activity, toUse);
	                } else {
	                    final String msg = "InputStream from ContentResolver is not available.";
	                    giveMessageAndFinishActivity(activity, "InputStream not accessible.", msg);

	                    return;
	                }
	            } catch (FileNotFoundException ex2) {
	                final String msg = "File Not Found Error." + ex2.toString();
	                giveMessageAndFinishActivity(activity, "File Not Found", msg);
	                return;
	            } catch (Exception ex2) {
	                final String msg = "Error:" + ex2.toString();
	                giveMessageAndFinishActivity(activity, "Error", msg);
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
	    
	    /**
	     * Ok handler for the error dialogs: closes dialog 1 and then finishes the activity, which
	     * ends the import flow.
	     */
	    static class FinishActivity implements DialogInterface.OnClickListener {
	    	private ActivityWithBuiltInDialogs _activity;
	    	
	    	public FinishActivity (ActivityWithBuiltInDialogs activity) {
	    		_activity = activity;
	    	}
	    	
    		public void onClick(DialogInterface dialog, int which) {
    			try {
    				_activity.dismissDialog(1);
    			} catch (Exception e) {
    			}
    	   
    			if (_activity != null) {
    				_activity.finish();
    			}
    		}
	    }
    
        // To be called in the onCreate method of import from email activity.
    	// To avoid error message on second launch by user from email 
    	// client, we will reset the passed in Intent's Uri.
        public static void OnCreateBody (ActivityWithBuiltInDialogs activity) {
            // Nothing happens when the Intent has no Uri, as on a relaunch after setData(null)
            // below.
            Intent launchedFor = activity.getIntent();
            Uri emailFileUri = launchedFor.getData();
            if (emailFileUri != null) {
                Toast toast = Toast.makeText
                    (activity, emailFileUri.getEncodedPath(), 
                        Toast.LENGTH_SHORT);
                toast.show();            
                // set Uri to null.
                launchedFor.setData(null);
                
                // Any exception escaping importData finishes the activity instead of leaving it
                // open.
                try {
                    importData(emailFileUri, activity);
                } catch (Exception e) {
                    // We really did not expect this.
                    activity.finish();
                }
            }
        }
        
        /**
         * Retrieve the display name for the data stream identified
         * by the {@link Uri} in the given {@link ContentResolver}.
         *
         * @return Display name for the stream, or <code>null</code> if no
         *         valid name was found.
         */
        public static String getContentName(ContentResolver resolver, Uri uri) {
            // Only the first row's DISPLAY_NAME is read. A null or empty cursor, or any other
            // failure, lands in the catch and yields null, and a missing column also yields null.
            Cursor cursor = null;
            
            String displayName = null;
            
            try {
                cursor = resolver.query(uri, new String[]{
                        OpenableColumns.DISPLAY_NAME
                        }, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                
                if (columnIndex >= 0) {
                    displayName = cursor.getString(columnIndex);
                } 

            } catch (Exception e) {
                displayName = null;
            } finally {
                // Closed in finally so the cursor is released on success and on failure.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {}
                }
            }
            
            return displayName;
        }
}
