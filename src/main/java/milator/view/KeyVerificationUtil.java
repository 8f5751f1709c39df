/*
 * Runs the activation key flow: it asks for a key in a text input dialog, checks it on a
 * background thread and shows the outcome. verifyKey starts a KeyVerifierWorker, which reports
 * back through keyVerified. That call moves the result onto the UI thread before
 * KeyVerificationPostBody touches any dialogs. A cancel, coming from the progress dialog or from
 * OnActivityPause, stops the worker and sets a flag that suppresses later result dialogs and the
 * listener.
 */
package milator.view;

import milator.network.KeyVerifierListener;
import milator.network.KeyVerifierWorker;
import milator.storage.MapDb;
import milator.subscriptions.SubscrDb;
import milator.util.Cancellable;

public class KeyVerificationUtil implements KeyVerifierListener
{
  private ActivityWithBuiltInDialogs _activity;
  private KeyVerificationUtilListener _listener;
  // The following implements the callback methods for verifying a key.
  ActivityWithBuiltInDialogs.TextInputListener _keyEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener()
  {
    public void onTextEntered(String txt)
    {
      verifyKey(txt);
    }
  };
  private KeyVerifierWorker _kvw = null;
  /**
   * Set by cancelKeyVerify. While it is set, KeyVerificationPostBody skips refreshing
   * subscriptions and shows no result.
   */
  private boolean _cancelled;

  private Cancellable _cancelKeyVerify = new Cancellable()
  {
    public void cancel()
    {
      cancelKeyVerify();
    }
  };

  public KeyVerificationUtil(ActivityWithBuiltInDialogs activity, KeyVerificationUtilListener listener)
  {
    _activity = activity;
    _listener = listener;
    _cancelled = false;
  }

  public void OnActivityPause()
  {
    cancelKeyVerify();
  }

  public void registerNewKey()
  {
	  _activity.prepareTextInputDialog("Activation key", "Please enter your activation key.", "", _keyEnteredCallback, null);
	  _activity.showDialog(4);
  }

  public void execute()
  {
    registerNewKey();
  }

  private void verifyKey(String key)
  {
    if ((key == null) || key.equals(""))
    {
      _activity.prepareInfoDialog("Empty key", "Please enter a activation key and click Ok.", null);
      _activity.showDialog(1);
    }
    else
    {
      _activity.prepareCancellableDialog("Verifying activation code.", "Please wait while we verify the activation code...", _cancelKeyVerify);
      _activity.showDialog(0);
      MapDb db = MapDb.getInstance();
      // When the worker finishes, it calls keyVerified on this object.
      _kvw = new KeyVerifierWorker(db, key, this);
      Thread t = new Thread(_kvw);
      t.start();
    }
  }

  public void keyVerified(final boolean succ, final String msg)
  {
    // keyVerified arrives on the worker thread, so the dialog work is posted to the UI thread.
    _activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        KeyVerificationPostBody(succ, msg);
      }
    });
  }

  public void KeyVerificationPostBody(boolean succ, String msg)
  {
    _kvw = null;
    try
    {
      // Dismissing a dialog that is not showing can throw; the empty catch lets the remaining
      // steps run.
      _activity.dismissDialog(0);
    }
    catch (Exception e)
    {
    }
    if (succ)
    {
      try
      {
    	_activity.dismissDialog(4);
      }
      catch (Exception e)
      {
      }
      // Reload the subscriptions.
      if (!_cancelled)
      {
        SubscrDb.getInstance().refreshSubs(_activity);
        // With no listener, the success message appears in an info dialog instead.
        if ((_listener == null) || _cancelled)
        {
          _activity.prepareInfoDialog("Success", msg, null);
          _activity.showDialog(1);
        }
        else
        {
          _listener.keySuccessfullyVerified();
        }
      }
    }
    else
    {
      if (!_cancelled)
      {
        _activity.prepareInfoDialog("Error", msg, null);
        _activity.showDialog(1);
      }
    }
  }

  private void cancelKeyVerify()
  {
    // This acts only while a worker is running. Once a result has arrived, _kvw is null and a
    // pause does nothing.
    if (_kvw != null)
    {
      _cancelled = true;
      _kvw.cancel();
      _kvw = null;
      try
      {
    	_activity.dismissDialog(0);
      }
      catch (Exception e)
      {
      }
      try
      {
    	_activity.dismissDialog(4);
      }
      catch (Exception e)
      {
      }
    }
  }
  
  public interface KeyVerificationUtilListener
  {
  	public void keySuccessfullyVerified();
  }
} // end of KeyVerificationUtil
