// Stand-in for the in-app billing helper and the store behind it; the store's billing service is not here.
// The store's record of owned, unconsumed purchases is static, as the store keeps it across restarts of the app.
// A purchase is made by the store app that answers ACTION_BUY; when none is installed, the store answers unpaid.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
        public static final int BILLING_RESPONSE_RESULT_OK = 0;
        public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
        public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
        public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
        public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

        public static final String ITEM_TYPE_INAPP = "inapp";
        public static final String ACTION_BUY = "com.example.android.trivialdrivesample.util.BUY";
        public static final String RESPONSE_CODE = "RESPONSE_CODE";
        public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
        public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

        static final Map<String, Purchase> sOwnedPurchases = new LinkedHashMap<String, Purchase>();

        String mSignatureBase64;
        boolean mDebugLog = false;
        String mDebugTag = "IabHelper";
        Handler mHandler = new Handler(Looper.getMainLooper());

        int mRequestCode;
        OnIabPurchaseFinishedListener mPurchaseListener;

        public interface OnIabSetupFinishedListener {
                void onIabSetupFinished(IabResult result);
        }

        public interface QueryInventoryFinishedListener {
                void onQueryInventoryFinished(IabResult result, Inventory inv);
        }

        public interface OnIabPurchaseFinishedListener {
                void onIabPurchaseFinished(IabResult result, Purchase info);
        }

        public interface OnConsumeFinishedListener {
                void onConsumeFinished(Purchase purchase, IabResult result);
        }

        public IabHelper(Context ctx, String base64PublicKey) {
                mSignatureBase64 = base64PublicKey;
        }

        public void enableDebugLogging(boolean enable, String tag) {
                mDebugLog = enable;
                mDebugTag = tag;
        }

        public void startSetup(OnIabSetupFinishedListener listener) {
                logDebug("Starting in-app billing setup.");
                // Reports success at once on the calling thread with no billing service bound,
                // unlike the sample's IabHelper, which binds the store's service and reports from
                // the connection callback.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }

        /**
         * No method here checks that setup finished or that no other async operation is running,
         * checks for which the sample's helper throws IllegalStateException.
         */
        public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
                final Inventory inv = new Inventory(new LinkedHashMap<String, Purchase>(sOwnedPurchases));
                mHandler.post(new Runnable() {
                        public void run() {
                                logDebug("Inventory: " + inv.mPurchaseMap.keySet());
                                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
                        }
                });
        }

        public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                        OnIabPurchaseFinishedListener listener, String extraData) {
                Intent intent = new Intent(ACTION_BUY).putExtra("ITEM_ID", sku)
                                .putExtra("ITEM_TYPE", ITEM_TYPE_INAPP).putExtra("DEVELOPER_PAYLOAD", extraData);

                // Resolves and starts the ACTION_BUY activity directly, unlike the sample, which
                // gets a buy intent from the billing service and starts it with
                // startIntentSenderForResult.
                if (act.getPackageManager().resolveActivity(intent, 0) == null) {
                        logDebug("No store app answers the buy intent for " + sku);
                        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
                        return;
                }

                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startActivityForResult(intent, requestCode);
        }

        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != mRequestCode || mPurchaseListener == null) return false;

                OnIabPurchaseFinishedListener listener = mPurchaseListener;
                mPurchaseListener = null;

                int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                if (resultCode == Activity.RESULT_CANCELED) response = BILLING_RESPONSE_RESULT_USER_CANCELED;

                Purchase purchase = null;
                if (response == BILLING_RESPONSE_RESULT_OK) {
                        purchase = verifyPurchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                        if (purchase == null) response = BILLING_RESPONSE_RESULT_ERROR;
                        else sOwnedPurchases.put(purchase.getSku(), purchase);
                }

                logDebug("Purchase result: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Success" : "Purchase failed."), purchase);
                return true;
        }

        // The purchase when its signature is the store's (SHA1withRSA under the public key), else null.
        Purchase verifyPurchase(String purchaseData, String signature) {
                try {
                        Signature sig = Signature.getInstance("SHA1withRSA");
                        sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                                        new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
                        sig.update(purchaseData.getBytes());
                        if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(purchaseData, signature);
                } catch (Exception e) {
                        logDebug("Purchase verification failed: " + e);
                }
                return null;
        }

        public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
                // Removes the purchase from the static record at once, unlike the sample, which
                // calls the billing service on a background thread.
                final boolean owned = sOwnedPurchases.values().remove(purchase);
                mHandler.post(new Runnable() {
                        public void run() {
                                logDebug("Consumed " + purchase.getSku() + ": " + owned);
                                listener.onConsumeFinished(purchase, owned
                                                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                                                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
                        }
                });
        }

        public void dispose() {
                logDebug("Disposing.");
                mPurchaseListener = null;
        }

        void logDebug(String msg) {
                if (mDebugLog) Log.d(mDebugTag, msg);
        }
}
