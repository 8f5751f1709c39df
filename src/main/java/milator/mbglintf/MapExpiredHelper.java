/*
 * Each instance runs one subscription check. execute asks SubscrDb once, then either answers the
 * listener at once or shows managed dialog 2, whose buttons answer later. The activity, tag and
 * listener are kept in fields because the button callbacks run after execute has returned, so the
 * instance must stay reachable until the dialog closes. The static launch methods are used by
 * other screens that sell subscriptions.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.example.dungeons.Dungeons;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.subscriptions.SubscrDb;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Gate in front of the GPS features (my location, recording, follow, route assistance, go to
 * waypoint, anchor alarm). SubscrDb.allowGpsFeature decides: allowed goes ahead at once; allowed
 * after a prompt asks to upgrade and goes ahead on Continue; refused offers the purchase and does
 * not go ahead. The listener gets the caller's tag back on the UI thread (choosing Upgrade in the
 * prompt leaves the operation, so the listener is not called then).
 */
public class MapExpiredHelper {

    public interface MapExpiredHelperListener {
        /**
         * okToProceed is false when the caller must not run the operation.
         */
        void mapExpiryCheckResults(boolean mapExpired, boolean okToProceed, Object tag);
    }

    /**
     * Kept for the dialog button callbacks, which run after execute has returned.
     */
    private ActivityWithBuiltInDialogs _activity;
    private Object _tag;
    private MapExpiredHelperListener _listener;

    public MapExpiredHelper(ActivityWithBuiltInDialogs activity, Object tag,
                            MapExpiredHelperListener listener) {
        _activity = activity;
        _tag = tag;
        _listener = listener;
    }

    public void execute() {
        // The answer is read once per execute, so a change to the subscription does not affect a
        // dialog already on screen.
        short allowGps = SubscrDb.getInstance().allowGpsFeature();
        if (allowGps == SubscrDb.AllowGpsAccess) {
            // Answered before execute returns: not expired, go ahead.
            _listener.mapExpiryCheckResults(false, true, _tag);
        } else if (allowGps == SubscrDb.AllowGpsAfterPromptToUpgrade) {
            // The dialog is prepared before showDialog(2) so that id 2 shows this text. Upgrade
            // goes to the purchase flow and never answers the listener. Continue answers with
            // (true, true).
            _activity.prepareCustomAskDialog("Subscription Expired",
                    "Your subscription has expired. Upgrade now?",
                    "Upgrade", "Continue", _upgradeClicked, _continueClicked);
            _activity.showDialog(2);
        } else {
            // Only the purchase button has a handler; Cancel gets null and just closes the dialog.
            _activity.prepareCustomAskDialog("Subscription Expired",
                    "GPS features need a valid subscription. Purchase one now?",
                    "Purchase", "Cancel", _upgradeClicked, null);
            _activity.showDialog(2);
            // The refusal is sent right after the dialog is shown, without waiting for a button,
            // so the caller stops whatever the user picks next.
            _listener.mapExpiryCheckResults(true, false, _tag);
        }
    }

    /**
     * Used by both prompts. An exception while removing dialog 2 is ignored, so the purchase still
     * opens.
     */
    private DialogInterface.OnClickListener _upgradeClicked = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            try {
                _activity.removeManagedDialog(2);
            } catch (Exception e) {}
            launchActivityOrBrowserForPurchase(_activity);
        }
    };

    private DialogInterface.OnClickListener _continueClicked = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            try {
                _activity.removeManagedDialog(2);
            } catch (Exception e) {}
            // Continue lets the operation run even though the subscription has lapsed, so the
            // caller gets mapExpired true and okToProceed true.
            _listener.mapExpiryCheckResults(true, true, _tag);
        }
    };

    /**
     * No tide country is given, so the purchase screen gets no country extra.
     */
    public static void launchActivityOrBrowserForPurchase(Activity a) {
        launchPurchase(a, null);
    }

    /**
     * A null countryCode behaves the same as launchActivityOrBrowserForPurchase.
     */
    public static void launchActivityOrBrowserForPurchaseForTides(Activity a, String countryCode) {
        launchPurchase(a, countryCode);
    }

    /**
     * Builds that sell through the store open the purchase screen; the others open the
     * upgrade page in the browser.
     */
    private static void launchPurchase(Activity a, String tideCountryCode) {
        try {
            if (AppType.getInAppBillingNeeded()) {
                Intent intent = new Intent(a, Dungeons.class);
                // The purchase screen offers the tide subscription of this country.
                if (tideCountryCode != null)
                    intent.putExtra("country", tideCountryCode);
                a.startActivity(intent);
            } else {
                // The upgrade page's address comes from an empty first argument and the package
                // name. A failure to start either activity is swallowed, and the caller learns
                // nothing of it.
                String url = RestUrls.getInstance().getUpdateToPaidUrl("", AppType.getPackageName());
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception e) {}
    }
}
