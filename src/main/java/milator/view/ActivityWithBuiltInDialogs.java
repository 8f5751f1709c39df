/*
 * Base activity that builds the app's common dialogs and shows them through Android's
 * managed-dialog calls. Each prepare method builds an AlertDialog and passes it to
 * setManagedDialog, which stores it in _dialogs under its id; a later showDialog(id) reaches
 * onCreateDialog, which returns that stored dialog, so a screen must prepare before it shows.
 * Buttons close their dialog through dismissDialog unless the caller gives a listener or
 * keepOpenOnClick takes the click over. The class also adds Home and Share menu items and passes
 * rating events to an Appirater made on first use.
 */
package milator.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import milator.appirater.Appirater;
import milator.mbglintf.DialogHelperActivity;
import milator.mbglintf.ViewUtil;

/**
 * Base of the app's screens: the managed dialogs 0-3 of DialogHelperActivity plus text input (4),
 * choices (5), way point info (6), action list (7), three buttons (8), web view (10) and two
 * custom-view slots (11, 12); the Home and Share menu items, the action bar hooks and the rating
 * calls.
 */
public abstract class ActivityWithBuiltInDialogs extends DialogHelperActivity {

    /**
     * These ids index _dialogs directly, so none may exceed LAST_DIALOG_ID.
     */
    public static final int TEXT_INPUT_DIALOG = 4;
    public static final int CHOICES_DIALOG = 5;
    public static final int POI_INFO_DIALOG = 6;
    public static final int ACTIONS_LIST_DIALOG = 7;
    public static final int THREE_BUTTON_DIALOG = 8;
    public static final int WEB_VIEW_DIALOG = 10;
    public static final int CUSTOM_VIEW_DIALOG_1 = 11;
    public static final int CUSTOM_VIEW_DIALOG_2 = 12;
    /**
     * Sets the array size and the top id that onCreateDialog and removeManagedDialog handle here.
     */
    private static final int LAST_DIALOG_ID = 12;

    /**
     * Item ids of the Home and Share entries, for a screen's menu handler to match.
     */
    public static final int HOME_MENU_ID = 9999;
    public static final int SHARE_MENU_ID = 10000;

    /**
     * Rows of the way point choices: 0 from the current location, 1 at the map center, 2 typed
     * coordinates.
     */
    public static final String[] WAY_POINT_CHOICES = {
        "Current Location (GPS)",
        "Center of Map",
        "Enter Lat/Long"
    };

    public interface TextInputListener {
        public void onTextEntered(String text);
    }

    public interface ChoiceSelectedListener {
        public void onSelected(int index);
    }

    /**
     * Receives the position, the altitude, the typed name and the builder's icon name when the
     * left button is tapped.
     */
    public interface PoiInfoDialogOkListener {
        public void leftButtonClicked(float lat, float lon, float alt, String name, String extra);
    }

