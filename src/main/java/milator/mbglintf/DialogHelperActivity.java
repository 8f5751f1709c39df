/*
 * Creates four dialogs on first request, keeps each in a field, and hands them to the platform's
 * managed-dialog mechanism through onCreateDialog by id. A caller fills in text and callbacks with
 * the matching prepare method, then shows the dialog by its id. removeManagedDialog clears both
 * the cached field and the platform's record, so the next request builds a new dialog. Ids 0 to 3
 * are used here, and NEXT_DIALOG_ID is the first value past them.
 */
package milator.mbglintf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import milator.util.Cancellable;
import milator.view.CancellableProgressDialog;
import milator.view.R;

// Base activity that creates, prepares and removes its managed dialogs.
public class DialogHelperActivity extends AppCompatActivity {


    public final static int CANCEL_DIALOG = 0;
    public final static int INFO_DIALOG = 1;
    public final static int ASK_DIALOG = 2;
    public final static int NON_CANCELLABLE_DIALOG = 3;

    public static final int NEXT_DIALOG_ID = 4;

    private AlertDialog _askDialog = null;

    /**
     * Any exception from dismissDialog is ignored, so a click still returns quietly when the ask
     * dialog is not a managed dialog that is showing.
     */
    private DialogInterface.OnClickListener _defaultAskCallBack = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try{
                dismissDialog(ASK_DIALOG);
            }
            catch (Exception e){
            }

        }
    };

    private AlertDialog _infoDialog = null;
    private DefaultCallBack _defaultCallBack = new DefaultCallBack();
    /**
     * Package-private, unlike the other dialog fields.
     */
    ProgressDialog _nonCancellableProgressDialog = null;
    private CancellableProgressDialog _cancellableProgressDialog = null;

    public class DefaultCallBack implements DialogInterface.OnClickListener {

        public DefaultCallBack(){

        }

        @Override
        public void onClick(DialogInterface v, int buttonId) {
            try{
                dismissDialog(INFO_DIALOG);
            }
            catch (Exception e){
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Ids outside 0 to 3 fall through and return null.
        Dialog d = null;

        switch (id) {

            case CANCEL_DIALOG: {
                d = getCancellableProgressDialog();
            }
            break;

            case INFO_DIALOG: {
                d = getInfoDialog();
            }
            break;

            case ASK_DIALOG: {
                d = getAskDialog();
            }
            break;

            case NON_CANCELLABLE_DIALOG: {
                d = getNonCancellableProgressDialog();
            }
            break;
            default:
                //do nothing.
        }

        return d;
    }


    // since onCreateDialog is expecting us to return a Dialog
    // which will be created when we call showDialog()
    // but represents the managed dialog, we should delete our
    // reference to that dialog when we call removeDialog()
    public void removeManagedDialog(int dialogId) {

        // An id this class does not know skips the switch and only goes to the platform removal.
        switch(dialogId) {

            case CANCEL_DIALOG:
            {
                _cancellableProgressDialog = null;
            }
            break;
            case INFO_DIALOG:
            {
                _infoDialog = null;
            }
            break;
            case ASK_DIALOG:
            {
                _askDialog = null;
            }
            break;

            case NON_CANCELLABLE_DIALOG:
            {
                _nonCancellableProgressDialog = null;
            }
            break;
        }

        // The cached field is cleared first, so even if this call throws, the next getter builds a
        // new dialog.
        super.removeDialog(dialogId);

    }

    /**
     * Each removal has its own try, so a failure for one id does not stop the remaining ones.
     */
    public void removeAllManagedDialogs() {
        try {
            removeManagedDialog(INFO_DIALOG);
        }
        catch (Exception e) {}
        try {
            removeManagedDialog(CANCEL_DIALOG);
        }
        catch (Exception e) {}
        try {
            removeManagedDialog(ASK_DIALOG);
        }
        catch (Exception e) {}
        try {
            removeManagedDialog(NON_CANCELLABLE_DIALOG);
        }
        catch (Exception e) {}
    }

    /**
     * Built cancelable, with Yes and No both bound to the default callback until
     * prepareCustomAskDialog replaces them.
     */
    private AlertDialog getAskDialog() {
        if (null == _askDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setPositiveButton("Yes", _defaultAskCallBack);
            builder.setNegativeButton("No", _defaultAskCallBack);
            _askDialog = builder.create();

        }

        return _askDialog;
    }

    // prepares the ask dialog; null callbacks fall back to the default one, which dismisses the dialog.
    public void prepareCustomAskDialog(String title, String message,
                                       String askPositive, String askNeg,
                                       DialogInterface.OnClickListener cbPositive, DialogInterface.OnClickListener cbNeg
    ) {


        AlertDialog ask = getAskDialog();

        ask.setTitle(title);
        ask.setMessage(message);
        // setButton replaces the builder's Yes/No button and its handler with the caller's.
        if (null != cbNeg)
            ask.setButton(DialogInterface.BUTTON_NEGATIVE, askNeg, cbNeg);
        else
            ask.setButton(DialogInterface.BUTTON_NEGATIVE, askNeg, _defaultAskCallBack);


        if (null != cbPositive)
            ask.setButton(DialogInterface.BUTTON_POSITIVE, askPositive, cbPositive);
        else
            ask.setButton(DialogInterface.BUTTON_POSITIVE, askPositive, _defaultAskCallBack);
        // Once the dialog has been shown its buttons exist and keep their labels, so they are set too.
        if (ask.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            // Both buttons exist together once shown, so only the positive one is checked for
            // null.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).setText(askPositive);
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).setText(askNeg);
        }

    }

    protected AlertDialog getInfoDialog() {

        // Not cancelable, so its single negative button (labelled Cancel until prepared) is the
        // only way to close it.
        if (null == _infoDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setNegativeButton("Cancel", _defaultCallBack);
            _infoDialog = builder.create();
        }

        return _infoDialog;

    }

    public void prepareCustomInfoDialog(String title, String messageText,
                                         DialogInterface.OnClickListener cb,
                                         String customButtonTxt
    ) {

        AlertDialog info = getInfoDialog();
        info.setTitle(title);
        info.setMessage(messageText);
        // setButton replaces the button's label and handler; a null cb falls back to the callback
        // that dismisses the info dialog.
        if (null != cb)
            info.setButton(DialogInterface.BUTTON_NEGATIVE, customButtonTxt, cb);
        else
            info.setButton(DialogInterface.BUTTON_NEGATIVE, customButtonTxt, _defaultCallBack);

    }

    public void prepareInfoDialog(String title, String messageText, DialogInterface.OnClickListener cb) {
        // Uses the app's string resource for the label instead of the builder's "Cancel".
        prepareCustomInfoDialog(title, messageText, cb, ViewUtil.getString(this, R.string.ok));
    }

    /**
     * Indeterminate and not cancelable, and it has no buttons, so it stays up until code dismisses
     * or removes it.
     */
    ProgressDialog getNonCancellableProgressDialog() {
        if (null == _nonCancellableProgressDialog) {
            _nonCancellableProgressDialog = new ProgressDialog(this);
            _nonCancellableProgressDialog.setIndeterminate(true);
            _nonCancellableProgressDialog.setCancelable(false);
        }
        return _nonCancellableProgressDialog;
    }

    public void prepareNonCancellableProgressDialog(String title, String message) {
        ProgressDialog ret = getNonCancellableProgressDialog();

        ret.setTitle(title);
        ret.setMessage(message);
    }

    public CancellableProgressDialog getCancellableProgressDialog() {

        if (null == _cancellableProgressDialog) {
            _cancellableProgressDialog = new CancellableProgressDialog(this);
            // Reads the cancellable at click time, so it acts on whatever the latest
            // prepareCancellableDialog stored, then removes the dialog so the next use creates a
            // new one.
            DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel the task
                    Cancellable cancellable = _cancellableProgressDialog.getCancellable();
                    if( null != cancellable)
                        cancellable.cancel();

                    try{
                        removeManagedDialog(CANCEL_DIALOG);
                    }
                    catch (Exception e){}
                }

            } ;

            _cancellableProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cb);
            _cancellableProgressDialog.setIndeterminate(true);
            // With back-cancel off, the Cancel button is the only user path to stop the task.
            _cancellableProgressDialog.setCancelable(false);

        }
        return _cancellableProgressDialog;
    }

    /**
     * Call this before showing CANCEL_DIALOG, so that the Cancel button has a task to cancel; a
     * null cancellable makes the button only remove the dialog.
     */
    public void prepareCancellableDialog(String title, String message, Cancellable cancellable) {
        CancellableProgressDialog ret = getCancellableProgressDialog();

        ret.setTitle(title);
        ret.setMessage(message);
        ret.setCancellable(cancellable);
    }
}
