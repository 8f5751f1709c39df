package com.example.android.trivialdrivesample.billing4;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Provides convenience methods for in-app billing on top of the BillingClient. You can create one instance
 * of this class for your application and use it to process in-app billing operations asynchronously.
 * See <a href="https://developer.android.com/google/play/billing/api.html">Overview of Billing</a>.
 * <br/>
 * All listener callbacks are delivered on the main thread.
 */
public class IabHelper implements BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener {
    private static final String TAG = "mbgl:INAPP";
    /**
     * First reconnect delay. Each retry doubles it: 1000, 2000, 4000 … 512000 ms, then 1024000 is
     * capped to 900000.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000; // 15 minutes
    /**
     * Bound to the main looper, so every posted callback and reconnect runs on the main thread. It
     * is static, so all instances share it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private Context mContext;
    /* Public key, Base64 encoded. */
    private String mSignatureBase64;
    /**
     * Delay for the next reconnect attempt. It is reset to the start value after a successful
     * setup, so a later disconnect begins again at one second.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    private boolean billingSetupComplete;
    private QueryInventoryFinishedListener _inventoryFinishedListner = null;
    OnIabPurchaseFinishedListener _onPurchaseFinishedListener = null;
    private OnConsumeFinishedListener _consumeFinishedListener = null;
    private BillingClient _billingClient;
    private OnIabSetupFinishedListener _setupFinishedListener;
    // Set when disposed; stops further reconnection attempts
    private boolean mDisposed = false;
    /**
     * Creates an instance. After creation, the IabHelper is not yet ready to
     * use. You must start setup with {@link #startSetup(OnIabSetupFinishedListener)} before
     * performing any other operations, such as
     * {@link #queryInventoryAsync(boolean, List, QueryInventoryFinishedListener)},
     * {@link #launchPurchaseFlow(Activity, SkuDetails, OnIabPurchaseFinishedListener)} or
     * {@link #consumeAsync(Purchase, OnConsumeFinishedListener)}.
     *
     * @param context Application or activity context. Needed to bind to the in-app billing service.
     * @param base64PublicKey Your application's public key, encoded in base64.
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so the helper does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        _billingClient = null;
        _setupFinishedListener = null;
        billingSetupComplete = false;
    }

    /** Debug logging cannot be configured; this does nothing. */
    @SuppressWarnings("unused") public void enableDebugLogging(boolean enable) { }
    /** Runs when BillingClient is connected, can be called in error loop. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    /** Notifies the setup listener, posting to the main thread if called from a different one. */
    private void issueSetupFinished(final int responseCode, final String message) {
        if (_setupFinishedListener == null) {
            return;
        }
        // A direct call on the main thread, otherwise a post. The posted runnable reads the field
        // when it runs, so a listener set in between gets the call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            _setupFinishedListener.onIabSetupFinished(new IabResult(responseCode, message));
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    _setupFinishedListener.onIabSetupFinished(new IabResult(responseCode, message));
                }
            });
        }
    }
    /**
     * Starts the setup process. This will start up the setup process asynchronously.
     * You will be notified through the listener when the setup
     * process is complete.
     *
     * @param onIabSetupFinishedListener The listener to notify when setup is complete.
     */
    public void startSetup(final OnIabSetupFinishedListener onIabSetupFinishedListener) {
        _setupFinishedListener = onIabSetupFinishedListener;
        // Each call builds a new client. Purchase updates go to onPurchasesUpdated because of
        // setListener(this). The library requires enablePendingPurchases before build().
        _billingClient = BillingClient.newBuilder(mContext.getApplicationContext()).setListener(this).enablePendingPurchases().build();
        _billingClient.startConnection(this);
    }
    /** Implement BillingClientStateListener, is called after connection progress. */
    @Override
    public void onBillingSetupFinished(final BillingResult billingResult) {
        int response = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + response + " " + billingResult.getDebugMessage());
        // Any failure also reaches the setup listener below, so that listener can be called once
        // per failed attempt.
        if (response != BillingClient.BillingResponseCode.OK) {
            // Any failure schedules another connection attempt
            retryBillingServiceConnectionWithExponentialBackoff();
        } else {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            billingSetupComplete = true;
        }
        // The message is always empty; the debug message only goes to the log.
        issueSetupFinished(response, "");
    }
    /** Implement BillingClientStateListener, is called if platform is offline. */
    @Override
    public void onBillingServiceDisconnected() {
        // getSetupDone reports false until the next successful setup.
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }
    /** True if the BillingClient is connected and setup completed successfully. */
    public boolean getSetupDone() {
        return billingSetupComplete;
    }
    /** Schedules a reconnect attempt, doubling the delay each time up to the maximum. */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // After dispose() no new attempt is scheduled.
        if (getDisposed())
            return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _billingClient.startConnection(IabHelper.this);
            }
        }, reconnectMilliseconds);
        // The doubled delay applies to the attempt after this one. The one just posted uses the
        // old value.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }


