/*
 * Hosts the Unity player and connects Google Play in-app billing, through IabHelper, to Unity
 * scripts. Unity calls InAppInit_U with a public key and a debug flag, which creates the shared
 * helper, starts setup, reports success and then queries owned in-app items. Each owned item and
 * each finished purchase is turned into JSON, added to the static validatePurchaseList and sent to
 * the "AndroidPluginManager" object. Unity later calls InAppfinishCompletedTransactions to consume
 * one queued purchase, and the outcome returns through SendConsumeResult. The key and flag are
 * saved across activity recreation so onCreate can repeat initialization, and InAppInit_U must run
 * before any buy or consume call because those use mHelper without a null check.
 */
package com.fenlalix.androidmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

        private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        public static final String EXTRA_MESSAGE = "message";
        public static final String PROPERTY_REG_ID = "registration_id";
        private static final String PROPERTY_APP_VERSION = "appVersion";

        /**
         * Bundle keys under which onSaveInstanceState stores the public key and debug flag;
         * onCreate reads them back with the same keys.
         */
        private static final String PUBLIC_RSA_KEY = "public_Key";
        private static final String IS_DEBUG = "isDebug";

        // Bridge
        private String LOG_NORMAL = "LOG_NORMAL";
        private String LOG_ERR = "LOG_ERROR";
        /**
         * Name of the Unity GameObject that receives every UnitySendMessage call in this class;
         * the called method names on it all end in "_J".
         */
        private String DeliveryObj = "AndroidPluginManager";

        private SharedPreferences prefs;

        private Context context;

        private TextView mDisplay;


        /**
         * Passed to launchPurchaseFlow, and onActivityResult forwards a result to the helper only
         * when its request code equals this value.
         */
        static final int RC_REQUEST = 10001; // 구매 요청시 사용하는 임의의 요청 코드

        // 소비해야 되는 구매 내역 리스트
        private static List<Purchase> validatePurchaseList = new ArrayList<Purchase>();

        /**
         * Kept so onSaveInstanceState can persist it and onCreate can rebuild the helper with the
         * same key.
         */
        private String mPublicKey;

        private AtomicInteger msgId = new AtomicInteger();


        // 현재 구매 이벤트 처리에 사용하는 IABHelper 객체
        private static IabHelper mHelper;

        //디버깅을 위한 플래그의 초기값 설정
        private boolean mDebug = false;

        // 초기 상품 정보를 모두 가져왔을 때의 리스너
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

                // On failure only a result code is reported. On success every owned in-app SKU is
                // reported and queued for a later consume, each under the same Unity method name
                // that real consume results use.
                public void onQueryInventoryFinished(IabResult result,
                                Inventory inventory) {
                        if (mDebug) Log.v(LOG_NORMAL, "onQueryInventoryFinished()");
                        // 각각의 상품정보 객체에 접근해서 필요한 작업 수행.

                        if (result.isFailure()) {
                                if (mDebug) Log.v(LOG_NORMAL, "Failed to query inventory: " + result);
                                // Purchase is null here, so the JSON carries only the "Result"
                                // field.
                                SendConsumeResult(null, result);
                                return;
                        }

                        // Only ITEM_TYPE_INAPP items are listed, so subscriptions are neither
                        // reported nor queued.
                        List<String> inappList = inventory.getAllOwnedSkus(
                                        IabHelper.ITEM_TYPE_INAPP);

                        for (String inappSku : inappList) {
                                Purchase purchase = inventory.getPurchase(inappSku);
                                if (mDebug) Log.v(LOG_NORMAL, "QueryInventoryFinishedListener()");

                                // Do Log
                                if (mDebug) Log.v(LOG_NORMAL, purchase.getOrderId());

                                JSONObject jsonObj = new JSONObject();

                                if (mDebug) Log.v(LOG_NORMAL, "SendConsumeResult()");
                                try {
                                        // The same query response code is written for every item
                                        // in this loop.
                                        jsonObj.put("Result", result.getResponse());
                                        if (purchase != null) {
                                                jsonObj.put("OrderId", purchase.getOrderId());
                                                jsonObj.put("Sku", purchase.getSku());
                                                jsonObj.put("Token", purchase.getToken());
                                                jsonObj.put("purchaseData", purchase.getOriginalJson());
                                                jsonObj.put("signature", purchase.getSignature());
                                        }
                                } catch (JSONException e) {
                                        e.printStackTrace();
                                }

                                // add
                                validatePurchaseList.add(purchase);

                                // One message per owned SKU; for example, two owned SKUs produce
                                // two messages and two new entries in validatePurchaseList.
                                UnityPlayer.UnitySendMessage(DeliveryObj, "InAppConsumeResult_J", jsonObj.toString());


                                if (mDebug) Log.v(LOG_NORMAL, "Consumeing ... " + inappSku);
                        }

                        if (mDebug) Log.v(LOG_NORMAL, "Query inventory was successful.");
                }
        };


        // 구매 완료시 수행할 일을 처리하는 리스너
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                // A non-null purchase is reported as JSON and queued for consumption. A null
                // purchase sends only the response code to a separate Unity method.
                public void onIabPurchaseFinished(IabResult result,
                                Purchase purchase) {
                        if (mDebug) Log.v(LOG_NORMAL, "onIabPurchaseFinished()");
                        if (mDebug) Log.v(LOG_NORMAL, "Purchase finished: " + result
                                        + ", purchase: " + purchase);

                        // 구매 정보가 있는 경우
                        if (purchase != null) {
                                // A false result only logs; the purchase is still reported and
                                // queued below.
                                if (!verifyDeveloperPayload(purchase)) {
                                        if (mDebug) Log.v(LOG_NORMAL, "Error purchasing. Authenticity verification failed.");
                                }

                                Log.v(LOG_NORMAL, purchase.getOrderId());

                                JSONObject jsonObj = new JSONObject();

                                if (mDebug) Log.v(LOG_NORMAL, "SendConsumeResult()");
                                try {
                                        jsonObj.put("Result", result.getResponse());
                                        if (purchase != null) {
                                                jsonObj.put("OrderId", purchase.getOrderId());
                                                jsonObj.put("Sku", purchase.getSku());
                                                jsonObj.put("purchaseData", purchase.getOriginalJson());
                                                jsonObj.put("Token", purchase.getToken());
                                                jsonObj.put("signature", purchase.getSignature());
                                        }
                                } catch (JSONException e) {
                                        e.printStackTrace();
                                }

                                // add
                                validatePurchaseList.add(purchase);

                                UnityPlayer.UnitySendMessage(DeliveryObj, "InAppConsumeResult_J", jsonObj.toString());

                                if (mDebug) Log.v(LOG_NORMAL, "Consumeing ... " + jsonObj.toString());
                        } else {
                                // The bare response code is sent as a decimal string, e.g. a code
                                // of 1 becomes "1".
                                UnityPlayer.UnitySendMessage(DeliveryObj, "InAppBuyItemResult_J", String.valueOf(result.getResponse()));

                        }

                }
        };


        // 상품 소비시 수행할 일을 처리하는 리스너
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

                // Runs when consumeAsync from InAppfinishCompletedTransactions completes;
                // SendConsumeResult adds the purchase fields only when purchase is non-null.
                public void onConsumeFinished(Purchase purchase,
                                IabResult result) {
                        if (mDebug) Log.v(LOG_NORMAL, "onConsumeFinished()");
                        if (mDebug) Log.v(LOG_NORMAL, "Consumption finished. Purchase: " + purchase
                                        + ", result: " + result);

                        SendConsumeResult(purchase, result);


                }
        };



        @Override
        protected void onCreate(Bundle savedInstanceState) {

                // The Unity activity must be created before anything below runs.
                super.onCreate(savedInstanceState);

                // On a first launch there is no saved key, so billing stays uninitialized until
                // Unity calls InAppInit_U.
                if (savedInstanceState == null) {
                        if (mDebug) Log.v(LOG_NORMAL, "AndroidManager OnCreate() savedInstanceState is Null ");
                } else {
                        // 캐쉬에 기록된 키값을 초기화 시켜준다.
                        mPublicKey = savedInstanceState.getString(PUBLIC_RSA_KEY);
                        mDebug = savedInstanceState.getBoolean(IS_DEBUG);

                        if (mDebug) {
                                Log.v(LOG_NORMAL, "AndroidManager OnCreate() savedInstanceState is Not Null ");
                                Log.v(LOG_NORMAL, "AndroidManager OnCreate() : " + mPublicKey);
                                Log.v(LOG_NORMAL, "AndroidManager OnCreate() : " + mDebug);
                        }

                        // Rebuilds the helper with the restored key and flag, which again triggers
                        // setup, the init message and an inventory query.
                        InAppInit_U(mPublicKey, mDebug);

                }


                if (!initBilling()) Log.v(LOG_ERR, "initBilling() is Failed !!");


        }

        @Override
        protected void attachBaseContext(Context base) {
                super.attachBaseContext(base);

                // Installed in attachBaseContext so the extra dex files are loadable before
                // onCreate or any other class use.
                MultiDex.install(this);
        }


        // -----------------------------------------------------------------------
        private boolean initBilling()
        {
                boolean nReturn = true;

                if (mDebug) Log.v(LOG_NORMAL, "initBilling()");



                return nReturn;
        }


        // 결제용 서비스 초기화 (상품 확인)
        public void InAppInit_U(String strPublicKey, boolean bDebug) {
                // Stored so onSaveInstanceState can persist them across recreation.
                mPublicKey = strPublicKey;
                mDebug = bDebug;

                // 결제에 필요한 서비스를 초기화하는 과정
                mHelper = new IabHelper(this, strPublicKey);

                // Helper logging uses the tag "IAB" and is turned on only when debug is requested.
                if (bDebug)
                        mHelper.enableDebugLogging(true, "IAB");

                if (mDebug) Log.v(LOG_NORMAL, "InAppInit_U()");


                // 초기 결제 설정 준비 (초기화, 상품목록 구성 등등)
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        // "InAppInitResult_J" is sent only on success and always carries "true";
                        // on a failed setup Unity receives nothing and no inventory query starts.
                        public void onIabSetupFinished(IabResult result)
                        {

                                boolean bInit = result.isSuccess();

                                if (mDebug) Log.v(LOG_NORMAL, "IAB Init " + bInit +  result.getMessage());

                                // 결제 설정 준비가 성공한 경우
                                if (bInit) {
                                        UnityPlayer.UnitySendMessage(DeliveryObj, "InAppInitResult_J", String.valueOf(bInit));

                                        if (mDebug) Log.v(LOG_NORMAL, "Querying inventory.");

                                        // 스레드를 만들어서 구매 결과 정보를 처리할 준비를 한다.
                                        mHelper.queryInventoryAsync(mGotInventoryListener);
                                }
                        }
                });

        }

        /**
         * May be called from the Unity side off the UI thread, so the purchase flow is posted to
         * the UI thread and launched from UnityPlayer.currentActivity.
         */
        public void InAppBuyItem_U(String strItemId, String strPayload) {
                // Final copies are needed so the anonymous Runnable can capture the arguments.
                final String itemId = strItemId;
                final String payload = strPayload;

                runOnUiThread(new Runnable(){
                        public void run(){
                                if (mDebug) Log.v(LOG_NORMAL, "InAppBuyItem_U()");

                                // 상품 구매 시작, 4번 인자값 : 리스너 지정  위에서 재정의한 리스너 입력.
                                mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, itemId, RC_REQUEST,
                                                mPurchaseFinishedListener, payload);

                                if (mDebug) Log.v(LOG_NORMAL, "InAppBuyItem_U " + itemId);
                        }
                });

        }

        // 특정 상품을 결제된 것으로 간주하고 처리
        public void InAppfinishCompletedTransactions(String strProductId)
        {
                // Final copy needed for capture by the anonymous Runnable below.
                final String productId = strProductId;

                runOnUiThread(new Runnable() {
                        public void run() {
                                if (mDebug) Log.v(LOG_NORMAL, "InAppfinishCompletedTransactions()");

                                // 등록된 구매 내역 리스트(validatePurchaseList)에서
                                // 인자로 넘어온 상품 ID와 일치하는 첫 구매만 소비한다.
                                for (Purchase data : validatePurchaseList){
                                        // If no queued purchase matches, or productId is null,
                                        // nothing is consumed and no message reaches Unity.
                                        if( data.getSku().equals(productId) )
                                        {
                                                if (mDebug) Log.v(LOG_NORMAL, data.getSku());

                                                // The result arrives later in
                                                // mConsumeFinishedListener, which forwards it to
                                                // SendConsumeResult.
                                                mHelper.consumeAsync(data, mConsumeFinishedListener);

                                                // Removing from the list inside the for-each is
                                                // allowed only because the loop breaks right after,
                                                // so the iterator is never advanced again.
                                                validatePurchaseList.remove(data);

                                                break;
                                        }
                                }

                        }
                });
        }


        /**
         * Also called with a null purchase when the inventory query fails, in which case the JSON
         * holds only "Result".
         */
        protected void SendConsumeResult(Purchase purchase, IabResult result) {
                if (mDebug) Log.v(LOG_NORMAL, "SendConsumeResult()");

                JSONObject jsonObj = new JSONObject();

                try {
                        jsonObj.put("Result", result.getResponse());
                        if (purchase != null) {
                                jsonObj.put("OrderId", purchase.getOrderId());
                                jsonObj.put("Sku", purchase.getSku());
                                jsonObj.put("Token", purchase.getToken());
                                jsonObj.put("purchaseData", purchase.getOriginalJson());
                                jsonObj.put("signature", purchase.getSignature());
                        }
                } catch (JSONException e) {
                        // A JSON failure is only printed; whatever fields were already put are
                        // still sent.
                        e.printStackTrace();
                }

                UnityPlayer.UnitySendMessage(DeliveryObj, "InAppConsumeResult_J", jsonObj.toString());
        }
        /**
         * Disposes the shared helper and clears it, so InAppInit_U must run again before buy or
         * consume calls.
         */
        @Override
        public void onDestroy() {
                super.onDestroy();

                // 결제 서비스가 초기화 되 있는 경우 종료시킨다.
                Log.v(LOG_NORMAL, "onDestroy()");
                if (mHelper != null) mHelper.dispose();
                mHelper = null;
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
                // Activity가 임시로 종료되는 경우(가로세로 전환, 타 액티비티 호출 등) 현재의 공개키와
                // 디버그 플래그를 기록한다.
                savedInstanceState.putString(PUBLIC_RSA_KEY, mPublicKey);
                // Read back in onCreate, which re-runs InAppInit_U with these values.
                savedInstanceState.putBoolean(IS_DEBUG, mDebug);

                super.onSaveInstanceState(savedInstanceState);
        }


        /**
         * Results with other request codes are not passed to super at all. For RC_REQUEST, super
         * gets the result only when there is no helper or the helper did not handle it.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Log.v(LOG_NORMAL, "onActivityResult()" + requestCode + "," + resultCode + "," + data);

                if (mHelper == null) Log.v(LOG_NORMAL, "onActivityResult() mHelper is null");

                // 구매 요청 코드의 결과만 IabHelper 에서 처리한다.
                if (requestCode == RC_REQUEST)
                {
                        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
                                super.onActivityResult(requestCode, resultCode, data);
                        }
                }
        }


        /** 구매의 developer payload 를 로그로 남기고, 검증 없이 항상 true 를 반환한다. */
        boolean verifyDeveloperPayload(Purchase p) {
                String payload = p.getDeveloperPayload();

                if (mDebug) Log.v(LOG_NORMAL, "verifyDeveloperPayload() : " + payload);

                return true;
        }

        /**
         * @return 어플리케이션의 버전.
         */
        private static int getAppVersion(Context context) {
                try {
                        PackageInfo packageInfo = context.getPackageManager()
                                        .getPackageInfo(context.getPackageName(), 0);
                        // Returns the integer versionCode from the package manifest, not the
                        // version name.
                        return packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                        // 이론적으로, 자신의 패키지 이름을 찾지 못하는 일은 없어야 한다.
                        throw new RuntimeException("Could not get package name: " + e);
                }
        }

}
