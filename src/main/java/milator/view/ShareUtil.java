/*
 * Builds Android send intents and opens the system chooser for them. One is a plain-text share of
 * a fixed app message; the other is an email with optional recipients, subject, body and file
 * attachments. Both public entry points catch every exception from building and starting the
 * chooser and return silently, so a failed launch shows nothing to the user.
 */
package milator.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

class ShareUtil {
	
	private static final String faceBookPageUrl = "http://social.example/pages/Example-Navigator/000000000000000";
	
	
	private static Intent createShareIntent(String subject, String body) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// This flag drops the share target's activity from the task when the task is reset, so
		// relaunching the app from the home screen returns to the app, not the share screen.
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);	
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);        		
		return shareIntent;
	}
	
	private static void launchChooseIntentForSharing(Activity activity, String subject, String body) {
		try {
			String dialogTitle = "Share via:";
			Intent shareIntent = createShareIntent(subject, body);
			activity.startActivity(Intent.createChooser(shareIntent, dialogTitle));
		}
		catch (Exception e) {
			return;
		}
	}
	
	public static void shareApp(Activity activity) {
		String subject = "Example Navigator";
		String body = "I an using marine navigation app. Please like example-navigator.example on facebook at " + faceBookPageUrl;
		launchChooseIntentForSharing(activity, subject, body);		
	}
	

	/**
	 * Uses ACTION_SEND_MULTIPLE with a generic binary type. Each argument is added only when
	 * non-null, and a null or empty file vector adds no attachment stream.
	 */
	private static Intent createEmailSendIntent(String toEmailAddresses[],
			String subject,
			String text, 
			Vector inputFiles) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

		emailIntent.setType("application/octet-stream");
		
		if (toEmailAddresses != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					toEmailAddresses);
		}
		if (subject != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					subject);
		}
		if (text != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		}
		if (inputFiles != null && inputFiles.size() > 0) {
			ArrayList uris = new ArrayList();
			for (Enumeration e = inputFiles.elements(); e.hasMoreElements();) {
				// Each element must be a String file path; other types throw ClassCastException,
				// which shareFilesViaEmail swallows.
				String fileName = (String) e.nextElement();
				Uri u = Uri.fromFile(new File(fileName));
				uris.add(u);
			}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}

		return emailIntent;
	}
	
	
	public static void shareFilesViaEmail(Activity activity, String toEmailAddresses[],
					    String subject,
					    String text, 
					    Vector inputFiles) {
		try {
			String dialogTitle = "Send Mail";
			Intent sendFiles = createEmailSendIntent(toEmailAddresses, subject, text, inputFiles);
			activity.startActivity(Intent.createChooser(sendFiles, dialogTitle));
		}
		catch (Exception e) {
			return;
		}
	}	
}
