/*
 * Asks for confirmation through the activity's built-in ask dialog. If the user agrees, it opens
 * the stored URL through an ACTION_VIEW intent.
 */
package milator.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

//Easy way to just ask the user permission to launch a browser with callback
class AskAndLaunchBrowser {
	private String _title;
	private String _message;
	private String _url;
	private ActivityWithBuiltInDialogs _activity;

	public AskAndLaunchBrowser(ActivityWithBuiltInDialogs activity, String title, String message, String url)
	{
		_activity = activity;
		_title = title;
		_message = message;
		_url = url;
	}

    private DialogInterface.OnClickListener _yesClickedCallback =
    	new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                        // Failures in dismissing dialog 2 or in starting the intent, such as no
                        // app being able to open the URL, are swallowed, so a refused launch shows
                        // nothing.
                        _activity.dismissDialog(2);
                } catch(Exception e) {}
				try {
                	String url = _url;
                	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                	_activity.startActivity(i);
				}
				catch(Exception e1) {}
            }
    };

	public void execute()
	{
			_activity.prepareAskDialog(_title, _message, _yesClickedCallback, null);
			_activity.showDialog(2);
	}

}