    /**
     * One slot per dialog id; a slot stays null until its prepare method runs and is cleared again
     * by removeManagedDialog.
     */
    private Dialog[] _dialogs = new Dialog[LAST_DIALOG_ID + 1];
    private Appirater _appirater = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate, so a screen's override runs before the code that follows
        // super.onCreate in that screen's onCreate.
        customizeActionBar();
    }

    @Override
    protected void onPause() {
        // Checked because the Appirater exists only once a rating call has made it.
        if (_appirater != null)
            _appirater.OnActivityPause();
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids in this class's range come from _dialogs, null if nothing was prepared; other ids go
        // to the parent.
        if (id >= NEXT_DIALOG_ID && id <= LAST_DIALOG_ID)
            return _dialogs[id];
        return super.onCreateDialog(id);
    }

    @Override
    public void removeManagedDialog(int dialogId) {
        // Clears the slot so a stale dialog is not shown again, then lets the parent remove its
        // own state.
        if (dialogId >= NEXT_DIALOG_ID && dialogId <= LAST_DIALOG_ID)
            _dialogs[dialogId] = null;
        super.removeManagedDialog(dialogId);
    }

    @Override
    public void removeAllManagedDialogs() {
        super.removeAllManagedDialogs();
        // Each removal is tried alone, so one that throws does not stop the rest.
        for (int id = NEXT_DIALOG_ID; id <= LAST_DIALOG_ID; id++) {
            try {
                removeManagedDialog(id);
            }
            catch (Exception e) {}
        }
    }

    /**
     * The next showDialog(id) shows this dialog; one of the same id already shown is replaced by it
     * on screen (a form refilled while it shows, as after a GPS fix).
     */
    private void setManagedDialog(int id, Dialog d) {
        // Read before removeDialog, which dismisses the dialog and would make isShowing false.
        boolean shown = _dialogs[id] != null && _dialogs[id].isShowing();
        // removeDialog drops Android's cached dialog for this id, so the next showDialog calls
        // onCreateDialog and gets the new one.
        removeDialog(id);
        _dialogs[id] = d;
        if (shown)
            showDialog(id);
    }

    private DialogInterface.OnClickListener dismissing(final int id, final DialogInterface.OnClickListener cb) {
        // A caller's listener is used as given; only the default one calls dismissDialog.
        if (cb != null)
            return cb;
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // dismissDialog throws when no dialog with this id was shown, and that is
                    // ignored here.
                    dismissDialog(id);
                }
                catch (Exception e) {}
            }
        };
    }

    /**
     * Runs the action instead of the button's own click, so the dialog stays open until the
     * action closes it.
     */
    private void keepOpenOnClick(final AlertDialog d, final int button, final View.OnClickListener action) {
        // The buttons exist only once the dialog is shown, so the listener is set in onShow;
        // replacing the button's own click skips the automatic dismiss, and this replaces any
        // earlier show listener.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                d.getButton(button).setOnClickListener(action);
            }
        });
    }

    public void prepareAskDialog(String title, String message,
                                 DialogInterface.OnClickListener cbYes, DialogInterface.OnClickListener cbNo) {
        prepareCustomAskDialog(title, message, "Yes", "No", cbYes, cbNo);
    }

    /**
     * Info dialog with label-only buttons (a null label gives no button); each closes it.
     */
    public void prepareCustomInfoDialog(String title, String messageText, String positiveLabel, String negativeLabel) {
        // Sets title, message and buttons on the dialog getInfoDialog returns, not on a slot of
        // _dialogs.
        AlertDialog info = getInfoDialog();
        info.setTitle(title);
        info.setMessage(messageText);
        if (negativeLabel != null)
            info.setButton(DialogInterface.BUTTON_NEGATIVE, negativeLabel, new DefaultCallBack());
        if (positiveLabel != null)
            info.setButton(DialogInterface.BUTTON_POSITIVE, positiveLabel, new DefaultCallBack());
    }

    public void prepareTextInputDialog(String title, String message, String defaultText,
                                       TextInputListener okListener, DialogInterface.OnClickListener cancelListener) {
        prepareCustomTextInputDialog(2, "Ok", "Cancel", null, title, message, defaultText,
                                     okListener, cancelListener, null);
    }

    /**
     * numButtons 1 shows the positive button only, 2 adds the negative one, 3 the neutral one.
     * The positive button hands the text to its listener and leaves the dialog open (a null
     * listener closes it); the others run their listener or close the dialog.
     */
    public void prepareCustomTextInputDialog(int numButtons, String positiveLabel, String negativeLabel,
                                             String neutralLabel, String title, String message, String defaultText,
                                             final TextInputListener positiveListener,
                                             DialogInterface.OnClickListener negativeListener,
                                             DialogInterface.OnClickListener neutralListener) {
        // Final so the positive listener can read the text at tap time.
        final EditText input = new EditText(this);
        input.setText(defaultText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(input);
        // This default closing click stays only when no positive listener is given.
        builder.setPositiveButton(positiveLabel, dismissing(TEXT_INPUT_DIALOG, null));
        // A numButtons of 1 or less still shows the positive button.
        if (numButtons >= 2)
            builder.setNegativeButton(negativeLabel, dismissing(TEXT_INPUT_DIALOG, negativeListener));
        if (numButtons >= 3)
            builder.setNeutralButton(neutralLabel, dismissing(TEXT_INPUT_DIALOG, neutralListener));
        AlertDialog d = builder.create();
        if (positiveListener != null) {
            keepOpenOnClick(d, DialogInterface.BUTTON_POSITIVE, new View.OnClickListener() {
                public void onClick(View v) {
                    positiveListener.onTextEntered(input.getText().toString());
                }
            });
        }
        setManagedDialog(TEXT_INPUT_DIALOG, d);
    }

    /**
     * Single-choice list; a tap hands the row to the listener, which closes the dialog.
     */
    public void prepareChoicesDialog(String[] choices, String title, final ChoiceSelectedListener listener,
                                     DialogInterface.OnClickListener cancelListener, int checkedIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Tapping a single-choice row does not close the dialog, so closing is left to the
        // listener; a checkedIndex of -1 marks no row.
        builder.setSingleChoiceItems(choices, checkedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onSelected(which);
            }
        });
        // A null cancelListener gets the default, which closes the dialog.
        builder.setNegativeButton("Cancel", dismissing(CHOICES_DIALOG, cancelListener));
        setManagedDialog(CHOICES_DIALOG, builder.create());
    }

    /**
     * Way point form filled with the given position.
     */
    public void preparePoiInfoDialog(String helpLine, String name, float lat, float lon, float alt,
                                     String leftLabel, String rightLabel, PoiInfoDialogOkListener listener) {
        PoiInfoEntryViewBuilder poiView = new PoiInfoEntryViewBuilder(this);
        poiView.setUpAutoFilledMode(helpLine, name, lat, lon, alt);
        // The given lat and lon go through, so the left button uses them and never reads the form.
        preparePoiInfoDialog(poiView, leftLabel, rightLabel, listener, new float[] {lat, lon}, alt);
    }

    /**
     * Way point form showing the given strings, or (autoFilled false) asking for the coordinates;
     * typed coordinates that do not parse keep the form open.
     */
    public void preparePoiInfoDialog(String helpLine, String name, String lat, String lon, String alt,
                                     String leftLabel, String rightLabel, PoiInfoDialogOkListener listener,
                                     boolean autoFilled) {
        PoiInfoEntryViewBuilder poiView = new PoiInfoEntryViewBuilder(this);
        float[] latLon = null;
        if (autoFilled) {
            poiView.setUpAutoFilledMode(helpLine, name, lat, lon, alt);
            // An unparseable lat or lon becomes NaN and reaches the listener as NaN.
            latLon = new float[] {parseFloat(lat), parseFloat(lon)};
        }
        else {
            poiView.setUpManualEnteredMode(helpLine);
            ((EditText) poiView.getView().findViewById(R.id.name)).setText(name);
        }
        // latLon stays null in manual mode, so the left button reads the typed coordinates; alt is
        // parsed in both modes.
        preparePoiInfoDialog(poiView, leftLabel, rightLabel, listener, latLon, parseFloat(alt));
    }

    /**
     * latLon null: the left button reads the typed coordinates first.
     */
    private void preparePoiInfoDialog(final PoiInfoEntryViewBuilder poiView, String leftLabel, String rightLabel,
                                      final PoiInfoDialogOkListener listener, final float[] latLon, final float alt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(poiView.getView());
        // No listener yet; keepOpenOnClick below takes this button over.
        builder.setPositiveButton(leftLabel, null);
        builder.setNegativeButton(rightLabel, dismissing(POI_INFO_DIALOG, null));
        AlertDialog d = builder.create();
        keepOpenOnClick(d, DialogInterface.BUTTON_POSITIVE, new View.OnClickListener() {
            public void onClick(View v) {
                float lat;
                float lon;
                if (latLon == null) {
                    // A false result returns without calling the listener, so the form stays open
                    // for a correction.
                    if (!poiView.readInputLatLong())
                        return;
                    lat = poiView.getLatitude();
                    lon = poiView.getLongitude();
                }
                else {
                    lat = latLon[0];
                    lon = latLon[1];
                }
                String nameText = ((EditText) poiView.getView().findViewById(R.id.name)).getText().toString();
                // The name is read at tap time, so edits made while the form is open reach the
                // listener, and the dialog stays open unless the listener closes it.
                listener.leftButtonClicked(lat, lon, alt, nameText, poiView.getIconName());
            }
        });
        setManagedDialog(POI_INFO_DIALOG, d);
    }

    private static float parseFloat(String s) {
        // Any failure, a null string included, gives NaN rather than an exception.
        try {
            return Float.parseFloat(s);
        }
        catch (Exception e) {
            return Float.NaN;
        }
    }

    /**
     * List of actions; a tap goes to the listener, which closes the dialog.
     */
    public void prepareActionsListDialog(String[] items, String title, AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        // A list has no buttons, so the listener must close the dialog.
        list.setOnItemClickListener(listener);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(list);
        setManagedDialog(ACTIONS_LIST_DIALOG, builder.create());
    }

    /**
     * Buttons one, two and three are the positive, negative and neutral buttons; only they close
     * the dialog.
     */
    public void prepareThreeButtonDialog(String title, String message,
                                         String buttonOne, String buttonTwo, String buttonThree,
                                         DialogInterface.OnClickListener cbOne,
                                         DialogInterface.OnClickListener cbTwo,
                                         DialogInterface.OnClickListener cbThree) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so the back key and a touch outside do not close it.
        builder.setCancelable(false);
        // Each null callback gets the default, which closes the dialog.
        builder.setPositiveButton(buttonOne, dismissing(THREE_BUTTON_DIALOG, cbOne));
        builder.setNegativeButton(buttonTwo, dismissing(THREE_BUTTON_DIALOG, cbTwo));
        builder.setNeutralButton(buttonThree, dismissing(THREE_BUTTON_DIALOG, cbThree));
        setManagedDialog(THREE_BUTTON_DIALOG, builder.create());
    }

    /**
     * The html body above the footer text; icon is a drawable resource id (Integer), a Drawable
     * or null.
     */
    public void prepareWebViewDialog(String title, String html, String footer, Object icon) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        WebView web = new WebView(this);
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        body.addView(web);
        TextView footerView = new TextView(this);
        footerView.setText(footer);
        body.addView(footerView);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Any other icon type, null included, leaves the dialog without an icon.
        if (icon instanceof Integer)
            builder.setIcon((Integer) icon);
        else if (icon instanceof Drawable)
            builder.setIcon((Drawable) icon);
        builder.setView(body);
        builder.setPositiveButton(ViewUtil.getString(this, R.string.ok), dismissing(WEB_VIEW_DIALOG, null));
        setManagedDialog(WEB_VIEW_DIALOG, builder.create());
    }

    /**
     * The view carries its own buttons; its handlers remove the dialog.
     */
    public void prepareDialogWithCustomView_1(String title, View v) {
        setManagedDialog(CUSTOM_VIEW_DIALOG_1, createCustomViewDialog(title, v));
    }

    /**
     * Second slot, shown over dialogs 6 and 11.
     */
    public void prepareDialogWithCustomView_2(String title, View v) {
        setManagedDialog(CUSTOM_VIEW_DIALOG_2, createCustomViewDialog(title, v));
    }

    private Dialog createCustomViewDialog(String title, View v) {
        // A View can have only one parent, and adding one that already has a parent throws, so it
        // is detached first; this lets the same view be shown again.
        if (v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(v);
        return builder.create();
    }

    public void addHomeButtonToMenu(Menu menu) {
        menu.add(0, HOME_MENU_ID, 0, "Home");
    }

    public void addShareButtonToMenu(Menu menu) {
        menu.add(0, SHARE_MENU_ID, 0, "Share");
    }

    public boolean goToHomeScreen(Activity activity) {
        Intent intent = new Intent(activity, HomeScreenActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running home screen in the task and closes the
        // activities above it instead of starting a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        // Always true, so it can serve as a menu handler's result.
        return true;
    }

    public boolean defaultBackButtonAction() {
        finish();
        return true;
    }

    /**
     * The action bar's up button; goes back unless a screen overrides it.
     */
    protected boolean actionBarButtonClick() {
        return defaultBackButtonAction();
    }

    /**
     * Called from onCreate; screens put their own views in the action bar here.
     */
    protected void customizeActionBar() {
        // Shows the up arrow that actionBarButtonClick answers.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Whether significant events may bring up the rating prompt on this screen.
     */
    protected boolean getPromptForRating() {
        return false;
    }

    public Appirater getAppirater() {
        // Made on first use, so a screen that never rates creates no Appirater.
        if (_appirater == null)
            _appirater = new Appirater(this);
        return _appirater;
    }

    public boolean significantEventForRating(int featureFlag) {
        return significantEventForRating(featureFlag, true);
    }

    /**
     * True when the rating prompt was shown.
     */
    public boolean significantEventForRating(int featureFlag, boolean canPrompt) {
        // A prompt is allowed only when both the screen and the caller permit it, and the event is
        // passed on either way.
        return getAppirater().userDidSignificantEvent(getPromptForRating() && canPrompt, featureFlag);
    }

    public boolean makePermanentRatingButtonVisible() {
        return getAppirater().makePermanentRatingButtonVisible();
    }

    public void userClickedOnPermanentRatemeButton() {
        getAppirater().userClickedOnPermanentRatemeButton();
    }
}
