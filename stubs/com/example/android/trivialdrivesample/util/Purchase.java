// Stand-in for the in-app billing helper's purchase: made from the store's purchase data (JSON) and its signature.
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
        String mOrderId;
        String mSku;
        String mToken;
        String mDeveloperPayload;
        String mOriginalJson;
        String mSignature;

        public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
                JSONObject o = new JSONObject(jsonPurchaseInfo);
                mOrderId = o.optString("orderId");
                // A missing productId throws JSONException here, unlike the sample's Purchase,
                // which reads it with optString.
                mSku = o.getString("productId");
                mToken = o.optString("purchaseToken");
                mDeveloperPayload = o.optString("developerPayload");
                mOriginalJson = jsonPurchaseInfo;
                mSignature = signature;
        }

        public String getOrderId() { return mOrderId; }
        public String getSku() { return mSku; }
        public String getToken() { return mToken; }
        public String getDeveloperPayload() { return mDeveloperPayload; }
        public String getOriginalJson() { return mOriginalJson; }
        public String getSignature() { return mSignature; }

        @Override
        public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