// Inventory Related
    /** Listener that notifies when an inventory query operation completes. */
    public interface QueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         * @param result The result of the operation.
         * @param inv The result of the inventory query.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    /**
     * Used to call back inventory queries.
     * @param response The response code of the operation.
     * @param message The message describing the result.
     * @param inv The result of the inventory query.
     */
    private void issueInventoryCallback(final int response, final String message, final Inventory inv) {
        if (_inventoryFinishedListner == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            _inventoryFinishedListner.onQueryInventoryFinished(new IabResult(response, message), inv);
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    _inventoryFinishedListner.onQueryInventoryFinished(new IabResult(response, message), inv);
                }
            });
        }
    }
    /**
     * Asynchronously gets the SkuDetails for the provided list together with the owned in-app purchases.
     * The listener is run on the main thread.
     *
     * @param querySkuDetails Not used.
     * @param moreSkus SKUs to query. If null or empty, the listener is notified with an error.
     * @param listener Callback to notify when the inventory operation is complete.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Stored before validation so the error below reaches it. Only one inventory listener is
        // kept, and a later query replaces it.
        _inventoryFinishedListner = listener;
        if (moreSkus == null || moreSkus.isEmpty()) {
            issueInventoryCallback(BillingClient.BillingResponseCode.ERROR, "Invalid SKU list passed to queryInventoryAsync", null);
            return;
        }
        // Only in-app SKUs are queried, not subscriptions. The result arrives in
        // onSkuDetailsResponse.
        _billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(moreSkus).build(), this);
    }
    // On success the SKU details are collected and owned purchases are queried next; otherwise an error is reported.
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int response = billingResult.getResponseCode();
        String message = billingResult.getDebugMessage();
        // Every non-OK code, including USER_CANCELED and unknown ones, ends in the ERROR callback
        // below with an empty message and null inventory. Only the log level differs.
        switch (response) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + response + " " + message);
                break;
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + message);
                // An OK result with a null or empty list is still reported as an error.
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    Inventory inventory = new Inventory();
                    for (SkuDetails details : skuDetailsList) {
                        inventory.addSkuDetails(details);
                    }
                    // addPurchasesToInventory issues the inventory callback itself, so returning
                    // here avoids a second callback.
                    addPurchasesToInventory(inventory);
                    return;
                }
                Log.e(TAG, "onSkuDetailsResponse: Found null or empty SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                issueInventoryCallback(BillingClient.BillingResponseCode.ERROR, "onSkuDetailsResponse: Found null or empty SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.", null);
                return;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + message);
                break;
            default:
                Log.d(TAG, "onSkuDetailsResponse: " + response + " " + message);
        }
        issueInventoryCallback(BillingClient.BillingResponseCode.ERROR, "", null);
    }
    /** Adds the owned in-app purchases to the inventory and then issues the inventory callback. */
    private void addPurchasesToInventory(final Inventory inventory) {
        _billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                // If the purchase query fails, the inventory is still reported as OK with SKU
                // details but no purchases.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                } else {
                    for (Purchase purchase : purchaseList) {
                        // Purchases whose signature fails are left out and only logged, so
                        // hasPurchase reports false for them.
                        if (isSignatureValid(purchase)) {
                            inventory.addPurchase(purchase);
                        } else {
                            Log.e(TAG, "Purchase signature verification failed, purchase not added to inventory.");
                        }
                    }
                }
                // Always OK here, whether or not the purchase query succeeded.
                issueInventoryCallback(BillingClient.BillingResponseCode.OK, "", inventory);
            }
        });
    }


