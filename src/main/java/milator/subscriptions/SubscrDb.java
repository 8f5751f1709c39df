/*
 * Holds the app's subscription state behind a lazily created singleton whose concrete type is
 * SubscrDbImpl. The base class fixes the status and notification codes and forwards GPS access,
 * tide-country checks, purchase and rating button visibility and notification decisions to static
 * methods of SubscrDbImpl, while adding, refreshing and clearing subscriptions are left abstract.
 * refreshAvailableSubsIfMissing triggers a refresh only when nothing is stored.
 */
package milator.subscriptions;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

public abstract class SubscrDb {

    /**
     * Package-private status codes, visible only within milator.subscriptions.
     */
    static final int NO_SUBSCRIPTIONS_FOUND = 0;
    static final int ALL_SUBSCRIPTIONS_VALID = 1;
    static final int SOME_SUBSCRIPTIONS_EXPIRED = 2;

    public static final int AllowGpsAccess = 0;
    public static final int AllowGpsAfterPromptToUpgrade = 1;
    public static final int DisallowGpsAccess = 2;

    public static final int NO_NOTIFICATION_REQUIRED = 0;
    public static final int LITE_SUBSCRIPTION_ABOUT_TO_EXPIRE = 1;
    public static final int LITE_SUBSCRIPTION_HAS_EXPIRED = 2;
    public static final int PREMIUM_SUBSCRIPTION_ABOUT_TO_EXPIRE = 3;
    public static final int PREMIUM_SUBSCRIPTION_HAS_EXPIRED = 4;

    static final String MARINELITE_SUBSCRTYPE = "marine_trial";

    private static SubscrDb _singleton;

    /**
     * Created on first call; every later call returns the same SubscrDbImpl, which the casts in
     * this package and in PopulateSubscrDbOverNetwork depend on.
     */
    public static SubscrDb getInstance() {
        if (_singleton == null) {
            _singleton = new SubscrDbImpl();
        }

        return _singleton;
    }

    public abstract String toString();

    public short allowGpsFeature() {
        return SubscrDbImpl.allowGpsFeatureImpl();
    }

    public boolean hasValidTideSubscriptionForCountry(String country) {
        return SubscrDbImpl.hasValidTideSubscriptionForCountryImpl(country);
    }

    public abstract String getValidSubsStringToSyncToCore();

    public abstract AllowNetworkMapResult getAllowNetworkMap(
            AllowNetworkMapResult result);

    /**
     * Result holder for getAllowNetworkMap; a new instance starts as not allowed with reason
     * DisableAccessReasonNone (-1), distinct from the two real reasons 0 and 1.
     */
    public static class AllowNetworkMapResult {
        public static final int DisableLiteVersionExpired = 0;
        public static final int DisablePaidSubscriptionExpired = 1;
        public static final int DisableAccessReasonNone = -1;

        public boolean allowed;
        public int disableReason;

        public AllowNetworkMapResult() {
            allowed = false;
            disableReason = DisableAccessReasonNone;
        }
    }

    public boolean showPurchaseButton() {
        return SubscrDbImpl.showPurchaseButtonImpl();
    }

    public boolean showPermanentRatingButton() {
        return SubscrDbImpl.showPermanentRatingButtonImpl();
    }

    public int notificationTypeRequired(Vector subscriptions,
            Vector oldSubscriptions) {
        return SubscrDbImpl.notificationTypeRequiredImpl(subscriptions, oldSubscriptions);
    }

    public abstract boolean addSubscriptionToDb(String itemId,
            long expiryDate, double notifyDaysBefore);

    public abstract void refreshSubs(Context callingContext);

    public abstract void clearSubs();

    public static void refreshAvailableSubsIfMissing(Context ctx) {
        SubscrDbImpl subdb = (SubscrDbImpl) SubscrDb.getInstance();
        Vector allSubs = subdb.getSubscriptionsV();

        // Both a missing vector and an empty one count as no subscriptions, so either triggers a
        // refresh through the given context.
        boolean refresh = ((allSubs == null) || (allSubs.size() == 0));

        if (refresh) {
            Log.d("mbgl", "Refreshing subs because none found\n");
            subdb.refreshSubs(ctx);
        }
    }
}