// Purchase
    /**
     * Listener that is called when an in-app purchase finishes. Only used for purchase.
     */
    public interface OnIabPurchaseFinishedListener {
        /**
         * Called to notify that an in-app purchase finished.
         *
         * @param result The result of the purchase.
         * @param purchase The purchase information (null if purchase failed)
         */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
    /**
     * Used to callback purchase information and errors.
     *
     * @param purchase The purchase information (null if purchase failed)
     */
    private void issuePurchaseFinishedCallback(final int response, final String message, final Purchase purchase) {
        if (_onPurchaseFinishedListener == null)
            return;
        // The result is built before posting, so the posted call sees the same values.
        boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
        final IabResult result = new IabResult(response, message);
        if (isMainThread) {
            _onPurchaseFinishedListener.onIabPurchaseFinished(result, purchase);
        }
        else {
            handler.post(new Runnable() {
                @Override public void run() {
                    _onPurchaseFinishedListener.onIabPurchaseFinished(result, purchase);
                }
            });
        }
    }

    /**
     *  Launch the UI flow for purchasing an inapp-item.
     *
     * @param activity The calling activity.
     * @param skuDetails The details of the item to purchase, as returned by queryInventoryAsync.
     * @param listener The listener to notify when the purchase process finishes
     */
    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails, OnIabPurchaseFinishedListener listener) {
        // Replaces any earlier purchase listener. Results of an earlier flow still pending go to
        // this one.
        _onPurchaseFinishedListener = listener;
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        // The listener is not called from here. A failed launch only writes a log entry.
        BillingResult responseCode = _billingClient.launchBillingFlow(activity, builder.build());
        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK)
            Log.e(TAG, "Billing failed: + " + responseCode.getDebugMessage());
    }
    // When launching the purchase flow, you can expect a onPurchasesUpdated broadcast whose details are forwarded here.
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int response = billingResult.getResponseCode();
        String message;
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                // One callback per purchase in the list, each issued after its own state check,
                // signature check and consume.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        consumePurchaseAndGiveCallback(purchase);
                    }
                }
                else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                    // A null list with OK still reaches the listener as ERROR.
                    issuePurchaseFinishedCallback(BillingClient.BillingResponseCode.ERROR, "Null Purchase List Returned from OK response!", null);
                }
                return;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = "onPurchasesUpdated: User canceled the purchase";
                Log.i(TAG, message);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message = "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.";
                Log.e(TAG, message);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "onPurchasesUpdated: The user already owns this item";
                Log.i(TAG, message);
                break;
            default:
                message = "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage();
                Log.d(TAG, message);
        }
        // Non-OK codes are passed through unchanged, always with a null purchase.
        issuePurchaseFinishedCallback(response, message, null);
    }
    /**
     * Consumes a purchased item and then issues the purchase-finished callback. Purchases that are not in the
     * purchased state are reported as errors.
     *
     * @param purchase The purchase that is to be consumed and have callback issued to on completion.
     */
    private void consumePurchaseAndGiveCallback(final Purchase purchase) {
        // Pending purchases are neither consumed nor delivered; the listener gets ERROR.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            issuePurchaseFinishedCallback(BillingClient.BillingResponseCode.ERROR, "PurchaseState is NOT Purchased", null);
            return;
        }
        // The signature is checked before consuming, so a purchase that fails verification is
        // never consumed.
        if (!isSignatureValid(purchase)) {
            Log.e(TAG, "Purchase signature verification failed.");
            issuePurchaseFinishedCallback(BillingClient.BillingResponseCode.ERROR, "Purchase signature verification failed", null);
            return;
        }
        _billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Consumption successful. Delivering entitlement.");
                    // The purchase is delivered only after a successful consume. On failure the
                    // consume code is passed with a null purchase.
                    issuePurchaseFinishedCallback(BillingClient.BillingResponseCode.OK, "", purchase);
                }
                else {
                    Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                    issuePurchaseFinishedCallback(responseCode, "", null);
                }
                Log.d(TAG, "End consumption flow.");
            }
        });
    }


// Consume
    /**
     * Listener that notifies when a consume operation finishes.
     */
    public interface OnConsumeFinishedListener {
        /**
         * Called to notify that a consume operation finished.
         * @param purchase The purchase that was (or was to be) consumed.
         * @param result The result of the consume operation.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
    /**
     * Used to callback consume results.
     *
     * @param purchase The purchase that was (or was to be) consumed.
     */
    private void issuePurchaseConsumedCallback(final int response, final String message, final Purchase purchase) {
        if (_consumeFinishedListener == null)
            return;
        boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
        final IabResult result = new IabResult(response, message);
        if (isMainThread) {
            _consumeFinishedListener.onConsumeFinished(purchase, result);
        }
        else {
            handler.post(new Runnable() {
                @Override public void run() {
                    _consumeFinishedListener.onConsumeFinished(purchase, result);
                }
            });
        }
    }
    /**
     * Consume the given purchase. This will result in this item being removed
     * from all subsequent responses when querying for purchases to the Google Play Service.
     * This can also be used to enable multiple purchases of the same item.
     *
     * The listener is notified with the result after the request completes.
     *
     * @param purchase The purchase to consume.
     * @param consumeFinishedListener The listener to notify when the consume operation finishes.
     */
    public void consumeAsync(final Purchase purchase, OnConsumeFinishedListener consumeFinishedListener) {
        // Replaces any earlier consume listener.
        _consumeFinishedListener = consumeFinishedListener;
        // No purchase-state or signature check is made on this path.
        _billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Consumption successful. Delivering entitlement.");
                }
                else {
                    Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                }
                // Unlike the purchase flow, the purchase is passed to the listener on success and
                // on failure alike.
                issuePurchaseConsumedCallback(responseCode, "", purchase);
                Log.d(TAG, "End consumption flow.");
            }
        });
    }


// Util
    public static String getResponseDesc(int response) {
        switch (response) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
        }
        // Codes not listed come back as the number with a suffix, for example 42 gives
        // "42:Unknown".
        return String.valueOf(response) + ":Unknown";
    }
    /** Checks the purchase data against its signature using the application's public key. */
    private boolean isSignatureValid(Purchase purchase) {
        // With no public key set, or a purchase without a signature, every purchase is rejected.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            // The key must be a base64 X.509 (SubjectPublicKeyInfo) RSA public key.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact original JSON bytes in UTF-8. Any re-serialised form
            // of the purchase would not verify.
            verifier.update(purchase.getOriginalJson().getBytes(Charset.forName("UTF-8")));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Signature verification error: " + e.getMessage());
            return false;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Base64 decoding failed: " + e.getMessage());
            return false;
        }
    }
// Clean Up
    /** True if dispose() was called.*/
    private boolean getDisposed() { return mDisposed; }
    /** Ends the billing connection and stops further reconnection attempts. */
    public void dispose() {
        Log.d(TAG, "Disposing.");
        // Setting the flag first stops onBillingServiceDisconnected from scheduling another
        // reconnect.
        mDisposed = true;
        billingSetupComplete = false;
        // Null when startSetup was never called.
        if (_billingClient != null) {
            Log.d(TAG, "Unbinding from service.");
            _billingClient.endConnection();
        }
    }
}
